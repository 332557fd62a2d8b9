/*
 * Exercises the pub handler end to end through the host's PackageResource. The constructor enables
 * the handler, grants every permission, fixes the base URL, and creates a local, a remote and a
 * virtual over both. Tests publish archives built in memory, or deploy upstream content straight
 * into the remote's storage. They then read listings, single versions, downloads and the package
 * view, and check rewritten archive URLs, stored properties and the download contexts the remote
 * handed to the download service. The Spring context is built lazily on first use and closed after
 * each test.
 */
package com.jalrenor.ph.pub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.pub.resource.PubResource;
import com.jalrenor.ph.pub.spec.PubSpecification;
import com.jalrenor.ph.pub.spring.PubBeansConfig;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.core.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * `dart pub` against /api/pub/{repoKey}: the host's part is the simulator, with PackageResource on a Spring context
 * of PubBeansConfig. The remote's upstream content is deployed into the remote repository.
 */
class PubTest extends PackageTestingEnvironment<PubBeansConfig> {
    /**
     * Every base URL lookup returns this value, so archiveUrl and the expected Location and upload
     * URLs are built from it.
     */
    private static final String BASE = "http://127.0.0.1:8081";
    /**
     * The remote's configured upstream. The remote tests expect it at the start of the download
     * contexts' alternative URLs.
     */
    private static final String UPSTREAM = "http://127.0.0.1:9/pub";
    private static final String LOCAL = "pub-local";
    private static final String REMOTE = "pub-remote";
    private static final String VIRTUAL = "pub-virtual";
    private final ObjectMapper mapper = new ObjectMapper();
    private AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    PubTest() {
        super(PubBeansConfig.class);
        arti.setBooleanProperty("package.handler.pub", true);
        // Every user gets every permission on every repository, so no call fails on access.
        arti.addPermissions("*", "*", PermissionType.values());
        // any() also matches the null request that getUrlDeployment passes.
        when(phs().configService().getArtifactoryBaseUrl(any())).thenReturn(BASE);
        RepositoryData local = arti.createLocalRepo(LOCAL, false);
        // Configured with a trailing slash, yet the expected alternative URLs have a single slash
        // after UPSTREAM.
        RepositoryData remote = arti.createRemoteRepo(REMOTE, UPSTREAM + "/", Map.of(), false);
        // local is passed as the deployment target and also as a member, next to remote.
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
    }

    @AfterEach
    void closeContext() {
        // context stays null when a test never calls packageResource, such as
        // specificationClassifiesPubPaths.
        if (context != null) {
            context.close();
        }
    }

    private MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    /**
     * Built once per test instance. The simulated service is registered as a singleton before
     * refresh so that PubBeansConfig can inject it.
     */
    private PackageResource packageResource() {
        if (packageResource == null) {
            context = new AnnotationConfigApplicationContext();
            context.getBeanFactory().registerSingleton("packageHandlerService", phs());
            context.register(PubBeansConfig.class);
            context.refresh();
            packageResource = new PackageResource(phs().internalPackageHandlerService(), phs(), context);
        }
        return packageResource;
    }

    /** The sub-resource the host reaches for /api/pub/{repoKey}/... */
    private PubResource pub(String repoKey, HttpServletRequest request) throws Exception {
        return (PubResource) (Object) packageResource().handle("pub", repoKey, request);
    }

    private PubResource pub(String repoKey) throws Exception {
        // A bare mocked request with nothing stubbed, for calls that read nothing from it.
        return pub(repoKey, mock(HttpServletRequest.class));
    }

    /** A package archive as `dart pub publish` packs it: the package files at the top of a tar.gz. */
    private static byte[] archive(String name, String version) throws IOException {
        // Each archive holds a pubspec with an sdk environment, one dependency and one dev
        // dependency, which the listing and view tests read back.
        byte[] pubspec = ("name: " + name + "\nversion: " + version + "\ndescription: A " + name + " package\n"
                + "environment:\n  sdk: '>=3.0.0 <4.0.0'\ndependencies:\n  path: ^1.8.0\ndev_dependencies:\n  test: ^1.24.0\n")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so toByteArray below returns a
        // complete archive.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            TarArchiveEntry entry = new TarArchiveEntry("pubspec.yaml");
            // The size must be set before putArchiveEntry because the tar header records it.
            entry.setSize(pubspec.length);
            tar.putArchiveEntry(entry);
            tar.write(pubspec);
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    private Response deploy(String repoKey, byte[] archive) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Part file = mock(Part.class);
        when(file.getInputStream()).thenReturn(new ByteArrayInputStream(archive));
        // The request only answers the part named "file"; any other part name returns null from
        // the mock.
        when(request.getPart("file")).thenReturn(file);
        return pub(repoKey, request).deploy();
    }

    private JsonNode json(Response response) throws IOException {
        // Checks the media type first, so every answer parsed as JSON must be pub v2.
        assertEquals("application/vnd.pub.v2+json", response.getMediaType().toString());
        return mapper.readTree((String) response.getEntity());
    }

    private static byte[] bytes(Response response) throws IOException {
        return IOUtils.toByteArray((InputStream) response.getEntity());
    }

    private static String archiveUrl(String repoKey, String name, String version) {
        return BASE + "/api/pub/" + repoKey + "/packages/" + name + "/versions/" + version + ".tar.gz";
    }

    @Test
    void publishTakesTheThreeStepsOfDartPub() throws Exception {
        // Step one: the client learns the upload URL and an object of form fields.
        JsonNode upload = json(pub(LOCAL).getUrlDeployment());
        assertEquals(BASE + "/api/pub/pub-local/deploy", upload.get("url").asText());
        assertTrue(upload.get("fields").isObject());

        byte[] archive = archive("mypkg", "1.0.0");
        Response deployed = deploy(LOCAL, archive);
        assertEquals(204, deployed.getStatus());
        assertEquals(BASE + "/api/pub/pub-local/finalizeDeployment", deployed.getHeaderString("Location"));
        // The stored bytes must equal the uploaded archive, stored under name/name-version.tar.gz.
        assertArrayEquals(archive, arti.getArtifactContent(LOCAL, "mypkg/mypkg-1.0.0.tar.gz"));
        var props = arti.getArtifact(LOCAL, "mypkg/mypkg-1.0.0.tar.gz").getProperties();
        assertEquals("mypkg", props.get("pub.name").iterator().next());
        assertEquals("1.0.0", props.get("pub.version").iterator().next());
        // Only the runtime dependency appears in pub.dependencies, serialized as a JSON object;
        // the dev dependency does not.
        assertEquals("{\"path\":\"^1.8.0\"}", props.get("pub.dependencies").iterator().next());

        // Step three: finalizeDeployment returns the success message.
        assertEquals("Package was uploaded", json(pub(LOCAL).finalizeDeployment()).at("/success/message").asText());
    }

    @Test
    void deployTakesOnlyValidNameAndVersion() throws Exception {
        assertEquals(204, deploy(LOCAL, archive("http2-client", "1.0.0")).getStatus());
        assertEquals(400, deploy(LOCAL, archive("My-Pkg", "1.0.0")).getStatus());
        assertEquals(400, deploy(LOCAL, archive("mypkg", "one")).getStatus());
        // Bytes that are not an archive fail during extraction and get 400 from deploy's
        // catch-all.
        assertEquals(400, deploy(LOCAL, "not an archive".getBytes(StandardCharsets.UTF_8)).getStatus());
        // A publish to the remote repository is rejected with 400.
        assertEquals(400, deploy(REMOTE, archive("mypkg", "2.0.0")).getStatus());
    }

    @Test
    void localListingDescribesThePublishedVersions() throws Exception {
        deploy(LOCAL, archive("mypkg", "1.2.0"));
        // Published after 1.2.0 so that the latest check below depends on comparing versions, not
        // on string order, since "1.10.0" sorts before "1.2.0" as a string.
        deploy(LOCAL, archive("mypkg", "1.10.0"));

        JsonNode listing = json(pub(LOCAL).listAllVersions("mypkg"));
        assertEquals("mypkg", listing.get("name").asText());
        assertEquals("1.10.0", listing.at("/latest/version").asText());
        // The archive_url is this server's download URL for the local repo, not an upstream one.
        assertEquals(archiveUrl(LOCAL, "mypkg", "1.2.0"), listing.at("/versions/0/archive_url").asText());
        assertEquals("^1.8.0", listing.at("/versions/0/pubspec/dependencies/path").asText());
        assertEquals(">=3.0.0 <4.0.0", listing.at("/versions/1/pubspec/environment/sdk").asText());
        assertEquals(404, pub(LOCAL).listAllVersions("other").getStatus());
    }

    @Test
    void inspectVersionAnswersOneVersionOr404() throws Exception {
        deploy(LOCAL, archive("mypkg", "1.0.0"));

        JsonNode version = json(pub(LOCAL).inspectVersion("mypkg", "1.0.0"));
        assertEquals(archiveUrl(LOCAL, "mypkg", "1.0.0"), version.get("archive_url").asText());
        assertEquals("A mypkg package", version.at("/pubspec/description").asText());
        assertEquals(404, pub(LOCAL).inspectVersion("mypkg", "2.0.0").getStatus());
    }

    @Test
    void localDownloadServesThePublishedArchive() throws Exception {
        byte[] archive = archive("mypkg", "1.0.0");
        deploy(LOCAL, archive);

        assertArrayEquals(archive, bytes(pub(LOCAL).download("mypkg", "1.0.0")));
        assertEquals(404, pub(LOCAL).download("mypkg", "9.9.9").getStatus());
    }

    @Test
    void remoteListingComesFromTheUpstreamThroughTheCache() throws Exception {
        // Cached metadata at .pub/http.json: version 1.0.0 has an upstream archive_url and version
        // 1.1.0 has none.
        arti.deploy(REMOTE, ".pub/http.json", new ByteArrayInputStream(("{\"name\":\"http\",\"latest\":{\"version\":\"1.1.0\"},"
                + "\"versions\":[{\"version\":\"1.0.0\",\"archive_url\":\"https://pub.dev/x.tar.gz\",\"pubspec\":{\"name\":\"http\"}},"
                + "{\"version\":\"1.1.0\",\"published\":\"2024-01-01T00:00:00Z\"}]}").getBytes(StandardCharsets.UTF_8)));

        JsonNode listing = json(pub(REMOTE).listAllVersions("http"));

        // The upstream URL is replaced by this server's URL for the remote, while the pubspec is
        // kept as cached.
        assertEquals(archiveUrl(REMOTE, "http", "1.0.0"), listing.at("/versions/0/archive_url").asText());
        assertEquals("http", listing.at("/versions/0/pubspec/name").asText());
        // latest gets an archive_url even though the cached latest held only a version.
        assertEquals(archiveUrl(REMOTE, "http", "1.1.0"), listing.at("/latest/archive_url").asText());
        // The metadata read must use the cache path .pub/http.json with the upstream URL
        // UPSTREAM/api/packages/http as its alternative.
        verify(phs().downloadService()).getStream(argThat((PackageDownloadContext ctx) -> ".pub/http.json".equals(ctx.getPath())
                && (UPSTREAM + "/api/packages/http").equals(ctx.getAlternativeUrl())));
        assertEquals(404, pub(REMOTE).listAllVersions("missing").getStatus());
    }

    @Test
    void remoteDownloadFetchesTheUpstreamArchive() throws Exception {
        byte[] archive = archive("http", "1.0.0");
        arti.deploy(REMOTE, "http/http-1.0.0.tar.gz", new ByteArrayInputStream(archive));

        assertArrayEquals(archive, bytes(pub(REMOTE).download("http", "1.0.0")));
        // The download must use the cache path and the upstream URL for that version's archive as
        // its alternative.
        verify(phs().downloadService()).download(argThat(ctx -> "http/http-1.0.0.tar.gz".equals(ctx.getPath())
                && (UPSTREAM + "/packages/http/versions/1.0.0.tar.gz").equals(ctx.getAlternativeUrl())));
    }

    @Test
    void virtualMergesItsMembersAndPublishesToTheDeploymentRepo() throws Exception {
        assertEquals(204, deploy(VIRTUAL, archive("mypkg", "1.0.0")).getStatus());
        assertEquals(BASE + "/api/pub/pub-virtual/deploy", json(pub(VIRTUAL).getUrlDeployment()).get("url").asText());
        byte[] remoteArchive = archive("mypkg", "2.0.0");
        arti.deploy(REMOTE, "mypkg/mypkg-2.0.0.tar.gz", new ByteArrayInputStream(remoteArchive));
        // The remote also lists 1.0.0 with a different description, so the merge has a duplicate
        // version.
        arti.deploy(REMOTE, ".pub/mypkg.json", new ByteArrayInputStream(
                "{\"name\":\"mypkg\",\"versions\":[{\"version\":\"1.0.0\",\"pubspec\":{\"description\":\"upstream\"}},{\"version\":\"2.0.0\"}]}"
                        .getBytes(StandardCharsets.UTF_8)));

        JsonNode listing = json(pub(VIRTUAL).listAllVersions("mypkg"));

        // 1.0.0 appears once, so the merged listing has two versions.
        assertEquals(2, listing.get("versions").size());
        // For the duplicate version, the local member's pubspec is the one kept.
        assertEquals("A mypkg package", listing.at("/versions/0/pubspec/description").asText());
        assertEquals(archiveUrl(VIRTUAL, "mypkg", "2.0.0"), listing.at("/latest/archive_url").asText());
        // 2.0.0 exists only in the remote and is served from there through the virtual.
        assertArrayEquals(remoteArchive, bytes(pub(VIRTUAL).download("mypkg", "2.0.0")));
        assertEquals(404, pub(VIRTUAL).download("mypkg", "3.0.0").getStatus());
        assertEquals(404, pub(VIRTUAL).listAllVersions("none").getStatus());
    }

    @Test
    void packageViewShowsThePubspec() throws Exception {
        deploy(LOCAL, archive("mypkg", "1.0.0"));

        // The view is asked by repository key and archive path, and answers a JSON string.
        Response view = packageResource().getPackageInfo(new BasePackageViewInfo(LOCAL, "mypkg/mypkg-1.0.0.tar.gz"));

        JsonNode info = mapper.readTree((String) view.getEntity());
        assertEquals("1.0.0", info.at("/pubInfo/version").asText());
        assertEquals("path", info.at("/pubDependencies/0/name").asText());
        assertEquals("^1.24.0", info.at("/pubDevDependencies/0/version").asText());
    }

    @Test
    void specificationClassifiesPubPaths() {
        // Taken from the base class's config, with no context or request involved.
        PubSpecification spec = config.packageSpecification();
        // Cached metadata under .pub expires, while archives do not.
        assertTrue(spec.isExpirable(REMOTE, ".pub/http.json"));
        assertFalse(spec.isExpirable(REMOTE, "http/http-1.0.0.tar.gz"));
        assertTrue(spec.isPackageArtifact(LOCAL, "http/http-1.0.0.tar.gz"));
        // A plain pubspec.yaml path is not treated as a package artifact.
        assertFalse(spec.isPackageArtifact(LOCAL, "http/pubspec.yaml"));
        assertTrue(spec.isSystemGenerated(".pub/http.json"));
        assertTrue(spec.isLocallyGeneratedProperty("pub.dependencies"));
    }
}
