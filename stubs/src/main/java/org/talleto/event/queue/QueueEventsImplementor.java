// Stand-in for the host's event-queue batch handler.
package org.talleto.event.queue;

import java.util.List;

@FunctionalInterface
public interface QueueEventsImplementor {
    void execute(List<? extends QueueEvent> events, String key);
}
