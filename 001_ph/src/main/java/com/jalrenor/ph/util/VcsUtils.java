/*
 * Checks VCS request parts by rejecting null and any value that parses as a URI with a scheme.
 * Each part is checked alone, and also in the slash-joined forms that a composed path would
 * contain. validateVcsApiParameters runs these checks first and then validateUserOrg.
 * validateUserOrg demands a single non-blank segment with no whitespace, no slash or backslash,
 * and no percent-encoded slash or backslash in either letter case.
 */
package com.jalrenor.ph.util;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;

import javax.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@UtilityClass
@Slf4j
public class VcsUtils {

    public static void validateVcsParameters(String param1, String param2, String param3) throws PackageException {
      validateVcsParameter(param1);
      validateVcsParameter(param2);
      validateVcsParameter(param3);
      validateVcsParameter(String.join("/", param1, param2));
      validateVcsParameter(String.join("/", param2, param3));
      validateVcsParameter(String.join("/", param1, param2, param3));
    }

    public static void validateVcsApiParameters(String userOrg, String repo, String ref) throws PackageException {
        validateVcsParameters(userOrg, repo, ref);
        // Runs after the generic checks, so a null userOrg fails with the null-parameter message
        // before isBlank is reached.
        validateUserOrg(userOrg);
    }

    public static void validateUserOrg(String userOrg) throws PackageBadRequestException {
        // Example: "acme%2Frepo" is rejected by the case-insensitive "%2f" check even though it
        // contains no literal slash.
        if (StringUtils.isBlank(userOrg) ||
                StringUtils.containsWhitespace(userOrg) ||
                userOrg.indexOf('/') >= 0 ||
                userOrg.indexOf('\\') >= 0 ||
                Strings.CI.contains(userOrg, "%2f") ||
                Strings.CI.contains(userOrg, "%5c")) {
            throw new PackageBadRequestException("Invalid userOrg: expected a single VCS organization identifier.");
        }
    }

    private void validateVcsParameter(String param) throws PackageException {
        if (param == null) {
            throw new PackageBadRequestException("Invalid Parameter: null", "VCS parameter must not be null");
        }

        try {
            URI uri = new URI(param);
            // "git:repo" has the scheme "git" and is rejected, while "owner/repo" has no scheme
            // and passes.
            if (uri.getScheme() != null) {
                throw new PackageException(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid Parameter: " + param, "VCS parameter must not be URL: " + param);
            }
        } catch (URISyntaxException e) {
            log.debug("Unable to check if VCS parameter contains URL: {}", param, e);
            // Not a valid URI, so it is accepted.
        }

    }
}
