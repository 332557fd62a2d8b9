package com.jalrenor.ph.pub.model.view;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One dependency of a pub package as the package view shows it: the package name and its version constraint.
 */
@Getter
@AllArgsConstructor
public class PubDependency {
    private final String name;
    private final String version;
}
