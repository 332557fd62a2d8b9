/*
 * Declares the two Conan upload operations that the local, remote and virtual Conan repositories
 * implement. Each one takes a repo key, the parsed package model, the file stream, and the HTTP
 * request and headers, and returns a JAX-RS Response or throws PackageException.
 */
package com.jalrenor.ph.conan.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.conan.model.ConanPackageModel;
import com.jalrenor.ph.repository.PackageRepository;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;

public interface ConanRepository extends PackageRepository {

  /**
   * In the local implementation, recipe uploads are placed under the export path built from the
   * model.
   */
  Response uploadRecipeFile(
      @NonNull String repoKey,
      @NonNull ConanPackageModel packageModel,
      @NonNull InputStream stream,
      @NonNull HttpServletRequest request,
      @NonNull HttpHeaders headers)
      throws PackageException;

  /**
   * In the local implementation, package uploads are placed under the package path built from the
   * model.
   */
  Response uploadPackageFile(
      @NonNull String repoKey,
      @NonNull ConanPackageModel packageModel,
      @NonNull InputStream stream,
      @NonNull HttpServletRequest request,
      @NonNull HttpHeaders headers)
      throws PackageException;

  /**
   * Implementations get the CONAN type by default and do not have to override this.
   */
  default PackageType getPackageType() {
    return PackageType.CONAN;
  }
}
