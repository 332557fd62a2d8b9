/*
 * Acts as a single access point that hands out the package handler's collaborating services, one
 * accessor per service. Callers reach uploads, search, security, version-control downloads, work
 * queues, indexing, curation, rate limiting and the rest through this one object instead of
 * holding each service themselves.
 */
package com.jalrenor.ph.service;

public interface PackageHandlerService {
    PackageHandlerSystemPropsService systemPropsService();

    PackageHandlerSecurityService securityService();

    PackageHandlerUploadService uploadService();

    /**
     * The accessor named downloadService returns the artifact service type; there is no separate
     * download service type.
     */
    PackageHandlerArtifactService downloadService();

    PackageHandlerSearchService searchService();

    PackageHandlerWorkQueueService workQueueService();

    PackageHandlerConflictsGuardService conflictsGuardService();

    PackageHandlerRepositoryService repositoryService();

    PackageHandlerArtifactoryConfigService configService();

    PackageHandlerVcsService vcsService();

    PackageHandlerTaskExecutorSupplier taskExecutorSupplier();

    PackageHandlerVirtualTraversalService virtualTraversal();

    PackageHandlerEventsService eventService();

    PackageHandlerIndexService indexService();

    PackageHandlerOAuthHandler oAuthHandler();

    PackageHandlerMetadataServiceIndexer metadataServiceIndexer();

    PackageHandlerAnalyticsService analyticsService();

    PackageHandlerMetadataClient metadataClient();

    PackageHandlerSignedUrlService signedUrlService();

    PackageHandlerHeavyQueryCacheService phHeavyQueryCacheService();

    PackageHandlerCurationService curationService();

    PackageRateLimitService rateLimitService();

    PackageHandlerXrayService xrayService();
}
