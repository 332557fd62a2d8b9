/*
 * A view bean that copies the single-valued fields of a package's metadata once, when it is built,
 * and exposes them through Lombok getters for the package view.
 */
package com.jalrenor.ph.pypi.model.view;

import com.jalrenor.ph.pypi.model.PypiMetadata;

import java.util.List;

import lombok.Getter;

/**
 * The single-valued fields of a package's metadata, shown in the package view.
 */
@Getter
public class PypiPkgInfo {
    private final String name;
    private final String version;
    private final String summary;
    private final String author;
    private final String authorEmail;
    private final String license;
    private final String homepage;
    private final List<String> keywords;
    private final List<String> platform;
    private final String requiresPython;

    /**
     * metadata must be non-null. The keyword and platform lists are stored exactly as the metadata
     * getters return them, with no copy made here.
     */
    public PypiPkgInfo(PypiMetadata metadata) {
        name = metadata.getName();
        version = metadata.getVersion();
        summary = metadata.getSummary();
        author = metadata.getAuthor();
        authorEmail = metadata.getAuthorEmail();
        license = metadata.getLicense();
        homepage = metadata.getHomepage();
        keywords = metadata.getKeywords();
        platform = metadata.getPlatform();
        requiresPython = metadata.getRequiresPython();
    }
}
