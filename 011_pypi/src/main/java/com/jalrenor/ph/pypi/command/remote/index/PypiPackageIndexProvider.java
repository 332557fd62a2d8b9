/*
 * Provides the simple index page of one package in a remote repository, turning each upstream link
 * into a path relative to that page. The constructor fixes how many '../' steps a link may keep,
 * based on the number of segments in the package name. translateLink makes each link relative, and
 * ensurePackagesPrefix caps its parent steps and routes it under packages/.
 */
package com.jalrenor.ph.pypi.command.remote.index;

import com.jalrenor.ph.service.PackageHandlerService;

import java.net.URI;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import static com.jalrenor.ph.pypi.util.PypiUtils.getRemotePackageIndexPath;
import static com.jalrenor.ph.util.PathUtils.trimSlashes;

/**
 * Remote package simple index provider implementation.
 */
public class PypiPackageIndexProvider extends AbstractPypiSimpleIndexProvider {

    public PypiPackageIndexProvider(@NonNull String repoKey, @NonNull String packageName,
                                    PackageHandlerService packageHandlerService) {
        // The parent limit is the number of slashes in the trimmed name plus two: 2 for requests,
        // 3 for grp/pkg.
        super(PypiSimpleIndexDescriptor.builder()
                        .repoKey(repoKey)
                        .packageName(packageName)
                        .relativeParentsAllowed(StringUtils.countMatches(trimSlashes(packageName), "/") + 2)
                        .build(),
                packageHandlerService);
    }

    @Override
    @NonNull
    public String getIndexUrl() {
        return this.getIndexUrl(indexDescriptor.getRepoKey(), indexDescriptor.getPackageName());
    }

    @Override
    @NonNull
    String getPath() {
        return getRemotePackageIndexPath(indexDescriptor.getPackageName());
    }

    @Override
    @NonNull
    String translateLink(String link, String repoUrl, String repositorySuffix) {
        String relativeLink = link;
        if(relativeLink.startsWith("/")) {
            relativeLink = String.join("/", "..", "..", relativeLink.substring(1));
        }
        URI uri = this.getURIFromString(link);
        if(uri != null && uri.isAbsolute()) {
            relativeLink = StringUtils.substringAfter(link, repoUrl);
            relativeLink = String.join("/", "..", "..", relativeLink);
        } else if (indexDescriptor.getPackageName() != null && relativeLink.matches("^[.\\w\\s-!]+\\.[A-Za-z]{2,4}[#=\\w]*$")) {
            // If the link ends with an extension add it to the package's folder.
            relativeLink = String.format("%s/%s/%s/%s", repoUrl.replaceAll("/$", ""), repositorySuffix, indexDescriptor.getPackageName(), link);
            relativeLink = StringUtils.substringAfter(relativeLink, repoUrl);
            relativeLink = String.join("/", "..", "..", relativeLink);
        }
        return ensurePackagesPrefix(relativeLink, indexDescriptor.getRelativeParentsAllowed());
    }

    @NonNull
    private String ensurePackagesPrefix(String relativeLink, int relativeParentsAllowed) {
        if (relativeLink == null) {
            return "";
        }
        if (relativeLink.equals("../")) {
            return relativeLink;
        }

        if (relativeLink.startsWith("../")) {
            StringBuilder sb = new StringBuilder("../");
            String relativePart = relativeLink.substring(3);
            int count = 0;
            while (relativePart.startsWith("../")) {
                if (++count < relativeParentsAllowed) {
                    sb.append("../");
                }
                relativePart = relativePart.substring(3);
            }
            if (!relativePart.startsWith("packages/packages")) {
                sb.append("packages").append("/");
            }
            return sb.append(relativePart).toString();
        }
        return relativeLink;
    }
}
