package com.jalrenor.ph.conan.indexer.properties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Recipe attributes read from a conanfile.py by {@link ConanFileParser}.
 */
@Getter
@Setter
public class ConanRecipeMetadata implements Serializable {
    private String author;
    private String url;
    private String license;
    private String vendor;
}
