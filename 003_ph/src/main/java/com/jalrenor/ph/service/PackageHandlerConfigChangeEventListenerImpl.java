/*
 * Routes configuration-change events to registered listeners. The constructor groups the global
 * listeners once, by the event types each one reports as relevant, and a global event is then
 * delivered to every listener in its group. A repository event is resolved to the repo's package
 * type through the internal package service and handed to the single listener registered for that
 * type. Events for repos the service rejects are ignored. Both maps are filled only during
 * construction and only read afterwards.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventListener;
import com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType;
import com.jalrenor.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageSpecification;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;

@Slf4j
public class PackageHandlerConfigChangeEventListenerImpl implements PackageConfigChangedEventListener {

    /**
     * When at least one global listener is supplied, every event type gets an entry here, possibly
     * an empty set; when none are supplied, the map stays empty.
     */
    private final Map<PackageConfigChangedEventType, Set<PackageGlobalConfigChangedListener>> packageGlobalConfig = new HashMap<>();
    /**
     * Holds one listener per package type. If two listeners report the same type, the one iterated
     * last replaces the other, and the iteration order of a set is not defined.
     */
    private final Map<PackageType, PackageRepoConfigChangedListener> packageTypeConfigChangeListener = new HashMap<>();

    private final InternalPackageHandlerService internalPackageService;

    public PackageHandlerConfigChangeEventListenerImpl(Set<PackageGlobalConfigChangedListener> packageGlobalConfigChangedListenerSet,
                                                       Set<PackageRepoConfigChangedListener> packageRepoConfigChangedListeners,
                                                       InternalPackageHandlerService internalPackageService) {
        // The maps are initialized at declaration, so they exist before these init calls run. The
        // internal service is assigned afterwards, which works because neither init method uses
        // it.
        initPackageGlobalConfigChange(packageGlobalConfigChangedListenerSet);
        initPackageRepoConfigChange(packageRepoConfigChangedListeners);
        this.internalPackageService = internalPackageService;
    }

    private void initPackageRepoConfigChange(Set<PackageRepoConfigChangedListener> packageRepoConfigChangedListeners) {
        if (packageRepoConfigChangedListeners == null || packageRepoConfigChangedListeners.isEmpty()) {
            return;
        }
        for (PackageRepoConfigChangedListener configChangedListener : packageRepoConfigChangedListeners) {
            packageTypeConfigChangeListener.put(configChangedListener.packageType(), configChangedListener);
        }
    }

    private void initPackageGlobalConfigChange(Set<PackageGlobalConfigChangedListener> packageGlobalConfigChangedListenerSet) {
        if (packageGlobalConfigChangedListenerSet == null || packageGlobalConfigChangedListenerSet.isEmpty()) {
            return;
        }
        // A listener relevant to several event types goes into each of their sets. For example, a
        // listener whose relevant configs are {A, B} is placed under A and under B but not under
        // C.
        for (PackageConfigChangedEventType packageConfigChangedEventType : PackageConfigChangedEventType.values()) {
            Set<PackageGlobalConfigChangedListener> currentListeners = packageGlobalConfigChangedListenerSet.stream()
                    .filter(packageConfigChangedListener -> packageConfigChangedListener.getRelevantConfigs().contains(packageConfigChangedEventType))
                    .collect(Collectors.toSet());
            packageGlobalConfig.put(packageConfigChangedEventType, currentListeners);
        }
    }

    public void onGlobalConfigChange(@NonNull PackageConfigChangedEventType packageConfigChangedEventType) {
        Set<PackageGlobalConfigChangedListener> packageGlobalConfigChangedListeners = packageGlobalConfig.get(packageConfigChangedEventType);
        // Null occurs only when no global listeners were supplied at construction, since otherwise
        // every event type has a set.
        if (packageGlobalConfigChangedListeners == null) {
            return;
        }
        // Listeners run synchronously on the caller's thread, so an exception from one stops the
        // rest of the set from being notified.
        for (PackageGlobalConfigChangedListener packageGlobalConfigChangedListener : packageGlobalConfigChangedListeners) {
            packageGlobalConfigChangedListener.onPackageConfigChanged(packageConfigChangedEventType);
        }
    }

    public void onRepoConfigChange(@NonNull PackageRepoConfigListenerContext context) {
        // A null specification means this framework does not handle the repo, so the event is
        // dropped. A missing listener for the package type is likewise a no-op.
        PackageSpecification packageSpecification = getPackageSpecification(context.repoKey());
        if (packageSpecification == null) {
            return;
        }
        PackageRepoConfigChangedListener listener = packageTypeConfigChangeListener.get(packageSpecification.getPackageType());
        if (listener == null) {
            return;
        }
        listener.onRepoConfigChanged(context);
    }

    @Nullable
    private PackageSpecification getPackageSpecification(String repoKey) {
        PackageSpecification packageSpecification = null;
        try {
            packageSpecification = internalPackageService.getPackageSpecification(repoKey);
        } catch (PackageException ex) {
            // For unsupported or disabled repos a PackageException is the expected outcome, so it
            // is logged only at debug and turned into a null return instead of being rethrown.
            log.debug("Repository: {} is not supported or turned off in the Package-Handler framework", repoKey);
        }
        return packageSpecification;
    }
}
