/*
 * Rate-limits calls per API group, either wrapping a response supplier or answering whether one
 * request, or given permits and items, is allowed.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageRateLimiterApiGroups;

import javax.ws.rs.core.Response;

public interface PackageRateLimitService {

    Response withRateLimit(PackageRateLimiterApiGroups apiGroup, PackageResponseSupplier responseSupplier) throws PackageException;

    boolean isAllowed(PackageRateLimiterApiGroups apiGroup);

    boolean isAllowed(PackageRateLimiterApiGroups apiGroup, int permits, int itemsCount);
}
