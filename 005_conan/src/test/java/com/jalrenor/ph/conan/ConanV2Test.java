/*
 * Each test starts from a fresh local repository with the shared upload already done, then
 * exercises one area of the conan 2 protocol: ping, login, indexing on upload, search, revision
 * listing, file download, missing items, permissions, and virtual and remote repositories.
 * Security and config answers are overridden with Mockito on the host's services. Upstream HTTP
 * replies for the remote repository are mocked with Apache HttpClient response objects built by
 * upstream. Failures surface either as a PackageException with a status or as an
 * UnAuthorizedWebAppException carrying a Response, and the tests read those codes.
 */
package com.jalrenor.ph.conan;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.conan.exceptions.UnAuthorizedWebAppException;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.testing.RepositoryData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A conan 2 client against a local repository: log in, upload, search and install.
 */
class ConanV2Test extends ConanTestBase {
    private RepositoryData local;

    @BeforeEach
    void upload() throws Exception {
        local = arti.createLocalRepo(LOCAL, false);
        uploadZlib();
    }

    private ConanResource zlib() throws Exception {
        return conan(LOCAL, "v2/conans/zlib/1.2.13/_/_");
    }

    /**
     * Expects the call to throw PackageException and returns its status; any other outcome,
     * including a normal return, fails the test.
     */
    private int status(Executable call) {
        return assertThrows(PackageException.class, call::run).getStatus();
    }

    /**
     * A local functional interface, so that calls throwing checked exceptions can be written as
     * lambdas; status adapts it to JUnit through the method reference call::run.
     */
    private interface Executable {
        void run() throws Exception;
    }

    @Test
    void pingAnnouncesRevisions() throws Exception {
        Response ping = conan(LOCAL, "v1/ping").handlePing(LOCAL);
        assertEquals(200, ping.getStatus());
        // The header value is compared exactly, so any additional capability in it would fail this
        // check.
        assertEquals("revisions", ping.getHeaderString("X-Conan-Server-Capabilities"));
        assertEquals(200, zlib().repoInfo().getStatus());
    }

    @Test
    void loginGivesTheHostsTokenAndCheckCredentialsNamesTheUser() throws Exception {
        PackageHandlerSecurityService security = arti.getPackageHandlerServices().securityService();
        // Stubbed with doReturn on the host's security service, so the resource sees a signed-in
        // user and the login call yields the fixed token for these credentials.
        doReturn(false).when(security).isAnonymous();
        doReturn("alice").when(security).getCurrentUserName();
        doReturn("token-1").when(security).loginAndGenerateAccessTokenWithBasicAuth("alice", "secret");
        HttpServletRequest request = request(LOCAL, "v2/users/authenticate");
        ConanResource resource = conan(LOCAL, request);
        // The Authorization header is stubbed after the resource is built. This still works
        // because the mock answers whenever the resource reads the header. The value is Basic
        // followed by the Base64 of user:password.
        when(request.getHeader("Authorization")).thenReturn("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
        assertEquals("token-1", body(resource.authenticateUser(LOCAL)));
        assertEquals("alice", body(resource.checkUserCredentials(LOCAL)));
    }

    @Test
    void anonymousLoginIsUnauthorized() throws Exception {
        doReturn(true).when(arti.getPackageHandlerServices().securityService()).isAnonymous();
        ConanResource resource = conan(LOCAL, "v2/users/authenticate");
        Response response = assertThrows(UnAuthorizedWebAppException.class, () -> resource.authenticateUser(LOCAL)).getResponse();
        assertEquals(401, response.getStatus());
        // A 401 on login must carry the Basic challenge header; checkUserCredentials also refuses
        // an anonymous caller with 401.
        assertEquals("Basic realm=\"Artifactory Realm\"", response.getHeaderString("WWW-Authenticate"));
        assertEquals(401, assertThrows(UnAuthorizedWebAppException.class, () -> resource.checkUserCredentials(LOCAL)).getResponse().getStatus());
    }

    @Test
    void uploadIndexesRecipeAndBinary() throws Exception {
        // Uploading conanfile.py attaches properties parsed from it. conaninfo.txt receives both
        // its own settings and options and the recipe's license.
        PackageArtifact conanfile = arti.getArtifact(LOCAL, "_/zlib/1.2.13/_/rrev1/export/conanfile.py");
        assertEquals(Set.of("zlib"), conanfile.getProperties().get("conan.package.name"));
        assertEquals(Set.of("Jean-loup Gailly"), conanfile.getProperties().get("conan.package.author"));
        PackageArtifact conaninfo = arti.getArtifact(LOCAL, "_/zlib/1.2.13/_/rrev1/package/pid1/prev1/conaninfo.txt");
        assertEquals(Set.of("Linux"), conaninfo.getProperties().get("conan.settings.os"));
        assertEquals(Set.of("False"), conaninfo.getProperties().get("conan.options.shared"));
        assertEquals(Set.of("Zlib"), conaninfo.getProperties().get("conan.package.license"));
        // The recipe index sits beside the revision folders, while the package index sits inside
        // package/pid1. References are written as name/version@user/channel, with
        // #revision:packageId appended for a package.
        JsonNode recipeIndex = mapper.readTree(text(LOCAL, "_/zlib/1.2.13/_/index.json"));
        assertEquals("zlib/1.2.13@_/_", recipeIndex.get("reference").asText());
        assertEquals(RREV, recipeIndex.at("/revisions/0/revision").asText());
        JsonNode packageIndex = mapper.readTree(text(LOCAL, "_/zlib/1.2.13/_/rrev1/package/pid1/index.json"));
        assertEquals("zlib/1.2.13@_/_#rrev1:pid1", packageIndex.get("packageReference").asText());
        assertEquals("[\"zlib/1.2.13@_/_\"]", mapper.readTree(text(LOCAL, ".conan/packages.ref.json")).get("packages").toString());
    }

    @Test
    void packagesRefWithoutPackagesGetsTheNewRecipe() throws Exception {
        // A packages.ref.json with no packages field must not stop the next recipe upload from
        // adding the reference.
        arti.deploy(LOCAL, ".conan/packages.ref.json", stream("{}"));
        assertEquals(201, uploadRecipeFile(LOCAL, "rrev9", "conanfile.py", CONANFILE).getStatus());
        assertEquals("[\"zlib/1.2.13@_/_\"]", mapper.readTree(text(LOCAL, ".conan/packages.ref.json")).get("packages").toString());
    }

    @Test
    void searchMatchesTheQueryWildcard() throws Exception {
        // Results are name/version without user or channel. zl* matches by wildcard and the v1
        // query zlib matches exactly. boost* matches nothing and returns an empty array rather
        // than an error.
        assertEquals("[\"zlib/1.2.13\"]", json(conan(LOCAL, "v2/conans/search").searchV2(LOCAL, "zl*")).get("results").toString());
        assertEquals("[\"zlib/1.2.13\"]", json(conan(LOCAL, "v1/conans/search").searchV1(LOCAL, "zlib")).get("results").toString());
        assertEquals("[]", json(conan(LOCAL, "v2/conans/search").searchV2(LOCAL, "boost*")).get("results").toString());
    }

    @Test
    void searchPackagesReadsTheLatestConaninfo() throws Exception {
        // A null query returns every package of the revision, with settings and options taken from
        // its conaninfo.txt and the raw file returned as content. The scoped option bzip2:shared
        // is left out.
        JsonNode byRevision = json(zlib().searchPackagesAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, null));
        assertEquals(CONANINFO, byRevision.at("/pid1/content").asText());
        assertEquals("{\"os\":\"Linux\",\"arch\":\"x86_64\"}", byRevision.at("/pid1/settings").toString());
        assertEquals("{\"shared\":\"False\"}", byRevision.at("/pid1/options").toString());
        assertEquals(byRevision, json(zlib().searchPackagesAccordingToHeaderV2(LOCAL, "zlib", "1.2.13", "_", "_", null)));
        // The v1 query joins key=value terms with AND and prefixes options with options.; a term
        // that no package satisfies yields an empty object.
        assertEquals(byRevision, json(zlib().searchPackagesV1(LOCAL, "zlib", "1.2.13", "_", "_", "os=Linux AND options.shared=False")));
        assertEquals("{}", json(zlib().searchPackagesV1(LOCAL, "zlib", "1.2.13", "_", "_", "os=Windows")).toString());
    }

    @Test
    void revisionsListNewestFirstAndLatestIsTheNewest() throws Exception {
        // Separates the upload times so that rrev2 is strictly newer. The revisions list is
        // expected newest first, and the latest revision reports the same time as the first entry.
        Thread.sleep(5);
        uploadRecipeFile(LOCAL, "rrev2", "conanfile.py", CONANFILE);
        JsonNode revisions = json(zlib().getAllRecipeRevisionsV2(LOCAL, "zlib", "1.2.13", "_", "_"));
        assertEquals("rrev2", revisions.at("/revisions/0/revision").asText());
        assertEquals(RREV, revisions.at("/revisions/1/revision").asText());
        JsonNode latest = json(zlib().getRecipeLatestRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_"));
        assertEquals("rrev2", latest.get("revision").asText());
        assertEquals(revisions.at("/revisions/0/time"), latest.get("time"));
        assertEquals(PREV, json(zlib().getAllPackageRevisionsV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID)).at("/revisions/0/revision").asText());
        assertEquals(PREV, json(zlib().getPackageLatestRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID)).get("revision").asText());
    }

    @Test
    void installListsAndDownloadsTheRevisionFiles() throws Exception {
        // File lists map each file name to an empty object; the expected strings put the names in
        // alphabetical order.
        assertEquals("{\"conanfile.py\":{},\"conanmanifest.txt\":{}}",
                json(zlib().getRecipeFileListAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV)).get("files").toString());
        assertEquals(CONANFILE, body(zlib().getRecipeFileAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, "conanfile.py")));
        assertEquals(200, zlib().isRecipeFileExistsAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, "conanfile.py").getStatus());
        assertEquals("{\"conan_package.tgz\":{},\"conaninfo.txt\":{}}",
                json(zlib().getPackageFileListAccordingToFullRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID, PREV)).get("files").toString());
        assertEquals("binary", body(zlib().getPackageFileAccordingToFullRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID, PREV, "conan_package.tgz")));
        assertEquals(200, zlib().isPackageFileExistsAccordingToFullRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, PID, PREV, "conaninfo.txt").getStatus());
    }

    @Test
    void whatDoesNotExistIsNotFound() throws Exception {
        // The 404 cases are an unknown reference, an unknown package id, an unknown revision, a
        // file that was never uploaded, and a package search under a missing revision.
        assertEquals(404, status(() -> zlib().getRecipeLatestRevisionV2(LOCAL, "boost", "1.0", "_", "_")));
        assertEquals(404, status(() -> zlib().getPackageLatestRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, "pid9")));
        assertEquals(404, status(() -> zlib().getRecipeFileListAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", "rrev9")));
        assertEquals(404, status(() -> zlib().isRecipeFileExistsAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, "conan_sources.tgz")));
        assertEquals(404, status(() -> zlib().searchPackagesAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", "rrev9", null)));
    }

    @Test
    void withoutReadPermissionReadsAreForbiddenAndSearchHidesTheRecipe() throws Exception {
        arti.clearAllPermissions();
        // READ only on boost paths leaves zlib unreadable: direct reads fail with 403, while
        // search drops the recipe from its results instead of failing.
        arti.addPermissions(LOCAL, "_/boost/*", PermissionType.READ);
        assertEquals(403, status(() -> zlib().getRecipeLatestRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_")));
        assertEquals(403, status(() -> zlib().getRecipeFileAccordingToRevisionV2(LOCAL, "zlib", "1.2.13", "_", "_", RREV, "conanfile.py")));
        assertEquals("[]", json(conan(LOCAL, "v2/conans/search").searchV2(LOCAL, null)).get("results").toString());
    }

    @Test
    void uploadNeedsWritePermissionAndAuthenticationWhenTheRepoForcesIt() throws Exception {
        arti.clearAllPermissions();
        // With no permissions, the upload returns a 403 Response rather than throwing, unlike the
        // read routes.
        assertEquals(403, uploadRecipeFile(LOCAL, "rrev3", "conanfile.py", CONANFILE).getStatus());
        doReturn(true).when(arti.getPackageHandlerServices().securityService()).isAnonymous();
        doReturn(true).when(arti.getPackageHandlerServices().securityService()).isAnonAccessEnabled();
        // Once the repository forces authentication, an anonymous caller gets 401 even though
        // anonymous access is enabled; the stub matches the key read with default false.
        when(arti.getPackageHandlerServices().configService().getBooleanValue(LOCAL, PackageDescriptorKey.CONAN_IS_FORCE_AUTHENTICATION, false)).thenReturn(true);
        assertEquals(401, assertThrows(UnAuthorizedWebAppException.class,
                () -> uploadRecipeFile(LOCAL, "rrev3", "conanfile.py", CONANFILE)).getResponse().getStatus());
    }

    @Test
    void virtualResolvesFromItsMembersAndRefusesUploads() throws Exception {
        // The virtual repository lists the local repository twice. Reads and search resolve
        // through it, a missing reference still gives 404, and uploads give 501.
        arti.createVirtualRepo("conan-virtual", local, local);
        ConanResource virtual = conan("conan-virtual", "v2/conans/zlib/1.2.13/_/_");
        assertEquals(RREV, json(virtual.getRecipeLatestRevisionV2("conan-virtual", "zlib", "1.2.13", "_", "_")).get("revision").asText());
        assertEquals(CONANFILE, body(virtual.getRecipeFileAccordingToRevisionV2("conan-virtual", "zlib", "1.2.13", "_", "_", RREV, "conanfile.py")));
        assertEquals("[\"zlib/1.2.13\"]", json(virtual.searchV2("conan-virtual", "zlib")).get("results").toString());
        assertEquals(404, status(() -> virtual.getRecipeLatestRevisionV2("conan-virtual", "boost", "1.0", "_", "_")));
        assertEquals(501, status(() -> uploadRecipeFile("conan-virtual", RREV, "conanfile.py", CONANFILE)));
    }

    @Test
    void remoteAsksTheUpstreamForTheSameRoute() throws Exception {
        // Each full upstream URL is paired with a mocked reply, and the remote is expected to
        // request the same v2 route below its base URL.
        arti.createRemoteRepo("conan-remote", "http://upstream.test/api/conan/center", Map.of(), false);
        String latest = "{\"revision\":\"r7\",\"time\":\"2024-01-01T00:00:00.000+0000\"}";
        arti.mockRemoteHttpRequest("conan-remote", "http://upstream.test/api/conan/center/v2/conans/zlib/1.2.13/_/_/latest", upstream(200, latest));
        arti.mockRemoteHttpRequest("conan-remote", "http://upstream.test/api/conan/center/v2/conans/boost/1.0/_/_/latest", upstream(404, ""));
        ConanResource remote = conan("conan-remote", "v2/conans/zlib/1.2.13/_/_");
        // An upstream 200 body comes back unchanged, and an upstream 404 becomes a
        // PackageException with status 404.
        assertEquals(latest, body(remote.getRecipeLatestRevisionV2("conan-remote", "zlib", "1.2.13", "_", "_")));
        assertEquals(404, status(() -> remote.getRecipeLatestRevisionV2("conan-remote", "boost", "1.0", "_", "_")));
        assertEquals(501, status(() -> uploadRecipeFile("conan-remote", RREV, "conanfile.py", CONANFILE)));
    }

    @Test
    void remoteAndVirtualV1UrlsPointAtTheirOwnV2Routes() throws Exception {
        RepositoryData remote = arti.createRemoteRepo("conan-remote", "http://upstream.test/api/conan/center", Map.of(), false);
        arti.createVirtualRepo("conan-virtual", local, local, remote);
        // The upstream reply points at the upstream's own base. The expected URL replaces that
        // prefix with BASE and the asking repository's key, both for the remote and for a virtual
        // repository that contains it.
        String files = "v2/conans/boost/1.0/_/_/revisions/r7/packages/p1/revisions/p7/files/conan_package.tgz";
        arti.mockRemoteHttpRequest("conan-remote", "http://upstream.test/api/conan/center/v1/conans/boost/1.0/_/_/packages/p1/download_urls",
                upstream(200, "{\"conan_package.tgz\":\"http://upstream.test/api/conan/center/" + files + "\"}"));
        for (String repoKey : new String[] {"conan-remote", "conan-virtual"}) {
            assertEquals(BASE + repoKey + "/" + files, json(conan(repoKey, "v1/conans/boost/1.0/_/_/packages/p1/download_urls")
                    .getBinaryDownloadUrlsV1(repoKey, "boost", "1.0", "_", "_", "p1")).get("conan_package.tgz").asText());
        }
    }

    @Test
    void endpointBeanRunsTheRouteWithItsRepoKey() throws Exception {
        // Calls the search endpoint bean built by the config instead of the resource;
        // executeEndpoint takes the query and runs the route for LOCAL.
        Response response = config.searchV2(config.packageLocalRepository(), LOCAL, request(LOCAL, "v2/conans/search")).executeEndpoint("zlib*");
        assertEquals("[\"zlib/1.2.13\"]", json(response).get("results").toString());
    }

    /**
     * Only the status line and the entity are stubbed; other response methods return Mockito's
     * defaults.
     */
    private static CloseableHttpResponse upstream(int status, String body) throws Exception {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        StatusLine statusLine = mock(StatusLine.class);
        when(statusLine.getStatusCode()).thenReturn(status);
        when(response.getStatusLine()).thenReturn(statusLine);
        HttpEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
        when(response.getEntity()).thenReturn(entity);
        return response;
    }
}
