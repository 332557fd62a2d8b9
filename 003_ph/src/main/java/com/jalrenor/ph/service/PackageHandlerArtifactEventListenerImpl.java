/*
 * Routes artifact lifecycle events (create, remote download, move, copy, delete, property change
 * and outgoing remote requests) to the event-listener handler registered for the artifact's
 * package type, found through InternalPackageHandlerService. Local-repository events go to the
 * local handler, remote-download and outgoing-request events go to the remote handler, and copy or
 * move permission checks go to whatever repository serves the target key. The private run helpers
 * decide how failures surface: PackageCancelException is rethrown only on the runWithCancel paths,
 * while every other PackageException is logged as a warning and swallowed.
 */
package com.jalrenor.ph.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageCancelException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jalrenor.ph.acl.listener.artifact.PackageArtifactEventListenerContext;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageLocalRepositoryEventListener;
import com.jalrenor.ph.repository.PackageRemoteRepositoryEventListener;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageSpecification;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.repo.PackageType;

@SuppressWarnings("LogMessageEndsWithPeriod")
@Slf4j
public class PackageHandlerArtifactEventListenerImpl implements PackageArtifactEventListener {

    /**
     * SLF4J template; its three placeholders receive the repo key, the path and the error reason,
     * in that order.
     */
    public static final String ERROR_MESSAGE = "An error occurred while calling interceptor method for artifact at {}/{}: {}";

    private final InternalPackageHandlerService internalPackageService;

    public PackageHandlerArtifactEventListenerImpl(InternalPackageHandlerService internalPackageService) {
        this.internalPackageService = internalPackageService;
    }

    @Override
    public void afterCreate(PackageArtifact artifact) throws PackageCancelException {
        // A cancel raised by the local handler propagates, so creation can be vetoed. A missing
        // handler for the package type is only logged.
        runWithCancel(artifact, (art) -> localInterceptor(art).afterCreate(art));
    }

    @Override
    public void afterRemoteDownload(PackageArtifact artifact) {
        // Uses run, so even a cancel from the remote handler is swallowed and logged at error
        // level.
        run(artifact, (art) -> remoteInterceptor(art).afterRemoteDownload(art));
    }

    @Override
    public void afterMove(PackageArtifact source, PackageArtifact target) {
        // The handler is picked from the source's package type when that type has a specification,
        // otherwise from the target's. For example, a move out of an unsupported repository into a
        // supported one is handled by the target's local handler. Both artifacts are passed on
        // unchanged.
        PackageArtifact relevantArtifact = internalPackageService.isPackageSupported(source.getPackageType()) ? source : target;
        run(relevantArtifact, (art) -> localInterceptor(art).afterMove(source, target));
    }

    @Override
    public void afterCopy(PackageArtifact source, PackageArtifact target) {
        // Only the target decides the handler, so copying from an unsupported type still notifies
        // the local handler for the target's type.
        run(target, (art) -> localInterceptor(art).afterCopy(source, art));
    }

    @Override
    public void beforeDelete(String repoKey, String path, PackageArtifactEventListenerContext context) {
        // Enrich the context with the package component id while the artifact still exists
        try {
            // The specification is found from the repository's package type. If that lookup or
            // getPackageComponentId fails, the context is left without the new extra info and the
            // delete is not blocked.
            PackageSpecification packageSpecification = getPackageSpecification(repoKey);
            Map<String, Object> packageComponentId = Maps.newHashMap();
            packageComponentId.putAll(packageSpecification.getPackageComponentId(repoKey, path));
            context.setEventExtraInfo(packageComponentId);
        } catch (PackageException e) {
            log.warn(ERROR_MESSAGE, repoKey, path, e.getMessage());
            log.debug("", e);
        }
    }

    @Override
    public void afterDelete(PackageArtifact artifact) {
        // As with the other after-events, failures are only logged. The component id has to be
        // captured earlier in beforeDelete because the artifact no longer exists here.
        run(artifact, (art) -> localInterceptor(art).afterDelete(art));
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean isCopyOrMoveAllowed(PackageArtifact artifact, String targetRepoKey, String targetPath) throws PackageCancelException {
        // The handler comes from the target repository key, not from the artifact's own type. Only
        // repositories that implement the local listener interface are asked, and they can veto
        // only by throwing PackageCancelException. An unknown target key is just logged, and the
        // method then returns true.
        runWithCancel(artifact, (art) -> {
            PackageRepository repository = internalPackageService.getRepository(targetRepoKey);
            if (repository instanceof PackageLocalRepositoryEventListener localRepositoryEventListener)
                localRepositoryEventListener.isCopyOrMoveAllowed(art, targetRepoKey, targetPath);
        });
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean isDirCopyOrMoveAllowed(String targetRepoKey, String targetPath) throws PackageCancelException {
        // Follows the same pattern for directories, which have no artifact. This overload has no
        // null check, so repoKey and path go straight to the lookup.
        runWithCancel(targetRepoKey, targetPath, (repoKey, path) -> {
            PackageRepository repository = internalPackageService.getRepository(repoKey);
            if (repository instanceof PackageLocalRepositoryEventListener localRepositoryEventListener)
                localRepositoryEventListener.isDirCopyOrMoveAllowed(path);
        });
        return true;
    }

    @Override
    public void afterPropertyChange(PackageArtifact artifact, String key, boolean delete, String... values) {
        run(artifact, (art) -> localInterceptor(art).afterPropertyChange(art, key, delete, values));
    }

    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable PackageRequestContext packageRequestContext, Multimap<String, String> headers,
                                                PackageType packageType, String repoKey, String path) {
        try {
            // The remote handler is looked up by the given package type. A failed lookup or a
            // handler error is logged with its internal reason, and the method then returns
            // normally.
            internalPackageService.getRemoteRepository(packageType).beforeRemoteHttpMethodExecution(outgoingRequest, packageRequestContext, headers, repoKey, path);
        } catch (PackageException e) {
            log.warn(ERROR_MESSAGE, repoKey, path, e.getInternalReason());
            log.debug("", e);
        }
    }

    @Override
    public void beforeCreate(PackageArtifact artifact, Map<String, String> repoConfig) throws PackageCancelException {
        // The lambda ignores its parameter and uses the captured artifact, which is the same
        // object, so the behaviour matches the other handlers. The repository configuration is
        // forwarded as it is.
        runWithCancel(artifact, art -> localInterceptor(artifact).beforeCreate(artifact, repoConfig));
    }

    private PackageLocalRepositoryEventListener localInterceptor(PackageArtifact art) throws PackageException {
        return internalPackageService.getLocalRepository(art.getPackageType());
    }

    private PackageSpecification getPackageSpecification(String repoKey) throws PackageException {
        return internalPackageService.getPackageSpecification(repoKey);
    }

    private PackageRemoteRepositoryEventListener remoteInterceptor(PackageArtifact art) throws PackageException {
        return internalPackageService.getRemoteRepository(art.getPackageType());
    }

    /**
     * Wraps runWithCancel for events that cannot be vetoed. A PackageCancelException from a
     * handler is logged at error level and dropped.
     */
    private void run(PackageArtifact artifact, ThrowingRunnable runnable) {
        try {
            runWithCancel(artifact, runnable);
        } catch (PackageCancelException pce) {
            log.error("received PackageCancelException where it should not be possible");
        }
    }

    private void runWithCancel(PackageArtifact artifact, ThrowingRunnable runnable) throws PackageCancelException {
        // A null artifact skips the handler entirely with only a warning, so callers never get an
        // exception for it.
        if (artifact == null) {
            log.warn("Unable to call PackageLocalRepositoryEventListener with null artifact.");
            return;
        }

        try {
            runnable.run(artifact);
        } catch (PackageCancelException e) {
            throw e;
        } catch (PackageException e) {
            log.warn(ERROR_MESSAGE, artifact.getRepoKey(), artifact.getPath(), e.getInternalReason());
            log.debug("", e);
        }

    }

    private void runWithCancel(String repoKey, String path, ThrowingRunnableWithKeyAndPath runnable) throws PackageCancelException {
        try {
            runnable.run(repoKey, path);
        } catch (PackageCancelException e) {
            throw e;
        } catch (PackageException e) {
            log.warn(ERROR_MESSAGE, repoKey, path, e.getInternalReason());
            log.debug("", e);
        }
    }

    /**
     * These functional interfaces let handler lookups and calls, which throw the checked
     * PackageException, be passed as lambdas. java.lang.Runnable could not declare that exception.
     */
    private interface ThrowingRunnable {
        void run(PackageArtifact artifact) throws PackageException;
    }

    private interface ThrowingRunnableWithKeyAndPath {
        void run(String repoKey, String path) throws PackageException;
    }
}
