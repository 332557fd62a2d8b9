/*
 * Describes one version of a pub package: its version string, parsed pubspec, retraction flag,
 * archive URI and publish time. In JSON the pubSpec and archiveUrl fields use the keys pubspec and
 * archive_url. Unknown keys are ignored and nulls are omitted.
 */
package com.jalrenor.ph.pub.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.zafarkhaja.semver.Version;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

@Setter
@Getter
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"version", "pubSpec", "retracted", "archiveUrl", "published"})))
public class PubPackageVersionMetadata implements Serializable, Comparable<PubPackageVersionMetadata> {
    @NotNull
    private String version;
    @JsonProperty("pubspec")
    private PubMetadata pubSpec;
    private boolean retracted;
    @JsonProperty("archive_url")
    private URI archiveUrl;
    private String published;

    @Override
    public int compareTo(@NotNull PubPackageVersionMetadata o) {
        // Orders by semantic version rather than by text, so 1.10.0 sorts after 1.9.0.
        // Version.valueOf throws on strings that are not full major.minor.patch versions.
        return Version.valueOf(this.getVersion()).compareTo(Version.valueOf(o.getVersion()));
    }
}
