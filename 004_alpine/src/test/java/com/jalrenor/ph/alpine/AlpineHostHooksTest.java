/*
 * Checks the Alpine handler's hooks against the fixtures of AlpineTestBase. It covers tagging an
 * apk after a remote download, and a virtual repository's merged, signed index with its cache and
 * invalidation. It also covers the repository config listener, the package view, the path rules
 * and the beans that a Spring context built from the Alpine configuration exposes. Tests that need
 * the context build it through context(), which keeps it in a field so the after-each hook closes
 * it.
 */
package com.jalrenor.ph.alpine;

import com.jalrenor.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.alpine.resource.AlpineResource;
import com.jalrenor.ph.alpine.spring.AlpineBeansConfig;
import com.jalrenor.ph.alpine.workqueue.AlpineWorkQueueInfosConfig;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.service.PackageHandlerConfigChangeEventListenerImpl;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;
import org.talleto.workqueue.WorkQueueInfo;

import static com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType.REPO_UPDATE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.talleto.common.repo.PackageType.ALPINE;

/**
 * A3-A7: remote download, the virtual merger, the repo config listener, the view, the path rules and
 * what the host finds in the Spring context.
 */
class AlpineHostHooksTest extends AlpineTestBase {
    private static final String VIRTUAL = "alpine-virtual";
    /**
     * Set only by context(); it stays null in tests that never build one, which is why the close
     * hook checks it.
     */
    private AnnotationConfigApplicationContext context;

    @AfterEach
    void close() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * The profile is set and the host singletons are registered before refresh, so the Alpine
     * configuration classes can inject them when their beans are created.
     */
    private AnnotationConfigApplicationContext context() {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("alpineNew");
        context.getBeanFactory().registerSingleton("packageHandlerService", phs());
        context.getBeanFactory().registerSingleton("systemProps", phs().systemPropsService());
        context.getBeanFactory().registerSingleton("guards", phs().conflictsGuardService());
        context.register(AlpineBeansConfig.class, AlpineWorkQueueInfosConfig.class);
        context.refresh();
        return context;
    }

    @Test
    void remoteDownloadTagsTheCachedApk() throws Exception {
        arti.createRemoteRepo("alpine-remote", false);
        String path = deployApk("alpine-remote", DIR, "foo", "1.0-r0");

        // The hook is called directly on the stored artifact, the way the host calls it after
        // fetching.
        config.packageRemoteRepository().afterRemoteDownload(arti.getArtifact("alpine-remote", path));

        // Fetches the artifact again so the properties the hook set are visible; the remote
        // repository gets no index.
        var properties = arti.getArtifact("alpine-remote", path).getProperties();
        assertEquals(Set.of("1.0-r0"), properties.get("alpine.version"));
        assertEquals(Set.of("x86_64"), properties.get("alpine.architecture"));
        assertNull(arti.getArtifact("alpine-remote", INDEX));
    }

    @Test
    void virtualServesAMergedIndexSignedWithItsOwnKey() throws Exception {
        RepositoryData local = arti.createLocalRepo(LOCAL, false);
        RepositoryData other = arti.createLocalRepo("alpine-other", false);
        arti.createVirtualRepo(VIRTUAL, local, local, other);
        deployApk(LOCAL, DIR, "foo", "1.0-r0");
        String bar = deployApk("alpine-other", DIR, "bar", "2.1-r1");
        // Gives the virtual repository its own key pair; the returned public key checks the
        // signature on the merged index.
        PublicKey publicKey = configureKeyPair(VIRTUAL, "virtual-key");

        byte[] merged = download(VIRTUAL, INDEX);

        assertSignedBy(merged, publicKey, "virtual-key");
        // The merged index lists the packages of both members.
        assertEquals(Set.of("foo", "bar"), entries(merged).keySet());
        // The merge is cached under ".index/" plus DIR with an APKINDEX.tar.gz name, and the
        // cached bytes are identical to those served.
        String cachePath = config.packageVirtualRepository().getCachePath(new PackageDownloadContext(VIRTUAL, INDEX));
        assertTrue(cachePath.startsWith(".index/" + DIR + "/") && cachePath.endsWith("-APKINDEX.tar.gz"));
        assertArrayEquals(merged, arti.getArtifactContent(VIRTUAL, cachePath));
        // A package file fetched through the virtual repository comes back byte for byte as its
        // member stores it.
        assertArrayEquals(apk("bar", "2.1-r1"), download(VIRTUAL, bar));

        // Deploying to a member drops the cached merge, and the next download merges again and
        // includes baz.
        deployApk("alpine-other", DIR, "baz", "0.1-r0");
        assertNull(arti.getArtifact(VIRTUAL, cachePath));
        assertEquals(Set.of("foo", "bar", "baz"), entries(download(VIRTUAL, INDEX)).keySet());
    }

    /**
     * Fails the test on any status other than 200 and reads the whole entity as a stream.
     */
    private byte[] download(String repoKey, String path) throws Exception {
        Response response = phs().downloadService().download(new PackageDownloadContext(repoKey, path));
        assertEquals(200, response.getStatus());
        return IOUtils.toByteArray((InputStream) response.getEntity());
    }

    @Test
    void repoUpdateReindexesALocalAndClearsAVirtualCache() throws Exception {
        deployApk(LOCAL, DIR, "foo", "1.0-r0");
        // Removing the index first means the listener must rebuild it for the assertion below to
        // find foo.
        arti.deleteArtifact(LOCAL, INDEX);
        // Only the repository config listeners from the Alpine context are passed in; the first
        // set is empty.
        PackageHandlerConfigChangeEventListenerImpl listener = new PackageHandlerConfigChangeEventListenerImpl(Set.of(),
                Set.copyOf(context().getBeansOfType(PackageRepoConfigChangedListener.class).values()),
                phs().internalPackageHandlerService());

        // The local update regenerates the index, and the virtual update clears the cached
        // metadata under "/.index".
        listener.onRepoConfigChange(new PackageRepoConfigListenerContext(LOCAL, new RepoInfo(RepoType.LOCAL, ALPINE), REPO_UPDATE));
        listener.onRepoConfigChange(new PackageRepoConfigListenerContext(VIRTUAL, new RepoInfo(RepoType.VIRTUAL, ALPINE), REPO_UPDATE));

        assertEquals(Set.of("foo"), index(LOCAL, INDEX).keySet());
        verify(phs().repositoryService()).undeployVirtualMetadataCache(VIRTUAL, "/.index");
    }

    @Test
    void packageViewShowsThePkgInfo() throws Exception {
        String path = deployApk(LOCAL, DIR, "foo", "1.0-r0");

        Response response = new PackageResource(phs().internalPackageHandlerService(), phs(), null)
                .getPackageInfo(new BasePackageViewInfo(LOCAL, path));

        String json = (String) response.getEntity();
        assertEquals(200, response.getStatus());
        // The maintainer's angle brackets appear escaped as &lt; and &gt; in the JSON, and the
        // dependencies come as a list.
        assertTrue(json.contains("\"packageName\":\"foo\"") && json.contains("\"version\":\"1.0-r0\"")
                && json.contains("\"maintainer\":\"Dev &lt;dev@example.org&gt;\"")
                && json.contains("\"alpineDependencies\":[\"so:libc.musl-x86_64.so.1\"]"), json);
    }

    @Test
    void pathRulesAsTheHostAsksThem() throws Exception {
        // The specification the host looks up for the local repository; the same rules are also
        // asked about a remote repository key.
        PackageSpecification spec = phs().internalPackageHandlerService().getPackageSpecification(LOCAL);

        // apk files are package artifacts and the index is not. The index expires in a remote
        // while an apk does not. alpine.branch counts as a locally generated property and
        // alpine.description does not.
        assertTrue(spec.isPackageArtifact(LOCAL, DIR + "/foo-1.0-r0.apk"));
        assertFalse(spec.isPackageArtifact(LOCAL, INDEX));
        assertTrue(spec.isExpirable("alpine-remote", INDEX));
        assertFalse(spec.isExpirable("alpine-remote", DIR + "/foo-1.0-r0.apk"));
        assertTrue(spec.isSystemGenerated(INDEX));
        assertTrue(spec.isLocallyGeneratedProperty("alpine.branch"));
        assertFalse(spec.isLocallyGeneratedProperty("alpine.description"));
    }

    @Test
    void hostFindsTheWorkQueuesAndTheAlpineSubResource() throws Exception {
        AnnotationConfigApplicationContext context = context();

        // Maps each work queue's name to its worker count; toMap would throw if two queues shared
        // a name.
        Map<String, Integer> queues = context.getBeansOfType(WorkQueueInfo.class).values().stream()
                .collect(Collectors.toMap(WorkQueueInfo::getName, WorkQueueInfo::getWorkers));
        assertEquals(Map.of("Alpine Pkg Metadata", 5, "Alpine Virtual Pkg Metadata", 5), queues);
        PackageResource resource = new PackageResource(phs().internalPackageHandlerService(), phs(), context);
        // The "alpine" sub-resource is looked up in the context and handled by an AlpineResource.
        assertInstanceOf(AlpineResource.class, resource.handle("alpine", LOCAL, mock(HttpServletRequest.class)));
    }
}
