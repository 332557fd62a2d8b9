package com.jalrenor.ph.event.queue;

/**
 * An indexing event built from a storage queue event. Events are deduplicated in a set, so
 * implementations define equals and hashCode.
 */
public interface IndexEvent {
}
