/*
 * Callback for repository configuration changes that also reports the package type it is tied to.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.listener.config.PackageRepoConfigListenerContext;

import org.talleto.common.repo.PackageType;

public interface PackageRepoConfigChangedListener {
    void onRepoConfigChanged(PackageRepoConfigListenerContext packageRepoConfigListenerContext);
    PackageType packageType();
}
