/*
 * Builds the package handler's service layer. Most beans take one platform service from the
 * acl.service package and pass it to a PackageHandler*Impl, and composite beans then combine those
 * results. PackageHandlerService gathers them all plus PackageRateLimitService, and
 * PackageJobController is built from it. VirtualRepoTraversalProvider is consumed by the virtual
 * resolution adapter in PackageBeansConfig. InternalPackageHandlerService and the events service
 * are injected with @Lazy where used, so their dependents can be created before them.
 */
package com.jalrenor.ph.config;

import com.jalrenor.ph.acl.service.PackageAnalyticsService;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageArtifactoryConfigService;
import com.jalrenor.ph.acl.service.PackageCurationService;
import com.jalrenor.ph.acl.service.PackageEventService;
import com.jalrenor.ph.acl.service.PackageHeavyQueryCacheService;
import com.jalrenor.ph.acl.service.PackageJobController;
import com.jalrenor.ph.acl.service.PackageMetadataClient;
import com.jalrenor.ph.acl.service.PackageMetadataServiceIndexHandler;
import com.jalrenor.ph.acl.service.PackageOAuthHandler;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageSearchArtifactService;
import com.jalrenor.ph.acl.service.PackageSecurityService;
import com.jalrenor.ph.acl.service.PackageSignedUrlService;
import com.jalrenor.ph.acl.service.PackageTaskExecutorSupplier;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.service.PackageXrayService;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.service.InternalPackageHandlerServiceImpl;
import com.jalrenor.ph.service.PackageHandlerAnalyticsService;
import com.jalrenor.ph.service.PackageHandlerAnalyticsServiceImpl;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactServiceImpl;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigServiceImpl;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardServiceImpl;
import com.jalrenor.ph.service.PackageHandlerCurationService;
import com.jalrenor.ph.service.PackageHandlerCurationServiceImpl;
import com.jalrenor.ph.service.PackageHandlerEventsService;
import com.jalrenor.ph.service.PackageHandlerEventsServiceImpl;
import com.jalrenor.ph.service.PackageHandlerHeavyQueryCacheService;
import com.jalrenor.ph.service.PackageHandlerHeavyQueryCacheServiceImpl;
import com.jalrenor.ph.service.PackageHandlerIndexService;
import com.jalrenor.ph.service.PackageHandlerIndexServiceImpl;
import com.jalrenor.ph.service.PackageHandlerJobControllerImpl;
import com.jalrenor.ph.service.PackageHandlerMetadataClient;
import com.jalrenor.ph.service.PackageHandlerMetadataClientImpl;
import com.jalrenor.ph.service.PackageHandlerMetadataServiceIndexer;
import com.jalrenor.ph.service.PackageHandlerMetadataServiceIndexerImpl;
import com.jalrenor.ph.service.PackageHandlerOAuthHandler;
import com.jalrenor.ph.service.PackageHandlerOAuthHandlerImpl;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerRepositoryServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSearchServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerSecurityServiceImpl;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSignedUrlService;
import com.jalrenor.ph.service.PackageHandlerSignedUrlServiceImpl;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsServiceImpl;
import com.jalrenor.ph.service.PackageHandlerTaskExecutorSupplier;
import com.jalrenor.ph.service.PackageHandlerTaskExecutorSupplierImpl;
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
import com.jalrenor.ph.virtual.VirtualRepoTraversalProvider;
import com.jalrenor.ph.virtual.VirtualRepoTraversalProviderImpl;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;
import org.talleto.workqueue.AsyncWorkQueueService;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class PackageHandlerBeansConfig {


    @Bean
    public InternalPackageHandlerService internalPackageHandlerService(List<PackageLocalRepository> localRepositories,
                                                                       List<PackageRemoteRepository> remoteRepositories,
                                                                       List<PackageVirtualRepository> virtualRepositories,
                                                                       List<PackageSpecification> indexCheckers,
                                                                       PackageRepoService repoService
    ) {
        // This bean is the target of the @Lazy parameters below, which receive a proxy instead;
        // the first method call on such a proxy, even from a constructor, resolves this bean at
        // that moment.
        return new InternalPackageHandlerServiceImpl(localRepositories, remoteRepositories, virtualRepositories, indexCheckers, repoService);
    }

    /**
     * Registered as packageHandlerRepoDescriptorServiceService, the method name; the vcs service
     * and PackageHandlerService receive it by type, the latter as repoDescriptorService.
     */
    @Bean
    public PackageHandlerArtifactoryConfigService packageHandlerRepoDescriptorServiceService(PackageArtifactoryConfigService descriptorService) {
        return new PackageHandlerArtifactoryConfigServiceImpl(descriptorService);
    }

    @Bean
    public PackageHandlerUploadService packageHandlerUploadService(PackageUploadService uploadService,
                                                                   PackageRepoService repositoryService,
                                                                   @Lazy InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerUploadServiceImpl(uploadService, repositoryService, internalPackageHandlerService);
    }

    /**
     * Registered as packageHandlerConfPropsService, the method name; the same ConfProps bean is
     * also passed directly to the conflicts guard, the virtual traversal service and the traversal
     * provider.
     */
    @Bean
    public PackageHandlerSystemPropsService packageHandlerConfPropsService(ConfProps confProps) {
        return new PackageHandlerSystemPropsServiceImpl(confProps);
    }

    /**
     * Named packageHandlerDownloadService after the method, though it takes
     * PackageArtifactService; parameters below often call this bean downloadService.
     */
    @Bean
    public PackageHandlerArtifactService packageHandlerDownloadService(PackageArtifactService downloadService) {
        return new PackageHandlerArtifactServiceImpl(downloadService);
    }

    /**
     * PackageHandlerService and VirtualRepoTraversalProvider both receive this one work queue
     * bean.
     */
    @Bean
    public PackageHandlerWorkQueueService packageHandlerWorkQueueService(AsyncWorkQueueService workQueueService) {
        return new PackageHandlerWorkQueueServiceImpl(workQueueService);
    }

    /**
     * Depends only on platform services, so it has no creation link to the handler's other beans;
     * the vcs, index and PackageHandlerService beans receive it.
     */
    @Bean
    public PackageHandlerSecurityService packageHandlerSecurityService(PackageSecurityService securityService
        , PackageRepoService repoService) {
        return new PackageHandlerSecurityServiceImpl(securityService, repoService);
    }


    /**
     * Spring uses the String type argument when choosing the ConflictsGuardProvider bean. The
     * guard built here is reused by virtual traversal, curation, the traversal provider and
     * PackageHandlerService.
     */
    @Bean
    public PackageHandlerConflictsGuardService packageHandlerConflictsGuardService(ConflictsGuardProvider<String> conflictsGuardProvider, ConfProps confProps) {
        return new PackageHandlerConflictsGuardServiceImpl(conflictsGuardProvider, confProps);
    }

    /**
     * Takes the internal service lazily, as upload does; the index service and
     * PackageHandlerService both depend on it.
     */
    @Bean
    public PackageHandlerRepositoryService packageHandlerRepositoryService(PackageRepoService repoService,
                                                                           @Lazy InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerRepositoryServiceImpl(repoService, internalPackageHandlerService);
    }


    @Bean
    public PackageHandlerSearchService packageHandlerSearchService(PackageSearchArtifactService packageSearchArtifactService) {
        return new PackageHandlerSearchServiceImpl(packageSearchArtifactService);
    }

    /**
     * Mixes platform services with the handler's own config, upload and security beans, so those
     * three are created before this one.
     */
    @Bean
    public PackageHandlerVcsService packageHandlerVcsService(PackageArtifactService artifactService, PackageRepoService repoService, PackageHandlerArtifactoryConfigService configService,
                                                             PackageHandlerUploadService uploadService, PackageHandlerSecurityService securityService) {
        return new PackageHandlerVcsServiceImpl(artifactService, repoService, configService, uploadService, securityService);
    }

    /**
     * Shares repo, artifact, upload, conflicts guard, ConfProps and the thread-local repository
     * items cache with virtualRepoTraversalProvider below. It also takes the internal service
     * lazily, where the provider instead takes a meter registry and the work queue.
     */
    @Bean
    public PackageHandlerVirtualTraversalService packageHandlerVirtualTraversalService(PackageRepoService repoService, PackageArtifactService packageArtifactService,
                                                                              PackageUploadService uploadService, PackageHandlerConflictsGuardService conflictsGuardService,
                                                                              ConfProps confProps, @Lazy InternalPackageHandlerService internalPackageHandlerService,
                                                                              ReposItemsThreadLocalCache reposItemsThreadLocalCache) {
        return new PackageHandlerVirtualTraversalServiceImpl(repoService, packageArtifactService, uploadService, conflictsGuardService,
                confProps, internalPackageHandlerService, reposItemsThreadLocalCache);
    }

    @Bean
    public PackageHandlerEventsService packageHandlerEventsService(PackageEventService packageEventService) {
        return new PackageHandlerEventsServiceImpl(packageEventService);
    }

    /**
     * Only PackageHandlerService consumes this executor supplier in this class.
     */
    @Bean
    public PackageHandlerTaskExecutorSupplier packageHandlerTaskExecutorSupplier(PackageTaskExecutorSupplier taskExecutorSupplier) {
        return new PackageHandlerTaskExecutorSupplierImpl(taskExecutorSupplier);
    }

    /**
     * Built only from handler beans (artifact, upload, repository and security), not platform
     * services, so it is created after all four of them.
     */
    @Bean
    public PackageHandlerIndexService packageHandlerIndexService(PackageHandlerArtifactService downloadService, PackageHandlerUploadService uploadService,
                                                                 PackageHandlerRepositoryService repositoryService, PackageHandlerSecurityService securityService) {

        return new PackageHandlerIndexServiceImpl(downloadService, uploadService, repositoryService, securityService);
    }

    @Bean
    PackageHandlerOAuthHandler packageHandlerOAuthHandler(PackageOAuthHandler packageOAuthHandler) {
        return new PackageHandlerOAuthHandlerImpl(packageOAuthHandler);
    }

    /**
     * Registered as packageHandlerEventInterceptors, the method name, though it provides a
     * PackageHandlerMetadataServiceIndexer; PackageHandlerService receives it as
     * packageMetadataServiceIndexHandler.
     */
    @Bean
    PackageHandlerMetadataServiceIndexer packageHandlerEventInterceptors(PackageMetadataServiceIndexHandler packageMetadataServiceIndexHandler) {
        return new PackageHandlerMetadataServiceIndexerImpl(packageMetadataServiceIndexHandler);
    }

    @Bean
    PackageHandlerAnalyticsService packageHandlerAnalyticsService(PackageAnalyticsService packageAnalyticsService) {
        return new PackageHandlerAnalyticsServiceImpl(packageAnalyticsService);
    }

    @Bean
    public PackageHandlerMetadataClient packageHandlerMetadataClient(PackageMetadataClient packageMetadataClient) {
        return new PackageHandlerMetadataClientImpl(packageMetadataClient);
    }

    @Bean
    public PackageHandlerSignedUrlService packageHandlerSignedUrlService(PackageSignedUrlService packageSignedUrlService) {
        return new PackageHandlerSignedUrlServiceImpl(packageSignedUrlService);
    }

    @Bean
    public PackageHandlerHeavyQueryCacheService packageHandlerHeavyQueryCacheService(PackageHeavyQueryCacheService packageHeavyQueryCacheService) {
        return new PackageHandlerHeavyQueryCacheServiceImpl(packageHeavyQueryCacheService);
    }
    /**
     * Takes the fully assembled PackageHandlerService plus the BeanFactory, so it is created after
     * every service PackageHandlerService depends on.
     */
    @Bean
    public PackageJobController packageJobController(PackageHandlerService packageHandlerService, BeanFactory beanFactory) {
        return new PackageHandlerJobControllerImpl(packageHandlerService, beanFactory);
    }

    /**
     * Takes platform curation, artifact, upload and repository services directly, alongside the
     * handler's conflicts guard and system properties beans.
     */
    @Bean
    public PackageHandlerCurationService packageHandlerCurationService(PackageCurationService packageCurationService, PackageArtifactService packageArtifactService,
                                                                       PackageUploadService packageUploadService, PackageHandlerConflictsGuardService conflictsGuardService,
                                                                       PackageHandlerSystemPropsService propsService, PackageRepoService repoService) {
        return new PackageHandlerCurationServiceImpl(packageCurationService, packageArtifactService, packageUploadService, conflictsGuardService, propsService, repoService);
    }

    /**
     * Takes an ObjectProvider instead of PackageXrayService itself, so startup does not fail when
     * no such bean is defined.
     */
    @Bean
    public PackageHandlerXrayService packageHandlerXrayService(ObjectProvider<PackageXrayService> xrayServiceProvider) {
        // getIfAvailable calls the supplier only when no PackageXrayService bean exists. The
        // anonymous class overrides nothing, which compiles only because the interface has no
        // abstract methods, so the fallback runs the interface's default methods. If several
        // candidates exist and none is primary, getIfAvailable throws instead of falling back.
        PackageXrayService xrayService = xrayServiceProvider.getIfAvailable(() -> {
            return new PackageXrayService() {
            };
        });
        return new PackageHandlerXrayServiceImpl(xrayService);
    }


    @Bean
    public PackageHandlerService packageHandlerService(PackageHandlerRepositoryService repositoryService,
                                                       PackageHandlerWorkQueueService workQueueService,
                                                       PackageHandlerSystemPropsService confPropsService,
                                                       PackageHandlerArtifactService downloadService,
                                                       PackageHandlerUploadService uploadService,
                                                       PackageHandlerSecurityService securityService,
                                                       PackageHandlerConflictsGuardService conflictsGuardService,
                                                       PackageHandlerSearchService searchService,
                                                       PackageHandlerArtifactoryConfigService repoDescriptorService,
                                                       PackageHandlerVcsService vcsService,
                                                       PackageHandlerIndexService indexService,
                                                       PackageHandlerVirtualTraversalService packageHandlerVirtualTraversalService,
                                                       @Lazy PackageHandlerEventsService packageHandlerEventsService,
                                                       PackageHandlerTaskExecutorSupplier taskExecutorSupplier,
                                                       PackageHandlerOAuthHandler packageHandlerOAuthHandler,
                                                       PackageHandlerMetadataServiceIndexer packageMetadataServiceIndexHandler,
                                                       PackageHandlerAnalyticsService packageHandlerAnalyticsService,
                                                       PackageHandlerMetadataClient metadataClient,
                                                       PackageHandlerSignedUrlService signedUrlService,
                                                       PackageHandlerHeavyQueryCacheService heavyQueryCacheService,
                                                       PackageHandlerCurationService curationService,
                                                       PackageRateLimitService rateLimitService,
                                                       PackageHandlerXrayService xrayService) {
        // Arguments follow the constructor's parameter order; all 23 types differ, so a
        // misordering fails to compile instead of swapping services.
        return new PackageHandlerServiceImpl(repositoryService, workQueueService, confPropsService, downloadService,
                uploadService, securityService, conflictsGuardService, searchService, repoDescriptorService, vcsService,
                indexService, packageHandlerVirtualTraversalService, packageHandlerEventsService, taskExecutorSupplier,
                packageHandlerOAuthHandler, packageMetadataServiceIndexHandler, packageHandlerAnalyticsService,
                metadataClient, signedUrlService, heavyQueryCacheService, curationService, rateLimitService, xrayService);
    }

    @Bean
    public VirtualRepoTraversalProvider virtualRepoTraversalProvider(PackageRepoService repoService, PackageArtifactService downloadService,
                                                                     PackageUploadService uploadService, PackageHandlerConflictsGuardService conflictsGuardService,
                                                                     ConfProps confProps, ReposItemsThreadLocalCache reposItemsThreadLocalCache,
                                                                     MeterRegistry meterRegistry, PackageHandlerWorkQueueService workQueueService) {

        return new VirtualRepoTraversalProviderImpl(repoService, downloadService, uploadService, conflictsGuardService,
                confProps, reposItemsThreadLocalCache, meterRegistry, workQueueService);
    }
}
