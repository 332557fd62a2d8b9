/*
 * Declares what the package handlers ask of the host's security layer for the current request's
 * user. This covers permission checks on a repository path, the current and system user names,
 * login with basic credentials, creation and revocation of tokens, user properties, and string
 * encryption. callAsSystem runs a Callable under the system user's permissions.
 */
package com.jalrenor.ph.acl.service;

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

/**
 * Permissions, users, tokens and encryption of the host, for the user of the current request. Implemented by the host.
 */
public interface PackageSecurityService {

    /**
     * The five can checks share the repository key and path pair, return a plain boolean and throw
     * no checked exception.
     */
    boolean canRead(String repoKey, String path);

    boolean canWrite(String repoKey, String path);

    boolean canAnnotate(String repoKey, String path);

    boolean canDelete(String repoKey, String path);

    boolean canManage(String repoKey, String path);

    /** Runs {@code callable} with the system user's permissions. */
    <V> V callAsSystem(Callable<V> callable) throws PackageException;

    boolean isAnonymous();

    boolean isAnonAccessEnabled();

    String getCurrentUserName();

    String getSystemUserName();

    boolean isAuthenticated();

    String loginAndGenerateAccessTokenWithBasicAuth(String userName, String password) throws PackageException;

    void revokeToken(String token) throws PackageException;

    SimpleUser getCurrentUserDetails() throws PackageException;

    /**
     * Annotated Nullable, so callers must check the result before using it.
     */
    @Nullable
    String getUserNameByAccessTokenValue(String accessTokenValue);

    SimpleUser findUserByProperty(String key, String val, boolean exactKeyMatch);

    /**
     * Adding and deleting a user property both report their outcome as a boolean instead of
     * throwing.
     */
    boolean addUserProperty(String username, String key, String value);

    boolean deleteUserProperty(String username, String propKey);

    String encryptIfNeeded(String value);

    String decryptIfNeeded(String value);

    String encryptStringWithPbeKey(String content);

    String decryptStringWithPbeKey(String content);

    String createTokenAsSystem(String userName, PackageTokenType packageTokenType) throws PackageException;

    /**
     * Scopes a token for the subject user to a collection of targets and a set of actions; the
     * lifetime is a primitive long, so a value must always be given.
     */
    String createRepositoryScopedTokenAsSystem(Collection<ArtifactScopeTarget> targets, String subjectUsername,
                                               Set<ArtifactScopeAction> actions, long expiresInSeconds) throws PackageException;

    /**
     * Looks a token up by a PackageAuthTokenCacheKey rather than by user name, and may throw
     * PackageException.
     */
    String getToken(PackageAuthTokenCacheKey authTokenCacheKey) throws PackageException;

    boolean shouldHideUnauthorizedResources();
}
