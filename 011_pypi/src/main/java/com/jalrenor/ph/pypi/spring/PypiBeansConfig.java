/*
 * Registers the PyPI repository, specification and resource beans under the pypiNew Spring
 * profile, binding the generic handler base class to the PyPI types. Each factory first checks
 * whether the PYPI package type is enabled and returns null if it is not, so anything that uses
 * these beans must tolerate a missing instance. Every object built here shares the one
 * PackageHandlerService given to the constructor. Command sub-resources, config change listeners
 * and repository authentication are not provided for PyPI.
 */
package com.jalrenor.ph.pypi.spring;

import com.jalrenor.ph.pypi.command.remote.index.PypiRemoteIndexCalculator;
import com.jalrenor.ph.pypi.repository.PypiLocalRepository;
import com.jalrenor.ph.pypi.repository.PypiRemoteRepository;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.repository.PypiVirtualRepository;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.pypi.spec.PypiSpecification;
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
@Profile("pypiNew")
public class PypiBeansConfig extends AbstractPackageHandlerBeansConfig<PypiRepository, PypiLocalRepository, PypiRemoteRepository, PypiVirtualRepository, PypiResource, PypiSpecification> {

    /**
     * The service passed here is handed to the base class and read back through
     * getPackageHandlerService by every factory below.
     */
    public PypiBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    @Bean("pypiLocalRepository")
    @Override
    public PypiLocalRepository packageLocalRepository() {
        // For these default singleton beans the check runs once, when the bean is created, so
        // enabling PYPI later does not create the bean.
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiLocalRepository(getPackageHandlerService());
        }
        return null;
    }

    @Bean("pypiRemoteRepository")
    @Override
    public PypiRemoteRepository packageRemoteRepository() {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            // Each remote repository bean gets its own index calculator, built from the same
            // shared service.
            PypiRemoteIndexCalculator remoteIndexCalculator = new PypiRemoteIndexCalculator(getPackageHandlerService());
            return new PypiRemoteRepository(getPackageHandlerService(), remoteIndexCalculator);
        }
        return null;
    }

    @Bean("pypiVirtualRepository")
    @Override
    public PypiVirtualRepository packageVirtualRepository() {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiVirtualRepository(getPackageHandlerService());
        }
        return null;
    }

    @Bean("pypiSpecification")
    @Override
    public PypiSpecification packageSpecification() {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiSpecification(getPackageHandlerService());
        }
        return null;
    }

    /**
     * Prototype scope makes Spring run this factory on every lookup with its repository, repoKey
     * and request arguments. Each call therefore gets a fresh resource bound to that repository
     * and request.
     */
    @Bean("pypi")
    @Scope("prototype")
    @Override
    public PypiResource packageSubResource(PypiRepository pypiRepository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.PYPI)) {
            return new PypiResource(pypiRepository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Returns null, so PyPI supplies no command sub-resource; the listener and authentication
     * factories below also return null.
     */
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
