/*
 * Declares the permission checks, identity queries, token operations and encryption helpers that
 * package handlers need. Permission checks take a repository key and path and may throw
 * PackageException. callAsSystem runs a callable under the system identity and returns its result.
 * Tokens come from basic-auth login, package-type creation, repository-scoped creation or a cache
 * key. Values are encrypted either conditionally or with the PBE key.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.ArtifactScopeAction;
import com.jalrenor.ph.acl.model.ArtifactScopeTarget;
import com.jalrenor.ph.acl.model.PackageAuthTokenCacheKey;
import com.jalrenor.ph.acl.model.PackageTokenType;
import com.jalrenor.ph.acl.model.SimpleUser;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.NonNull;

public interface PackageHandlerSecurityService {

    /**
     * Checks permission at the repository root only, so it takes no path.
     */
    boolean hasAnyPermissionOnRepoRoot(String repoKey) throws PackageException;

    boolean canRead(String repoKey, String path) throws PackageException;

    boolean canWrite(String repoKey, String path) throws PackageException;

    boolean canAnnotate(String repoKey, String path) throws PackageException;

    boolean canDelete(String repoKey, String path) throws PackageException;

    boolean canManage(String repoKey, String path) throws PackageException;

    <V> V callAsSystem(Callable<V> callable) throws PackageException;

    boolean isAnonymous();

    boolean isAnonAccessEnabled();

    String getCurrentUserName();

    /**
     * Returns the system user's name.
     */
    String getSystemUserName();

    boolean isAuthenticated();

    String loginAndGenerateAccessTokenWithBasicAuth(String username, String password) throws PackageException;

    void revokeToken(String tokenValue) throws PackageException;

    SimpleUser getCurrentUserDetails() throws PackageException;

    /**
     * May return null when the token maps to no user, so check the result before use.
     */
    @Nullable
    String getUserNameByAccessTokenValue(@NonNull String accessToken);

    /**
     * Also nullable; caseInsensitive selects case-insensitive matching.
     */
    @Nullable
    SimpleUser findUserByProperty(String key, String value, boolean caseInsensitive);

    boolean addUserProperty(String userName, String key, String value);

    boolean deleteUserProperty(String userName, String key);

    String encryptIfNeeded(String key);

    String decryptIfNeeded(String key);

    /**
     * Declares plain Exception, so callers must catch broadly.
     */
    String createTokenAsSystem(String avoidPackageType, PackageTokenType packageTokenType) throws Exception;

    /**
     * Scopes the new token to one repository, the given targets and actions, and an expiry set by
     * expiresIn. All collections and the key are required.
     */
    String createRepositoryScopedTokenAsSystem(
            @NonNull Collection<ArtifactScopeTarget> artifactTargets,
            @NonNull String repoKey,
            @NonNull Set<ArtifactScopeAction> actions,
            long expiresIn
    ) throws PackageException;

    String getToken(@NonNull PackageAuthTokenCacheKey cacheKey) throws PackageException;

    /**
     * Decrypts a value with the PBE key.
     *
     * @param decryptValue the value to decrypt
     * @return the decrypted value
     */
    String decryptStringWithPbeKey(String decryptValue);

    /**
     * Encrypts a value with the PBE key.
     *
     * @param encryptValue the value to encrypt
     * @return the encrypted value
     */
    String encryptStringWithPbeKey(String encryptValue);

    /**
     * Determines whether package handlers should hide warnings/errors related to unauthorized resources.
     */
    boolean shouldHideUnauthorizedResources();
}
