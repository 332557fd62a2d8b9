/*
 * Rejects every Conan upload aimed at a remote repository. Both upload methods ignore their
 * arguments and throw a PackageException with status 501 and a fixed message, so nothing is ever
 * deployed through this class.
 */
package com.jalrenor.ph.conan.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConanRemoteRepository implements ConanRepository, PackageRemoteRepository {

  private final PackageHandlerService packageHandlerService;

  public ConanRemoteRepository(PackageHandlerService packageHandlerService) {
    this.packageHandlerService = packageHandlerService;
  }

  @Override
  public Response uploadRecipeFile(
      String repoKey,
      ConanPackageModel packageModel,
      InputStream stream,
      HttpServletRequest request,
      HttpHeaders headers)
      throws PackageException {

    // The stream is neither read nor closed here, so it stays the caller's responsibility.
    throw new PackageException(
        501, CANNOT_DEPLOY_TO_REMOTE, CANNOT_DEPLOY_TO_REMOTE);
  }

  @Override
  public Response uploadPackageFile(
      String repoKey,
      ConanPackageModel packageModel,
      InputStream stream,
      HttpServletRequest request,
      HttpHeaders headers)
      throws PackageException {

    // This is the same rejection as for recipe files, so package and recipe uploads fail with the
    // same status and text.
    throw new PackageException(
        501, CANNOT_DEPLOY_TO_REMOTE, CANNOT_DEPLOY_TO_REMOTE);
  }

  /**
   * Both methods share this constant, so their error text stays identical.
   */
  private static final String CANNOT_DEPLOY_TO_REMOTE = "Cannot deploy to a remote repository";
}
