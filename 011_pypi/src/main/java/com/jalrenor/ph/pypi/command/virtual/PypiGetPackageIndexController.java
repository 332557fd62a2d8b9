/*
 * Builds per-repository functions that fetch one package's simple index and fold each result into
 * a single index held by the controller instance. The first fetched index becomes the merged one
 * and later entries are appended to it, so one instance serves one resolution. overrideResource
 * then wraps whatever was gathered, which is null if no function has run yet.
 */
package com.jalrenor.ph.pypi.command.virtual;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import org.talleto.common.resource.BaseResource;

public class PypiGetPackageIndexController implements PackageVirtualApiResolver {
    private PypiSimpleIndex mergedIndex = null;

    public PackageRepositoryResolutionFunc<PypiRepository, PypiSimpleIndex> getPackageIndex(String packageName) {
        return (pypiRepository, realRepo) ->
                mergePypiPackageIndex(pypiRepository.getPackageIndex(realRepo.getKey(), packageName));
    }

    private PypiSimpleIndex mergePypiPackageIndex(PypiSimpleIndex index) {
        // The first index is kept by reference, so later merges add entries to that same object.
        if (mergedIndex == null) {
            mergedIndex = index;
        } else {
            mergedIndex.getEntries().addAll(index.getEntries());
        }

        return mergedIndex;
    }

    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedPriority;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        return new PackageVirtualResource(mergedIndex, repoKey, requestContext.getPath());
    }
}
