/*
 * Lifecycle shared by the package-level and repository-level simple indexers: load the stored
 * index, apply artifact additions and deletions in memory, then write the result back or remove
 * it.
 */
package com.jalrenor.ph.pypi.indexer.simple;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;

import java.io.IOException;

import lombok.NonNull;

public interface SimpleIndexer {
    void loadIndex() throws IOException, PackageException;

    void addPypiArtifact(String realName, String artifactName, String link, String requiresPython, String yanked);

    void deletePypiArtifact(@NonNull PackageArtifact artifact);

    void writeData() throws PackageException;

    String getIndexerName();
}
