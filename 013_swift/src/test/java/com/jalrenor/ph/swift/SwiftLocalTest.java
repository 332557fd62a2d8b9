/*
 * Runs the Swift handler against a local repository. Each test starts from one published 1.0.0
 * release whose archive carries a root manifest, a Swift 5.7 manifest and a nested Package.swift.
 * The tests call the SwiftResource from the base class's swift() with a chosen Accept type and
 * check status codes, headers, links and bodies. They also read stored artifacts and properties
 * straight from the simulator to confirm what publishing and deleting leave behind. One test
 * narrows permissions to show that metadata paths and archive paths are authorised separately.
 */
package com.jalrenor.ph.swift;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.swift.resource.SwiftResource;
import com.jalrenor.ph.testing.PermissionType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.repo.PackageType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SwiftPM against a local repository, through PackageResource as the host mounts it.
 */
class SwiftLocalTest extends SwiftTestBase {
    private static final String REPO_URL = "https://github.com/Apple/swift-log.git";
    /**
     * The non-ASCII character in the description lets the tests check that metadata round-trips as
     * UTF-8 and that Content-Length counts bytes.
     */
    private static final String METADATA = "{\"repositoryURLs\": [\"" + REPO_URL + "\"], \"description\": \"Logging für Swift\"}";
    /**
     * The stored path is in lower case, although the first publish passes scope and name with
     * capitals, so the tests confirm that publishing lowercases them.
     */
    private static final String ARCHIVE_PATH = "apple/swift-log/swift-log-1.0.0.zip";
    private final ObjectMapper mapper = new ObjectMapper();
    private byte[] archive;

    @BeforeEach
    void publishFirstRelease() throws Exception {
        arti.createLocalRepo(LOCAL, false);
        // The arguments after the first are file name and content pairs. The third manifest sits
        // two folders deep and must not be taken as a package manifest.
        archive = archive("swift-log", "Package.swift", "// swift-tools-version:5.0", "Package@swift-5.7.swift",
                "// swift-tools-version:5.7", "Sources/Logging/Package.swift", "// not a manifest of this package");
        // Every test runs after this first release exists; later publishes in a test add versions
        // alongside it.
        assertEquals(201, publish(LOCAL, "Apple", "Swift-Log", "1.0.0", archive, METADATA).getStatus());
    }

    private JsonNode json(Response response) throws Exception {
        return mapper.readTree(body(response));
    }

    @Test
    void loginAndRepoInfoAnswerOk() throws Exception {
        assertEquals(200, swift(LOCAL, JSON).login().getStatus());
        assertEquals(200, swift(LOCAL, JSON).repoInfo().getStatus());
    }

    @Test
    void publishWritesTheReleaseMetadata() throws Exception {
        assertArrayEquals(archive, arti.getArtifactContent(LOCAL, ARCHIVE_PATH));
        JsonNode info = mapper.readTree(arti.getArtifactContent(LOCAL, ".swift/apple/swift-log/1.0.0/release_info.json"));
        assertEquals("apple.swift-log", info.get("id").asText());
        assertEquals(DigestUtils.sha256Hex(archive), info.at("/resources/0/checksum").asText());
        assertEquals("source-archive", info.at("/resources/0/name").asText());
        assertEquals(REPO_URL, info.at("/metadata/repositoryURLs/0").asText());
        assertEquals("Logging für Swift", info.at("/metadata/description").asText());
        Response response = swift(LOCAL, JSON).fetchPackageReleaseInfoJSON("apple", "swift-log", "1.0.0.json");
        // The header must equal the body's UTF-8 byte count, not its character count. The ü in the
        // description takes two bytes, so the two counts differ.
        assertEquals(String.valueOf(body(response).getBytes(StandardCharsets.UTF_8).length), response.getHeaderString("Content-Length"));
        // Both top-level manifests are copied under .swift/, and the versioned one keeps its
        // suffix.
        assertEquals("// swift-tools-version:5.7", text(arti.getArtifactContent(LOCAL, ".swift/apple/swift-log/1.0.0/Package@swift-5.7.swift")));
        assertEquals("// swift-tools-version:5.0", text(arti.getArtifactContent(LOCAL, ".swift/apple/swift-log/1.0.0/Package.swift")));
        PackageArtifact zip = arti.getArtifact(LOCAL, ARCHIVE_PATH);
        // Property values come back as sets, since a property can hold several values.
        assertEquals(java.util.Set.of("1.0.0"), zip.getProperties().get("swift.version"));
        // The key suffix is built as the indexer builds it: URL-safe Base64 of the repository URL
        // with padding dropped.
        assertEquals(java.util.Set.of("apple.swift-log"), zip.getProperties().get("swift.identifier."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(REPO_URL.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void publishingTheSameVersionAgainIsAConflict() throws Exception {
        // Coordinates that differ only in case from the first publish still hit the same release,
        // and the conflict is reported as problem JSON.
        Response response = publish(LOCAL, "apple", "swift-log", "1.0.0", archive, null);
        assertEquals(409, response.getStatus());
        assertEquals("application/problem+json", response.getHeaderString("Content-Type"));
    }

    @Test
    void publishWithoutSourceArchiveIsABadRequest() throws Exception {
        // An empty multipart body has no source-archive part.
        Response response = swift(LOCAL, JSON).publishPackage("apple", "swift-log", "2.0.0",
                new org.glassfish.jersey.media.multipart.FormDataMultiPart());
        assertEquals(400, response.getStatus());
    }

    @Test
    void listReleasesLinksTheLatestVersion() throws Exception {
        // The versions are now 1.0.0, 1.10.0 and 1.2.0. Compared as strings, 1.2.0 would sort
        // last, so a latest-version link on 1.10.0 shows that ordering is by version.
        publish(LOCAL, "apple", "swift-log", "1.10.0", archive, null);
        publish(LOCAL, "apple", "swift-log", "1.2.0", archive, null);

        Response response = swift(LOCAL, JSON).listPackageReleasesJson("apple", "swift-log.json");

        assertEquals(200, response.getStatus());
        assertEquals("1", response.getHeaderString("Content-Version"));
        JsonNode releases = json(response).get("releases");
        assertEquals(BASE + "/api/swift/swift-local/apple/swift-log/1.2.0", releases.at("/1.2.0/url").asText());
        assertEquals(3, releases.size());
        assertEquals(BASE + "/api/swift/swift-local/apple/swift-log/1.10.0", response.getLink("latest-version").getUri().toString());
    }

    @Test
    void releaseInfoLinksTheNeighbourVersions() throws Exception {
        publish(LOCAL, "apple", "swift-log", "1.1.0", archive, null);
        publish(LOCAL, "apple", "swift-log", "1.2.0", archive, null);

        // A mixed-case scope in the request still finds the release. With 1.0.0, 1.1.0 and 1.2.0
        // published, 1.1.0 sits between 1.0.0 and 1.2.0, and 1.2.0 is also the latest.
        Response response = swift(LOCAL, JSON).fetchPackageReleaseInfoJSON("Apple", "swift-log", "1.1.0.json");

        assertEquals(200, response.getStatus());
        assertEquals("1.1.0", json(response).get("version").asText());
        String prefix = BASE + "/api/swift/swift-local/apple/swift-log/";
        assertEquals(prefix + "1.0.0", response.getLink("predecessor-version").getUri().toString());
        assertEquals(prefix + "1.2.0", response.getLink("successor-version").getUri().toString());
        assertEquals(prefix + "1.2.0", response.getLink("latest-version").getUri().toString());
    }

    @Test
    void manifestFallsBackToTheClosestSwiftVersion() throws Exception {
        SwiftResource swift = swift(LOCAL, SWIFT);

        // 5.7.1 has no manifest of its own, so the 5.7 manifest is served as the closest match.
        Response versioned = swift.fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", "5.7.1");
        assertEquals(200, versioned.getStatus());
        assertEquals("// swift-tools-version:5.7", body(versioned));

        Response plain = swift.fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", null);
        assertEquals("// swift-tools-version:5.0", body(plain));
        assertEquals("text/x-swift", plain.getHeaderString("Content-Type"));
        // With no requested version, the plain manifest comes back with an alternate link that
        // names the 5.7 manifest by its tools version.
        Link alternate = plain.getLink("alternate");
        assertEquals("5.7", alternate.getParams().get("swift-tools-version"));

        // For 4.2, lower than the only versioned manifest, the answer is a 303 to the absolute URL
        // of the unversioned Package.swift rather than its content.
        Response unknown = swift.fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", "4.2");
        assertEquals(303, unknown.getStatus());
        assertEquals(BASE + "/api/swift/swift-local/apple/swift-log/1.0.0/Package.swift", unknown.getLocation().toString());
    }

    @Test
    void sourceArchiveCarriesItsDigest() throws Exception {
        Response response = swift(LOCAL, ZIP).fetchSourceArchive("apple", "swift-log", "1.0.0");

        assertEquals(200, response.getStatus());
        assertArrayEquals(archive, ((java.io.InputStream) response.getEntity()).readAllBytes());
        assertEquals("application/zip", response.getHeaderString("Content-Type"));
        // Digest holds standard Base64 of the raw SHA-256 bytes, unlike the hex checksum in
        // release_info.json.
        assertEquals("sha-256=" + Base64.getEncoder().encodeToString(DigestUtils.sha256(archive)), response.getHeaderString("Digest"));
    }

    @Test
    void replicationRouteServesTheArchiveOfTheSamePackage() throws Exception {
        // {samePackageName}-{version}.zip as the route template splits swift-log-1.0.0.zip
        Response response = swift(LOCAL, ZIP).fetchSourceArchiveFromReplication("apple", "swift-log", "swift-log", "1.0.0");
        assertArrayEquals(archive, ((java.io.InputStream) response.getEntity()).readAllBytes());
        // A file name for another package under the same scope and name is refused with 400.
        assertEquals(400, swift(LOCAL, ZIP).fetchSourceArchiveFromReplication("apple", "swift-log", "other", "1.0.0").getStatus());
    }

    @Test
    void identifiersAreFoundByRepositoryUrlAndByRegistryUrl() throws Exception {
        // Lookup works both from the repository URL stored as an identifier property and from the
        // registry's own package URL; an unknown URL gives 404.
        assertEquals("apple.swift-log", json(swift(LOCAL, JSON).lookupPackageIdentifiers(REPO_URL)).at("/identifiers/0").asText());
        String registryUrl = BASE + "/api/swift/swift-local/apple/swift-log";
        assertEquals("apple.swift-log", json(swift(LOCAL, JSON).lookupPackageIdentifiers(registryUrl)).at("/identifiers/0").asText());
        assertEquals(404, swift(LOCAL, JSON).lookupPackageIdentifiers("https://example.org/none.git").getStatus());
    }

    @Test
    void deletingTheArchiveRemovesTheVersion() throws Exception {
        publish(LOCAL, "apple", "swift-log", "1.1.0", archive, null);

        // Undeploying the archive alone must drop 1.0.0 from releases.json and remove its
        // release_info.json, while 1.1.0 stays listed.
        arti.undeploy(LOCAL, ARCHIVE_PATH);

        JsonNode releases = json(swift(LOCAL, JSON).listPackageReleases("apple", "swift-log")).get("releases");
        assertFalse(releases.has("1.0.0"));
        assertTrue(releases.has("1.1.0"));
        assertNull(arti.getArtifact(LOCAL, ".swift/apple/swift-log/1.0.0/release_info.json"));
        assertEquals(404, swift(LOCAL, JSON).fetchPackageReleaseInfo("apple", "swift-log", "1.0.0").getStatus());
    }

    @Test
    void wrongAcceptHeaderIsABadRequest() throws Exception {
        // text/html is not an accepted type, so even a known package answers 400.
        assertEquals(400, swift(LOCAL, "text/html").listPackageReleases("apple", "swift-log").getStatus());
    }

    @Test
    void unknownPackageIsNotFound() throws Exception {
        Response response = swift(LOCAL, JSON).listPackageReleases("apple", "nothing");
        assertEquals(404, response.getStatus());
        assertEquals("application/problem+json", response.getHeaderString("Content-Type"));
    }

    @Test
    void unreadableReleaseIsForbidden() throws Exception {
        arti.clearAllPermissions();
        arti.addPermissions(LOCAL, "apple/*", PermissionType.READ);

        assertEquals(403, swift(LOCAL, JSON).fetchPackageReleaseInfo("apple", "swift-log", "1.0.0").getStatus());
        assertEquals(403, swift(LOCAL, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", null).getStatus());
        assertEquals(200, swift(LOCAL, ZIP).fetchSourceArchive("apple", "swift-log", "1.0.0").getStatus());
    }

    @Test
    void externalAndPrefixedFetchesAreRefusedByALocalRepository() throws Exception {
        // Neither route serves anything from a local repository: the external fetch answers 400
        // and the directory-prefixed path 404.
        assertEquals(400, swift(LOCAL, "*/*").fetchExternalPackage("https", "github.com/apple/swift-log.zip").getStatus());
        assertEquals(404, swift(LOCAL, "*/*").fetchPackageWithDirectoryPrefix("some/dir/file.zip").getStatus());
    }

    @Test
    void specificationNamesTheSwiftType() throws Exception {
        assertEquals(PackageType.SWIFT, config.packageSpecification().getPackageType());
        // The specification gives no package view for the archive path.
        assertNull(config.packageSpecification().getPackageViewInfo(LOCAL, ARCHIVE_PATH));
    }
}
