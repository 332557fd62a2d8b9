package com.jalrenor.ph.pub.repository;

import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PubRemoteRepository implements PubRepository, PackageRemoteRepository {

    public PubRemoteRepository(PackageHandlerService packageHandlerService) {
    }

    @Override
    public Response inspectVersion(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        return null;
    }

    @Override
    public Response listAllVersions(String repoKey, String packageName, HttpServletRequest httpRequest) {
        return null;
    }

    @Override
    public Response download(String packageName, String version, String repoKey, HttpServletRequest httpRequest) {
        return null;
    }

    @Override
    public Response deploy(String repoKey, HttpServletRequest httpRequest) {
        return null;
    }

    @Override
    public Response getUrlDeployment(String repoKey) {
        return null;
    }

    @Override
    public Response finalizeDeployment(String repoKey) {
        return null;
    }

}
