/*
 * Registers the Alpine repository beans with Spring when the "alpineNew" profile is active. Each
 * repository, specification and resource factory checks whether the Alpine package type is enabled
 * and returns null otherwise. The resource bean is prototype scoped, so every lookup builds a new
 * AlpineResource for the given repository, key and request. The repo-config listener is created
 * without that check. The command sub-resource, global config listener and repository
 * authentication hooks all return null, so Alpine provides none of them.
 */
package com.jalrenor.ph.alpine.spring;

import com.jalrenor.ph.alpine.repository.AlpineLocalRepository;
import com.jalrenor.ph.alpine.repository.AlpineRemoteRepository;
import com.jalrenor.ph.alpine.repository.AlpineRepository;
import com.jalrenor.ph.alpine.repository.AlpineVirtualRepository;
import com.jalrenor.ph.alpine.resource.AlpineResource;
import com.jalrenor.ph.alpine.spec.AlpineRepoConfigChangedListener;
import com.jalrenor.ph.alpine.spec.AlpineSpecification;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

/**
 * None of these beans exist unless the "alpineNew" Spring profile is active.
 */
@Configuration
@Profile("alpineNew")
public class AlpineBeansConfig extends AbstractPackageHandlerBeansConfig<AlpineRepository,
        AlpineLocalRepository, AlpineRemoteRepository, AlpineVirtualRepository,
        AlpineResource, AlpineSpecification> {

    public AlpineBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    @Override
    @Bean("alpineLocalRepository")
    public AlpineLocalRepository packageLocalRepository() {
        // When Alpine is disabled the bean method returns null instead of building a repository;
        // the other factories below follow the same rule.
        if (isPackageTypeEnabled(PackageType.ALPINE)) {
            return new AlpineLocalRepository(getPackageHandlerService());
        }
        return null;
    }

    @Override
    @Bean("alpineRemoteRepository")
    public AlpineRemoteRepository packageRemoteRepository() {
        if (isPackageTypeEnabled(PackageType.ALPINE)) {
            return new AlpineRemoteRepository(getPackageHandlerService());
        }
        return null;
    }

    @Override
    @Bean("alpineVirtualRepository")
    public AlpineVirtualRepository packageVirtualRepository() {
        if (isPackageTypeEnabled(PackageType.ALPINE)) {
            return new AlpineVirtualRepository(getPackageHandlerService());
        }
        return null;
    }

    @Override
    @Bean("alpineSpecification")
    public AlpineSpecification packageSpecification() {
        if (isPackageTypeEnabled(PackageType.ALPINE)) {
            return new AlpineSpecification(getPackageHandlerService());
        }
        return null;
    }

    @Override
    @Bean("alpine")
    @Scope(BeanDefinition.SCOPE_PROTOTYPE)
    public AlpineResource packageSubResource(AlpineRepository alpineRepository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.ALPINE)) {
            return new AlpineResource(alpineRepository, repoKey, request);
        }
        return null;
    }

    @Override
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        // Alpine defines no command endpoints, so this hook always yields null.
        return null;
    }

    @Override
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        // No global configuration changes are handled for Alpine.
        return null;
    }

    @Override
    @Bean("alpineRepoConfigChangedListener")
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        // Unlike the beans above, this listener is built even when Alpine is disabled.
        return new AlpineRepoConfigChangedListener(getPackageHandlerService());
    }

    @Override
    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        // Alpine adds no repository-specific authentication.
        return null;
    }
}
