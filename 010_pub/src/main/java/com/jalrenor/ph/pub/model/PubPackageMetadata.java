/*
 * Describes a pub package as a whole: its name, a discontinued flag with an optional replacement
 * name, the latest version entry and a list of version entries. None of this carries Jackson
 * naming annotations, so JSON keys follow the field names.
 */
package com.jalrenor.ph.pub.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name","isDiscontinued", "replaceBy", "latest", "versions"})))
@NoArgsConstructor
public class PubPackageMetadata implements Serializable {
    @Nonnull
    private String name;
    private boolean isDiscontinued;
    private String replaceBy;
    private PubPackageVersionMetadata latest;
    private List<PubPackageVersionMetadata> versions;
}
