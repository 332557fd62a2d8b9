/*
 * Produces the JSON .info document for a git-backed module version, answering from the cache
 * first. Versions matching versionPattern are resolved by the trailing commit hash through
 * branchInfo. Other versions are resolved by tag, falling back to branchInfo for non-submodule
 * projects, in which case the version is rebuilt as a pseudo-version from the commit time. The
 * version field is corrected for incompatibility, serialized and cached, then served from the
 * cache. If the upload fails, the computed info is returned directly.
 */
package com.jalrenor.ph.go.command.remote.git;

import com.jalrenor.ph.go.command.remote.RemoteGoBaseCommand;
import com.jalrenor.ph.go.command.remote.git.fetcher.RemoteGitFetcher;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.GoVersionUtilities;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.extractor.go.extractor.GoVersionUtils;
import org.jfrog.common.JsonUtils;

@Slf4j
public class RemoteGitPullInfoCommand extends RemoteGoBaseCommand {

    /**
     * Group 1 takes the text after the last hyphen, because the first .* is greedy. For example,
     * v0.0.0-20200101120000-abcdef123456 gives abcdef123456, and a tag such as v1.2.3-rc-1 also
     * matches, giving 1.
     */
    protected static final Pattern versionPattern = Pattern.compile("v\\d+\\.\\d+\\.\\d+-.*-(.*)");
    /**
     * Fourteen-digit timestamp used in the middle segment of a rebuilt branch version.
     */
    private static final DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final RemoteGitFetcher remoteGitFetcher;
    private final PackageHandlerUploadService uploadService;

    public RemoteGitPullInfoCommand(PackageHandlerService packageHandlerService,
                                    RemoteGitFetcher remoteGitFetcher) {
        super(packageHandlerService);
        this.remoteGitFetcher = remoteGitFetcher;
        this.uploadService = packageHandlerService.uploadService();
    }

    /**
     * Returns a cached response, GONE when the fetcher says to skip the tag, NOT_FOUND when
     * nothing is found or an error occurs, or the stored info.
     */
    public Response pullInfo(String repoKey, String projectName, String version) {
        String infoPath = getResourcePath(projectName, version, GoFileType.INFO);
        Response cachedResponse = responseFromCache(repoKey, infoPath);
        if (cachedResponse != null && HttpUtils.isSuccessfulResponseCode(cachedResponse.getStatus())) {
            return cachedResponse;
        }

        // Computed once, before parsing; it feeds both skipTagInfo and the final version
        // correction.
        boolean incompatible = remoteGitFetcher.isIncompatibleModule(repoKey, projectName, version).isIncompatible();

        GoVersion versionInfo;
        try {
            Matcher versionMatcher = versionPattern.matcher(version);
            if (versionMatcher.matches()) {
                // the version is a simulated branch version -> look for it according to commit hash
                log.debug("Looking for branch info for project {} with commit: {}", projectName, versionMatcher.group(1));
                versionInfo = remoteGitFetcher.branchInfo(repoKey, versionMatcher.group(1));
            } else {
                if (remoteGitFetcher.skipTagInfo(projectName, version, incompatible)) {
                    return Response.status(Response.Status.GONE).build();
                }

                // If the request is for sub-module, we shouldn't look for branches for the info lookup.
                // since only major version / tag releases should get sub-module append to them.
                log.debug("Looking for tag info with project {} and {} version", projectName, version);
                versionInfo = remoteGitFetcher.tagInfo(repoKey, projectName, version);
                // The branch fallback is skipped for submodule paths, so a missing tag there ends
                // in NOT_FOUND.
                if (versionInfo == null && StringUtils.isBlank(GoVersionUtils.getSubModule(projectName))) {
                    versionInfo = remoteGitFetcher.branchInfo(repoKey, version);
                    if (versionInfo != null) {
                        // this was a simulated branch version -> calculate the matching module version
                        version = getBranchVersionFromTimestamp(versionInfo);
                    }
                }
            }

            // Reached with a null versionInfo when no branch lookup ran, or when neither lookup
            // found anything.
            if (versionInfo == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Check if there version is incompatible
            versionInfo.version = GoVersionUtilities.getCorrectModuleVersion(projectName, version, incompatible);
        } catch (Exception e) {
            // Any failure during resolution is logged and turned into NOT_FOUND instead of being
            // propagated.
            log.error("Error occurred while parsing the response of a remote go package  '{}': {}", remoteGitFetcher.projectUrl, version);
            log.debug("", e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // write back the info content
        try (ByteArrayInputStream bis = new ByteArrayInputStream(JsonUtils.getInstance().valueToByteArray(versionInfo))) {
            // The upload runs as the system user, reading from the serialized bytes of
            // versionInfo.
            log.debug("Storing Go info at {}/{}", repoKey, infoPath);
            securityService.callAsSystem( () -> uploadService.uploadToVirtualOrRemoteCache(repoKey, infoPath, bis) );
        } catch (Exception e) {
            log.warn("Failed to save Go module info at {}/{}", repoKey, infoPath);
            // A failed save still answers the request, with the computed info serialized as JSON
            // directly.
            return Response.ok(versionInfo, MediaType.APPLICATION_JSON_TYPE).build();
        }
        // After a successful upload the response comes from the stored file, the same path the
        // next cache check reads.
        return responseFromCache(repoKey, infoPath);
    }

    /**
     * Uses the date and time fields in the timestamp's own offset, without converting to UTC. For
     * example, time 2021-03-04T05:06:07Z with shortName abc123 gives v0.0.0-20210304050607-abc123.
     */
    private static String getBranchVersionFromTimestamp(GoVersion versionInfo) {
        OffsetDateTime offsetDateTime = OffsetDateTime.parse(versionInfo.time, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        return "v0.0.0-" + offsetDateTime.format(outputFormatter) + "-" + versionInfo.shortName;
    }
}
