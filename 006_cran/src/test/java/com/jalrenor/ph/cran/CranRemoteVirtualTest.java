/*
 * Covers repositories that are not deployed to directly. The remote gets its upstream files by
 * plain deploy. The virtual is built over the local repository, which also receives deploys made
 * to the virtual, and over the remote. The tests follow a remote download through the event
 * listener, a deploy through the virtual, PACKAGES merged across members, and the package view and
 * component id built from DESCRIPTION.
 */
package com.jalrenor.ph.cran;

import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;

/**
 * A remote repository (upstream content deployed into it) and a virtual repository over a local and that remote.
 */
class CranRemoteVirtualTest extends CranTestBase {
    private static final String REMOTE = "cran-remote";
    private static final String VIRTUAL = "cran-virtual";

    @BeforeEach
    void createRepos() {
        RepositoryData remote = arti.createRemoteRepo(REMOTE, false);
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
    }

    /**
     * Downloads through the host's download service. It returns the body as UTF-8 text on 200, or
     * else the status code as a string, so a test asserts on either with one call.
     */
    private String virtualPackages(String path) throws Exception {
        Response response = phs().downloadService().download(new PackageDownloadContext(VIRTUAL, path));
        return response.getStatus() == 200
                ? new String(((InputStream) response.getEntity()).readAllBytes(), StandardCharsets.UTF_8)
                : String.valueOf(response.getStatus());
    }

    @Test
    void remoteDownloadSetsTheCranProperties() throws Exception {
        String path = SOURCES + "rjson_0.2.21.tar.gz";
        arti.deploy(REMOTE, path, in(source("rjson", "0.2.21")));
        // The mocked host service now returns the remote repository configuration for any key.
        doAnswer(invocation -> config.packageRemoteRepository())
                .when(phs().internalPackageHandlerService()).getRemoteRepository(any());

        new PackageHandlerArtifactEventListenerImpl(phs().internalPackageHandlerService())
                .afterRemoteDownload(arti.getArtifact(REMOTE, path));

        assertEquals(Set.of("The rjson package"), arti.getArtifact(REMOTE, path).getProperties().get("cran.title"));
        // Indexing is checked on the mocked indexer: the attributes it receives must hold the
        // version read from the archive.
        verify(phs().metadataServiceIndexer()).indexPackageAsync(any(),
                argThat(attributes -> attributes.get("cran.version").contains("0.2.21")));
    }

    @Test
    void virtualDeployGoesToTheDefaultDeploymentRepository() throws Exception {
        assertEquals(201, cran(VIRTUAL).deploySource(in(source("rjson", "0.2.21"))).getStatus());
        assertTrue(text(LOCAL, SOURCES + "PACKAGES").startsWith("Package: rjson\r\nVersion: 0.2.21\r\n"));
    }

    @Test
    void virtualPackagesMergesTheNewestOfEachPackage() throws Exception {
        cran(LOCAL).deploySource(in(source("rjson", "0.2.9")));
        cran(LOCAL).deploySource(in(source("httr", "1.4.7")));
        // The remote's PACKAGES is upstream text with LF ends; merged entries come back with CRLF.
        arti.deploy(REMOTE, SOURCES + "PACKAGES", in(("Package: rjson\nVersion: 0.2.10\n\n"
                + "Package: jsonlite\nVersion: 1.8.8\nImports: methods\n").getBytes(StandardCharsets.UTF_8)));

        String merged = virtualPackages(SOURCES + "PACKAGES");

        // rjson is in both members: the remote's newer 0.2.10 replaces the local 0.2.9. Packages
        // found in one member only are all kept.
        assertTrue(merged.contains("Package: rjson\r\nVersion: 0.2.10\r\n\r\n"), merged);
        assertTrue(merged.contains("Package: jsonlite\r\nVersion: 1.8.8\r\nImports: methods\r\n\r\n"), merged);
        assertTrue(merged.contains("Package: httr\r\nVersion: 1.4.7\r\n"), merged);
        assertTrue(!merged.contains("0.2.9"), merged);
    }

    @Test
    void virtualAnswersNotFoundForCompressedPackagesIndexes() throws Exception {
        arti.deploy(REMOTE, SOURCES + "PACKAGES.rds", in(new byte[]{1, 2, 3}));
        // Only the plain PACKAGES index is merged; the .rds form answers 404 even though the
        // remote holds one.
        assertEquals("404", virtualPackages(SOURCES + "PACKAGES.rds"));
    }

    @Test
    void packageViewAndComponentIdComeFromTheDescription() throws Exception {
        cran(LOCAL).deploySource(in(source("rjson", "0.2.21")));
        String path = SOURCES + "rjson_0.2.21.tar.gz";

        String json = (String) packageResource().getPackageInfo(new BasePackageViewInfo(LOCAL, path)).getEntity();

        assertTrue(json.contains("\"title\":\"The rjson package\"") && json.contains("\"needsCompilation\":\"no\""), json);
        // Imports without a version constraint show an empty version.
        assertTrue(json.contains("\"imports\":[{\"name\":\"jsonlite\",\"version\":\"\"},{\"name\":\"httr\",\"version\":\"\"}]"), json);
        // The component id holds just the name and version properties.
        assertEquals(Map.of("cran.name", "rjson", "cran.version", "0.2.21"),
                config.packageSpecification().getPackageComponentId(LOCAL, path));
    }
}
