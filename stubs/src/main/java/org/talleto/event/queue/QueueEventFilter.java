// Stand-in for the host's event-queue filter (true keeps the event).
package org.talleto.event.queue;

@FunctionalInterface
public interface QueueEventFilter {
    boolean isRelevant(QueueEvent event);
}
