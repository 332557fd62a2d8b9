/*
 * Builds the Docker registry host strings shown to users, with a <REPOSITORY> placeholder where
 * the repository name goes. Both public builders take the platform context URL of the current
 * request without its scheme, pick an access method (fixed rules on SaaS, the configured value on
 * self-hosted), and format the host for it. Unknown methods fall back to the bare domain or path
 * style. Settings are read from the config service on every call, so nothing is cached.
 */
package com.jalrenor.ph.handler;

import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.URIUtils;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.Nullable;

@Slf4j
public class DockerUrlBuilder {
    private final PackageHandlerService packageHandlerService;
    private final HttpServletRequest httpRequest;

    public DockerUrlBuilder(PackageHandlerService packageHandlerService, HttpServletRequest httpRequest) {
        this.packageHandlerService = packageHandlerService;
        this.httpRequest = httpRequest;
    }

    /**
     * Each constant carries the configuration string that fromValue compares against, exactly and
     * case-sensitively.
     */
    public enum AccessMethodType {
        SUB_DOMAIN("subDomain"),
        SUB_DOMAIN_WITH_SEPARATOR("subDomainWithSeparator"),
        PATH("path"),
        PORT_PER_REPO("portPerRepo");

        @Getter
        private final String value;

        AccessMethodType(String value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown or null value, since equals(null) is false; both builders
         * handle that through their case null branches.
         */
        public static @Nullable AccessMethodType fromValue(String value) {
            for (AccessMethodType type : AccessMethodType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * For login only the registry host matters: path and port-per-repo log in at the bare domain,
     * while sub-domain styles keep the placeholder, e.g. example.jfrog.io with separator style
     * gives example-<REPOSITORY>.jfrog.io.
     */
    public String buildLoginUrlByAccessMethod() {
        String domain = getDomainWithoutScheme();
        AccessMethodType accessMethodType = determineAccessMethodType(domain);

        // The case null label, Java 21 pattern matching for switch, is what keeps a null access
        // method from throwing NullPointerException here.
        return switch (accessMethodType) {
            case null -> {
                log.warn("Unknown access method type, falling back to base domain for login URL.");
                yield domain;
            }
            case SUB_DOMAIN -> buildSubDomainUrl(domain);
            case SUB_DOMAIN_WITH_SEPARATOR -> buildSubDomainWithSeparatorUrl(domain);
            case PATH, PORT_PER_REPO -> domain;
        };
    }

    /**
     * Path style appends /<REPOSITORY>, sub-domain styles put the placeholder into the host, and
     * port-per-repo uses the repository's configured port.
     */
    public String buildUrlByAccessMethod(String repoKey) {
        String domain = getDomainWithoutScheme();
        AccessMethodType accessMethodType = determineAccessMethodType(domain);

        return switch (accessMethodType) {
            case null -> {
                log.warn("Unknown access method type, falling back to 'path' style URL.");
                yield String.format("%s/<REPOSITORY>", domain);
            }
            case SUB_DOMAIN -> buildSubDomainUrl(domain);
            case PORT_PER_REPO -> {
                // A port of zero or less means none is configured and gives path style, e.g.
                // example.com/<REPOSITORY>; otherwise the result is
                // URIUtils.getUrlWithoutPort(domain) followed by a colon and the port.
                int port = getReverseProxyPort(repoKey);
                if (port <= 0) {
                    log.warn("Port for repository '{}' is not configured, using default 'path' style URL.", repoKey);
                    yield String.format("%s/<REPOSITORY>", domain);
                }
                yield String.format("%s:%d", URIUtils.getUrlWithoutPort(domain), port);
            }
            case PATH -> String.format("%s/<REPOSITORY>", domain);
            case SUB_DOMAIN_WITH_SEPARATOR -> buildSubDomainWithSeparatorUrl(domain);
        };
    }

    /**
     * repoKey-before-domain style, e.g. example.com gives <REPOSITORY>.example.com.
     */
    private String buildSubDomainUrl(String domain) {
        return String.format("<REPOSITORY>.%s", domain);
    }

    private String buildSubDomainWithSeparatorUrl(String domain) {
        // Inserts the repository after the first domain label:
        // example.jfrog.io -> example-<REPOSITORY>.jfrog.io
        String subDomainPart1 = StringUtils.substringBefore(domain, ".");
        // With no dot in the domain, substringBefore returns it whole and substringAfter returns
        // an empty string, so localhost gives localhost-<REPOSITORY>. with a trailing dot.
        String remainingDomain = StringUtils.substringAfter(domain, ".");
        return String.format("%s-<REPOSITORY>.%s", subDomainPart1, remainingDomain);
    }

    /**
     * Determines the access method type based on the SaaS status and configuration.
     * For Cloud, sub-domain, sub-domain with separator, or path access method can be used;
     * for Self-Hosted, the access method is determined by the configuration.
     *
     * @param domain the domain URL
     * @return the determined AccessMethodType
     */
    private AccessMethodType determineAccessMethodType(String domain) {
        // On SaaS the configured access method type is never read, and skipDockerDns takes
        // precedence over the domain check.
        if (isSaaS()) {
            // For Cloud, sub-domain, sub-domain with separator, or path access method can be used.
            // Sub-domain with separator is used only for *.jfrog.io default domain.
            if (isSkipDockerDns()) {
                return AccessMethodType.PATH; // skipDockerDns=true → path
            }
            if (isDefaultTopLevelDomain(domain)) {
                return AccessMethodType.SUB_DOMAIN_WITH_SEPARATOR; // skipDockerDns=false and default *.jfrog.io domain → subDomain-repoKey
            }
            return AccessMethodType.SUB_DOMAIN; // skipDockerDns=false and custom domain → repoKey.subDomain
        } else {
            // For Self-Hosted, the access method is determined by the configuration
            return AccessMethodType.fromValue(getDockerAccessMethodType());
        }
    }

    /**
     * The context URL is resolved from the stored request, so the result can differ between
     * requests.
     */
    public String getDomainWithoutScheme() {
        String url = packageHandlerService.configService().getPlatformContextUrl(httpRequest);
        return URIUtils.getUrlWithoutScheme(url);
    }

    private String getDockerAccessMethodType() {
        return packageHandlerService.configService().getDockerAccessMethodType();
    }

    /**
     * buildUrlByAccessMethod treats results of zero or less as no port configured.
     */
    private int getReverseProxyPort(String repoKey) {
        return packageHandlerService.configService().getRepoPort(repoKey);
    }

    private boolean isSaaS() {
        return packageHandlerService.configService().isSaaS();
    }

    /**
     * The suffix check is case-sensitive and does not allow a port, so EXAMPLE.JFROG.IO or
     * example.jfrog.io:443 does not match and gets SUB_DOMAIN instead.
     */
    private boolean isDefaultTopLevelDomain(String url) {
        return Strings.CS.endsWith(url, ".jfrog.io");
    }

    private boolean isSkipDockerDns() {
        return packageHandlerService.configService().isSkipDockerDns();
    }
}
