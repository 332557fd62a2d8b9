package com.jalrenor.ph.handler;

import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Locale;

import org.jfrog.common.PathMatcher;

public class ExternalDependenciesValidator {

    private ExternalDependenciesValidator() {}

    /**
     * Each pattern is matched against the raw URL string, so any userinfo, port or path in the URL
     * takes part in the match.
     */
    public static boolean validate(String repoKey, String url,
            PackageHandlerArtifactoryConfigService descriptorService) {
        if (!isExternalDependenciesEnabled(repoKey, descriptorService)) {
            return false;
        }
        Collection<String> patterns = descriptorService.getStringCollectionsValue(repoKey,
                PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS);
        return patterns.stream().anyMatch(pattern -> PathMatcher.matches(pattern, url));
    }

    /**
     * Host-based variant: the patterns are matched against the {@code scheme://host/} origin of the URL
     * only, so that a forged userinfo or a host merely prefixed by an allowed host cannot match
     * an allowed pattern.
     */
    public static boolean validateOrigin(String repoKey, String url,
            PackageHandlerArtifactoryConfigService descriptorService) {
        if (!isExternalDependenciesEnabled(repoKey, descriptorService)) {
            return false;
        }
        Collection<String> patterns = descriptorService.getStringCollectionsValue(repoKey,
                PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS);
        return acceptedByHostPatterns(patterns, url);
    }

    /**
     * Pure origin decision (no descriptor IO - unit-testable): the URL is accepted only when its
     * scheme and host match one of the patterns; blank URLs, URLs that cannot be parsed strictly
     * and URLs carrying userinfo or no host are rejected.
     */
    static boolean acceptedByHostPatterns(Collection<String> patterns, String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = new URI(url.contains("://") ? url : "https://" + url);
            // Forged authority: https://allowed.com@evil.com/... delivers to evil.com although
            // the raw string contains allowed.com - so userinfo is never allowed.
            if (uri.getUserInfo() != null || uri.getHost() == null || uri.getHost().isBlank()) {
                return false;
            }
            String hostPattern = uri.getScheme().toLowerCase(Locale.ROOT)
                    + "://" + uri.getHost().toLowerCase(Locale.ROOT) + "/";
            return patterns.stream().anyMatch(pattern -> PathMatcher.matches(
                    pattern.toLowerCase(Locale.ROOT), hostPattern));
        } catch (URISyntaxException | IllegalArgumentException e) {
            // A URI that fails strict parsing, or an IllegalArgumentException thrown during
            // matching, rejects the URL.
            return false;
        }
    }

    /**
     * An unset flag counts as disabled.
     */
    public static boolean isExternalDependenciesEnabled(String repoKey, PackageHandlerArtifactoryConfigService descriptorService) {
        return descriptorService.getBooleanValue(repoKey, PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED, false);
    }

    /**
     * True only when a remote repository key is configured; an unset key reads as null.
     */
    public static boolean isExternalDependenciesRemoteRepoExist(String repoKey, PackageHandlerArtifactoryConfigService descriptorService) {
        return getExternalDependenciesRemoteRepo(repoKey, descriptorService) != null;
    }

    public static String getExternalDependenciesRemoteRepo(String repoKey, PackageHandlerArtifactoryConfigService descriptorService) {
        return descriptorService.getStringValue(repoKey, PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_REMOTE_REPO, null);
    }
}
