/*
 * Downloads the CDN versions index for a three-character hash prefix and parses it line by line
 * into a CocoaPodsCdnRepositoryIndex. Each line holds a pod name followed by its versions,
 * separated by slashes. The versions go into a LinkedHashSet, which keeps their order in the file
 * and drops repeats within a line. Every failure in the try block is logged with the repo key and
 * alternative URL and surfaces as PackageNotFoundException.
 */
package com.jalrenor.ph.command.remote;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.constant.CocoaPodsConstants;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.util.CocoaPodsUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Commands related to the pods versions index of the remote repository
 */
@Slf4j
public class CocoapodsPodsVersionsByHashRemoteCommand {
    private final PackageHandlerArtifactoryConfigService configService;
    private final PackageHandlerArtifactService downloadService;

    public CocoapodsPodsVersionsByHashRemoteCommand(PackageHandlerArtifactoryConfigService configService, PackageHandlerArtifactService downloadService){
        this.configService=configService;
        this.downloadService = downloadService;
    }

    /**
     * Get pods versions from the remote repository that start with the HASH (ie 'abc')
     */
    public CocoaPodsCdnRepositoryIndex getPodsVersions(@NonNull String repoKey, @NonNull String firstDigit, @NonNull String secondDigit, @NonNull String thirdDigit) throws PackageException {

        String alternativePodsVersionsUrl = CocoaPodsUtils.getCdnPodsVersionsAlternativeUrl(repoKey, firstDigit, secondDigit, thirdDigit,  configService);
        // The cache path depends only on the three hash segments, so all pods that share a prefix
        // share one cached index file.
        PackageDownloadContext downloadContext = new PackageDownloadContext(repoKey, CocoaPodsUtils.getCdnPodsVersionsCachePath(firstDigit, secondDigit, thirdDigit)
                ,  alternativePodsVersionsUrl);
        // The three resources close in reverse order. The InputStreamReader has no explicit
        // charset, so it decodes with the platform default.
        try (InputStream podsVersionsStream = downloadService.getStream(downloadContext);
             InputStreamReader isReader = new InputStreamReader(podsVersionsStream);
             BufferedReader reader = new BufferedReader(isReader);
        ) {
            log.info("Fetching remote cocoapods pods versions, repository: {}, url:{}", downloadContext.getRepoKey(), downloadContext.getAlternativeUrl());
            CocoaPodsCdnRepositoryIndex podsVersionsIndexRepository = new CocoaPodsCdnRepositoryIndex();
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: "Foo/1.0/1.1/1.0" gives the name "Foo" and the versions [1.0, 1.1]. A
                // line "Foo" with no slash gives "Foo" and an empty set, because copyOfRange(arr,
                // 1, 1) is empty. A line made only of slashes splits to an empty array, so index 0
                // fails.
                String[] packageInfo = line.split("/");
                podsVersionsIndexRepository.addVersions(
                        packageInfo[CocoaPodsConstants.NAME_PACKAGE_POSITION_IN_CDN_INDEX_LINE],
                        Arrays.stream(Arrays.copyOfRange(packageInfo, CocoaPodsConstants.FIRST_VERSION_POSITION_IN_CDN_INDEX_LINE, packageInfo.length))
                                .collect(Collectors.toCollection(LinkedHashSet::new))
                );
            }
            return podsVersionsIndexRepository;
        } catch (Exception e) {
            log.error("Failed to parse remote cocoapods pods versions, repository:{}, url:{} error: {}",
                    downloadContext.getRepoKey(), downloadContext.getAlternativeUrl(), e.getMessage());
            log.debug("Failed to parse remote cocoapods pods versions, repository:{}, url:{}",
                    downloadContext.getRepoKey(), downloadContext.getAlternativeUrl(), e);
            throw new PackageNotFoundException(e.getMessage());
        }
    }
}
