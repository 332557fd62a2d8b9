/*
 * Rejects publishing to a remote Swift repository: publishPackage ignores its argument and returns
 * a 405 problem response.
 */
package com.jalrenor.ph.swift.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

@Slf4j
public class SwiftRemotePublishPackageCommand extends SwiftBaseCommand {

    public SwiftRemotePublishPackageCommand(PackageHandlerService packageHandlerService){
        super(packageHandlerService);
    }

    public Response publishPackage(SwiftInfo swiftInfo) throws PackageException {
        // The same message is passed as both text arguments of the problem response.
        String message = "Publishing isn't supported for remote repository";
        return SwiftResponseUtils.createProblemResponse(HttpStatus.SC_METHOD_NOT_ALLOWED,
                message,message);
    }

}
