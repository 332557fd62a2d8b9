// Stand-in for the host's event-queue cursor kind.
package org.talleto.event.queue;

public enum QueueCursorType {
    INCREMENTAL_INDEX
}
