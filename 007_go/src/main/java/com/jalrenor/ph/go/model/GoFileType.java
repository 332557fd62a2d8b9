/*
 * Maps each Go module file kind to its extension, which toString returns so callers can match file
 * names by suffix.
 */
package com.jalrenor.ph.go.model;

/**
 * Go module file extensions
 */
public enum GoFileType {
    ZIP(".zip"),
    MOD(".mod"),
    INFO(".info");

    private final String extension;

    GoFileType(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
