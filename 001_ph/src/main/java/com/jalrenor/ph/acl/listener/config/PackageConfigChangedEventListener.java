package com.jalrenor.ph.acl.listener.config;

/**
 * Configuration changes the host reports to the package handlers.
 */
public interface PackageConfigChangedEventListener {

    void onGlobalConfigChange(PackageConfigChangedEventType packageConfigChangedEventType);

    void onRepoConfigChange(PackageRepoConfigListenerContext context);
}
