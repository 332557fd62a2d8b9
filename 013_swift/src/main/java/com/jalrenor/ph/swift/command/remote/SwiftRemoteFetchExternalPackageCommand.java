/*
 * Serves a Swift package fetched from an external URL through a remote repository, but only if
 * that URL is configured as an allowed external dependency of the repository. The full URL is
 * assembled from the request's protocol and package URL and checked against configuration. A
 * refused URL gets a 403 problem response. An accepted one is downloaded into a cache location
 * derived from the same protocol and URL.
 */
package com.jalrenor.ph.swift.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.handler.ExternalDependenciesValidator;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftRemoteFetchExternalPackageCommand extends SwiftBaseCommand {
    public SwiftRemoteFetchExternalPackageCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchExternalPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String fullUrl = String.format("%s://%s", swiftInfo.protocol(), swiftInfo.swiftPackageUrl());
        boolean isExternalDependency = ExternalDependenciesValidator.validate(swiftInfo.repoKey(),
                fullUrl, packageHandlerService.configService());

        if (!isExternalDependency) {
            String message = String.format("Could not download Swift package at %s - URL is not configured as an external dependency", fullUrl);
            return SwiftResponseUtils.createProblemResponse(403, "Forbidden", message);
        }

        // The cache path is built from the protocol and URL parts separately, while the actual
        // remote fetch targets fullUrl.
        PackageDownloadContext packageDownloadContext = SwiftUtils.getPackageDownloadContext(
                swiftInfo.repoKey(),
                request,
                SwiftUtils.getExternalDependenciesLocation(swiftInfo.protocol(), swiftInfo.swiftPackageUrl()),
                fullUrl);

        return downloadService.download(packageDownloadContext);
    }
}
