/*
 * Shared Go module helpers, made static by Lombok's @UtilityClass. normalizeName decodes module
 * names by turning each '!'-prefixed character to upper case, and encodeName does the reverse;
 * decoded names feed storage paths of the form name/@v/version plus extension and the go.name and
 * go.version property maps. Other helpers read the module name from go.mod text, pull string
 * content out of JAX-RS responses, close responses, and decode a base64 go.mod carried in a JSON
 * HTTP body.
 */
package com.jalrenor.ph.go.utils;

import com.google.common.base.Strings;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.go.model.GoFileType;
import com.jalrenor.ph.go.model.GoModuleMetadata;
import com.jalrenor.ph.go.model.GoVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.jfrog.common.JsonUtils;

@Slf4j
@UtilityClass
public class GoUtils {

    /**
     * Property keys written by the map builders below; the lowercase key is added only by
     * generatePropertiesMap, not by the search map.
     */
    public final static String PROP_NAME = "go.name";
    public final static String PROP_VERSION = "go.version";

    public final static String PROP_LOWERCASE_NAME = "package.lowercase";

    /**
     * Path suffixes that GoSpecification.isExpirable checks to treat version lists and latest
     * files as expirable metadata.
     */
    public static final String GO_VERSION_LIST = ".versionList";
    public static final String GO_LATEST = ".latest";

    public static final String GO_INCOMPATIBLE_VERSION_SUFFIX = "+incompatible";

    /**
     * Inserted by buildUploadPath between the module name and the version.
     */
    public static final String GO_VERSION_PATH_PREFIX = "/@v/";
    public static final String GO_VERSION_LATEST_PREFIX = "@latest";
    public static final String GOSUMDB_PREFIX = "sumdb/sum.golang.org/";
    private final static String MODULE = "module";

    public boolean isGoFile(String fileName) {
        return fileName.endsWith(GoFileType.ZIP.toString());
    }

    public boolean isModFile(String fileName){
        return fileName.endsWith(GoFileType.MOD.toString());
    }

    /**
     * The name is null when the text has no module line; the dependency list is a new empty list,
     * as the mod text is read only for its name.
     */
    public GoModuleMetadata extractInfoFromModFile(String modFile, String version) {
        String packageName = getProjectNameFromMod(modFile);
        List<String> dependencies = Lists.newArrayList();
        return new GoModuleMetadata(packageName, version, dependencies);
    }

    public String getFormattedDate(long lastModified) {
        // A new formatter per call keeps it out of shared state, since SimpleDateFormat is not
        // thread-safe; with the UTC zone the literal Z suffix matches the printed time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(lastModified));
    }

    public SetMultimap<String, String> generateSearchPropertyMap(String projectPath, String version) {
        String normalizeProjectName = normalizeName(projectPath);
        SetMultimap<String, String> searchProperties = LinkedHashMultimap.create();
        searchProperties.put(PROP_NAME, normalizeProjectName);
        searchProperties.put(PROP_VERSION, version);
        return searchProperties;
    }

    /**
     * Same as the search map plus the lowercased decoded name, e.g. "github.com/!foo/bar" gives
     * go.name "github.com/Foo/bar" and package.lowercase "github.com/foo/bar"; the version is
     * stored as given.
     */
    public SetMultimap<String, String> generatePropertiesMap(String projectPath, String version) {
        SetMultimap<String, String> searchProperties = LinkedHashMultimap.create();
        String normalizeProjectName = normalizeName(projectPath);
        searchProperties.put(PROP_NAME, normalizeProjectName);
        searchProperties.put(PROP_VERSION, version);
        searchProperties.put(PROP_LOWERCASE_NAME, normalizeProjectName.toLowerCase());
        return searchProperties;
    }

    public static String getNormalizedName(String gitProvider, String  projectName) {
        // With an empty project name only the provider is decoded; otherwise the provider is kept
        // as is and only the project part is decoded, e.g. ("github.com", "!my/repo") gives
        // "github.com/My/repo".
        return Strings.isNullOrEmpty(projectName)
                ? normalizeName(gitProvider)
                : gitProvider + "/" + normalizeName(projectName);
    }

    public String buildUploadPath(String gitProvider, String projectName, String version, String fileExtension) {
        return buildUploadPath(getNormalizedName(gitProvider, projectName), version, fileExtension);
    }

    public String buildUploadPath(String normalizedProjectName, String version, String fileExtension) {
        // The name is used as given while the version is decoded, e.g. ("github.com/Foo/bar",
        // "v1.0.0", ".mod") gives "github.com/Foo/bar/@v/v1.0.0.mod".
        return normalizedProjectName +
                GO_VERSION_PATH_PREFIX +
                normalizeName(version) +
                fileExtension;
    }

    private String getProjectNameFromMod(String modFile) {
        if (modFile != null) {
            List<String> modFileLines = getLines(modFile);
            for (String line : modFileLines) {
                // Only a line whose first whitespace token is exactly "module" counts; an indented
                // line splits with an empty first token and is skipped, and quotes are removed
                // first, so module "example.com/!foo" yields "example.com/Foo".
                if (line.contains(MODULE)) {
                    line = line.replace("\"", "");
                    String[] lineParts = line.split("\\s+");
                    if (lineParts.length >= 2 && lineParts[0].equals(MODULE)) {
                        return normalizeName(lineParts[1]);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Decodes a Go project name: a '!' followed by a character turns that character to upper case.
     * Two '!' in a row are rejected.
     */
    @Nonnull
    public String normalizeName(String element) {
        log.trace("Normalizing Go project name: {}", element);
        // Null and empty input both give an empty string rather than an exception.
        if (StringUtils.isEmpty(element)) return "";
        StringBuilder sb = new StringBuilder();
        boolean toUpper = false; // Use a boolean variable to transform to upper case.

        for (int i = 0; i < element.length(); i++) {
            char c = element.charAt(i);
            // A '!' is not copied; it only flags the next character, e.g. "github.com/!foo"
            // becomes "github.com/Foo".
            if ('!' == c) { // Start transforming to upper case
                // A second '!' while the flag is still set means "!!", which this encoding does
                // not allow, e.g. "a!!b" throws.
                if (toUpper) { // Break on two ! ! in a row
                    throw new IllegalArgumentException("Invalid project name, contains more than at least two '!' in a row, " + element);
                }
                toUpper = true;
                continue;
            } else if (toUpper) { // Transforming to upper case
                toUpper = false;
                c = Character.toUpperCase(c);
            }
            sb.append(c);
        }
        String normalizedName = sb.toString();
        log.trace("Go project normalized name: {}", normalizedName);
        return normalizedName;
    }

    /**
     * Encodes a Go project name: each upper case letter becomes '!' and its lower case form, e.g. Example.com -> !example.com
     */
    @Nonnull
    public String encodeName(String element) {
        log.trace("Encoding Go project name: {}", element);
        if (StringUtils.isEmpty(element)) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < element.length(); i++) {
            char c = element.charAt(i);
            // An uppercase letter becomes '!' plus its lowercase form, e.g. "GitHub.com" gives
            // "!git!hub.com", which normalizeName turns back into "GitHub.com".
            if (c == Character.toUpperCase(c) && Character.isAlphabetic(c)) {
                sb.append("!");
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        String encodedName = sb.toString();
        log.trace("Go project encoded name: {}", encodedName);
        return encodedName;
    }

    private List<String> getLines(String modFile) {
        // Splitting on runs of CR and LF handles both line endings and drops blank lines between
        // entries.
        String[] modLines = modFile.split("[\\r\\n]+");
        return Arrays.stream(modLines).collect(Collectors.toList());
    }

    /**
     * Extract the value/content from Response of internal Go request.
     *
     * @param response generated by internal Go request
     * @return the content as {@link String}
     */
    public String getContentOfInternalGoRequest(Response response) {
        // Stays empty when the response is not a 200 with an entity, when the entity type is none
        // of those below, or when reading fails.
        String content = "";
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof String) {
                content = (String) response.getEntity();
            }
            else if (entity instanceof StreamingOutput) {
                // The streaming entity is written into a memory buffer and decoded as UTF-8.
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    ((StreamingOutput) entity).write(output);
                    content = output.toString(StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("Unable to read internal go response: {}", e.getMessage());
                    log.debug("Unable to read internal go response", e);
                }
            }
            else if (entity instanceof GoVersion) {
                // A GoVersion entity is serialized to its JSON text.
                content = JsonUtils.getInstance().writeValueAsString(entity);
            }
            else if (entity instanceof ByteArrayInputStream){
                try {
                    // Reading drains the stream, so the entity cannot be read again after this
                    // call.
                    content = IOUtils.toString((ByteArrayInputStream) entity, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("Unable to read internal go response: {}", e.getMessage());
                    log.debug("Unable to read internal go response", e);
                }
            }
        }
        else {
            log.debug("Response from repo is empty");
        }
        return content;
    }

    public boolean responseNotEmpty (Response response) {
        // Only status 200 counts; any other code, including other 2xx codes, is treated as an
        // empty response.
        return response != null && response.hasEntity() && response.getStatus() == Response.Status.OK.getStatusCode();
    }

    /**
     * Check if the content is a go.mod file of the given module.
     *
     * @param modFileContent A go.mod file content
     * @param regex          A search string according to regex pattern
     * @return Return true if search was successful
     */
    public boolean isModFileOfGivenModule(String modFileContent, String regex) {
        String projectName = getProjectNameFromMod(modFileContent);
        // The decoded module name is matched with find(), so an unanchored regex such as "foo"
        // also matches "example.com/foo/bar"; an invalid regex throws PatternSyntaxException.
        return StringUtils.isNotBlank(projectName) && Pattern.compile(regex).matcher(projectName).find();
    }

    public void consumeModResponse(@NotNull Response response) {
        try {
            Object entity = response.getEntity();
            // A closeable entity such as a stream is closed directly; otherwise the whole response
            // is closed. Failures are logged and not rethrown.
            if (entity instanceof Closeable) {
                ((Closeable) entity).close();
            } else {
                response.close();
            }
        } catch (Exception e) {
            log.error("Could not consume original mod response ", e);
        }
    }

    public static String getModFileContent(CloseableHttpResponse closeableHttpResponse) throws IOException {
        // The body is read in the platform default charset and parsed as a JSON map whose
        // "content" field holds the base64 go.mod.
        final Map<String, String> content = JsonUtils.getInstance()
                .readValue(IOUtils.toString(closeableHttpResponse.getEntity().getContent(), Charset.defaultCharset()), Map.class);
        final Object encodedContent = content.get("content");
        if (encodedContent != null) {
            // Line separators are removed first because the basic Base64 decoder rejects them; the
            // decoded bytes become text in the platform default charset, and a missing field gives
            // an empty string.
            return new String(Base64.getDecoder().decode(encodedContent.toString().replace(System.lineSeparator(), "")));
        }
        return "";
    }
}
