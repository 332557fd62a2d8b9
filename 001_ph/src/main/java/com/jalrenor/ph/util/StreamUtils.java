package com.jalrenor.ph.util;

import java.io.Closeable;
import java.io.IOException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public final class StreamUtils {

    /**
     * Closes the stream if there is one, logging instead of throwing on failure.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.debug("Failed to close stream", e);
        }
    }
}
