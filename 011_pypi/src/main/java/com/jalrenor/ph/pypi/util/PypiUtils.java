package com.jalrenor.ph.pypi.util;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageForbiddenException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.pypi.indexer.PypiMetadataExtractor;
import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiMetadata;
import com.jalrenor.ph.pypi.util.xml.JaxbSearchResponseParser;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.util.CollectionUtils;
import com.jalrenor.ph.util.PathUtils;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * PyPI names, paths and links (PEP 503 / PEP 427 file names), permissions and registry URLs.
 */
@UtilityClass
public class PypiUtils {
    public static final JaxbSearchResponseParser SEARCH_RESULT_PARSER = new JaxbSearchResponseParser();

    private static final List<String> SUPPORTED_EXTENSIONS = List.of(".whl", ".tar.gz", ".tar.bz2", ".zip", ".egg");
    private static final Pattern NAME_SEPARATORS = Pattern.compile("[-_.]+");
    /**
     * A normalized file name part: lower case, with '_' as the only separator.
     */
    private static final Pattern NORMALIZED_FILE_NAME_PART = Pattern.compile("[a-z0-9]+(_[a-z0-9]+)*");
    /**
     * name-version[-tags].ext: wheels and eggs split at the first '-', source archives at the last.
     */
    private static final Pattern BINARY_FILE_NAME = Pattern.compile("^([^-]+)-([^-]+)(-.*)?\\.(whl|egg)$");
    private static final Pattern SOURCE_FILE_NAME = Pattern.compile("^(.+)-([^-]+)\\.(tar\\.gz|tar\\.bz2|zip)$");

    public static void checkReadPermission(PackageHandlerSecurityService securityService, String repoKey, String path)
            throws PackageException {
        if (!securityService.canRead(repoKey, path)) {
            throw new PackageForbiddenException("User has no read permission on " + repoKey + "/" + path);
        }
    }

    public static boolean isSupportedExtension(@Nullable String path) {
        String lowerCase = StringUtils.lowerCase(path);
        return lowerCase != null && SUPPORTED_EXTENSIONS.stream().anyMatch(lowerCase::endsWith);
    }

    public static String getScopedPath(String user, String scope, String path) {
        return String.join("/", user, scope, path);
    }

    /**
     * PEP 503: runs of '-', '_' and '.' become one '-', and the name is lower-cased.
     */
    public static String normalizePackageName(@Nullable String name) {
        return name == null ? null : NAME_SEPARATORS.matcher(name).replaceAll("-").toLowerCase(Locale.ROOT);
    }

    public static String normalizeName(@Nullable String name) {
        return normalizePackageName(name);
    }

    public static String getNormalizedPackageNameFromArtifact(PackageArtifact artifact, PypiMetadataExtractor extractor) {
        return normalizePackageName(getUnNormalizedPackageNameFromArtifact(artifact, extractor));
    }

    /**
     * The pypi.name property, else the name in the package metadata, else the name part of the file
     * name, else the file name itself; never null.
     */
    public static String getUnNormalizedPackageNameFromArtifact(PackageArtifact artifact, PypiMetadataExtractor extractor) {
        String name = CollectionUtils.getSingleValueProperty(artifact.getProperties(), "pypi.name");
        if (StringUtils.isBlank(name)) {
            PypiMetadata metadata = extractor.extract(artifact);
            name = metadata != null ? metadata.getName() : null;
        }
        if (StringUtils.isBlank(name)) {
            String[] nameAndVersion = splitFileName(getFileNameFromArtifact(artifact));
            name = nameAndVersion != null ? nameAndVersion[0] : getFileNameFromArtifact(artifact);
        }
        return name;
    }

    /**
     * Link from a package index page (simple/name/) to the package file, through the packages/ route.
     */
    public static String artifactToUrl(PackageArtifact artifact) {
        return artifactToUrl(artifact, "../..");
    }

    public static String artifactToUrl(PackageArtifact artifact, String linkPrefix) {
        String url = PathUtils.normalizeSlashes(linkPrefix + "/packages/" + artifact.getPath());
        return StringUtils.isBlank(artifact.getSha2()) ? url : url + "#sha256=" + artifact.getSha2();
    }

    public static PypiIndexEntry artifactToSimplePackageEntry(PackageArtifact artifact) {
        return new PypiIndexEntry(artifact.getName(), artifactToUrl(artifact), null, null);
    }

    public static String getPackageIndexPathLocalRepo(String normalizedName) {
        return ".pypi/" + normalizedName + "/" + normalizedName + ".html";
    }

    /**
     * Where a remote repository caches the upstream page of a package.
     */
    public static String getRemotePackageIndexPath(String packageName) {
        return ".pypi/" + PathUtils.trimSlashes(packageName) + "/index.html";
    }

    /**
     * The configured PyPI registry URL of a remote repository, else its URL.
     */
    public static String getRemoteRegistryUrl(PackageHandlerArtifactoryConfigService configService, String repoKey) {
        String registryUrl = configService.getStringValue(repoKey, PackageDescriptorKey.PYPI_REGISTRY_URL, "");
        return StringUtils.isNotBlank(registryUrl) ? registryUrl : configService.getStringValue(repoKey, PackageDescriptorKey.URL, "");
    }

    /**
     * A registry URL that is a bare server root (such as https://pypi.org) serves XML-RPC under /pypi.
     */
    public static boolean isLegacyRegistryUrlConfigured(PackageHandlerArtifactoryConfigService configService, String repoKey,
                                                        String registryUrl) {
        try {
            return StringUtils.isNotBlank(registryUrl) && StringUtils.isEmpty(PathUtils.trimSlashes(URI.create(registryUrl).getPath()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The name part of the file name is normalized: lower case, with '_' as the only separator.
     */
    public static boolean doesArtifactFollowNamingConventions(PackageArtifact artifact) {
        String[] nameAndVersion = splitFileName(getFileNameFromArtifact(artifact));
        return nameAndVersion != null && NORMALIZED_FILE_NAME_PART.matcher(nameAndVersion[0]).matches();
    }

    public static String getFileNameFromArtifact(PackageArtifact artifact) {
        return PathUtils.getFileName(artifact.getPath());
    }

    /**
     * The file name carries the given name (compared normalized) and version.
     */
    public static boolean doesArtifactConformToLayout(PackageArtifact artifact, String name, String version) {
        String[] nameAndVersion = splitFileName(getFileNameFromArtifact(artifact));
        return nameAndVersion != null && normalizePackageName(nameAndVersion[0]).equals(normalizePackageName(name))
                && nameAndVersion[1].equals(version);
    }

    @Nullable
    private static String[] splitFileName(String fileName) {
        for (Pattern pattern : List.of(BINARY_FILE_NAME, SOURCE_FILE_NAME)) {
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                return new String[]{matcher.group(1), matcher.group(2)};
            }
        }
        return null;
    }
}
