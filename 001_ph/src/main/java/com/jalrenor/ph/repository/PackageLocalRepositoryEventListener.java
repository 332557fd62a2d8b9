package com.jalrenor.ph.repository;

import com.jalrenor.ph.acl.exception.PackageCancelException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.Map;

/**
 * Lifecycle hooks for local repositories. Every method has a default, so the default behaviour is
 * to allow everything and do nothing.
 */
public interface PackageLocalRepositoryEventListener {

    /**
     * Allows performing some action (changing properties, etc) AFTER the item has actually been created.
     *
     * @param artifact info about the artifact
     * @throws PackageException in case of any errors.
     */
    default void afterCreate(PackageArtifact artifact) throws PackageException {

    }

    /**
     * Allows performing some action AFTER the artifact has been deleted.
     *
     * @param artifact info about the artifact
     * @throws PackageException in case of any errors.
     */
    default void afterDelete(PackageArtifact artifact) throws PackageException {

    }

    /**
     * Allows blocking/allowing copy or move of an artifact.
     * Note: this is called before the artifact is copied/moved.
     *
     * @param artifact      info about the artifact
     * @param targetRepoKey target repository key
     * @param targetPath    target path
     * @return true if allowed, false if not allowed
     */
    default boolean isCopyOrMoveAllowed(PackageArtifact artifact, String targetRepoKey, String targetPath)
            throws PackageCancelException {
        // Copy and move are allowed unless an implementation vetoes them, either by returning
        // false or by throwing PackageCancelException.
        return true;
    }

    /**
     * Allows blocking/allowing copy or move of a directory.
     *
     * @param targetPath target folder
     * @return true if allowed, false if not allowed
     */
    default boolean isDirCopyOrMoveAllowed(String targetPath) throws PackageCancelException {
        // Directory copy and move are allowed by default; only the target path is given, so any
        // check can rely on the destination alone.
        return true;
    }

    /**
     * Allows performing some action (changing properties, etc) AFTER the file has actually been moved.
     * Note: this is called after the artifact has been moved.
     *
     * @param source info about the source
     * @param target info about the target.
     * @throws PackageException in case of any errors.
     */
    default void afterMove(PackageArtifact source, PackageArtifact target) throws PackageException {

    }

    /**
     * Allows performing some action (changing properties, etc) AFTER the file has actually been copied.
     * Note: this is called after the artifact has been copied.
     *
     * @param source     info about the source
     * @param target target info.
     * @throws PackageException in case of any errors.
     */
    default void afterCopy(PackageArtifact source, PackageArtifact target) throws PackageException {

    }

    /**
     * Allows performing some action (changing properties, etc) AFTER property changes.
     *
     * @param artifact info about the artifact
     * @param key      property key
     * @param delete   whether the property was deleted
     * @param values   property values
     */
    default void afterPropertyChange(PackageArtifact artifact, String key, boolean delete, String... values) {

    }

    /**
     * Allows performing some action AFTER repository import is completed.
     * @param repoKey repository key
     */
    default void afterRepoImport(String repoKey) {

    }

    /**
     * Allows performing some action (changing properties, etc) BEFORE the file has actually been Created.
     *
     * @param artifact   info about the artifact
     * @param repoConfig repository configuration
     * @throws PackageCancelException to cancel the creation.
     */
    default void beforeCreate(PackageArtifact artifact, Map<String, String> repoConfig) throws PackageCancelException {
    }
}
