/*
 * Resolves which package-type-specific repository handler or specification should serve a
 * repository key or a package type. The constructor indexes the injected local, remote, virtual
 * and specification lists into four maps keyed by each element's package type, and afterwards
 * those maps are only read. Key-based lookups first ask the repo service for the repository's
 * info, then use its package type (and, for getRepository, its repo type) to choose from the maps.
 * Lookups throw a not-found exception when no entry exists, while isPackageSupported turns lookup
 * failures into false.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.exception.PackageRepoNotFoundException;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.repository.PackageVirtualRepository;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

@Slf4j
public class InternalPackageHandlerServiceImpl implements InternalPackageHandlerService {

    private final Map<PackageType, PackageLocalRepository> localRepositories;
    private final Map<PackageType, PackageRemoteRepository> remoteRepositories;
    private final Map<PackageType, PackageVirtualRepository> virtualRepositories;
    private final Map<PackageType, PackageSpecification> packageSpecifications;
    private final PackageRepoService repoService;

    /**
     * Collectors.toMap throws IllegalStateException if two elements of one list report the same
     * package type, so each list may hold at most one handler per type. The list named
     * indexCheckers fills the specification map.
     */
    public InternalPackageHandlerServiceImpl(List<PackageLocalRepository> localRepositories, List<PackageRemoteRepository> remoteRepositories, List<PackageVirtualRepository> virtualRepositories, List<PackageSpecification> indexCheckers, PackageRepoService repoService) {
        this.localRepositories = localRepositories.stream().collect(Collectors.toMap(PackageDiscriminator::getPackageType, repo -> repo));
        this.remoteRepositories = remoteRepositories.stream().collect(Collectors.toMap(PackageDiscriminator::getPackageType, repo -> repo));
        this.virtualRepositories = virtualRepositories.stream().collect(Collectors.toMap(PackageDiscriminator::getPackageType, repo -> repo));
        this.packageSpecifications = indexCheckers.stream().collect(Collectors.toMap(PackageDiscriminator::getPackageType, repo -> repo));
        this.repoService = repoService;
    }

    @Override
    @Nonnull
    @SuppressWarnings("unchecked")
    public <T extends PackageRepository> T getRepository(String repoKey) throws PackageException {
        // The repo type from the repo service decides which map is consulted. Because of the
        // unchecked cast, a caller who asks for a PackageLocalRepository with a remote key gets a
        // ClassCastException where it assigns the result, not inside this method.
        RepoInfo repoInfo = getRepoInfoByKey(repoKey);
        String msg = String.format("Couldn't find repository for repo key:%s", repoKey);
        switch (repoInfo.getRepoType()) {
            case LOCAL:
                return (T) getLocalRepository(repoInfo.getPackageType());
            case REMOTE:
                return (T) getRemoteRepository(repoInfo.getPackageType());
            case VIRTUAL:
                return (T) getVirtualRepository(repoInfo.getPackageType());
            // Any repo type other than local, remote or virtual ends here with a repo-not-found
            // exception that names the key.
            default:
                throw new PackageRepoNotFoundException(msg);
        }
    }

    @Override
    @Nonnull
    public PackageLocalRepository getLocalRepository(PackageType packageType) throws PackageException {
        // A missing entry means no local handler was registered for this package type, which is
        // reported as a repo-not-found exception rather than returning null.
        PackageLocalRepository repository = localRepositories.get(packageType);
        if (repository == null) {
            String msg = String.format("Local repository for package type:%s not found", packageType);
            throw new PackageRepoNotFoundException(msg);
        }
        return repository;
    }

    @Override
    @Nonnull
    public PackageVirtualRepository getVirtualRepository(PackageType packageType) throws PackageException {
        PackageVirtualRepository repository = virtualRepositories.get(packageType);
        if (repository == null) {
            String msg = String.format("Virtual repository for package type:%s not found", packageType);
            throw new PackageRepoNotFoundException(msg);
        }
        return repository;
    }

    @Override
    @Nonnull
    public PackageRemoteRepository getRemoteRepository(PackageType packageType) throws PackageException {
        PackageRemoteRepository repository = remoteRepositories.get(packageType);
        if (repository == null) {
            String msg = String.format("Remote repository for package type:%s not found", packageType);
            throw new PackageRepoNotFoundException(msg);
        }
        return repository;
    }

    @Override
    @Nonnull
    public RepoInfo getRepoInfoByKey(String repoKey) throws PackageException {
        // Delegates entirely, so exceptions from the repo service, for example for an unknown key,
        // propagate unchanged into every key-based method here.
        return repoService.getRepoInfo(repoKey);
    }

    @Nonnull
    @Override
    public PackageSpecification getPackageSpecification(String repoKey) throws PackageException {
        // Unlike getRepository, only the package type matters here, so local, remote and virtual
        // repositories of one type share a specification. A missing specification throws
        // PackageNotFoundException, not PackageRepoNotFoundException.
        RepoInfo repoInfo = getRepoInfoByKey(repoKey);
        PackageSpecification packageSpecification = packageSpecifications.get(repoInfo.getPackageType());
        if (packageSpecification == null) {
            String msg = String.format("Package specification for repoKey:%s not found", repoKey);
            throw new PackageNotFoundException(msg);
        }
        return packageSpecification;
    }

    @Nonnull
    @Override
    public PackageSpecification getPackageSpecification(PackageType packageType) throws PackageException {
        PackageSpecification packageSpecification = packageSpecifications.get(packageType);
        if (packageSpecification == null) {
            String msg = String.format("Package specification for package type:%s not found", packageType);
            throw new PackageNotFoundException(msg);
        }
        return packageSpecification;
    }

    @Override
    public boolean isPackageSupported(String repoKey) {
        // Any PackageException from the repo info lookup, such as one for an unknown key, is
        // reported as unsupported instead of being thrown. Runtime exceptions still propagate.
        try {
            RepoInfo repoInfo = getRepoInfoByKey(repoKey);
            return isPackageSupported(repoInfo.getPackageType());
        } catch (PackageException e) {
            return false;
        }
    }

    @Override
    public boolean isPackageSupported(PackageType packageType) {
        // Support depends only on a registered specification. A type with a specification but no
        // local, remote or virtual handler still counts as supported, so the get*Repository calls
        // can still throw for it.
        return packageSpecifications.containsKey(packageType);
    }

}
