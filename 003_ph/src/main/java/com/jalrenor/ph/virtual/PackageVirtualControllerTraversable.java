package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import org.talleto.common.resource.BaseResource;

// Members specific to traversing the sub-repositories of a virtual repository
public interface PackageVirtualControllerTraversable extends PackageVirtualController {

    BaseResource getResourceFromRepo(PackageRequestContext requestContext, PackageRepo realRepo);
}
