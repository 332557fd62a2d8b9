// Stand-in for the host's (unchecked) work queue failure.
package org.talleto.workqueue;

public class WorkQueueException extends RuntimeException {
    public WorkQueueException(String message) {
        super(message);
    }

    public WorkQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
