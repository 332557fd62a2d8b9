/*
 * Adapts the build library's Log interface to slf4j. Each message, and the throwable where one is
 * given, goes to the same level on the wrapped logger.
 */
package com.jalrenor.ph.go.utils.archive;

import org.jfrog.build.api.util.Log;
import org.slf4j.Logger;

/**
 * Passes the build library's log calls to an slf4j logger
 */
public class LogWrapper implements Log {

    /**
     * Transient, so the logger is skipped if the wrapper is serialized.
     */
    private final transient Logger log;

    public LogWrapper(Logger log) {
        this.log = log;
    }

    @Override
    public void debug(String message) {
        log.debug(message);
    }

    @Override
    public void info(String message) {
        log.info(message);
    }

    @Override
    public void warn(String message) {
        log.warn(message);
    }

    @Override
    public void error(String message) {
        log.error(message);
    }

    @Override
    public void error(String message, Throwable e) {
        log.error(message, e);
    }
}
