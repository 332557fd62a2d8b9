/*
 * Refuses the fetch-external-package request for local repositories: fetchExternalPackage ignores
 * its arguments, logs the reason at debug level and always answers with a 400 Bad Request problem
 * whose detail states that the operation does not apply to local repositories.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

@Slf4j
public class SwiftLocalFetchExternalPackageCommand extends SwiftBaseCommand {

    public SwiftLocalFetchExternalPackageCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchExternalPackage(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String err = "Unsupported operation: fetching an external swift package is irrelevant for local repositories";
        log.debug(err);
        return SwiftResponseUtils.createProblemResponse(HttpStatus.SC_BAD_REQUEST, "Bad Request", err);
    }
}
