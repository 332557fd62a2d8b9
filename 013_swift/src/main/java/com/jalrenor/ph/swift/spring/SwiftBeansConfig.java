/*
 * Supplies the Spring beans that the shared package-handler base configuration asks for, binding
 * it to the Swift repository, resource and specification types. The local, remote and virtual
 * repository beans are each built around the package-handler service given to the constructor, and
 * the specification bean takes no arguments. The sub-resource is created per lookup from a
 * repository, repo key and servlet request. The command sub-resource, both config-change listeners
 * and repository authentication are answered with null.
 */
package com.jalrenor.ph.swift.spring;

import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.repository.SwiftLocalRepository;
import com.jalrenor.ph.swift.repository.SwiftRemoteRepository;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.repository.SwiftVirtualRepository;
import com.jalrenor.ph.swift.resource.SwiftResource;
import com.jalrenor.ph.swift.spec.SwiftSpecification;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SwiftBeansConfig
        extends AbstractPackageHandlerBeansConfig<SwiftRepository, SwiftLocalRepository, SwiftRemoteRepository, SwiftVirtualRepository, SwiftResource, SwiftSpecification> {

    public SwiftBeansConfig(PackageHandlerService packageHandlerService) {
        // Hands the service to the base class, whose getPackageHandlerService then supplies it to
        // each repository bean below.
        super(packageHandlerService);
    }

    @Override
    @Bean("swiftLocalRepository")
    public SwiftLocalRepository packageLocalRepository() {
        return new SwiftLocalRepository(getPackageHandlerService());
    }

    @Override
    @Bean("swiftRemoteRepository")
    public SwiftRemoteRepository packageRemoteRepository() {
        return new SwiftRemoteRepository(getPackageHandlerService());
    }

    @Override
    @Bean("swiftVirtualRepository")
    public SwiftVirtualRepository packageVirtualRepository() {
        return new SwiftVirtualRepository(getPackageHandlerService());
    }

    @Override
    @Bean("swiftSpecification")
    public SwiftSpecification packageSpecification() {
        return new SwiftSpecification();
    }

    /**
     * Prototype scope gives each lookup a new SwiftResource, since every instance is bound to one
     * repo key and one request. The three arguments come from the caller that asks for the bean by
     * the name swift.
     */
    @Override
    @Bean("swift")
    @Scope("prototype")
    public SwiftResource packageSubResource(SwiftRepository packageRepositoryApi, String repoKey, HttpServletRequest request) {
        return new SwiftResource(packageRepositoryApi, repoKey, request);
    }

    @Override
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(
            PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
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
