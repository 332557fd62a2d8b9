/*
 * Spring configuration that plugs CRAN into the generic package handler. The local, remote and
 * virtual repositories and the specification are registered as named beans, each built from the
 * PackageHandlerService held by the superclass. The CranResource bean is prototype-scoped, so each
 * lookup builds a new resource bound to its own repository, key and request. The config listeners,
 * the authentication and the command sub-resource are implemented here as null returns.
 */
package com.jalrenor.ph.cran.spring;

import com.jalrenor.ph.cran.CranSpecification;
import com.jalrenor.ph.cran.repository.CranLocalRepository;
import com.jalrenor.ph.cran.repository.CranRemoteRepository;
import com.jalrenor.ph.cran.repository.CranRepository;
import com.jalrenor.ph.cran.repository.CranVirtualRepository;
import com.jalrenor.ph.cran.resource.CranResource;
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
public class CranBeansConfig extends AbstractPackageHandlerBeansConfig<CranRepository,
        CranLocalRepository, CranRemoteRepository, CranVirtualRepository,
        CranResource, CranSpecification> {

    public CranBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    @Override
    @Bean(value = "cranLocalRepository")
    public CranLocalRepository packageLocalRepository() {
        // All three repository beans share the same PackageHandlerService passed to the
        // constructor.
        return new CranLocalRepository(getPackageHandlerService());
    }

    @Override
    @Bean(value = "cranRemoteRepository")
    public CranRemoteRepository packageRemoteRepository() {
        return new CranRemoteRepository(getPackageHandlerService());
    }

    @Override
    @Bean(value = "cranVirtualRepository")
    public CranVirtualRepository packageVirtualRepository() {
        return new CranVirtualRepository(getPackageHandlerService());
    }

    @Override
    @Bean(value = "cran")
    @Scope(value = "prototype")
    public CranResource packageSubResource(CranRepository cranRepository,
                                           String repoKey, HttpServletRequest request) {
        return new CranResource(cranRepository, repoKey, request);
    }

    @Override
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        // No global config listener is provided for CRAN, so this returns null.
        return null;
    }

    @Override
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        // No per-repository config listener either; null is returned.
        return null;
    }

    @Override
    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        // No CRAN-specific repository authentication is provided; null is returned.
        return null;
    }

    @Override
    @Bean("cranSpecification")
    public CranSpecification packageSpecification() {
        return new CranSpecification(getPackageHandlerService());
    }

    @Override
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
    }
}
