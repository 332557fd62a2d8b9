/*
 * Holds what the package view shows for one CRAN package: its DESCRIPTION summary plus three
 * dependency lists, each entry a name and a version. Every field is final and set only through the
 * generated all-arguments constructors, so an instance is fixed once built.
 */
package com.jalrenor.ph.cran.indexer.model;

import com.jalrenor.ph.model.BasePackageViewInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The package view of a CRAN package: its DESCRIPTION summary and its Depends, Imports and Suggests.
 */
@Getter
@AllArgsConstructor
public class CranViewInfo extends BasePackageViewInfo {
    private final CranInfo cranInfo;
    private final List<CranDependencyMetadataInfo> dependencies;
    private final List<CranDependencyMetadataInfo> imports;
    private final List<CranDependencyMetadataInfo> suggests;

    @Getter
    @AllArgsConstructor
    public static class CranInfo {
        private final String name;
        private final String version;
        private final String title;
        private final String author;
        private final String maintainer;
        private final String description;
        private final String license;
        private final String needsCompilation;
    }

    @Getter
    @AllArgsConstructor
    public static class CranDependencyMetadataInfo {
        private final String name;
        /**
         * A dependency with no version constraint carries an empty string here, as the imports
         * jsonlite and httr do in the package view JSON.
         */
        private final String version;
    }
}
