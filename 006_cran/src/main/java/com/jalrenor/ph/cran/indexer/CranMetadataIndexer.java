/*
 * Keeps a CRAN repository's PACKAGES index in step with package uploads, deletions and reindex
 * requests. indexItems derives the PACKAGES path from each work item and loads the current index
 * with readFromPackagesFile, or builds a fresh one in reindex. It changes that index in memory
 * through addIndex or removeIndex and uploads the result with writePackagesToFile. addIndex relies
 * on CranMetadataExtractor for the package's DESCRIPTION data, and it also writes item attributes,
 * relocates packages uploaded under .temp and archives versions that are not the latest. Index
 * entries are keyed by package name plus path, and at most one version is kept per key.
 */
package com.jalrenor.ph.cran.indexer;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.CranParsingException;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranMetadataKey;
import com.jalrenor.ph.cran.indexer.model.CranPackagesMetadata;
import com.jalrenor.ph.cran.utils.CranArchiver;
import com.jalrenor.ph.cran.utils.CranConstant;
import com.jalrenor.ph.cran.utils.CranMetadataUtils;
import com.jalrenor.ph.cran.utils.CranPackagesParser;
import com.jalrenor.ph.cran.utils.CranPackagesType;
import com.jalrenor.ph.cran.utils.CranVersionComparator;
import com.jalrenor.ph.cran.workqueue.CranAddWorkItem;
import com.jalrenor.ph.cran.workqueue.CranReindexWorkItem;
import com.jalrenor.ph.cran.workqueue.CranRemoveWorkItem;
import com.jalrenor.ph.cran.workqueue.CranWorkItem;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranMetadataIndexer {

    private static final Logger log = LoggerFactory.getLogger(CranMetadataIndexer.class);

    private final String repoKey;
    private final PackageHandlerRepositoryService repositoryService;
    private final PackageHandlerArtifactService downloadService;
    private final PackageHandlerSecurityService securityService;
    private final PackageHandlerUploadService uploadService;
    private final CranMetadataExtractor cranMetadataExtractor;
    private final PackageHandlerSearchService searchService;
    private final PackageHandlerSystemPropsService propsService;


    /**
     * All services come from the one PackageHandlerService, and the extractor shares the same
     * download service that is used here to read PACKAGES files.
     */
    public CranMetadataIndexer(String repoKey, PackageHandlerService packageHandlerService) {
        this.repoKey = repoKey;
        this.repositoryService = packageHandlerService.repositoryService();
        this.downloadService = packageHandlerService.downloadService();
        this.securityService = packageHandlerService.securityService();
        this.uploadService = packageHandlerService.uploadService();
        this.searchService = packageHandlerService.searchService();
        this.propsService = packageHandlerService.systemPropsService();
        this.cranMetadataExtractor = new CranMetadataExtractor(downloadService);
    }

    /**
     * Each task loads, updates and writes its own PACKAGES file, so no metadata object is shared
     * between tasks. A CranParsingException from readFromPackagesFile is not caught here and stops
     * the remaining tasks.
     */
    public void indexItems(List<CranWorkItem> tasks) {
        for(CranWorkItem task: tasks) {
            String itemPath = task.getPath();
            String packagesPath = CranConstant.getPackagesPath(itemPath);

            CranPackagesMetadata packagesMetadata;

            if(task instanceof CranAddWorkItem) {
                //- Read packages file
                packagesMetadata = readFromPackagesFile(packagesPath);
                //- Add Index
                addIndex((CranAddWorkItem) task,packagesMetadata);

            } else if(task instanceof CranRemoveWorkItem) {
                //- Read packages file
                packagesMetadata = readFromPackagesFile(packagesPath);
                //- Remove Index
                removeIndex((CranRemoveWorkItem) task, packagesMetadata);

            } else if(task instanceof CranReindexWorkItem) {
                packagesMetadata = reindex((CranReindexWorkItem) task, packagesPath);
            } else {
                // The return ends the whole loop, so tasks after an unrecognised item are neither
                // indexed nor written.
                log.warn("No index action determined");
                return;
            }
            //- Write packages file
            writePackagesToFile(packagesMetadata, packagesPath);
        }
    }

    /**
     * Rebuilds an index from scratch. Every artifact with the directory's package extension under
     * the PACKAGES file's parent is passed through addIndex into an empty metadata object, so
     * entries for files no longer present drop out once the result is written. Because addIndex is
     * reused, each artifact also gets attributes written, may be moved out of .temp and may
     * trigger archiving.
     */
    public CranPackagesMetadata reindex(CranReindexWorkItem task, String packagesPath) {
        String packagesFileDirectory = task.getPath();
        String pkgType = CranPackagesType.getExtensionByPath(packagesFileDirectory);
        List<PackageArtifact> artifacts = searchService.findArtifactsByExtension(repoKey, PathUtils.getParent(packagesPath),pkgType)
                .collect(Collectors.toList());
        CranPackagesMetadata packagesMetadata = new CranPackagesMetadata();
        for (PackageArtifact artifact:artifacts) {
            CranAddWorkItem cranAddWorkItem = new CranAddWorkItem(artifact.getRepoKey(),artifact.getPath(), artifact);
            addIndex(cranAddWorkItem,packagesMetadata);
        }
        return packagesMetadata;
    }

    /**
     * Name and version come from the work item, not from the deleted file. A failure is only
     * logged, so indexItems still rewrites the PACKAGES file unchanged.
     */
    private void removeIndex(CranRemoveWorkItem task, CranPackagesMetadata packagesMetadata) {
        String path = task.getPath();
        try {
            String name = task.getName();
            String version = task.getVersion();

            if (StringUtils.isBlank(name) || StringUtils.isBlank(version)) {
                throw new IllegalStateException("CRAN package in " + path
                                                        + " is missing the required properties to allow removing it from the index");
            }
            log.debug("Removing CRAN metadata for repo '{}' on path '{}'", repoKey, path);
            removeIndexEntry(name, version, task.getCranPath(), packagesMetadata);
        } catch (Exception e) {
            log.error("Error occurred while indexing: {}", e.getMessage());
            log.debug("Error occurred while indexing", e);
        }
    }

    /**
     * A missing PACKAGES file yields an empty CranPackagesMetadata, and updatePackagesIndex
     * initialises its entries if they are null. An unreadable file is rethrown as
     * CranParsingException rather than treated as empty, so that task never writes over the
     * existing index.
     */
    private CranPackagesMetadata readFromPackagesFile(String packagesPath) {
        if (repositoryService.existsLocally(repoKey, packagesPath)) {
            try (InputStream indexStream = downloadService.getStream(repoKey, packagesPath)) {
                return CranPackagesParser.parse(indexStream);
            } catch (Exception e) {
                log.error("Metadata indexing failing on CRAN repository {} : {}", repoKey, e.getMessage());
                log.debug("", e);
                throw new CranParsingException("Metadata indexing failing on CRAN repository " + repoKey, e);
            }
        }
        return new CranPackagesMetadata();
    }


    /**
     * Metadata with a null name means extraction failed, so the item is left out of the index and
     * no attributes, move or archiving happen. Otherwise the steps run in this order: attributes
     * on the uploaded path, the in-memory PACKAGES update, the move out of .temp, then archiving
     * of older versions by package name. Errors are logged and swallowed, so one bad package does
     * not stop a reindex.
     */
    private void addIndex(CranAddWorkItem task, CranPackagesMetadata packagesMetadata) {
        String path = task.getPath();
        try {

            log.debug("Extracting CRAN metadata for repo '{}' on path '{}'", repoKey, path);

            CranMetadata metadata = cranMetadataExtractor.extract(task.getArtifact());

            log.debug("Indexing CRAN metadata for repo '{}' on path '{}'", repoKey, path);

            /*
             * Skip packages whose metadata extraction failed
             */
            if (metadata.getName() != null) {
                CranMetadataUtils.writeAttributes(repositoryService,repoKey,path,metadata);
                log.debug("Updating PACKAGES for repository {}", repoKey);

                updatePackagesIndex(metadata, path, packagesMetadata);
                // Move packages not in metadata path to metadata path
                movePackageIfNeeded(task.getRepoKey(), path, metadata);
                new CranArchiver(repositoryService,searchService, propsService).archiveNotLatest(repoKey,path,metadata.getName());
            }
        } catch (Exception e) {
            log.error("Error occurred while indexing: {}", e.getMessage());
            log.info("Error occurred while indexing", e);
        }
    }


    /**
     * Update PACKAGES index
     *
     * @param pkg - Package to be indexed
     */
    private void updatePackagesIndex(CranMetadata pkg, String path, CranPackagesMetadata packagesMetadata) {
        log.debug("Updating PACKAGES file with {}:{}", pkg.getName(), pkg.getVersion());

        String pkgName = pkg.getName();
        // Both values are required because the name forms the index key and the version decides
        // replacement in putOrReplacePackageIfNeeded.
        if (!StringUtils.isBlank(pkgName) && !StringUtils.isBlank(pkg.getVersion())) {
            // Get current packages list
            if(packagesMetadata.getEntries() == null){
                packagesMetadata.initEntries();
            }
            putOrReplacePackageIfNeeded(pkg, packagesMetadata);
        } else {
            log.error("Cannot add package {} to PACKAGES - package name or version is empty!", path);
        }
    }

    private void putOrReplacePackageIfNeeded(CranMetadata newPkg, CranPackagesMetadata packagesMetadata) {
        // The key combines the name and the metadata's path, so the same package name in different
        // locations keeps separate entries. An existing entry is replaced only when
        // CranVersionComparator.isAfter reports the new version as later. Re-adding the same or an
        // older version leaves the index unchanged, so each key holds the latest version seen.
        CranMetadataKey pkgKey = new CranMetadataKey(newPkg.getName(), newPkg.getPath());
        CranMetadata oldPackageEntry = packagesMetadata.getEntries().get(pkgKey);
        if (oldPackageEntry == null) {
            // Package is new and not exist in index, index it
            log.debug("Creating PACKAGES file entry for package {} version {}", newPkg.getName(),
                      newPkg.getVersion());
            packagesMetadata.getEntries().put(pkgKey, newPkg);
        } else {
            // Package exist in the index
            if (CranVersionComparator.isAfter(newPkg.getVersion(),oldPackageEntry.getVersion())) {
                log.debug("Replacing PACKAGES file entry for package {} version {} with version {}", pkgKey.getName(),
                          oldPackageEntry.getVersion(), newPkg.getVersion());
                packagesMetadata.getEntries().put(pkgKey, newPkg);
            }
        }
    }

    /**
     * Move a package uploaded under `.temp` to its metadata based location
     *
     * @param repoKey - Current repository key
     * @param path    - Path to package under repoKey
     * @param cranMetadata  - Current package metadata
     * @throws PackageException
     */
    private void movePackageIfNeeded(String repoKey, String path, CranMetadata cranMetadata) throws PackageException {
        // Only paths starting with .temp are relocated, and the target is computed from the
        // metadata. Without write permission on the target, the package stays where it is and only
        // an error is logged.
        if (path.startsWith(".temp")) {
            // Move package to CRAN metadata location
            String targetPath = CranMetadataUtils.retrieveTempFileTargetLocation(path,cranMetadata);
            if(!securityService.canWrite(repoKey, targetPath)) {
                log.error("Can't move CRAN package {}:{} to {}", cranMetadata.getName(),cranMetadata.getVersion(), targetPath);
            } else {
                repositoryService.move(repoKey, repoKey, path, targetPath);
            }
        }
    }

    /**
     * Delete the package data from the PACKAGES index.
     *
     * @param name - Package name
     * @param version - Package version
     * @param cranPath - Package path used in the index key
     * @param packages - Current packages entries
     */
    private void removeIndexEntry(String name, String version, String cranPath, CranPackagesMetadata packages) {
        if (packages.getEntries() != null && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
            Map<CranMetadataKey, CranMetadata> cranPackagesMetadata = packages.getEntries();
            CranMetadataKey metadataKey = new CranMetadataKey(name, cranPath);
            CranMetadata packageMetadata = cranPackagesMetadata.get(metadataKey);

            // The entry is removed only when its stored version equals the removed one exactly.
            // Example: with version 2.0 indexed, deleting the 1.0 file leaves the 2.0 entry in
            // place.
            if(packageMetadata != null && packageMetadata.getVersion().equals(version)) {
                cranPackagesMetadata.remove(metadataKey);
            }
        }
    }

    /**
     * Write packages to PACKAGES file.
     *
     * @param allPackages - Package entries.
     * @param packagesFilePath - Path to PACKAGES file.
     */
    private void writePackagesToFile(CranPackagesMetadata allPackages, String packagesFilePath) {
        try {
            // Nothing to write if there are no package entries and no PACKAGES file exists yet
            if (allPackages.getEntries().size() == 0 && !repositoryService.existsLocally(repoKey, packagesFilePath)){
                return;
            }
            // Or rewrite the packages file
            try (InputStream inputStream = allPackages.stream()) {
                log.debug("Writing CRAN PACKAGES file to {}", packagesFilePath);
                uploadService.upload(repoKey, packagesFilePath, inputStream);
            }
        } catch (PackageException e) {
            // Upload failures are logged as errors and do not propagate to indexItems.
            log.error("Metadata indexing failing on cran repository: {}, path:{}, status:{}, error:{}", repoKey, packagesFilePath, e.getStatus(),
                    e.getMessage(), e);
            log.debug("Metadata indexing failing on cran repository: {}", repoKey, e);
        } catch (IOException e) {
            log.error("Metadata indexing failing on cran repository {} : {} ", repoKey, e.getMessage());
            log.debug("Metadata indexing failing on cran repository: {}", repoKey, e);
        }
    }
}
