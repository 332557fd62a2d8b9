/*
 * Lists a remote repository's branches through the VCS service from the package handler service
 * and wraps the resulting set in a JSON response.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemoteGetBranchesCommand {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteGetBranchesCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    public Response getBranches(String repoKey, String userOrg, String repo) throws PackageException {
        Set<GitRef> branches = packageHandlerVcsService.getBranches(repoKey, userOrg, repo);
        // The set becomes the entity and serialization is left to the JAX-RS provider;
        // Response.ok() always gives status 200, so an empty set is still a success.
        return Response.ok().entity(branches).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

}
