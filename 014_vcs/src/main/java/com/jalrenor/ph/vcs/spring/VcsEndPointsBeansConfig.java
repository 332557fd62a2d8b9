/*
 * Adds the VCS endpoint beans on top of the command and repository beans inherited from
 * VcsBeansConfig, under the same "vcsNew" profile. Each endpoint is a prototype bean named
 * "vcs/<action>", created for one lookup from the handler service, a context string and the
 * request passed by the caller. Every endpoint except the file download also gets the remote
 * repository bean through the inherited packageRemoteRepository(). The file-download endpoint
 * works from a VcsRepository and a repository key instead.
 */
package com.jalrenor.ph.vcs.spring;

import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRepository;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadBranchEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadBranchFileEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadCommitEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadFileEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadReleaseEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadTagEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsDownloadTagFileEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsGetBranchesEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsGetRefsEndPoint;
import com.jalrenor.ph.vcs.resource.endpoint.VcsGetTagsEndPoint;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("vcsNew")
public class VcsEndPointsBeansConfig extends VcsBeansConfig {
    /**
     * Passes the service up unchanged; this class adds no state of its own.
     */
    public VcsEndPointsBeansConfig(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    /**
     * Prototype scope gives each lookup a new endpoint bound to that call's context and request,
     * so endpoints are never shared across requests.
     */
    @Bean("vcs/getTags")
    @Scope("prototype")
    public VcsGetTagsEndPoint getTagsEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        // Through the configuration proxy, the inherited packageRemoteRepository() returns the
        // "vcsRemoteRepository" singleton, so all endpoints share one remote repository.
        return new VcsGetTagsEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/getBranches")
    @Scope("prototype")
    public VcsGetBranchesEndPoint getBranchesEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsGetBranchesEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/getRefs")
    @Scope("prototype")
    public VcsGetRefsEndPoint getRefsEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsGetRefsEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    /**
     * Follows the same pattern as the tag, branch and ref endpoints: the service, the context and
     * the request come from the caller, and the remote repository comes from the inherited bean.
     */
    @Bean("vcs/downloadBranch")
    @Scope("prototype")
    public VcsDownloadBranchEndPoint downloadBranchEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadBranchEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/downloadBranchFile")
    @Scope("prototype")
    public VcsDownloadBranchFileEndPoint downloadBranchFileEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadBranchFileEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/downloadTag")
    @Scope("prototype")
    public VcsDownloadTagEndPoint downloadTagEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadTagEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/downloadRelease")
    @Scope("prototype")
    public VcsDownloadReleaseEndPoint downloadReleaseEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadReleaseEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/downloadTagFile")
    @Scope("prototype")
    public VcsDownloadTagFileEndPoint downloadTagFileEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadTagFileEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    @Bean("vcs/downloadCommit")
    @Scope("prototype")
    public VcsDownloadCommitEndPoint downloadCommitEndPoint(PackageHandlerService packageHandlerService, String context, HttpServletRequest request) {
        return new VcsDownloadCommitEndPoint(request, packageHandlerService, context, packageRemoteRepository());
    }

    /**
     * Unlike the other endpoints, the caller must supply a VcsRepository and a repository key
     * instead of the handler service and a context string.
     */
    @Bean("vcs/downloadFile")
    @Scope("prototype")
    public VcsDownloadFileEndPoint downloadFileEndPoint(VcsRepository vcsRepository, String repoKey, HttpServletRequest request) {
        // Gets no remote repository; it works only from the repository and key passed by the
        // caller.
        return new VcsDownloadFileEndPoint(vcsRepository, repoKey, request);
    }
}
