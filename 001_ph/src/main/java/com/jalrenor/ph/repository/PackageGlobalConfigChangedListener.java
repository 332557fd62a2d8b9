/*
 * Callback for package configuration change events, plus the set of event types the implementer
 * reports as relevant.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType;

import java.util.Set;

public interface PackageGlobalConfigChangedListener {
    void onPackageConfigChanged(PackageConfigChangedEventType eventType);

    Set<PackageConfigChangedEventType> getRelevantConfigs();
}
