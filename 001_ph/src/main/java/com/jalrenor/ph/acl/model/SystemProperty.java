package com.jalrenor.ph.acl.model;

/** A system property name with the value to use when it is not set. */
public record SystemProperty<T>(String name, T defaultValue) {
    public static <T> SystemProperty<T> of(String name, T defaultValue) {
        return new SystemProperty<>(name, defaultValue);
    }
}
