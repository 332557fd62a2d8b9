/*
 * Each test starts from a new local repository holding one recipe revision and one package
 * revision, uploaded through the v2 routes. It then calls v1 query routes, or removal routes of
 * both protocols, on a resource built for that route. Afterwards it checks which artifacts remain
 * in storage and what the handler's index files contain: the recipe index.json and
 * .conan/packages.ref.json. The last test narrows permissions and adds a virtual repository to
 * produce the 403, 404 and 501 outcomes.
 */
package com.jalrenor.ph.conan;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.testing.RepositoryData;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A conan 1 client (v1 routes, no revisions) and the removals of both protocols against a local repository.
 */
class ConanV1AndRemoveTest extends ConanTestBase {
    /**
     * BASE, the repo key and the reference path with revision rrev1; the v1 digest and download
     * URLs are expected to start with this.
     */
    private static final String V2 = BASE + LOCAL + "/v2/conans/zlib/1.2.13/_/_/revisions/rrev1";
    private RepositoryData local;

    @BeforeEach
    void upload() throws Exception {
        local = arti.createLocalRepo(LOCAL, false);
        uploadZlib();
    }

    /**
     * Appends route to the v1 reference path, so v1("") addresses the recipe itself and
     * v1("/packages/pid1") addresses the binary.
     */
    private ConanResource v1(String route) throws Exception {
        return conan(LOCAL, "v1/conans/zlib/1.2.13/_/_" + route);
    }

    private ConanResource v2() throws Exception {
        return conan(LOCAL, "v2/conans/zlib/1.2.13/_/_");
    }

    /**
     * Paths follow the layout these tests rely on: for example,
     * _/zlib/1.2.13/_/rrev1/export/conanfile.py for a recipe file and
     * _/zlib/1.2.13/_/rrev1/package/pid1/prev1/ for a binary's files.
     */
    private boolean exists(String path) {
        return arti.getArtifact(LOCAL, path) != null;
    }

    @Test
    void snapshotsMapTheLatestRevisionFilesToTheirMd5() throws Exception {
        // Snapshot values are the MD5 of the exact uploaded content, so changing CONANFILE or
        // CONANINFO changes the expected value with it.
        assertEquals(DigestUtils.md5Hex(CONANFILE), json(v1("").getRecipeSnapshotV1(LOCAL, "zlib", "1.2.13", "_", "_")).get("conanfile.py").asText());
        assertEquals(DigestUtils.md5Hex(CONANINFO),
                json(v1("/packages/pid1").getBinarySnapshotV1(LOCAL, "zlib", "1.2.13", "_", "_", PID)).get("conaninfo.txt").asText());
    }

    @Test
    void digestAndDownloadUrlsPointAtTheV2FileRoutes() throws Exception {
        // The digest is a single JSON field for conanmanifest.txt, whose URL sits under the latest
        // recipe revision, rrev1.
        assertEquals("{\"conanmanifest.txt\":\"" + V2 + "/files/conanmanifest.txt\"}",
                json(v1("/digest").getRecipeManifestV1(LOCAL, "zlib", "1.2.13", "_", "_")).toString());
        assertEquals(V2 + "/files/conanfile.py",
                json(v1("/download_urls").getRecipeDownloadUrlsV1(LOCAL, "zlib", "1.2.13", "_", "_")).get("conanfile.py").asText());
        assertEquals(V2 + "/packages/pid1/revisions/prev1/files/conan_package.tgz",
                json(v1("/packages/pid1/download_urls").getBinaryDownloadUrlsV1(LOCAL, "zlib", "1.2.13", "_", "_", PID)).get("conan_package.tgz").asText());
        // No manifest was uploaded for the binary pid1, only conaninfo.txt and conan_package.tgz,
        // so the binary digest route fails with 404.
        assertEquals(404, assertThrows(PackageException.class,
                () -> v1("/packages/pid1/digest").getBinaryManifestV1(LOCAL, "zlib", "1.2.13", "_", "_", PID)).getStatus());
    }

    @Test
    void uploadUrlsPointAtTheV2UploadRoutes() throws Exception {
        // For a reference with no revision yet, the upload URLs use revision 0. The same holds for
        // a new package id under an existing revision, such as pid2 under rrev1.
        assertEquals(BASE + LOCAL + "/v2/conans/boost/1.0/_/_/revisions/0/files/conanfile.py",
                json(conan(LOCAL, "v1/conans/boost/1.0/_/_/upload_urls").getRecipeUploadUrlsV1(LOCAL, Map.of("conanfile.py", 10L), "boost", "1.0", "_", "_"))
                        .get("conanfile.py").asText());
        assertEquals(V2 + "/packages/pid2/revisions/0/files/conaninfo.txt",
                json(v1("/packages/pid2/upload_urls").getBinaryUploadUrlsV1(LOCAL, Map.of("conaninfo.txt", 5L), "zlib", "1.2.13", "_", "_", "pid2"))
                        .get("conaninfo.txt").asText());
    }

    @Test
    void removingTheLastRevisionDropsItFromTheIndexes() throws Exception {
        // rrev1 is the only revision, so removing it leaves the recipe with none: its index.json
        // disappears and packages.ref.json lists no packages.
        assertEquals(200, v2().removeRecipeAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV).getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1"));
        assertNull(arti.getArtifact(LOCAL, "_/zlib/1.2.13/_/index.json"));
        assertEquals("[]", mapper.readTree(text(LOCAL, ".conan/packages.ref.json")).get("packages").toString());
    }

    @Test
    void removingARecipeRemovesAllItsRevisions() throws Exception {
        // A second revision means removeRecipeV1 must delete more than one revision folder.
        // Afterwards, the v2 removal of the latest revision finds nothing and throws 404.
        uploadRecipeFile(LOCAL, "rrev2", "conanfile.py", CONANFILE);
        assertEquals(200, v1("").removeRecipeV1(LOCAL, "zlib", "1.2.13", "_", "_").getStatus());
        assertFalse(exists("_/zlib/1.2.13/_"));
        assertEquals("[]", mapper.readTree(text(LOCAL, ".conan/packages.ref.json")).get("packages").toString());
        assertEquals(404, assertThrows(PackageException.class,
                () -> v2().removeRecipeAccordingToLatestV2(LOCAL, "zlib", "1.2.13", "_", "_")).getStatus());
    }

    @Test
    void removingAPackageRevisionUpdatesThePackageIndex() throws Exception {
        // Keeps the upload times of prev1 and prev2 apart so that the newest package revision is
        // well defined. After prev2 is removed, the latest revision reported is prev1 again.
        Thread.sleep(5);
        uploadPackageFile(LOCAL, "prev2", "conaninfo.txt", CONANINFO);
        assertEquals(200, v2().removePackageAccordingToFullRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID, "prev2").getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1/package/pid1/prev2"));
        assertEquals(PREV, json(v2().getPackageLatestRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID)).get("revision").asText());
        // Removing all packages of rrev1 deletes the whole package folder, not just pid1.
        assertEquals(200, v2().removeAllPackagesAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV).getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1/package"));
    }

    @Test
    void v1RemovesPackagesByIdAndFilesByName() throws Exception {
        // The v1 request bodies name files under the key files and package ids under package_ids.
        // The files are removed from the latest revision folders, which here are rrev1 and prev1.
        assertEquals(200, v1("/remove_files").removeRecipeFilesV1(Map.of("files", List.of("conanmanifest.txt")), LOCAL, "zlib", "1.2.13", "_", "_").getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1/export/conanmanifest.txt"));
        assertEquals(200, v1("/packages/pid1/remove_files")
                .removePackageFilesV1(Map.of("files", List.of("conan_package.tgz")), LOCAL, "zlib", "1.2.13", "_", "_", PID).getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1/package/pid1/prev1/conan_package.tgz"));
        assertEquals(200, v1("/packages/delete").removePackagesV1(Map.of("package_ids", List.of(PID)), LOCAL, "zlib", "1.2.13", "_", "_").getStatus());
        assertFalse(exists("_/zlib/1.2.13/_/rrev1/package/pid1"));
    }

    @Test
    void removalNeedsDeletePermissionAnExistingItemAndALocalRepo() throws Exception {
        // The order of steps matters. With only READ, removal is refused with 403 before the
        // revision is even checked. Once DELETE is added, the missing revision rrev9 gives 404.
        // Through a virtual repository, removal gives 501.
        arti.clearAllPermissions();
        arti.addPermissions(LOCAL, "*", PermissionType.READ);
        assertEquals(403, assertThrows(PackageException.class,
                () -> v2().removeRecipeAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV)).getStatus());
        arti.addPermissions(LOCAL, "*", PermissionType.DELETE);
        assertEquals(404, assertThrows(PackageException.class,
                () -> v2().removeRecipeAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", "rrev9")).getStatus());
        // The local repository is passed twice as a member.
        arti.createVirtualRepo("conan-virtual", local, local);
        assertEquals(501, assertThrows(PackageException.class, () -> conan("conan-virtual", "v2/conans/zlib/1.2.13/_/_")
                .removeRecipeAccordingToLatestV2("conan-virtual", "zlib", "1.2.13", "_", "_")).getStatus());
    }
}
