// Stand-in for the maker's exception logging library: the stack trace at debug level, else one line.
package org.jfrog.common;

import org.slf4j.Logger;

public final class ExceptionLogUtils {
    private ExceptionLogUtils() {
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug("{}", message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug("{}", message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
