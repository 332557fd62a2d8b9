/*
 * Serves version-control requests for a remote repository by building a new command object for
 * each call and returning that command's JAX-RS Response unchanged. The only state is the
 * PackageHandlerService given at construction. It is handed to every command, so commands from
 * different calls share that service and nothing else lasts between calls. Outgoing HTTP requests
 * are prepared through the interceptor utility before they run. No call order is needed, and a
 * PackageException from a command passes straight through to the caller.
 */
package com.jalrenor.ph.vcs.repository;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadBranchCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadBranchFile;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadCommitCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadFileCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadRelease;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadTagCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteDownloadTagFileCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteGetBranchesCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteGetRefsCommand;
import com.jalrenor.ph.vcs.command.remote.RemoteGetTagsCommand;
import com.jalrenor.ph.vcs.interceptor.VcsRemoteInterceptorUtils;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Implements both VcsRepository and PackageRemoteRepository; the endpoint classes below take this
 * concrete type in their constructors.
 */
@Slf4j
public class VcsRemoteRepository implements VcsRepository, PackageRemoteRepository {

    /**
     * Set once in the constructor and passed to a new command on every call; no null check is made
     * here, so a null service reaches the commands as is.
     */
    private final PackageHandlerService packageHandlerService;

    public VcsRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    /**
     * Hands only the outgoing request and the header multimap to the interceptor utility;
     * packageRequestContext, repoKey and path are accepted but not read here.
     */
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, PackageRequestContext packageRequestContext, Multimap<String, String> headers, String repoKey, String path){
        VcsRemoteInterceptorUtils.beforeRemoteHttpMethodExecution(outgoingRequest, headers);
    }

    @Override
    public Response getRefs(String repoKey, String userOrg, String repo) throws PackageException {
        // A fresh command is built per call rather than cached, so any state a command holds lasts
        // only for this one request.
        return new RemoteGetRefsCommand(packageHandlerService).getRefs(repoKey, userOrg, repo);
    }

    @Override
    public Response getTags(String repoKey, String userOrg, String repo) throws PackageException {
        return new RemoteGetTagsCommand(packageHandlerService).getTags(repoKey, userOrg, repo);
    }

    @Override
    public Response getBranches(String repoKey, String userOrg, String repo) throws PackageException {
        return new RemoteGetBranchesCommand(packageHandlerService).getBranches(repoKey, userOrg, repo);
    }

    @Override
    public Response downloadTag(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt) throws PackageException {
        // Arguments are forwarded in the order they arrive with no check or change, so validation
        // of tagName, method, properties or fileExt rests entirely with the command.
        return new RemoteDownloadTagCommand(packageHandlerService).downloadTag(repoKey, method, userOrg, repo, tagName, properties, fileExt);
    }

    @Override
    public Response downloadCommit(String repoKey, String method, String userOrg, String repo, String commitId, String properties, String fileExt) throws PackageException {
        return new RemoteDownloadCommitCommand(packageHandlerService).downloadCommit(repoKey, method, userOrg, repo, commitId, properties, fileExt);
    }

    @Override
    public Response downloadTagFile(String repoKey, String method, String userOrg, String repo, String tagName, String properties, String fileExt, String filePath) throws PackageException {
        return new RemoteDownloadTagFileCommand(packageHandlerService).downloadTagFile(repoKey, method, userOrg, repo, tagName, properties, fileExt, filePath);
    }

    @Override
    public Response downloadRelease(String repoKey, String method, String userOrg, String repo, String releaseName, String properties, String fileExt) throws PackageException {
        // Follows the same per-call pattern as the tag and commit downloads, with releaseName in
        // the position those methods use for the tag name or commit id.
        return new RemoteDownloadRelease(packageHandlerService).downloadRelease(repoKey, method, userOrg, repo, releaseName, properties, fileExt);
    }

    @Override
    public Response downloadBranch(String repoKey, String method, @Nullable String downloadPath, @Nullable String refsDownloadPath, String userOrg, String repo, String branchName, String properties, String fileExt, String filepath) throws PackageException {
        // downloadPath and refsDownloadPath may be null and are forwarded as null; this is the
        // only method here that takes those two paths.
        return new RemoteDownloadBranchCommand(packageHandlerService).downloadBranch(repoKey, method, downloadPath, refsDownloadPath, userOrg, repo, branchName, properties, fileExt, filepath);
    }

    @Override
    public Response downloadBranchFile(String repoKey, String method, String userOrg, String repo, String branchName, String properties, String fileExt, String filePath) throws PackageException {
        return new RemoteDownloadBranchFile(packageHandlerService).downloadBranchFile(repoKey, method, userOrg, repo, branchName, properties, fileExt, filePath);
    }

    @Override
    public Response downloadFile(String repoKey, String filepath) throws PackageException {
        // Takes only the repository key and a file path, so no method, properties or fileExt reach
        // this command.
        return new RemoteDownloadFileCommand(packageHandlerService).downloadFile(repoKey, filepath);
    }
}
