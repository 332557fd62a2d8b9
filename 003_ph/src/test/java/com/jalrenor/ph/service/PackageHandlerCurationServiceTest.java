/*
 * Tests how curated metadata is served. An in-memory host stores the original versions file, the
 * curation service mock decides which versions are blocked, and a line-based controller turns the
 * file into a curation request, drops the blocked versions and writes the rest back as text. The
 * conflicts guard mock always grants the lock. The tests expect a filtered copy stored in
 * remote-cache and reused, and a forbidden marker once every version is blocked, which refuses
 * later requests without calling curation again. With curation off, the original file is expected.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageBlockedByCurationException;
import com.jalrenor.ph.acl.exception.PackageCurationException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.curation.CurationPackageForRequest;
import com.jalrenor.ph.acl.model.curation.CurationRequest;
import com.jalrenor.ph.acl.model.curation.CurationResponse;
import com.jalrenor.ph.acl.model.curation.CurationVersionForRequest;
import com.jalrenor.ph.acl.service.PackageCurationService;
import com.jalrenor.ph.curation.PackageMetadata;
import com.jalrenor.ph.curation.PackageVersionCurationController;
import com.jalrenor.ph.testing.InMemoryHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class PackageHandlerCurationServiceTest {
    /**
     * The metadata every test requests: repository remote, path pkg/versions.txt.
     */
    private static final PackageDownloadContext METADATA = new PackageDownloadContext("remote", "pkg/versions.txt");

    private final InMemoryHost host = new InMemoryHost();
    private final PackageCurationService curation = mock(PackageCurationService.class);
    private final PackageHandlerCurationService service = new PackageHandlerCurationServiceImpl(curation,
            host.hostArtifactService(), host.hostUploadService(), host.conflictsGuardService(), host.systemPropsService(),
            host.hostRepoService());

    /**
     * The curated model is nothing but the list of kept versions.
     */
    record Versions(List<String> versions) implements PackageMetadata {
    }

    /** Metadata of one package: a version per line. */
    static class LinesController implements PackageVersionCurationController<Versions> {
        /**
         * Filled by createMetadataCurationRequest and read by getCuratedMetadataModel, so the
         * request must be built before the response is turned into a model.
         */
        private List<String> versions;

        public CurationRequest createMetadataCurationRequest(InputStream is, PackageDownloadContext ctx) {
            try {
                // Decodes with the platform default charset and splits on line breaks; the stored
                // 1.0\n2.0\n3.0 becomes three versions.
                versions = new String(is.readAllBytes()).lines().toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // One package named pkg, listing each version with null as its second field.
            return new CurationRequest(ctx.getRepoKey(), List.of(new CurationPackageForRequest("pkg",
                    versions.stream().map(v -> new CurationVersionForRequest(v, null)).toList())));
        }

        public Versions getCuratedMetadataModel(CurationResponse response) throws PackageCurationException {
            // Flattens the versions of every blocked package into one list; package names are not
            // compared, so a version blocked under any package is dropped.
            List<String> blocked = response.blockedPackages().stream().flatMap(p -> p.versions().stream())
                    .map(CurationVersionForRequest::version).toList();
            // Example: with 2.0 blocked, 1.0 and 3.0 are kept, which the first test expects joined
            // as 1.0\n3.0.
            List<String> kept = versions.stream().filter(v -> !blocked.contains(v)).toList();
            if (kept.isEmpty()) {
                // An empty result is thrown instead of served; the second test expects this to
                // leave the forbidden marker.
                throw new PackageBlockedByCurationException("every version of pkg is blocked");
            }
            return new Versions(kept);
        }

        public InputStream toInputStream(Versions metadata) {
            // Joined with \n and no trailing newline, so the text matches the expected strings
            // exactly.
            return new ByteArrayInputStream(String.join("\n", metadata.versions()).getBytes());
        }

        public boolean isPackageSupported() {
            return true;
        }
    }

    PackageHandlerCurationServiceTest() throws Exception {
        host.put("remote", "pkg/versions.txt", new ByteArrayInputStream("1.0\n2.0\n3.0".getBytes()));
        ConflictsGuard<String> guard = mock(ConflictsGuard.class);
        // The guard grants every lock attempt, so no test ever waits for or is refused by another
        // writer.
        when(guard.tryToLock(any(), anyLong(), any())).thenReturn(true);
        when(host.conflictsGuardService().getConflictsGuard(any())).thenReturn(guard);
        // Curation is on for remote unless a test stubs it again.
        when(curation.canCallFilterBlockedVersions("remote")).thenReturn(true);
    }

    @Test
    void curatedMetadataDropsTheBlockedVersionsAndIsServedFromItsCache() throws Exception {
        blocked("2.0");
        assertEquals("1.0\n3.0", read());
        // The filtered copy is expected in the remote-cache repository under .jfrog/curated,
        // keeping the file name.
        assertEquals("1.0\n3.0", host.text("remote-cache", ".jfrog/curated/versions.txt"));
        assertEquals("1.0\n3.0", read());
        // Two reads but a single curation call, so the second read must come from the stored copy.
        verify(curation, times(1)).filterBlockedVersions(any(CurationRequest.class));
    }

    @Test
    void aFullyBlockedPackageLeavesAMarkerThatRefusesTheNextRequest() {
        blocked("1.0", "2.0", "3.0");
        assertThrows(PackageBlockedByCurationException.class, this::read);
        // The marker is expected in the remote repository at the curated path, with a
        // .forbiddenMarker suffix.
        assertTrue(host.files.containsKey("remote/.jfrog/curated/versions.txt.forbiddenMarker"));
        assertThrows(PackageBlockedByCurationException.class, this::read);
        // The second refusal must come from the marker, since curation is still called only once.
        verify(curation, times(1)).filterBlockedVersions(any(CurationRequest.class));
    }

    @Test
    void withCurationOffTheOriginalMetadataIsServed() throws Exception {
        // Stubbing again after the constructor replaces the true answer, for this test only.
        when(curation.canCallFilterBlockedVersions("remote")).thenReturn(false);
        assertEquals("1.0\n2.0\n3.0", read());
    }

    private void blocked(String... versions) {
        // Stubs a response blocking pkg at exactly the given versions, whatever request arrives.
        when(curation.filterBlockedVersions(any(CurationRequest.class))).thenReturn(new CurationResponse(List.of(
                new CurationPackageForRequest("pkg", List.of(versions).stream().map(v -> new CurationVersionForRequest(v, null)).toList()))));
    }

    private String read() throws Exception {
        // A new controller per read, so versions captured by an earlier read never carry over;
        // try-with-resources closes the stream.
        try (InputStream in = service.getCuratedMetadataStream(METADATA, new LinesController())) {
            return new String(in.readAllBytes());
        }
    }
}
