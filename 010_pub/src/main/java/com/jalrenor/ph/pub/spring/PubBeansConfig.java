/*
 * Spring configuration that wires the pub package type into the shared handler framework. It
 * creates the local, remote and virtual repositories over one PackageHandlerService, a
 * PubSpecification, and a PubResource per request. It returns null for the command sub-resource,
 * both config-change listeners and repository authentication.
 */
package com.jalrenor.ph.pub.spring;

import com.jalrenor.ph.pub.repository.PubLocalRepository;
import com.jalrenor.ph.pub.repository.PubRemoteRepository;
import com.jalrenor.ph.pub.repository.PubRepository;
import com.jalrenor.ph.pub.repository.PubVirtualRepository;
import com.jalrenor.ph.pub.resource.PubResource;
import com.jalrenor.ph.pub.spec.PubSpecification;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class PubBeansConfig extends AbstractPackageHandlerBeansConfig<PubRepository, PubLocalRepository, PubRemoteRepository, PubVirtualRepository, PubResource, PubSpecification> {

    public PubBeansConfig(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    /**
     * Each repository bean gets an explicit pub-prefixed name and its own instance; the three
     * share only the handler service.
     */
    @Override
    @Bean("pubLocalRepository")
    public PubLocalRepository packageLocalRepository() {
        return new PubLocalRepository(getPackageHandlerService());
    }

    @Override
    @Bean("pubRemoteRepository")
    public PubRemoteRepository packageRemoteRepository() {
        return new PubRemoteRepository(getPackageHandlerService());
    }

    @Override
    @Bean("pubVirtualRepository")
    public PubVirtualRepository packageVirtualRepository() {
        return new PubVirtualRepository(getPackageHandlerService());
    }

    @Override
    @Bean("pubSpecification")
    public PubSpecification packageSpecification() {
        // When the PUB type is disabled, this bean method returns null and no specification is
        // created.
        if (isPackageTypeEnabled(PackageType.PUB)) {
            return new PubSpecification(getPackageHandlerService());
        }
        return null;
    }

    /**
     * Prototype scope makes Spring build a new PubResource on every lookup, so each holds the
     * repository, key and request it was asked for. A singleton would keep the first request's
     * values.
     */
    @Override
    @Bean("pub")
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public PubResource packageSubResource(PubRepository packageRepositoryApi, String repoKey, HttpServletRequest request) {
        return new PubResource(packageRepositoryApi, repoKey, request);
    }

    /**
     * Pub supplies no command sub-resource, so this returns null whatever root command is passed.
     */
    @Override
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
    }

    /**
     * No global configuration listener is registered for pub.
     */
    @Override
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    /**
     * No per-repository configuration listener is registered for pub.
     */
    @Override
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        return null;
    }

    /**
     * Pub provides no repository authentication of its own here; the method returns null.
     */
    @Override
    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }

}
