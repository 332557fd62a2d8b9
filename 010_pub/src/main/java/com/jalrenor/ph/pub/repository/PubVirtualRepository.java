/*
 * Resolves pub requests against a virtual repository by passing per-member callbacks to the
 * virtual traversal service. download uses each member's own download with that member's key.
 * getPackageMetadata fills a shared map during traversal; a resolver in the collect-all state then
 * builds one listing from that map.
 */
package com.jalrenor.ph.pub.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.pub.model.PubPackageVersionMetadata;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.virtual.PackageVirtualResource;
import com.jalrenor.ph.virtual.VirtualResolverState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.common.resource.BaseResource;

/**
 * Pub over the members of a virtual repository: the listing merges the members' versions (the first member
 * holding a version wins), an archive comes from the first member that has it, and publishing goes to the
 * default deployment repository.
 */
public class PubVirtualRepository extends PubBaseRepository implements PackageVirtualRepository<PackageMetadataRow> {

    public PubVirtualRepository(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    @Override
    public Response download(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        // Runs for one member at a time with the member's own key, so the member handles the
        // request as if it were addressed directly.
        PackageRepositoryResolutionFunc<PubRepository, Response> fromMember =
                (member, memberRepo) -> member.download(packageName, version, memberRepo.getKey(), httpRequest);
        try {
            return packageHandlerService.virtualTraversal().getFirstFoundResponseFromVirtual(
                    new PackageDownloadContext(repoKey, archivePath(packageName, version)), repoKey, fromMember);
        } catch (PackageException e) {
            return error(e.getStatus(), e.getMessage());
        }
    }

    @Override
    public PubPackageMetadata getPackageMetadata(String repoKey, String packageName) throws PackageException {
        // Both callbacks share this map: collect fills it and overrideResource reads it. Insertion
        // order is kept, and putIfAbsent never replaces an entry. If member A lists 1.0 and 1.1
        // and member B lists 1.1 and 2.0, the map holds A's 1.0 and 1.1 and B's 2.0.
        Map<String, PubPackageVersionMetadata> versions = new LinkedHashMap<>();
        PackageVirtualApiResolver mergeAll = new PackageVirtualApiResolver() {
            @Override
            public VirtualResolverState getResolverState() {
                return VirtualResolverState.collectedAll;
            }

            @Override
            public BaseResource overrideResource(String virtualRepoKey, PackageRequestContext requestContext) {
                // With nothing collected this returns null and no merged listing is built. The
                // check must come first because getLast below needs a non-empty list.
                if (versions.isEmpty()) {
                    return null;
                }
                List<PubPackageVersionMetadata> merged = versions.values().stream().sorted().toList();
                // The last element after natural sorting becomes the latest version. The listing
                // is wrapped as a virtual resource under the virtual key at the request's path.
                return new PackageVirtualResource<>(new PubPackageMetadata(packageName, false, null, merged.getLast(), merged),
                        virtualRepoKey, requestContext.getPath());
            }
        };
        PackageRepositoryResolutionFunc<PubRepository, PubPackageMetadata> collect = (member, memberRepo) -> {
            // An exception from a member passes out of this callback. A member whose version list
            // is null adds nothing to the map.
            PubPackageMetadata metadata = member.getPackageMetadata(memberRepo.getKey(), packageName);
            if (metadata.getVersions() != null) {
                metadata.getVersions().forEach(version -> versions.putIfAbsent(version.getVersion(), version));
            }
            return metadata;
        };
        // The request is addressed to the metadata file path, the same path the remote repository
        // caches its JSON under.
        return packageHandlerService.virtualTraversal().getResultFromVirtual(
                new PackageDownloadContext(repoKey, PubUtils.getPackageMetadataFilePath(packageName)), mergeAll, collect);
    }
}
