/*
 * Serves the CocoaPods client version, the version index for a three-part hash path and a pod
 * version's metadata for remote repositories. Each call builds a fresh remote command and gives it
 * the config and download services taken from the shared PackageHandlerService. The repository
 * keeps no state beyond that service, and the command's result or PackageException goes straight
 * back to the caller.
 */
package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.command.remote.CocoaPodsPodMetadataRemoteCommand;
import com.jalrenor.ph.command.remote.CocoapodsClientVersionRemoteCommand;
import com.jalrenor.ph.command.remote.CocoapodsPodsVersionsByHashRemoteCommand;
import com.jalrenor.ph.model.CocoaPodsCdnRepositoryIndex;
import com.jalrenor.ph.model.CocoaPodsClientVersion;
import com.jalrenor.ph.model.PodMetadata;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

public class CocoaPodsRemoteRepository implements CocoaPodsRepository, PackageRemoteRepository {


    /**
     * Only source of the config and download services; it is read again on every call rather than
     * cached.
     */
    private final PackageHandlerService packageHandlerService;

    public CocoaPodsRemoteRepository(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Override
    public CocoaPodsClientVersion getCocoaPodsClientVersion(@NonNull String repoKey) throws PackageException {
        // A new command per call means no command state carries over between requests.
        CocoapodsClientVersionRemoteCommand command =
                new CocoapodsClientVersionRemoteCommand(
                        packageHandlerService.configService(),
                        packageHandlerService.downloadService());
        return command.getClientVersion(repoKey);
    }

    @Override
    public CocoaPodsCdnRepositoryIndex getCocoaPodsRepositoryIndex(@NonNull String repoKey,
                                                                   @NonNull String firstHash,
                                                                   @NonNull String secondHash,
                                                                   @NonNull String thirdHash) throws PackageException {
        // The three hash parts choose the index shard and go through unchanged; Lombok's @NonNull
        // throws NullPointerException before this line if any argument is null.
        CocoapodsPodsVersionsByHashRemoteCommand command =
                new CocoapodsPodsVersionsByHashRemoteCommand(
                        packageHandlerService.configService(),
                        packageHandlerService.downloadService());
        return command.getPodsVersions(repoKey, firstHash, secondHash, thirdHash);
    }

    @Override
    public PodMetadata getCocoaPodsPackageMetadata(@NonNull String repoKey, @NonNull String firstHash,
                                                   String secondHash, @NonNull String thirdHash,
                                                   @NonNull String packageName, @NonNull String packageVersion,
                                                   @NonNull HttpServletRequest request) throws PackageException {
        // Every argument except secondHash has a Lombok null check; the servlet request is passed
        // on to the command as it is.
        CocoaPodsPodMetadataRemoteCommand command =
                new CocoaPodsPodMetadataRemoteCommand(
                        packageHandlerService.configService(),
                        packageHandlerService.downloadService());
        return command.getMetadata(repoKey, firstHash, secondHash, thirdHash, packageName, packageVersion, request);
    }
}
