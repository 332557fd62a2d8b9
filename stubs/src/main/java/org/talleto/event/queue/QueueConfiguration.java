// Stand-in for the host's event-queue configuration.
package org.talleto.event.queue;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueueConfiguration {
    private final String name;
    private final QueueCursorType cursorType;
    private final QueueReductionBehaviours reductionBehaviours;
    private final QueueEventFilter filter;
    private final String fileSuffix;
    private final boolean enableErrorSupport;
    private final QueueEventsImplementor implementor;
    private final UnaryOperator<Runnable> triggerDecorator;
    private final boolean resetEventMarkerOnCreation;
}
