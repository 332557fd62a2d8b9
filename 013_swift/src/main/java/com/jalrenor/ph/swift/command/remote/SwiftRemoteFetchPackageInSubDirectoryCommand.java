/*
 * Downloads a file that lives under a remote repository's configured base URL. The caller's
 * subdirectory is appended to that base URL to form the upstream address. The same subdirectory
 * string is used as the cache path, so the cached layout mirrors the upstream path.
 */
package com.jalrenor.ph.swift.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.utils.SwiftUtils;
import com.jalrenor.ph.util.PathUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftRemoteFetchPackageInSubDirectoryCommand extends SwiftBaseCommand {
    public SwiftRemoteFetchPackageInSubDirectoryCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchPackageInSubDirectory(String repoKey, String subDirectory, HttpServletRequest request) throws PackageException {
        // Trailing slashes are trimmed from the base URL so the join puts exactly one separator
        // between it and the subdirectory; a leading slash on subDirectory is not trimmed.
        String remoteUrl = String.join(
                PathUtils.PATH_SEPARATOR,
                PathUtils.trimTrailingSlashes(repositoryService.getRemoteBaseUrl(repoKey)),
                subDirectory);

        PackageDownloadContext packageDownloadContext = SwiftUtils.getPackageDownloadContext(
                repoKey,
                request,
                subDirectory,
                remoteUrl);

        return downloadService.download(packageDownloadContext);
    }
}
