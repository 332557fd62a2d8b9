package com.jalrenor.ph.conan.util;

/**
 * Index types for conan recipes or packages
 */
public enum ConanPathType {
    RECIPE,
    PACKAGE,
    UNKNOWN;
}
