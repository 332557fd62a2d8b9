/*
 * Answers a PyPI XML search request for a remote repository by posting the XML body to the
 * configured upstream registry, or by searching the repository's local cache when the remote is
 * offline or blacked out. searchRemoteServer is the single entry point: it checks repository
 * state, then routes to searchOfflineOrBlackedOutRepo or sendRequest. sendRequest builds the
 * upstream URL from the registry URL, an optional scope segment and, for legacy registries, a
 * pypi/ suffix added by getSearchPath, then posts it with buildPostMethod. If the status is not
 * successful, handleFallback retries once against the URL without that suffix. Failures on the
 * network path end as a null result, while a PackageException from the offline path still reaches
 * the caller.
 */
package com.jalrenor.ph.pypi.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.command.local.PypiLocalSearchCommand;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import static com.jalrenor.ph.model.PackageDescriptorKey.IS_CONTENT_SYNC_ENABLED;
import static com.jalrenor.ph.model.PackageDescriptorKey.IS_REPO_BLACKED_OUT;
import static com.jalrenor.ph.pypi.constant.PypiSystemProperties.PYPI_IS_PREFER_LATEST_VERSION_SEARCH;
import static com.jalrenor.ph.pypi.util.PypiUtils.getRemoteRegistryUrl;
import static com.jalrenor.ph.pypi.util.PypiUtils.isLegacyRegistryUrlConfigured;
import static com.jalrenor.ph.util.PathUtils.addTrailingSlash;

/**
 * Pypi search command from remote repository.
 */
@Slf4j
public class PypiRemoteSearchCommand {
    /**
     * Supplies every collaborator this command uses: repository state, per-repo configuration,
     * system properties and the HTTP download service. The command keeps no other state between
     * calls.
     */
    private final PackageHandlerService packageHandlerService;

    public PypiRemoteSearchCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Nullable
    public String searchRemoteServer(@NonNull String repoKey, @NonNull String xml, @Nullable String scope) throws PackageException {
        log.debug("running PypiRemoteSearchCommand for repo key {} scope {} and xml request: {}", repoKey, scope, xml);
        String searchResponse;

        // Either condition alone keeps the request off the network; the blackout flag is read with
        // false as its default.
        boolean isRemoteOfflineOrBlackedOut = packageHandlerService.repositoryService().isRemoteRepoOffline(repoKey)
                || packageHandlerService.configService().getBooleanValue(repoKey, IS_REPO_BLACKED_OUT, false);

        if (isRemoteOfflineOrBlackedOut) {
            return searchOfflineOrBlackedOutRepo(repoKey, xml, scope);
        }

        // IOException from reading the body and PackageException from executing the request are
        // logged and swallowed here, so the caller sees null, just as when the offline path
        // declines to search.
        try {
            searchResponse = sendRequest(repoKey, xml, scope);
            log.debug("completed PypiRemoteSearchCommand. search response: {}", searchResponse);
            return searchResponse;
        } catch (IOException e) {
            log.error("Failed to read xml body for search request: {}", e.getMessage());
            log.debug("Failed to read xml body for search request: {}", e.getMessage(), e);
        } catch (PackageException e) {
            log.error("Failed to retrieve response from remote server for repository {} and the scope is {}: {}",
                    repoKey, scope, e.getMessage());
            log.debug("Failed to retrieve response from remote server for repository {} and the scope is {}: {}",
                    repoKey, scope, e.getMessage());
        }

        // Reached only after sendRequest threw; a call that completes normally may still have
        // returned null from the fallback.
        return null;
    }

    /**
     * Only smart remotes (content sync enabled) serving unscoped requests are searched while
     * offline: the XML goes to the local search command against the remote's cache repository, and
     * a system property decides whether newer versions are preferred in the results. Every other
     * combination returns null.
     */
    private String searchOfflineOrBlackedOutRepo(String repoKey, String xml, String scope) throws PackageException {
        log.debug("Remote repo '{}' is offline or blacked out and smart remote", repoKey);
        boolean isSmartRemote = packageHandlerService.configService()
                .getBooleanValue(repoKey, IS_CONTENT_SYNC_ENABLED, false);
        if (isSmartRemote && (scope == null)) {
            String remoteCacheRepoKey = packageHandlerService.repositoryService()
                    .getRemoteCacheRepoKey(repoKey);
            log.debug("not a scoped search, calling search on cache {}", remoteCacheRepoKey);
            boolean isPreferLatestVersionsInResults = packageHandlerService.systemPropsService()
                    .getBooleanValue(PYPI_IS_PREFER_LATEST_VERSION_SEARCH.name(),
                            PYPI_IS_PREFER_LATEST_VERSION_SEARCH.defaultValue());
            return new PypiLocalSearchCommand(packageHandlerService)
                    .search(remoteCacheRepoKey, xml, isPreferLatestVersionsInResults);
        }
        log.debug("scoped search or non-smart repo, aborting search");
        return null;
    }

    private String sendRequest(String repoKey, String request, @Nullable String scope) throws IOException, PackageException {
        String registryUrl = getRemoteRegistryUrl(packageHandlerService.configService(), repoKey);
        if (scope != null) {
            registryUrl = addTrailingSlash(registryUrl) + addTrailingSlash(scope);
        }
        String path = getSearchPath(repoKey, registryUrl);
        HttpPost post = buildPostMethod(request, path);

        String searchResponse;
        // try-with-resources closes the response after the body is read. On a status HttpUtils
        // does not count as successful, the same XML is retried against registryUrl, which is the
        // URL before the legacy pypi/ suffix was added.
        try (CloseableHttpResponse response = this.packageHandlerService.downloadService().executeRemoteHttpRequest(repoKey, post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpUtils.isSuccessfulResponseCode(statusCode)) {
                searchResponse = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            } else {
                searchResponse = handleFallback(repoKey, request, registryUrl);
            }
        }
        return searchResponse;
    }

    /**
     * Static, and uses no instance state. The URI gets a trailing slash before query encoding, and
     * the XML is sent as a StringEntity encoded with the charset of ContentType.TEXT_XML.
     */
    public static HttpPost buildPostMethod(String request, String uri) {
        HttpPost post = new HttpPost(HttpUtils.encodeQuery(addTrailingSlash(uri)));
        post.setHeader("Content-Type", "text/xml");
        post.setEntity(new StringEntity(request, ContentType.TEXT_XML));
        return post;
    }

    private String getSearchPath(String repoKey, String registryUrl) {
        String path = registryUrl;
        if (isLegacyRegistryUrlConfigured(packageHandlerService.configService(), repoKey, registryUrl)) {
            path = addTrailingSlash(path);
            return StringUtils.appendIfMissingIgnoreCase(path, "pypi/");
        }
        return path;
    }

    /**
     * Second and last attempt: it returns the body only on a successful status. A blank location,
     * another failing status or a PackageException all give null, while an IOException from
     * reading the body propagates to searchRemoteServer's handler.
     */
    @Nullable
    @SuppressWarnings("DuplicatedCode")
    private String handleFallback(String repoKey, String request, String location) throws IOException {
        if (StringUtils.isBlank(location)) {
            log.error("Fallback location is blank");
            return null;
        }

        HttpPost post = buildPostMethod(request, location);
        log.debug("Executing info GET request to the fallback location - {}", location);
        try (CloseableHttpResponse response = this.packageHandlerService.downloadService().executeRemoteHttpRequest(repoKey, post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpUtils.isSuccessfulResponseCode(statusCode)) {
                return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            }
        } catch (PackageException e) {
            log.error("Failed to retrieve response for search from local repository {}: {}", repoKey, e.getMessage());
            log.debug("Failed to retrieve response for search from local repository {}: {}", repoKey, e.getMessage(), e);
        }
        return null;
    }
}
