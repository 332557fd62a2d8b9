package com.jalrenor.ph.pypi.model;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.WordUtils;

@Getter
@Setter
@ToString
@SuppressWarnings("PMD.ImmutableField")
public class PypiMetadata implements Serializable {

    private String metadataVersion;
    private String name;
    private String version;
    private List<String> platform;
    private String supportedPlatform;
    private String summary;
    @Nullable
    private String description;
    @Nullable
    private List<String> keywords;
    @Nullable
    private String homepage;
    private String downloadUrl;
    @Nullable
    private String author;
    private String authorEmail;
    private String license;
    @Nullable
    private List<String> classifiers;
    @Nullable
    private List<String> requires;
    @Nullable
    private List<String> provides;
    @Nullable
    private List<String> obsoletes;
    @Nullable
    private String requiresPython;
    @Nullable
    private String yanked;


    /**
     * Convert a single root field name to a multipart style.
     *
     * @param fieldName The field name to convert (e.g. "Description-Content-Type")
     * @return The converted multipart style name (e.g. "description_content_type")
     */
    public static String fieldToMultipartStyle(@Nonnull String fieldName) {
        String lowerCase = fieldName.toLowerCase();
        return lowerCase.replace("-", "_");
    }

    /**
     * Convert a single root field name to a file style.
     *
     * @param fieldName The field name to convert (e.g. "Description_content type")
     * @return The converted file style name (e.g. "Description-Content-Type")
     */
    public static String fieldToFileStyle(@Nonnull String fieldName) {
        String capitalizeFully = WordUtils.capitalizeFully(fieldName, new char[]{'_', '-', ' '});
        return capitalizeFully.replaceAll("[_ ]", "-");
    }
}
