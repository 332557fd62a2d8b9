/*
 * Builds the package view for an Alpine package by pairing an AlpineInfo summary with the
 * metadata's dependency list, both exposed through Lombok getters on top of BasePackageViewInfo.
 */
package com.jalrenor.ph.alpine.model.view;

import com.jalrenor.ph.alpine.model.AlpineMetadata;
import com.jalrenor.ph.model.BasePackageViewInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class AlpineViewInfo extends BasePackageViewInfo {

    private final AlpineInfo alpineInfo;
    private final List<String> alpineDependencies;

    public AlpineViewInfo(AlpineMetadata metadata) {
        this.alpineInfo = new AlpineInfo(metadata);
        this.alpineDependencies = metadata.getDependencies();
    }
}
