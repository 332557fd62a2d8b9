/*
 * Supplies, for one package type, the factories that build its local, remote and virtual
 * repository objects, its specification and its request-bound sub-resource. The six type
 * parameters keep these results consistent with each other. Subclasses must implement the five
 * abstract factories, while the command endpoint, the two config-change listeners and the
 * authentication hook return null unless overridden. The single PackageHandlerService held here
 * also feeds isPackageTypeEnabled, which reads system properties to decide whether the type is
 * switched on.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.resource.PackageSubResource;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.talleto.common.repo.PackageType;

/**
 * Lombok generates getPackageHandlerService(), which isPackageTypeEnabled uses to reach the system
 * properties.
 */
@Getter
public abstract class AbstractPackageHandlerBeansConfig<
        PRA extends PackageRepository,
        PLR extends PackageLocalRepository,
        PRR extends PackageRemoteRepository,
        PVR extends PackageVirtualRepository,
        PSR extends PackageSubResource<PRA>,
        PS extends PackageSpecification> {

    private final PackageHandlerService packageHandlerService;

    protected AbstractPackageHandlerBeansConfig(
            PackageHandlerService packageHandlerService
    ) {
        this.packageHandlerService = packageHandlerService;
    }

    public abstract PLR packageLocalRepository();

    public abstract PRR packageRemoteRepository();

    public abstract PVR packageVirtualRepository();

    public abstract PS packageSpecification();

    /**
     * PSR is bounded by PackageSubResource<PRA>, so the endpoint built here is typed for the same
     * repository type it receives.
     */
    public abstract PSR packageSubResource(PRA packageRepository, String repoKey, HttpServletRequest request);

    /**
     * Returns null unless a subclass overrides it, so callers must allow for null. The service
     * argument is separate from the stored field.
     */
    public CommandSubResource<? extends PackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        return null;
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
     * Checks whether the package type is enabled, either by being listed in the supported packages system property
     * or by its own enabling system property.
     * @param packageType - The package type to check whether it enabled or not
     * @return "true" if the package type is enabled. Else, return "false"
     */
    protected boolean isPackageTypeEnabled(PackageType packageType) {
        PackageHandlerSystemPropsService systemPropsService = this.getPackageHandlerService().systemPropsService();
        List<String> supportedPackages = systemPropsService.getList("package.handler.supported.packages", new ArrayList<>());
        String propertyPrefix = "package.handler." + packageType.name().toLowerCase();
        // Being listed wins first, and the boolean property is then never read. For a constant
        // named ABC, the list must hold exactly "ABC", because String equality is case-sensitive.
        // Otherwise package.handler.abc decides, and it is false when absent.
        return supportedPackages.contains(packageType.name()) || systemPropsService.getBooleanValue(propertyPrefix, false);
    }
}
