/*
 * Lets a VCS file download run through the generic executeEndpoint call. Unlike the other
 * endpoints here, it extends VcsResource directly and is built from any VcsRepository plus a
 * repoKey.
 */
package com.jalrenor.ph.vcs.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.vcs.repository.VcsRepository;
import com.jalrenor.ph.vcs.resource.VcsResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class VcsDownloadFileEndPoint extends VcsResource implements PackageApiEndPoint {

    public VcsDownloadFileEndPoint(VcsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        return downloadFile((String) endPointParams[0]);
    }
}
