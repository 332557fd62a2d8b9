/*
 * Binds the generic package-handler bean template to the CocoaPods repository, resource and
 * specification types. The template is fed by the `PackageHandlerService` given to the
 * constructor. The local, remote and virtual repositories and the specification are created as
 * named beans. Only the remote repository receives the handler service. The sub-resource bean
 * "cocoapods" has prototype scope, so each lookup builds a fresh `CocoaPodsResource` bound to the
 * repository, key and request supplied at that moment. The command sub-resource, the global and
 * per-repository config listeners and repository authentication are all supplied as null.
 */
package com.jalrenor.ph.spring;

import com.jalrenor.ph.repository.CocoaPodsLocalRepository;
import com.jalrenor.ph.repository.CocoaPodsRemoteRepository;
import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.repository.CocoaPodsVirtualRepository;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CocoaPodsResource;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.spec.CocoaPodsSpecification;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * @Description Cocoapods beans configuration
 */
@Configuration
public class CocoaPodsBeansConfig extends AbstractPackageHandlerBeansConfig<
        CocoaPodsRepository,
        CocoaPodsLocalRepository,
        CocoaPodsRemoteRepository,
        CocoaPodsVirtualRepository,
        CocoaPodsResource,
        CocoaPodsSpecification> {

    /**
     * The service is handed to the superclass and read back through `getPackageHandlerService()`
     * when the remote repository bean is built.
     */
    public CocoaPodsBeansConfig(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    @Bean("cocoLocalRepository")
    @Override
    public CocoaPodsLocalRepository packageLocalRepository() {
        return new CocoaPodsLocalRepository();
    }

    @Bean("cocoRemoteRepository")
    @Override
    public CocoaPodsRemoteRepository packageRemoteRepository() {
        // The remote repository is the only repository given the handler service; the local and
        // virtual ones are built without arguments.
        return new CocoaPodsRemoteRepository(getPackageHandlerService());
    }

    @Bean("cocoaVirtualRepository")
    @Override
    public CocoaPodsVirtualRepository packageVirtualRepository() {
        return new CocoaPodsVirtualRepository();
    }

    @Bean("cocoaSpecification")
    @Override
    public CocoaPodsSpecification packageSpecification() {
        return new CocoaPodsSpecification();
    }

    /**
     * Prototype scope matters because each resource holds one request and repository key; a
     * singleton would share them across calls.
     */
    @Bean("cocoapods")
    @Scope("prototype")
    @Override
    public CocoaPodsResource packageSubResource(CocoaPodsRepository packageRepositoryApi, String repoKey, HttpServletRequest request) {
        return new CocoaPodsResource(packageRepositoryApi, repoKey, request);
    }

    @Override
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
    }

    @Override
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    @Override
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        return null;
    }

    @Override
    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }

}
