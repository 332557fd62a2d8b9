/*
 * Handles Conan uploads into a local repository. Recipe and package uploads share one flow: first
 * refuse anonymous callers when the settings require it, then turn the package model into a
 * deployment path, then hand the stream to a new upload command. After an artifact is created,
 * afterCreate attaches Conan metadata properties through the index handler, but only to plain
 * files that are not Conan metadata files. The services are taken once from the
 * PackageHandlerService when the object is built.
 */
package com.jalrenor.ph.conan.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.conan.command.ConanLocalUploadPackageCommand;
import com.jalrenor.ph.conan.exceptions.UnAuthorizedWebAppException;
import com.jalrenor.ph.conan.handler.ConanIndexHandler;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.conan.util.ConanPathUtils;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConanLocalRepository implements ConanRepository, PackageLocalRepository {

  private final PackageHandlerService packageHandlerService;
  private final PackageHandlerSecurityService securityService;
  private final PackageHandlerArtifactoryConfigService configService;
  private final ConanIndexHandler conanIndexHandler;

  /**
   * The security and config services come from the given handler service. A single index handler
   * is built here and reused by every afterCreate call.
   */
  public ConanLocalRepository(PackageHandlerService packageHandlerService) {

    this.packageHandlerService = packageHandlerService;
    this.securityService = packageHandlerService.securityService();
    this.configService = packageHandlerService.configService();
    this.conanIndexHandler = new ConanIndexHandler(packageHandlerService);
  }

  @Override
  public Response uploadRecipeFile(
      @NonNull String repoKey,
      @NonNull ConanPackageModel packageModel,
      @NonNull InputStream stream,
      @NonNull HttpServletRequest request,
      @NonNull HttpHeaders headers)
      throws PackageException {

    // The authentication check runs before any path is built or the stream is read, so a refused
    // request never touches the upload data.
    assertForceAuthenticationEnabled(repoKey);

    String deploymentPath = ConanPathUtils.getExportFullPath(packageModel);

    // A new command is built for each upload because it is tied to this request and its headers.
    return new ConanLocalUploadPackageCommand(packageHandlerService, request, headers)
        .upload(repoKey, deploymentPath, stream);
  }

  @Override
  public Response uploadPackageFile(
      @NonNull String repoKey,
      @NonNull ConanPackageModel packageModel,
      @NonNull InputStream stream,
      @NonNull HttpServletRequest request,
      @NonNull HttpHeaders headers)
      throws PackageException {

    assertForceAuthenticationEnabled(repoKey);

    // This is the only step that differs from uploadRecipeFile: the path comes from the package
    // layout rather than the export layout.
    String deploymentPath = ConanPathUtils.getPackageFullPath(packageModel);

    return new ConanLocalUploadPackageCommand(packageHandlerService, request, headers)
        .upload(repoKey, deploymentPath, stream);
  }

  public void afterCreate(PackageArtifact artifact) throws PackageException {
    if (shouldIndex(artifact)) {
      conanIndexHandler.addConanMetadataProperties(artifact);
    }
  }

  /** Skip adding metadata properties to Conan metadata files */
  private boolean shouldIndex(PackageArtifact artifact) {
    // If the artifact is not a file, for example a folder, this returns false without checking its
    // path.
    return artifact.isFile() && !ConanPathUtils.isConanMetadata(artifact.getPath());
  }

  /**
   * Throws 401 for anonymous users when anonymous access is disabled globally or force
   * authentication is enabled for the repo.
   */
  private void assertForceAuthenticationEnabled(@NonNull String repoKey) {
    // Only anonymous callers can be refused here. For example, an anonymous caller on a server
    // with anonymous access enabled and no force-authentication value on the repo gets the default
    // of false and passes. The same caller is refused once that repo value is true, or once
    // anonymous access is turned off globally.
    if (securityService.isAnonymous()
        && (!securityService.isAnonAccessEnabled()
            || configService.getBooleanValue(
                repoKey, PackageDescriptorKey.CONAN_IS_FORCE_AUTHENTICATION, false))) {
      throw new UnAuthorizedWebAppException();
    }
  }
}
