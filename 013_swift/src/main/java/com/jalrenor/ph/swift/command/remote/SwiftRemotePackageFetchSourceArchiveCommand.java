/*
 * Downloads a Swift release's source archive through a remote repository. The cache path comes
 * from scope, name and version, using the same helper that local publishing uses for its archive
 * path. The upstream URL is built from the repository's configured remote URL and the same
 * coordinates. Both are passed to the download service.
 */
package com.jalrenor.ph.swift.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftRemotePackageFetchSourceArchiveCommand extends SwiftBaseCommand {
    public SwiftRemotePackageFetchSourceArchiveCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        // Because the local publish command uses the same location helper, remote caches and local
        // repositories share one archive layout.
        String path = SwiftUtils.getSourceArchiveLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        // An unconfigured remote URL defaults to an empty string, which then becomes the base of
        // the upstream archive URL.
        String remoteRepoUrl = configService.getStringValue(swiftInfo.repoKey(), PackageDescriptorKey.URL, "");
        String url = SwiftUtils.getSourceArchiveRemoteUrl(remoteRepoUrl, swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());

        PackageDownloadContext downloadContext = SwiftUtils.getPackageDownloadContext(swiftInfo.repoKey(), request , path, url);

        return downloadService.download(downloadContext);
    }
}
