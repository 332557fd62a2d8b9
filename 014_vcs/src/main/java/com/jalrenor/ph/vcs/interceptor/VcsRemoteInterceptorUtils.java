/*
 * Adjusts outgoing HTTP requests to remote VCS hosts before they run. The public entry point first
 * sets headers on git refs requests, chosen by host, then rewrites paths under the VCS API prefix
 * so the action comes before the repository key. Headers are changed in the caller's multimap, and
 * the rewrite replaces the request's URI in place.
 */
package com.jalrenor.ph.vcs.interceptor;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.vcs.constants.VcsConstants;

import java.net.URI;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class VcsRemoteInterceptorUtils {

    public static void beforeRemoteHttpMethodExecution(@Nonnull HttpRequestBase outgoingRequest, @Nonnull Multimap<String, String> headers) {
        URI uri = outgoingRequest.getURI();
        String path = uri.getPath();
        // Both steps get the path read before any rewrite, so the header check always sees the
        // original path.
        setHeadersForRefsRequest(headers, uri, path);
        rearrangeUrlPathForVcsRequest(outgoingRequest, uri, path);
    }

    // Turns ".../api/vcs/<repoKey>/<action>/..." into ".../api/vcs/<action>/<repoKey>/..." for known actions
    private static void rearrangeUrlPathForVcsRequest(HttpRequestBase outgoingRequest, URI uri, String path) {
        // Example: "/artifactory/api/vcs/myremote/tags/org/repo" gives key "myremote" and action
        // "tags", and the URI becomes ".../api/vcs/tags/myremote/org/repo".
        if (StringUtils.startsWith(path, VcsConstants.VCS_REQUEST)) {
            String pathWithoutApi = StringUtils.removeStart(path, VcsConstants.VCS_REQUEST);
            String remoteRepoKey = PathUtils.getFirstPathElement(pathWithoutApi);
            pathWithoutApi = PathUtils.stripFirstPathElement(pathWithoutApi);
            String action = PathUtils.getFirstPathElement(pathWithoutApi);
            // Paths whose segment after the key is not a listed action keep their original URI.
            if (VcsConstants.ACTIONS.contains(action)) {
                String original = String.join("/", remoteRepoKey, action);
                String replacement = String.join("/", action, remoteRepoKey);
                // StringUtils.replace substitutes every occurrence of the key/action pair in the
                // whole URI string, and URI.create throws IllegalArgumentException if the result
                // is not a valid URI.
                outgoingRequest.setURI(URI.create(StringUtils.replace(uri.toString(), original, replacement)));
            }
        }
    }

    private static void setHeadersForRefsRequest(Multimap<String, String> headers, URI uri, String path) {
        // Only paths containing /info/refs get headers, and hosts matching neither name are left
        // untouched.
        if (path.contains("/info/refs")) {
            // Hosts are matched by substring, so any host containing the Bitbucket name takes this
            // branch.
            if (uri.getHost().contains(VcsConstants.BITBUCKET)) {
                log.debug("Setting User-Agent to git/1.9 for bitbucket refs request");
                setHeader(headers, "User-Agent", "git/1.9");
            } else if (uri.getHost().contains(VcsConstants.GITHUB)) {
                log.debug("Setting User-Agent to git/2.0 for github refs request");
                // GitHub refs requests get both Accept and User-Agent, whereas Bitbucket gets only
                // User-Agent.
                setHeader(headers, "Accept", "*/*");
                setHeader(headers, "User-Agent", "git/2.0");
            }
        }
    }

    private static void setHeader(@Nonnull Multimap<String, String> headers, @Nonnull String key, String value) {
        // Clearing every existing value first leaves at most one value for the key; a null value
        // just removes the header.
        headers.removeAll(key);
        if (value != null) {
            headers.put(key, value);
        }
    }

}
