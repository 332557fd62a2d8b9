/*
 * Drives a local repository end to end: uploads go through the cran sub-resource or plain storage
 * calls, and each check then reads the stored archive, its cran.* properties and the PACKAGES text
 * rebuilt beside it. JUnit makes a new instance for each test, so each one starts from the empty
 * cran-local repository and full permissions set up by the base constructor. RJSON_BLOCK is the
 * expected entry for rjson 0.2.21, reused for source, binary and reindexed directories.
 */
package com.jalrenor.ph.cran;

import com.jalrenor.ph.testing.PermissionType;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * R packages deployed to a local repository, through the cran routes and the host's generic storage events.
 */
class CranLocalTest extends CranTestBase {
    /**
     * The entry uses CRLF line ends and ends with a blank line. The archive's Title and
     * Description fields are left out, and its two-line Imports is joined into one line.
     */
    private static final String RJSON_BLOCK = "Package: rjson\r\nVersion: 0.2.21\r\nDepends: R (>= 3.5.0)\r\n"
            + "Imports: jsonlite, httr\r\nLicense: MIT\r\nNeedsCompilation: no\r\n\r\n";

    @Test
    void sourceDeployLandsUnderContribAndIsListedInPackages() throws Exception {
        byte[] pkg = source("rjson", "0.2.21");
        assertEquals(201, cran(LOCAL).deploySource(in(pkg)).getStatus());

        assertArrayEquals(pkg, arti.getArtifactContent(LOCAL, SOURCES + "rjson_0.2.21.tar.gz"));
        assertEquals(RJSON_BLOCK, text(LOCAL, SOURCES + "PACKAGES"));
        assertEquals(Set.of("jsonlite", "httr"),
                arti.getArtifact(LOCAL, SOURCES + "rjson_0.2.21.tar.gz").getProperties().get("cran.imports"));
        // The Description's folded continuation line is joined with a single space.
        assertEquals(Set.of("Reads JSON, as described at https://www.json.org."),
                arti.getArtifact(LOCAL, SOURCES + "rjson_0.2.21.tar.gz").getProperties().get("cran.description"));
        // Only .temp/ is writable in the permission test, so uploads stage there; nothing may be
        // left there after a successful deploy.
        assertTrue(simulatorSearchHelper.findArtifactsChildren(LOCAL, ".temp").findAny().isEmpty());
    }

    @Test
    void newerVersionReplacesTheEntryAndArchivesTheOlderFile() throws Exception {
        cran(LOCAL).deploySource(in(source("rjson", "0.2.9")));
        cran(LOCAL).deploySource(in(source("rjson", "0.2.10")));

        // Versions compare part by part as numbers: 0.2.10 is newer than 0.2.9, though it sorts
        // lower as a string.
        assertTrue(text(LOCAL, SOURCES + "PACKAGES").startsWith("Package: rjson\r\nVersion: 0.2.10\r\n"));
        // The replaced file is moved to Archive/{name}/{version}/ under the same directory, not
        // deleted.
        assertNotNull(arti.getArtifact(LOCAL, SOURCES + "Archive/rjson/0.2.9/rjson_0.2.9.tar.gz"));
        assertNull(arti.getArtifact(LOCAL, SOURCES + "rjson_0.2.9.tar.gz"));
    }

    @Test
    void binaryDeployLandsUnderItsDistributionAndRVersion() throws Exception {
        byte[] pkg = windowsBinary("rjson", "0.2.21");
        assertEquals(201, cran(LOCAL).deployBinary("windows", "4.3", in(pkg)).getStatus());

        // Binaries go to bin/{distribution}/contrib/{R version}/. The Built line inside the zip
        // does not appear in the entry.
        String dir = "bin/windows/contrib/4.3/";
        assertArrayEquals(pkg, arti.getArtifactContent(LOCAL, dir + "rjson_0.2.21.zip"));
        assertEquals(RJSON_BLOCK, text(LOCAL, dir + "PACKAGES"));
    }

    @Test
    void archiveWithoutDescriptionIsRefusedAndItsUploadDropped() throws Exception {
        Response response = cran(LOCAL).deploySource(in("not a package".getBytes(StandardCharsets.UTF_8)));

        assertEquals(400, response.getStatus());
        assertEquals("{\"error\": \"Bad Request\",\"reason\": \"Failed to extract CRAN metadata.\"}", response.getEntity());
        // The empty path covers the whole repository, so the refused upload left no file anywhere,
        // staging included.
        assertTrue(simulatorSearchHelper.findArtifactsChildren(LOCAL, "").findAny().isEmpty());
    }

    @Test
    void deployWithoutWritePermissionOnTheTargetIsForbidden() throws Exception {
        arti.clearAllPermissions();
        // Only staging is writable, so the 403 comes from the check on the final path.
        arti.addPermissions(LOCAL, ".temp/*", PermissionType.READ, PermissionType.WRITE);

        assertEquals(403, cran(LOCAL).deploySource(in(source("rjson", "0.2.21"))).getStatus());
        assertTrue(simulatorSearchHelper.findArtifactsChildren(LOCAL, "").findAny().isEmpty());
    }

    @Test
    void genericDeployAndDeleteKeepPackagesInStep() throws Exception {
        arti.deploy(LOCAL, SOURCES + "rjson_0.2.21.tar.gz", in(source("rjson", "0.2.21")));
        // A copy into a binary directory is indexed there just as a deploy is.
        arti.copy(LOCAL, SOURCES + "rjson_0.2.21.tar.gz", LOCAL, "bin/windows/contrib/4.3/rjson_0.2.21.zip");
        assertEquals(RJSON_BLOCK, text(LOCAL, SOURCES + "PACKAGES"));
        assertEquals(RJSON_BLOCK, text(LOCAL, "bin/windows/contrib/4.3/PACKAGES"));

        arti.undeploy(LOCAL, SOURCES + "rjson_0.2.21.tar.gz");
        // Removing the only package leaves an empty PACKAGES file, not a missing one.
        assertEquals("", text(LOCAL, SOURCES + "PACKAGES"));
    }

    @Test
    void reindexRebuildsSourceAndBinaryPackages() throws Exception {
        cran(LOCAL).deploySource(in(source("rjson", "0.2.21")));
        arti.deploy(LOCAL, "bin/macosx/contrib/4.3/rjson_0.2.21.tgz", in(source("rjson", "0.2.21")));
        // Both indexes are deleted, so only the reindex can bring them back.
        arti.undeploy(LOCAL, SOURCES + "PACKAGES");
        arti.undeploy(LOCAL, "bin/macosx/contrib/4.3/PACKAGES");

        assertEquals(200, packageResource().reindex("cran", LOCAL, null).getStatus());

        assertEquals(RJSON_BLOCK, text(LOCAL, SOURCES + "PACKAGES"));
        assertEquals(RJSON_BLOCK, text(LOCAL, "bin/macosx/contrib/4.3/PACKAGES"));
    }

    @Test
    void moveArchivesFlattensVersionFolders() throws Exception {
        arti.setBooleanProperty("cran.archiveMover.enabled", true);
        arti.deploy(LOCAL, SOURCES + "Archive/rjson/0.2.9/rjson_0.2.9.tar.gz", in(source("rjson", "0.2.9")));

        Response response = cran(LOCAL).archiveVersionMover();

        // The count of moved files, one here, ends the message.
        assertEquals("Artifacts moved on repoKey: cran-local: 1", response.getEntity());
        assertNotNull(arti.getArtifact(LOCAL, SOURCES + "Archive/rjson/rjson_0.2.9.tar.gz"));
        assertFalse(text(LOCAL, SOURCES + "PACKAGES").contains("rjson"));
    }

    @Test
    void moveArchivesIsRefusedUnlessEnabled() {
        assertThrows(UnsupportedOperationException.class, () -> cran(LOCAL).archiveVersionMover());
    }
}
