/*
 * Implements the simulator interface by forwarding each call to a shared
 * PackageTestingEnvironment, which holds repositories, artifacts, permissions, properties and
 * mocked remote responses. The create methods register a repository with the environment and
 * return a RepositoryData whose flag pair marks it as remote or local; those objects later feed
 * createVirtualRepo. Read methods call simulateGetArtifact and turn a missing artifact into an
 * empty array, null or a zero download count rather than an error. Attribute edits wrap the
 * checked PackageException in a RuntimeException so tests need not declare it.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;

public class ArtifactorySimulatorImpl implements ArtifactorySimulator {
    public static final String ANY_PATH = "*";
    /**
     * Held as a wildcard type because the constructor accepts an environment of any beans
     * configuration type; the methods below only forward to it.
     */
    private final PackageTestingEnvironment<?> environment;

    /**
     * The type parameter binds the environment to a subclass of the package handler beans
     * configuration, while the field drops that type again.
     */
    public <T extends AbstractPackageHandlerBeansConfig<?, ?, ?, ?, ?, ?>> ArtifactorySimulatorImpl(PackageTestingEnvironment<T> environment) {
        this.environment = environment;
    }

    @Override
    public void deploy(String repoKey, String path, InputStream inputStream) {
        environment.simulateUploadInArtifactory(repoKey, path, inputStream);
    }

    @Override
    public void undeploy(String repoKey, String path) {
        environment.simulateDeleteInArtifactory(repoKey, path);
    }

    @Override
    public void deleteArtifact(String repoKey, String path) {
        environment.simulateRemoveArtifact(repoKey, path);
    }

    @Override
    public void move(String sourceRepoKey, String sourcePath, String targetRepoKey, String targetPath) {
        environment.simulateMoveInArtifactory(sourceRepoKey, sourcePath, targetRepoKey, targetPath);
    }

    @Override
    public void copy(String sourceRepoKey, String sourcePath, String targetRepoKey, String targetPath) {
        environment.simulateCopyInArtifactory(sourceRepoKey, sourcePath, targetRepoKey, targetPath);
    }

    @Override
    public void createVirtualRepo(String repoKey, RepositoryData defaultDeploymentRepo, RepositoryData... repositories) {
        environment.simulateVirtualRepo(repoKey, defaultDeploymentRepo, repositories);
    }

    @Override
    public RepositoryData createRemoteRepo(String repoKey, boolean priorityResolution) {
        // Passes null as the base URL, and unlike the other overloads sets no configuration
        // values.
        environment.simulateRemoteRepo(repoKey, null, priorityResolution);
        // The flag pair (true, false) is the reverse of the (false, true) that createLocalRepo
        // returns, which is how remote and local data differ.
        return new RepositoryData(repoKey, true, false);
    }

    @Override
    public RepositoryData createRemoteRepo(String repoKey, String baseUrl, Map<PackageDescriptorKey, Object> configuration, boolean priorityResolution) {
        environment.simulateRemoteRepo(repoKey, baseUrl, priorityResolution);
        // The repository is registered first and then each entry is written under its key; a null
        // map leaves the repository with no extra configuration.
        if (configuration != null) {
            for (Map.Entry<PackageDescriptorKey, Object> entry : configuration.entrySet()) {
                environment.setConfigValue(repoKey, entry.getKey(), entry.getValue());
            }
        }
        return new RepositoryData(repoKey, true, false);
    }

    @Override
    public RepositoryData createRemoteRepo(String repoKey, String baseUrl, PhVcsGitConfiguration vcsGitConfiguration, boolean priorityResolution) {
        environment.simulateRemoteRepo(repoKey, baseUrl, priorityResolution);
        if (vcsGitConfiguration != null) {
            environment.setVcsConfigOfRemoteRepo(repoKey, vcsGitConfiguration);
        }
        // Written in every call, including when vcsGitConfiguration is null, so the URL value
        // always mirrors baseUrl.
        environment.setConfigValue(repoKey, PackageDescriptorKey.URL, baseUrl);
        return new RepositoryData(repoKey, true, false);
    }

    @Override
    public RepositoryData createLocalRepo(String repoKey, boolean priorityResolution) {
        environment.simulateLocalRepo(repoKey, priorityResolution);
        return new RepositoryData(repoKey, false, true);
    }

    @Override
    public void cleanRepositoriesContent(String... repoKeys) {
        environment.simulateCleanRepositories(repoKeys);
    }

    @Override
    public byte[] getArtifactContent(String repoKey, String path) {
        // Missing artifacts yield an empty array, so a caller cannot tell a missing artifact from
        // one with empty content.
        SimulatorData simulatorData = environment.simulateGetArtifact(repoKey, path);
        if (simulatorData != null) {
            return simulatorData.getBytes();
        }
        return new byte[0];
    }

    @Override
    public PackageArtifact getArtifact(String repoKey, String path) {
        SimulatorData simulatorData = environment.simulateGetArtifact(repoKey, path);
        // Matches the @Nullable contract: null when nothing is stored at the path.
        return simulatorData != null ? simulatorData.getArtifact() : null;
    }

    @Override
    public void mockRemoteHttpRequest(String repoKey, String path, CloseableHttpResponse mockResponse) throws PackageException {
        environment.mockRemoteHttpRequest(repoKey, path, mockResponse);
    }

    @Override
    public void mockRemoteHttpRequest(String repoKey, String path, Exception exception) throws PackageException {
        environment.mockRemoteHttpRequest(repoKey, path, exception);
    }

    @Override
    public void addPermissions(String repoKey, String path, PermissionType... permission) {
        environment.addPermission(repoKey, path, permission);
    }

    @Override
    public void clearAllPermissions() {
        environment.clearAllPermissions();
    }

    @Override
    public void setBooleanProperty(String key, boolean value) {
        environment.setBooleanProperty(key, value);
    }

    @Override
    public void setStringProperty(String key, String value) {
        environment.setStringProperty(key, value);
    }

    @Override
    public void setStringListProperty(String key, List<String> value) {
        environment.setStringListProperty(key, value);
    }

    @Override
    public void setLongProperty(String key, long value) {
        environment.setLongProperty(key, value);
    }

    @Override
    public void setIntProperty(String key, int value) {
        environment.setIntProperty(key, value);
    }

    @Override
    public int getArtifactDownloadCount(String repoKey, String path) {
        SimulatorData simulatorData = environment.simulateGetArtifact(repoKey, path);
        // Reads the count kept on the stored artifact data; a missing artifact gives 0 rather than
        // an error.
        return simulatorData != null ? simulatorData.getDownloadCount() : 0;
    }

    @Override
    public void addAttribute(String localRepo, String path, String propKey, String... valuesToAdd) {
        // The environment declares PackageException, which this interface method does not, so it
        // is rethrown unchecked.
        try {
            environment.simulateAddAttribute(localRepo, path, propKey, valuesToAdd);
        } catch (PackageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteAttributes(String localRepo, String path, String propKey, String... valuesToRemove) {
        try {
            // Same unchecked wrapping as addAttribute, so a failing removal surfaces as a
            // RuntimeException in the test.
            environment.simulateDeleteAttribute(localRepo, path, propKey, valuesToRemove);
        } catch (PackageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MockPackageHandlerService getPackageHandlerServices() {
        // Returns the environment's packageService field directly, so every call yields the same
        // service instance.
        return environment.packageService;
    }
}
