/*
 * Static helpers that classify and normalise Go module versions and module paths, passing
 * major-version parsing to the inherited GoVersionUtils through a LogWrapper around this class's
 * logger. The regex constants sort version strings into releases, pre-releases and
 * pseudo-versions. getLatestVersion keeps only the highest non-empty tier and compares the rest as
 * semantic versions. parseVersionsString reads a newline-separated "version timestamp" listing
 * into a sorted map, and processVersionsMap joins GoVersion strings with newlines. The path
 * helpers add a "/vN" suffix, a "+incompatible" marker or a sub-module prefix, depending on the
 * major version.
 */
package com.jalrenor.ph.go.utils;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jalrenor.ph.go.model.GoVersion;
import com.jalrenor.ph.go.utils.archive.LogWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.extractor.go.extractor.GoVersionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class GoVersionUtilities extends GoVersionUtils {

  /**
   * Also matches plain releases such as v1.2.3, so callers test the release regex first;
   * "v1.2.3-beta.1" and "v2.0.0+incompatible" match here.
   */
  public static final String GO_VALID_VERSION_PRE_RELEASE_REGEX = "^v\\d+\\.\\d+\\.\\d+(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?(\\+incompatible)?$";
  public static final String GO_VALID_VERSION_RELEASE_REGEX = "^v\\d+\\.\\d+\\.\\d+$";
  /**
   * Only the vMAJOR.MINOR.PATCH prefix is checked, so any suffix such as "v1.2.3abc" is accepted.
   */
  public static final String GO_LATEST_VALID_VERSION_REGEX = "^v\\d+\\.\\d+\\.\\d+.*";

  /**
   * Matches paths ending in "/v" plus digits, e.g. "github.com/a/b/v3".
   */
  public static final Pattern COMPATIBLE_PATTERN = Pattern.compile("(?:.*)\\/v\\d+$");

  private final Logger log = LoggerFactory.getLogger(GoVersionUtilities.class);
  private final LogWrapper logWrapper = new LogWrapper(log);

  private static final String GITHUB = "github.com";
  private static final String GOPKGIN = "gopkg.in";
  /**
   * Needs at least two slashes after any prefix: "github.com/owner/repo" matches,
   * "github.com/owner" does not.
   */
  private static final Pattern GITHUB_PATTERN = Pattern.compile("(?:[^\\/]*)\\/(?:[^\\/]*)\\/(?:[^\\/]*)(?:.*)");
  private static final Pattern GOPKGIN_PATTERN = Pattern.compile("(?:gopkg.in\\/(?:.*))");
  /**
   * Any path with at least one slash matches.
   */
  private static final Pattern GENERIC_PATTERN = Pattern.compile("(?:[^\\/]*)\\/(?:[^\\/]*)(?:.*)");

  private static final String VERSION_SUBMODULE_REGEX = "v\\d+";

  /**
   * Matches Go pseudo-versions
   */
  public static final Pattern GO_PSEUDO_VERSION_REGEX =
      Pattern.compile("^v[0-9]+\\.(0\\.0-|\\d+\\.\\d+-([^+]*\\.)?0\\.)\\d{14}-[A-Za-z0-9]+(\\+[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?$");

  @NotNull
  public static String getCorrectModuleVersionWithSubModule(String projectName, @NotNull String version) {
    // The sub-module is prefixed unless it is empty or a bare major-version element such as "v2":
    // a sub-module "tools" with v1.0.0 gives "tools/v1.0.0".
    String subModule = getSubModule(projectName);
    if (!StringUtils.isEmpty(subModule) && !subModule.matches(VERSION_SUBMODULE_REGEX)) {
      return subModule + "/" + version;
    }
    return version;
  }

  /**
   * With major version 3 and incompatible set, project github.com/x/y and version v3.1.0 give
   * "v3.1.0+incompatible"; a project ending in "v3", or a version that already has the suffix, is
   * returned unchanged.
   */
  public static String getCorrectModuleVersion(String projectName, String version, boolean incompatible) {
    int majorVersion = GoVersionUtilities.getMajorVersion(version);
    //According to the following exp: github.com/hashicorp/vault v1.5.4+incompatible
    if (majorVersion >= 2 && incompatible) {
      // if neither contains v2 prefix or unless the version ends with '+incompatible'
      if (!projectName.endsWith("v" + majorVersion) && !version.endsWith("+incompatible")) {
        return version + "+incompatible";
      }
    }
    return version;
  }

  public static int getMajorVersion(String version) {
    return GoVersionUtils.getMajorVersion(version, logWrapper);
  }

  public static boolean isMajorVersion2Plus(String version) {
    int majorVersion = getMajorVersion(version);
    return (majorVersion >= 2);
  }

  public static int getMajorProjectVersion(String project) {
    return GoVersionUtils.getMajorProjectVersion(project, logWrapper);
  }

  public static int getGoPkgInMajorProjectVersion(String project) {
    if (!StringUtils.isEmpty(project)) {
      project = project.toLowerCase();
      //Checking if the project path ends with a major version
      if (project.matches("^.*.v\\d")) {
        //Retrieve major and return
        String major = project.substring(project.lastIndexOf(".v") + 2);
        try {
          return Integer.parseInt(major);
        } catch (NumberFormatException e) {
          log.error("Failed to parse major version of {}, {}", project, e);
        }
      }
    }
    // Null, empty and unsuffixed paths count as major version 1.
    return 1;
  }

  public static boolean isCompatibleGoModuleNaming(String projectName, String version) {
    return GoVersionUtils.isCompatibleGoModuleNaming(projectName, version, logWrapper);
  }


  public static String getProjectNameForV2Module(String projectName, String version) {
    int majorVersion = getMajorVersion(version);
    // Versions below v2 and null projects are returned as given.
    if (projectName != null && majorVersion >= 2) {
      Matcher matcher = COMPATIBLE_PATTERN.matcher(projectName);
      if (matcher.matches()) {
        // The pattern guarantees a "/v" exists, so an existing suffix is cut off:
        // "github.com/a/b/v2" with v3.0.0 becomes "github.com/a/b/v3".
        projectName = projectName.substring(0, projectName.lastIndexOf("/v"));
      }
      if (!projectName.endsWith("/v" + majorVersion)) {
        return projectName + "/v" + majorVersion;
      }
    }
    return projectName;
  }

  /**
   * @param projectName the name of the project to check (github.com/jfrog/jfrog-client-go)
   * @return true if the projectName are valid or else false
   */
  public static boolean isLegalProjectName(String projectName) {
    if (StringUtils.isBlank(projectName)) {
      return false;
    }

    // Lowercased first so that "GitHub.com/..." still takes the GitHub rule.
    projectName = projectName.toLowerCase();
    if (projectName.startsWith(GITHUB)) {
      Matcher matcher = GITHUB_PATTERN.matcher(projectName);
      return matcher.matches();
    }
    if (projectName.startsWith(GOPKGIN)) {
      Matcher matcher = GOPKGIN_PATTERN.matcher(projectName);
      return matcher.matches();
    }

    Matcher matcher = GENERIC_PATTERN.matcher(projectName);
    return matcher.matches();
  }

  @NonNull
  public static String processVersionsMap(List<GoVersion> versions) {
    // Map into string with new-line as delimiter
    if (versions == null || versions.isEmpty()) {
      return "";
    }
    // Joins with "\n" and adds no trailing newline: two versions give "a\nb".
    return versions
        .stream()
        .map(GoVersion::toString)
        .reduce((a, b) -> a + "\n" + b)
        .orElse("");
  }

  /**
   * Transforms version name into short version
   * Assuming it is a long SHA-1
   * If non-SHA-1 just use as is
   * @param name version name to transform
   * @return short version
   */
  public static String shortenSha(String name) {
    // SHA-1 is hex
    if (!name.matches("[0-9a-fA-F]+")) {
      return name;
    }

    // Only strings of exactly 40 hex characters are cut to their first 12; a 12-character hex name
    // is returned unchanged, and a null name throws at matches().
    if ( name.length() != 40) {
      return name;
    }

    return name.substring(0, 12);
  }

  @Nullable
  public static Version getLatestVersion(List<GoVersion> versions) {
    // An empty list yields null; a null list throws here.
    if (versions.isEmpty()) {
      return null;
    }

    List<GoVersion> finalCandidates = getFinalCandidatesForLatest(versions);

    try {
      // Each candidate loses its first character and any text after the first space, is parsed by
      // Version.valueOf and compared including build metadata, so "v2.0.0+incompatible" parses as
      // 2.0.0 with build "incompatible"; one unparseable candidate makes the whole result null via
      // the catch.
      return finalCandidates.stream()
          .map(version -> trimVersion(version, false))
          .map(Version::valueOf)
          .max(Version::compareWithBuildsTo)
          .orElse(null);
    } catch (Exception e) {
      log.warn("unable to retrieve latest version because of the following: {}", e.getMessage());
      log.debug("", e);
      return null;
    }
  }

  @NotNull
  private static String trimVersion(GoVersion version, boolean includePrefix) {
    String versionName = version.name;
    int spaceIndex = versionName.indexOf(' ');
    int startFromIndex = includePrefix? 0 : 1;
    return spaceIndex > 0 ? versionName.substring(startFromIndex, spaceIndex) : versionName.substring(startFromIndex);
  }

  /**
   * Returns only the first non-empty tier, so for [v1.0.0, v2.0.0-rc1] only v1.0.0 is a candidate
   * even though the rc is higher; strings matching neither regex join the pseudo-version tier.
   */
  private static List<GoVersion> getFinalCandidatesForLatest(List<GoVersion> versionCandidates) {
    // Three tiers preference
    List<GoVersion> releases = Lists.newArrayList();
    List<GoVersion> preReleases = Lists.newArrayList();
    List<GoVersion> pseudoReleases = Lists.newArrayList();

    versionCandidates.forEach(version -> {
      String versionTrimmed = trimVersion(version, true);
      if (versionTrimmed.matches(GO_VALID_VERSION_RELEASE_REGEX)) {
        releases.add(version);
      } else if (versionTrimmed.matches(GO_VALID_VERSION_PRE_RELEASE_REGEX) && !isPseudoVersion(versionTrimmed)) {
        preReleases.add(version);
      } else {
        pseudoReleases.add(version);
      }
    });

    if (!releases.isEmpty()) {
      return releases;
    }

    if (!preReleases.isEmpty()) {
      return preReleases;
    }

    return pseudoReleases;
  }

  public static boolean isVersionValidRelease(boolean supportLatest, String version) {
    // With supportLatest off, every value, including null, is accepted.
    if (!supportLatest) {
      return true;
    }

    if (Strings.isNullOrEmpty(version)) {
      return false;
    }
    // Removes ".zip" wherever it appears, so "v1.2.3.zip" is checked as "v1.2.3".
    version = version.replace(".zip", "");
    return isKnownVersion(version);
  }

  private static boolean isKnownVersion(String version) {
    if (Strings.isNullOrEmpty(version)) {
      return false;
    }
    // Known means it starts with vMAJOR.MINOR.PATCH and is not a pseudo-version.
    return isVersionValidForLatest(version) && !isPseudoVersion(version);
  }

  @Nullable
  public static Map<String, String> parseVersionsString(String versionCandidates) {
    // Null or empty input gives null, while input with no valid lines gives an empty map.
    if (Strings.isNullOrEmpty(versionCandidates)) {
      return null;
    }
    // Splits on LF or CRLF, then on single spaces; a line with more than two fields, such as one
    // with a double space, is dropped.
    String[] lines = versionCandidates.split("\\r?\\n");
    // TreeMap orders keys as strings, so "v1.10.0" comes before "v1.2.0": e.g. "v1.0.0 t1\nv1.0.0
    // t2\nbad" yields {v1.0.0=t1}.
    TreeMap<String, String> metadata = Maps.newTreeMap();
    Arrays.stream(lines)
        .map(line -> line.split(" "))
        .filter(array -> array.length == 2 || array.length == 1)
        .forEach(pair -> {
          String version = pair[0];
          String timestamp = pair.length == 2 ? pair[1] : "";
          // Skip invalid versions; for a duplicate version the first entry is kept, the map keeps a deterministic order
          if (isVersionValidForLatest(version)) {
            log.debug("Adding version {} with timestamp {}", version, timestamp);
            metadata.putIfAbsent(version, timestamp);
            return;
          }
        });
    return metadata;
  }

  // Accepts any version starting with vMAJOR.MINOR.PATCH, including incompatible and pseudo versions
  private static boolean isVersionValidForLatest(String version) {
    if (Strings.isNullOrEmpty(version)) {
      return false;
    }
    try {
      return version.matches(GO_LATEST_VALID_VERSION_REGEX);
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isPseudoVersion(String version) {
    // The hyphen count is a quick check before the regex; a pseudo-version has the form "v0.0.0-"
    // plus 14 digits, "-", and a revision, which always holds at least two hyphens.
    return StringUtils.countMatches(version, '-') >= 2
        && GO_PSEUDO_VERSION_REGEX.matcher(version).matches();
  }
}
