/*
 * Answers permission questions about repositories and paths by passing them to a
 * PackageSecurityService, after a PackageRepoService decides how the repository key is treated.
 * Write, annotate and delete checks first swap the key for the one getDefaultDeploymentRepoKey
 * returns. Read refuses virtual keys, and manage on a virtual key must pass on every
 * sub-repository. hasAnyPermissionOnRepoRoot combines these checks at the root path "" and, for a
 * virtual key, succeeds if any sub-repository grants something. The remaining methods are straight
 * pass-throughs for user, token and encryption operations.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.ArtifactScopeAction;
import com.jalrenor.ph.acl.model.ArtifactScopeTarget;
import com.jalrenor.ph.acl.model.PackageAuthTokenCacheKey;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.model.PackageTokenType;
import com.jalrenor.ph.acl.model.SimpleUser;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageSecurityService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PackageHandlerSecurityServiceImpl implements PackageHandlerSecurityService {

    /**
     * Performs every actual permission, user, token and encryption check; this class only chooses
     * the repository key and combines results.
     */
    private final PackageSecurityService securityService;
    /**
     * Classifies keys as local, remote or virtual and lists the sub-repositories of a virtual key.
     */
    private final PackageRepoService repoService;

    private static final String BAD_REQUEST = "Bad request";

    public PackageHandlerSecurityServiceImpl(PackageSecurityService securityService,
                                             PackageRepoService repoService) {
        this.securityService = securityService;
        this.repoService = repoService;
    }

    /**
     * Local and remote keys are checked directly and virtual keys through their sub-repositories,
     * always at the empty path. A blank key, or one classified as none of the three kinds, gets a
     * 400 PackageException. Local and remote are tested before virtual, so a key reported as both
     * takes the direct branch.
     */
    public boolean hasAnyPermissionOnRepoRoot(String repoKey) throws PackageException {
            if (StringUtils.isNotBlank(repoKey)) {
                if (repoService.isLocal(repoKey) || repoService.isRemote(repoKey)) {
                    log.debug("repository: {} is a local or a remote repository type", repoKey);
                    return hasAnyPermission(repoKey, "");
                } else if (repoService.isVirtual(repoKey)) {
                    log.debug("repository: {} is a virtual repository type", repoKey);
                    List<PackageRepo> repos = repoService.getSubRepositories(new PackageDownloadContext(repoKey, ""), true);
                    // Lists sub-repositories with the flag true, unlike canManage, which passes
                    // false. anyMatch stops at the first sub-repository with any permission, and
                    // an empty list yields false; a failing sub-repository counts as no
                    // permission, since hasAnyPermission swallows PackageException.
                    return repos.stream().anyMatch(repo -> hasAnyPermission(repo.getKey(), ""));
                } else {
                    log.debug("repository: {} is neither local nor remote", repoKey);
                    throw new PackageException(400, BAD_REQUEST, "Cannot find repo with the key: " + repoKey);
                }
            } else {
                log.debug("repository key is blank");
                throw new PackageException(400, BAD_REQUEST, "Repo key is blank");
            }
    }

    /**
     * A virtual key gets a 400 PackageException instead of an answer, so callers must resolve it
     * to its members first.
     */
    @Override
    public boolean canRead(String repoKey, String path) throws PackageException {
        if (repoService.isVirtual(repoKey)) {
            throwVirtualNotSupportedError();
        }
        return securityService.canRead(repoKey, path);
    }

    public boolean canWrite(String repoKey, String path) throws PackageException {
        // The check runs against the key returned for the requested one, not necessarily the
        // requested key; canAnnotate and canDelete do the same.
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        return securityService.canWrite(repoKey, path);
    }

    public boolean canAnnotate(String repoKey, String path) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        return securityService.canAnnotate(repoKey, path);
    }

    public boolean canDelete(String repoKey, String path) throws PackageException {
        repoKey = repoService.getDefaultDeploymentRepoKey(repoKey);
        return securityService.canDelete(repoKey, path);
    }

    /**
     * For a virtual key, true only when every sub-repository (listed with the flag false) allows
     * manage on the same path. The first refusal returns false without checking the rest, and a
     * virtual key with no sub-repositories returns true.
     */
    @Override
    public boolean canManage(String repoKey, String path) throws PackageException {
        if(repoService.isVirtual(repoKey)) {
            List<PackageRepo> repos = repoService.getSubRepositories(new PackageDownloadContext(repoKey, ""), false);
            for (PackageRepo repo : repos) {
                if (!securityService.canManage(repo.getKey(), path)) {
                    return false;
                }
            }
            return true;
        }
        return securityService.canManage(repoKey, path);
    }
    /**
     * Delegates without wrapping, so any exception from the security service reaches the caller
     * unchanged.
     */
    @Override
    public <V> V callAsSystem(Callable<V> callable) throws PackageException {
        return securityService.callAsSystem(callable);
    }

    public boolean isAnonymous() {
        return securityService.isAnonymous();
    }

    public boolean isAnonAccessEnabled() {
        return securityService.isAnonAccessEnabled();
    }

    public String getCurrentUserName() {
        return securityService.getCurrentUserName();
    }

    public String getSystemUserName() {
        return securityService.getSystemUserName();
    }

    public boolean isAuthenticated() {
        return securityService.isAuthenticated();
    }

    public String loginAndGenerateAccessTokenWithBasicAuth(String userName, String password) throws PackageException {
        return securityService.loginAndGenerateAccessTokenWithBasicAuth(userName, password);
    }

    public void revokeToken(String token) throws PackageException {
        securityService.revokeToken(token);
    }

    public SimpleUser getCurrentUserDetails() throws PackageException {
        return securityService.getCurrentUserDetails();
    }

    @Nullable
    public String getUserNameByAccessTokenValue(@NonNull String accessTokenValue) {
        return securityService.getUserNameByAccessTokenValue(accessTokenValue);
    }

    public SimpleUser findUserByProperty(String key, String val, boolean exactKeyMatch) {
        return securityService.findUserByProperty(key, val, exactKeyMatch);
    }

    public boolean addUserProperty(String username, String key, String value) {
        return securityService.addUserProperty(username, key, value);
    }

    public boolean deleteUserProperty(String username, String propKey) {
        return securityService.deleteUserProperty(username, propKey);
    }

    public String encryptIfNeeded(String password) {
        return securityService.encryptIfNeeded(password);
    }

    @Override
    public String decryptIfNeeded(String password) {
        return securityService.decryptIfNeeded(password);
    }

    public String createTokenAsSystem(String userName, PackageTokenType packageTokenType) throws Exception {
        return securityService.createTokenAsSystem(userName, packageTokenType);
    }

    public String createRepositoryScopedTokenAsSystem(@NonNull Collection<ArtifactScopeTarget> targets, @NonNull String subjectUsername, @NonNull Set<ArtifactScopeAction> actions, long expiresInSeconds) throws PackageException {
        return securityService.createRepositoryScopedTokenAsSystem(targets, subjectUsername, actions, expiresInSeconds);
    }

    /**
     * Any exception, checked or unchecked, becomes a PackageException with status 500, reason
     * "Failed to get token" and the cause's message as detail; the log records only the cache key.
     */
    public String getToken(@NonNull PackageAuthTokenCacheKey authTokenCacheKey) throws PackageException
    {
        try{
            return securityService.getToken(authTokenCacheKey);
        }
        catch (Exception e) {
            log.error("Failed to get token for cache key: {}", authTokenCacheKey);
            throw new PackageException(500, "Failed to get token", e.getMessage(), e);
        }
    }

    public boolean shouldHideUnauthorizedResources() {
        return securityService.shouldHideUnauthorizedResources();
    }

    /**
     * Always throws, so nothing after its call in canRead runs for a virtual key.
     */
    private void throwVirtualNotSupportedError() throws PackageException {
        throw new PackageException(400, BAD_REQUEST, "Cannot verify permissions on virtual repository");
    }

    /**
     * Tries write, read, delete, manage and annotate in that order and returns on the first true.
     * Any PackageException ends the chain with false, so checks after the throwing one are not
     * tried.
     */
    private boolean hasAnyPermission(String repoKey, String path) {
        try {
            return canWrite(repoKey, path) ||
                    canRead(repoKey, path) ||
                    canDelete(repoKey, path) ||
                    canManage(repoKey, path) ||
                    canAnnotate(repoKey, path);
        } catch (PackageException e) {
            log.debug("{}: repository has no permissions on path: {}", repoKey, path);
            return false;
        }
    }

    public String decryptStringWithPbeKey(String content) {
    	return securityService.decryptStringWithPbeKey(content);
    }

    public String encryptStringWithPbeKey(String content) {
    	return securityService.encryptStringWithPbeKey(content);
    }

}
