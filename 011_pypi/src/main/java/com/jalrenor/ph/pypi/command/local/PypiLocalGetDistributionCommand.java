/*
 * Builds the PyPI simple index for one package in a local repository. getDistribution turns the
 * requested name into a filter on the pypi.normalized.name property and hands it to
 * PypiLocalGetIndexCommand. A null result becomes PackageNotFoundException, so callers always get
 * either an index or an exception.
 */
package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.ArrayList;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalGetDistributionCommand {

    private static final Logger log = LoggerFactory.getLogger(PypiLocalGetDistributionCommand.class);

    private final PackageHandlerService packageHandlerService;

    public PypiLocalGetDistributionCommand(PackageHandlerService packageHandlerService) {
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
    public PypiSimpleIndex getDistribution(@NonNull String repoKey, @NonNull String packageName) throws PackageException {
        log.debug("running pypi local getDistribution command for repo key: {} and package name: {}", repoKey, packageName);
        // The filter compares against the output of PypiUtils.normalizeName, not the raw text the
        // client sent, so a request matches whatever that method maps it to.
        FilteringProperty packageNameProp = new FilteringProperty("pypi.normalized.name", PypiUtils.normalizeName(packageName));
        PypiSimpleIndex index = new PypiLocalGetIndexCommand(packageHandlerService).getIndex(repoKey, packageNameProp, new ArrayList<>(), "../..");
        log.debug("pypi local getDistribution command return value: {}", index);
        // A null index from getIndex means nothing matched, and throwing here keeps the @NonNull
        // return contract.
        return Optional.ofNullable(index)
                .orElseThrow(() -> new PackageNotFoundException("Could not find index of package: " + packageName + " in repository: " + repoKey));
    }
}
