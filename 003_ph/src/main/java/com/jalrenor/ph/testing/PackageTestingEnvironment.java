package com.jalrenor.ph.testing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.PackageSearchContext;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsType;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.event.queue.AbstractPackageQueueConfigurationRegistrar;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerMetadataClient;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVirtualServiceImpl;
import com.jalrenor.ph.service.PackageHandlerWorkQueueTask;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.virtual.VirtualRepoTraversalProviderImpl;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;
import org.talleto.common.resource.BaseResource;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueEvent;
import org.talleto.workqueue.WorkItem;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.mockito.ArgumentMatcher;
import org.mockito.ArgumentMatchers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

/**
 * T must have a public constructor taking PackageHandlerService, because createConfig looks up
 * exactly that signature and passes the shared packageService into it, so the config's beans talk
 * to the same mocks the answers below stub.
 */
@Slf4j
public abstract class PackageTestingEnvironment<T extends AbstractPackageHandlerBeansConfig<?, ?, ?, ?, ?, ?>> {

    /**
     * Built in the constructor from this environment, after the config exists and before the
     * search and metadata helpers are assigned.
     */
    protected final ArtifactorySimulator arti;
    /**
     * Handler beans config whose local, remote and virtual repository objects are handed out by
     * the internal-service mocks and whose local repository receives the afterCreate, afterMove,
     * afterCopy, afterDelete and afterPropertyChange hooks fired by the answers.
     */
    protected final T config;
    /**
     * Search and nuget cache answers read this field only when they are invoked, so it holds the
     * helper once the constructor has finished, even though those answers are installed before it
     * is assigned.
     */
    protected final SimulatorSearchHelper simulatorSearchHelper;
    /**
     * Assigned after the mocks are installed; the metadata search answer dereferences it lazily at
     * call time, so searching during construction would see null.
     */
    protected final SimulatorMetadataHelper simulatorMetadataHelper;
    /**
     * Appended to a remote key to form its cache key and removed wherever a cache key has to map
     * back to the remote repo's storage; e.g. "npm-remote" gives "npm-remote-cache" and back
     * again.
     */
    private static final String REMOTE_CACHE_SUFFIX = "-cache";
    /**
     * Holds every Mockito mock the init methods stub; it is a field initializer so it already
     * exists when the constructor body passes it to the config constructor.
     */
    final MockPackageHandlerService packageService = new MockPackageHandlerService();
    /**
     * Source of artifact ids; getAndIncrement hands out 0, 1, 2 and so on across uploads, moves
     * and copies, so each stored artifact object gets its own id.
     */
    private final AtomicInteger idProvider = new AtomicInteger();
    /**
     * Holds repositories and their artifacts; every answer below reads from or writes to this one
     * store.
     */
    private final DataSimulator simulator = new DataSimulator();

    /**
     * Grants per permission type, each mapping a repo key to path patterns: a key "*" grants the
     * type on every repo, a value "*" every path in that repo, and a value ending in "*" every
     * path with that prefix, as checkPermissions applies them.
     */
    private final HashMultimap<String, String> deletePermissions = HashMultimap.create();
    private final HashMultimap<String, String> writePermissions = HashMultimap.create();
    private final HashMultimap<String, String> readPermissions = HashMultimap.create();
    private final HashMultimap<String, String> annotatePermissions = HashMultimap.create();
    private final HashMultimap<String, String> managePermissions = HashMultimap.create();

    /**
     * Left null unless a subclass or test assigns it; while null, executeEventIfNeeded sends no
     * queue events at all.
     */
    protected AbstractPackageQueueConfigurationRegistrar<?> abstractPackageQueueConfigurationRegistrar;

    /**
     * The config is created first because initInternalPackageService, initRepoMock and the
     * after-hooks read it; the helper fields are set last, which works because the answers read
     * them only when later invoked.
     */
    public PackageTestingEnvironment(Class<T> configClass) {
        this.config = createConfig(configClass);
        this.arti = new ArtifactorySimulatorImpl(this);
        this.simulatorSearchHelper = initSimulatorWithMocks();
        this.simulatorMetadataHelper = new SimulatorMetadataHelper(simulator, packageService);
    }

    protected PackageRepoForTesting getRepo(String repoKey) {
        return simulator.getRepo(repoKey);
    }

    /**
     * Installs every answer in a fixed sequence; any exception is logged and fail() throws, so the
     * method does not return after a failed init.
     */
    @Nonnull
    private SimulatorSearchHelper initSimulatorWithMocks() {
        // Local instance returned to the constructor and stored in the field of the same name; the
        // answers installed below read the field, not this local variable.
        SimulatorSearchHelper simulatorSearchHelper = new SimulatorSearchHelper(simulator, packageService);

        try {
            initMoveMock();
            initCopyMock();
            initWorkQueueMock();
            initUploadMock();
            initUndeployMock();
            initPropertiesMock();
            initDownloadMock();
            initRepoMock();
            initInternalPackageService();
            initSecurityMock();
            initGuardMock();
            initSearchMock();
            initMetadataMock();
            initExecutorSupplierMock();
            initNugetCacheMock();
            initConfProps();
        } catch (Exception e) {
            log.error("Failed to init testing environment", e);
            fail();
        }

        return simulatorSearchHelper;
    }

    /**
     * Makes each config-property getter return its default argument at index 1 unless a
     * set...Property call stubs that key later; e.g. getIntValue("k", 5) yields 5, and after
     * setIntProperty("k", 9) it yields 9.
     */
    private void initConfProps() {
        doAnswer(invocationOnMock -> invocationOnMock.getArgument(1)).when(packageService.confProps)
                .getBooleanValue(any(), any());

        doAnswer(invocationOnMock -> invocationOnMock.getArgument(1)).when(packageService.confProps)
                .getIntValue(any(), any());

        doAnswer(invocationOnMock -> invocationOnMock.getArgument(1)).when(packageService.confProps)
                .getListProperty(any(), any());

        doAnswer(invocationOnMock -> invocationOnMock.getArgument(1)).when(packageService.confProps)
                .getLongValue(any(), any());

        doAnswer(invocationOnMock -> invocationOnMock.getArgument(1)).when(packageService.confProps)
                .getStringValue(any(), any());
    }

    /**
     * Hands out one shared lock mock for the "virtual-visitor-guard" name, and every tryToLock on
     * it returns true, so virtual traversal never blocks or fails on locking in tests.
     */
    @SuppressWarnings("rawtypes")
    private void initGuardMock() throws InterruptedException {
        ConflictsGuard locks = mock(ConflictsGuard.class);

        doAnswer(invocationOnMock -> locks).when(packageService.packageHandlerConflictsGuardService)
                .getConflictsGuard("virtual-visitor-guard");

        doAnswer(invocationOnMock -> true).when(locks)
                .tryToLock(ArgumentMatchers.any(), anyLong(), ArgumentMatchers.any());
    }

    /**
     * Routes the internal service to the config's repository objects; getRepository chooses by the
     * simulator's repo kind and throws PackageNotFoundException for a key no simulate...Repo call
     * registered.
     */
    private void initInternalPackageService() throws PackageException {
        doAnswer(invocationOnMock -> config.packageVirtualRepository()).when(packageService
                .internalPackageHandlerService).getVirtualRepository(any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            return handleGetPackageRepository(repoKey);
        }).when(packageService.internalPackageHandlerService).getRepository(any());

        doAnswer(invocationOnMock -> config.packageSpecification()).when(packageService.internalPackageHandlerService)
                .getPackageSpecification(anyString());

        doAnswer(invocationOnMock -> config.packageRemoteRepository()).when(packageService.internalPackageHandlerService)
                .getRemoteRepository(any());
    }

    /**
     * Answers repository questions purely from simulator state, so a repo's kind is whatever
     * simulateLocalRepo, simulateRemoteRepo or simulateVirtualRepo registered for that key.
     */
    private void initRepoMock() throws PackageException {
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            SimulatorData data = simulator.getArtifact(repoKey, path);
            return data != null;
        }).when(packageService.packageRepoService).existLocally(any(), any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            return simulator.getVirtualSubRepositories(repoKey) != null;
        }).when(packageService.packageRepoService).isVirtual(any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            return simulator.getLocalRepo(repoKey) != null;
        }).when(packageService.packageRepoService).isLocal(any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            return simulator.getRemoteRepo(repoKey) != null;
        }).when(packageService.packageRepoService).isRemote(any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            RepoType repoType = handleGetRepoType(repoKey);
            // The package type always comes from the local repository bean, whatever kind of repo
            // was asked about.
            PackageType packageType = config.packageLocalRepository().getPackageType();

            return new RepoInfo(repoType, packageType);
        }).when(packageService.packageRepoService).getRepoInfo(any());

        // Members come from the context's repo key; the boolean argument is ignored, and a
        // non-virtual key yields whatever the simulator returns for it.
        doAnswer(invocationOnMock -> {
            PackageDownloadContext packageDownloadContext = invocationOnMock.getArgument(0);
            String repoKey = packageDownloadContext.getRepoKey();
            return simulator.getVirtualSubRepositories(repoKey);
        }).when(packageService.packageRepoService).getSubRepositories(any(), anyBoolean());

        // An unknown key is retried without the cache suffix, so "r-cache" resolves to remote "r"
        // and returns "r". Local and remote repos return their own key; a virtual one returns its
        // default deployment repo or throws 404 when none was given.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            PackageRepoForTesting repo = simulator.getRepo(repoKey);
            if (repo == null) {
                repo = simulator.getRepo(StringUtils.removeEnd(repoKey, REMOTE_CACHE_SUFFIX));
                if (repo == null) {
                    return null;
                }
            }

            // A repo that is neither local nor remote is treated as virtual here.
            if (!repo.isLocal() && !repo.isRemote()) {
                PackageRepoForTesting defaultDeploymentRepo = simulator.getDefaultDeploymentRepo(repo.getKey());
                if (defaultDeploymentRepo == null) {
                    String msg = "Unable to find default deployment repo for virtual repo " + repoKey;
                    throw new PackageException(404, msg, msg);
                }
                return defaultDeploymentRepo.getKey();
            }

            return repo.getKey();
        }).when(packageService.packageRepoService).getDefaultDeploymentRepoKey(any());


        // Any registered repo that is not local, virtual ones included, returns its base URL;
        // local or unknown keys throw 404.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            PackageRepoForTesting repo = simulator.getRepo(repoKey);
            if (repo != null && !repo.isLocal()) {
                return repo.getBaseUrl();
            }
            throw new PackageException(404, "Note found", "Not found");
        }).when(packageService.packageRepoService).getRemoteRepoBaseUrl(any());


        // Only registered remote repos get a cache key, made by appending the suffix; e.g. "r"
        // gives "r-cache", while a local or virtual key throws 404.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            PackageRepoForTesting repo = simulator.getRepo(repoKey);
            if (repo != null && repo.isRemote()) {
                return repoKey + REMOTE_CACHE_SUFFIX;
            }
            throw new PackageException(404, "Note found", "Not found");
        }).when(packageService.packageRepoService).getRemoteCacheRepoKey(any());

        // Removes each given path with no permission check, hooks or queue events, unlike the
        // undeployArtifact answers.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            Set<String> paths = invocationOnMock.getArgument(1);

            for (String path : paths) {
                simulator.removeArtifact(repoKey, path);
            }

            return null;
        }).when(packageService.packageRepoService).undeployArtifactsAtomically(any(), any());
    }

    private void initDownloadMock() throws PackageException {
        // The key-and-path form builds a context and calls the context form on the same mock, so
        // both share its permission check and download counting.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return packageService.packageArtifactService.getStream(new PackageDownloadContext(repoKey, path));
        }).when(packageService.packageArtifactService).getStream(any(), any());

        // Checks READ, looks the path up with cache keys folded onto the remote storage, then
        // counts the download for remote repos; a missing artifact makes incDownloadCountIfNeeded
        // throw PackageNotFoundException before the stream is read.
        doAnswer(invocationOnMock -> {
            PackageDownloadContext packageDownloadContext = invocationOnMock.getArgument(0);
            String repoKey = packageDownloadContext.getRepoKey();
            String path = packageDownloadContext.getPath();
            assertPermissions(PermissionType.READ, repoKey, path);
            SimulatorData simulatorData = getSimulatorData(repoKey, path);
            incDownloadCountIfNeeded(repoKey, simulatorData);
            return simulatorData.getStream();
        }).when(packageService.packageArtifactService).getStream(any(PackageDownloadContext.class));

        // A key the simulator does not know, even after the cache suffix is dropped, is retried as
        // the repository service's remote cache key; a virtual key is then swapped for its default
        // deployment repo before the READ check and lookup.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            PackageRepoForTesting testingRepo = simulator.getRepo(storageRepoKey(repoKey));
            if (testingRepo == null) {
                testingRepo = simulator.getRepo(packageService.repositoryService().getRemoteCacheRepoKey(repoKey));
            }
            if (testingRepo.isVirtual()) {
                repoKey = simulator.getDefaultDeploymentRepo(repoKey).getKey();
            }

            assertPermissions(PermissionType.READ, repoKey, path);
            SimulatorData data = getSimulatorData(repoKey, path);
            incDownloadCountIfNeeded(repoKey, data);
            return data.getArtifact();
        }).when(packageService.packageArtifactService).getArtifact(any(), any());

        // Same steps as the key-and-path getArtifact, without the fallback to the remote cache key
        // lookup.
        doAnswer(invocationOnMock -> {
            PackageDownloadContext packageDownloadContext = invocationOnMock.getArgument(0);
            String repoKey = packageDownloadContext.getRepoKey();
            String path = packageDownloadContext.getPath();
            if (simulator.getRepo(storageRepoKey(repoKey)).isVirtual()) {
                repoKey = simulator.getDefaultDeploymentRepo(repoKey).getKey();
            }
            assertPermissions(PermissionType.READ, repoKey, path);
            SimulatorData data = getSimulatorData(repoKey, path);
            incDownloadCountIfNeeded(repoKey, data);
            return data.getArtifact();
        }).when(packageService.packageArtifactService).getArtifact(any(PackageDownloadContext.class));

        // download and downloadFromRemoteCache both use handleDownload, so virtual keys are
        // resolved through the virtual service and cache keys fold onto the remote storage.
        doAnswer(invocationOnMock -> {
            PackageDownloadContext context = invocationOnMock.getArgument(0);
            String repoKey = context.getRepoKey();
            return handleDownload(context, repoKey);
        }).when(packageService.packageArtifactService).download(any());

        doAnswer(invocationOnMock -> {
            PackageDownloadContext context = invocationOnMock.getArgument(0);
            String repoKey = context.getRepoKey();
            return handleDownload(context, repoKey);
        }).when(packageService.packageArtifactService).downloadFromRemoteCache(any());

        // Yields a found BaseResourceForTesting or a 404 PackageUnfoundedResource instead of
        // throwing when the path is absent, which the virtual service relies on when probing
        // members.
        doAnswer(invocationOnMock -> {
            PackageDownloadContext packageDownloadContext = invocationOnMock.getArgument(0);
            String repoKey = packageDownloadContext.getRepoKey();
            String path = packageDownloadContext.getPath();
            return handleGetResource(repoKey, path);
        }).when(packageService.packageArtifactService).getResource(any());

        // Virtual cache reads use the virtual repo's own storage, the same place
        // uploadToVirtualOrRemoteCache writes its data.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return packageService.packageArtifactService.getResource(new PackageDownloadContext(repoKey, path));
        }).when(packageService.packageArtifactService).getResourceFromVirtualCache(any(), any());

        // Reads the stored bytes directly, with no permission check and no download counting.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            SimulatorData simulatorData = getSimulatorData(repoKey, path);
            return simulatorData.getStream();
        }).when(packageService.packageArtifactService).getStreamFromVirtualCache(any(), any());

        // the merger reads each member's resource found by getResource
        doAnswer(invocationOnMock -> {
            BaseResource resource = invocationOnMock.getArgument(0);
            return getSimulatorData(resource.getRepoKey(), resource.getPath()).getStream();
        }).when(packageService.packageArtifactService).getStreamFromResource(any());
    }

    private void initPropertiesMock() throws PackageException {
        // setAttributes replaces values key by key through handleSetAttributes; the boolean
        // argument is ignored.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return handleSetAttributes(invocationOnMock, repoKey, path);
        }).when(packageService.packageRepoService).setAttributes(any(), any(), any(), anyBoolean());

        // Needs READ and returns a map view of the artifact's current properties, as last stubbed
        // on its spy.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            assertPermissions(PermissionType.READ, repoKey, path);
            SimulatorData data = getSimulatorData(repoKey, path);
            PackageArtifact artifact = data.getArtifact();
            return artifact.getProperties().asMap();
        }).when(packageService.packageRepoService).getAttributes(any(), any());


        // Argument 3 is the set of values to add; they are merged into the key's existing values
        // rather than replacing them.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String propKey = invocationOnMock.getArgument(2);
            handleAddAttribute(repoKey, path, propKey, invocationOnMock.getArgument(3));
            return null;
        }).when(packageService.packageRepoService).addAttribute(any(), any(), any(), any(), anyBoolean());

        // Passing a null or empty value set clears all properties of the artifact, not only the
        // named key.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String propKey = invocationOnMock.getArgument(2);
            Set<String> valuesToRemove = invocationOnMock.getArgument(3);
            handleRemoveAttribute(repoKey, path, propKey, valuesToRemove);
            return null;
        }).when(packageService.packageRepoService).removeAttributes(any(), any(), any(), any(), anyBoolean());
    }

    /**
     * Artifacts are Mockito spies, so the merged multimap is pinned as getProperties' return
     * value; an empty current map is swapped for a fresh HashMultimap because artifacts start with
     * ImmutableSetMultimap.of(), which rejects putAll. E.g. {a:[1]} plus ("a", {2}) gives {a:[1,
     * 2]}.
     */
    private void handleAddAttribute(String repoKey, String path, String propKey,
            Set<String> valuesToAdd) throws PackageException {
        assertPermissions(PermissionType.ANNOTATE, repoKey, path);
        PackageArtifact artifact = simulator.getArtifact(repoKey, path).getArtifact();
        SetMultimap<String, String> props = artifact.getProperties().isEmpty() ? HashMultimap.create()
                : artifact.getProperties();
        props.putAll(propKey, valuesToAdd);
        when(artifact.getProperties()).thenReturn(props);
    }

    /**
     * With values given, removal goes through the live view returned by get(propKey), which
     * changes the artifact's multimap in place, so no re-stub is needed; otherwise getProperties
     * is re-stubbed to an empty multimap.
     */
    private void handleRemoveAttribute(String repoKey, String path, String propKey, Set<String> valuesToRemove)
            throws PackageException {
        assertPermissions(PermissionType.ANNOTATE, repoKey, path);
        PackageArtifact artifact = simulator.getArtifact(repoKey, path).getArtifact();
        if (valuesToRemove != null && !valuesToRemove.isEmpty()) {
            artifact.getProperties().get(propKey).removeAll(valuesToRemove);
        } else {
            when(artifact.getProperties()).thenReturn(HashMultimap.create());
        }
    }

    private void initUndeployMock() {
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return handleUndeployArtifact(repoKey, path);
        }).when(packageService.packageRepoService).undeployArtifact(any(), any());
        // The three-argument variant ignores its boolean and behaves exactly like the two-argument
        // one.
        doAnswer(invocationOnMock -> handleUndeployArtifact(invocationOnMock.getArgument(0), invocationOnMock.getArgument(1)))
                .when(packageService.packageRepoService).undeployArtifact(any(), any(), anyBoolean());
        // For every virtual repo that lists repoKey as a member, drops stored artifacts whose path
        // starts with the trimmed path; e.g. "/pkg" becomes "pkg" and matches "pkg/index.json" and
        // also "pkg2/a". The keys are copied first because removal changes the map being walked.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = PathUtils.trimLeadingSlashes(invocationOnMock.getArgument(1));

            // Delete the files from any virtual repos if exists.
            for (String virtualRepoKey : simulator.getAllVirtualRepos()) {
                if (simulator.getVirtualSubRepositories(virtualRepoKey).stream()
                        .anyMatch(packageRepoForTesting -> packageRepoForTesting.getKey().equals(repoKey))) {
                    List.copyOf(simulator.getRepoArtifacts(virtualRepoKey).keySet()).stream()
                            .filter(artifactPath -> artifactPath.startsWith(path))
                            .forEach(artifactPath -> {
                                simulator.removeArtifact(virtualRepoKey, artifactPath);
                            });
                }
            }

            return null;
        }).when(packageService.packageRepoService).undeployVirtualMetadataCache(any(), any());
    }

    private void initSecurityMock() throws PackageException {
        // Each canX stub returns a boolean from checkPermissions rather than throwing, unlike
        // assertPermissions.
        doAnswer(getSecurityPermissionCheckAnswer(PermissionType.READ)).when(packageService.packageSecurityService)
                .canRead(any(), any());
        doAnswer(getSecurityPermissionCheckAnswer(PermissionType.ANNOTATE)).when(packageService.packageSecurityService)
                .canAnnotate(any(), any());
        doAnswer(getSecurityPermissionCheckAnswer(PermissionType.WRITE)).when(packageService.packageSecurityService)
                .canWrite(any(), any());
        doAnswer(getSecurityPermissionCheckAnswer(PermissionType.DELETE)).when(packageService.packageSecurityService)
                .canDelete(any(), any());
        doAnswer(getSecurityPermissionCheckAnswer(PermissionType.MANAGE)).when(packageService.packageSecurityService)
                .canManage(any(), any());

        // Runs the callable with every permission type temporarily set to the single grant
        // "*"→"*". Each multimap is deep-copied with SerializationUtils.clone beforehand and
        // restored in finally, so the test's grants come back even when the callable throws.
        doAnswer(invocationOnMock -> {
            Map<PermissionType, HashMultimap<String, String>> currentPermissions = new HashMap<>();
            for (PermissionType permissionType : PermissionType.values()) {
                HashMultimap<String, String> originalMap = getPermissionsByType(permissionType);
                currentPermissions.put(permissionType, SerializationUtils.clone(originalMap));
                originalMap.clear();
                originalMap.put("*", "*");
            }

            try {
                return ((Callable) invocationOnMock.getArgument(0)).call();
            } finally {
                for (PermissionType permissionType : PermissionType.values()) {
                    HashMultimap<String, String> originalMap = getPermissionsByType(permissionType);
                    originalMap.clear();
                    originalMap.putAll(currentPermissions.get(permissionType));
                }
            }
        }).when(packageService.packageSecurityService).callAsSystem(any(Callable.class));

        // the host's sign-in: any user gets a token, which nothing checks here
        doAnswer(invocationOnMock -> "token-of-" + invocationOnMock.getArgument(0)).when(packageService.packageSecurityService)
                .loginAndGenerateAccessTokenWithBasicAuth(any(), any());
    }

    /**
     * Shared by the canX stubs; both arguments are turned into strings with toString, so a null
     * repo key or path makes the answer throw.
     */
    private Answer<?> getSecurityPermissionCheckAnswer(PermissionType permissionType) {
        return invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0).toString();
            String path = invocationOnMock.getArgument(1).toString();
            return checkPermissions(permissionType, repoKey, path);
        };
    }


    private void initUploadMock() throws PackageException {
        // Wraps the key, path and stream in an upload context and goes through handleUpload, so
        // this form gets the same permission checks, hooks and events.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            InputStream in = invocationOnMock.getArgument(2);
            handleUpload(new PackageUploadContextImpl(repoKey, path).setContent(in));
            return null;
        }).when(packageService.packageUploadService).upload(any(), any(), any());

        // Stores under the key with the cache suffix removed, so "r-cache" writes into "r". It
        // runs no permission check, hooks or events, and returns the resource found at the stored
        // location.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            InputStream in = invocationOnMock.getArgument(2);
            repoKey = StringUtils.removeEnd(repoKey, REMOTE_CACHE_SUFFIX);
            byte[] bytes = IOUtils.toByteArray(in);
            String sha256 = getChecksum(bytes, "SHA-256");
            String sha1 = getChecksum(bytes, "sha1");
            String md5 = getChecksum(bytes, "MD5");
            PackageArtifact artifact = artifact(idProvider.getAndIncrement(), repoKey, path, md5, sha1, sha256,
                    bytes.length, ImmutableSetMultimap.of());
            simulator.putArtifact(repoKey, path, new SimulatorData(artifact, bytes));
            return packageService.packageArtifactService.getResource(new PackageDownloadContext(repoKey, path));
        }).when(packageService.packageUploadService).uploadToVirtualOrRemoteCache(any(), any(), any());


        // A PackageException from handleUpload becomes a response carrying its status, such as 403
        // for a missing grant; success gives 201 Created, and other exceptions propagate to the
        // caller.
        Answer<Response> uploadAnswer = invocationOnMock -> {
            PackageUploadContext uploadContext = invocationOnMock.getArgument(0);
            try {
                handleUpload(uploadContext);
            } catch (PackageException e) {
                return Response.status(e.getStatus()).build();
            }

            return Response.status(Response.Status.CREATED).build();
        };
        doAnswer(uploadAnswer).when(packageService.packageUploadService).upload((PackageUploadContext) any());
        doAnswer(uploadAnswer).when(packageService.packageUploadService).uploadWithResponse(any());

        // Returns a relative directory name; nothing in this class creates or removes it.
        doAnswer(invocationOnMock -> new File("tmp_dir_for_tests")).when(packageService.packageUploadService)
                .getTempUploadDir();
    }

    /**
     * Checks WRITE, and DELETE as well when something already sits at the path. It then stores a
     * spied artifact with fresh checksums and id, applies any attributes, runs afterCreate for
     * non-remote repos and emits a create event.
     */
    private void handleUpload(PackageUploadContext uploadContext) throws IOException, PackageException {
        String repoKey = uploadContext.getRepoKey();
        String path = uploadContext.getPath();
        InputStream in = uploadContext.getContent();
        assertPermissions(PermissionType.WRITE, repoKey, path);

        SimulatorData currentData = simulator.getArtifact(repoKey, path);
        if (currentData != null) {
            assertPermissions(PermissionType.DELETE, repoKey, path);
        }

        byte[] bytes = IOUtils.toByteArray(in);
        String sha256 = getChecksum(bytes, "SHA-256");
        String sha1 = getChecksum(bytes, "sha1");
        String md5 = getChecksum(bytes, "MD5");
        PackageArtifact artifact = artifact(idProvider.getAndIncrement(), repoKey, path, md5, sha1, sha256,
                bytes.length, ImmutableSetMultimap.of());
        // Must run before putArtifact, while currentData still refers to the artifact being
        // replaced and so supplies the properties the overwrite is about to discard.
        SetMultimap<String, String> originalProps = getOriginalPropsIfNeeded(currentData);
        when(artifact.getOriginalProperties()).thenReturn(originalProps);
        simulator.putArtifact(repoKey, path, new SimulatorData(artifact, bytes));

        // Applied after putArtifact, so an artifact already exists at repoKey and path when the
        // attributes are set on it.
        if (!uploadContext.getAttributes().isEmpty()) {
            packageService.repositoryService().setAttributes(repoKey, path, uploadContext.getAttributes());
        }

        // Remote repos skip afterCreate, so only uploads into local or virtual repos run the
        // local-repository hook.
        if (!getRepo(repoKey).isRemote()) {
            config.packageLocalRepository().afterCreate(artifact);
        }

        executeCreateEventIfNeeded(repoKey, path);
    }

    private void initMoveMock() throws PackageException {
        // A directory source expands to its child artifacts, each placed at the target plus its
        // own path with the source text removed; e.g. source "a", target "b" and child "a/x.tgz"
        // land at "b/x.tgz". A missing source throws 404 before any permission check.
        doAnswer(invocationOnMock -> {
            String sourceRepoKey = invocationOnMock.getArgument(0);
            String targetRepoKey = invocationOnMock.getArgument(1);
            String source = invocationOnMock.getArgument(2);
            String target = invocationOnMock.getArgument(3);

            SimulatorData sourceData = simulator.getArtifact(sourceRepoKey, source);
            List<SimulatorData> sourceDataList;
            boolean dirOperation = false;

            if (sourceData == null) {
                String message = String.format("Failed find artifact in repo:%s, path:%s", sourceRepoKey, source);
                throw new PackageException(404, "Not found", message);
            }

            if (sourceData.isDir()) {
                sourceDataList = new ArrayList<>(simulator.getChildArtifacts(sourceRepoKey, source));
                dirOperation = true;
            } else {
                sourceDataList = List.of(sourceData);
            }
            // Needs DELETE on the source and WRITE on the target, plus DELETE on the target when
            // something already exists at the target path.
            assertPermissions(PermissionType.DELETE, sourceRepoKey, source);
            assertPermissions(PermissionType.WRITE, targetRepoKey, target);
            if (simulator.getArtifact(targetRepoKey, target) != null) {
                assertPermissions(PermissionType.DELETE, targetRepoKey, target);
            }

            for (SimulatorData simulatorData : sourceDataList) {
                PackageArtifact sourceArtifact = simulatorData.getArtifact();
                String targetArtifactPath = dirOperation ? target + simulatorData.getArtifact().getPath()
                        .replace(source, "") : target;
                // The new artifact gets a fresh id but reuses the source's checksums, length and
                // properties object.
                PackageArtifact targetArtifact = artifact(idProvider.getAndIncrement(),
                        targetRepoKey, targetArtifactPath, sourceArtifact.getMd5(), sourceArtifact.getSha1(),
                        sourceArtifact.getSha2(), sourceArtifact.getLength(), sourceArtifact.getProperties());

                // Built while the source is still stored; the delete event for the source runs
                // before the create event for the target.
                QueueEvent deleteEvent = createQueueEvent(EventType.delete, sourceRepoKey, sourceArtifact.getPath());

                simulator.putArtifact(targetRepoKey, targetArtifactPath, new SimulatorData(targetArtifact,
                        simulatorData.getBytes()));

                SimulatorData targetData = simulator.getArtifact(targetRepoKey, targetArtifactPath);
                simulator.removeArtifact(sourceRepoKey, source);
                // Hooks run in the order afterMove, afterDelete, afterCreate, each receiving the
                // top-level source artifact and the newly stored target.
                config.packageLocalRepository().afterMove(sourceData.getArtifact(), targetData.getArtifact());
                config.packageLocalRepository().afterDelete(sourceData.getArtifact());
                config.packageLocalRepository().afterCreate(targetData.getArtifact());

                executeEventIfNeeded(deleteEvent, sourceData.getArtifact().getRepoKey());
                executeCreateEventIfNeeded(targetData.getArtifact().getRepoKey(), targetData.getArtifact().getPath());
            }

            return null;
        }).when(packageService.packageRepoService).move(any(), any(), any(), any());
    }

    private void initCopyMock() throws PackageException {
        // Uses the same path mapping as move; the source stays in place, and each target gets a
        // fresh id with the source's checksums and properties, followed by afterCopy, afterCreate
        // and a create event.
        doAnswer(invocationOnMock -> {
            String sourceRepoKey = invocationOnMock.getArgument(0);
            String targetRepoKey = invocationOnMock.getArgument(1);
            String source = invocationOnMock.getArgument(2);
            String target = invocationOnMock.getArgument(3);

            SimulatorData sourceData = simulator.getArtifact(sourceRepoKey, source);
            List<SimulatorData> sourceDataList;
            boolean dirOperation = false;
            if (sourceData == null) {
                String message = String.format("Failed find artifact in repo:%s, path:%s", sourceRepoKey, source);
                throw new PackageException(404, "Not found", message);
            }

            if (sourceData.isDir()) {
                sourceDataList = new ArrayList<>(simulator.getChildArtifacts(sourceRepoKey, source));
                dirOperation = true;
            } else {
                sourceDataList = List.of(sourceData);
            }

            // Needs READ on the source and WRITE on the target; a missing source throws 404 before
            // either check.
            assertPermissions(PermissionType.READ, sourceRepoKey, source);
            assertPermissions(PermissionType.WRITE, targetRepoKey, target);

            if (simulator.getArtifact(targetRepoKey, target) != null) {
                assertPermissions(PermissionType.READ, sourceRepoKey, target);
            }


            for (SimulatorData simulatorData : sourceDataList) {
                PackageArtifact sourceArtifact = simulatorData.getArtifact();
                String targetArtifactPath = dirOperation ? target + simulatorData.getArtifact().getPath()
                        .replace(source, "") : target;
                PackageArtifact targetArtifact = artifact(idProvider.getAndIncrement(),
                        targetRepoKey, targetArtifactPath, sourceArtifact.getMd5(), sourceArtifact.getSha1(),
                        sourceArtifact.getSha2(), sourceArtifact.getLength(), sourceArtifact.getProperties());
                simulator.putArtifact(targetRepoKey, targetArtifactPath, new SimulatorData(targetArtifact,
                        simulatorData.getBytes()));

                SimulatorData targetData = simulator.getArtifact(targetRepoKey, targetArtifactPath);
                config.packageLocalRepository().afterCopy(sourceData.getArtifact(), targetData.getArtifact());
                config.packageLocalRepository().afterCreate(targetData.getArtifact());

                executeCreateEventIfNeeded(targetData.getArtifact().getRepoKey(), targetData.getArtifact().getPath());
            }

            return null;
        }).when(packageService.packageRepoService).copy(any(), any(), any(), any());
    }

    private void initWorkQueueMock() {
        // Both async and sync work-queue calls run the task at once on the calling thread with a
        // one-item batch, so a test sees its effects as soon as the call returns.
        doAnswer(invocationOnMock -> {
            WorkItem workItem = invocationOnMock.getArgument(1);
            PackageHandlerWorkQueueTask<WorkItem> task = invocationOnMock.getArgument(2);
            task.doJob(Lists.newArrayList(workItem));
            return null;
        }).when(packageService.workQueueService()).executeTaskAsync(any(), any(), any());
        doAnswer(invocationOnMock -> {
            WorkItem workItem = invocationOnMock.getArgument(1);
            PackageHandlerWorkQueueTask<WorkItem> task = invocationOnMock.getArgument(2);
            task.doJob(Lists.newArrayList(workItem));
            return null;
        }).when(packageService.workQueueService()).executeTaskSyncAndWait(any(), any(), any());
    }

    private void initExecutorSupplierMock() {
        // The default executor is a fresh ConcurrentTaskExecutor; every custom executor is a new
        // three-thread pool whatever size is requested.
        when(packageService.taskExecutorSupplier.getDefaultTaskExecutor()).thenReturn(new ConcurrentTaskExecutor());
        when(packageService.taskExecutorSupplier.createCustomTaskExecutor(anyInt()))
                .thenAnswer(invocation -> Executors.newFixedThreadPool(3));
    }

    private void initNugetCacheMock() {
        // Both nuget cache lookups become property searches through the search helper, filtered by
        // version text below.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String searchTerm = invocationOnMock.getArgument(1);
            boolean includePreRelease = invocationOnMock.getArgument(2);
            boolean shouldRemoveSemVer2Results = invocationOnMock.getArgument(3);
            return findArtifactsForNugetV2Cache(repoKey, searchTerm, includePreRelease, shouldRemoveSemVer2Results);
        }).when(packageService.nugetCache).getV2NuPkgFromCache(any(), any(), anyBoolean(), anyBoolean());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String query = invocationOnMock.getArgument(1);
            boolean shouldRemoveSemVer2Results = invocationOnMock.getArgument(2);
            return findArtifactsForNugetV3Cache(repoKey, query, shouldRemoveSemVer2Results);
        }).when(packageService.nugetCache).getV3NuPkgFromCache(any(), any(), anyBoolean());
    }

    private void initSearchMock() throws PackageException {
        // Each search call forwards to the search helper over the simulator; paging ints and extra
        // boolean flags in the overloads are accepted but ignored.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String extensions = invocationOnMock.getArgument(2);
            return simulatorSearchHelper.findArtifactsByExtension(repoKey, path, extensions);
        }).when(packageService.packageSearchArtifactService).findArtifactsByExtension(any(), any(), any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return simulatorSearchHelper.findArtifactsChildren(repoKey, path);
        }).when(packageService.packageSearchArtifactService).findArtifactsChildren(any(), any(), anyInt(), anyInt(), anyBoolean());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            return simulatorSearchHelper.findArtifactsChildren(repoKey, path);
        }).when(packageService.packageSearchArtifactService).findArtifactsChildren(any(), any(), anyInt(), anyInt());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String name = invocationOnMock.getArgument(2);
            return simulatorSearchHelper.findArtifactsChildrenWithName(repoKey, path, name);
        }).when(packageService.packageSearchArtifactService).findArtifactsChildrenWithName(any(), any(), any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String name = invocationOnMock.getArgument(2);
            return simulatorSearchHelper.findArtifactsChildrenWithName(repoKey, path, name);
        }).when(packageService.packageSearchArtifactService)
                .findArtifactsChildrenWithName(any(), any(), any(), anyInt(), anyInt());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String name = invocationOnMock.getArgument(1);
            return simulatorSearchHelper.findArtifactsByExactName(repoKey, name);
        }).when(packageService.packageSearchArtifactService).findArtifactsByExactName(any(), any());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String name = invocationOnMock.getArgument(2);
            return simulatorSearchHelper.findArtifactByExactPathAndName(repoKey, path, name);
        }).when(packageService.packageSearchArtifactService).findArtifactByExactPathAndName(any(), any(), any());
        doAnswer(invocationOnMock -> simulatorSearchHelper.findArtifactByExactPathAndName(invocationOnMock.getArgument(0),
                invocationOnMock.getArgument(1), invocationOnMock.getArgument(2)))
                .when(packageService.packageSearchArtifactService).findArtifactByExactPathAndName(any(), any(), any(), anyBoolean());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            String propKey = invocationOnMock.getArgument(2);
            return simulatorSearchHelper.findArtifactsByPropKeys(repoKey, path, propKey);
        }).when(packageService.packageSearchArtifactService).findArtifactsByPropKeys(any(), any(), any());

        doAnswer(invocationOnMock -> {
            PackageSearchContext searchContext = invocationOnMock.getArgument(0);
            String repoKey = searchContext.getRepoKey();
            String path = searchContext.getPath();
            Map<String, String> properties = invocationOnMock.getArgument(1);
            return simulatorSearchHelper.findArtifactsByPropKeyAndVal(repoKey, path, properties);
        }).when(packageService.packageSearchArtifactService).findArtifactsByPropKeyAndVal(any(), any());

        // The package-name filter goes first, followed by the other filter parameters, in one
        // combined list for the helper; the boolean argument is ignored.
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String path = invocationOnMock.getArgument(1);
            FilteringProperty packageName = invocationOnMock.getArgument(2);
            List<FilteringProperty> filterParams = invocationOnMock.getArgument(3);
            List<FilteringProperty> combinedProps = new ArrayList<>();
            combinedProps.add(packageName);
            combinedProps.addAll(filterParams);
            return simulatorSearchHelper.findArtifactsWithProps(repoKey, path, combinedProps);
        }).when(packageService.packageSearchArtifactService).findArtifactsWithProps(any(), any(), any(), anyList(), anyBoolean());

        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String sha2 = invocationOnMock.getArgument(1);
            return simulatorSearchHelper.findArtifactsBySha2Checksum(repoKey, sha2);
        }).when(packageService.packageSearchArtifactService).findArtifactsBySha2Checksum(any(), any());
    }

    private void initMetadataMock() {
        // Metadata search forwards to the metadata helper, which reads the same simulator and
        // package service.
        PackageHandlerMetadataClient packages = packageService.metadataClient();
        doAnswer(invocationOnMock -> {
            String repoKey = invocationOnMock.getArgument(0);
            String keywords = invocationOnMock.getArgument(1);
            String limit = invocationOnMock.getArgument(2);
            return simulatorMetadataHelper.search(repoKey, keywords, limit);
        }).when(packages).search(any(), any(), any());
    }

    final void addPermission(String repoKey, String path, PermissionType... permissionTypes) {
        for (PermissionType permissionType : permissionTypes) {
            getPermissionsByType(permissionType).put(repoKey, path);
        }
    }

    /**
     * Removes every grant of that type, wildcards included, so checks for it fail on non-virtual
     * repos until something is granted again.
     */
    final void clearPermissions(PermissionType permissionType) {
        getPermissionsByType(permissionType).clear();
    }

    final void clearAllPermissions() {
        for (PermissionType permissionType : PermissionType.values()) {
            clearPermissions(permissionType);
        }
    }

    /**
     * Uploads through the mocked upload service after checking write permissions.
     * The simulator holds the resulting data.
     *
     * @param repoKey     the repo key
     * @param path        the path to upload
     * @param inputStream the input stream
     */
    void simulateUploadInArtifactory(String repoKey, String path, InputStream inputStream) {
        try {
            // Permissions are checked against the default deployment repo, if one exists.
            PackageRepoForTesting defaultDeploymentRepoForTesting = simulator.getDefaultDeploymentRepo(repoKey);
            String repoKeyToCheck = defaultDeploymentRepoForTesting != null ? defaultDeploymentRepoForTesting.getKey() : repoKey;
            assertPermissions(PermissionType.WRITE, repoKeyToCheck, path);
            packageService.uploadService().upload(repoKey, path, inputStream);
        } catch (Exception e) {
            // Failures, permission denials included, are only logged, so a test has to inspect the
            // simulator to learn whether the upload took effect.
            String message = String.format("Failed to update Artifactory simulator with 'upload' command for repoKey:%s, path:%s", repoKey, path);
            log.error(message, e);
        }
    }

    /**
     * Moves through the mocked repository service.
     * The simulator holds the resulting data.
     *
     * @param repoKey       the repo key
     * @param sourcePath    the source path
     * @param targetRepoKey the target repo key
     * @param targetPath    the target path
     */
    void simulateMoveInArtifactory(String repoKey, String sourcePath, String targetRepoKey, String targetPath) {
        try {
            // The service takes both repo keys first and both paths after, unlike this method's
            // own parameter order.
            packageService.repositoryService().move(repoKey, targetRepoKey, sourcePath, targetPath);
        } catch (Exception e) {
            String message = String.format("Failed to update Artifactory simulator with 'move' command for repoKey:%s, sourcePath:%s", repoKey, sourcePath);
            log.error(message, e);
        }
    }

    /**
     * Copies through the mocked repository service.
     * The simulator holds the resulting data.
     *
     * @param repoKey       the repo key
     * @param sourcePath    the source path
     * @param targetRepoKey the target repo key
     * @param targetPath    the target path
     */
    void simulateCopyInArtifactory(String repoKey, String sourcePath, String targetRepoKey, String targetPath) {
        try {
            // Same argument reordering as in simulateMoveInArtifactory.
            packageService.repositoryService().copy(repoKey, targetRepoKey, sourcePath, targetPath);
        } catch (Exception e) {
            String message = String.format("Failed to update Artifactory simulator with 'copy' command for repoKey:%s, sourcePath:%s", repoKey, sourcePath);
            log.error(message, e);
        }
    }

    /**
     * Deletes through the mocked repository service.
     * The simulator holds the resulting data.
     *
     * @param repoKey the repo key
     * @param path    the path of the artifact
     */
    void simulateDeleteInArtifactory(String repoKey, String path) {
        try {
            // Goes through the undeployArtifact answer, which needs DELETE and removes every
            // artifact under the path with hooks and events.
            packageService.repositoryService().undeployArtifact(repoKey, path);
        } catch (Exception e) {
            String message = String.format("Failed to update Artifactory simulator with 'delete' command for repoKey:%s, path:%s", repoKey, path);
            log.error(message, e);
        }
    }

    /**
     * The default deployment repo is what deployment-key lookups, virtual uploads and virtual
     * getArtifact calls resolve to.
     */
    void simulateVirtualRepo(String virtualRepoName, RepositoryData defaultDeploymentRepo, RepositoryData... repoDatas) {
        simulator.registerVirtual(virtualRepoName, defaultDeploymentRepo, repoDatas);
    }

    /**
     * The base URL given here is what getRemoteRepoBaseUrl returns for this key.
     */
    void simulateRemoteRepo(String remoteRepoName, String baseUrl, boolean prioritized) {
        simulator.createRemoteRepo(new PackageRepoForTesting(simulator, remoteRepoName, true, false,
                prioritized, baseUrl));
    }

    /**
     * Local repos are created with no base URL.
     */
    void simulateLocalRepo(String repoName, boolean prioritized) {
        simulator.createLocalRepo(new PackageRepoForTesting(simulator, repoName, false, true, prioritized, null));
    }

    void simulateCleanRepositories(String... repoKeys) {
        simulator.cleanRepositoriesContent(repoKeys);
    }

    void simulateRemoveArtifact(String repoKey, String path) {
        simulator.removeArtifact(repoKey, path);
    }

    SimulatorData simulateGetArtifact(String repoKey, String path) {
        return simulator.getArtifact(repoKey, path);
    }

    void simulateAddAttribute(String localRepo, String path, String propKey, String... propValues)
            throws PackageException {
        // Snapshots the current properties as the original ones before changing them, then calls
        // afterPropertyChange with false and the added values.
        SimulatorData simulatorData = simulator.getArtifact(localRepo, path);
        PackageArtifact artifact = simulatorData.getArtifact();
        SetMultimap<String, String> originalProps = getOriginalPropsIfNeeded(simulatorData);
        when(artifact.getOriginalProperties()).thenReturn(originalProps);
        handleAddAttribute(localRepo, path, propKey, Arrays.stream(propValues).collect(Collectors.toSet()));
        config.packageLocalRepository().afterPropertyChange(artifact, propKey, false, propValues);
    }

    void simulateDeleteAttribute(String localRepo, String path, String propKey,
            String... valuesToRemove) throws PackageException {
        // Snapshots original properties first, as simulateAddAttribute does, then calls
        // afterPropertyChange with true and no values.
        SimulatorData simulatorData = simulator.getArtifact(localRepo, path);
        PackageArtifact artifact = simulatorData.getArtifact();
        SetMultimap<String, String> originalProps = getOriginalPropsIfNeeded(simulatorData);
        when(artifact.getOriginalProperties()).thenReturn(originalProps);
        handleRemoveAttribute(localRepo, path, propKey, Arrays.stream(valuesToRemove).collect(Collectors.toSet()));
        config.packageLocalRepository().afterPropertyChange(artifact, propKey, true);
    }

    /**
     * Returns the digest as lowercase hex, 32 characters for MD5 and 64 for SHA-256; any failure,
     * such as an unknown algorithm name, is logged and leaves null.
     */
    private static String getChecksum(byte[] data, String checksumType) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(checksumType);
            byte[] hash = digest.digest(data);
            result = bytesToHex(hash); // make it printable
        } catch (Exception ex) {
            log.error("Failed to get checksum", ex);
        }

        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits through %02x; e.g. byte -1 gives "ff" and byte 10
     * gives "0a".
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder result = new StringBuilder();
        for (byte b : hash) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Keys with virtual members go through the real virtual service; every other key reads the
     * simulator directly.
     */
    private Response handleDownload(PackageDownloadContext context, String repoKey) throws PackageException {
        if (simulator.getVirtualSubRepositories(repoKey) != null) {
            return getResponseFromVirtual(context, repoKey);
        }
        return getResponseFromSimulator(context);
    }

    private Response getResponseFromVirtual(PackageDownloadContext context, String repoKey) throws PackageException {
        // Builds a fresh virtual service stack over the same mocks on each call, with a
        // thread-local cache mock and a throwaway meter registry; member resolution calls back
        // into the getResource, stream and guard answers above.
        PackageHandlerVirtualServiceImpl adapter =
                new PackageHandlerVirtualServiceImpl(packageService.internalPackageHandlerService, packageService.packageArtifactService,
                        new VirtualRepoTraversalProviderImpl(packageService.packageRepoService, packageService.packageArtifactService,
                                packageService.packageUploadService, packageService.packageHandlerConflictsGuardService, packageService.confProps,
                                new ReposItemsThreadLocalCacheMock(), new SimpleMeterRegistry(), packageService.packageHandlerWorkQueueService));

        PackageRepoForTesting repo = new PackageRepoForTesting(simulator, repoKey, false, false);
        BaseResource info = adapter.getItemInfoFromVirtual(repo, context);
        // A found, unblocked, unexpired item is served from the repo and path the virtual service
        // resolved it to.
        if (info.isFound() && !info.isBlocked() && !info.isExpired()) {
            return getResponseFromSimulator(new PackageDownloadContext(info.getRepoKey(), info.getPath()));
        }

        // An unfound resource returns its own status code; any other non-servable result falls
        // through to 404.
        if (info instanceof PackageUnfoundedResource) {
            PackageUnfoundedResource packageUnfoundedResource = (PackageUnfoundedResource) info;
            return Response.status(packageUnfoundedResource.getStatusCode()).build();
        }


        // Return 404 error
        return Response.status(404).build();
    }

    private Response getResponseFromSimulator(PackageDownloadContext context) {
        // Strips the cache suffix, tries the path and then the alternative URL, checks READ
        // against the requested path, counts the download, and serves one zip entry or the whole
        // stream.
        String repoKey = StringUtils.removeEnd(context.getRepoKey(), REMOTE_CACHE_SUFFIX);

        SimulatorData data = getSimulatorData(repoKey, context.getPath());
        data = data == null && context.getAlternativeUrl() != null ?
                getSimulatorData(repoKey, context.getAlternativeUrl()) : data;
        if (data != null) {
            try {
                assertPermissions(PermissionType.READ, repoKey, context.getPath());
            } catch (PackageException e) {
                return Response.status(e.getStatus()).build();
            }

            // Counted for every repo kind here, unlike incDownloadCountIfNeeded, which counts only
            // for remote repos.
            data.incDownloadCount();
            if (context.getZipResourcePath() != null) {
                return zipEntryResponse(data.getBytes(), context.getZipResourcePath());
            }
            // The SHA-256 header carries the checksum computed when the artifact was stored.
            return Response.ok(data.getStream()).header("X-Checksum-Sha256", data.getArtifact().getSha2()).build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    // the host serves one entry of a stored zip when the download names it
    @SneakyThrows
    private Response zipEntryResponse(byte[] zip, String entryPath) {
        // Walks the entries in order and returns the first whose name equals the path with leading
        // slashes trimmed, e.g. "/lib/a.js" matches entry "lib/a.js"; readAllBytes reads only that
        // entry's data, and no match gives 404.
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                if (entry.getName().equals(PathUtils.trimLeadingSlashes(entryPath))) {
                    return Response.ok(new ByteArrayInputStream(entries.readAllBytes())).build();
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    private SimulatorData getSimulatorData(String repoKey, String path) {
        // Returns null when nothing is stored; callers either test for null or let
        // incDownloadCountIfNeeded throw.
        SimulatorData data = simulator.getArtifact(storageRepoKey(repoKey), path);
        return data;
    }

    // A remote repository and its cache share one storage in the simulator, under the remote's key
    private String storageRepoKey(String repoKey) {
        // Only an unknown key loses the suffix, so a registered repo whose own name ends in
        // "-cache" keeps it; e.g. an unknown "r-cache" becomes "r".
        return simulator.getRepo(repoKey) == null ? StringUtils.removeEnd(repoKey, REMOTE_CACHE_SUFFIX) : repoKey;
    }

    /**
     * Checks virtual first, then remote, then local, the same order handleGetRepoType uses.
     */
    @Nullable
    private PackageRepository handleGetPackageRepository(String repoKey) throws PackageException {
        if (simulator.getVirtualSubRepositories(repoKey) != null) {
            return config.packageVirtualRepository();
        } else if (simulator.getRemoteRepo(repoKey) != null) {
            return config.packageRemoteRepository();
        } else if (simulator.getLocalRepo(repoKey) != null) {
            return config.packageLocalRepository();
        } else {
            throw new PackageNotFoundException("Not Found");
        }
    }

    /**
     * Returns null for an unknown key, which getRepoInfo then wraps into a RepoInfo unchanged.
     */
    @Nullable
    private RepoType handleGetRepoType(String repoKey) {
        if (simulator.getVirtualSubRepositories(repoKey) != null) {
            return RepoType.VIRTUAL;
        } else if (simulator.getRemoteRepo(repoKey) != null) {
            return RepoType.REMOTE;
        } else if (simulator.getLocalRepo(repoKey) != null) {
            return RepoType.LOCAL;
        } else {
            return null;
        }
    }

    /**
     * The lookup comes before the READ check, so a missing path yields a 404 resource even without
     * a grant, while an existing one without READ throws 403.
     */
    @Nonnull
    private BaseResource handleGetResource(String repoKey, String path) throws PackageException {
        SimulatorData data = getSimulatorData(repoKey, path);
        if (data != null) {
            assertPermissions(PermissionType.READ, repoKey, path);
            return new BaseResourceForTesting(repoKey, path, data.getLastModified());
        }
        return new PackageUnfoundedResource(repoKey, path, 404, "Not found");
    }

    /**
     * Throws on null data, so it doubles as the not-found check for getStream and getArtifact;
     * counting applies only when the given key names a remote repo.
     */
    private void incDownloadCountIfNeeded(String repoKey, SimulatorData data) throws PackageNotFoundException {
        if (data == null) {
            throw new PackageNotFoundException("Not Found");
        }
        PackageRepoForTesting repo = simulator.getRepo(repoKey);
        if (repo != null && repo.isRemote()) {
            data.incDownloadCount();
        }
    }

    /**
     * Replaces each given key's values and keeps the other keys; e.g. current {a:[1], b:[2]} and
     * new {a:[3]} give {a:[3], b:[2]}. Needs ANNOTATE.
     */
    @Nullable
    private Object handleSetAttributes(InvocationOnMock invocationOnMock, String repoKey, String path)
            throws PackageException {
        assertPermissions(PermissionType.ANNOTATE, repoKey, path);
        Multimap<String, String> properties = invocationOnMock.getArgument(2);
        SimulatorData data = simulator.getArtifact(repoKey, path);
        PackageArtifact artifact = data.getArtifact();
        SetMultimap<String, String> props = artifact.getProperties().isEmpty() ? HashMultimap.create()
                : artifact.getProperties();
        // keys() repeats a key once per value, so replaceValues may run several times for one key
        // with the same result.
        for (String key : properties.keys()) {
            Collection<String> strings = properties.get(key);
            props.replaceValues(key, strings);
        }

        when(artifact.getProperties()).thenReturn(props);

        return null;
    }

    @Nullable
    private Object handleUndeployArtifact(String repoKey, String path) throws PackageException {
        assertPermissions(PermissionType.DELETE, repoKey, path);
        SimulatorData simulatorData = simulator.getArtifact(repoKey, path);
        if (simulatorData != null) {
            List<SimulatorData> removedArtifacts = simulator.getArtifactsUnderPath(repoKey, path);
            for (SimulatorData sd : removedArtifacts) {
                QueueEvent deleteEvent = createQueueEvent(EventType.delete, sd.getArtifact().getRepoKey(),
                        sd.getArtifact().getPath());
                simulator.removeArtifact(sd.getArtifact().getRepoKey(), sd.getArtifact().getPath());
                config.packageLocalRepository().afterDelete(sd.getArtifact());
                // Events are routed by the requested repoKey, so only deletes from local repos
                // reach the queue.
                executeEventIfNeeded(deleteEvent, repoKey);
            }
        }
        return null;
    }

    /**
     * Any failure is rethrown unchecked, so the environment cannot be built without a config.
     */
    private T createConfig(Class<T> configClass) {
        try {
            Constructor<T> constructor = configClass.getConstructor(PackageHandlerService.class);
            return constructor.newInstance(packageService);
        } catch (Exception e) {
            String message = String.format("Failed to init package config, for %s", configClass);
            log.error(message, e);
            throw new RuntimeException("", e);
        }
    }

    /**
     * Builds a file artifact of GENERIC type with creation, update and modification times all set
     * to now, then wraps it in a Mockito spy so getProperties and getOriginalProperties can be
     * re-stubbed later.
     */
    private PackageArtifact artifact(int id, String repoKey, String path, String md5, String sha1, String sha2,
            long length, SetMultimap<String, String> props) {
        PackageArtifact.PackageArtifactBuilder artifact = PackageArtifact.builder();
        long now = System.currentTimeMillis();
        artifact.file(true);
        artifact.created(now);
        artifact.id(id);
        artifact.path(path);
        artifact.repoKey(repoKey);
        artifact.name(PathUtils.getFileName(path));
        artifact.packageType(PackageType.GENERIC);
        artifact.md5(md5);
        artifact.sha2(sha2);
        artifact.sha1(sha1);
        artifact.length(length);
        artifact.lastUpdated(now);
        artifact.lastModified(now);
        artifact.createdBy("system-test");
        artifact.modifiedBy("system-test");
        artifact.properties(props);

        return spy(artifact.build());
    }

    /**
     * Maps a type to its multimap; the default branch is reached only by a PermissionType with no
     * case here.
     */
    private HashMultimap<String, String> getPermissionsByType(PermissionType permissionType) {
        switch (permissionType) {
            case READ:
                return this.readPermissions;
            case DELETE:
                return this.deletePermissions;
            case WRITE:
                return this.writePermissions;
            case ANNOTATE:
                return this.annotatePermissions;
            case MANAGE:
                return this.managePermissions;
            default:
                throw new IllegalArgumentException("The permission type \"" + permissionType.name() + "\" is not " +
                        "valid");
        }
    }

    /**
     * Turns a failed check into a PackageException with status 403, using the same message for
     * both text fields.
     */
    private void assertPermissions(PermissionType permissionType, String repoKey, String path)
            throws PackageException {
        if (!checkPermissions(permissionType, repoKey, path)) {
            String message = "Failing due to missing \"" + permissionType.name() + "\" permissions for repo \""
                    + repoKey + "\" for path \"" + path + "\"";
            throw new PackageException(403, message, message);
        }
    }

    private boolean checkPermissions(PermissionType permissionType, String repoKey, String path) {
        Map<String, Collection<String>> permissions =
                getPermissionsByType(permissionType).asMap();
        // Cache keys are checked against the grants of the remote repo they fold onto.
        repoKey = storageRepoKey(repoKey);
        boolean hasPermission = simulator.getRepo(repoKey).isVirtual() || permissions.containsKey("*");
        if (hasPermission)
            return true;
        if (path.startsWith("./")) {
            path = StringUtils.substringAfter(path, "./");
        }
        Collection<String> values = Optional.ofNullable(permissions.get(repoKey)).orElse(List.of());

        for (String value : values) {
            if (value == null) continue;
            hasPermission = "*".equals(value);
            hasPermission = hasPermission || value.equals(path);
            if (value.endsWith("*")) {
                hasPermission = hasPermission || path.startsWith(StringUtils.substringBeforeLast(value, "*"));
            }
            if (hasPermission)
                break;
        }

        return hasPermission;
    }

    void setBooleanProperty(String key, boolean value) {
        // Overrides the default-returning answer for this key only; a later call for the same key
        // replaces the earlier value because Mockito checks the newest stubbing first.
        when(packageService.confProps.getBooleanValue(eq(key), anyBoolean())).thenReturn(value);
    }

    void setStringProperty(String key, String value) {
        when(packageService.confProps.getStringValue(eq(key), anyString())).thenReturn(value);
    }

    void setStringListProperty(String key, List<String> values) {
        when(packageService.confProps.getListProperty(eq(key), anyList())).thenReturn(values);
    }

    void setLongProperty(String key, long value) {
        when(packageService.confProps.getLongValue(eq(key), anyLong())).thenReturn(value);
    }

    void setIntProperty(String key, int value) {
        when(packageService.confProps.getIntValue(eq(key), anyInt())).thenReturn(value);
    }

    /**
     * Also reports the repo's VCS type as GIT, so both config lookups agree for that key.
     */
    void setVcsConfigOfRemoteRepo(String remoteRepoKey, PhVcsGitConfiguration vcsGitConfiguration) {
        try {
            when(packageService.configService.getVcsConfigOfRemoteRepo(remoteRepoKey)).
                    thenReturn(vcsGitConfiguration);
            when(packageService.configService.getVcsTypeOfRemoteRepo(remoteRepoKey)).thenReturn(PhVcsType.GIT);
        } catch (PackageRepoDescriptorException e) {
            // Never reaches here
        }
    }

    /**
     * Chooses the getter by the value's runtime type and matches any default, null included; a
     * value of any other type stubs nothing.
     */
    void setConfigValue(String repoKey, PackageDescriptorKey key, Object expectedVal) {
        if (expectedVal instanceof String) {
            when(packageService.configService.getStringValue(eq(repoKey), eq(key), nullable(String.class))).
                    thenReturn((String) expectedVal);
        } else if (expectedVal instanceof Boolean) {
            when(packageService.configService.getBooleanValue(eq(repoKey), eq(key), nullable(Boolean.class))).
                    thenReturn((Boolean) expectedVal);
        } else if (expectedVal instanceof Integer) {
            when(packageService.configService.getIntValue(eq(repoKey), eq(key), nullable(Integer.class))).
                    thenReturn((Integer) expectedVal);
        } else if (expectedVal instanceof Long) {
            when(packageService.configService.getLongValue(eq(repoKey), eq(key), nullable(Long.class))).
                    thenReturn((Long) expectedVal);
        }
    }

    /**
     * Sends events only for local repos and only when a registrar was assigned; the first
     * configuration returned for "" is used, and its filter, if present, must accept the event.
     */
    private void executeEventIfNeeded(QueueEvent queueEvent, String repoName) {
        if (abstractPackageQueueConfigurationRegistrar != null && simulator.getRepo(repoName).isLocal()) {
            QueueConfiguration queueConfiguration =
                    abstractPackageQueueConfigurationRegistrar.getConfigurations("").get(0);
            if (queueConfiguration.getFilter() == null || queueConfiguration.getFilter().isRelevant(queueEvent)) {
                queueConfiguration.getImplementor().execute(List.of(queueEvent), "");
            }
        }
    }

    private void executeCreateEventIfNeeded(String repoName, String path) {
        executeEventIfNeeded(createQueueEvent(EventType.create, repoName, path), repoName);

    }

    @SneakyThrows
    private QueueEvent createQueueEvent(EventType eventType, String repoName, String path) {
        QueueEvent queueEvent = mock(QueueEvent.class);
        when(queueEvent.getRepoKey()).thenReturn(repoName);
        when(queueEvent.getArtifactPath()).thenReturn(path);
        when(queueEvent.getPath()).thenReturn(repoName + "/" + path);
        when(queueEvent.getType()).thenReturn(eventType);
        if (eventType.equals(EventType.delete)) {
            Map<String, String> hints = config.packageSpecification().getPackageComponentId(repoName, path);
            when(queueEvent.getHints())
                    .thenReturn(Set.of(EventHintType.PackageIndexExtraInfo.getPrefix() + new ObjectMapper()
                            .writeValueAsString(hints)));
        }

        return queueEvent;
    }

    /**
     * Stubs the remote HTTP call for this repo when the request URI equals query ignoring case;
     * requests that do not match get any other stubbing or the mock default.
     */
    void mockRemoteHttpRequest(String repoKey, String query, CloseableHttpResponse expectedResponse) throws PackageException {
        var requestMatcher = new ArgumentMatcher<HttpRequestBase>() {
            @Override
            public boolean matches(HttpRequestBase request) {
                return query.equalsIgnoreCase(request.getURI().toString());
            }
        };

        when(packageService.packageArtifactService.executeRemoteHttpRequest(eq(repoKey), argThat(requestMatcher))).thenReturn(expectedResponse);
    }

    /**
     * Same matcher, but the call throws the given exception; throwing from an Answer lets a
     * checked exception escape even when the method does not declare it.
     */
    void mockRemoteHttpRequest(String repoKey, String query, Exception exception) throws PackageException {
        var requestMatcher = new ArgumentMatcher<HttpRequestBase>() {
            @Override
            public boolean matches(HttpRequestBase request) {
                return query.equalsIgnoreCase(request.getURI().toString());
            }
        };

        doAnswer(invocationOnMock -> {
            throw exception;
        }).when(packageService.packageArtifactService).executeRemoteHttpRequest(eq(repoKey), argThat(requestMatcher));
    }

    /**
     * The term doubles as search path and, when not blank, as the nuget.id filter; null becomes
     * "". Artifacts without properties, prerelease versions containing "-" unless included, and
     * SemVer2 versions containing "+" when asked are dropped; e.g. "1.0.0-beta" survives only with
     * includePreRelease.
     */
    private List<PackageArtifact> findArtifactsForNugetV2Cache(String repoKey, String searchTerm, boolean includePreRelease, boolean shouldRemoveSemVer2Results) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotBlank(searchTerm)) {
            map.put("nuget.id", searchTerm);
        }
        searchTerm = Objects.nonNull(searchTerm) ? searchTerm : "";
        Stream<PackageArtifact> artifactStream = simulatorSearchHelper.findArtifactsByPropKeyAndVal(repoKey, searchTerm, map);
        return artifactStream.filter(artifact -> {
            if (artifact.getProperties().isEmpty()) {
                return false;
            }
            String version = artifact.getProperties().get("nuget.version").stream().findFirst().orElse("");
            if (!includePreRelease && version.contains("-")) {
                return false;
            }
            if (shouldRemoveSemVer2Results && version.contains("+")) {
                return false;
            }
            return true;
        }).toList();
    }

    /**
     * The query doubles as search path and nuget.id filter; only the SemVer2 "+" filter applies,
     * so prerelease and property-less artifacts are kept.
     */
    private List<PackageArtifact> findArtifactsForNugetV3Cache(String repoKey, String query, boolean shouldRemoveSemVer2Results) {
        Map<String, String> map = StringUtils.isBlank(query) ? Collections.emptyMap() : Map.of("nuget.id", query);
        Stream<PackageArtifact> artifactStream = simulatorSearchHelper.findArtifactsByPropKeyAndVal(repoKey, query, map);
        return artifactStream.filter(artifact -> {
            String version = artifact.getProperties().get("nuget.version").stream().findFirst().orElse("");
            return !shouldRemoveSemVer2Results || !version.contains("+");
        }).toList();
    }

    /**
     * Returns an empty multimap unless the artifact lives in a local, non-cache repo and the
     * specification asks to mark original properties for its path. In that case it copies the
     * current properties and also stubs the existing artifact's getOriginalProperties with them;
     * null data gives an empty multimap.
     */
    private SetMultimap<String, String> getOriginalPropsIfNeeded(SimulatorData artifactDate) {
        HashMultimap multimap = HashMultimap.create();
        PackageRepoForTesting repo = artifactDate != null ? getRepo(artifactDate.getArtifact().getRepoKey()) : null;
        if ((repo != null && repo.isLocal() && !repo.isCache()) &&
                config.packageSpecification().shouldMarkOriginalPropertiesInBeforeEvents(artifactDate.getArtifact().getPath())) {
            multimap.putAll(artifactDate.getArtifact().getProperties());
            when(artifactDate.getArtifact().getOriginalProperties()).thenReturn(multimap);
        }

        return multimap;
    }


}
