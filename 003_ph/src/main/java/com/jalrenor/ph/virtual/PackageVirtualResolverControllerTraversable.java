/*
 * Combines BaseResource-based resolution with per-sub-repository traversal into one controller
 * contract.
 */
package com.jalrenor.ph.virtual;

import org.talleto.common.resource.BaseResource;

public interface PackageVirtualResolverControllerTraversable extends PackageVirtualResolverController<BaseResource>, PackageVirtualControllerTraversable {
}
