/*
 * Runtime-retained method annotation naming the PackageRateLimiterApiGroups group a method belongs
 * to, readable by reflection at runtime.
 */
package com.jalrenor.ph.annotation;

import com.jalrenor.ph.model.PackageRateLimiterApiGroups;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RateLimit {
    PackageRateLimiterApiGroups apiGroup();
}
