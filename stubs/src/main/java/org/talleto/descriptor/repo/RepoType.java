// Stand-in for the host's repository package-type enum of the configuration descriptor.
package org.talleto.descriptor.repo;

public enum RepoType {
    Generic, Docker, Helm, BuildInfo, Npm;

    public boolean isDockerGroup() {
        return this == Docker;
    }
}
