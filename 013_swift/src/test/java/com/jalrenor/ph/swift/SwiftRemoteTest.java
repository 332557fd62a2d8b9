/*
 * Drives the Swift registry endpoints of a remote repository against a live HTTP upstream that the
 * base class starts, or against files deployed straight into the remote's storage. Canned upstream
 * answers and the external-dependency settings are registered before each test. Each test gets a
 * SwiftResource through swift(), calls one registry operation, and checks the status, body,
 * rewritten Link headers and what was cached under .swift/. Several tests stop the upstream
 * midway, so the second call can only succeed if the first call stored its result in the
 * repository.
 */
package com.jalrenor.ph.swift;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.model.PackageDescriptorKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * SwiftPM against a remote repository whose upstream registry is an HTTP server on 127.0.0.1, or whose upstream
 * files are deployed into the remote repository.
 */
class SwiftRemoteTest extends SwiftTestBase {
    /**
     * Every URL the remote hands back to clients is rewritten to start with the host base plus
     * this repository path, so the assertions compare against this prefix.
     */
    private static final String PREFIX = BASE + "/api/swift/swift-remote/";
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void startUpstreamRegistry() throws Exception {
        // The upstream must be started before its answers are written, because its port, and so
        // every URL embedded in the answers, is only known once the server has bound.
        String url = startUpstream();
        // Page 1 of the releases: 1.0.0 points at the upstream itself and 1.1.0 at a github.com
        // zip, so both kinds of rewrite can be seen. The second array element becomes a Link
        // header that names page 2 as next.
        upstreamAnswers.put("/apple/swift-log", new String[]{"{\"releases\":{\"1.0.0\":{\"url\":\"" + url + "/apple/swift-log/1.0.0\"},"
                + "\"1.1.0\":{\"url\":\"https://github.com/apple/swift-log/1.1.0.zip\"}}}", "<" + url + "/apple/swift-log?page=2>; rel=\"next\""});
        // The key includes the query string, because the upstream looks answers up by the full
        // request URI.
        upstreamAnswers.put("/apple/swift-log?page=2", new String[]{"{\"releases\":{\"1.2.0\":{\"url\":\"" + url + "/apple/swift-log/1.2.0\"}}}"});
        // The manifest answer carries an alternate Link to a 5.7 manifest, given as an upstream
        // URL with a query string.
        upstreamAnswers.put("/apple/swift-log/1.0.0/Package.swift", new String[]{"// swift-tools-version:5.0", "<" + url
                + "/apple/swift-log/1.0.0/Package.swift?swift-version=5.7>; rel=\"alternate\"; filename=\"Package@swift-5.7.swift\"; swift-tools-version=\"5.7\""});
        // Local storage of fetched artifacts is switched on, so the caching assertions can read
        // fetched files back from the remote.
        arti.createRemoteRepo(REMOTE, url, Map.of(PackageDescriptorKey.URL, url, PackageDescriptorKey.IS_STORE_ARTIFACT_LOCALLY, true), false);
        // With external dependencies enabled and only the github.com pattern allowed, the 1.1.0
        // URL is rewritten and a gitlab.com request is refused with 403.
        when(phs().configService().getBooleanValue(REMOTE, PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED, false)).thenReturn(true);
        when(phs().configService().getStringCollectionsValue(eq(REMOTE), eq(PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS)))
                .thenReturn(List.of("https://github.com/**"));
    }

    /**
     * Places content directly in the remote's storage; the upstream has no answers for these
     * paths, so the remote can only serve them from here.
     */
    private void deployUpstream(String path, String content) {
        arti.deploy(REMOTE, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void listReleasesFollowsPagesAndRewritesUrls() throws Exception {
        // One call must follow the page-2 Link and merge 1.0.0, 1.1.0 and 1.2.0 into a single
        // list.
        Response response = swift(REMOTE, JSON).listPackageReleases("apple", "swift-log");

        assertEquals(200, response.getStatus());
        JsonNode releases = mapper.readTree(body(response)).get("releases");
        // A release hosted on the upstream becomes PREFIX plus scope/name/version.
        assertEquals(PREFIX + "apple/swift-log/1.0.0", releases.at("/1.0.0/url").asText());
        // An allowed external URL is re-rooted under _external/<scheme>/<host and path> of this
        // repository.
        assertEquals(PREFIX + "_external/https/github.com/apple/swift-log/1.1.0.zip", releases.at("/1.1.0/url").asText());
        // 1.2.0 exists only on page 2, so this latest-version Link shows that pagination was
        // followed.
        assertEquals(PREFIX + "apple/swift-log/1.2.0", response.getLink("latest-version").getUri().toString());
        // The merged listing is cached as releases.json in the hidden .swift folder.
        assertTrue(text(arti.getArtifactContent(REMOTE, ".swift/apple/swift-log/releases.json")).contains("1.2.0"));
        // With the upstream stopped, an identical body shows the second listing came from the
        // cached releases.json.
        upstream.stop(0);
        assertEquals(body(response), body(swift(REMOTE, JSON).listPackageReleases("apple", "swift-log")));
    }

    @Test
    void releaseInfoComesThroughTheCacheWithVersionLinks() throws Exception {
        // No upstream answer exists for release info, so this deployed file is the only source.
        deployUpstream(".swift/apple/swift-log/1.1.0/release_info.json", "{\"id\":\"apple.swift-log\",\"version\":\"1.1.0\"}");

        Response response = swift(REMOTE, JSON).fetchPackageReleaseInfo("apple", "swift-log", "1.1.0");

        assertEquals(200, response.getStatus());
        assertEquals("{\"id\":\"apple.swift-log\",\"version\":\"1.1.0\"}", body(response));
        // The predecessor-version Link names 1.0.0, the release before 1.1.0 in the upstream
        // listing.
        assertEquals(PREFIX + "apple/swift-log/1.0.0", response.getLink("predecessor-version").getUri().toString());
    }

    @Test
    void manifestIsFetchedCachedAndItsLinksRewritten() throws Exception {
        // A null swift version asks for the plain Package.swift.
        Response response = swift(REMOTE, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", null);

        assertEquals(200, response.getStatus());
        assertEquals("// swift-tools-version:5.0", body(response));
        // The upstream's alternate Link comes back as a registry path under PREFIX, with the file
        // name from its filename parameter.
        assertEquals(PREFIX + "apple/swift-log/1.0.0/Package@swift-5.7.swift", response.getLink("alternate").getUri().toString());
        assertEquals("// swift-tools-version:5.0", text(arti.getArtifactContent(REMOTE, ".swift/apple/swift-log/1.0.0/Package.swift")));
        // The upstream has no answer for this name and replies 404, which the remote passes on.
        assertEquals(404, swift(REMOTE, SWIFT).fetchPackageReleaseManifest("apple", "missing", "1.0.0", null).getStatus());
        // The last recorded upstream response, the one that gave the 404, must have been closed by
        // the remote.
        verify(upstreamResponses.get(upstreamResponses.size() - 1)).close();
        // Stopping the upstream makes the next fetch depend on the cached manifest.
        upstream.stop(0);
        Response cached = swift(REMOTE, SWIFT).fetchPackageReleaseManifest("apple", "swift-log", "1.0.0", null);
        assertEquals("// swift-tools-version:5.0", body(cached));
        // The cached answer must carry the same alternate Link as the fresh one, so the Link has
        // to be recoverable without the upstream.
        assertEquals(response.getLink("alternate"), cached.getLink("alternate"));
        // A miss while the upstream is down still gives 404.
        assertEquals(404, swift(REMOTE, SWIFT).fetchPackageReleaseManifest("apple", "none", "1.0.0", null).getStatus());
    }

    @Test
    void sourceArchiveIdentifiersAndPrefixedFilesComeFromTheRemote() throws Exception {
        // The zip holds Package.swift under a swift-log top folder, the layout the archive helper
        // builds.
        byte[] zip = archive("swift-log", "Package.swift", "// swift-tools-version:5.0");
        // The archive is deployed at scope/name/name-version.zip and must be served byte for byte
        // below.
        arti.deploy(REMOTE, "apple/swift-log/swift-log-1.0.0.zip", new ByteArrayInputStream(zip));
        // Identifiers are stored under .swift/identifiers/ followed by the host and path of the
        // repository URL, with .git kept.
        deployUpstream(".swift/identifiers/github.com/apple/swift-log.git/identifiers.json", "{\"identifiers\":[\"apple.swift-log\"]}");
        deployUpstream("mirror/apple/swift-log/1.0.0.zip", "prefixed");

        assertArrayEquals(zip, ((InputStream) swift(REMOTE, ZIP).fetchSourceArchive("apple", "swift-log", "1.0.0").getEntity()).readAllBytes());
        assertEquals("{\"identifiers\":[\"apple.swift-log\"]}",
                body(swift(REMOTE, JSON).lookupPackageIdentifiers("https://github.com/apple/swift-log.git")));
        // A path with a directory prefix is served as a plain storage path of the remote.
        assertEquals("prefixed", body(swift(REMOTE, "*/*").fetchPackageWithDirectoryPrefix("mirror/apple/swift-log/1.0.0.zip")));
    }

    @Test
    void externalPackageIsServedOnlyWhenAllowed() throws Exception {
        // The remote serves the external package below from this stored file.
        deployUpstream("_externalhttps/github.com/apple/swift-log/1.1.0.zip", "external");

        assertEquals("external", body(swift(REMOTE, "*/*").fetchExternalPackage("https", "github.com/apple/swift-log/1.1.0.zip")));
        // gitlab.com matches no allowed pattern, so the same kind of request gets 403.
        assertEquals(403, swift(REMOTE, "*/*").fetchExternalPackage("https", "gitlab.com/apple/swift-log/1.1.0.zip").getStatus());
    }

    @Test
    void publishingToARemoteIsNotAllowed() throws Exception {
        // A remote accepts no publish, so even this empty archive gets 405.
        assertEquals(405, publish(REMOTE, "apple", "swift-log", "1.0.0", new byte[0], null).getStatus());
    }
}
