/*
 * Holds the fields of one CRAN package description and writes them out as one stanza of a PACKAGES
 * index. Dependency-style fields and architectures arrive as raw comma-separated strings, which
 * the String setters split and trim into lists. toPackagesFileFormat then walks the fields in a
 * fixed order, skipping blank values and null lists, and ends the stanza with an empty line so
 * that stanzas can simply be concatenated.
 */
package com.jalrenor.ph.cran.indexer.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

@Getter
@Setter
public class CranMetadata {
    private String name;
    private String version;
    private String license;
    private String title;
    private String author;
    private String maintainer;
    private String description;
    private String priority;
    private String needsCompilation;
    private String path;
    private String osType;
    private String licenseRestrictsUse;
    private String licenseIsFoss;
    private String md5Sum;


    /**
     * Each dependency list stays null when its source string was null or empty, and a null list
     * makes the matching header disappear from the output.
     */
    private List<CranPackageDependencyMetadata> dependencies;
    private List<CranPackageDependencyMetadata> imports;
    private List<CranPackageDependencyMetadata> suggests;
    private List<CranPackageDependencyMetadata> linkingTo;
    private List<CranPackageDependencyMetadata> enhances;

    private List<String> archs;

    public void setDependencies(String dependencies) {
        this.dependencies = getDepsListFromString(dependencies);
    }

    public void setImports(String imports) {
        this.imports = getDepsListFromString(imports);
    }

    public void setSuggests(String suggests) {
        this.suggests = getDepsListFromString(suggests);
    }

    public void setLinkingTo(String linkingTo) {
        this.linkingTo = getDepsListFromString(linkingTo);
    }

    public void setEnhances(String enhances) {
        this.enhances = getDepsListFromString(enhances);
    }

    /**
     * Splits on commas and trims each part, so "x86_64, i386" becomes [x86_64, i386]; null or
     * empty input leaves archs null and no Archs line is written.
     */
    public void setArchs(String archs) {
        this.archs = StringUtils.isEmpty(archs) ? null : Arrays.stream(archs.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * Example: "R (>= 3.5), utils" splits into "R (>= 3.5)" and "utils", and each part is parsed
     * by CranPackageDependencyMetadata into a name and an optional version text.
     */
    private List<CranPackageDependencyMetadata> getDepsListFromString(String deps) {
        return StringUtils.isEmpty(deps) ? null : Arrays.stream(deps.split(","))
                .map(String::trim)
                .map(CranPackageDependencyMetadata::new)
                .collect(Collectors.toList());
    }

    /**
     * The order of these checks is the order of the lines in the stanza; title, author, maintainer
     * and description are held by this class but never written here.
     */
    public String toPackagesFileFormat() {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(name)) {
            builder.append("Package: ").append(name).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(version)) {
            builder.append("Version: ").append(version).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(priority)) {
            builder.append("Priority: ").append(priority).append(LINE_SEPARATOR);
        }
        buildDependencies(dependencies, "Depends: ", builder);
        buildDependencies(imports, "Imports: ", builder);
        buildDependencies(linkingTo, "LinkingTo: ", builder);
        buildDependencies(suggests, "Suggests: ", builder);
        buildDependencies(enhances, "Enhances: ", builder);
        if (StringUtils.isNotBlank(license)) {
            builder.append("License: ").append(license).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(osType)) {
            builder.append("OS_type: ").append(osType).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(licenseIsFoss)) {
            builder.append("License_is_FOSS: ").append(licenseIsFoss).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(licenseRestrictsUse)) {
            builder.append("License_restricts_use: ").append(licenseRestrictsUse).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(md5Sum)) {
            builder.append("MD5sum: ").append(md5Sum).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(needsCompilation)) {
            builder.append("NeedsCompilation: ").append(needsCompilation).append(LINE_SEPARATOR);
        }
        if (StringUtils.isNotBlank(path)) {
            builder.append("Path: ").append(path).append(LINE_SEPARATOR);
        }
        buildArchs(builder);
        // The extra separator leaves a blank line after the stanza, which is what divides one
        // package from the next when stanzas are appended.
        builder.append(LINE_SEPARATOR);
        return builder.toString();
    }

    /**
     * Writes one header line with the entries joined by ", ", for example "Imports: methods,
     * stats"; a null list writes nothing at all, not even the header.
     */
    private void buildDependencies(List<CranPackageDependencyMetadata> dependencies, String depName, StringBuilder builder) {
        if (dependencies == null) {
            return;
        }
        String prefix = "";
        builder.append(depName);
        for (CranPackageDependencyMetadata dependency : dependencies) {
            builder.append(prefix).append(dependency.toString());
            prefix = ", ";
        }
        builder.append(LINE_SEPARATOR);
    }

    private void buildArchs(StringBuilder builder) {
        if (archs == null) {
            return;
        }
        String prefix = "";
        builder.append("Archs: ");
        for (String arch : archs) {
            builder.append(prefix).append(arch);
            prefix = ", ";
        }
        builder.append(LINE_SEPARATOR);
    }

    /**
     * Every field line and the closing blank line end in CRLF.
     */
    private static final String LINE_SEPARATOR = "\r\n";
}
