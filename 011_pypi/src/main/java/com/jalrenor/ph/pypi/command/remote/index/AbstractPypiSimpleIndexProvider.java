/*
 * Fetches a remote PyPI simple index page and rewrites its links for serving from the repository,
 * with subclasses deciding the upstream URL, the download path and how each link is rewritten.
 * getIndex drives the flow: it takes getIndexUrl and getPath from the subclass, streams the page
 * through the download service, parses it with PypiIndexReader and hands the result to
 * translateRemoteIndex. That step drops links whose host matches neither the repository URL nor
 * the registry URL. It then applies the subclass's translateLink to the remaining links and
 * normalizes their slashes. Shared helpers build index URLs from the registry URL and repository
 * suffix kept in per-repo configuration.
 */
package com.jalrenor.ph.pypi.command.remote.index;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.pypi.indexer.PypiIndexReader;
import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerService;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

import static com.jalrenor.ph.pypi.constant.PypiSystemProperties.PYPI_RELATIVE_URL_OPTIMIZER;
import static com.jalrenor.ph.util.PathUtils.addTrailingSlash;
import static com.jalrenor.ph.util.PathUtils.normalizeSlashes;
import static com.jalrenor.ph.util.PathUtils.trimLeadingSlashes;

/**
 * Base class for providers that fetch a remote pypi simple index and translate its links.
 */
@Slf4j
public abstract class AbstractPypiSimpleIndexProvider {
    protected final PypiSimpleIndexDescriptor indexDescriptor;
    protected final PackageHandlerArtifactService downloadService;
    protected final PackageHandlerArtifactoryConfigService configService;
    /**
     * Read once at construction from system properties; when true, links starting with '/' skip
     * URL parsing and the host check in isUrlValid.
     */
    private final boolean pypiRelativeUrlOptimizer;

    protected AbstractPypiSimpleIndexProvider(PypiSimpleIndexDescriptor indexDescriptor,
                                              PackageHandlerService packageHandlerService) {
        this.indexDescriptor = indexDescriptor;
        this.downloadService = packageHandlerService.downloadService();
        this.configService = packageHandlerService.configService();
        this.pypiRelativeUrlOptimizer = packageHandlerService.systemPropsService()
                .getBooleanValue(PYPI_RELATIVE_URL_OPTIMIZER.name(), PYPI_RELATIVE_URL_OPTIMIZER.defaultValue());

    }

    @NonNull
    abstract String getIndexUrl();

    @NonNull
    abstract String getPath();

    /**
     * Called only for links that passed isUrlValid, with the original link, the repository URL as
     * a string and the configured suffix; its result is slash-normalized afterwards.
     */
    @NonNull
    abstract String translateLink(String link, String repoUrl, String repositorySuffix);

    @Nullable
    public PypiSimpleIndex getIndex() {
        String url = this.getIndexUrl();
        String path = this.getPath();

        PackageDownloadContext downloadContext =
                new PackageDownloadContext(indexDescriptor.getRepoKey(), path, url);
        downloadContext.setDisableFolderRedirectAssertion(true);

        // A null parse result becomes an empty index, while a 404 (PackageNotFoundException) and
        // any other failure, including one during translation, yield null. Callers must therefore
        // tell "no entries" apart from "could not fetch".
        try (InputStream stream = downloadService.getStream(downloadContext)) {
            PypiSimpleIndex index = PypiIndexReader.read(stream);
            if (index == null) {
                return new PypiSimpleIndex(Sets.newTreeSet());
            }
            return translateRemoteIndex(index);
        } catch (PackageNotFoundException e) {
            log.debug("Received 404 from remote url {} and path {}", url, path, e);
            return null;
        } catch (Exception e) {
            log.error("Could not retrieve remote index from url {} and path {}", url, path, e);
            return null;
        }
    }

    protected String getIndexUrl(@NonNull String repoKey, @NonNull String relativePath) {
            String registryUrl = this.getRegistryUrl(repoKey);
            String repositorySuffix = trimLeadingSlashes(addTrailingSlash(this.getRepositorySuffix(repoKey)));

            if (relativePath.contains("/")) {
                relativePath = addElementBeforeLast(relativePath, repositorySuffix);
            } else {
                log.debug("Adding registry suffix to registry path for repo {} and relativePath {}", repoKey,
                        relativePath);
                registryUrl = Joiner.on("/").join(registryUrl, repositorySuffix);
            }
            return addTrailingSlash(addTrailingSlash(registryUrl) + relativePath);
    }

    /**
     * Prefixes element to the last '/'-separated segment: ("a/b", "x/") gives "a/x/b".
     * String.split drops trailing empty strings, so "a/b/" also gives "a/x/b" and loses its
     * trailing slash. An empty url yields just element.
     */
    protected String addElementBeforeLast(String url, String element) {
        String[] split = url.split("/");
        split[split.length - 1] = element + split[split.length - 1];
        url = String.join("/", split);
        return url;
    }

    /**
     * Returns null for null input or for any string URIBuilder rejects, so callers treat
     * unparseable links the same way as missing ones.
     */
    protected URI getURIFromString(String url) {
        if (url == null) return null;

        try {
            URI parsedUri = new URIBuilder(url).build();
            return parsedUri;
        } catch (URISyntaxException e) {
            log.debug("{} is not a valid url", url , e);
            return null;
        }
    }

    /**
     * Collects results in a fresh sorted set and then swaps them into the index's own entry set,
     * so the object passed in is returned with its entries filtered and rewritten; entries that
     * are equal under PypiIndexEntry's ordering are kept once. A registry or repository URL
     * missing from configuration is read as "" and parses to a URI without a host, which matches
     * no link host.
     */
    private PypiSimpleIndex translateRemoteIndex(PypiSimpleIndex index) {
        SortedSet<PypiIndexEntry> newEntries = new TreeSet<>();
        URI registryUrl = getURIFromString(
                configService.getStringValue(indexDescriptor.getRepoKey(), PackageDescriptorKey.PYPI_REGISTRY_URL, ""));
        URI repoUrl = getURIFromString(
                configService.getStringValue(indexDescriptor.getRepoKey(), PackageDescriptorKey.URL, ""));
        String repositorySuffix = configService.getStringValue(indexDescriptor.getRepoKey(),
                PackageDescriptorKey.PYPI_REPOSITORY_SUFFIX, "");

        for (PypiIndexEntry entry : index.getEntries()) {
            String link = entry.getLink();
            if (isUrlValid(link, repoUrl, registryUrl)) {
                String translated = translateLink(link, repoUrl.toString(), repositorySuffix);
                newEntries.add(new PypiIndexEntry(
                        entry.getName(), normalizeSlashes(translated).toString(), entry.getDataRequiresPython(), entry.getDataYanked()));
            }
        }

        index.getEntries().clear();
        index.getEntries().addAll(newEntries);
        return index;
    }

    private boolean isUrlValid(String url, URI repoUrl, URI registryUrl) {
        if(assumeRelative(url)) return true;
        URI parsedUri = getURIFromString(url);
        if (parsedUri == null || parsedUri.getHost() == null) {
            log.debug("{} is not valid url or no host detected, assuming its local and allowing adding to index", url);
            return true;
        }
        String urlHost = parsedUri.getHost();
        String registryHost = registryUrl == null ? null : registryUrl.getHost();
        String repoUrlHost = repoUrl == null ? null : repoUrl.getHost();

        if (!StringUtils.equals(urlHost, repoUrlHost) && !StringUtils.equals(urlHost, registryHost)) {
            log.debug("{} is not of the allowed hosts. Allowed are: [{} , {}]", url, registryHost , repoUrlHost);
            return false;
        }
        return true;
    }

    /**
     * True only with the optimizer on and a string longer than two characters that starts with
     * '/', such as /packages/a.whl; "/a" is too short and goes through parsing.
     */
    private boolean assumeRelative(String url) {
        return this.pypiRelativeUrlOptimizer && url != null && url.length() > 2 && url.charAt(0) == '/';
    }

    private String getRegistryUrl(String repoKey) {
        return this.configService.getStringValue(repoKey, PackageDescriptorKey.PYPI_REGISTRY_URL, "");
    }

    private String getRepositorySuffix(String repoKey) {
        return this.configService.getStringValue(repoKey, PackageDescriptorKey.PYPI_REPOSITORY_SUFFIX, "");
    }
}
