/*
 * Runs the Swift registry endpoints through a virtual repository built over a local and a remote
 * member, with the remote pointed at an upstream started for each test. A publish through the
 * virtual must land in the default deployment repository, the second argument to
 * createVirtualRepo. Reads pick from or merge the members. Content for the remote is deployed into
 * its storage rather than answered by the upstream, and the remote's external-dependency settings
 * are set up so external and prefixed paths resolve through it.
 */
package com.jalrenor.ph.swift;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

/**
 * SwiftPM against a virtual repository of a local and a remote repository.
 */
class SwiftVirtualTest extends SwiftTestBase {
    /**
     * Sent as metadata on publish and used again for the identifier lookup.
     */
    private static final String REPO_URL = "https://github.com/apple/swift-log.git";
    private RepositoryData local;
    private RepositoryData remote;

    @BeforeEach
    void createRepos() throws Exception {
        String url = startUpstream();
        local = arti.createLocalRepo(LOCAL, false);
        remote = arti.createRemoteRepo(REMOTE, url, Map.of(PackageDescriptorKey.URL, url), false);
        when(phs().configService().getBooleanValue(REMOTE, PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED, false)).thenReturn(true);
        when(phs().configService().getStringCollectionsValue(eq(REMOTE), eq(PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS)))
                .thenReturn(List.of("https://github.com/**"));
    }

    private void publishThroughVirtual() throws Exception {
        // local is passed twice, first as the default deployment repository and then as the first
        // member; remote is the second member.
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        // The archive holds a plain manifest and a 5.9-specific one, so there is an alternate
        // manifest to find.
        byte[] archive = archive("swift-log", "Package.swift", "// 5.0", "Package@swift-5.9.swift", "// 5.9");
        String metadata = "{\"repositoryURLs\":[\"" + REPO_URL + "\"]}";
        // The name is given as Swift-Log, while the next test finds swift-log paths, so the stored
        // name is lower-cased.
        assertEquals(201, publish(VIRTUAL, "apple", "Swift-Log", "1.0.0", archive, metadata).getStatus());
    }

    private void deployUpstream(String path, String content) {
        arti.deploy(REMOTE, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void publishLandsInTheDefaultDeploymentRepository() throws Exception {
        publishThroughVirtual();

        assertNotNull(arti.getArtifact(LOCAL, "apple/swift-log/swift-log-1.0.0.zip"));
        assertNotNull(arti.getArtifact(LOCAL, ".swift/apple/swift-log/1.0.0/release_info.json"));
    }

    @Test
    void publishWithoutDefaultDeploymentRepositoryIsABadRequest() throws Exception {
        // With no default deployment repository, a publish through the virtual is a 400.
        arti.createVirtualRepo(VIRTUAL, null, local);
        assertEquals(400, publish(VIRTUAL, "apple", "swift-log", "1.0.0", new byte[0], null).getStatus());
    }

    @Test
    void manifestAndIdentifiersAreResolvedFromTheMembers() throws Exception {
        publishThroughVirtual();
        // The remote supplies a second identifier for the same URL, so the lookup has to merge
        // both members.
        deployUpstream(".swift/identifiers/github.com/apple/swift-log.git/identifiers.json", "{\"identifiers\":[\"mirror.swift-log\"]}");

        Response manifest = swift(VIRTUAL, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", null);
        assertEquals(200, manifest.getStatus());
        assertEquals("// 5.0", body(manifest));
        // The alternate Link announces the 5.9 manifest through its swift-tools-version parameter.
        assertEquals("5.9", manifest.getLink("alternate").getParams().get("swift-tools-version"));
        // Asking with swift version 5.9 returns that manifest's content.
        assertEquals("// 5.9", body(swift(VIRTUAL, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", "5.9")));

        // A release with no version-specific manifest and no metadata still publishes and serves
        // its manifest.
        byte[] plain = archive("swift-log", "Package.swift", "// 6.0");
        assertEquals(201, publish(VIRTUAL, "apple", "swift-log", "2.0.0", plain, null).getStatus());
        assertEquals("// 6.0", body(swift(VIRTUAL, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "2.0.0", null)));

        Response identifiers = swift(VIRTUAL, JSON).lookupPackageIdentifiers(REPO_URL);
        // The result is sorted so the assertion does not depend on the order of the members.
        assertEquals(List.of("apple.swift-log", "mirror.swift-log"), sorted(body(identifiers)));
    }

    /**
     * Collects the identifiers array as strings; sort(null) orders them by String's natural order.
     */
    private static List<String> sorted(String identifiersJson) throws Exception {
        List<String> values = new java.util.ArrayList<>();
        new ObjectMapper().readTree(identifiersJson).get("identifiers").forEach(node -> values.add(node.asText()));
        values.sort(null);
        return values;
    }

    @Test
    void externalAndPrefixedFilesComeFromTheRemoteMember() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        // Neither file is in the local member, so a 200 means the virtual reached the remote.
        deployUpstream("_externalhttps/github.com/apple/swift-log/1.1.0.zip", "external");
        deployUpstream("mirror/file.zip", "prefixed");

        assertEquals(200, swift(VIRTUAL, "*/*").fetchExternalPackage("https", "github.com/apple/swift-log/1.1.0.zip").getStatus());
        assertEquals(200, swift(VIRTUAL, "*/*").fetchPackageWithDirectoryPrefix("mirror/file.zip").getStatus());
    }

    @Test
    void releaseListingIsNotOfferedByAVirtualRepository() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        // A listing through a virtual throws PackageException with status 404 rather than
        // returning a response.
        assertEquals(404, assertThrows(PackageException.class,
                () -> swift(VIRTUAL, JSON).listPackageReleases("apple", "swift-log")).getStatus());
    }
}
