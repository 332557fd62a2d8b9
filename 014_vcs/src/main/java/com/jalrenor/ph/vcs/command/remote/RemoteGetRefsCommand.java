package com.jalrenor.ph.vcs.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerVcsService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemoteGetRefsCommand {

    private static final MediaType GIT_UPLOAD_PACK_ADVERTISEMENT = new MediaType("application", "x-git-upload-pack-advertisement");

    private final PackageHandlerVcsService packageHandlerVcsService;

    public RemoteGetRefsCommand(PackageHandlerService packageHandlerService) {
        packageHandlerVcsService = packageHandlerService.vcsService();
    }

    public Response getRefs(String repoKey, String userOrg, String repo) throws PackageException {
        InputStream refs = new BufferedInputStream(packageHandlerVcsService.getRefs(repoKey, userOrg, repo));
        return Response.ok().entity(refs).type(refsType(refs)).build();
    }

    // A smart server advertises pkt-lines; a dumb server answers plain "<sha>\t<ref>" lines
    private static MediaType refsType(InputStream refs) throws PackageException {
        try {
            refs.mark(41);
            byte[] head = refs.readNBytes(41);
            refs.reset();
            return head.length > 40 && head[40] == '\t' ? MediaType.TEXT_PLAIN_TYPE : GIT_UPLOAD_PACK_ADVERTISEMENT;
        } catch (IOException e) {
            throw new PackageException(500, "Failed to read the remote git refs", e.getMessage(), e);
        }
    }
}
