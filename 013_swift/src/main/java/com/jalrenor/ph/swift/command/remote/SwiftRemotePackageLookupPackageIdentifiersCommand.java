/*
 * Looks up Swift package identifiers for a package URL through a remote repository. If the
 * incoming URL points at this server's repository prefix, that prefix is first swapped for the
 * configured upstream URL. The rewritten URL then gives both the cache path and the upstream
 * lookup URL, and the download service fetches through them.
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

public class SwiftRemotePackageLookupPackageIdentifiersCommand extends SwiftBaseCommand {
    public SwiftRemotePackageLookupPackageIdentifiersCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response lookupPackageIdentifiers(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String repoKey = swiftInfo.repoKey();
        String url = swiftInfo.swiftPackageUrl();

        String baseUrl = configService.getArtifactoryBaseUrl(request);
        String remoteRepoUrl = configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");

        // transform the URL from a local prefix repo URL to an upstream repo URL
        String repoPrefixLocalUrl = SwiftUtils.getRepoPrefixLocalUrl(baseUrl, repoKey);
        // For example, with prefix P and a URL of P + "/org/pkg", the result is the remote URL +
        // "/org/pkg". String.replace substitutes every occurrence of the prefix, not only the
        // leading one.
        if (url.startsWith(repoPrefixLocalUrl)) {
            url = url.replace(repoPrefixLocalUrl, remoteRepoUrl);
        }

        // The cache path is computed after the rewrite, so the local-prefix form and the upstream
        // form of the same URL map to one cache entry.
        String path = SwiftUtils.getIdentifiersLocationInCache(url);
        // The upstream lookup URL combines the configured remote URL with the rewritten package
        // URL.
        String altUrl = SwiftUtils.getIdentifiersRemoteUrl(remoteRepoUrl, url);

        PackageDownloadContext downloadContext = SwiftUtils.getPackageDownloadContext(swiftInfo.repoKey(), request , path, altUrl);

        return downloadService.download(downloadContext);
    }
}
