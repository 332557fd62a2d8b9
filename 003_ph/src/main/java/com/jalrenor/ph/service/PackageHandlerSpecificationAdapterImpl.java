/*
 * Answers package-format questions, such as whether a path is a package artifact, expirable,
 * viewable, excluded from replication or due for remote verification. It looks up the
 * PackageSpecification for a repository key or package type and asks it. A failed lookup is
 * handled per method: boolean queries log it and return false, and value-returning methods hand
 * back their input unchanged. isExpirable, shouldExcludeFromReplication and
 * isLocallyGeneratedProperty let the PackageException reach the caller. Reindex questions bypass
 * the specification and go to ReindexUtils.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVerificationException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.service.PackageSpecificationAdapter;
import com.jalrenor.ph.index.ReindexUtils;
import com.jalrenor.ph.repository.PackageSpecification;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

import static org.jfrog.common.ExceptionLogUtils.debugOrError;
import static org.jfrog.common.ExceptionLogUtils.debugOrWarn;

@Slf4j
public class PackageHandlerSpecificationAdapterImpl implements PackageSpecificationAdapter {
    /**
     * Source of every PackageSpecification and of package-support answers; the adapter holds no
     * other state.
     */
    private final InternalPackageHandlerService internalPackageHandlerService;

    /**
     * Key read from a package type config map to choose the specification in
     * getVirtualAllowedRepos.
     */
    private static final String PACKAGE_TYPE = "packageType";

    public PackageHandlerSpecificationAdapterImpl(InternalPackageHandlerService internalPackageHandlerService) {
        this.internalPackageHandlerService = internalPackageHandlerService;
    }

    /**
     * A lookup failure is logged at error and answered with false, so such a repository is treated
     * as holding no package artifacts. The other boolean queries log the same failure only at
     * debug.
     */
    public boolean isPackageArtifact(@Nonnull String repoKey, @Nonnull String path) {
        try {
            PackageSpecification packageSpecification = internalPackageHandlerService.getPackageSpecification(repoKey);

            return packageSpecification.isPackageArtifact(repoKey, path);
        } catch(PackageException e) {
            log.error(e.getInternalReason(), e);

            return false;
        }
    }

    public boolean isExpirable(String repoKey, @Nonnull PackageType packageType, @Nonnull String path) throws PackageException {
        PackageSpecification indexChecker =
                internalPackageHandlerService.getPackageSpecification(packageType);
        return indexChecker.isExpirable(repoKey, path);
    }

    public boolean shouldExcludeFromReplication(@Nonnull PackageType packageType, @Nonnull String path)
            throws PackageException {
        PackageSpecification packageSpecification =
                internalPackageHandlerService.getPackageSpecification(packageType);

        return packageSpecification.shouldExcludeFromReplication(path);
    }

    public boolean isLocallyGeneratedProperty(@Nonnull PackageType packageType, @Nonnull String propertyKey)
            throws PackageException {
        PackageSpecification packageSpecification =
                internalPackageHandlerService.getPackageSpecification(packageType);

        return packageSpecification.isLocallyGeneratedProperty(propertyKey);
    }

    /**
     * Both overloads ask the internal service directly without a specification lookup, so they
     * declare no PackageException.
     */
    public boolean isSupportedPackage(PackageType packageType) {
        return internalPackageHandlerService.isPackageSupported(packageType);
    }

    public boolean isSupportedPackage(String repoKey) {
        return internalPackageHandlerService.isPackageSupported(repoKey);
    }

    public boolean hasReindex(RepoInfo repoInfo) {
        // The switch expression has no default arm, so it must cover every repository type
        // constant to compile; a null repo type throws NullPointerException here.
        return switch (repoInfo.getRepoType()) {
            case LOCAL -> ReindexUtils.hasLocalReindex(repoInfo.getPackageType());
            case REMOTE -> ReindexUtils.hasRemoteReindex(repoInfo.getPackageType());
            case VIRTUAL -> ReindexUtils.hasVirtualReindex(repoInfo.getPackageType());
        };
    }

    public boolean hasPartialReindex(PackageType packageType) {
        return ReindexUtils.hasPartialReindex(packageType);
    }

    public boolean isViewable(String repoKey, String path) {
        try {
            PackageSpecification packageSpecification =
                    internalPackageHandlerService.getPackageSpecification(repoKey);

            return packageSpecification.isFileViewable(path);
        } catch (PackageException e) {
            log.debug(e.getInternalReason(), e);

            return false;
        }
    }

    public boolean shouldVerifyRemoteArtifact(PackageArtifact artifact) {
        try {
            PackageSpecification packageSpecification =
                    internalPackageHandlerService.getPackageSpecification(artifact.getRepoKey());

            return packageSpecification.shouldVerifyRemoteArtifact(artifact);
        } catch (PackageException e) {
            log.debug(e.getInternalReason(), e);
            return false;
        }
    }

    public void verifyRemoteArtifactNotCorrupted(PackageArtifact artifact, InputStream is) throws PackageVerificationException {
        try {
            PackageSpecification packageSpecification =
                    internalPackageHandlerService.getPackageSpecification(artifact.getRepoKey());

            // The specification is looked up before this null check, so a lookup failure is logged
            // even for a null stream; a null stream then returns without verifying anything.
            if(is == null) {
                return;
            }

            packageSpecification.verifyRemoteArtifactNotCorrupted(artifact, is);
        } catch (PackageVerificationException e) {
            throw e;
        } catch (PackageException e) {
            log.debug(e.getInternalReason(), e);
        }
    }

    public boolean shouldMarkOriginalPropertiesInBeforeEvents(String repoKey, String artifactPath) {
        try {
            PackageSpecification packageSpecification =
                    internalPackageHandlerService.getPackageSpecification(repoKey);

            return packageSpecification.shouldMarkOriginalPropertiesInBeforeEvents(artifactPath);
        } catch (PackageException e) {
            log.debug(e.getInternalReason(), e);
            return false;
        }
    }

    /**
     * On a failed lookup the given values are returned as they are, so nothing is excluded;
     * debugOrError picks the log level.
     */
    public Set<String> excludePropertyValueFromMirroring(@Nonnull String propertyKey, @Nonnull Set<String> propValues, PackageType packageType) {
        try {
            PackageSpecification packageSpecification =
                    internalPackageHandlerService.getPackageSpecification(packageType);

            return packageSpecification.excludePropertyValueFromMirroring(propertyKey, propValues);
        } catch (PackageException e) {
            debugOrError(log, e.getInternalReason(), e);
            return propValues;
        }
    }

    /**
     * For example, a config whose packageType entry is missing, null or blank skips the lookup and
     * returns repos as given. A non-blank name goes through PackageType.valueOf, which throws an
     * uncaught IllegalArgumentException for a name that is not a constant. A PackageException from
     * the lookup or the specification is logged through debugOrWarn, and then the original repos
     * map is returned.
     */
    public Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig, Map<String, List<String>> repos) {
        try {
            String pkgType = packageTypeConfig.get(PACKAGE_TYPE);
            if(StringUtils.isNotBlank(pkgType)) {
                PackageType packageType = PackageType.valueOf(pkgType);
                PackageSpecification packageSpecification =
                        internalPackageHandlerService.getPackageSpecification(packageType);
                repos = packageSpecification.getVirtualAllowedRepos(packageTypeConfig, repos);
            }
        } catch (PackageException e) {
            debugOrWarn(log, e.getInternalReason(), e);
        }
        return repos;
    }
}
