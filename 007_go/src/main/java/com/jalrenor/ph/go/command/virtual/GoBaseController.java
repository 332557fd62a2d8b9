/*
 * Base for Go virtual-repository controllers: it implements PackageVirtualApiResolver and holds
 * the helper that GoLatestController uses to reject projects whose external links are not allowed.
 */
package com.jalrenor.ph.go.command.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;

public class GoBaseController implements PackageVirtualApiResolver {

    protected final GoExternalDependenciesHelper goExternalDependenciesHelper;

    public GoBaseController(GoExternalDependenciesHelper goExternalDependenciesHelper) {
        this.goExternalDependenciesHelper = goExternalDependenciesHelper;
    }

}
