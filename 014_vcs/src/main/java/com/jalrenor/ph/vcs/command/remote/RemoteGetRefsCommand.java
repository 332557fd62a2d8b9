/*
 * Fetches a remote repository's refs as a stream from the VCS service and returns it as the body
 * of a JSON-typed response.
 */
package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import java.io.InputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemoteGetRefsCommand {

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteGetRefsCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    public Response getRefs(String repoKey, String userOrg, String repo) throws PackageException {
        InputStream refs = packageHandlerVcsService.getRefs(repoKey, userOrg, repo);
        // The stream is neither read nor closed here; the JAX-RS runtime writes it out when it
        // sends the response.
        return Response.ok().entity(refs).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
