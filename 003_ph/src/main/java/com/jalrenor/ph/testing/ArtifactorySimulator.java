/*
 * Declares the operations a test uses to drive a simulated repository server: creating local,
 * remote and virtual repositories, deploying, moving, copying and deleting artifacts, reading them
 * back, stubbing remote HTTP responses or failures, granting permissions and setting typed
 * properties. The RepositoryData values returned by the create methods are what createVirtualRepo
 * takes as its default deployment repository and its members.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.model.PackageDescriptorKey;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Provides interface for testing Package Handler
 */
@SuppressWarnings("UnusedReturnValue")
public interface ArtifactorySimulator {

    //deployment
    RepositoryData createLocalRepo(String repoKey, boolean priorityResolution);

    /**
     * Creates a remote repository with no base URL; in ArtifactorySimulatorImpl no configuration
     * value is set for it.
     */
    RepositoryData createRemoteRepo(String repoKey, boolean priorityResolution);

    /**
     * In ArtifactorySimulatorImpl each configuration entry is written after the repository is
     * created, and a null map writes none.
     */
    RepositoryData createRemoteRepo(String repoKey, String url, Map<PackageDescriptorKey, Object> configuration, boolean priorityResolution);

    /**
     * In ArtifactorySimulatorImpl the URL configuration value is set from the base URL whether or
     * not a Git configuration is given.
     */
    RepositoryData createRemoteRepo(String repoKey, String url, PhVcsGitConfiguration vcsGitConfiguration, boolean priorityResolution);

    void createVirtualRepo(String repoKey, RepositoryData defaultDeploymentRepo, RepositoryData... repositories);

    void cleanRepositoriesContent(String... repoKeys);

    void deploy(String repoKey, String path, InputStream inputStream);

    //deletion

    void undeploy(String repoKey, String path);

    void deleteArtifact(String repoKey, String path);

    //retrieval

    byte[] getArtifactContent(String repoKey, String path);

    /**
     * Takes source and target repository keys separately, so an artifact can be relocated between
     * repositories.
     */
    void move(String sourceRepoKey, String sourcePath, String targetRepoKey, String targetPath);

    void copy(String sourceRepoKey, String sourcePath, String targetRepoKey, String targetPath);

    /**
     * Null when no artifact is stored at the path.
     */
    @Nullable
    PackageArtifact getArtifact(String repoKey, String path);

    //remote api

    void mockRemoteHttpRequest(String repoKey, String path, CloseableHttpResponse mockResponse) throws PackageException;

    /**
     * Registers a failure instead of a response for the same repository and path pair.
     */
    void mockRemoteHttpRequest(String repoKey, String path, Exception exception) throws PackageException;

    //configuration
    void addPermissions(String repoKey, String path, PermissionType... permission);

    void clearAllPermissions();

    MockPackageHandlerService getPackageHandlerServices();

    void setBooleanProperty(String key, boolean value);

    void setStringProperty(String key, String value);

    void setStringListProperty(String key, List<String> value);

    void setLongProperty(String key, long value);

    void setIntProperty(String key, int value);

    //test

    int getArtifactDownloadCount(String repoKey, String path);

    void addAttribute(String localRepo, String path, String propKey, String... valuesToAdd);

    void deleteAttributes(String localRepo, String path, String propKey, String... valuesToRemove);
}
