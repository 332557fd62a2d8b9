// Stand-in for the maker's Go build-library version helpers (module paths and semantic import versions).
package org.jfrog.build.extractor.go.extractor;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.util.Log;

public class GoVersionUtils {
    private static final Pattern MAJOR_VERSION = Pattern.compile("^v(\\d+)(?:[.+-].*)?$");
    private static final Pattern MAJOR_PROJECT_SUFFIX = Pattern.compile("^.*/v(\\d+)$");
    private static final String INCOMPATIBLE = "+incompatible";

    protected GoVersionUtils() {
    }

    /**
     * The major of a Go version ("v2.0.0+incompatible" gives 2); 0 when the version has no vN.Y.Z form.
     */
    public static int getMajorVersion(String version, Log log) {
        Matcher matcher = version == null ? null : MAJOR_VERSION.matcher(version);
        if (matcher == null || !matcher.matches()) {
            log.debug("Failed to parse the major version of '" + version + "'");
            return 0;
        }
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * N when the module path ends with /vN, otherwise 1.
     */
    public static int getMajorProjectVersion(String project, Log log) {
        Matcher matcher = project == null ? null : MAJOR_PROJECT_SUFFIX.matcher(project);
        if (matcher == null || !matcher.matches()) {
            return 1;
        }
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * True when the module path carries the version's major as required by Go: no /vN suffix for v0/v1,
     * a /vN suffix equal to the major for v2+; never for +incompatible versions.
     */
    public static boolean isCompatibleGoModuleNaming(String projectName, String version, Log log) {
        if (version == null || version.endsWith(INCOMPATIBLE)) {
            return false;
        }
        int major = getMajorVersion(version, log);
        boolean hasSuffix = projectName != null && MAJOR_PROJECT_SUFFIX.matcher(projectName).matches();
        if (major <= 1) {
            return !hasSuffix;
        }
        return hasSuffix && getMajorProjectVersion(projectName, log) == major;
    }

    /**
     * The path segments after host/owner/repo ("github.com/a/b/sub/x" gives "sub/x"), or "".
     */
    public static String getSubModule(String projectName) {
        if (StringUtils.isBlank(projectName)) {
            return "";
        }
        String[] parts = StringUtils.split(projectName, '/');
        return parts.length <= 3 ? "" : String.join("/", Arrays.copyOfRange(parts, 3, parts.length));
    }

    /**
     * The version without a "+incompatible" suffix, i.e. the git tag.
     */
    public static String getCleanVersion(String version) {
        return StringUtils.removeEnd(version, INCOMPATIBLE);
    }
}
