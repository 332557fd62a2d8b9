/*
 * Provides the static steps of a CRAN upload. The package is first written to a random temp path
 * by uploadToTempLocation, and extractMetaData reads it back. uploadToFinalLocation then resolves
 * the final path from the metadata, checks the caller's permissions and moves the artifact there
 * as the system user. When that step rejects the upload, it undeploys the temp artifact and throws
 * a PackageException, which handleClientPackageError can turn into a JSON HTTP response.
 */
package com.jalrenor.ph.cran.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.cran.indexer.CranMetadataExtractor;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.model.PackageUploadResult;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CranHelper {
	private CranHelper() {
	}

	/**
	 * Fetches the artifact stored at tempPath and hands it to a CranMetadataExtractor built on the
	 * same download service.
	 */
	public static CranMetadata extractMetaData(String repoKey, String tempPath, PackageHandlerArtifactService downloadService) throws PackageException {
		CranMetadataExtractor extractor = new CranMetadataExtractor(downloadService);
		PackageArtifact artifact = downloadService.getArtifact(repoKey, tempPath);
		return extractor.extract(artifact);
	}

	public static PackageUploadResult uploadToTempLocation(String repoKey, String tempPath, InputStream inputStream, PackageHandlerUploadService uploadService) throws PackageException {
		return uploadService.upload(repoKey, tempPath, inputStream);
	}

	/**
	 * A null package name means extraction failed: the temp artifact is undeployed as the system
	 * user and a 400 is thrown. A failed permission check also undeploys it and throws a 403
	 * carrying the message. Otherwise the move runs as the system user and the resolved path is
	 * returned.
	 */
	@Nonnull
	public static String uploadToFinalLocation(String repoKey, String tempPath, CranMetadata metadata, PackageHandlerRepositoryService repositoryService, PackageHandlerSecurityService securityService) throws PackageException {
		if (metadata.getName() == null) {
			securityService.callAsSystem(() -> {
				repositoryService.undeployArtifact(repoKey, tempPath);
				return null;
			});
			log.error("Failed to extract CRAN metadata from {}/{}. aborting upload process.", repoKey, tempPath);
			throw new PackageException(400, "Failed to extract CRAN metadata.", "Bad Request");
		}
		String targetPath = resolveFinalPath(tempPath, metadata);

		StringBuilder errorMessage = new StringBuilder();
		// errorMessage is filled only when the check returns false, and becomes the 403 text.
		if (!canWriteOrOverwriteIfExist(repoKey, repositoryService, securityService, targetPath, errorMessage)) {
			securityService.callAsSystem(() -> {
				repositoryService.undeployArtifact(repoKey, tempPath);
				return null;
			});
			throw new PackageException(403, errorMessage.toString(), "Forbidden");
		}

		securityService.callAsSystem(() -> {
			moveToFinalLocation(repoKey, tempPath, targetPath, repositoryService);
			return null;
		});
		return targetPath;
	}

	/**
	 * Write permission is always required. Delete permission is required only when the target
	 * already exists, and exists() is queried only when canDelete is false. At most one message is
	 * appended.
	 */
	private static boolean canWriteOrOverwriteIfExist(String repoKey, PackageHandlerRepositoryService repositoryService, PackageHandlerSecurityService securityService, String targetPath, StringBuilder errorMessage) throws PackageException {
		boolean res = true;
		if (!securityService.canWrite(repoKey, targetPath)) {
			res = false;
			errorMessage.append("You don't have deploy permission to this package");
		} else if (!securityService.canDelete(repoKey, targetPath) && repositoryService.exists(repoKey, targetPath)) {
			res = false;
			errorMessage.append("You don't have delete/overwrite permission to this package");
		}
		return res;
	}

	/**
	 * The HTTP status comes from the exception. The internal reason goes in "error" and the public
	 * reason in "reason", each escaped before being inserted into the hand-built JSON body.
	 */
	public static Response handleClientPackageError(PackageException e) {
		int status = e.getStatus();
		String error = e.getInternalReason();
		String reason = e.getPublicReason();
		return Response.status(status)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity("{\"error\": \"" + escapeJson(error) + "\",\"reason\": \"" + escapeJson(reason) + "\"}")
				.build();
	}

	/**
	 * Returns null for a null input; otherwise it returns Jackson's JSON string escaping without
	 * the surrounding quotes.
	 */
	private static String escapeJson(String s) {
		return s == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(s));
	}

	public static void moveToFinalLocation(String repoKey, String tempPath, String targetPath, PackageHandlerRepositoryService repositoryService) throws PackageException {
		log.info("Moving uploaded CRAN package from temp to the target location: {}:{}", repoKey, targetPath);
		repositoryService.move(repoKey, repoKey, tempPath, targetPath);
		log.debug("Moved CRAN package from: {}:{} to {}:{}", repoKey, tempPath, repoKey, targetPath);
	}

	@Nonnull
	public static String resolveFinalPath(String tempPath, CranMetadata metadata) {
		return CranMetadataUtils.retrieveTempFileTargetLocation(tempPath, metadata);
	}

	/**
	 * Builds ".temp/src/contrib/<uuid>" for a source upload. The src/contrib segment later selects
	 * the .tar.gz extension when the final path is resolved.
	 */
	@Nonnull
	public static String resolveTempFileName() {
		String uuid = UUID.randomUUID().toString();
		return String.join("/", CranConstant.TEMP_ROOT, "src", "contrib", uuid);
	}

	/**
	 * Builds ".temp/bin/<distribution>/contrib/<version>/<uuid>"; for example, distribution
	 * "windows" later resolves to a .zip final name.
	 */
	@Nonnull
	public static String resolveTempFileName(String distribution, String version) {
		String uuid = UUID.randomUUID().toString();
		return String.join("/", CranConstant.TEMP_ROOT, "bin", distribution, "contrib", version, uuid);
	}
}
