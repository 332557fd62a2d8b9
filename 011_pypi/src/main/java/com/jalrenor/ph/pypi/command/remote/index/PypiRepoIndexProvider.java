/*
 * Provides the repository-wide simple index of a remote repository, optionally under a scope. It
 * gives the base class the upstream index URL, a fixed download path and a link rewrite that keeps
 * only what follows the repository suffix.
 */
package com.jalrenor.ph.pypi.command.remote.index;

import com.jalrenor.ph.service.PackageHandlerService;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.ph.util.PathUtils.addTrailingSlash;
import static com.jalrenor.ph.util.PathUtils.trimSlashes;

/**
 * Remote repository simple index provider implementation.
 */
public class PypiRepoIndexProvider extends AbstractPypiSimpleIndexProvider {

    public PypiRepoIndexProvider(@NonNull String repoKey, @Nullable String scope,
                                 PackageHandlerService packageHandlerService) {
        super(PypiSimpleIndexDescriptor.builder()
                .repoKey(repoKey)
                .scope(scope)
                .build(),
        packageHandlerService);
    }

    @Override
    @NonNull
    String getIndexUrl() {
        String url = this.getIndexUrl(indexDescriptor.getRepoKey(), "");
        if (StringUtils.isNotBlank(indexDescriptor.getScope())) {
            url = addTrailingSlash(this.addElementBeforeLast(url, addTrailingSlash(indexDescriptor.getScope())));
        }
        return url;
    }

    @Override
    @NonNull
    String getPath() {
        return StringUtils.isBlank(indexDescriptor.getScope()) ? ".pypi/simple.html" : ".pypi/" + trimSlashes(indexDescriptor.getScope()) + "/simple.html";
    }

    @Override
    @NonNull
    String translateLink(String link, String repoUrl, String repositorySuffix) {
        return StringUtils.contains(link, repositorySuffix + "/")
                ? trimSlashes(StringUtils.substringAfter(link, repositorySuffix))
                : link;
    }
}
