/*
 * Holds a chart name and version as mutable strings; Lombok adds accessors plus empty and
 * name-then-version constructors.
 */
package com.jalrenor.ph.helm.event;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class HelmEventMessageModel {
    private String chartName;
    private String chartVersion;
}
