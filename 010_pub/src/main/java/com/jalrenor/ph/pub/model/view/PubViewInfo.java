/*
 * Builds the package view for a pub archive from its parsed metadata. The general fields go into a
 * PubGeneralInfo, and each dependency map entry becomes a PubDependency in one of two lists. The
 * second constructor takes all four parts as they are, and its ConstructorProperties names let a
 * deserializer match properties to parameters.
 */
package com.jalrenor.ph.pub.model.view;

import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.pub.model.PubMetadata;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class PubViewInfo extends BasePackageViewInfo {
    private final PubGeneralInfo pubInfo;
    private List<PubEnvironment> environment;
    private final List<PubDependency> pubDependencies;
    private final List<PubDependency> pubDevDependencies;

    public PubViewInfo(PubMetadata PubMetadata) {
        this.pubInfo = new PubGeneralInfo(PubMetadata);
        this.pubDependencies = new ArrayList<>();
        this.pubDevDependencies = new ArrayList<>();
        // A null map leaves its list empty rather than null. A null constraint becomes a null
        // version, and any other value is kept through toString, so "http" -> "^1.2.0" gives
        // PubDependency("http", "^1.2.0").
        if (PubMetadata.getDependencies() != null) {
            PubMetadata.getDependencies().forEach((key, val) -> pubDependencies.add(new PubDependency(key, val == null ? null : val.toString())));
        }
        if (PubMetadata.getDevDependencies() != null) {
            PubMetadata.getDevDependencies().forEach((key, val) -> pubDevDependencies.add(new PubDependency(key, val == null ? null : val.toString())));
        }
        // The base view's repository key and path are cleared, and this constructor never sets
        // environment, so it stays null.
        super.setRepoKey(null);
        super.setPath(null);
    }

    @ConstructorProperties({"pubInfo", "environment", "pubDependencies", "pubDevDependencies"})
    public PubViewInfo(PubGeneralInfo pubInfo, List<PubEnvironment> environment,
                       List<PubDependency> pubDependencies, List<PubDependency> pubDevDependencies) {
        this.pubInfo = pubInfo;
        this.environment = environment;
        this.pubDependencies = pubDependencies;
        this.pubDevDependencies = pubDevDependencies;
    }
}
