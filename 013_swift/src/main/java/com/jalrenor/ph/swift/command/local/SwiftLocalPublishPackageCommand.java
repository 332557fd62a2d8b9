/*
 * Publishes a Swift package release into a local repository from a multipart upload.
 * publishPackage builds the release folder path and the source-archive path from scope, package
 * name and version. It answers 409 when that release folder already exists, and otherwise passes
 * the archive path to uploadPackage. uploadPackage takes the archive stream from the
 * "source-archive" form field. It may also attach the "metadata" field, compacted, as the
 * swift.release.metadata attribute, then hands the context to the upload service and returns that
 * service's status and entity.
 */
package com.jalrenor.ph.swift.command.local;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageUploadContextImpl;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

@Slf4j
public class SwiftLocalPublishPackageCommand extends SwiftBaseCommand {
    /**
     * Taken once from the handler service at construction and used for every publish through this
     * command.
     */
    private final PackageHandlerUploadService uploadService;

    public SwiftLocalPublishPackageCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
        this.uploadService = packageHandlerService.uploadService();
    }

    public Response publishPackage(SwiftInfo swiftInfo) throws PackageException {
        String releasesPath = SwiftUtils.getReleaseFolderLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        String archivePath = SwiftUtils.getSourceArchiveLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());

        // Duplicates are detected on the release folder rather than the archive path, and this
        // happens before any form field is read, so a repeated scope, name and version gets 409
        // even if the form is incomplete.
        if (repositoryService.exists(swiftInfo.repoKey(), releasesPath)) {
            return SwiftResponseUtils.createProblemResponse(409, "Release found",
                    "A release with version " + swiftInfo.version() + " for package " + swiftInfo.scope() + "."
                    + swiftInfo.packageName() + " already exists");
        }

        return uploadPackage(swiftInfo, archivePath);
    }

    private Response uploadPackage(SwiftInfo swiftInfo, String archivePath) throws PackageException {
        // The archive field is mandatory: without it the request ends with 400 and nothing is
        // uploaded.
        FormDataBodyPart packagesBodyPart = swiftInfo.formDataMultiPart().getField("source-archive");
        if (packagesBodyPart == null) {
            return SwiftResponseUtils.createProblemResponse(400, "Missing field",
                    "Unable to find 'source-archive' field in uploaded form.");
        }

        InputStream sourceArchiveInputStream = packagesBodyPart.getValueAs(InputStream.class);
        PackageUploadContextImpl packageUploadContext = new PackageUploadContextImpl(swiftInfo.repoKey(), archivePath)
                .setContent(sourceArchiveInputStream);

        // The same variable is reused for the optional metadata field; when that field is absent
        // the upload context carries no attributes at all.
        packagesBodyPart = swiftInfo.formDataMultiPart().getField("metadata");
        if (packagesBodyPart != null) {
            InputStream metadataInputStream = packagesBodyPart.getValueAs(InputStream.class);
            try {
                // The multimap holds a single key whose one value is the whole compacted metadata
                // text.
                SetMultimap<String, String> metadataProperties = LinkedHashMultimap.create();
                // Store the metadata in compact form by removing white spaces and new lines outside string values
                String metadataString = compactJson(IOUtils.toString(metadataInputStream, Charset.defaultCharset()));
                metadataProperties.put("swift.release.metadata", metadataString);
                packageUploadContext.setAttributes(metadataProperties);
            } catch (IOException e) {
                String err = "Failed to parse the uploaded metadata entry";
                log.error(err + ":", e);
                return SwiftResponseUtils.createProblemResponse(400, "Failed to parse metadata", err);
            }
        }

        Response response = uploadService.upload(packageUploadContext);
        // Only the status and entity of the upload service's response are copied; its headers are
        // not carried into the returned response.
        return Response.status(response.getStatus())
                .entity(response.getEntity())
                .build();
    }

    /**
     * Removes whitespace that lies outside double-quoted strings and keeps string contents byte
     * for byte, without checking that the input is valid JSON. For example, { "a b" : "x\"y " }
     * becomes {"a b":"x\"y "}. The escape flag keeps the escaped quote inside the string, so the
     * trailing space survives.
     */
    private static String compactJson(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;
        for (char c : json.toCharArray()) {
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (Character.isWhitespace(c)) {
                // Whitespace is dropped only outside strings; inside strings the branch above
                // falls through to the append.
                continue;
            }
            // Every kept character is appended here, including the quotes that open and close
            // strings.
            sb.append(c);
        }
        return sb.toString();
    }
}
