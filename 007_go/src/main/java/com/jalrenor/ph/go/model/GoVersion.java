/*
 * Version record for a Go module that Jackson fills from the JSON keys Name, Short, Version and
 * Time, dropping any other keys; equality and hash code use only the version field, so two records
 * with the same version are equal whatever their names or times.
 */
package com.jalrenor.ph.go.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.jalrenor.ph.go.utils.GoVersionUtilities;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(of = "version")
@NoArgsConstructor
public class GoVersion {

    @JsonProperty("Name")
    public String name;
    @JsonProperty("Short")
    public String shortName;
    @JsonProperty("Version")
    public String version;
    @JsonProperty("Time")
    public String time;

    /**
     * One value fills name, short name and version, so all three match.
     */
    public GoVersion(String name, String time) {
        this.name = name;
        this.shortName = name;
        this.version = name;
        this.time = time;
    }

    /**
     * The short name is derived from name through GoVersionUtilities.shortenSha, while version is
     * kept separate from name.
     */
    public GoVersion(String name, String version, String time) {
        this.name = name;
        shortName = GoVersionUtilities.shortenSha(name);
        this.version = version;
        this.time = time;
    }

    @JsonSetter("Short")
    public void setShort(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String toString() {
        return name + " " + time;
    }
}
