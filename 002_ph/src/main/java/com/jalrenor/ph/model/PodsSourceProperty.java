/*
 * Names pod source property keys, each constant carrying its lowercase key string.
 */
package com.jalrenor.ph.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum PodsSourceProperty {
    HTTP("http"),
    BRANCH("branch"),
    TAG("tag"),
    GIT("git"),
    TYPE("type");

    private final String value;

}
