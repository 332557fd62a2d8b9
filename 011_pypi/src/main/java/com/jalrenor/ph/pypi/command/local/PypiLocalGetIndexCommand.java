/*
 * Searches a repository for artifacts carrying the given filtering properties and keeps those with
 * a supported distribution extension. Each kept artifact becomes an index entry whose link is
 * built from the link prefix and whose requires-python and yanked values come from its pypi.*
 * properties.
 */
package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.CollectionUtils;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds a package simple index from the properties of the distribution files that match the
 * given properties; null when none matches.
 */
@Slf4j
public class PypiLocalGetIndexCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiLocalGetIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Nullable
    public PypiSimpleIndex getIndex(String repoKey, FilteringProperty primaryProperty, List<FilteringProperty> properties,
                                    String linkPrefix) throws PackageException {
        // The TreeSet orders by PypiIndexEntry.compareTo, which compares names only. An artifact
        // with the same name as one already added is dropped, so the first one found wins.
        SortedSet<PypiIndexEntry> entries = new TreeSet<>();
        List<PackageArtifact> artifacts = packageHandlerService.searchService()
                .findArtifactsWithProps(repoKey, "", primaryProperty, properties, false).toList();
        for (PackageArtifact artifact : artifacts) {
            if (PypiUtils.isSupportedExtension(artifact.getPath())) {
                // A missing property gives a null attribute, which PypiIndexEntry.toString then
                // leaves out of the anchor.
                entries.add(new PypiIndexEntry(artifact.getName(), PypiUtils.artifactToUrl(artifact, linkPrefix),
                        CollectionUtils.getSingleValueProperty(artifact.getProperties(), "pypi.requires.python"),
                        CollectionUtils.getSingleValueProperty(artifact.getProperties(), "pypi.yanked")));
            }
        }
        log.debug("Found {} distributions in repo {} for {}", entries.size(), repoKey, primaryProperty);
        // Null rather than an empty index, so callers can tell that no distribution matched.
        return entries.isEmpty() ? null : new PypiSimpleIndex(entries);
    }
}
