/*
 * Copies the display fields of an AlpineMetadata into a read-only view object, with Lombok
 * generating the getters. Values are read once at construction, so later changes to the metadata
 * do not show here.
 */
package com.jalrenor.ph.alpine.model.view;

import com.jalrenor.ph.alpine.model.AlpineMetadata;

import lombok.Getter;

@Getter
public class AlpineInfo {

    private final String packageName;
    private final String version;
    private final String architecture;
    private final String description;
    private final String maintainer;

    public AlpineInfo(AlpineMetadata metadata) {
        this.packageName = metadata.getPackageName();
        this.version = metadata.getVersion();
        this.architecture = metadata.getArchitecture();
        this.description = metadata.getDescription();
        this.maintainer = metadata.getMaintainer();
    }
}
