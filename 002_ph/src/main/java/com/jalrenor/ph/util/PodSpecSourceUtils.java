/*
 * Rewrites a pod spec's source map in place so it points at a tgz download URL under the
 * Artifactory API URL for the given repository. modifySourceUrl first reads tag, branch,
 * organization and repository from the existing source map. It then picks one of three URL
 * builders from CocoaPodsUtils. Finally it replaces the whole map with just the http URL and the
 * type.
 */
package com.jalrenor.ph.util;

import com.jalrenor.ph.model.PodMetadata;
import com.jalrenor.ph.model.PodSpecGitSource;
import com.jalrenor.ph.model.PodsSourceProperty;
import com.jalrenor.ph.service.PackageHandlerArtifactoryConfigService;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang.StringUtils;

@UtilityClass
public class PodSpecSourceUtils {

    /**
     * Changes a pod spec source based on the source type. If pod's source is valid, it rewrites the
     * source URL accordingly. Otherwise if external is used, modifies its URL.
     *
     * @param repoKey       The repository key
     * @param spec          The podSpec
     * @param request       The current request
     * @param configService Artifactory config service
     */
    public static void modifySourceUrl(@NonNull String repoKey,
                                       @NonNull PodMetadata spec,
                                       @NonNull HttpServletRequest request,
                                       @NonNull PackageHandlerArtifactoryConfigService configService) {
        // Git details must be read before rewriteSourceInPodSpec clears the source map, which
        // would otherwise erase them.
        PodSpecGitSource gitInfo = getGitSourceInfo(spec);
        String baseUrl = configService.getArtifactoryBaseUrl(request);
        // If no branch below matches, the spec still gets rewritten, with an empty http URL.
        String downloadUrl = "";
        String baseApiUrl = CocoaPodsUtils.getBaseApiUrl(baseUrl, repoKey);
        // Git info takes precedence: a spec with both git and http keys uses the git download URL.
        if (gitInfo.isValid()) {
            downloadUrl = CocoaPodsUtils.getPodGitDownloadUrl(baseApiUrl, gitInfo);
        } else if (isExternalPod(spec)) {
            downloadUrl = CocoaPodsUtils.getPodExternalDownloadUrl(repoKey, baseApiUrl, spec, configService);
        } else if (spec.isValid()) {
            downloadUrl = CocoaPodsUtils.getPodPkgDownloadUrl(baseApiUrl, spec);
        }
        rewriteSourceInPodSpec(spec, downloadUrl);
    }

    private static boolean isHTTPProtocol(@NonNull String url) {
        return url.startsWith(HTTP_PROTOCOL) || url.startsWith(HTTPS_PROTOCOL)
            || url.startsWith(GIT_PROTOCOL);
    }

    private static String removeHttpUrlSigns(@NonNull String url) {
        return url.replaceFirst("\\s*https?://", "").replaceFirst("\\s*git://", "");
    }

    private static boolean isSSHUrl(@NonNull String url) {
        return url.contains("@");
    }

    private static String removeSSHUrlSign(@NonNull String url) {
        return url.replaceFirst("\\s*(.*)@", "").replaceFirst(":", "/");
    }

    private static void rewriteSourceInPodSpec(PodMetadata podSpec, String downloadUrl) {
        // Clearing drops the git, tag and branch keys, so only the http URL and the type remain.
        podSpec.getSource().clear();
        podSpec.getSource().put(PodsSourceProperty.HTTP.getValue(), downloadUrl);
        podSpec.getSource().put(PodsSourceProperty.TYPE.getValue(), "tgz");
    }

    private static boolean isExternalPod(PodMetadata spec) {
        return spec.getSource().containsKey(PodsSourceProperty.HTTP.getValue());
    }

    private static PodSpecGitSource getGitSourceInfo(@NonNull PodMetadata spec) {
        PodSpecGitSource gitSource = new PodSpecGitSource();
        gitSource.setTag(getSourceValue(spec, PodsSourceProperty.TAG));
        gitSource.setBranch(getSourceValue(spec, PodsSourceProperty.BRANCH));
        assignOrganizationAndRepository(spec, gitSource);
        return gitSource;
    }

    private static void assignOrganizationAndRepository(@NonNull PodMetadata spec, @NonNull PodSpecGitSource gitSource) {
        String gitSourceUrl = getSourceValue(spec, PodsSourceProperty.GIT);
        if (StringUtils.isNotBlank(gitSourceUrl)) {
            String[] urlComponents = removeProtocolFromUrl(gitSourceUrl).split("/");
            int indexOrganization = urlComponents.length - 2;
            int indexRepository = urlComponents.length - 1;

            if (indexRepository >= 1) {
                gitSource.setRepository(urlComponents[indexRepository]);
            }
            if (indexOrganization >= 1) {
                gitSource.setOrganization(urlComponents[indexOrganization]);
            }
        }
    }

    private static String removeProtocolFromUrl(@NonNull String url) {
        // A trailing ".git" is stripped first so it never becomes part of the repository name.
        url = url.replaceAll("(:?\\.git)$", "");
        // Schemes are checked before "@", so an http URL with user info is not handled as SSH.
        if (isHTTPProtocol(url)) {
            url = removeHttpUrlSigns(url);
        } else if (isSSHUrl(url)) {
            url = removeSSHUrlSign(url);
        }
        return url;
    }

    private static String getSourceValue(@NonNull PodMetadata spec, @NonNull PodsSourceProperty sourceProperty) {
        // Returns null when the key is absent; a non-String value would throw ClassCastException.
        return (String) spec.getSource().get(sourceProperty.getValue());
    }


    /**
     * These are matched with startsWith, so unlike the removal regexes they do not allow leading
     * whitespace.
     */
    private static final String HTTPS_PROTOCOL = "https://";
    private static final String HTTP_PROTOCOL = "http://";
    private static final String GIT_PROTOCOL = "git://";

}
