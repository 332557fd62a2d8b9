/*
 * Exercises the CocoaPods lookups of a remote repository: the client version file, a versions
 * shard and podspecs, whose source is rewritten to point back at this server. Each test builds a
 * fresh Spring context holding the mocked package handler service, then registers the endpoint
 * beans, and closes the context afterwards. Lookups are checked both through the CocoaPodsResource
 * sub-resource and through named endpoint beans, along with misses, unparsable files, non-remote
 * repositories and the specification's path classification. verifyFetchedFrom ties each cache path
 * to the upstream CDN file its download context asked for.
 */
package com.jalrenor.ph.cocoapods;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.resource.CocoaPodsResource;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.spec.CocoaPodsSpecification;
import com.jalrenor.ph.spring.CocoaPodsEndPointsBeansConfig;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The pod client's CDN source through a CocoaPods remote repository; the upstream CDN content is deployed into the
 * remote's cache, where the host keeps what it fetched from the repository's CDN URL.
 */
class CocoaPodsRemoteTest extends PackageTestingEnvironment<CocoaPodsEndPointsBeansConfig> {
    private static final String REMOTE = "cocoapods-remote";
    /**
     * Used as both the remote's URL and its CDN URL; the fetch checks expect upstream file paths
     * appended to it.
     */
    private static final String CDN = "https://cdn.example";
    /**
     * Stubbed as the server base URL for the request mock, so every rewritten podspec source
     * starts with it.
     */
    private static final String BASE = "http://127.0.0.1:8081";
    /**
     * Cache path of the Foo 1.0 podspec under the a/b/c shard prefix; its upstream file is
     * Specs/a/b/c/Foo/1.0/Foo.podspec.json.
     */
    private static final String PODSPEC = ".pod/cdn/a/b/c/Foo/1.0/Foo_1.0.podspec.json";
    /**
     * Keys outside name, version and source; tests check that they come back unchanged in the
     * served spec.
     */
    private static final String EXTRA_KEYS = "\"platforms\":{\"ios\":\"12.0\"},\"dependencies\":{\"Bar\":[\"~> 2.0\"]},"
            + "\"subspecs\":[{\"name\":\"Core\",\"source_files\":\"Core/*.swift\"}]";
    private final ObjectMapper json = new ObjectMapper();
    /**
     * The same mock request goes to every endpoint, and the base-URL stub answers only for it.
     */
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private AnnotationConfigApplicationContext context;
    private RepositoryData local;
    private RepositoryData remote;

    CocoaPodsRemoteTest() {
        super(CocoaPodsEndPointsBeansConfig.class);
    }

    @BeforeEach
    void createRepos() throws Exception {
        arti.addPermissions("*", "*", PermissionType.values());
        local = arti.createLocalRepo("cocoapods-local", false);
        // The remote's URL and its CDN URL property are set to the same address.
        remote = arti.createRemoteRepo(REMOTE, CDN, Map.of(PackageDescriptorKey.COCOAPODS_CDN_URL, CDN), false);
        // Only this request object is stubbed; any other request would get null, Mockito's
        // default.
        when(phs().configService().getArtifactoryBaseUrl(request)).thenReturn(BASE);
        context = new AnnotationConfigApplicationContext();
        // The mock service is registered before refresh, so beans created at refresh can be wired
        // with it.
        context.getBeanFactory().registerSingleton("packageHandlerService", phs());
        context.register(CocoaPodsEndPointsBeansConfig.class);
        context.refresh();
    }

    @AfterEach
    void closeContext() {
        // Releases the context built in createRepos; a new one is made for each test.
        context.close();
    }

    private MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    private PackageResource packageResource() {
        // A new PackageResource for each call, built over the same service and context.
        return new PackageResource(phs().internalPackageHandlerService(), phs(), context);
    }

    /** The sub-resource the host reaches for /api/cocoapods/{repoKey}/... */
    private CocoaPodsResource pods(String repoKey) throws Exception {
        // At run time the sub-resource for the cocoapods type must be a CocoaPodsResource, or the
        // cast throws ClassCastException.
        return (CocoaPodsResource) (Object) packageResource().handle("cocoapods", repoKey, request);
    }

    private void deploy(String path, String content) {
        // Writes to REMOTE only, so the local and virtual repositories hold none of this content.
        arti.deploy(REMOTE, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    private void verifyFetchedFrom(String path, String url) throws Exception {
        // Mockito's verify defaults to exactly one call, so this fails unless one getStream call
        // carried this repo key, cache path and alternative URL.
        verify(phs().downloadService()).getStream(argThat((PackageDownloadContext download) ->
                REMOTE.equals(download.getRepoKey()) && path.equals(download.getPath()) && url.equals(download.getAlternativeUrl())));
    }

    private JsonNode podspec(String source) throws Exception {
        // Inlines the given source object between the bound keys and EXTRA_KEYS, so only the
        // source differs between tests.
        deploy(PODSPEC, "{\"name\":\"Foo\",\"version\":\"1.0\",\"source\":" + source + "," + EXTRA_KEYS + "}");
        Response response = pods(REMOTE).getCocoaPodsPackageMetadata("a", "b", "c", "Foo", "1.0");
        assertEquals(200, response.getStatus());
        // valueToTree serializes the entity as a client would receive it, so properties hidden
        // from JSON must not appear.
        return json.valueToTree(response.getEntity());
    }

    private static void assertStatus(int status, Executable call) {
        // Failures surface as a thrown PackageException carrying the HTTP status, not as a
        // Response.
        assertEquals(status, assertThrows(PackageException.class, call).getStatus());
    }

    @Test
    void clientVersionIsAnsweredAsYaml() throws Exception {
        // The news key is expected to be dropped, while min, last and prefix_lengths come back.
        deploy(".pod/cdn/cocoapods_version.yml", "min: 1.0.0\nlast: 1.16.2\nprefix_lengths: [1, 1, 1]\nnews: ignored\n");

        Response response = pods(REMOTE).getCocoaPodsClientVersion();

        assertEquals(200, response.getStatus());
        JsonNode version = new YAMLMapper().readTree((String) response.getEntity());
        assertEquals("1.0.0", version.get("min").asText());
        assertEquals("1.16.2", version.get("last").asText());
        // JsonNode.toString prints compact JSON, so the list reads "[1,1,1]" with no spaces.
        assertEquals("[1,1,1]", version.get("prefix_lengths").toString());
        assertFalse(version.has("news"));
        // The cache file maps to CocoaPods-version.yml at the CDN root.
        verifyFetchedFrom(".pod/cdn/cocoapods_version.yml", CDN + "/CocoaPods-version.yml");
    }

    @Test
    void versionsShardMergesTheLinesOfOnePod() throws Exception {
        // Foo is on two lines; the answer merges them into one line with 1.0, 1.1 and 1.2, and
        // line order is compared as a set.
        deploy(".pod/cdn/a/b/c/all_pods_versions_a_b_c.txt", "Foo/1.0/1.1\nBar/2.0\nFoo/1.2\n");

        Response response = pods(REMOTE).getCocoaPodsRepositoryIndex("a", "b", "c");

        assertEquals(Set.of("Foo/1.0/1.1/1.2", "Bar/2.0"), Set.of(((String) response.getEntity()).split("\n")));
        verifyFetchedFrom(".pod/cdn/a/b/c/all_pods_versions_a_b_c.txt", CDN + "/all_pods_versions_a_b_c.txt");
    }

    @Test
    void podspecKeepsItsKeysAndTakesAGitSourceFromThisServer() throws Exception {
        JsonNode spec = podspec("{\"git\":\"https://github.com/acme/Foo.git\",\"tag\":\"1.0\"}");

        // The git repository acme/Foo at tag 1.0 becomes an http source under
        // /api/pods/{repo}/pod/git with type tgz, and the git and tag keys are gone.
        assertEquals(json.readTree("{\"http\":\"" + BASE + "/api/pods/" + REMOTE + "/pod/git/acme/Foo/1.0\",\"type\":\"tgz\"}"),
                spec.get("source"));
        // Removing the three bound keys from a copy leaves exactly the extra keys, showing that
        // they pass through untouched.
        assertEquals(json.readTree("{" + EXTRA_KEYS + "}"), ((ObjectNode) spec.deepCopy())
                .without(List.of("name", "version", "source")));
        assertEquals("Foo", spec.get("name").asText());
        assertFalse(spec.has("valid"));
        // The cache name Foo_1.0.podspec.json maps upstream to Foo.podspec.json in the version
        // folder under Specs.
        verifyFetchedFrom(PODSPEC, CDN + "/Specs/a/b/c/Foo/1.0/Foo.podspec.json");
    }

    @Test
    void podspecWithoutGitOrHttpSourceIsServedAsAPackage() throws Exception {
        JsonNode spec = podspec("{\"svn\":\"https://svn.example/foo\"}");

        // An svn source has neither a git nor an http key, so the spec points at the pod/pkg path
        // for its name and version.
        assertEquals(BASE + "/api/pods/" + REMOTE + "/pod/pkg/Foo/1.0", spec.at("/source/http").asText());
    }

    @Test
    void allowedExternalSourceIsRoutedThroughThisServer() throws Exception {
        // External dependencies are enabled for this remote only, with a pattern that covers the
        // source URL.
        when(phs().configService().getBooleanValue(eq(REMOTE), eq(PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED), anyBoolean()))
                .thenReturn(true);
        when(phs().configService().getStringCollectionsValue(REMOTE, PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS))
                .thenReturn(List.of("https://files.example/**"));

        JsonNode spec = podspec("{\"http\":\"https://files.example/foo-1.0.zip\"}");

        // The scheme and the rest of the URL become path segments after pod/external.
        assertEquals(BASE + "/api/pods/" + REMOTE + "/pod/external/https/files.example/foo-1.0.zip", spec.at("/source/http").asText());
    }

    @Test
    void externalSourceNotAllowedKeepsItsUrl() throws Exception {
        // Without stubs, the config mock answers false for the enable flag, so the http URL is
        // kept and only type tgz is added.
        JsonNode spec = podspec("{\"http\":\"https://files.example/foo-1.0.zip\"}");

        assertEquals("https://files.example/foo-1.0.zip", spec.at("/source/http").asText());
        assertEquals("tgz", spec.at("/source/type").asText());
    }

    @Test
    void endpointBeansAnswerTheSameLookups() throws Exception {
        deploy(".pod/cdn/cocoapods_version.yml", "min: 1.0.0\nlast: 1.16.2\n");
        deploy(".pod/cdn/a/b/c/all_pods_versions_a_b_c.txt", "Foo/1.0\n");
        // An SSH-form git URL with a branch; the expected path puts the branch name main where a
        // tag would go.
        deploy(PODSPEC, "{\"name\":\"Foo\",\"version\":\"1.0\",\"source\":{\"git\":\"git@github.com:acme/Foo.git\",\"branch\":\"main\"}}");
        PackageResource resource = packageResource();

        // Endpoint beans are looked up by package type and endpoint name and take the same
        // arguments, in the same order, as the resource methods.
        Response version = resource.handlePackageEndPoint("cocoapods", "pods_client_version", REMOTE, request).executeEndpoint();
        Response index = resource.handlePackageEndPoint("cocoapods", "pods_repo_index", REMOTE, request).executeEndpoint("a", "b", "c");
        Response spec = resource.handlePackageEndPoint("cocoapods", "pods_package_metadata", REMOTE, request)
                .executeEndpoint("a", "b", "c", "Foo", "1.0");

        assertEquals("1.16.2", new YAMLMapper().readTree((String) version.getEntity()).get("last").asText());
        assertEquals("Foo/1.0", index.getEntity());
        assertEquals(BASE + "/api/pods/" + REMOTE + "/pod/git/acme/Foo/main", json.valueToTree(spec.getEntity()).at("/source/http").asText());
    }

    @Test
    void upstreamMissesAnswerNotFound() throws Exception {
        CocoaPodsResource pods = pods(REMOTE);

        // With nothing deployed, all three lookups answer 404.
        assertStatus(404, pods::getCocoaPodsClientVersion);
        assertStatus(404, () -> pods.getCocoaPodsRepositoryIndex("a", "b", "c"));
        assertStatus(404, () -> pods.getCocoaPodsPackageMetadata("a", "b", "c", "Foo", "1.0"));
    }

    @Test
    void unparsableUpstreamFiles() throws Exception {
        deploy(PODSPEC, "{\"name\":");
        deploy(".pod/cdn/cocoapods_version.yml", "min: [1\n");
        CocoaPodsResource pods = pods(REMOTE);

        // A broken podspec is a server error, while a broken version file answers 404 just like a
        // missing one.
        assertStatus(500, () -> pods.getCocoaPodsPackageMetadata("a", "b", "c", "Foo", "1.0"));
        assertStatus(404, pods::getCocoaPodsClientVersion);
    }

    @Test
    void localAndVirtualRepositoriesServeNoCdn() throws Exception {
        // Even with the remote among the repositories passed, a podspec lookup through the virtual
        // repository answers 404.
        arti.createVirtualRepo("cocoapods-virtual", local, local, remote);

        assertStatus(404, pods("cocoapods-local")::getCocoaPodsClientVersion);
        assertStatus(404, () -> pods("cocoapods-virtual").getCocoaPodsPackageMetadata("a", "b", "c", "Foo", "1.0"));
    }

    @Test
    void specificationClassifiesCacheFilesAndPods() {
        CocoaPodsSpecification spec = config.packageSpecification();

        // The cached version file is expirable, while a pod archive is not.
        assertTrue(spec.isExpirable(REMOTE, ".pod/cdn/cocoapods_version.yml"));
        assertTrue(spec.isSystemGenerated(".pod/cdn/a/b/c/all_pods_versions_a_b_c.txt"));
        assertFalse(spec.isExpirable(REMOTE, "pods/Foo-1.0.tgz"));
        // A .tar.gz under pods/ is a package artifact, but the same extension under .specs/ and a
        // .zip under pods/ are not.
        assertTrue(spec.isPackageArtifact(REMOTE, "pods/Foo-1.0.tar.gz"));
        assertFalse(spec.isPackageArtifact(REMOTE, ".specs/master.tar.gz"));
        assertFalse(spec.isPackageArtifact(REMOTE, "pods/Foo-1.0.zip"));
    }
}
