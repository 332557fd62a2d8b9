/*
 * Backs a remote CRAN repository, refusing every deploy and archive move with
 * UnsupportedOperationException. Its one active path runs after a remote download: a CRAN source
 * or binary package has its metadata extracted, written as attributes for the artifact's
 * repository and path, and handed to the asynchronous indexer.
 */
package com.jalrenor.ph.cran.repository;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.indexer.CranMetadataExtractor;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.utils.CranMetadataUtils;
import com.jalrenor.ph.repository.PackageRemoteRepository;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CranRemoteRepository implements CranRepository, PackageRemoteRepository {

    private final PackageHandlerService packageHandlerService;

    public CranRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public Response deploySource(String repoKey, InputStream inputStream) {
        throw new UnsupportedOperationException("Cannot deploy to a remote repository");
    }

    @Override
    public Response deployBinary(String repoKey, String distribution, String rVersion, InputStream inputStream) {
        throw new UnsupportedOperationException("Cannot deploy to a remote repository");
    }

    @Override
    public Response moveArchives(String repoKey) {
        throw new UnsupportedOperationException("Cannot move archives on a remote repository");
    }

    public void afterRemoteDownload(PackageArtifact artifact) {
        String artifactPath = artifact.getPath();
        if (CranMetadataUtils.isCranBinaryFile(artifactPath) || CranMetadataUtils.isCranSourceFile(artifactPath)) {
            // A new extractor is built for each download and reads the artifact through the
            // download service.
            CranMetadataExtractor extractor = new CranMetadataExtractor(packageHandlerService.downloadService());
            CranMetadata cranMetadata = extractor.extract(artifact);

            // Without a package name nothing is written or indexed.
            if (cranMetadata.getName() != null) {
                try {
                    // The attribute write and the indexing both run with system rights through
                    // callAsSystem, whose callable must return a value, hence the null.
                    packageHandlerService.securityService().callAsSystem(() -> {
                        Multimap<String, String> attributes = CranMetadataUtils.writeAttributes(packageHandlerService.repositoryService(), artifact.getRepoKey(),
                                artifactPath, cranMetadata);
                        packageHandlerService.metadataServiceIndexer().indexPackageAsync(artifact, attributes);
                        return null;
                    });
                } catch (PackageException e) {
                    log.error("Failed to set properties on a CRAN package at {}/{} with an error: {}",
                            artifact.getRepoKey(), artifactPath, e.getMessage());
                    log.debug("", e);
                }
            }
        }
    }
}
