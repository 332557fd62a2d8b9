package com.jalrenor.ph.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.ArtifactScopeAction;
import com.jalrenor.ph.acl.model.ArtifactScopeTarget;
import com.jalrenor.ph.acl.model.PackageAuthenticationRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Lazily creates and caches short-lived repository-scoped tokens for a fixed
 * subject and set of actions, limited to repositories of an eligible type.
 */
@Slf4j
public final class RepositoryScopedTokenProvider {
    /**
     * The trailing space is required so the encoded credential forms a valid "Basic <base64>"
     * header value.
     */
    private static final String BASIC_PREFIX = "Basic ";
    /**
     * 2 * 60 * 60 = 7200 seconds. The same value is passed to the token service as the lifetime of
     * each minted token.
     */
    private static final long TOKEN_EXPIRY_SECONDS = 2 * 60 * 60;   // 2 hours
    /**
     * Cache entries expire after 7200 - 30 = 7170 seconds, so a cached token is never handed out
     * in the last 30 seconds of its life.
     */
    private static final long EXPIRY_SAFETY_MARGIN_SECONDS = 30;    // token is considered stale at 1h 59m 30s
    /**
     * Upper bound on cache entries. Because a token is stored once per target, one virtual
     * repository can take many slots.
     */
    private static final long MAX_CACHED_TOKENS = 1000;

    private final PackageHandlerSecurityService securityService;
    private final PackageHandlerRepositoryService repositoryService;
    private final Class<? extends PackageRepository> eligibleRepositoryType;
    private final String subjectUsername;
    private final Set<ArtifactScopeAction> actions;
    /**
     * Maps a cache key ("repoKey" or "repoKey/path") to a token. One token can be stored under
     * several keys.
     */
    private final Cache<String, String> tokenPerTargets;

    public RepositoryScopedTokenProvider(PackageHandlerSecurityService securityService,
                                         PackageHandlerRepositoryService repositoryService,
                                         Class<? extends PackageRepository> eligibleRepositoryType,
                                         String subjectUsername,
                                         Set<ArtifactScopeAction> actions) {
        this.securityService = securityService;
        this.repositoryService = repositoryService;
        this.eligibleRepositoryType = eligibleRepositoryType;
        this.subjectUsername = subjectUsername;
        this.actions = actions;
        // Entries expire after write rather than after access. Reads therefore never extend an
        // entry beyond the token's real expiry.
        this.tokenPerTargets = Caffeine.newBuilder()
                .maximumSize(MAX_CACHED_TOKENS)
                .expireAfterWrite(Duration.ofSeconds(TOKEN_EXPIRY_SECONDS - EXPIRY_SAFETY_MARGIN_SECONDS))
                .build();
    }

    /**
     * Creates a {@link PackageAuthenticationRequestContext} carrying a
     * repository-scoped token as basic credentials.
     *
     * @param repoKey repository key the token is requested for; an empty context is
     *                returned if it is null or not an eligible repository.
     */
    public PackageAuthenticationRequestContext createAuthenticationContextWithScopedToken(@Nullable String repoKey) {
        // A null key, an ineligible repository, or a virtual repository with no sub-repositories
        // all produce an empty context with no token and no error.
        if (repoKey == null) {
            return PackageAuthenticationRequestContext.builder().build();
        }
        Set<ArtifactScopeTarget> targets = resolveScopeTargets(repoKey);
        if (targets == null || targets.isEmpty()) {
            return PackageAuthenticationRequestContext.builder().build();
        }
        String token = getOrCreate(repoKey, targets);
        // Token creation failed, so the context carries a 500 response instead of credentials.
        if (token == null) {
            log.warn("Could not create scope token for repo: {}", repoKey);
            return PackageAuthenticationRequestContext.builder()
                    .responseError(buildTokenFailureResponse(repoKey))
                    .build();
        }
        log.debug("Attaching a repository scoped token for repository '{}'", repoKey);
        return PackageAuthenticationRequestContext.builder()
                .authenticationAllowed(true)
                .principleUserName(subjectUsername)
                .authorizationToken(toBasicCredential(token))
                .build();
    }

    /**
     * Cache-first lookup: if a cached token exists, reuse it; otherwise
     * mint a new repository-scoped token for the given targets, populate the cache
     * under every requested target, and return it.
     *
     * @return the repository-scoped token, or {@code null} if it could not be created
     */
    @Nullable
    public String getOrCreate(Set<ArtifactScopeTarget> targets) {
        // An empty set returns null without minting a token.
        if (targets.isEmpty()) {
            return null;
        }
        // A cached token is reused only when every target of the set maps to that same token;
        // otherwise a new token is minted for the whole set.
        Set<String> keys = targets.stream().map(RepositoryScopedTokenProvider::toCacheKey).collect(Collectors.toSet());
        String cachedToken = tokenPerTargets.getIfPresent(keys.iterator().next());
        if (cachedToken != null && keys.stream().allMatch(key -> cachedToken.equals(tokenPerTargets.getIfPresent(key)))) {
            return cachedToken;
        }
        String token = createToken(targets);
        if (token != null) {
            keys.forEach(key -> tokenPerTargets.put(key, token));
        }
        return token;
    }

    @Nullable
    private String getOrCreate(String requestedKey, Set<ArtifactScopeTarget> scopeTargets) {
        // Fast path: this avoids entering the cache's loading path when the token is already
        // present.
        String cachedToken = tokenPerTargets.getIfPresent(requestedKey);
        if (cachedToken != null) {
            return cachedToken;
        }

        // A null loader result is not cached, so a failed creation is retried on the next call.
        String token = tokenPerTargets.get(requestedKey, ignored -> createToken(scopeTargets));
        if (token != null) {
            // Stores the new token under every target, so later lookups for any one of these
            // targets reuse the same token.
            scopeTargets.forEach(target -> tokenPerTargets.put(toCacheKey(target), token));
        }
        return token;
    }

    private static String toCacheKey(ArtifactScopeTarget target) {
        String path = target.getPath();
        // A target without a path is keyed by its repository key alone; for example repo "libs"
        // with path "a/b" gives "libs/a/b".
        return path == null ? target.getRepoKey() : target.getRepoKey() + '/' + path;
    }

    public String toBasicCredential(String token) {
        // The credential string has the form username:token and is UTF-8 encoded before Base64, as
        // Basic authentication expects.
        String credential = subjectUsername + ':' + token;
        return BASIC_PREFIX + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Resolves the scope targets for the repository identified by {@code repoKey},
     * enforcing the repository-kind guard (eligible repository).
     *
     * @return scope targets, or {@code null} if the repository is missing or not eligible
     */
    @Nullable
    private Set<ArtifactScopeTarget> resolveScopeTargets(String repoKey) {
        try {
            PackageRepository repo = repositoryService.getPackageRepository(repoKey);
            // isInstance returns false for null, so a missing repository is treated the same as an
            // ineligible one.
            if (!eligibleRepositoryType.isInstance(repo)) {
                log.debug("'{}' is not a {} repository", repoKey, eligibleRepositoryType.getSimpleName());
                return null;
            }

            // Non-virtual repositories are scoped to themselves only.
            if (!(repo instanceof PackageVirtualRepository)) {
                return Set.of(ArtifactScopeTarget.ofRepo(repoKey));
            }

            // A virtual repository is scoped to its sub-repositories, not to its own key; an empty
            // sub-repository list yields an empty set.
            return repositoryService.getSubRepositories(repoKey, null).stream()
                    .map(PackageRepo::getKey)
                    .map(ArtifactScopeTarget::ofRepo)
                    .collect(Collectors.toSet());
        } catch (PackageException e) {
            // Resolution errors are logged at debug level only, and the caller returns an empty
            // context.
            log.debug("Could not resolve the repository '{}'", repoKey, e);
            return null;
        }
    }

    /**
     * Mints a repository-scoped token covering the given targets with the
     * configured subject, actions and a 2h expiry.
     */
    @Nullable
    private String createToken(Collection<ArtifactScopeTarget> targets) {
        try {
            // Tokens are minted as the system for subjectUsername with the configured actions and
            // a lifetime of TOKEN_EXPIRY_SECONDS.
            return securityService.createRepositoryScopedTokenAsSystem(
                    targets, subjectUsername, actions, TOKEN_EXPIRY_SECONDS);
        } catch (Exception e) {
            // The warning carries only the message; the full stack trace is logged at debug level.
            log.warn("Failed to create a repository-scoped token: {}", e.getMessage());
            log.debug("Failed to create a repository-scoped token", e);
            return null;
        }
    }

    /**
     * Fixed 500 response naming the repository key and carrying a plain message body.
     */
    private static Response buildTokenFailureResponse(String repoKey) {
        return Response.status(500)
                .entity("Could not authorize the request for repository '" + repoKey + "'")
                .build();
    }
}
