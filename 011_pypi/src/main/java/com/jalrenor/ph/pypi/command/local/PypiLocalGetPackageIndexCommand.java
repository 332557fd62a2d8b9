package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.pypi.indexer.PypiIndexReader;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Serves the simple index of one package in a local repository: the page the package indexer
 * keeps, or one calculated from the package's files while there is none.
 */
@Slf4j
public class PypiLocalGetPackageIndexCommand {
    private final PackageHandlerService packageHandlerService;

    public PypiLocalGetPackageIndexCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Serves a package index
     *
     * @param repoKey     the repository key
     * @param packageName The package name to get the index of
     * @return the simple index of the package
     */
    @NonNull
    public PypiSimpleIndex getPackageIndex(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        log.debug("running pypi local getPackageIndex command for repo key: {} and package name: {}", repoKey, packageName);
        String normalizedName = PypiUtils.normalizePackageName(packageName);
        String path = PypiUtils.getPackageIndexPathLocalRepo(normalizedName);
        PypiSimpleIndex index;
        if (packageHandlerService.repositoryService().exists(repoKey, path)) {
            try (InputStream stream = packageHandlerService.downloadService().getStream(repoKey, path)) {
                index = PypiIndexReader.read(stream);
            } catch (IOException e) {
                throw new PackageInternalServerError("Failed to read index file " + path, e);
            }
        } else {
            index = calculateIndex(repoKey, normalizedName);
        }
        return Optional.ofNullable(index)
                .orElseThrow(() -> new PackageNotFoundException("Could not find index of package: " + packageName + " in repository: " + repoKey));
    }

    @Nullable
    public PypiSimpleIndex calculateIndex(String repoKey, String normalizedPackageName) throws PackageException {
        try {
            return new PypiLocalGetDistributionCommand(packageHandlerService).getDistribution(repoKey, normalizedPackageName);
        } catch (PackageNotFoundException e) {
            return null;
        }
    }
}
