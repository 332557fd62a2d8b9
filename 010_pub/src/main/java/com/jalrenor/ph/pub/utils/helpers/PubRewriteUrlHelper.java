/*
 * Produces pub package metadata whose archive URLs point at this server's api/pub download path
 * for a given repository. The outer method copies the name, discontinued flag and replacement into
 * a new object. It then passes the latest entry and each listed version through the per-version
 * rewrite. The version entries themselves are changed in place, not copied, so the input's entries
 * get the new URLs too.
 */
package com.jalrenor.ph.pub.utils.helpers;

import com.jalrenor.ph.pub.model.PubPackageMetadata;
import com.jalrenor.ph.pub.model.PubPackageVersionMetadata;
import com.jalrenor.ph.pub.utils.PubUtils;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.PathUtils;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class PubRewriteUrlHelper {

  public static PubPackageMetadata rewritePackageArchiveUrls(
      PubPackageMetadata versions,
      String baseArtifactoryUrl,
      String packageId,
      String repoKey) {
    // A null input yields empty metadata rather than null.
    PubPackageMetadata rewrittenResult = new PubPackageMetadata();
    if (versions != null) {
      if (versions.getLatest() != null) {
        PubPackageVersionMetadata rewrittenLatestVersion =
            rewritePackageArchiveUrl(
                versions.getLatest(), baseArtifactoryUrl, packageId, repoKey);
        rewrittenResult.setLatest(rewrittenLatestVersion);
      }
      // A null or empty version list leaves the result's versions unset.
      if (CollectionUtils.isNotNullOrEmpty(versions.getVersions())) {
        List<PubPackageVersionMetadata> rewrittenVersions =
            versions.getVersions().stream()
                .map(
                    pubPackageVersionMetadata ->
                        rewritePackageArchiveUrl(
                            pubPackageVersionMetadata, baseArtifactoryUrl, packageId, repoKey))
                .collect(Collectors.toList());
        rewrittenResult.setVersions(rewrittenVersions);
      }
      rewrittenResult.setDiscontinued(versions.isDiscontinued());
      rewrittenResult.setReplaceBy(versions.getReplaceBy());
      rewrittenResult.setName(versions.getName());
    }
    return rewrittenResult;
  }

  private static PubPackageVersionMetadata rewritePackageArchiveUrl(
      PubPackageVersionMetadata pubPackageVersionMetadata,
      String baseArtifactoryUrl,
      String packageId,
      String repoKey) {
    // A null entry is passed through as null.
    if (pubPackageVersionMetadata != null) {
      String version = pubPackageVersionMetadata.getVersion();
      baseArtifactoryUrl = PathUtils.trimTrailingSlashes(baseArtifactoryUrl);
      // The package id is lowercased before building the URL, e.g. id "Http", repo "r" and version
      // "1.2.0" end in "/api/pub/r/packages/http/versions/1.2.0.tar.gz". URI.create throws
      // IllegalArgumentException if the result holds characters not allowed in a URI.
      pubPackageVersionMetadata.setArchiveUrl(
          URI.create(
              PubUtils.getArchiveUrl(
                  baseArtifactoryUrl, repoKey, packageId.toLowerCase(), version)));
    }
    return pubPackageVersionMetadata;
  }
}
