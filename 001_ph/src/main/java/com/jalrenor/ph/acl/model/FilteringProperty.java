package com.jalrenor.ph.acl.model;

/** A property name and value an artifact must carry to match a search. */
public record FilteringProperty(String propertyName, String propertyValue, boolean isCaseSensitive) {
    public FilteringProperty(String propertyName, String propertyValue) {
        this(propertyName, propertyValue, true);
    }
}
