package com.jalrenor.ph.conan.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Used in uploading Conan packages. Holds all info about a single conan package.
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class ConanPackageModel {

  private String packageName;

  private String version;

  private String user;

  private String channel;

  /** Recipe revision */
  private String rRev;

  /** Package revision */
  private String pRev;

  private String packageId;

  private String packageFilePath;
}
