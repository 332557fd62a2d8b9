/*
 * Holds a module's project name, version and dependency list in final fields set once by the
 * constructor and read through Lombok getters; the list reference is stored as passed in.
 */
package com.jalrenor.ph.go.model;

import java.util.List;

import lombok.Getter;

/**
 * This class holds the name, version and dependencies of a module.
 */
@Getter
public class GoModuleMetadata {

    private final String projectName;
    private final String version;
    private final List<String> dependencies;

    /**
     * Names the constructor arguments in order so that bean-aware tools can map the three
     * properties onto this constructor.
     */
    @java.beans.ConstructorProperties({"projectName", "version", "dependencies"})
    public GoModuleMetadata(final String projectName, final String version, final List<String> dependencies) {
        this.projectName = projectName;
        this.version = version;
        this.dependencies = dependencies;
    }
}
