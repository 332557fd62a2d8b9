/*
 * Keeps Conan repository metadata in step with deployed files: for each queued path it copies
 * parsed file attributes onto the artifact, writes a timestamp file under the revision root, adds
 * that revision to the index one folder up, and, for top-level recipe indexes, records the recipe
 * reference in the packages ref file. The four steps run in that order for each item, and each
 * later step depends on the one before. A timestamp that was not rewritten stops the revision
 * index update, and only a returned index path reaches the packages ref step. The removal methods
 * take revisions and references back out of those same index files. Reads go through the download
 * and repository services and writes through the upload service, all obtained once in the
 * constructor.
 */
package com.jalrenor.ph.conan.indexer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.conan.indexer.packagesindex.ConanPackagesIndex;
import com.jalrenor.ph.conan.indexer.packagesindex.ConanPackagesIndexParser;
import com.jalrenor.ph.conan.indexer.properties.ConanFileParser;
import com.jalrenor.ph.conan.indexer.properties.ConanInfoParser;
import com.jalrenor.ph.conan.indexer.properties.ConanPackageMetadata;
import com.jalrenor.ph.conan.indexer.properties.ConanRecipeMetadata;
import com.jalrenor.ph.conan.indexer.revisionindex.model.v2.ConanRevision;
import com.jalrenor.ph.conan.indexer.revisionindex.model.v2.ConanRevisionParser;
import com.jalrenor.ph.conan.indexer.revisionindex.model.v2.ConanRevisionsList;
import com.jalrenor.ph.conan.indexer.timestamp.ConanTimestamp;
import com.jalrenor.ph.conan.indexer.timestamp.ConanTimestampParser;
import com.jalrenor.ph.conan.util.ConanPathType;
import com.jalrenor.ph.conan.util.ConanPathUtils;
import com.jalrenor.ph.conan.workque.ConanAddMetadataPropertiesWorkItem;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ConanMetadataIndexer {

    /**
     * Repository that every method works on; index() passes this same value into the private
     * methods' repoKey parameters, and the removal methods use it directly.
     */
    private final String repoKey;
    /**
     * Used for reading file content through getStream and artifact details through getArtifact;
     * the index parsers also read through it.
     */
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerUploadService uploadService;
    /**
     * Source of the timestamp override threshold read in shouldOverrideTimestamp.
     */
    private final PackageHandlerSystemPropsService systemPropsService;

    public ConanMetadataIndexer(String repoKey, PackageHandlerService packageHandlerService) {
        this.repoKey = repoKey;
        this.downloadService = packageHandlerService.downloadService();
        this.repositoryService = packageHandlerService.repositoryService();
        this.uploadService = packageHandlerService.uploadService();
        this.systemPropsService = packageHandlerService.systemPropsService();
    }
    /**
     * Go over all work items and index/add properties for each one.
     *
     * @param workItems List of work items to process
     */
    public void index(List<ConanAddMetadataPropertiesWorkItem> workItems) {
        // Items are processed one at a time in list order. An IOException or PackageException in
        // one item is logged and the loop moves on to the next item. Within an item, a thrown
        // exception skips the rest of that item's steps.
        workItems.forEach(item -> {
            String path = item.getPath();
            try {
                extractAndSetProperties(repoKey, path);
                // The returned timestamp carries a flag saying whether the file was written; the
                // next call uses that flag to decide whether to touch the index.
                ConanTimestamp timestamp = createTimestampFileIfNeeded(repoKey, path);
                String indexPath = handleIncrementalRevisionIndex(repoKey, path, timestamp);
                // indexPath is null whenever the revision index was skipped, and this call then
                // does nothing beyond logging.
                handleIncrementalPackagesRef(repoKey, indexPath);
            } catch (IOException | PackageException e) {
                log.error("Failed while indexing package file {}:{}. Exception: {}", repoKey, path, e.getMessage());
                log.debug("Failed while indexing package file {}:{}", repoKey, path, e);
            }
        });
    }

    private void extractAndSetProperties(@NonNull String repoKey, @NonNull String path) throws PackageException, IOException {
        // Only recipe files and conaninfo files carry properties. Other paths return at once
        // without error, so the later steps for the item still run.
        if (!ConanPathUtils.isPackageRecipe(path) && !ConanPathUtils.isConanInfoFile(path)) {
            log.debug("Conan file is not relevant for extract properties {}:{}", repoKey, path);
            return;
        }
        try (  // We download the entire content here as we need to pass the content to other methods
            InputStream inputStream = downloadService.getStream(repoKey, path)
        ) {
            // Decoded with the platform default charset; the whole text is held in memory because
            // the parsers take a String.
            String fileContents = IOUtils.toString(inputStream, Charset.defaultCharset());
            // TODO -- we need to handle runtime dependencies that could also be in conaninfo, in this case set each one of the attributes separately
            Multimap<String, String> fileProperties = getPropertiesFromFile(repoKey, path, fileContents);
            // Both exception branches below rethrow after logging, so index() abandons the
            // timestamp and index steps for this item.
            repositoryService.setAttributes(repoKey, path, fileProperties);
        } catch (PackageException e) {
            log.error("Failed to set extracted properties for file {}:{}. Exception: {}", repoKey, path, e.getMessage());
            log.debug("Failed to set extracted properties for file {}:{}", repoKey, path, e);
            throw e;
        } catch (IOException e) {
            log.error("Failed to get a content while extracting file {}:{}. Exception: {}", repoKey, path, e.getMessage());
            log.debug("Failed to get a content while extracting file {}:{}", repoKey, path, e);
            throw e;
        }
    }

    private ConanTimestamp createTimestampFileIfNeeded(@NonNull String repoKey, @NonNull String path) throws PackageException {
        // Starts with no path and not marked updated. It is marked only after a successful write,
        // and that flag gates the rest of the indexing.
        ConanTimestamp timestamp = new ConanTimestamp();
        String revisionRootFolder = ConanPathUtils.getRevisionRootFolderByPath(path);
        // An empty root means the path lies under neither a recipe revision nor a package
        // revision; the unmarked timestamp returned here makes the index step skip.
        if (StringUtils.isEmpty(revisionRootFolder)) {
            log.warn("Couldn't determine revision root of '{}'. Path is not of type recipe or package. Timestamp cannot be saved which will result in index inconsistency", path);
            return timestamp;
        }
        String timestampPath = ConanPathUtils.getTimestampFilePath(revisionRootFolder);
        timestamp.setPath(timestampPath);
        try {
            // When no timestamp file exists yet, execution falls through to the write below.
            if (repositoryService.exists(repoKey, timestampPath)) {
                // A null artifact or a file old enough to pass the threshold both lead to a
                // rewrite; otherwise the method returns early with the flag unset. Example: with
                // the default one-minute threshold, a file modified 30 seconds ago is kept and one
                // modified 90 seconds ago is overwritten.
                PackageArtifact artifact = downloadService.getArtifact(repoKey, timestampPath);
                // If our other condition for override is not met, skip writing the timestamp file
                if (artifact == null || shouldOverrideTimestamp(artifact)) {
                    // Proceed to write the timestamp file
                } else {
                    log.debug("Timestamp already exists at '{}:{}', and the overwrite threshold has not passed yet - " +
                            ".timestamp file will not be overwritten and this revision will not be considered latest",
                        repoKey, timestampPath);
                    return timestamp;
                }
            }
        } catch (PackageException e) {
            log.error("Failed to get a timestamp artifact {}:{}. {}", repoKey, timestampPath, e.getMessage());
            log.debug("Failed to get a timestamp artifact {}:{}", repoKey, timestampPath, e);
            throw e;
        }
        ConanTimestampParser.writeTimestamp(repoKey, uploadService, timestamp);
        // Marked only after writeTimestamp returns; if that write throws, the exception propagates
        // and the flag stays unset.
        timestamp.setUpdated();
        return timestamp;
    }
    /**
     * Update Conan index incrementally using the path of a relevant artifact.
     * A relevant artifact is a timestamp, recipe file, package summary, conan manifest, etc.
     *
     * @param repoKey     Key of a repository to index
     * @param path        Path of the artifact used to index
     * @param timestamp   The timestamp of the creation of the index entry
     */
    private String handleIncrementalRevisionIndex(@NonNull String repoKey,
                                           @NonNull String path,
                                           @NonNull ConanTimestamp timestamp) throws PackageException {
        // Each skip path returns null, and null tells handleIncrementalPackagesRef that there is
        // nothing to add.
        if (!timestamp.isUpdated()) {
            log.debug("Conan timestamp not updated {}:{}. Skipping package index", repoKey, path);
            return null;
        }
        // Checks the timestamp's own path, which is only set when a revision root was found.
        if (!ConanPathUtils.isUnderValidPathTimestamp(timestamp.getPath())) {
            log.debug("Skipping incremental index update due to non valid timestamp path {}", timestamp.getPath());
            return null;
        }
        String revisionPath = ConanPathUtils.getRevisionRootFolderByPath(path);
        if (StringUtils.isNotEmpty(revisionPath)) {
            // The index lives one level above the revision root folder and is shared by all
            // sibling revisions. Example: a revision root p/r1 gives parent p, and the index path
            // is built from p.
            String parent = PathUtils.getParent(revisionPath);
            if (StringUtils.isNotEmpty(parent)) {
                String indexPath = ConanPathUtils.getIndexFilePath(parent);
                log.debug("Conan indexer. path parent {}", indexPath);
                ConanRevisionsList metadata = readIndexFile(repoKey, indexPath);
                // Null only when reading failed; a missing file yields a new empty list instead.
                if (metadata == null) {
                    return null;
                }
                // addIndex swallows its own errors, so the write below still runs even if the
                // entry could not be added, rewriting the list as it was read.
                addIndex(repoKey, metadata, indexPath, timestamp);
                writeToIndexFile(repoKey, metadata, indexPath);
                // Returned so the packages ref step can check whether this is a top-level recipe
                // index.
                return indexPath;
            }
        }
        return null;
    }


    private void handleIncrementalPackagesRef(@NonNull String repoKey, String indexPath) {
        if (StringUtils.isEmpty(indexPath)) {
            log.warn("Skipping packages.ref update for empty path");
            return;
        }
        // Package-level indexes do not add to packages ref; only a top-level recipe index does.
        if (!ConanPathUtils.isConanTopLevelIndex(indexPath)) {
            log.debug("Skipping packages.ref update for irrelevant index level path {}", indexPath);
            return;
        }
        try {
            // A missing packages index file starts a fresh empty index rather than failing.
            ConanPackagesIndex packagesIndex = repositoryService.exists(repoKey, ConanPathUtils.PACKAGES_INDEX_FILE)
                    ? ConanPackagesIndexParser.readPackagesRefIndex(repoKey, downloadService) : new ConanPackagesIndex();
            log.debug("Conan repo index read for repo{}, item: {}", repoKey, indexPath);
            // A parsed file may carry no packages set. The set is sorted, so adding a reference
            // that is already present leaves it unchanged.
            if (packagesIndex.getPackages() == null) {
                packagesIndex.setPackages(new TreeSet<>());
            }
            SortedSet<String> packages = packagesIndex.getPackages();
            packages.add(ConanPathUtils.getRecipeReferenceV1(indexPath));
            // Written every time, even when the reference was already present.
            ConanPackagesIndexParser.writePackagesRefIndex(repoKey, packagesIndex, uploadService);
        } catch (IOException | PackageException e) {
            // Errors are logged and not rethrown, so a packages ref failure never ends the item's
            // processing in index() with an exception.
            log.error("Failed to build conan packages index: {}", e.getMessage());
            log.debug("Failed to build conan packages index", e);
        }
    }

    /**
     * Drops a removed revision from the index.json at indexPath; a recipe index left empty also drops the recipe
     * from .conan/packages.ref.json.
     */
    public void removeRevision(@NonNull String indexPath, @NonNull String revision) throws PackageException, IOException {
        // A null result means there is no index to read, and the call ends without writing
        // anything.
        ConanRevisionsList revisionsList = ConanRevisionParser.readFromIndexJson(repositoryService, downloadService, repoKey, indexPath);
        if (revisionsList == null) {
            return;
        }
        // Matches on the revision string alone, so every entry with that revision is dropped
        // whatever its timestamp.
        revisionsList.getRevisions().removeIf(conanRevision -> revision.equals(conanRevision.getRevision()));
        // An emptied list makes writeToIndexFile undeploy the index file instead of writing it.
        writeToIndexFile(repoKey, revisionsList, indexPath);
        // Only a top-level recipe index that is now empty removes its reference; package indexes
        // never touch packages ref.
        if (revisionsList.getRevisions().isEmpty() && ConanPathUtils.isConanTopLevelIndex(indexPath)) {
            removePackagesRef(ConanPathUtils.getRecipeReferenceV1(indexPath));
        }
    }

    /** Drops a removed recipe ("name/version@user/channel") from .conan/packages.ref.json. */
    public void removePackagesRef(@NonNull String reference) throws PackageException, IOException {
        // Nothing to remove when the packages index file does not exist.
        if (!repositoryService.exists(repoKey, ConanPathUtils.PACKAGES_INDEX_FILE)) {
            return;
        }
        ConanPackagesIndex packagesIndex = ConanPackagesIndexParser.readPackagesRefIndex(repoKey, downloadService);
        // Rewrites only when the reference was present and actually removed, so an unknown
        // reference causes no upload.
        if (packagesIndex.getPackages() != null && packagesIndex.getPackages().remove(reference)) {
            ConanPackagesIndexParser.writePackagesRefIndex(repoKey, packagesIndex, uploadService);
        }
    }

    private void addIndex(@NonNull String repoKey,
                          @NonNull ConanRevisionsList revisionsList,
                          @NonNull String indexPath,
                          @NonNull ConanTimestamp timestamp) {
        log.debug("Handling ADD index event on '{}'", timestamp.getPath());
        // Any exception is logged here and not rethrown, including the IllegalArgumentException
        // from findRevisionInSet.
        try {
            log.debug("Indexing Conan metadata for repo '{}' on path '{}'", repoKey, timestamp.getPath());
            updateRevisionsIndex(timestamp, revisionsList, indexPath);
        } catch (Exception e) {
            log.error("Error occurred while adding to index: {}", e.getMessage());
            log.debug("Error occurred while adding to index", e);
        }
    }

    private void updateRevisionsIndex(@NonNull ConanTimestamp timestamp,
                                      ConanRevisionsList revisionsList,
                                      String indexPath) {
        // The revision is the name of the folder that holds the timestamp file. Example: a
        // timestamp path a/b/r1/ts gives parent a/b/r1 and revision r1.
        String revision = extractRevisionFromPath(timestamp.getPath());
        log.debug("Updating Conan index file at '{}' with data of '{}'", indexPath, timestamp.getPath());
        if (StringUtils.isBlank(revision)) {
            log.error("Cannot add Conan revision '{}' to index - package revision is empty. Path {}", revision, timestamp.getPath());
            return;
        }
        log.debug("Updating Conan index for revision at '{}'. Revision '{}'", timestamp.getPath(), revision);

        SortedSet<ConanRevision> revisions = revisionsList.getRevisions();
        // The new entry carries the timestamp just written, so re-indexing an existing revision
        // refreshes its time.
        ConanRevision conanRevisionToAdd = new ConanRevision(revision, timestamp.getTimestampFormatted());
        // Replaces in two steps: drop any existing entry for this revision, then add the new one.
        // If the drop fails, the old entry stays and nothing is added.
        if (revisionAlreadyInSetFailedToRemove(indexPath, revision, revisions, conanRevisionToAdd)) return;
        addRevisionToList(indexPath, revision, revisions, conanRevisionToAdd);
    }

    private String extractRevisionFromPath(String path) {
        String timestampParent = PathUtils.getParent(path);
        return PathUtils.getLastPathElement(timestampParent);
    }

    private boolean revisionAlreadyInSetFailedToRemove(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        // Found by scanning for an equal revision string, not through the set's own lookup.
        ConanRevision revisionInSet = findRevisionInSet(revisions, conanRevisionToAdd);
        // No entry for this revision means there is nothing to remove, and the add may proceed.
        if (revisionInSet != null) {
            // Try to remove the revision from the set with the changed timestamp so we add it
            // to the end of the list. Set will use an equals that checks only for equality of the revision itself
            if (!revisions.remove(revisionInSet)) {
                // If remove failed we can't continue to add it again because it will exist twice, and timestamp will be updated
                log.warn("Revision '{}' was already in index '{}', couldn't remove it before updating new entry", revision, indexPath);
                return true;
            }
            log.debug("Revision '{}' was already in index '{}'. Removed it before updating with new entry", revision, indexPath);
        }
        return false;
    }

    @Nullable
    private ConanRevision findRevisionInSet(SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToFind) {
        // Returns the first entry whose revision string equals the requested one, or null when
        // none matches; timestamps play no part in the match.
        String revisionToLookFor = conanRevisionToFind.getRevision();
        // This can only happen if the code happens to flow through here, but this is generally an obvious programming error
        if (StringUtils.isEmpty(revisionToLookFor)) {
            // Thrown for a null or empty revision; updateRevisionsIndex already returns on a blank
            // revision before reaching this point.
            throw new IllegalArgumentException("Can't have a revision without name");
        }
        return revisions.stream()
            .filter(revision -> revisionToLookFor.equals(revision.getRevision()))
            .peek(revision -> log.debug("Found revision in set: {}", revision))
            .findFirst()
            .orElse(null);
    }

    private void addRevisionToList(String indexPath, String revision, SortedSet<ConanRevision> revisions, ConanRevision conanRevisionToAdd) {
        // add returns false when the set already holds an entry it treats as equal, which leaves
        // the old entry and its timestamp in place.
        if (revisions.add(conanRevisionToAdd)) {
            log.debug("Added '{}' to revisions list", revision);
        } else {
            // This should never happen because we remove the entry if it exists, but if already exists the entry will not be updated
            log.warn("Revision '{}' was already in index at '{}'. Cannot add it to the index as the timestamp cannot be changed", revision, indexPath);
        }
    }

    @VisibleForTesting
    void writeToIndexFile(@NonNull String repoKey, @NonNull ConanRevisionsList conanRevisionsList, @NonNull String indexPath) throws PackageException {
        try {
            // A null or empty list means the index has no revisions left, so the stored file is
            // undeployed instead of written.
            if (CollectionUtils.isNullOrEmpty(conanRevisionsList.getRevisions())) {
                log.debug("Conan index file '{}' empty, skipping index write and removing the previous file", indexPath);
                repositoryService.undeployArtifact(repoKey, indexPath);
                log.debug("Conan index file '{}' was removed", indexPath);
                return;
            }
            // When the parent folder is gone there is nowhere to write, so the write is skipped
            // with only a debug log.
            if (!repositoryService.exists(repoKey, PathUtils.getParent(indexPath))) {
                log.debug("Parent folder of the index file '{}' doesn't exist, skipping index write", indexPath);
                return;
            }
        } catch (PackageException e) {
            // A failure of the undeploy or the exists check is logged and swallowed; only a
            // failure of the final write propagates to the caller.
            log.error("Failed to delete old index on Conan repository {}:{}. {}", repoKey, indexPath, e.getMessage());
            return;
        }
        ConanRevisionParser.writeRevisionIndexFile(repoKey, conanRevisionsList, indexPath, uploadService);
    }

    @Nullable
    private ConanRevisionsList readIndexFile(@NonNull String repoKey, @NonNull String indexPath) {
        log.debug("Reading Conan index file at '{}'", indexPath);
        ConanRevisionsList conanRevisionsList = null;

        try {
            conanRevisionsList = ConanRevisionParser.readFromIndexJson(repositoryService, downloadService, repoKey, indexPath);
        } catch (PackageException e) {
            // A read failure returns null, which handleIncrementalRevisionIndex treats as a reason
            // to skip, leaving the stored file unchanged.
            log.warn("Conan index read failed. Skipping index update. repoKey: {}, path: {}", repoKey, indexPath);
            return null;
        }

        // Null from the parser means no index exists yet; the new list gets its reference set from
        // the path type.
        if (conanRevisionsList == null) {
            log.debug("Conan index is empty. Creating a new one.");
            conanRevisionsList = new ConanRevisionsList();
            setIndexReferenceByType(indexPath, conanRevisionsList);
        }
        return conanRevisionsList;
    }

    private void setIndexReferenceByType(@NonNull String indexPath, @NonNull ConanRevisionsList conanRevisionsList) {
        // RECIPE indexes get a recipe reference and PACKAGE indexes a package reference; UNKNOWN
        // leaves both unset and only logs a warning.
        ConanPathType pathType = ConanPathUtils.getIndexTypeByPath(indexPath);
        switch (pathType) {
            case RECIPE:
                conanRevisionsList.setReference(ConanPathUtils.getRecipeReferenceV1(indexPath));
                break;
            case PACKAGE:
                conanRevisionsList.setPackageReference(
                    ConanPathUtils.getPackageReference(indexPath, false));
                break;
            case UNKNOWN:
                log.warn("Couldn't detect index type of '{}', cannot set reference on index", indexPath);
                break;
            default:
                break;
        }
    }

    private boolean shouldOverrideTimestamp(@NonNull PackageArtifact timestamp) {
        // True when the stored file's age in milliseconds reaches the configured threshold, which
        // defaults to 60000 (one minute). Example: now 100000 and last modified 50000 give an age
        // of 50000, below 60000, so the result is false.
        return System.currentTimeMillis() - timestamp.getLastModified() >= systemPropsService.getLongValue(
            "conan.index.timestamp.override.threshold.millis",
            TimeUnit.MINUTES.toMillis(1)
        );
    }

    /**
     * Read properties from Conan package metadata files
     *
     * @param repoKey Key of the repository holding the file
     * @param path    The path in the repository of the deployed file
     * @param content The content of the deployed file
     * @return A Multimap containing the properties collected from the file
     */
    private Multimap<String, String> getPropertiesFromFile(@NonNull String repoKey, @NonNull String path, String content) {
        Multimap<String, String> props = HashMultimap.create();

        // A null content yields an empty map.
        if (content == null) {
            return props;
        }

        // Split the path to its parts
        String[] tokens = path.split("/");
        // At least five segments are needed because indexes 0 to 4 are read below; a shorter path
        // gives an empty map.
        if (tokens.length < 5) {
            log.error("Invalid file path for deployment - too short: '{}'", path);
            return props;
        }

        // Extract basic information from the file path
        // Better check if the content location is constructed as expected
        // To do:  check if path validation supports exporter identification with TREFALT and SHORT_REV_REF
        // To do:  Prepare collection of available/supported? exporters
        String packageName = tokens[1];
        // Segments are taken by position: for a path u/n/v/c/r/..., the first is the user, then
        // come the name, version, channel and recipe revision.
        String version = tokens[2];
        String user = tokens[0];
        String channel = tokens[3];
        String rRev = tokens[4];

        // These four path-derived properties are set for both recipe and conaninfo files.
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.name", packageName);
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.version", version);
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.user", user);
        CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.channel", channel);

        // Recipe files get author, license, url and vendor parsed from their own content.
        if (ConanPathUtils.isPackageRecipe(path)) {
            ConanRecipeMetadata data = ConanFileParser.parseMetadata(content);
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.author", data.getAuthor());
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.license", data.getLicense());
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.url", data.getUrl());
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.package.vendor", data.getVendor());
        } else if (ConanPathUtils.isConanInfoFile(path)) {
            // Conaninfo files get settings and options from their content, plus the four recipe
            // properties copied from attributes already set on the recipe file at conanFilePath,
            // so those only appear once the recipe itself has properties.
            props.putAll(getPropertiesFromConanInfo(repoKey, path, content));
            String conanFilePath = ConanPathUtils.getConanFilePath(user, packageName, version, channel, rRev);
            List<String> propNames = Arrays.asList(
                "conan.package.author",
                "conan.package.license",
                "conan.package.url",
                "conan.package.vendor"
            );
            propNames.forEach(name -> {
                try {
                    // Attributes are fetched once per property name, four reads in all; a failure
                    // for one name is logged and the other names are still copied.
                    Multimap<String, String> singleProp = CollectionUtils.createMultimapFromSingleKey(name, repositoryService.getAttributes(repoKey, conanFilePath).get(name));
                    props.putAll(singleProp);
                } catch (PackageException e) {
                    log.error("Error on setting conaninfo properties for {}:{}. Property {}", repoKey, path, name, e);
                }
            });
        }
        return props;
    }

    private Multimap<String, String> getPropertiesFromConanInfo(@NonNull String repoKey, @NonNull String path, @NonNull String content) {
        log.trace("Processing conaninfo.txt of {}:{}", repoKey, path);
        Multimap<String, String> props = HashMultimap.create();
        try {
            ConanPackageMetadata info = ConanInfoParser.parseMetadata(content);
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.recipe_hash", info.getRecipeHash());
            // Each setting and option becomes its own key under a conan.settings. or
            // conan.options. prefix. Example: a setting os=Linux becomes key conan.settings.os
            // with value Linux.
            if (info.getSettings() != null) {
                info.getSettings().forEach(item -> props.put("conan.settings." + item.getKey(), item.getValue()));
            }
            if (info.getOptions() != null) {
                info.getOptions().forEach(item -> props.put("conan.options." + item.getKey(), item.getValue()));
            }
            CollectionUtils.addNotNullAndBlankPropertyToMultimap(props, "conan.requires", info.getFullRequires());
        } catch (PackageException e) {
            // A parse failure is logged and an empty map is returned, so the caller still keeps
            // its path-derived properties.
            log.error("Error parsing file {}:{} Exception: {}", repoKey, path, e.getMessage());
        }
        return props;
    }
}
