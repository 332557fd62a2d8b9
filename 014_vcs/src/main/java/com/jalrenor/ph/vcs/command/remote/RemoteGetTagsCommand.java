/*
 * Lists a remote repository's tags through the VCS service from the package handler service and
 * wraps the resulting set in a JSON response.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemoteGetTagsCommand {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteGetTagsCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    public Response getTags(String repoKey, String userOrg, String repo) throws PackageException {
        Set<GitRef> tags = packageHandlerVcsService.getTags(repoKey, userOrg, repo);
        // The set becomes the entity and serialization is left to JAX-RS; Response.ok() gives
        // status 200 even when the set is empty.
        return Response.ok().entity(tags).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
