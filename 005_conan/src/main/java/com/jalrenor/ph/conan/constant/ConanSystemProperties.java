/*
 * Declares two integer system properties that set worker counts for Conan package indexing and
 * metadata calculation; each is declared with the value 5 beside its key. @UtilityClass makes
 * these fields static.
 */
package com.jalrenor.ph.conan.constant;

import com.jalrenor.ph.acl.model.SystemProperty;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ConanSystemProperties {

  public final SystemProperty<Integer> CONAN_METADATA_PACKAGES_INDEX_WORKERS = SystemProperty.of(
          "conan.metadata.packages.index.workers", 5
  );

  public final SystemProperty<Integer> CONAN_METADATA_INDEX_WORKERS = SystemProperty.of(
          "conan.metadata.calculation.workers", 5
  );
}
