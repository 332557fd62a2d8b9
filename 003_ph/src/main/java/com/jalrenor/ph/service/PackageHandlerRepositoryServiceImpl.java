/*
 * Routes repository operations for package handlers to a PackageRepoService, except
 * getPackageRepository, which goes to an InternalPackageHandlerService. Attribute writes, copy,
 * move, single-path undeploy and exists first pass each repo key through
 * repoService.getDefaultDeploymentRepoKey, then call the matching repoService method with the
 * result. copyToCache maps its keys through getRemoteCacheRepoKey instead, and the remaining
 * methods forward their arguments unchanged. The class keeps no state beyond its two
 * collaborators, so calls need no particular order. The public getDefaultDeploymentRepoKey adds a
 * 404 check that the key resolution inside the other methods does not apply.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.util.CollectionUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;

public class PackageHandlerRepositoryServiceImpl implements PackageHandlerRepositoryService {
    
    /**
     * Target of every call except getPackageRepository, and also the resolver of repo keys before
     * writes.
     */
    private final PackageRepoService repoService;
    /**
     * Used only to look up typed PackageRepository instances.
     */
    private final InternalPackageHandlerService internalPackageHandlerService;
    
    public PackageHandlerRepositoryServiceImpl(PackageRepoService repoService, 
                                      InternalPackageHandlerService internalPackageHandlerService) {
        this.repoService = repoService;
        this.internalPackageHandlerService = internalPackageHandlerService;
    }
    
    /**
     * Convenience overload that marks the attributes as internal by passing true for
     * isInternalAttribute.
     */
    @Override
    public void setAttributes(String repoKey, String path, Multimap<String, String> properties) throws PackageException {
        setAttributes(repoKey, path, properties, true);
    }
    
    @Override
    public void setAttributes(String repoKey, String path, Multimap<String, String> properties, boolean isInternalAttribute) throws PackageException {
        // Resolves the key through the delegate directly rather than through this class's
        // getDefaultDeploymentRepoKey, so this class's 404 check does not run on this path.
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        repoService.setAttributes(repoKey, path, properties, isInternalAttribute);
    }

    @Override
    public void addAttribute(String repoKey, String path, String key, Set<String> valuesToAdd) throws PackageException {
        addAttribute(repoKey, path, key, valuesToAdd, true);
    }

    @Override
    public void addAttribute(String repoKey, String path, String key, Set<String> valuesToAdd, boolean isInternalAttribute) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        // A null or empty set returns without calling the repository, so an empty set leaves the
        // values already stored under key as they are.
        if (CollectionUtils.isNotNullOrEmpty(valuesToAdd)) {
            repoService.addAttribute(repoKey, path, key, valuesToAdd, isInternalAttribute);
        }
    }

    @Override
    public void addAttributeWithMirroringExclusionHandling(String repoKey, String path, String key, String valueToExclude, Set<String> valuesToAdd, boolean allowReplication) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        // Same empty-set guard as addAttribute; valueToExclude and allowReplication only reach the
        // delegate when at least one value is added.
        if (CollectionUtils.isNotNullOrEmpty(valuesToAdd)) {
            repoService.addAttributeWithMirroringExclusionHandling(repoKey, path, key, valueToExclude, valuesToAdd, allowReplication);
        }
    }


    /**
     * Reads with the repo key exactly as given, with no default-deployment resolution, unlike
     * setAttributes.
     */
    @NonNull
    @Override
    public Map<String, Collection<String>> getAttributes(String repoKey, String path) throws PackageException {
        return repoService.getAttributes(repoKey, path);
    }

    @Override
    public void removeAttributes(String repoKey, String path, String propKey, @Nullable Set<String> valuesToRemove) throws PackageException {
        removeAttributes(repoKey, path, propKey, valuesToRemove, true);
    }

    @Override
    public void removeAttributes(String repoKey, String path, String propKey, @Nullable Set<String> valuesToRemove, boolean isInternalAttribute) throws PackageException {
        // Unlike the add methods there is no empty-set guard here: a null or empty valuesToRemove
        // is forwarded as is, and repoService decides what it means.
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        repoService.removeAttributes(repoKey, path, propKey, valuesToRemove, isInternalAttribute);
    }
    
    @Override
    public void removeAttributeWithMirroringExclusionHandling(String repoKey, String path, String key, String valueToExclude, Set<String> valuesToRemove, boolean allowReplication) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        // Removal with mirroring exclusion, by contrast, is skipped when valuesToRemove is null or
        // empty.
        if (CollectionUtils.isNotNullOrEmpty(valuesToRemove)) {
            repoService.removeAttributeWithMirroringExclusionHandling(repoKey, path, key, valueToExclude, valuesToRemove, allowReplication);
        }
    }

    /**
     * Checks the key exactly as passed; exists below resolves the key first and then makes the
     * same existLocally call.
     */
    @Override
    public boolean existsLocally(String repoKey, String path) {
        return repoService.existLocally(repoKey, path);
    }

    @Override
    public boolean exists(String repoKey, String path) throws PackageException {
        // Because the key is resolved first, the path is checked in whatever repo the key resolves
        // to.
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        return repoService.existLocally(repoKey, path);
    }
    
    @Override
    public void copy(@NonNull String sourceRepoKey, @NonNull String targetRepoKey, @NonNull String sourcePath, @NonNull String targetPath) throws PackageException {
        // Each key is resolved on its own, so source and target can resolve to different repos.
        sourceRepoKey = repoService.getDefaultDeploymentRepoKey(sourceRepoKey);
        targetRepoKey = repoService.getDefaultDeploymentRepoKey(targetRepoKey);

        repoService.copy(sourceRepoKey, targetRepoKey, sourcePath, targetPath);
    }

    @Override
    public void copyToCache(@NonNull String sourceRepoKey, @NonNull String targetRepoKey, @NonNull String sourcePath, @NonNull String targetPath) throws PackageException {
        // Both keys go through getRemoteCacheRepoKey rather than default-deployment resolution, so
        // the copy runs between the cache repos that the delegate maps the given keys to.
        sourceRepoKey = repoService.getRemoteCacheRepoKey(sourceRepoKey);
        targetRepoKey = repoService.getRemoteCacheRepoKey(targetRepoKey);

        repoService.copyToCache(sourceRepoKey, targetRepoKey, sourcePath, targetPath);
    }
    
    @Override
    public void move(String sourceRepoKey, String targetRepoKey, String sourcePath, String targetPath) throws PackageException {
        sourceRepoKey = repoService.getDefaultDeploymentRepoKey(sourceRepoKey);
        targetRepoKey = repoService.getDefaultDeploymentRepoKey(targetRepoKey);

        repoService.move(sourceRepoKey, targetRepoKey, sourcePath, targetPath);
    }

    @Override
    public void undeployArtifact(String repoKey, String path) throws PackageException {
        // Resolves the key before undeploying; the pruneEmptyFolders overload below does the same
        // and only adds the flag.
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);

        repoService.undeployArtifact(repoKey, path);
    }

    @Override
    public void undeployArtifact(String repoKey, String path, boolean pruneEmptyFolders) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);

        repoService.undeployArtifact(repoKey, path, pruneEmptyFolders);
    }

    /**
     * Forwards the key unresolved, unlike the single-path undeploy methods, and hands the whole
     * set of paths to the delegate in one call.
     */
    @Override
    public void undeployArtifactsAtomically(String repoKey, Set<String> paths) throws PackageException {
        repoService.undeployArtifactsAtomically(repoKey, paths);
    }
    
    @Override
    public List<? extends PackageRepo> getSubRepositories(String repoKey, @Nullable HttpServletRequest httpServletRequest) throws PackageException {
        // Builds a download context for the repo key alone and copies the request's headers into
        // it, so the delegate sees the caller's headers when listing sub-repositories.
        PackageDownloadContext packageDownloadContext = new PackageDownloadContext(repoKey, "");
        packageDownloadContext.extractHeadersFromHttpServletRequest(httpServletRequest);
        return repoService.getSubRepositories(packageDownloadContext, true);
    }

    @Override
    public void undeployVirtualMetadataCache(String localRepoKey, String virtualRepoMetadataRoot) {
        repoService.undeployVirtualMetadataCache(localRepoKey, virtualRepoMetadataRoot );
    }
    
    /**
     * T is inferred from the caller's target type; nothing here ties it to the repository actually
     * returned.
     */
    @Nonnull
    @Override
    public <T extends PackageRepository> T getPackageRepository(String repoKey) throws PackageException {
        return internalPackageHandlerService.getRepository(repoKey);
    }
    
    @Override
    public List<PackageRepo> getAllReposByType(@NonNull PackageType packageType,
                                                    @NonNull RepoType repoType) {
        return repoService.getAllReposByType(packageType, repoType);
    }
    
    @Override
    public boolean isRemoteRepoOffline(@NonNull String repoKey) throws PackageNotFoundException {
        return repoService.isRemoteRepoOffline(repoKey);
    }
    
    @NonNull
    @Override
    public String getRemoteCacheRepoKey(@NonNull String remoteRepoKey) throws PackageNotFoundException {
        return repoService.getRemoteCacheRepoKey(remoteRepoKey);
    }
    
    @NonNull
    @Override
    public String getDefaultDeploymentRepoKey(@NonNull String virtualRepoKey) throws PackageException {
        String res = repoService.getDefaultDeploymentRepoKey(virtualRepoKey);
        // A blank result means no deployment repo was found, and a virtual key that comes back
        // unchanged counts as unresolved too. For example, virtual key v resolving to v throws, v
        // resolving to local key l returns l, and a non-virtual key resolving to itself is
        // accepted.
        if (StringUtils.isBlank(res) || (repoService.isVirtual(virtualRepoKey) && virtualRepoKey.equals(res))) {
            String msg = "Unable to find default deployment repo for virtual repo " + virtualRepoKey;
            // Status 404, with the same text passed as both message arguments.
            throw new PackageException(404, msg, msg);
        }
        return res;
    }
    
    @Override
    public void clearRemoteRepoCache(@NonNull String remoteRepoKey) {
        repoService.clearRemoteRepoCache(remoteRepoKey);
    }
    
    @Override
    public boolean isFederatedRepo(@NonNull String repoKey) throws PackageException {
        return repoService.isFederatedRepo(repoKey);
    }
    
    @Override
    public void removeFromRemoteRepoCaches(String repoKey, String path, boolean removeSubPaths) throws PackageException {
        repoService.removeFromRemoteRepoCaches(repoKey, path, removeSubPaths);
    }

    /**
     * These type checks map one to one onto repoService.isRemote, isVirtual, isLocal and
     * isSmartRepo, with no key resolution.
     */
    @Override
    public boolean isRemoteRepo(@NonNull String repoKey) {
        return repoService.isRemote(repoKey);
    }
    
    @Override
    public String getRemoteBaseUrl(@NonNull String repoKey) throws PackageException {
        return repoService.getRemoteRepoBaseUrl(repoKey);
    }
    
    @Override
    public boolean isVirtualRepo(@NonNull String repoKey) {
        return repoService.isVirtual(repoKey);
    }

    @Override
    public boolean isLocalRepo(@NonNull String repoKey) {
        return repoService.isLocal(repoKey);
    }

    @Override
    public boolean isPathAcceptedByRepo(@NonNull String repoKey, @NonNull String path) {
        return repoService.isPathAcceptedByRepo(repoKey, path);
    }

    @Override
    public boolean isSmartRepo(@NonNull String repoKey) {
        return repoService.isSmartRepo(repoKey);
    }
}
