/*
 * Represents one package record of an APKINDEX file and writes it back in that text format. An
 * entry is built either from a stored package artifact plus its parsed metadata, or empty and then
 * filled through setters and the two split helpers. toString writes each populated field as a
 * one-letter key line in a fixed order, skips null or empty values, and ends with a blank line so
 * that entries can be concatenated. Two entries are equal when their package name and version
 * match, whatever their other fields hold.
 */
package com.jalrenor.ph.alpine.model;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.isEmpty;

/**
 * Class to represent APKINDEX entry in repo. eg
 * C:Q1ZaaPj27IWrG6GdLtlrPwWTcZaT8=
 * P:ncdu
 * V:1.1.1-r4
 * A:x86_64
 * S:49167
 * I:118784
 * T:ncurses-based disk usage viewer
 * L:MIT
 * o:ncdu
 * t:1650363582
 * c:1296a0874b645e82228b99d32c7801b5f33e3e89
 * D:so:libc.musl-x86_64.so.1 so:libncursesw.so.6
 * p:cmd:ncdu=1.1.1-r4
 * z:ncdu-1.1.1-r4.apk
 * y:WDLpaWYOxgSR/kNyEb1ae/rxHeg=
 *
 */
@EqualsAndHashCode(of = {"packageName", "version"})
public class AlpineIndexEntry extends AlpineBaseIndexEntry {

    @Getter
    @Setter
    private String controlChecksum;

    @Getter
    @Setter
    private String packageName;

    @Getter
    @Setter
    private String version;

    @Getter
    @Setter
    private String architecture;

    // This is the size of the .apk file itself, taken from the artifact length and written under
    // S; installedSize comes from the metadata size and is written under I.
    @Getter
    @Setter
    private String apkSize;

    @Getter
    @Setter
    private String installedSize;

    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    private String url;

    @Getter
    @Setter
    private String license;

    @Getter
    @Setter
    private String originPackage;

    @Getter
    @Setter
    private String maintainer;

    @Getter
    @Setter
    private String buildDate;

    @Getter
    @Setter
    private String commitHash;

    // Written on one D line, space-separated; after addDependencies this holds an unmodifiable
    // list.
    @Getter
    @Setter
    private List<String> dependencies;

    @Getter
    @Setter
    private List<String> contentList;

    @Getter
    @Setter
    private String installIf;

    @Getter
    @Setter
    private String providerPriority;

    // Copies every metadata field, and takes the path, SHA-1 and file length from the artifact;
    // the list fields keep the metadata's own list objects, so later additions to the metadata
    // show up here.
    public AlpineIndexEntry(PackageArtifact artifact, AlpineMetadata alpineMetadata) {
        super(artifact.getPath(), artifact.getSha1());
        // An artifact length of 49167 becomes the string "49167" on the S line.
        apkSize = String.valueOf(artifact.getLength());

        packageName = alpineMetadata.getPackageName();
        architecture = alpineMetadata.getArchitecture();
        buildDate = alpineMetadata.getBuildDate();
        commitHash = alpineMetadata.getCommitHash();
        description = alpineMetadata.getDescription();
        installedSize = alpineMetadata.getSize();
        originPackage = alpineMetadata.getOriginPackage();
        installIf = alpineMetadata.getInstallIf();
        license = alpineMetadata.getLicense();
        maintainer = alpineMetadata.getMaintainer();
        url = alpineMetadata.getUrl();
        version = alpineMetadata.getVersion();
        contentList = alpineMetadata.getContentList();
        dependencies = alpineMetadata.getDependencies();
        controlChecksum = alpineMetadata.getControlChecksum();
        providerPriority = alpineMetadata.getProviderPriority();
    }

    // Both lists start empty, so toString leaves out the D and p lines until values are added.
    public AlpineIndexEntry() {
        super(null, null);
        this.dependencies = new ArrayList<>();
        this.contentList = new ArrayList<>();
    }

    public void addContent(String content) {
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // Replaces any earlier list instead of appending to it. Repeated spaces give empty tokens
        // that the filter drops, so "so:a  so:b" gives [so:a, so:b]. Stream.toList returns an
        // unmodifiable list.
        this.contentList = Arrays.stream(content.split(" "))
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    public void addDependencies(String deps) {
        if (StringUtils.isEmpty(deps)) {
            return;
        }
        // Uses the same split, filter and replace as addContent, for the value of the D line.
        this.dependencies = Arrays.stream(deps.split(" "))
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    // The final newline leaves an empty line that ends the entry, so an entry holding only P=ncdu
    // and V=1.1.1-r4 gives a P:ncdu line, a V:1.1.1-r4 line and a blank line.
    @Override
    public String toString() {
        // keeping the sequence intact
        return format("C", controlChecksum) +
                format("P", packageName) +
                format("V", version) +
                format("A", architecture) +
                format("S", apkSize) +
                format("I", installedSize) +
                format("T", description) +
                format("U", url) +
                format("L", license) +
                format("o", originPackage) +
                format("m", maintainer) +
                format("t", buildDate) +
                format("c", commitHash) +
                format("k", providerPriority) +
                format("D", dependencies) +
                format("p", contentList) +
                format("i", installIf) +
                format("z", artifactPath) +
                format("y", apkSha1) +
                "\n";
    }

    // Returns "key:value" plus a newline, or an empty string when the value is null or empty, so
    // an absent field leaves no line at all.
    private String format(String key, String value) {
        if (!isEmpty(key) && !isEmpty(value)) {
            return key.concat(":").concat(value).concat("\n");
        }
        return "";
    }

    // Joins the items with single spaces, which reverses the split in addContent and
    // addDependencies; a null or empty list gives nothing.
    private String format(String key, List<String> values) {
        if (!isEmpty(key) && values != null && !values.isEmpty()) {
            return key.concat(":").concat(values.stream().map(Object::toString).collect(Collectors.joining(" "))).concat("\n");
        }
        return "";
    }
}
