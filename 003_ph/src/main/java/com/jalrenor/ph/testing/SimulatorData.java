/*
 * Stores one simulated artifact with its content bytes, a timestamp taken at construction, a
 * download counter starting at zero and a directory flag.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.io.ByteArrayInputStream;

import lombok.Getter;

@Getter
public class SimulatorData {
    private final PackageArtifact artifact;
    private final byte[] bytes;
    private final long lastModified;
    /**
     * Mutable, unlike the other fields; it changes only through incDownloadCount(), which is not
     * synchronised.
     */
    private int downloadCount;
    private boolean isDir;

    public SimulatorData(PackageArtifact artifact, byte[] bytes) {
        this.artifact = artifact;
        this.bytes = bytes;
        this.lastModified = System.currentTimeMillis();
        this.downloadCount = 0;
    }

    /**
     * Builds a new stream over the same byte array on each call, so every reader starts at the
     * first byte.
     */
    public ByteArrayInputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }

    public void incDownloadCount() {
        downloadCount++;
    }

    public void setDir(boolean dir) {
        isDir = dir;
    }
}
