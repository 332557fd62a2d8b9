/*
 * Bundles the package handler's sub-services (security, repositories, uploads, downloads, search,
 * indexing, events, metadata, curation, rate limiting and others) into one object, so code holding
 * a PackageHandlerService can reach any of them. The constructor takes each service once and
 * stores it in a final field. Each accessor returns that same instance, so all callers share it,
 * and no accessor creates, copies or checks anything. Some accessors are named differently from
 * their fields, which matters when tracing a call back to the service it returns.
 */
package com.jalrenor.ph.service;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PackageHandlerServiceImpl  implements  PackageHandlerService {

    /**
     * Every field is final and set only in the constructor, so the set of services is fixed for
     * the life of this object.
     */
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerWorkQueueService workQueueService;
    /**
     * Read back through systemPropsService(); no accessor carries this field's name.
     */
    private final PackageHandlerSystemPropsService confPropsService;
    /**
     * Holds the artifact service, which downloadService() returns even though the type is not
     * named for downloads.
     */
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerUploadService uploadService;
    private final PackageHandlerSearchService searchService;
    private final PackageHandlerSecurityService securityService;
    private final PackageHandlerConflictsGuardService conflictsGuardService;
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerVcsService vcsService;
    /**
     * Read back through virtualTraversal(), not through an accessor named after the field.
     */
    private final PackageHandlerVirtualTraversalService packageHandlerVirtualTraversalService;
    private final PackageHandlerEventsService packageHandlerEventsService;
    private final PackageHandlerTaskExecutorSupplier taskExecutorSupplier;
    private final PackageHandlerIndexService indexService;
    private final PackageHandlerOAuthHandler packageHandlerOAuthHandler;
    private final PackageHandlerMetadataServiceIndexer packageMetadataServiceIndexHandler;
    private final PackageHandlerAnalyticsService packageHandlerAnalyticsService;
    private final PackageHandlerMetadataClient metadataClient;
    private final PackageHandlerSignedUrlService signedUrlService;
    /**
     * Read back through phHeavyQueryCacheService(); the ph prefix appears only on the accessor.
     */
    private final PackageHandlerHeavyQueryCacheService heavyQueryCacheService;
    private final PackageHandlerCurationService curationService;
    private final PackageRateLimitService rateLimitService;
    private final PackageHandlerXrayService xrayService;

    /**
     * The parameter order differs from the field order: security comes before conflicts guard and
     * search, and vcs before index. Callers must follow this signature, not the field list. No
     * argument is checked for null, so a null passed here is later returned by its accessor.
     */
    public PackageHandlerServiceImpl(PackageHandlerRepositoryService repositoryService,
                                     PackageHandlerWorkQueueService workQueueService,
                                     PackageHandlerSystemPropsService confPropsService,
                                     PackageHandlerArtifactService downloadService,
                                     PackageHandlerUploadService uploadService,
                                     PackageHandlerSecurityService securityService,
                                     PackageHandlerConflictsGuardService conflictsGuardService,
                                     PackageHandlerSearchService searchService,
                                     PackageHandlerArtifactoryConfigService configService,
                                     PackageHandlerVcsService vcsService,
                                     PackageHandlerIndexService indexService,
                                     PackageHandlerVirtualTraversalService packageHandlerVirtualTraversalService,
                                     PackageHandlerEventsService packageHandlerEventsService,
                                     PackageHandlerTaskExecutorSupplier taskExecutorSupplier,
                                     PackageHandlerOAuthHandler packageHandlerOAuthHandler,
                                     PackageHandlerMetadataServiceIndexer packageMetadataServiceIndexHandler,
                                     PackageHandlerAnalyticsService packageHandlerAnalyticsService,
                                     PackageHandlerMetadataClient metadataClient,
                                     PackageHandlerSignedUrlService packageHandlerSignedUrlService,
                                     PackageHandlerHeavyQueryCacheService heavyQueryCacheService,
                                     PackageHandlerCurationService curationService,
                                     PackageRateLimitService rateLimitService,
                                     PackageHandlerXrayService xrayService) {
        this.repositoryService = repositoryService;
        this.workQueueService = workQueueService;
        this.confPropsService = confPropsService;
        this.downloadService = downloadService;
        this.uploadService = uploadService;
        this.securityService = securityService;
        this.conflictsGuardService = conflictsGuardService;
        this.searchService = searchService;
        this.configService = configService;
        this.vcsService = vcsService;
        this.indexService = indexService;
        this.packageHandlerVirtualTraversalService = packageHandlerVirtualTraversalService;
        this.packageHandlerEventsService = packageHandlerEventsService;
        this.taskExecutorSupplier = taskExecutorSupplier;
        this.packageHandlerOAuthHandler = packageHandlerOAuthHandler;
        this.packageMetadataServiceIndexHandler = packageMetadataServiceIndexHandler;
        this.packageHandlerAnalyticsService = packageHandlerAnalyticsService;
        this.metadataClient = metadataClient;
        // The parameter named packageHandlerSignedUrlService is stored in signedUrlService and
        // read back by signedUrlService().
        this.signedUrlService = packageHandlerSignedUrlService;
        this.heavyQueryCacheService = heavyQueryCacheService;
        this.curationService = curationService;
        this.rateLimitService = rateLimitService;
        this.xrayService = xrayService;
    }

    @Override
    public PackageHandlerSystemPropsService systemPropsService() {
        return confPropsService;
    }

    @Override
    public PackageHandlerSecurityService securityService() {
        return securityService;
    }

    public PackageHandlerUploadService uploadService() {
        return uploadService;
    }

    @Override
    public PackageHandlerArtifactService downloadService() {
        return downloadService;
    }

    public PackageHandlerSearchService searchService() {
        return searchService;
    }

    public PackageHandlerWorkQueueService workQueueService() {
        return workQueueService;
    }

    public PackageHandlerConflictsGuardService conflictsGuardService() {
        return conflictsGuardService;
    }

    @Override
    public PackageHandlerRepositoryService repositoryService() {
        return  repositoryService;
    }

    public PackageHandlerArtifactoryConfigService configService() {
        return configService;
    }

    public PackageHandlerVcsService vcsService() {
        return vcsService;
    }

    public PackageHandlerIndexService indexService() {
        return indexService;
    }

    public PackageHandlerTaskExecutorSupplier taskExecutorSupplier() {
        return taskExecutorSupplier;
    }

    /**
     * Returns the virtual traversal service the handlers resolve virtual requests through.
     */
    public PackageHandlerVirtualTraversalService virtualTraversal() {
        return packageHandlerVirtualTraversalService;
    }

    public PackageHandlerEventsService eventService() {
        return packageHandlerEventsService;
    }

    public PackageHandlerOAuthHandler oAuthHandler() {
        return packageHandlerOAuthHandler;
    }

    public PackageHandlerMetadataServiceIndexer metadataServiceIndexer() {
        return packageMetadataServiceIndexHandler;
    }

    public PackageHandlerAnalyticsService analyticsService() {
        return packageHandlerAnalyticsService;
    }

    public PackageHandlerMetadataClient metadataClient() {
        return metadataClient;
    }

    public PackageHandlerSignedUrlService signedUrlService() {
        return signedUrlService;
    }

    public PackageHandlerHeavyQueryCacheService phHeavyQueryCacheService() {
        return heavyQueryCacheService;
    }

    public PackageHandlerCurationService curationService() {
        return curationService;
    }

    public PackageRateLimitService rateLimitService() {
        return rateLimitService;
    }

    public PackageHandlerXrayService xrayService() {
        return xrayService;
    }
}
