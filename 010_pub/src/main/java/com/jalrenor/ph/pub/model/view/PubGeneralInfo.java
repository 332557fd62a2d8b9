/*
 * Copies the descriptive fields of a parsed pubspec into a read-only view object, and Lombok
 * generates its getters.
 */
package com.jalrenor.ph.pub.model.view;

import com.jalrenor.ph.pub.model.PubMetadata;

import lombok.Getter;

@Getter
public class PubGeneralInfo {
    private String name;
    private String version;
    private String author;
    private String homepage;
    private String description;
    private String repository;

    /**
     * Each getter's result is stored unchanged, so a field the metadata lacks stays null here.
     */
    public PubGeneralInfo(PubMetadata PubMetadata) {
        this.name = PubMetadata.getName();
        this.version = PubMetadata.getVersion();
        this.author = PubMetadata.getAuthor();
        this.homepage = PubMetadata.getHomepage();
        this.description = PubMetadata.getDescription();
        this.repository = PubMetadata.getRepository();
    }
}
