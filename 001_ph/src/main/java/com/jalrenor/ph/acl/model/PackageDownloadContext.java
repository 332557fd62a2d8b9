package com.jalrenor.ph.acl.model;

import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import javax.servlet.http.HttpServletRequest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to read {@code path} in {@code repoKey}. For a remote repository {@code alternativeUrl}, when set,
 * is the upstream URL to fetch instead of the repository URL plus path. Redirects are disabled unless
 * {@link #enableRedirect()} is called.
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString(of = {"repoKey", "path", "alternativeUrl"})
public class PackageDownloadContext implements PackageRequestContext {
    private String repoKey;
    private String path;
    private String alternativeUrl;
    private String zipResourcePath;
    @Getter(AccessLevel.NONE)
    @Setter
    private String requestContextInfo;
    private boolean useLocalCache;
    @Setter
    private String httpMethod;
    @Builder.Default
    private boolean disableRedirect = true;
    @Setter
    private boolean replaceHeadRequestWithGet;
    @Setter
    private boolean skipEncoding;
    @Setter
    private String overrideRemoteSiteUrl;
    @Setter
    private boolean disableFolderRedirectAssertion;
    /** Headers the host may send on to the upstream of a remote repository. */
    @Builder.Default
    private Map<String, String> headersEligibleForDelegation = new LinkedHashMap<>();
    /** Headers of the client request this context was made for. */
    @Builder.Default
    private Map<String, String> requestHeaders = new LinkedHashMap<>();

    public PackageDownloadContext(String repoKey, String path) {
        this(repoKey, path, null);
    }

    public PackageDownloadContext(String repoKey, String path, String alternativeUrl) {
        this.repoKey = repoKey;
        this.path = path;
        this.alternativeUrl = alternativeUrl;
        this.disableRedirect = true;
        this.headersEligibleForDelegation = new LinkedHashMap<>();
        this.requestHeaders = new LinkedHashMap<>();
    }

    /** Copies the request part of {@code other}; a download context is copied whole. */
    public PackageDownloadContext(PackageRequestContext other) {
        this(other.getRepoKey(), other.getPath(), other.getAlternativeUrl());
        this.zipResourcePath = other.getZipResourcePath();
        this.requestContextInfo = other.getRequestContextInfo();
        if (other instanceof PackageDownloadContext ctx) {
            useLocalCache = ctx.useLocalCache;
            httpMethod = ctx.httpMethod;
            disableRedirect = ctx.disableRedirect;
            replaceHeadRequestWithGet = ctx.replaceHeadRequestWithGet;
            skipEncoding = ctx.skipEncoding;
            overrideRemoteSiteUrl = ctx.overrideRemoteSiteUrl;
            disableFolderRedirectAssertion = ctx.disableFolderRedirectAssertion;
            headersEligibleForDelegation.putAll(ctx.headersEligibleForDelegation);
            requestHeaders.putAll(ctx.requestHeaders);
        }
    }

    @Override
    public String getRequestContextInfo() {
        return requestContextInfo != null ? requestContextInfo : path;
    }

    public void enableRedirect() {
        disableRedirect = false;
    }

    public void addHeaderEligibleForDelegation(String name, String value) {
        headersEligibleForDelegation.put(name, value);
    }

    /** Keeps the headers of the client request (first value of each); a null request adds none. */
    public void extractHeadersFromHttpServletRequest(HttpServletRequest request) {
        if (request == null || request.getHeaderNames() == null) {
            return;
        }
        for (String name : Collections.list(request.getHeaderNames())) {
            requestHeaders.put(name, request.getHeader(name));
        }
    }
}
