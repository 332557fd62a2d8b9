/*
 * Flattens CRAN archive directories on demand: when the cran.archiveMover.enabled system property
 * is true, it finds source tarballs under src/contrib/ and binary tgz or zip files under bin/
 * whose path contains Archive, moves each one directory up, and then undeploys the directories
 * that were fully emptied. archiveMoveCommand drives the run, getArchiveFiles does the search and
 * move performs and verifies each single relocation. The response body reports how many files were
 * moved.
 */
package com.jalrenor.ph.cran.handler;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.util.PathUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CranArchiveMoverCommand {

    private static final String ARCHIVE = "Archive";

    private final PackageHandlerSearchService searchService;
    private final PackageHandlerSystemPropsService propsService;
    private final PackageHandlerRepositoryService repositoryService;

    public CranArchiveMoverCommand(PackageHandlerService packageHandlerService) {
        searchService = packageHandlerService.searchService();
        propsService = packageHandlerService.systemPropsService();
        repositoryService = packageHandlerService.repositoryService();
    }

    public Response archiveMoveCommand(String repoKey) {

        // The flag defaults to false, so the command refuses to run unless the property is set
        // explicitly.
        boolean cranArchiver = propsService.getBooleanValue("cran.archiveMover.enabled", false);
        if (!cranArchiver) {
            throw new UnsupportedOperationException("cran.archiveMover.enabled is set to false");
        }

        // The search keeps any path containing Archive anywhere in it; move applies the stricter
        // check on directory depth.
        List<PackageArtifact> artifacts = getArchiveFiles(repoKey, "src/contrib/", "tar.gz");
        artifacts.addAll(getArchiveFiles(repoKey, "bin/", "tgz", "zip"));

        int moved = 0;
        Set<String> movedDirs = new HashSet<>();
        Set<String> keptDirs = new HashSet<>();
        for (PackageArtifact artifact : artifacts) {
            String containingDir = PathUtils.getParent(artifact.getPath());
            if (move(artifact)) {
                moved++;
                movedDirs.add(containingDir);
            } else {
                keptDirs.add(containingDir);
            }
        }
        // Delete the containing directories once all their files are no longer there
        movedDirs.removeAll(keptDirs);
        for (String containingDir : movedDirs) {
            try {
                repositoryService.undeployArtifact(repoKey, containingDir);
            } catch (PackageException e) {
                log.error("Failed to delete directory: {} - {}", containingDir, e.getMessage());
                log.debug("Failed to delete directory: {}", containingDir, e);
            }
        }
        String msg = String.format("Artifacts moved on repoKey: %s: %s", repoKey, moved);
        return Response.ok(msg).build();
    }

    private List<PackageArtifact> getArchiveFiles(String repoKey, String path, String... ext) {
        return searchService
                .findArtifactsByExtension(repoKey, path, ext)
                .filter(artifact -> artifact.getPath().contains(ARCHIVE))
                .collect(Collectors.toList());
    }

    private boolean move(PackageArtifact artifact) {
        String repoKey = artifact.getRepoKey();
        String filePath = artifact.getPath();
        String fileName = artifact.getName();
        // Get the parent directory of the file
        String containingDir = PathUtils.getParent(filePath);
        String parentDir = PathUtils.getParent(containingDir);
        // Expected to be the "Archive" directory
        String archiveDir = PathUtils.getParent(parentDir);
        // The file must sit two levels below a directory whose path ends in Archive. For
        // src/contrib/Archive/foo/1.0/foo_1.0.tar.gz the containing directory is foo/1.0, the
        // parent is foo and the grandparent is Archive, so the file goes to
        // src/contrib/Archive/foo/foo_1.0.tar.gz.
        if (archiveDir != null && archiveDir.endsWith(ARCHIVE)) {
            // Create the new path for the file
            String targetPath = String.join("/", parentDir, fileName);
            try {
                // Move the file up one level
                repositoryService.move(repoKey, repoKey, filePath, targetPath);
                // Success is judged by the source no longer existing locally, not merely by the
                // move call returning without error.
                return !repositoryService.existsLocally(repoKey, filePath);
            } catch (PackageException e) {
                log.error("Failed to move file: {} to: {} - {}", fileName, targetPath, e.getMessage());
                log.debug("Failed to move file: {} to: {}", fileName, targetPath, e);
            }
        } else {
            log.debug("File: {} is not located within the Archive directory", filePath);
        }
        return false;
    }
}
