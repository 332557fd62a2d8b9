/*
 * Selects which stored entries a read takes, by name and mask byte, and exposes the prefix, suffix
 * and separator that frame those names.
 */
package com.jalrenor.ph.index.storage;

/**
 * Looks for files to read data from.
 */
public interface IndexDataFilter {

    /**
     * Determines the apply on the file
     *
     * @param name the name of the file to filter
     * @param mask the mask for the filter
     * @return true if the file should be included
     */
    boolean apply(String name, byte mask);

    String getPrefix();

    String getSuffix();

    String getSeparator();

    /**
     * Check if the reading should stop and return as soon as a data matching the filter is found
     * @return return if should return on first key found
     */
    default boolean shouldReturnOnFirstResultFound() {
        // The default keeps reading through every match; override it to return true to stop at the
        // first match.
        return false;
    }
}
