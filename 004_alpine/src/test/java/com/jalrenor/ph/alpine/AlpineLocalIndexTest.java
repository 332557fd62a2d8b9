package com.jalrenor.ph.alpine;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.alpine.model.AlpineIndexEntry;
import com.jalrenor.ph.resource.PackageResource;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A1-A3: the APKINDEX of a local repository follows deploy, copy, move, delete and reindex.
 */
class AlpineLocalIndexTest extends AlpineTestBase {

    @Test
    void deployedApkIsIndexedFromItsPkgInfoUnsigned() throws Exception {
        String path = deployApk(LOCAL, DIR, "foo", "1.0-r0");

        AlpineIndexEntry entry = index(LOCAL, INDEX).get("foo");
        assertEquals("1.0-r0", entry.getVersion());
        assertEquals(checksum(control("foo", "1.0-r0")), entry.getControlChecksum());
        assertEquals(String.valueOf(apk("foo", "1.0-r0").length), entry.getApkSize());
        assertEquals("4096", entry.getInstalledSize());
        assertEquals("The foo tool", entry.getDescription());
        assertEquals(List.of("so:libc.musl-x86_64.so.1"), entry.getDependencies());
        assertEquals(path, entry.getArtifactPath());
        assertEquals("APKINDEX", firstEntryName(arti.getArtifactContent(LOCAL, INDEX)));
        PackageArtifact artifact = arti.getArtifact(LOCAL, path);
        assertEquals(Set.of("foo"), artifact.getProperties().get("alpine.name"));
        assertEquals(Set.of("v3.18"), artifact.getProperties().get("alpine.branch"));
        assertEquals(Set.of("main"), artifact.getProperties().get("alpine.repository"));
    }

    @Test
    void indexIsSignedWithTheRepositoryKeyPair() throws Exception {
        PublicKey publicKey = configureKeyPair(LOCAL, "dev-65a1b2c3");
        deployApk(LOCAL, DIR, "foo", "1.0-r0");
        deployApk(LOCAL, DIR, "bar", "2.1-r1");

        byte[] signed = arti.getArtifactContent(LOCAL, INDEX);
        assertSignedBy(signed, publicKey, "dev-65a1b2c3");
        assertEquals(Set.of("foo", "bar"), entries(signed).keySet());
    }

    @Test
    void unreadablePrivateKeyKeepsTheIndexUnsigned() throws Exception {
        configureKeyPair(LOCAL, "broken", "-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----\n");
        deployApk(LOCAL, DIR, "foo", "1.0-r0");

        assertEquals("APKINDEX", firstEntryName(arti.getArtifactContent(LOCAL, INDEX)));
        assertEquals(Set.of("foo"), index(LOCAL, INDEX).keySet());
    }

    @Test
    void redeployOnTheSamePathReplacesTheEntry() throws Exception {
        String path = DIR + "/foo.apk";
        arti.deploy(LOCAL, path, new ByteArrayInputStream(apk("foo", "1.0-r0")));
        arti.deploy(LOCAL, path, new ByteArrayInputStream(apk("foo", "1.1-r0")));

        Map<String, AlpineIndexEntry> index = index(LOCAL, INDEX);
        assertEquals(1, index.size());
        assertEquals("1.1-r0", index.get("foo").getVersion());
    }

    @Test
    void copyIndexesTheTargetAndMoveLeavesTheSource() throws Exception {
        String path = deployApk(LOCAL, DIR, "foo", "1.0-r0");
        arti.createLocalRepo("alpine-other", false);

        arti.copy(LOCAL, path, "alpine-other", "edge/testing/aarch64/foo-1.0-r0.apk");
        arti.move(LOCAL, path, LOCAL, "v3.19/main/x86_64/foo-1.0-r0.apk");

        assertEquals(Set.of("foo"), index("alpine-other", "edge/testing/aarch64/APKINDEX.tar.gz").keySet());
        assertEquals("v3.19/main/x86_64/foo-1.0-r0.apk",
                index(LOCAL, "v3.19/main/x86_64/APKINDEX.tar.gz").get("foo").getArtifactPath());
        assertNull(arti.getArtifact(LOCAL, INDEX));
    }

    @Test
    void deleteDropsTheEntryAndAnEmptiedIndexIsRemoved() throws Exception {
        String foo = deployApk(LOCAL, DIR, "foo", "1.0-r0");
        String bar = deployApk(LOCAL, DIR, "bar", "2.1-r1");

        arti.undeploy(LOCAL, foo);
        assertEquals(Set.of("bar"), index(LOCAL, INDEX).keySet());

        arti.undeploy(LOCAL, bar);
        assertNull(arti.getArtifact(LOCAL, INDEX));
    }

    @Test
    void reindexRouteRebuildsEveryIndexFromTheStoredPackages() throws Exception {
        deployApk(LOCAL, DIR, "foo", "1.0-r0");
        deployApk(LOCAL, "v3.18/community/aarch64", "bar", "2.1-r1");
        arti.deleteArtifact(LOCAL, INDEX);
        arti.deleteArtifact(LOCAL, "v3.18/community/aarch64/APKINDEX.tar.gz");

        Response response = new PackageResource(phs().internalPackageHandlerService(), phs(), null)
                .reindex("alpine", LOCAL, null);

        assertEquals(200, response.getStatus());
        assertEquals(Set.of("foo"), index(LOCAL, INDEX).keySet());
        assertEquals(Set.of("bar"), index(LOCAL, "v3.18/community/aarch64/APKINDEX.tar.gz").keySet());
    }

    @Test
    void repoImportReindexes() throws Exception {
        deployApk(LOCAL, DIR, "foo", "1.0-r0");
        arti.deleteArtifact(LOCAL, INDEX);

        config.packageLocalRepository().afterRepoImport(LOCAL);

        assertEquals(Set.of("foo"), index(LOCAL, INDEX).keySet());
    }

    @Test
    void filesOutsideTheLayoutAndBrokenPackagesAreNotIndexed() throws Exception {
        arti.deploy(LOCAL, "v3.18/main/foo-1.0-r0.apk", new ByteArrayInputStream(apk("foo", "1.0-r0")));
        arti.deploy(LOCAL, DIR + "/notes.txt", new ByteArrayInputStream(apk("foo", "1.0-r0")));
        arti.deploy(LOCAL, DIR + "/broken-1.0.apk", new ByteArrayInputStream(new byte[]{1, 2, 3}));
        arti.deploy(LOCAL, DIR + "/noinfo-1.0.apk", new ByteArrayInputStream(gzTar("README", new byte[]{1})));

        assertNull(arti.getArtifact(LOCAL, "v3.18/main/APKINDEX.tar.gz"));
        assertNull(arti.getArtifact(LOCAL, INDEX));
        assertNotNull(arti.getArtifact(LOCAL, DIR + "/broken-1.0.apk"));
    }
}
