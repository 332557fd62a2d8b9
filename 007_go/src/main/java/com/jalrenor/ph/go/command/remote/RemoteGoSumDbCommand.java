/*
 * Proxies Go checksum-database requests (supported, lookup and tile) through a repository. It
 * picks the upstream sumdb URL in this order: a system-wide override, then the repository's remote
 * URL mapped to its known sumdb, then the official sum.golang.org for non-Artifactory git
 * providers. Every request is stored under sumdb/sum.golang.org/ plus the encoded path in the
 * repository. A resolved upstream URL is passed as the explicit remote URL; without one, the
 * download context carries only the cache path.
 */
package com.jalrenor.ph.go.command.remote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.util.PathUtils;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RemoteGoSumDbCommand {
    private static final String GOPROXY_URL = "https://proxy.golang.org/";
    private static final String GOLANG_SUMDB = "https://sum.golang.org/";
    private static final String GOPROXY_CN_URL = "https://goproxy.cn/";
    private static final String GOLANG_CN_SUMDB = GOPROXY_CN_URL + "sumdb/sum.golang.org/";

    /**
     * Maps proxy base URLs, with trailing slashes, to their sumdb URLs. The map is static but
     * filled by each constructor call; repeated puts of the same pairs leave it unchanged.
     */
    private static final Map<String, String> goProxiesDefaults = Maps.newHashMap();
    /**
     * URLs for which the supported probe is skipped. The official proxy URL is in this set as well
     * as the two sumdb URLs.
     */
    private static final Set<String> TRUSTED_GOSUMDB_URL = Sets.newHashSet(GOLANG_SUMDB, GOLANG_CN_SUMDB, GOPROXY_URL);

    private final PackageHandlerSystemPropsService systemPropsService;
    private final PackageHandlerArtifactService artifactService;
    protected final PackageHandlerArtifactoryConfigService configService;

    public RemoteGoSumDbCommand(PackageHandlerService packageHandlerService) {
        this.systemPropsService = packageHandlerService.systemPropsService();
        this.artifactService = packageHandlerService.downloadService();
        this.configService = packageHandlerService.configService();

        goProxiesDefaults.put(GOPROXY_URL, GOLANG_SUMDB);
        goProxiesDefaults.put(GOPROXY_CN_URL, GOLANG_CN_SUMDB);
    }

    /**
     * Answers false when the go.sumdb.enabled property is false, and true without any network call
     * when the resolved URL is trusted. Otherwise it probes the supported endpoint and counts only
     * a 200 status as support. A PackageException counts as unsupported, and the probe response is
     * closed by try-with-resources.
     */
    public boolean isGoSumDbSupported(String repoKey, PhVcsGitProvider vcsGitProvider) {
        // Boolean.FALSE.equals also treats a null property value as enabled, instead of failing on
        // unboxing.
        if (Boolean.FALSE.equals(systemPropsService.getBooleanValue("go.sumdb.enabled", true))) {
            return false;
        }
        String goSumDBUrl = getGoSumDbOverrideUrl(repoKey, vcsGitProvider);
        // If it's on of trusted sumDb providers, there is no need to check.
        if (TRUSTED_GOSUMDB_URL.contains(goSumDBUrl)) {
            log.debug("Go SumDb is on trusted SumDb providers, skipping validations.");
            return true;
        }

        try {
            try (Response response = downloadGoSumDbFromPath(repoKey, "supported", vcsGitProvider)) {
                log.trace("GoSum supported URL returned {}", response.getStatus());
                return response.getStatus() == 200;
            }
        } catch (PackageException e) {
            log.error("Failed to retrieve go.sumdb supported response with repo {}: {}", repoKey, e.getMessage());
            log.debug("", e);
            return false;
        }
    }

    public Response lookupGoSumDb(String repoKey, String projectName, String version, PhVcsGitProvider vcsGitProvider) throws PackageException {
        return downloadGoSumDbFromPath(repoKey, "lookup/" + projectName + "@" + version, vcsGitProvider);
    }

    public Response goSumDbTile(String repoKey, String tile, PhVcsGitProvider vcsGitProvider) throws PackageException {
        return downloadGoSumDbFromPath(repoKey, "tile/" + tile, vcsGitProvider);
    }

    private String getGoSumDbOverrideUrl(String repoKey, PhVcsGitProvider vcsGitProvider) {
        // Get the global go.sumdb.url override value if exists.
        String overrideUrl = PathUtils.addTrailingSlash(systemPropsService.getStringValue("go.sumdb.url.override", null));
        if (StringUtils.isNotBlank(overrideUrl)) {
            return overrideUrl;
        }

        if (vcsGitProvider == PhVcsGitProvider.ARTIFACTORY) {
            // Get the remote repository url if exists, if not - use the default go official proxy.
            String remoteUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, GOPROXY_URL);
            remoteUrl = PathUtils.addTrailingSlash(remoteUrl);
            return goProxiesDefaults.get(remoteUrl);
        } else {
            // If Git provider is not Artifactory, use default official sumDB provider.
            return GOLANG_SUMDB;
        }
    }

    private Response downloadGoSumDbFromPath(String repoKey, String path, PhVcsGitProvider vcsGitProvider) throws PackageException {
        // The cache path always uses the sum.golang.org prefix, whichever upstream sumdb is
        // actually contacted.
        String goSumPath = "sumdb/sum.golang.org/" + GoUtils.encodeName(path);
        PackageDownloadContext downloadContext;

        String goSumDbUrl = getGoSumDbOverrideUrl(repoKey, vcsGitProvider);
        // isNotEmpty covers the null returned for an unmapped proxy, so that case uses the plain
        // context.
        if (StringUtils.isNotEmpty(goSumDbUrl)) {
            log.debug("Overriding GoSum {}:{} URL with {}", repoKey, path, goSumDbUrl);
            downloadContext = new PackageDownloadContext(repoKey, goSumPath, goSumDbUrl + GoUtils.encodeName(path));
        } else {
            downloadContext = new PackageDownloadContext(repoKey, goSumPath);
        }
        return artifactService.download(downloadContext);
    }
}
