/*
 * Spring configuration that builds the Go package handler beans: a local, remote and virtual
 * repository, the resource and the specification, each constructed from the PackageHandlerService
 * passed to the constructor. The type parameters tie these Go types to the generic base
 * configuration, whose abstract methods the annotated methods override. The resource bean is
 * prototype scoped, so each lookup supplies its own repository, repo key and request. The
 * listener, authentication and command methods return null and carry no @Bean annotation, so
 * Spring registers no bean from them.
 */
package com.jalrenor.ph.go.spring;

import com.jalrenor.ph.go.repository.GoLocalRepository;
import com.jalrenor.ph.go.repository.GoRemoteRepository;
import com.jalrenor.ph.go.repository.GoRepository;
import com.jalrenor.ph.go.repository.GoVirtualRepository;
import com.jalrenor.ph.go.resource.GoResource;
import com.jalrenor.ph.go.spec.GoSpecification;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class GoBeansConfig extends AbstractPackageHandlerBeansConfig<
        GoRepository,
        GoLocalRepository,
        GoRemoteRepository,
        GoVirtualRepository,
        GoResource,
        GoSpecification
        > {

    public GoBeansConfig(PackageHandlerService packageHandlerService) {
        // Hands the service to the base class; every bean method below reads it back through
        // getPackageHandlerService() to build its bean.
        super(packageHandlerService);
    }

    /**
     * The explicit name is the key of this bean in the Spring context; without it Spring would use
     * the method name packageLocalRepository.
     */
    @Bean(value = "goLocalRepository")
    @Override
    public GoLocalRepository packageLocalRepository() {
        return new GoLocalRepository(getPackageHandlerService());
    }

    @Bean(value = "goRemoteRepository")
    @Override
    public GoRemoteRepository packageRemoteRepository() {
        return new GoRemoteRepository(getPackageHandlerService());
    }

    @Bean(value = "goVirtualRepository")
    @Override
    public GoVirtualRepository packageVirtualRepository() {
        return new GoVirtualRepository(getPackageHandlerService());
    }

    /**
     * Prototype scope makes Spring create a new GoResource on each lookup, using the repository,
     * repo key and request given at lookup time instead of sharing one instance.
     */
    @Bean(value = "go")
    @Override
    @Scope(value = "prototype")
    public GoResource packageSubResource(GoRepository repository, String repoKey, HttpServletRequest request) {
        return new GoResource(repository, repoKey, request, getPackageHandlerService());
    }

    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        return null;
    }

    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }

    /**
     * GoSpecification takes the download service from the handler service in its constructor and
     * uses it to load artifacts for the UI view.
     */
    @Override
    @Bean(value = "goSpecification")
    public GoSpecification packageSpecification() {
        return new GoSpecification(getPackageHandlerService());
    }

    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService,
                                                                                        String rootCommand, HttpServletRequest request) {
        return null; // Not implemented
    }
}
