package com.jalrenor.ph.virtual;

import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.Generated;
import lombok.NonNull;

import org.talleto.common.resource.BaseResource;

public class PackageVirtualResource<U> implements BaseResource {
    private final U result;
    private final String repoKey;
    private final String path;

    public PackageVirtualResource(@Nullable U result, @NonNull String repoKey, @NonNull String path) {
        this.result = result;
        this.repoKey = repoKey;
        this.path = path;
    }


    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isFound() {
        if (result instanceof Response response) {
            return response.getStatus() != 404;
        }
        return result != null;
    }

    public boolean isExactQueryMatch() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    public long getLastModified() {
        return 0;
    }

    @Generated
    public U getResult() {
        return result;
    }
}
