/*
 * Refuses requests for a package under a directory prefix in a local repository.
 * fetchPackageWithDirectoryPrefix logs, at debug level, a message naming the requested path and
 * repository key. It always returns the releases-not-found problem with that message as its
 * detail, without touching the repository.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwiftLocalPackageFetchPackageWithDirectoryPrefixCommand extends SwiftBaseCommand {
    public SwiftLocalPackageFetchPackageWithDirectoryPrefixCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchPackageWithDirectoryPrefix(String repoKey, String path, HttpServletRequest request) throws PackageException {
        String err = String.format("Unsupported operation: fetching a swift package in subdirectory is irrelevant for local repositories, %s can't be found in repo %s", path, repoKey);
        log.debug(err);
        return SwiftResponseUtils.createReleasesNotFoundProblemWithDetails(err);
    }
}
