/*
 * Drives a local Go repository as the go command does. Modules are published as .mod and .zip
 * PUTs, then read back as info, mod, zip, version list and latest info through the proxy routes.
 * The module path is mixed case, so the encoded name the client sends must map back to the stored
 * one. Other checks cover property capture on publish, indexing after storage moves and copies,
 * refusals for remote and checksum-database requests, and what the specification reports about Go
 * files.
 */
package com.jalrenor.ph.go;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.go.model.ui.GoViewInfo;
import com.jalrenor.ph.go.spec.GoSpecification;
import com.jalrenor.ph.go.utils.GoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.repo.PackageType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The go command against a local repository: publish, index, and the module proxy reads.
 */
class GoLocalTest extends GoTestBase {
    // "!h" in the client's paths is the encoded upper case H
    static final String MODULE = "example.com/Hello";
    static final String ENCODED = "example.com/!hello";

    private byte[] zip;

    @BeforeEach
    void createRepo() throws Exception {
        arti.createLocalRepo(LOCAL, false);
        // One zip serves every test; its only entry sits under {module}@v1.0.0/, the layout of a
        // Go module zip.
        zip = zip(Map.of(MODULE + "@v1.0.0/hello.go", "package hello\n"));
    }

    @Test
    void publishStoresTheFileWithItsPropertiesAndIndexesTheModule() throws Exception {
        // The ;team=core matrix parameter becomes a property of the stored file.
        String uri = "/api/go/" + LOCAL + "/" + ENCODED + "/@v/v1.0.0.mod;team=core";
        byte[] mod = ("module " + MODULE + "\n").getBytes(StandardCharsets.UTF_8);
        // Property headers carry Base64 values; the decoded a,b becomes two values of stage.
        String extra = Base64.getEncoder().encodeToString("a,b".getBytes(StandardCharsets.UTF_8));

        // The SHA-1 header reaches the upload context, as the last verify shows.
        Response response = go(LOCAL, request("PUT", uri, mod, Map.of("x-artifactory-property-stage", extra, "X-Checksum-Sha1", "f00d")))
                .deployModWithMatrixParams(ENCODED, null, "v1.0.0");
        go(LOCAL, request("PUT", "/", zip, Map.of())).deployZipWithMatrixParams(ENCODED, null, "v1.0.0");

        assertEquals(201, response.getStatus());
        PackageArtifact stored = arti.getArtifact(LOCAL, MODULE + "/@v/v1.0.0.mod");
        assertEquals("core", prop(stored, "team"));
        assertEquals(Set.of("a", "b"), Set.copyOf(stored.getProperties().get("stage")));
        PackageArtifact archive = arti.getArtifact(LOCAL, MODULE + "/@v/v1.0.0.zip");
        assertEquals(MODULE, prop(archive, "go.name"));
        assertEquals("v1.0.0", prop(archive, "go.version"));
        // package.lowercase is the module path in lower case.
        assertEquals("example.com/hello", prop(archive, "package.lowercase"));
        verify(phs().analyticsService()).onSuccessfulPackageUpload(PackageType.GO, LOCAL, MODULE, "v1.0.0");
        verify(phs().internalPackageUploadService()).uploadWithResponse(argThat(upload -> upload instanceof PackageUploadContextImpl impl && "f00d".equals(impl.getSha1())));
    }

    @Test
    void aPublishWhoseBodyCannotBeReadIsABadRequest() throws Exception {
        var request = request("PUT", "/", new byte[0], Map.of());
        // A body stream that fails while reading must give a 400 with a message, not a server
        // error.
        when(request.getInputStream()).thenThrow(new IOException("reset"));

        Response response = go(LOCAL, request).deployInfoWithMatrixParams(ENCODED, null, "v1.0.0");

        assertEquals(400, response.getStatus());
        assertTrue(body(response).contains("Payload could not be retrieved"));
    }

    @Test
    void movedAndCopiedFilesAreIndexedAtTheTarget() throws Exception {
        String mod = MODULE + "/@v/v1.0.0.mod";
        String archive = MODULE + "/@v/v1.0.0.zip";
        arti.createLocalRepo("go-other", false);
        arti.createLocalRepo("go-third", false);
        arti.deploy(LOCAL, archive, new ByteArrayInputStream(zip));
        arti.deploy("go-third", archive, new ByteArrayInputStream(zip));
        arti.deploy("go-other", mod, new ByteArrayInputStream(("module " + MODULE).getBytes(StandardCharsets.UTF_8)));
        // A plain storage deploy sets no properties, so any found later come from the move and
        // copy handling.
        assertTrue(arti.getArtifact(LOCAL, archive).getProperties().isEmpty());

        arti.move(LOCAL, archive, "go-other", archive);
        arti.copy("go-other", mod, "go-third", mod);

        assertEquals(MODULE, prop(arti.getArtifact("go-other", archive), "go.name"));
        // go-third only received the .mod by copy, yet its zip gains go.version, so copying a .mod
        // indexes the zip beside it.
        assertEquals("v1.0.0", prop(arti.getArtifact("go-third", archive), "go.version"));
    }

    @Test
    void aVersionIsServedAsModZipAndAnInfoComputedFromTheZip() throws Exception {
        publish(LOCAL, MODULE, "v1.0.0", zip);
        // The info's Time is the zip's last-modified time.
        long zipTime = arti.getArtifact(LOCAL, MODULE + "/@v/v1.0.0.zip").getLastModified();

        String info = body(go(LOCAL).pullInfo(ENCODED, null, "v1.0.0"));

        assertEquals("{\"Name\":\"v1.0.0\",\"Short\":\"v1.0.0\",\"Version\":\"v1.0.0\",\"Time\":\""
                + GoUtils.getFormattedDate(zipTime) + "\"}", info);
        // Serving the info also stores it as a file carrying go.name.
        assertEquals(MODULE, prop(arti.getArtifact(LOCAL, MODULE + "/@v/v1.0.0.info"), "go.name"));
        // The mod comes back as published, go line included.
        assertEquals("module " + MODULE + "\n\ngo 1.21\n", body(go(LOCAL).pullModFile(ENCODED, null, "v1.0.0")));
        assertArrayEquals(zip, bytes(go(LOCAL).pullArchive(ENCODED, null, "v1.0.0")));
        // Downloads are reported with an empty version.
        verify(phs().analyticsService()).onSuccessfulPackageDownload(PackageType.GO, LOCAL, MODULE, "");
    }

    @Test
    void missingVersionsAreNotFoundButAnIncompatibleModIsSynthesised() throws Exception {
        assertEquals(404, go(LOCAL).pullInfo(ENCODED, null, "v9.0.0").getStatus());
        assertEquals(404, go(LOCAL).pullArchive(ENCODED, null, "v9.0.0").getStatus());
        assertEquals(404, go(LOCAL).pullLatestVersionInfo(ENCODED, null).getStatus());
        // Listing reports a missing module by throwing, unlike the other reads here, which return
        // a 404 response.
        assertStatus(404, () -> go(LOCAL).listModuleVersions(ENCODED, null));
        // A +incompatible version with no stored mod gets a one-line mod holding just the module
        // path.
        assertEquals("module " + MODULE + "\n", body(go(LOCAL).pullModFile(ENCODED, null, "v3.0.0+incompatible")));
    }

    @Test
    void listHoldsTheReleasesAndLatestIsTheHighest() throws Exception {
        publish(LOCAL, MODULE, "v1.2.0", zip);
        publish(LOCAL, MODULE, "v1.10.0", zip);
        // A pseudo-version is left out of the list and does not count for latest.
        publish(LOCAL, MODULE, "v0.0.0-20240102030405-abcdefabcdef", zip);

        String list = body(go(LOCAL).listModuleVersions(ENCODED, null));
        String latest = body(go(LOCAL).pullLatestVersionInfo(ENCODED, null));

        // Each list line has a timestamp ending in Z after the version; the regex strips it.
        // v1.10.0 ranks above v1.2.0 because parts compare as numbers.
        assertEquals("v1.10.0 v1.2.0", list.replaceAll(" \\S+Z", "").replace('\n', ' '));
        assertTrue(latest.contains("\"Version\":\"v1.10.0\""), latest);
    }

    @Test
    void aRemoteRepositoryAnswersOnlyInsideAVirtualOne() throws Exception {
        arti.createRemoteRepo(REMOTE, false);

        // Reads fail with a 400 PackageException, and deploys throw BadRequestException.
        assertStatus(400, () -> go(REMOTE).pullInfo(ENCODED, null, "v1.0.0"));
        assertThrows(BadRequestException.class, () -> go(REMOTE).deployZipWithMatrixParams(ENCODED, null, "v1.0.0"));
    }

    @Test
    void theChecksumDatabaseIsNotServedByALocalRepository() throws Exception {
        assertEquals(404, go(LOCAL).isGoSumDbSupported().getStatus());
        assertEquals(404, go(LOCAL).goSumDbLookup(ENCODED, null, "v1.0.0").getStatus());
        // repoInfo still answers 200 for the same repository.
        assertEquals(200, go(LOCAL).repoInfo().getStatus());
    }

    @Test
    void theSpecificationDescribesGoFiles() throws Exception {
        publish(LOCAL, MODULE, "v1.0.0", zip);
        GoSpecification spec = config.packageSpecification();

        GoViewInfo view = (GoViewInfo) spec.getPackageViewInfo(LOCAL, MODULE + "/@v/v1.0.0.zip");

        assertEquals(MODULE, view.getGoInfo().getName());
        assertEquals("v1.0.0", view.getGoInfo().getVersion());
        assertTrue(spec.isPackageArtifact(MODULE + "/@v/v1.0.0.zip"));
        assertFalse(spec.isPackageArtifact(MODULE + "/@v/v1.0.0.mod"));
        // Version lists and checksum-database lookups expire in a remote; versioned .mod files do
        // not.
        assertTrue(spec.isExpirable(REMOTE, MODULE + "/@v/.versionList"));
        assertTrue(spec.isExpirable(REMOTE, "sumdb/sum.golang.org/lookup/x@v1"));
        assertFalse(spec.isExpirable(REMOTE, MODULE + "/@v/v1.0.0.mod"));
        assertTrue(spec.isLocallyGeneratedProperty("package.lowercase"));
        assertFalse(spec.isLocallyGeneratedProperty("go.version"));
        // Go files give no component id.
        assertTrue(spec.getPackageComponentId(LOCAL, MODULE + "/@v/v1.0.0.zip").isEmpty());
    }
}
