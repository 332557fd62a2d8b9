/*
 * Serves a release's source archive from a local repository. After read-permission and existence
 * checks on the archive path, it streams the file through the download service, forces the zip
 * content type and adds a Digest header derived from the stored SHA-256 checksum header. A missing
 * or undecodable checksum only logs a warning, and the archive is still returned without Digest.
 */
package com.jalrenor.ph.swift.command.local;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.command.SwiftBaseCommand;
import com.jalrenor.ph.swift.model.SwiftInfo;
import com.jalrenor.ph.swift.utils.SwiftResponseUtils;
import com.jalrenor.ph.swift.utils.SwiftUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpStatus;

@Slf4j
public class SwiftLocalPackageFetchSourceArchiveCommand extends SwiftBaseCommand {
    private static final String DIGEST = "Digest";
    /**
     * Name of the header on the download response whose value is decoded as hex SHA-256 to build
     * the Digest header.
     */
    private static final String SHA_256 = "X-Checksum-Sha256";

    public SwiftLocalPackageFetchSourceArchiveCommand(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    public Response fetchSourceArchive(SwiftInfo swiftInfo, HttpServletRequest request) throws PackageException {
        String path = SwiftUtils.getSourceArchiveLocation(swiftInfo.scope(), swiftInfo.packageName(), swiftInfo.version());
        if (!securityService.canRead(swiftInfo.repoKey(), path)) {
            return SwiftResponseUtils.createForbiddenProblem();
        }
        if (!repositoryService.exists(swiftInfo.repoKey(), path)) {
            return SwiftResponseUtils.createReleasesNotFoundProblem();
        }
        PackageDownloadContext packageDownloadContext = SwiftUtils.getPackageDownloadContext(swiftInfo.repoKey(), request, path, "");
        Response download = downloadService.download(packageDownloadContext);
        // A null download is turned into a 404 problem rather than passed to
        // Response.fromResponse.
        if (download == null) {
            return SwiftResponseUtils.createProblemResponse(HttpStatus.SC_NOT_FOUND, "Package not found", "Package not found");
        }
        // Content-Type is cleared before being set, so the download's own value is replaced rather
        // than joined by a second one.
        Response.ResponseBuilder builder = Response.fromResponse(download)
                .header(HttpHeaders.CONTENT_TYPE, null)
                .header(HttpHeaders.CONTENT_TYPE, "application/zip");
        try {
            List<Object> sha256Header = download.getHeaders().get(SHA_256);
            if (sha256Header == null || sha256Header.isEmpty()) {
                log.warn("X-Checksum-Sha256 header is missing");
            } else {
                // The hex checksum is converted to bytes and then to standard Base64: 64 hex
                // characters become 32 bytes, which become 44 Base64 characters with one padding
                // '='.
                byte[] decodedHex = Hex.decodeHex(sha256Header.get(0).toString());
                byte[] encodedHexB64 = Base64.encodeBase64(decodedHex);
                builder.header(DIGEST, "sha-256=" + new String(encodedHexB64));
            }
        } catch (DecoderException e) {
            log.warn("Failed to decode SHA256");
            log.debug("Failed to decode SHA256", e);
        }
        return builder.build();
    }

}
