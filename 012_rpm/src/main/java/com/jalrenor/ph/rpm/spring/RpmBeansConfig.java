/*
 * Spring configuration, active only under the rpmNew profile, that wires the YUM handlers into the
 * generic framework through AbstractPackageHandlerBeansConfig. Every bean method checks whether
 * the YUM package type is enabled and returns null if it is not. When enabled, the beans are the
 * local, remote and virtual repository handlers, the specification, the per-request sub-resource
 * and the config listener. The remote handler and the listener receive the package handler
 * service. No command sub-resource, global config listener or repository authentication is
 * supplied; those methods return null.
 */
package com.jalrenor.ph.rpm.spring;

import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.rpm.repository.RpmLocalRepository;
import com.jalrenor.ph.rpm.repository.RpmRemoteRepository;
import com.jalrenor.ph.rpm.repository.RpmRepository;
import com.jalrenor.ph.rpm.repository.RpmVirtualRepository;
import com.jalrenor.ph.rpm.resource.RpmResource;
import com.jalrenor.ph.rpm.spec.RpmRepoConfigChangedListener;
import com.jalrenor.ph.rpm.spec.RpmSpecification;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Profile("rpmNew")
@Configuration
public class RpmBeansConfig
    extends
        AbstractPackageHandlerBeansConfig<
                RpmRepository, RpmLocalRepository, RpmRemoteRepository, RpmVirtualRepository, RpmResource, RpmSpecification> {

    public RpmBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    @Override
    @Bean("RpmLocalRepository")
    public RpmLocalRepository packageLocalRepository() {
        // isPackageTypeEnabled comes from the base class. The same check guards each bean method
        // below, so a disabled YUM type yields null beans rather than handlers.
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmLocalRepository();
        } else {
            return null;
        }
    }

    @Override
    @Bean("RpmRemoteRepository")
    public RpmRemoteRepository packageRemoteRepository() {
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmRemoteRepository(getPackageHandlerService());
        } else {
            return null;
        }
    }

    @Override
    @Bean("RpmVirtualRepository")
    public RpmVirtualRepository packageVirtualRepository() {
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmVirtualRepository();
        } else {
            return null;
        }
    }

    @Override
    @Bean("RpmSpecification")
    public RpmSpecification packageSpecification() {
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmSpecification();
        } else {
            return null;
        }
    }

    /**
     * Prototype scope makes each lookup of the "yum" bean build a new RpmResource. The repository,
     * key and request are supplied as arguments at lookup time.
     */
    @Override
    @Bean("yum")
    @Scope("prototype")
    public RpmResource packageSubResource(RpmRepository RpmRepository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmResource(RpmRepository, repoKey, request);
        } else {
            return null;
        }
    }

    /**
     * YUM offers no command sub-resource; null is returned whatever arguments are given.
     */
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(
            PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
    }

    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    /**
     * Unlike the global listener and authentication methods, this one is a named bean and returns
     * a real listener when YUM is enabled.
     */
    @Bean("RpmRepoConfigChangedListener")
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        if (isPackageTypeEnabled(PackageType.YUM)) {
            return new RpmRepoConfigChangedListener(getPackageHandlerService());
        } else {
            return null;
        }
    }

    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }
}
