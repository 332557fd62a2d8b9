/*
 * Refuses uploads to a virtual Conan repository. Both upload methods throw a PackageException with
 * status 501 and a fixed message, whatever arguments they receive. The only other behaviour here
 * is what the interfaces supply by default.
 */
package com.jalrenor.ph.conan.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConanVirtualRepository
    implements ConanRepository, PackageVirtualRepository<PackageMetadataRow> {

  private final PackageHandlerService packageHandlerService;

  public ConanVirtualRepository(PackageHandlerService packageHandlerService) {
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

    // No argument is checked or used, so even null inputs lead to this same 501 exception.
    throw new PackageException(
        501, UPLOAD_NOT_SUPPORTED, UPLOAD_NOT_SUPPORTED);
  }

  @Override
  public Response uploadPackageFile(
      String repoKey,
      ConanPackageModel packageModel,
      InputStream stream,
      HttpServletRequest request,
      HttpHeaders headers)
      throws PackageException {

    // This is the same rejection as for recipe uploads, so callers can treat both kinds of upload
    // alike.
    throw new PackageException(
        501, UPLOAD_NOT_SUPPORTED, UPLOAD_NOT_SUPPORTED);
  }

  /**
   * The text differs from the remote repository's message, so the error shows which kind of
   * repository refused the upload.
   */
  private static final String UPLOAD_NOT_SUPPORTED =
      "Uploading to a virtual Conan repository is not supported";
}
