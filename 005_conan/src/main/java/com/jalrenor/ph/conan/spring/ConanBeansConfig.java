/*
 * Spring configuration, active only under the conanNew profile, that builds the Conan handler's
 * beans: the local, remote and virtual repositories, the specification and a per-request resource.
 * Each of these five factory methods builds its object only when the Conan package type is enabled
 * and returns null otherwise. Each passes in the shared PackageHandlerService held by the base
 * class. The command sub-resource, the config-change listeners and repository authentication have
 * no Conan version.
 */
package com.jalrenor.ph.conan.spring;

import com.jalrenor.ph.conan.repository.ConanLocalRepository;
import com.jalrenor.ph.conan.repository.ConanRemoteRepository;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.repository.ConanVirtualRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.conan.spec.ConanSpecification;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("conanNew")
public class ConanBeansConfig extends AbstractPackageHandlerBeansConfig<ConanRepository,
        ConanLocalRepository,
        ConanRemoteRepository,
        ConanVirtualRepository,
        ConanResource,
        ConanSpecification> {

    /**
     * The injected service is stored by the base class and read back through
     * getPackageHandlerService in each factory method.
     */
    public ConanBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    @Override
    @Bean(name = "conanLocalRepository")
    public ConanLocalRepository packageLocalRepository() {
        // The enabled check runs each time the method is called, so a disabled Conan type leaves
        // this bean null.
        if (isPackageTypeEnabled(PackageType.CONAN))
            return new ConanLocalRepository(getPackageHandlerService());
        return null;
    }

    @Override
    @Bean(name = "conanRemoteRepository")
    public ConanRemoteRepository packageRemoteRepository() {
        if (isPackageTypeEnabled(PackageType.CONAN))
            return new ConanRemoteRepository(getPackageHandlerService());
        return null;
    }

    @Override
    @Bean(name = "conanVirtualRepository")
    public ConanVirtualRepository packageVirtualRepository() {
        if (isPackageTypeEnabled(PackageType.CONAN))
            return new ConanVirtualRepository(getPackageHandlerService());
        return null;
    }

    @Override
    @Bean(name = "conanSpecification")
    public ConanSpecification packageSpecification() {
        if (isPackageTypeEnabled(PackageType.CONAN))
            return new ConanSpecification(getPackageHandlerService());
        return null;
    }

    /**
     * Prototype scope makes Spring build a new ConanResource for each lookup, so each one holds
     * its own repository, repository key and request.
     */
    @Override
    @Bean(name = "conan")
    @Scope("prototype")
    public ConanResource packageSubResource(ConanRepository conanRepository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN))
            return new ConanResource(conanRepository, repoKey, request, getPackageHandlerService());
        return null;
    }

    /**
     * The same null is returned whatever service, command or request is passed.
     */
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
    }

    /**
     * This hook and the two below it return null without checking whether Conan is enabled.
     */
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        return null;
    }

    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }
}
