package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftLocalPackageFetchExternalPackageCommand extends SwiftBaseCommand {

  public SwiftLocalPackageFetchExternalPackageCommand(PackageHandlerService packageHandlerService) {
    super(packageHandlerService);
  }

  /**
   * Handles fetching of external packages.
   * Not supported for local repositories, so a Bad Request problem response is always returned.
   *
   * @param swiftInfo Swift request details
   * @return Swift problem response
   * @throws PackageException in case of errors related to invalid requests or other errors when validating
   */
  public Response fetchExternalPackage(SwiftInfo swiftInfo) throws PackageException {
    String err = "Unsupported operation: fetching an external swift package is irrelevant for local repositories";
    log.debug(err);
    return SwiftResponseUtils.createProblemResponse(400, "Bad Request", err);
  }
}
