/*
 * Builds storage paths and registry URLs for Swift packages, parses and validates
 * "<name>-<version>.zip" archive names, and wraps a few repository services. getNameAttributes,
 * isSwiftPackageName and isSwiftFile all split archive names with one shared pattern. isSwiftFile
 * adds a path-shape check and a semantic-version parse. Most local paths sit under
 * ".swift/<scope>/<name>/<version>", while source archives are stored at
 * "<scope>/<name>/<name>-<version>.zip". The other helpers rebuild release maps in version order,
 * check include and exclude patterns, read response bodies as text and prepare download contexts.
 */
package com.jalrenor.ph.swift.utils;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;
import com.jalrenor.ph.swift.indexer.SwiftPackageCoordinates;
import com.jalrenor.ph.swift.model.SwiftPackagesList;
import com.jalrenor.ph.swift.model.SwiftRelease;
import com.jalrenor.ph.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only static members; the private constructor keeps the class from being instantiated.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SwiftUtils {
    private static final String NOT_FOUND = "Not Found";

    // <name>-<version>, where the version follows the semantic versioning layout
    private static final Pattern SWIFT_PACKAGE_PATTERN = Pattern.compile("^((?<name>.+))-(?<version>(\\d+.\\d+.\\d+)(-([0-9A-Za-z-.]+))?(\\+[0-9A-Za-z-.]+)?)");

    /**
     * Accepts only a ".zip" path of exactly three elements, where the last element parses as
     * "<name>-<version>", that name equals the middle element ignoring case, and the version also
     * parses as a semantic version; elements apple, swift-log and swift-log-1.4.4.zip pass, while
     * apple, swift-log and other-1.4.4.zip fail the name check.
     */
    public static boolean isSwiftFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }

        if (!fileName.endsWith(".zip")) {
            return false;
        }

        String[] attributes = PathUtils.getPathElements(fileName);
        if (attributes.length != 3) {
            return false;
        }

        // The middle element is passed as the scope argument, so here it only has to be non-blank;
        // the name comparison below is what ties it to the file name.
        SwiftPackageCoordinates nameAttributes = SwiftUtils.getNameAttributes(attributes[2], attributes[1]);
        if (nameAttributes == null) {
            return false;
        }

        String packageName = nameAttributes.packageName();
        if (!attributes[1].equalsIgnoreCase(packageName)) {
            return false;
        }

        try {
            // The regular expression is looser than semantic versioning (it accepts leading zeros
            // such as "01.2.3", for instance), so the version is parsed again with the semver
            // library; a failure is logged and reported as false.
            Version.valueOf(nameAttributes.version());
            return true;
        } catch (ParseException | NumberFormatException exception) {
            log.warn("Failed validating version of package: '{}': {}", packageName, exception.getMessage());
        }
        return false;
    }

    /**
     * Replaces the release map of the given list in place with a new map that has the same keys
     * but is sorted by semantic version. Each release that has a url becomes a new SwiftRelease
     * carrying the callback's url for that entry plus the original problem, and every other entry
     * is copied unchanged. A null list is ignored.
     */
    public static void rewritePackageReleasesUrl(@Nullable SwiftPackagesList releases, Function<Map.Entry<String, SwiftRelease>, String> rewriteCallable) {
        if (releases == null) {
            return;
        }

        // The comparator parses each key with Version.valueOf, so a key that is not a semantic
        // version makes put throw; keys "1.10.0" and "1.2.0" end up ordered 1.2.0 then 1.10.0, not
        // in string order.
        Map<String, SwiftRelease> rewrittenReleases = new TreeMap<>(SwiftVersionComparator.SWIFT_VERSION_COMPARATOR);
        for (Map.Entry<String, SwiftRelease> releaseEntry : releases.getReleases().entrySet()) {
            SwiftRelease release = releaseEntry.getValue();
            // releases without a url are kept as they are, to propagate {"release" : {"problem" : {..}}}
            if (release != null && release.getUrl() != null) {
                // The callback receives the original entry, version key and old release, so it can
                // build the new url from either.
                String url = rewriteCallable.apply(releaseEntry);

                SwiftRelease rewrittenRelease = new SwiftRelease(url);
                rewrittenRelease.setProblem(release.getProblem());
                release = rewrittenRelease;
            }

            // replace/populate rewritten entry
            rewrittenReleases.put(releaseEntry.getKey(), release);
        }

        releases.setReleases(rewrittenReleases);
    }

    /**
     * Returns null when either argument is blank or when the name, after dropping a trailing
     * ".zip", does not match the pattern; the scope is stored as given and not checked further.
     */
    public static @Nullable SwiftPackageCoordinates getNameAttributes(String fileName, String scope) {
        if (StringUtils.isAnyBlank(fileName, scope)) {
            return null;
        }

        if (fileName.endsWith(".zip")) {
            fileName = FilenameUtils.removeExtension(fileName);
        }

        // The greedy name group takes as much as it can and gives back only until the rest parses
        // as a version, so "swift-log-1.4.4-beta.1" yields name "swift-log" and version
        // "1.4.4-beta.1", while "swift-log" alone does not match.
        Matcher matcher = SWIFT_PACKAGE_PATTERN.matcher(fileName);
        if (!matcher.matches()) {
            return null;
        }

        String packageName = matcher.group("name");
        String packageVersion = matcher.group("version");
        return SwiftPackageCoordinates.builder().scope(scope).packageName(packageName).version(packageVersion).build();
    }

    public static boolean isSwiftPackageName(String packageName) {
        // Needs the full "<name>-<version>" shape, so "swift-log-1.4.4" is accepted and a bare
        // "swift-log" is not.
        return StringUtils.isNotBlank(packageName) && SWIFT_PACKAGE_PATTERN.matcher(packageName).matches();
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @return .swift/apple/swift-log
     */
    public static String getPackageLocation(String scope, String packageName) {
        return String.join("/", ".swift", scope, packageName);
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @return .swift/apple/swift-log/releases.json
     */
    public static String getReleasesLocation(String scope, String packageName) {
        return String.join("/", SwiftUtils.getPackageLocation(scope, packageName), "releases.json");
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @param version, e.g 1.4.4
     * @return .swift/apple/swift-log/1.4.4
     */
    public static String getReleaseFolderLocation(String scope, String packageName, String version) {
        return String.join("/", ".swift", scope, packageName, version);
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @param version, e.g 1.4.4
     * @return .swift/apple/swift-log/1.4.4
     */
    public static String getMetadataDirectoryLocation(String scope, String packageName, String version) {
        // Yields the same string as getReleaseFolderLocation for the same arguments.
        return String.join("/", ".swift", scope, packageName, version);
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @param version, e.g 1.4.4
     * @return .swift/apple/swift-log/1.4.4/release_info.json
     */
    public static String getReleaseInfoLocation(String scope, String packageName, String version) {
        return String.join("/", ".swift", scope, packageName, version, "release_info.json");
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @param version, e.g 1.4.4
     * @return apple/swift-log/swift-log-1.4.4.zip
     */
    public static String getSourceArchiveLocation(String scope, String packageName, String version) {
        // The archive name repeats the package name, and unlike the metadata paths this one has no
        // ".swift" prefix.
        return String.join("/", scope, packageName, String.join("-", packageName, version + ".zip"));
    }

    /**
     * A null or blank swiftVersion gives the plain Package.swift name.
     */
    public static String getManifestLocation(String scope, String packageName, String version, @Nullable String swiftVersion) {
        return String.join("/", ".swift", scope, packageName, version, getManifestFileSuffix(swiftVersion));
    }

    public static String getManifestLocation(String scope, String packageName, String version) {
        return getManifestLocation(scope, packageName, version, null);
    }

    /**
     * @param scope, e.g apple
     * @param packageName, e.g swift-log
     * @param version, e.g 1.4.4
     * @param swiftVersion, e.g 5.7 or null
     * @return [ ".swift/apple/swift-log/1.4.4/Package@swift-5.7.swift", ".swift/apple/swift-log/1.4.4/Package@swift-5.swift" ], or just ".swift/apple/swift-log/1.4.4/Package.swift" if not specified
     */
    public static List<String> getAllManifestLocations(String scope, String packageName, String version, @Nullable String swiftVersion) {
        // Paths run from the most specific Swift version to the least; "5.7.1" gives
        // Package@swift-5.7.1.swift, then Package@swift-5.7.swift, then Package@swift-5.swift.
        List<String> locations = new ArrayList<>();
        if (swiftVersion == null) {
            locations.add(getManifestLocation(scope, packageName, version));
        } else {
            // lets trim it calculating fallbacks
            locations.add(getManifestLocation(scope, packageName, version, swiftVersion));
            // Each pass drops the last dot-separated part, and the loop ends once no dot remains,
            // so it adds one path per dot. An empty string is not null, so it takes this branch
            // and yields only the plain Package.swift path.
            while (swiftVersion.contains(".")) {
                swiftVersion = swiftVersion.substring(0, swiftVersion.lastIndexOf("."));
                locations.add(getManifestLocation(scope, packageName, version, swiftVersion));
            }
        }
        return locations;
    }

    public static String getIdentifiersLocationInCache(String url) {
        // strip the http(s):// scheme from the url
        url = url.replaceFirst("(http|https)://", "");
        return String.join("/", ".swift", "identifiers", url, "identifiers.json");
    }

    public static String getExternalDependenciesLocation(String protocol, String url) {
        // No separator follows "_external", so protocol "https" and url "host.example/a" give
        // "_externalhttps/host.example/a".
        return "_external" + protocol + '/' + url;
    }

    /**
     * @param baseUrl, e.g "https://artifactory.example/artifactory"
     * @param repoKey, e.g "swift-remote"
     * @param scope, e.g "apple"
     * @param packageName, e.g "swift-log"
     * @return "https://artifactory.example/artifactory/api/swift/swift-remote/apple/swift-log"
     */
    public static String getReleasesLocalUrl(String baseUrl, String repoKey, String scope, String packageName) {
        return String.join("/", baseUrl, "api/swift", repoKey, scope, packageName);
    }

    /**
     * @param baseUrl, e.g "https://registry.example"
     * @param scope, e.g "apple"
     * @param packageName, e.g "swift-log"
     * @return "https://registry.example/apple/swift-log"
     */
    public static String getReleasesRemoteUrl(String baseUrl, String scope, String packageName) {
        return String.join("/", baseUrl, scope, packageName);
    }

    /**
     * @param baseUrl, e.g "https://registry.example"
     * @param scope, e.g "apple"
     * @param packageName, e.g "swift-log"
     * @param version, e.g 1.4.4
     * @return "https://registry.example/apple/swift-log/1.4.4"
     */
    public static String getReleaseInfoRemoteUrl(String baseUrl, String scope, String packageName, String version) {
        return String.join("/", baseUrl, scope, packageName, version);
    }

    /**
     * @param baseUrl, e.g "https://registry.example"
     * @param scope, e.g "apple"
     * @param packageName, e.g "swift-log"
     * @param version, e.g 1.4.4
     * @return "https://registry.example/apple/swift-log/1.4.4.zip"
     */
    public static String getSourceArchiveRemoteUrl(String baseUrl, String scope, String packageName, String version) {
        return String.join("/", baseUrl, scope, packageName, version + ".zip");
    }

    /**
     * @param baseArtifactoryUrl - e.g http://localhost:8081/artifactory
     * @param repoKey            - e.g swift-remote
     * @return http://localhost:8081/artifactory/api/swift/swift-remote
     */
    public static String getRepoPrefixLocalUrl(String baseArtifactoryUrl, String repoKey) {
        return String.join("/", baseArtifactoryUrl, "api/swift", repoKey);
    }

    public static String getIdentifiersRemoteUrl(String baseUrl, String url) {
        return String.join("/", baseUrl, "identifiers?url=" + url);
    }

    public static String getManifestRemoteLocation(String baseUrl, String scope, String packageName, String version, @Nullable String swiftVersion) {
        // Uses the file-name form: version 1.4.4 with Swift 5.7 gives
        // ".../1.4.4/Package@swift-5.7.swift".
        return String.join("/", baseUrl, scope, packageName, version, getManifestFileSuffix(swiftVersion));
    }

    public static String getManifestRemoteRequestUrl(String baseUrl, String scope, String packageName, String version, @Nullable String swiftVersion) {
        // This request form keeps the file name Package.swift and sends the Swift version as a
        // query parameter instead, e.g. ".../1.4.4/Package.swift?swift-version=5.7"; a blank
        // version adds no query.
        String suffix = StringUtils.isBlank(swiftVersion) ? "" : "?swift-version=" + swiftVersion;
        return String.join("/", baseUrl, scope, packageName, version, "Package.swift" + suffix);
    }

    public static String getManifestFileSuffix(@Nullable String swiftVersion) {
        if (StringUtils.isNotBlank(swiftVersion)) {
            return "Package@swift-" + swiftVersion + ".swift";
        }
        return "Package.swift";
    }


    public static List<String> getPatterns(PackageHandlerArtifactoryConfigService configService, String repoKey, boolean includeType) {
        PackageDescriptorKey patternKey = includeType ? PackageDescriptorKey.INCLUDES_PATTERN : PackageDescriptorKey.EXCLUDES_PATTERN;
        String defaultValue = includeType ? "**/*" : "";
        return PathUtils.includesExcludesPatternToStringList(configService.getStringValue(repoKey, patternKey, defaultValue));
    }


    public static boolean isValidPatternPath(String repoKey, String path, PackageHandlerArtifactoryConfigService configService) {
        // Both pattern lists are read from configuration again on every call.
        boolean pathPatternValid = PathUtils.isPathPatternValid(path, SwiftUtils.getPatterns(configService, repoKey, true), getPatterns(configService, repoKey, false));
        if (!pathPatternValid) {
            log.error("The path {} is not valid in the repository {} , check the include and exclude pattern", path, repoKey);
            return false;
        }
        return true;
    }

    /**
     * A PackageException from the lookup counts as not available, the same as a null artifact; any
     * other exception reaches the caller.
     */
    public static boolean isAvailableResource(String repoKey, String path, PackageHandlerArtifactService downloadService){
        try {
            PackageArtifact artifact = downloadService.getArtifact(repoKey, path);
            return artifact != null;
        } catch (PackageException e) {
            return false;
        }
    }

    /**
     * Gets the string representation of the response entity; streaming entities are written out and read as a string.
     *
     * @param response The {@link Response} object
     * @return String representation of the response entity
     * @throws IOException if writing a streaming entity fails
     */
    public static String getInternalResponseContent(Response response) throws IOException {
        // The entity's toString is the fallback, and an absent entity gives an empty string;
        // streaming and InputStream entities are replaced below by their content.
        String responseStr = response.hasEntity() ? response.getEntity().toString() : "";
        if (response.getEntity() instanceof StreamingOutput) {
            StreamingOutput entity = (StreamingOutput) response.getEntity();
            responseStr = streamingOutputToString(entity);
        } else if (response.getEntity() instanceof InputStream stream) {
            // Reading the stream consumes it, so the entity cannot be read a second time
            // afterwards.
            responseStr = IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
        return responseStr;
    }

    private static String streamingOutputToString(StreamingOutput entity) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        entity.write(output);
        // Decodes with the platform default charset, whereas InputStream entities are decoded as
        // UTF-8.
        return output.toString();
    }


    public static PackageDownloadContext getPackageDownloadContext(String repoKey, HttpServletRequest request, String path, String altUrl) {
        // A blank altUrl picks the two-argument constructor; otherwise the alternate url is passed
        // along too.
        PackageDownloadContext packageDownloadContext = StringUtils.isBlank(altUrl) ? new PackageDownloadContext(repoKey, path) : new PackageDownloadContext(repoKey, path, altUrl);
        // Redirects are enabled, then the request's HTTP method and headers are copied into the
        // context.
        packageDownloadContext.enableRedirect();
        packageDownloadContext.setHttpMethod(request.getMethod());
        packageDownloadContext.extractHeadersFromHttpServletRequest(request);
        return packageDownloadContext;
    }
}
