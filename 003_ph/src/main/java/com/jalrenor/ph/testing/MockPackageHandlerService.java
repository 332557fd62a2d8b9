/*
 * Builds a complete PackageHandlerService for tests out of Mockito doubles and real
 * implementations. Host-facing acl services, ConfProps and most leaf handler services are plain
 * mocks, while the security, upload, repository, artifact, search and index services are real
 * implementations wrapped in spies, so their real logic runs unless a test stubs or verifies a
 * method. The real implementations share the same mocked packageRepoService,
 * packageArtifactService, packageUploadService and internalPackageHandlerService instances, so
 * stubbing one of those mocks changes what every service built on it sees. Every accessor returns
 * the instance built at construction.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageSearchArtifactService;
import com.jalrenor.ph.acl.service.PackageSecurityService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.service.PackageXrayService;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerAnalyticsService;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactServiceImpl;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerCurationService;
import com.jalrenor.ph.service.PackageHandlerEventsService;
import com.jalrenor.ph.service.PackageHandlerHeavyQueryCacheService;
import com.jalrenor.ph.service.PackageHandlerIndexService;
import com.jalrenor.ph.service.PackageHandlerIndexServiceImpl;
import com.jalrenor.ph.service.PackageHandlerMetadataClient;
import com.jalrenor.ph.service.PackageHandlerMetadataServiceIndexer;
import com.jalrenor.ph.service.PackageHandlerNugetCache;
import com.jalrenor.ph.service.PackageHandlerOAuthHandler;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerRepositoryServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSearchServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerSecurityServiceImpl;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSignedUrlService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsServiceImpl;
import com.jalrenor.ph.service.PackageHandlerTaskExecutorSupplier;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.service.PackageHandlerUploadServiceImpl;
import com.jalrenor.ph.service.PackageHandlerVcsService;
import com.jalrenor.ph.service.PackageHandlerVcsServiceImpl;
import com.jalrenor.ph.service.PackageHandlerVirtualTraversalService;
import com.jalrenor.ph.service.PackageHandlerVirtualTraversalServiceImpl;
import com.jalrenor.ph.service.PackageHandlerWorkQueueService;
import com.jalrenor.ph.service.PackageHandlerWorkQueueServiceImpl;
import com.jalrenor.ph.service.PackageHandlerXrayService;
import com.jalrenor.ph.service.PackageHandlerXrayServiceImpl;
import com.jalrenor.ph.service.PackageRateLimitService;

import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.mockito.Mockito;

import static org.mockito.Mockito.mock;

/**
 * Fields are protected so subclasses and classes in this package can reach the underlying mocks
 * directly; SimulatorMetadataHelper reads packageSecurityService this way.
 */
public class MockPackageHandlerService implements PackageHandlerService {
    protected InternalPackageHandlerService internalPackageHandlerService;
    protected PackageSearchArtifactService packageSearchArtifactService;
    /**
     * Initialised at declaration so it already exists when the constructor body passes it to the
     * system props and virtual traversal implementations.
     */
    protected ConfProps confProps = mock(ConfProps.class);
    protected PackageHandlerSystemPropsService packageHandlerSystemPropsService;
    protected PackageHandlerSecurityService packageHandlerSecurityService;
    protected PackageHandlerUploadService packageHandlerUploadService;
    protected PackageHandlerArtifactService packageHandlerArtifactService;
    protected PackageHandlerWorkQueueService packageHandlerWorkQueueService;
    protected PackageHandlerConflictsGuardService packageHandlerConflictsGuardService;
    protected PackageHandlerRepositoryService packageHandlerRepositoryService;
    protected PackageHandlerSearchService packageHandlerSearchService;
    protected PackageSecurityService packageSecurityService;
    protected PackageUploadService packageUploadService;
    protected PackageArtifactService packageArtifactService;
    protected PackageRepoService packageRepoService;
    protected PackageHandlerArtifactoryConfigService configService;
    protected PackageHandlerVcsService vcsService;
    protected PackageHandlerTaskExecutorSupplier taskExecutorSupplier;
    protected PackageHandlerVirtualTraversalService packageHandlerVirtualTraversalService;
    protected PackageHandlerEventsService packageHandlerEventsService;
    protected PackageHandlerIndexService indexService;
    protected PackageHandlerXrayService xrayService;
    protected PackageHandlerNugetCache nugetCache;
    protected PackageHandlerOAuthHandler packageHandlerOAuthHandler;
    protected PackageHandlerMetadataServiceIndexer packageMetadataServiceIndexHandler;
    protected PackageHandlerAnalyticsService packageHandlerAnalyticsService;
    protected PackageHandlerMetadataClient metadataClient;
    /**
     * These four mocks are created at field initialisation and are not passed to any other service
     * built in the constructor, so they only answer through their own accessors.
     */
    protected PackageHandlerSignedUrlService signedUrlService = mock(PackageHandlerSignedUrlService.class);
    protected PackageHandlerHeavyQueryCacheService heavyQueryCacheService = mock(PackageHandlerHeavyQueryCacheService.class);
    protected PackageHandlerCurationService curationService = mock(PackageHandlerCurationService.class);
    protected PackageRateLimitService rateLimitService = mock(PackageRateLimitService.class);


    /**
     * Order matters: each real implementation takes collaborators that must already be assigned,
     * and the index service reads four of them back through the accessors, which would return null
     * if their fields were still unset.
     */
    public MockPackageHandlerService(){
        // Created per instance and handed only to the virtual traversal service, which therefore
        // resolves through the map-backed cache instead of a mock.
        ReposItemsThreadLocalCache reposItemsThreadLocal = new ReposItemsThreadLocalCacheMock();
        packageMetadataServiceIndexHandler = mock(PackageHandlerMetadataServiceIndexer.class);
        // Real implementation over the mocked ConfProps, so any property it reads gets Mockito's
        // default answer (null, zero or false) until a test stubs confProps.
        packageHandlerSystemPropsService = new PackageHandlerSystemPropsServiceImpl(confProps);
        packageSecurityService = mock(PackageSecurityService.class);
        packageRepoService = mock(PackageRepoService.class);
        // A spy runs the real security logic against the mocked acl security and repo services
        // while letting a test override single checks with doReturn.
        packageHandlerSecurityService = Mockito.spy(
                new PackageHandlerSecurityServiceImpl(packageSecurityService, packageRepoService));

        packageHandlerOAuthHandler = mock(PackageHandlerOAuthHandler.class);

        packageUploadService = mock(PackageUploadService.class);
        internalPackageHandlerService = mock(InternalPackageHandlerService.class);
        // Shares packageRepoService with the security service, so one stub on the repo mock drives
        // both.
        packageHandlerUploadService = Mockito.spy(
                new PackageHandlerUploadServiceImpl(packageUploadService, packageRepoService, internalPackageHandlerService));

        packageArtifactService = mock(PackageArtifactService.class);

        // Built on the same repo and internal service mocks as the upload service.
        packageHandlerRepositoryService = Mockito.spy(
                new PackageHandlerRepositoryServiceImpl(packageRepoService, internalPackageHandlerService));

        // The download side of the facade; downloadService() returns this spy.
        packageHandlerArtifactService = Mockito.spy(
                new PackageHandlerArtifactServiceImpl(packageArtifactService));
        
        // Mocks the implementation class rather than the interface, so no work queue code runs and
        // every call gets a default answer.
        packageHandlerWorkQueueService = mock(PackageHandlerWorkQueueServiceImpl.class);
        packageHandlerConflictsGuardService = mock(PackageHandlerConflictsGuardService.class);
        packageSearchArtifactService = mock(PackageSearchArtifactService.class);
        configService = mock(PackageHandlerArtifactoryConfigService.class);
        // Not a spy, so tests cannot stub its methods; it must come after the upload and security
        // spies because it takes them, and its calls go through those spies.
        vcsService = new PackageHandlerVcsServiceImpl(packageArtifactService, packageRepoService, configService,
                packageHandlerUploadService, packageHandlerSecurityService);
        // The search spy's only collaborator is the search acl mock, so its results depend on how
        // a test stubs packageSearchArtifactService.
        packageHandlerSearchService = Mockito.spy(
                new PackageHandlerSearchServiceImpl(packageSearchArtifactService));

        taskExecutorSupplier = mock(PackageHandlerTaskExecutorSupplier.class);
        // Not a spy; it receives the conflicts guard mock, the mocked ConfProps and the
        // thread-local cache created above.
        packageHandlerVirtualTraversalService =
                new PackageHandlerVirtualTraversalServiceImpl(packageRepoService,
                        packageArtifactService, packageUploadService, packageHandlerConflictsGuardService, confProps,
                        internalPackageHandlerService, reposItemsThreadLocal);

        packageHandlerEventsService = mock(PackageHandlerEventsService.class);
        // Calls downloadService(), uploadService(), repositoryService() and securityService() to
        // get the spies assigned earlier; if this line moved above those assignments the index
        // service would receive nulls.
        indexService = Mockito.spy(new PackageHandlerIndexServiceImpl(downloadService(), uploadService(),
                repositoryService(), securityService()));
        // Kept local, so tests cannot reach this acl mock through the facade and can only
        // influence xray behaviour through the real implementation's use of it.
        PackageXrayService packageXrayService = mock(PackageXrayService.class);
        xrayService = new PackageHandlerXrayServiceImpl(packageXrayService);
        nugetCache = mock(PackageHandlerNugetCache.class);
        packageHandlerAnalyticsService = mock(PackageHandlerAnalyticsService.class);
        metadataClient = mock(PackageHandlerMetadataClient.class);
    }

    /**
     * Each accessor returns the same field on every call, so a stub or verification placed on a
     * returned spy or mock applies to all later callers.
     */
    @Override
    public PackageHandlerSystemPropsService systemPropsService() {
        return packageHandlerSystemPropsService;
    }

    @Override
    public PackageHandlerSecurityService securityService() {
        return packageHandlerSecurityService;
    }

    @Override
    public PackageHandlerUploadService uploadService() {
        return packageHandlerUploadService;
    }

    @Override
    public PackageHandlerArtifactService downloadService() {
        return packageHandlerArtifactService;
    }

    @Override
    public PackageHandlerSearchService searchService() {
        return packageHandlerSearchService;
    }

    @Override
    public PackageHandlerWorkQueueService workQueueService() {
        return packageHandlerWorkQueueService;
    }

    @Override
    public PackageHandlerConflictsGuardService conflictsGuardService() {
        return packageHandlerConflictsGuardService;
    }

    @Override
    public PackageHandlerRepositoryService repositoryService() {
        return packageHandlerRepositoryService;
    }

    @Override
    public PackageHandlerArtifactoryConfigService configService() {
        return configService;
    }

    @Override
    public PackageHandlerVcsService vcsService() {
        return vcsService;
    }

    @Override
    public PackageHandlerVirtualTraversalService virtualTraversal() {
        return packageHandlerVirtualTraversalService;
    }

    @Override
    public PackageHandlerEventsService eventService() {
        return packageHandlerEventsService;
    }

    @Override
    public PackageHandlerTaskExecutorSupplier taskExecutorSupplier() {
        return taskExecutorSupplier;
    }

    @Override
    public PackageHandlerIndexService indexService() {
        return indexService;
    }

    @Override
    public PackageHandlerXrayService xrayService() {
        return xrayService;
    }

    public PackageHandlerNugetCache nugetCache() {
        return nugetCache;
    }

    @Override
    public PackageHandlerOAuthHandler oAuthHandler() {
        return packageHandlerOAuthHandler;
    }

    @Override
    public PackageHandlerMetadataServiceIndexer metadataServiceIndexer() {
        return packageMetadataServiceIndexHandler;
    }

    @Override
    public PackageHandlerAnalyticsService analyticsService() {
        return packageHandlerAnalyticsService;
    }

    @Override
    public PackageHandlerMetadataClient metadataClient() {
        return metadataClient;
    }

    /**
     * Exposes the acl upload mock that the upload spy wraps, so tests can stub the host-level
     * upload calls underneath the real upload logic.
     */
    public PackageUploadService internalPackageUploadService() {
        return packageUploadService;
    }

    /**
     * The host's internal service as the simulator answers it, for wiring PackageResource in tests.
     */
    public InternalPackageHandlerService internalPackageHandlerService() {
        return internalPackageHandlerService;
    }

    @Override
    public PackageHandlerSignedUrlService signedUrlService() {
        return signedUrlService;
    }

    /**
     * Returns the mock assigned at field initialisation, which has no real behaviour behind it.
     */
    @Override
    public PackageHandlerHeavyQueryCacheService phHeavyQueryCacheService() {
        return heavyQueryCacheService;
    }

    @Override
    public PackageHandlerCurationService curationService() {
        return curationService;
    }

    @Override
    public PackageRateLimitService rateLimitService() {
        return rateLimitService;
    }
}
