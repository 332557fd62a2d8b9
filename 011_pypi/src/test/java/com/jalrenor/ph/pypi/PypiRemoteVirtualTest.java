/*
 * Tests pip-facing behaviour of a remote repository and of a virtual repository over the local and
 * that remote. Setup deploys the remote's cached upstream pages straight into it, so index
 * requests read them from storage. XML-RPC search instead goes over real HTTP to a JDK HttpServer
 * on an ephemeral loopback port, because the download service is stubbed to execute remote
 * requests with a real client. Each test gets a new server and new repositories, and the server is
 * stopped afterwards so handlers registered by searchUpstream don't carry over.
 */
package com.jalrenor.ph.pypi;

import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;
import com.jalrenor.ph.testing.RepositoryData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;

/**
 * pip against a remote repository (upstream pages deployed into it, the XML-RPC upstream served on
 * 127.0.0.1) and a virtual repository over a local and that remote.
 */
class PypiRemoteVirtualTest extends PypiTestBase {
    /**
     * An upstream-relative wheel path. Served through the packages/ route, it produces the doubled
     * packages/packages/ seen in the rewritten links.
     */
    private static final String WHEEL = "packages/ab/requests-2.0-py3-none-any.whl";

    private HttpServer upstream;
    /**
     * Each request reaching a handler appends its path and body, so tests can count calls and
     * check what was posted.
     */
    private final List<String> upstreamCalls = new ArrayList<>();
    private RepositoryData local;
    private RepositoryData remote;

    @BeforeEach
    void createRepos() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below to build the registry
        // URL.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.start();
        local = arti.createLocalRepo(LOCAL, false);
        // Files are linked on the URL host, while search goes to the registry URL. That registry
        // URL has no path, a bare server root, so search tries /pypi first.
        remote = arti.createRemoteRepo(REMOTE, "https://files.example", Map.of(
                PackageDescriptorKey.URL, "https://files.example",
                PackageDescriptorKey.PYPI_REGISTRY_URL, "http://127.0.0.1:" + upstream.getAddress().getPort(),
                PackageDescriptorKey.PYPI_REPOSITORY_SUFFIX, "simple"), false);
        // The host runs a remote repository's outgoing requests; here they really go to the upstream.
        doAnswer(invocation -> HttpClients.createDefault().execute((HttpUriRequest) invocation.getArgument(1)))
                .when(phs().downloadService()).executeRemoteHttpRequest(anyString(), any());
        // The cached repository page has one root-relative link and one link to a foreign host.
        // The tests expect only the first to survive.
        arti.deploy(REMOTE, ".pypi/simple.html", stream("<html><body><a href=\"/simple/requests/\">requests</a>"
                + "<a href=\"https://elsewhere.example/simple/evil/\">evil</a></body></html>"));
        // The cached package page links to the file host with an absolute URL, a sha256 fragment
        // and a requires-python value. The package index must rewrite all three.
        arti.deploy(REMOTE, ".pypi/requests/index.html", stream("<a href=\"https://files.example/" + WHEEL
                + "#sha256=abc\" data-requires-python=\"&gt;=3.7\">requests-2.0-py3-none-any.whl</a>"));
    }

    @AfterEach
    void stopUpstream() {
        upstream.stop(0);
    }

    /**
     * The upstream XML-RPC endpoint answers one hit at the given path, recording the calls.
     */
    private void searchUpstream(String path, String name, String version) {
        // HttpServer matches contexts by path prefix, so a handler at / also receives a request
        // for /pypi/. A request for / never reaches a handler at /pypi/ and goes unrecorded.
        upstream.createContext(path, exchange -> {
            upstreamCalls.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers with one hit whose _pypi_ordering is 7. Virtual search must renumber it.
            byte[] answer = ("<methodResponse><params><param><value><array><data><value><struct>"
                    + "<member><name>_pypi_ordering</name><value><int>7</int></value></member>"
                    + "<member><name>version</name><value><string>" + version + "</string></value></member>"
                    + "<member><name>name</name><value><string>" + name + "</string></value></member>"
                    + "<member><name>summary</name><value><string>HTTP</string></value></member>"
                    + "</struct></value></data></array></value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
            // Only the exact path gets 200. Another path caught by the same prefix gets the same
            // body with 404, which drives the retry test.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    @Test
    void remoteRepoIndexKeepsTheUpstreamLinksOfItsHosts() throws Exception {
        String html = body(pypi(REMOTE, "simple/").getRepoIndex());
        // The root-relative /simple/requests/ link becomes the bare name relative to simple/. The
        // link to the foreign host is dropped.
        assertTrue(html.contains("<a href=\"requests\">requests</a>"), html);
        assertFalse(html.contains("evil"), html);
    }

    @Test
    void remotePackageIndexRewritesLinksToThePackagesRoute() throws Exception {
        String html = body(pypi(REMOTE, "simple/requests/").getPackageIndex("requests"));
        // The absolute file-host URL is rewritten to ../../packages/ followed by the upstream
        // path, keeping the sha256 fragment and the escaped requires-python.
        assertTrue(html.contains("<a href=\"../../packages/packages/ab/requests-2.0-py3-none-any.whl#sha256=abc\""
                + " data-requires-python=\"&gt;=3.7\">requests-2.0-py3-none-any.whl</a>"), html);
    }

    @Test
    void remotePackageMissingUpstreamIsNotFound() {
        // With no cached page for nothing, the package index throws with 404.
        PackageExceptionAssert.assertStatus(404, () -> pypi(REMOTE, "simple/nothing/").getPackageIndex("nothing"));
    }

    @Test
    void remoteDownloadServesTheFileAndTheHostEventSetsItsMetadata() throws Exception {
        byte[] wheel = wheel("requests", "2.0", "HTTP for humans");
        // The wheel is deployed at the upstream path, as if already cached, so the download is
        // served from the remote.
        arti.deploy(REMOTE, WHEEL, new ByteArrayInputStream(wheel));

        Response response = pypi(REMOTE, "packages/" + WHEEL).downloadPackage(WHEEL);
        assertArrayEquals(wheel, ((InputStream) response.getEntity()).readAllBytes());

        // The stub gives the listener the remote repository config. afterRemoteDownload must then
        // write the wheel's summary into pypi.summary.
        doAnswer(invocation -> config.packageRemoteRepository())
                .when(phs().internalPackageHandlerService()).getRemoteRepository(any());
        new PackageHandlerArtifactEventListenerImpl(phs().internalPackageHandlerService())
                .afterRemoteDownload(arti.getArtifact(REMOTE, WHEEL));
        assertEquals("HTTP for humans", arti.getArtifact(REMOTE, WHEEL).getProperties().get("pypi.summary").iterator().next());
    }

    @Test
    void remoteSearchPostsTheQueryUpstream() throws Exception {
        searchUpstream("/pypi/", "requests", "2.0");
        String query = PypiLocalTest.searchXml("requests", "or");

        String xml = body(pypi(REMOTE, "").handleSearch(stream(query)));

        // Exactly one call, to /pypi/, carrying the query body unchanged.
        assertEquals(List.of("/pypi/ " + query), upstreamCalls);
        assertTrue(xml.contains("<string>requests</string>"), xml);
    }

    @Test
    void remoteSearchRetriesWithoutThePypiSuffix() throws Exception {
        // Only / answers 200. The first try at /pypi/ gets 404 from the same handler, and the
        // retry without the suffix succeeds, so there are two calls.
        searchUpstream("/", "requests", "2.0");
        String xml = body(pypi(REMOTE, "").handleSearch(stream(PypiLocalTest.searchXml("requests", "or"))));
        assertEquals(2, upstreamCalls.size());
        assertTrue(xml.contains("<string>requests</string>"), xml);
    }

    @Test
    void remoteUploadIsRefused() {
        FormDataMultiPart form = new FormDataMultiPart().field(":action", "file_upload").field("name", "x").field("version", "1");
        // A remote repository takes no uploads and throws with 400.
        PackageExceptionAssert.assertStatus(400, () -> pypi(REMOTE, "").handleMultipartForm(form));
    }

    @Test
    void virtualRepoIndexMergesItsMembers() throws Exception {
        // The first argument is the default deployment repository, followed by the members in
        // order, local then remote.
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");

        String html = body(pypi(VIRTUAL, "simple/").getRepoIndex());

        // The merged page must hold the local foo-bar entry and the remote's rewritten requests
        // link.
        assertTrue(html.contains(">foo-bar</a>") && html.contains("<a href=\"requests\">requests</a>"), html);
    }

    @Test
    void virtualScopedRepoIndexAsksTheRemoteForTheScope() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        // The scoped page is cached at .pypi/user/team/simple.html. The scoped index must come
        // from it alone, without the merged local or unscoped remote entries.
        arti.deploy(REMOTE, ".pypi/user/team/simple.html", stream("<a href=\"/simple/team-tool/\">team-tool</a>"));

        String html = body(pypi(VIRTUAL, "user/team/simple/").scopedRepoIndex("user", "team"));

        assertTrue(html.contains(">team-tool</a>") && !html.contains("requests") && !html.contains("foo-bar"), html);
        // The remote is asked for the scope through an alternative URL ending in
        // /user/team/simple/.
        verify(phs().downloadService()).getStream(argThat((PackageDownloadContext context) ->
                context.getAlternativeUrl() != null && context.getAlternativeUrl().endsWith("/user/team/simple/")));
    }

    @Test
    void virtualPackageIndexPutsTheFirstMemberFirst() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        String path = deployWheel(LOCAL, "requests", "1.0", "Local requests");

        String html = body(pypi(VIRTUAL, "simple/requests/").getPackageIndex("requests"));

        // Both the local file and the remote's upstream file must be linked from the one merged
        // page.
        assertTrue(html.contains("../../packages/" + path) && html.contains("../../packages/packages/ab/"), html);
    }

    @Test
    void virtualDownloadServesTheFirstFoundWithCacheControl() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        String path = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");

        Response response = pypi(VIRTUAL, "packages/" + path).downloadPackage(path);

        assertEquals(200, response.getStatus());
        // A public one-year max-age: 31536000 seconds is 365 × 86400.
        assertEquals("public, max-age=31536000", response.getHeaderString(HttpHeaders.CACHE_CONTROL));
    }

    @Test
    void virtualUploadGoesToTheDefaultDeploymentRepo() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        FormDataMultiPart form = new FormDataMultiPart().field(":action", "file_upload").field("name", "foo-bar").field("version", "1.0");
        form.bodyPart(filePart(wheel("foo-bar", "1.0", "x"), wheelName("foo-bar", "1.0")));

        assertEquals(201, pypi(VIRTUAL, "").handleMultipartForm(form).getStatus());
        // The upload lands in the default deployment repository, here the local, under
        // name/version/file.
        assertTrue(arti.getArtifactContent(LOCAL, "foo-bar/1.0/" + wheelName("foo-bar", "1.0")).length > 0);
    }

    @Test
    void virtualUploadWithoutDefaultDeploymentRepoIsABadRequest() {
        // With a null default deployment repository the upload has nowhere to go, so it throws
        // with 400.
        arti.createVirtualRepo(VIRTUAL, null, local, remote);
        FormDataMultiPart form = new FormDataMultiPart().field(":action", "file_upload").field("name", "foo-bar").field("version", "1.0");
        PackageExceptionAssert.assertStatus(400, () -> pypi(VIRTUAL, "").handleMultipartForm(form));
    }

    @Test
    void virtualSearchCollectsAndRenumbersTheMembersHits() throws Exception {
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        deployWheel(LOCAL, "requests-local", "1.0", "Local");
        // The remote answers requests 2.0 with ordering 7.
        searchUpstream("/pypi/", "requests", "2.0");

        String xml = body(pypi(VIRTUAL, "").handleSearch(stream(PypiLocalTest.searchXml("requests", "or"))));

        // Local hits come before remote hits, and ordering is renumbered starting at 1, so the
        // upstream's 7 no longer appears.
        assertTrue(xml.indexOf("<string>requests-local</string>") < xml.indexOf("<string>requests</string>"), xml);
        assertTrue(xml.contains("<int>1</int>") && !xml.contains("<int>7</int>"), xml);
    }
}
