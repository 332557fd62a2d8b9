/*
 * Builds a calculation that asks PypiRepoIndexProvider for the unscoped index of a repository. It
 * either runs that calculation directly or, when the optimization property is on, passes it to the
 * shared PypiRemoteIndexCalculator and blocks on the returned future. Wait failures become
 * internal server errors, and a null index becomes not-found.
 */
package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.pypi.command.remote.index.PypiRemoteIndexCalculator;
import com.jalrenor.ph.pypi.command.remote.index.PypiRepoIndexProvider;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static com.jalrenor.ph.pypi.constant.PypiSystemProperties.PYPI_REMOTE_INDEX_CALCULATION_OPTIMIZATION_ENABLED;

/**
 * Serves the repository simple index of a remote repository from the upstream page. With the
 * calculation optimization on (the default), concurrent requests for one repository share a
 * single calculation.
 */
@Slf4j
public class PypiRemoteGetRepoIndexCommand {
    private final PackageHandlerService packageHandlerService;
    /**
     * Injected shared calculator; only consulted when the optimization property is true.
     */
    private final PypiRemoteIndexCalculator remoteIndexCalculator;

    public PypiRemoteGetRepoIndexCommand(PackageHandlerService packageHandlerService, PypiRemoteIndexCalculator remoteIndexCalculator) {
        this.packageHandlerService = packageHandlerService;
        this.remoteIndexCalculator = remoteIndexCalculator;
    }

    @NonNull
    public PypiSimpleIndex getRepoIndex(String repoKey) throws PackageException {
        // A null scope asks for the repository-wide index; the scoped command passes a scope
        // instead.
        Function<String, PypiSimpleIndex> calculation = key -> new PypiRepoIndexProvider(key, null, packageHandlerService).getIndex();
        // Read on every call, so a change to the property applies to the next request.
        boolean shared = packageHandlerService.systemPropsService().getBooleanValue(
                PYPI_REMOTE_INDEX_CALCULATION_OPTIMIZATION_ENABLED.name(), PYPI_REMOTE_INDEX_CALCULATION_OPTIMIZATION_ENABLED.defaultValue());
        PypiSimpleIndex index;
        try {
            index = shared ? remoteIndexCalculator.calculate(repoKey, calculation).get() : calculation.apply(repoKey);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to a package error, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new PackageInternalServerError("Interrupted while calculating the index of " + repoKey, e);
        } catch (ExecutionException e) {
            // Wraps whatever the calculation threw inside the future.
            throw new PackageInternalServerError("Failed to calculate the index of " + repoKey, e);
        }
        // Reached from both paths, since the direct call and the future can each yield null.
        if (index == null) {
            throw new PackageNotFoundException("Could not find index of repository: " + repoKey);
        }
        return index;
    }
}
