/*
 * Uploads the request body to the given repository path, passing the SHA-1 and MD5 header values
 * and a set of attributes to the upload service. Attributes come from headers named with the
 * GO_EXTRA_PROPERTIES prefix and a dash, whose Base64-decoded values are split on commas, plus the
 * matrix parameters of the request URI. Exceptions raised while opening the stream or uploading
 * are logged at debug level and answered with the generic deploy error response.
 */
package com.jalrenor.ph.go.command.local;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.go.utils.GoResponseUtil;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.URIUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

/**
 * This class implements the steps for uploading a single Go module file to a local repository.
 * Extra properties are taken from Base64 encoded request headers and from the matrix parameters of the request URI.
 */
@Slf4j
public class LocalPublishGoArchiveCommand {
    public static final String CHECKSUM_SHA_1 = "X-Checksum-Sha1";
    public static final String CHECKSUM_MD_5 = "X-Checksum-Md5";
    public static final String GO_EXTRA_PROPERTIES = "x-artifactory-property";
    private final PackageHandlerUploadService uploadService;

    public LocalPublishGoArchiveCommand(PackageHandlerUploadService uploadService) {
        this.uploadService = uploadService;
    }

    public Response putOrUpdateArchive(String repoKey, String path, HttpServletRequest httpRequest) {
        log.info("Deploying go package '{}' into repo '{}'", path, repoKey);
        String sha1 = httpRequest.getHeader(CHECKSUM_SHA_1);
        String md5 = httpRequest.getHeader(CHECKSUM_MD_5);
        SetMultimap<String, String> attributes = getExtraProperties(httpRequest);

        // The stream is closed once upload returns, so the upload service has to read the content
        // within that call.
        try (InputStream content = httpRequest.getInputStream()) {
            PackageUploadContext uploadContext = new PackageUploadContextImpl(repoKey, path)
                    .setContent(content)
                    .setSha1(sha1)
                    .setMd5(md5)
                    .setAttributes(attributes);
            return uploadService.upload(uploadContext);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            return GoResponseUtil.deployErrorResponse();
        }
    }

    private SetMultimap<String, String> getExtraProperties(HttpServletRequest httpRequest) {
        SetMultimap<String, String> propMap = LinkedHashMultimap.create();
        Enumeration<String> names = httpRequest.getHeaderNames();
        // Names are lower-cased before matching, so the prefix matches whatever casing the client
        // used; group 1 is the rest of the name, e.g. the prefix followed by -go.name gives the
        // property go.name.
        String pattern = GO_EXTRA_PROPERTIES + "-(.+)";
        Pattern compile = Pattern.compile(pattern);
        // The servlet API lets getHeaderNames return null, and that case simply yields no header
        // properties.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement().toLowerCase();
            Matcher propertyNameMatcher = compile.matcher(name);
            if (propertyNameMatcher.matches()) {
                // Decoding uses the platform default charset, and the text is split on commas, so
                // a decoded value a,b stores the two values a and b under one name; the set
                // multimap drops duplicates and keeps insertion order.
                String values = new String(Base64.getDecoder().decode(httpRequest.getHeader(name)));
                List<String> propValues = Arrays.asList(values.split(","));
                String propName = propertyNameMatcher.group(1);
                propMap.putAll(propName, propValues);
            }
        }
        // Matrix parameters are added after the headers and add to, rather than replace, header
        // values under the same name.
        propMap.putAll(URIUtils.getMatrixParamProperties(httpRequest.getRequestURI()));
        return propMap;
    }
}
