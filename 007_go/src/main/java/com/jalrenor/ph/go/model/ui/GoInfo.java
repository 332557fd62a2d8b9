/*
 * Immutable name and version of a Go module, shown in its package view.
 */
package com.jalrenor.ph.go.model.ui;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GoInfo {
    private final String name;
    private final String version;
}
