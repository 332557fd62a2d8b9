/*
 * Collects the repository-wide simple index of member repositories into one index, optionally
 * limited to a scope or to remote repositories only. getIndex yields a function that runs once per
 * repository. Each call fetches that repository's index, substitutes an empty one on failure or
 * exclusion, and merges it into the mergedIndex field. overrideResource wraps the final state of
 * that field. An instance holds state across calls, so it belongs to a single resolution.
 */
package com.jalrenor.ph.pypi.command.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualController;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.repository.PypiRemoteRepository;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.util.TreeSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

@Slf4j
public class PypiRepoIndexController implements PackageVirtualController<PackageMetadataRow> {

    private final boolean retrieveFromRemoteOnly;
    private final String scope;
    /**
     * Starts as an empty TreeSet-backed index and is then replaced or appended to by each merge.
     */
    private PypiSimpleIndex mergedIndex;

    public PypiRepoIndexController(boolean retrieveFromRemoteOnly) {
        this(retrieveFromRemoteOnly, null);
    }

    public PypiRepoIndexController(boolean retrieveFromRemoteOnly, String scope) {
        this.retrieveFromRemoteOnly = retrieveFromRemoteOnly;
        this.scope = scope;
        mergedIndex = new PypiSimpleIndex(new TreeSet<>());
    }

    public @NonNull PackageRepositoryResolutionFunc<PypiRepository, PypiSimpleIndex> getIndex() {
        return (PypiRepository pypiRepository, PackageRepo realRepo) -> {
            PypiSimpleIndex pypiSimpleIndex;
            // when restricted to remote repositories, all other repositories contribute an empty index
            if (retrieveFromRemoteOnly &&
                !(pypiRepository instanceof PypiRemoteRepository)){
                pypiSimpleIndex = new PypiSimpleIndex();
            } else {
                try {
                    pypiSimpleIndex = scope == null ? pypiRepository.getRepoIndex(realRepo.getKey())
                            : pypiRepository.getScopedRepoIndex(realRepo.getKey(), scope);
                } catch (PackageException e) {
                    // A failing repository is logged and contributes an empty index instead of
                    // aborting the collection; the stack trace appears only at debug level.
                    log.warn("Unable to fetch pypi index for repo {}. Message {}.", realRepo.getKey(),
                            e.getMessage());
                    log.debug("Unable to fetch pypi index for repo {}", realRepo.getKey(), e);
                    pypiSimpleIndex = new PypiSimpleIndex();
                }
            }

            return mergePypiPackageIndex(pypiSimpleIndex);
        };
    }

    private PypiSimpleIndex mergePypiPackageIndex(@NonNull PypiSimpleIndex index) {
        // While nothing has been gathered, the incoming index replaces the placeholder outright.
        // The first non-empty index therefore becomes the shared object, and later ones are added
        // into its entries. For example, merging empty, then A, then B leaves A's object holding
        // the entries of both A and B.
        if (!(mergedIndex.getEntries().isEmpty())) {
            mergedIndex.getEntries().addAll(index.getEntries());
        } else {
            mergedIndex = index;
        }

        return mergedIndex;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        return new PackageVirtualResource(mergedIndex, repoKey, requestContext.getPath());
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedAll;
    }
}
