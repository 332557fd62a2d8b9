/*
 * Registers the handler's implementations of the platform-side listener and adapter interfaces as
 * Spring beans. Most of them take the shared InternalPackageHandlerService built in
 * PackageHandlerBeansConfig. The @Primary ones win type-based injection when another bean of the
 * same interface also exists. The config-change listener and the authentication adapter receive
 * every matching contributor bean through ObjectProvider, so declaring a new contributor bean is
 * enough to include it.
 */
package com.jalrenor.ph.config;

import com.jalrenor.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventListener;
import com.jalrenor.ph.acl.listener.repository.PackageRepositoryEventListener;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageAuthenticationAdapter;
import com.jalrenor.ph.acl.service.PackageRepoIndexCalculatorService;
import com.jalrenor.ph.acl.service.PackageResourceServiceAdapter;
import com.jalrenor.ph.acl.service.PackageSpecificationAdapter;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualResolutionAdapter;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerAuthenticationAdapterImpl;
import com.jalrenor.ph.service.PackageHandlerConfigChangeEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerRepoReindexServiceImpl;
import com.jalrenor.ph.service.PackageHandlerRepositoryEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerResourceAdapterImpl;
import com.jalrenor.ph.service.PackageHandlerSpecificationAdapterImpl;
import com.jalrenor.ph.service.PackageHandlerVirtualServiceImpl;
import com.jalrenor.ph.virtual.VirtualRepoTraversalProvider;

import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class PackageBeansConfig {

    @Bean
    @Primary
    public PackageArtifactEventListener packageArtifactEventListener(InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerArtifactEventListenerImpl(internalPackageHandlerService);
    }

    @Bean
    @Primary
    public PackageConfigChangedEventListener packageConfigChangedEventListener(
        ObjectProvider<PackageGlobalConfigChangedListener> packageGlobalConfigChangedListenerSet,
        ObjectProvider<PackageRepoConfigChangedListener> packageRepoConfigChangedListenersSet, InternalPackageHandlerService packageHandlerService) {
        // orderedStream sorts the contributor beans by @Order or Ordered, but Collectors.toSet
        // does not keep that order and collapses equal entries. With no contributor beans, each
        // set is empty, not null.
        return new PackageHandlerConfigChangeEventListenerImpl(packageGlobalConfigChangedListenerSet.orderedStream().collect(Collectors.toSet()),
                packageRepoConfigChangedListenersSet.orderedStream().collect(Collectors.toSet()), packageHandlerService);
    }


    /**
     * The bean is named repoImportEventListener, after the method, though its type is
     * PackageRepositoryEventListener; a by-name lookup must use that name.
     */
    @Bean
    @Primary
    public PackageRepositoryEventListener repoImportEventListener(InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerRepositoryEventListenerImpl(internalPackageHandlerService);
    }

    @Bean
    public PackageSpecificationAdapter packageSpecificationAdapter(InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerSpecificationAdapterImpl(internalPackageHandlerService);
    }

    /**
     * Takes the container's BeanFactory instead of specific beans, so this method adds no other
     * bean to its own creation order.
     */
    @Bean
    public PackageResourceServiceAdapter packageResourceServiceAdapter(BeanFactory beanFactory) {
        return new PackageHandlerResourceAdapterImpl(beanFactory);
    }

    @Bean
    public PackageAuthenticationAdapter packageAuthenticationAdapter(ObjectProvider<PackageRepositoryAuthentication> packageRepositoryAuthentications) {
        // Unlike the sets above, this keeps the orderedStream order; Stream.toList gives an
        // unmodifiable list, empty when no PackageRepositoryAuthentication bean exists.
        return new PackageHandlerAuthenticationAdapterImpl(packageRepositoryAuthentications.orderedStream().toList());
    }

    @Bean
    public PackageRepoIndexCalculatorService packageRepoIndexCalculatorService(InternalPackageHandlerService internalPackageHandlerService) {
        return new PackageHandlerRepoReindexServiceImpl(internalPackageHandlerService);
    }


    @Bean
    @Primary
    public PackageVirtualResolutionAdapter packageVirtualAdapter(InternalPackageHandlerService internalPackageHandlerService,
                                                                 PackageArtifactService downloadService, VirtualRepoTraversalProvider virtualRepoTraversalProvider) {
        return new PackageHandlerVirtualServiceImpl(internalPackageHandlerService, downloadService, virtualRepoTraversalProvider);
    }

}
