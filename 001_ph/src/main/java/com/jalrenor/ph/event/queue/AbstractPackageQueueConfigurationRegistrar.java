/*
 * Registers one incremental-index event queue for local repositories of a package type and turns
 * its batches of queue events into package-specific index events. The constructor builds a
 * QueueConfiguration whose filter is eventFilter and whose implementor is handleEvents, and each
 * trigger runs with a custom executor bound to the thread. handleEvents maps every event through
 * createIndexEvent to the subclass's add, update or remove hook, removes duplicates while keeping
 * order, and passes a non-empty set to handleIndexEvents. Subclasses supply the four abstract
 * hooks and the predicate that marks locally generated paths.
 */
package com.jalrenor.ph.event.queue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.util.PathUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.async.AsyncCustomExecutorInfo;
import org.talleto.async.AsyncExecutor;
import org.talleto.async.CustomExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.jfrog.common.JsonUtils;

/**
 * Package queue configuration registrar which registers an incremental indexing queue for local repositories
 * of a package type and turns queue events into package index events.
 */
@Slf4j
public abstract class AbstractPackageQueueConfigurationRegistrar<T extends IndexEvent>
        implements QueueConfigurationRegistrar {
    /**
     * Built once in the constructor and returned for every repository key.
     */
    private final QueueConfiguration configuration;
    private final PackageType packageType;
    /**
     * Events whose path it accepts are dropped by eventFilter; it must not be null, since it is
     * called for every event.
     */
    private final Predicate<String> isLocalGenerated;
    /**
     * The queue name is the package type name plus _incremental_indexing, so a type named X gives
     * X_incremental_indexing; the executor key and worker-count suppliers just return the
     * constructor arguments, and the implementor ignores the queue key.
     */
    protected AbstractPackageQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                      PackageType packageType,
                                                      String fileSuffix,
                                                      String workQueueName,
                                                      int maxWorkQueueWorkers,
                                                      @Nonnull Predicate<String> isLocalGenerated) {
        // Initialize fields:
        this.packageType = packageType;
        this.isLocalGenerated = isLocalGenerated;
        // Set async custom executor:
        // Create the custom executor based on the provided workQueueName and maxWorkQueueWorkers
        AsyncCustomExecutorInfo customExecutor = AsyncCustomExecutorInfo.builder()
                .customKey(name -> workQueueName)
                .workQueueWorkers(() -> maxWorkQueueWorkers)
                .executor(asyncExecutor)
                .build();
        // Create the queue configuration:
        this.configuration = QueueConfiguration.builder()
            .name(packageType.name() + "_incremental_indexing")
            .cursorType(QueueCursorType.INCREMENTAL_INDEX)
            .reductionBehaviours(QueueReductionBehaviours.IncrementalIndex)
            .filter(this::eventFilter)
            .fileSuffix(fileSuffix)
            .enableErrorSupport(false)
            .implementor((events, key) -> handleEvents(events))
            .triggerDecorator(task -> {
                // Wraps each queue task so it runs with customExecutor set as the thread's custom
                // executor.
                return () -> {
                    try {
                        CustomExecutor.set(customExecutor);
                        task.run();
                    } finally {
                        // Cleared in finally, so a task that throws does not leave the executor
                        // bound to the thread.
                        CustomExecutor.clear();
                    }
                };
            })
            .resetEventMarkerOnCreation(true)
            .build();
    }

    /**
     * The repoKey is ignored; every local repository gets the same configuration.
     */
    @Override
    public List<QueueConfiguration> getConfigurations(String repoKey) {
        return List.of(configuration);
    }

    /**
     * Only local repositories get this queue.
     */
    @Override
    public Set<RepoType> getRepoTypes() {
        return Set.of(RepoType.LOCAL);
    }

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    /**
     * Filter unused events to prevent queue overflow: events of a repository removal, folder events,
     * property events and events on locally generated files are skipped.
     */
    protected boolean eventFilter(QueueEvent event) {
        // IMPORTANT: Return false to filter out (skip), and true if you want to keep it in queue handling (don't filter).
        return !EventHintType.contains(event.getHints(), new EventHintType[] {EventHintType.RemoveRepo})
            && !PathUtils.isFolderPath(event.getPath())
            && !event.getType().equals(EventType.props)
            && !isLocalGenerated.test(event.getPath());
    }

    /**
     * Every exception from conversion or from handleIndexEvents is only logged, message at error
     * and stack trace at debug, so none leaves this method and one bad event drops the rest of its
     * batch.
     */
    private void handleEvents(List<? extends QueueEvent> events) {
        try {
            // LinkedHashSet keeps first-seen order and drops events equal to earlier ones, so a
            // duplicate within a batch is indexed once; this relies on T's equals and hashCode.
            LinkedHashSet<T> indexEvents = new LinkedHashSet<>();
            for (QueueEvent event : events) {
                T indexEvent = createIndexEvent(event);
                // A null from a hook, or an event type without a hook, means the event is skipped.
                if (indexEvent != null) {
                    indexEvents.add(indexEvent);
                }
            }
            // A batch that produced no index events never reaches handleIndexEvents, so subclasses
            // always get a non-empty set.
            if (indexEvents.isEmpty()) {
                // no indexEvents found
                return;
            }
            handleIndexEvents(indexEvents);
        } catch (Exception e) {
            log.error("Caught an unexpected exception while handling {} events: {}", packageType, e.getMessage());
            log.debug("", e);
        }
    }

    @Nullable
    private T createIndexEvent(QueueEvent event) {
        T indexEvent;
        // update, create and delete go to the update, add and remove hooks; any other event type
        // yields null.
        switch (event.getType()) {
            case update:
                log.debug("Handle update event on {} with hints: {}", event.getPath(), event.getHints());
                indexEvent = createUpdateIndexEvent(event);
                break;
            case create:
                log.debug("Handle create event on {} with hints: {}", event.getPath(), event.getHints());
                indexEvent = createAddIndexEvent(event);
                break;
            case delete:
                log.debug("Handle delete event on {} with hints: {}", event.getPath(), event.getHints());
                // Delete events may carry a JSON object in the PackageIndexExtraInfo hint; for
                // example {"a":1} becomes a map with key a mapped to 1.
                String extraInfoHint = EventHintType.getValue(event.getHints(), EventHintType.PackageIndexExtraInfo);
                Map<String, Object> extraInfo;
                if (StringUtils.isNotEmpty(extraInfoHint)) {
                    // Map.copyOf gives an immutable copy and throws NullPointerException if the
                    // JSON is null or holds a null value; parse or copy failures reach
                    // handleEvents, which logs them and drops the batch.
                    extraInfo = Map.copyOf(JsonUtils.getInstance().readValue(extraInfoHint, new TypeReference<>() {}));
                } else {
                    // no extra info hint was attached to the event
                    extraInfo = Map.of();
                }
                indexEvent = createRemoveIndexEvent(event, extraInfo);
                break;
            default:
                indexEvent = null;
                break;
        }

        return indexEvent;
    }

    /**
     * Returning null from any of these hooks skips the event.
     */
    @Nullable
    protected abstract T createAddIndexEvent(QueueEvent event);
    /**
     * extraInfo is never null: it is empty when the event has no extra info hint, and immutable
     * either way.
     */
    @Nullable
    protected abstract T createRemoveIndexEvent(QueueEvent event, @Nonnull Map<String, Object> extraInfo);
    @Nullable
    protected abstract T createUpdateIndexEvent(QueueEvent event);
    /**
     * Called only with a non-empty set; a thrown PackageException or other exception is logged by
     * handleEvents.
     */
    protected abstract void handleIndexEvents(@Nonnull LinkedHashSet<T> indexEvents) throws PackageException;
}
