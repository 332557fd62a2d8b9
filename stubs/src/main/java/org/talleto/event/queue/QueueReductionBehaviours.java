// Stand-in for the host's event-queue reduction behaviours.
package org.talleto.event.queue;

public enum QueueReductionBehaviours {
    IncrementalIndex
}
