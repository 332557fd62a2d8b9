/*
 * Runs a real HTTP server on a free loopback port as the upstream Go module proxy, answering from
 * the upstreamFiles map by request path. It wires the mocked download service so that a cache miss
 * on the remote member is fetched from that server and deployed into the remote before the real
 * download method runs. Tests fill upstreamFiles, call the virtual's Go endpoints, and check the
 * answers, the properties on cached files, the checksum-database proxying and the 404s. The server
 * is created before each test and stopped after it.
 */
package com.jalrenor.ph.go;

import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.testing.RepositoryData;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

/**
 * The go command against a virtual repository over a local one and a remote one in registry mode, whose upstream is
 * a Go module proxy on 127.0.0.1.
 */
class GoVirtualRegistryTest extends GoTestBase {
    /**
     * The capital letter matters: the Go proxy protocol writes each upper-case letter as '!' plus
     * its lower-case form, so "Remote" becomes "!remote" in ENCODED.
     */
    static final String MODULE = "example.com/Remote";
    static final String ENCODED = "example.com/!remote";
    /**
     * The upstream's .info answer; the tests compare the virtual's answer to it as an exact
     * string.
     */
    static final String INFO = "{\"Version\":\"v1.1.0\",\"Time\":\"2024-05-06T07:08:09Z\"}";

    private final Map<String, byte[]> upstreamFiles = new HashMap<>();
    private HttpServer upstream;
    private RepositoryData local;
    private RepositoryData remote;

    @BeforeEach
    void createRepos() throws Exception {
        // Port 0 lets the system choose a free port. A backlog of 0 uses the system default.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // Only the path is looked up, so any query string is ignored.
            byte[] file = upstreamFiles.get(exchange.getRequestURI().getPath());
            // For a miss, length -1 sends a 404 with no body. A hit sends a 200 with the exact
            // byte length.
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
        });
        upstream.start();
        // Built from the port actually bound, because the port is chosen at start.
        String proxyUrl = "http://127.0.0.1:" + upstream.getAddress().getPort();
        local = arti.createLocalRepo(LOCAL, false);
        // ARTIFACTORY provider puts the remote in registry mode. The last test shows that a GITLAB
        // provider serves nothing.
        remote = arti.createRemoteRepo(REMOTE, proxyUrl, new PhVcsGitConfiguration(PhVcsGitProvider.ARTIFACTORY), false);
        arti.createVirtualRepo(VIRTUAL, local, local, remote);

        // The host fetches a remote repository's cache miss from the context's URL, else from its URL plus the path
        Answer<?> fetchOnMiss = invocation -> {
            PackageDownloadContext context = invocation.getArgument(0);
            // Fetches only for the remote and only when the path is not stored yet, so later calls
            // read the cached copy and calls for other repositories pass straight through.
            if (REMOTE.equals(context.getRepoKey()) && arti.getArtifact(REMOTE, context.getPath()) == null) {
                String url = context.getAlternativeUrl() != null ? context.getAlternativeUrl() : proxyUrl + "/" + context.getPath();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any non-200 answer deploys nothing, so the real method finds nothing; that is
                // how aModuleNoMemberHasIsNotFound gets its 404s.
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        arti.deploy(REMOTE, context.getPath(), in);
                    }
                }
            }
            // Runs after the fetch, so the real download reads what was just deployed.
            return invocation.callRealMethod();
        };
        // Both entry points get the same answer, whichever one the handler uses.
        doAnswer(fetchOnMiss).when(phs().downloadService()).download(any());
        doAnswer(fetchOnMiss).when(phs().downloadService()).getStream(any(PackageDownloadContext.class));
    }

    @AfterEach
    void stopUpstream() {
        // Stops without waiting and releases the port for the next test.
        upstream.stop(0);
    }

    private void serve(String path, String content) {
        upstreamFiles.put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aModuleOfTheProxyIsServedAndCachedInTheRemote() throws Exception {
        byte[] zip = zip(Map.of(MODULE + "@v1.1.0/remote.go", "package remote\n"));
        // Put directly as bytes because the zip is binary; serve only takes text.
        upstreamFiles.put("/" + ENCODED + "/@v/v1.1.0.zip", zip);
        serve("/" + ENCODED + "/@v/v1.1.0.info", INFO);
        serve("/" + ENCODED + "/@v/v1.1.0.mod", "module " + MODULE + "\n");

        assertEquals(INFO, body(go(VIRTUAL).pullInfo(ENCODED, null, "v1.1.0")));
        assertEquals("module " + MODULE + "\n", body(go(VIRTUAL).pullModFile(ENCODED, null, "v1.1.0")));
        // In registry mode the archive comes back byte for byte as the upstream served it.
        assertArrayEquals(zip, bytes(go(VIRTUAL).pullArchive(ENCODED, null, "v1.1.0")));

        // Cached files are stored under the decoded MODULE path, not the encoded one, and carry
        // go.name and go.version.
        assertEquals(MODULE, prop(arti.getArtifact(REMOTE, MODULE + "/@v/v1.1.0.zip"), "go.name"));
        assertEquals("v1.1.0", prop(arti.getArtifact(REMOTE, MODULE + "/@v/v1.1.0.mod"), "go.version"));
    }

    @Test
    void theListAndLatestCollectAllMembers() throws Exception {
        // Versions come from both members: local holds v1.0.0 and the upstream lists v0.9.0 and
        // v1.1.0.
        publish(LOCAL, MODULE, "v1.0.0", zip(Map.of("a", "b")));
        serve("/" + ENCODED + "/@v/list", "v0.9.0\nv1.1.0\n");
        serve("/" + ENCODED + "/@latest", INFO);

        String list = body(go(VIRTUAL).listModuleVersions(ENCODED, null));
        String latest = body(go(VIRTUAL).pullLatestVersionInfo(ENCODED, null));

        // Only the first space-separated token of each line is compared, and the set ignores order
        // and duplicates.
        assertEquals(Set.of("v0.9.0", "v1.0.0", "v1.1.0"), list.lines().map(line -> line.split(" ")[0]).collect(Collectors.toSet()));
        // Latest is the upstream's answer unchanged, even though local holds a lower v1.0.0.
        assertEquals(INFO, latest);
    }

    @Test
    void aModuleNoMemberHasIsNotFound() {
        // Nothing is served upstream and nothing is published, so every kind of request ends in
        // 404.
        assertStatus(404, () -> go(VIRTUAL).pullInfo(ENCODED, null, "v1.1.0"));
        assertStatus(404, () -> go(VIRTUAL).pullArchive(ENCODED, null, "v1.1.0"));
        assertStatus(404, () -> go(VIRTUAL).listModuleVersions(ENCODED, null));
    }

    @Test
    void theChecksumDatabaseIsProxiedByTheRemoteMember() throws Exception {
        serve("/sumdb/sum.golang.org/supported", "");
        // The lookup path is the encoded module path joined to the version with '@'.
        serve("/sumdb/sum.golang.org/lookup/" + ENCODED + "@v1.1.0", "42\n" + MODULE + " v1.1.0 h1:abc=\n");
        serve("/sumdb/sum.golang.org/tile/8/0/001", "tile");

        assertEquals(200, go(VIRTUAL).isGoSumDbSupported().getStatus());
        assertTrue(body(go(VIRTUAL).goSumDbLookup(ENCODED, null, "v1.1.0")).startsWith("42\n" + MODULE));
        assertEquals("tile", body(go(VIRTUAL).goSumDbTile("8/0/001")));
    }

    @Test
    void theChecksumDatabaseCanBeSwitchedOff() {
        // Switched off by a property, the supported check answers 404 even though the upstream
        // serves it.
        arti.setBooleanProperty("go.sumdb.enabled", false);
        serve("/sumdb/sum.golang.org/supported", "");

        assertStatus(404, () -> go(VIRTUAL).isGoSumDbSupported());
    }

    @Test
    void aPublishToTheVirtualLandsInItsDeploymentRepository() throws Exception {
        // A publish to the virtual must be stored in LOCAL, the deployment repository given to
        // createVirtualRepo.
        publish(VIRTUAL, MODULE, "v2.0.0", zip(Map.of("a", "b")));

        assertEquals(MODULE, prop(arti.getArtifact(LOCAL, MODULE + "/@v/v2.0.0.zip"), "go.name"));
    }

    @Test
    void aRemoteWithAnUnsupportedProviderServesNothing() {
        RepositoryData gitlab = arti.createRemoteRepo("go-gitlab", "https://gitlab.com", new PhVcsGitConfiguration(PhVcsGitProvider.GITLAB), false);
        // The deployment repository is null, and the GITLAB-provider remote is the only member.
        arti.createVirtualRepo("go-gitlab-virtual", null, gitlab);

        assertStatus(404, () -> go("go-gitlab-virtual").pullInfo(ENCODED, null, "v1.1.0"));
    }
}
