// Stand-in for the host's event-queue event on a repository path.
package org.talleto.event.queue;

import java.util.Set;

import org.talleto.event.EventType;

public interface QueueEvent {
    String getRepoKey();

    String getArtifactPath();

    /** repoKey + "/" + artifactPath */
    String getPath();

    EventType getType();

    Set<String> getHints();
}
