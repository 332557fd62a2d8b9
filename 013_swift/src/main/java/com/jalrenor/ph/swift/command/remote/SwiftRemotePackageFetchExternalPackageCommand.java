package com.jalrenor.ph.swift.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.handler.ExternalDependenciesValidator;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftRemotePackageFetchExternalPackageCommand extends SwiftBaseCommand {

  public SwiftRemotePackageFetchExternalPackageCommand(PackageHandlerService packageHandlerService) {
    super(packageHandlerService);
  }

  /**
   * Handles fetching of external packages.
   * Downloads the package only if its URL is configured as an allowed external dependency
   *
   * @param swiftInfo Swift request details
   * @return Swift response
   * @throws PackageException in case of errors related to invalid requests or other errors when validating
   */
  public Response fetchExternalPackage(SwiftInfo swiftInfo) throws PackageException {
    String fullUrl = String.format("%s://%s", swiftInfo.protocol(), swiftInfo.swiftPackageUrl());
    if (!ExternalDependenciesValidator.validate(swiftInfo.repoKey(), fullUrl, packageHandlerService.configService())) {
      String message = String.format("Could not download Swift package at %s - URL is not configured as an external dependency", fullUrl);
      return SwiftResponseUtils.createProblemResponse(403, "Forbidden", message);
    }
    PackageDownloadContext packageDownloadContext = new PackageDownloadContext(swiftInfo.repoKey(), SwiftUtils.getExternalDependenciesLocation(swiftInfo.protocol(), swiftInfo.swiftPackageUrl()), fullUrl);
    packageDownloadContext.enableRedirect();
    return downloadService.download(packageDownloadContext);
  }
}
