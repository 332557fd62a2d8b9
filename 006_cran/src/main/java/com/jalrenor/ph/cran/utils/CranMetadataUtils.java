/*
 * Provides path and attribute helpers for CRAN artifacts. It maps a temp upload path to its final
 * repository path, classifies paths as source packages, binary packages or index metadata files,
 * and writes extracted package metadata onto an artifact as multi-valued attributes.
 */
package com.jalrenor.ph.cran.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranPackageDependencyMetadata;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.util.CollectionUtils;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class CranMetadataUtils {
	private static final String TEMP_ROOT_PREFIX = CranConstant.TEMP_ROOT + "/";

	/**
	 * Compute the target location of a cran package that sits in a temp location.
	 * More explicit, a temp cran package will be located in a structure that is different from the target location,
	 * and for that reason, must be computed.
	 *
	 * @param path the temp location path
	 * @param metadata upload metaData
	 * @return the target location (from the individual store)
	 */
	@NonNull
	public static String retrieveTempFileTargetLocation(@NonNull String path, @NonNull CranMetadata metadata) {
		// replaceFirst treats the prefix as a regex and removes its first match, which is the
		// leading ".temp/" for paths built by CranHelper.
		String targetPath = path.replaceFirst(TEMP_ROOT_PREFIX, "");

		// Keeps everything up to and including the last slash, dropping the random file name.
		targetPath = targetPath.substring(0, targetPath.lastIndexOf('/') + 1);
		String extension = CranPackagesType.getExtensionByPath(targetPath);
		// Worked example: ".temp/src/contrib/<uuid>" with name "foo" and version "1.2-3" becomes
		// "src/contrib/", gets extension ".tar.gz", and ends as "src/contrib/foo_1.2-3.tar.gz". A
		// path under "bin/macosx/" gets ".tgz" instead.
		targetPath += metadata.getName()+ "_" + metadata.getVersion() + extension;
		return targetPath;
	}

	/**
	 * A source package must sit under src/contrib/ and end in .tar.gz. Anything with an
	 * "/Archive/" segment is excluded, so archived versions are not treated as current files.
	 */
	public static boolean isCranSourceFile(String fileName) {
		return (fileName.startsWith("src/contrib/") && fileName.endsWith(".tar.gz") && !fileName.contains("/" + CranConstant.ARCHIVE_DIRECTORY + "/"));
	}

	/**
	 * The prefix is "bin" without a slash, and the file must end in .tgz or .zip. Archived copies
	 * are excluded in the same way as for source files.
	 */
	public static boolean isCranBinaryFile(String fileName) {
		return (fileName.startsWith("bin") && (fileName.endsWith(".tgz") || fileName.endsWith(".zip")) && !fileName.contains(
				"/" + CranConstant.ARCHIVE_DIRECTORY + "/"));
	}

	/**
	 * A null path returns false. Otherwise the path matches by suffix against PACKAGES,
	 * PACKAGES.rds, PACKAGES.gz or PACKAGES.in.
	 */
	public static boolean isMetadata(String path) {
		return path != null && (isPackagesFile(path)
				|| path.endsWith(CranConstant.PACKAGES_FILE_RDS)
				|| path.endsWith(CranConstant.PACKAGES_FILE_GZ)
				|| path.endsWith(CranConstant.PACKAGES_FILE_IN));
	}

	/**
	 * The match is by suffix only, so any path whose text ends in "PACKAGES" counts, not just a
	 * file with that exact name.
	 */
	public static boolean isPackagesFile(@Nonnull String path) {
		return path.endsWith(CranConstant.PACKAGES_FILE);
	}
	
    /**
     * Collects the metadata's scalar fields under the cran.* keys, and then the dependency, import
     * and suggest lists. It writes the whole map to the artifact at path in one setAttributes call
     * and returns the same map. HashMultimap keeps each key and value pair at most once, so
     * repeated values collapse.
     */
    public static Multimap<String, String> writeAttributes(PackageHandlerRepositoryService repositoryService, String repoKey, String path, CranMetadata metadata)
            throws PackageException {
        log.debug("Writing metadata attributes on CRAN package {}:{} path: {}", metadata.getName(), metadata.getVersion(), path);
        Multimap<String, String> cranProperties = HashMultimap.create();
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_NAME, metadata.getName());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_VERSION, metadata.getVersion());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_TITLE, metadata.getTitle());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_AUTHOR, metadata.getAuthor());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_MAINTAINER, metadata.getMaintainer());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_DESCRIPTION, metadata.getDescription());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_LICENSE, metadata.getLicense());
        CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_PATH, metadata.getPath());

        List<CranPackageDependencyMetadata> dependencies = metadata.getDependencies();
        // Spring's isEmpty is true for both null and empty lists, so neither adds a key.
        if (!org.springframework.util.CollectionUtils.isEmpty(dependencies)) {
            CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_DEPENDENCIES, dependencies.toArray());
        }

        List<CranPackageDependencyMetadata> imports = metadata.getImports();
        if (!org.springframework.util.CollectionUtils.isEmpty(imports)) {
            CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_IMPORTS, imports.toArray());
        }

        List<CranPackageDependencyMetadata> suggests = metadata.getSuggests();
        if (!org.springframework.util.CollectionUtils.isEmpty(suggests)) {
            CollectionUtils.addNotNullMultiValuePropertyToMultimap(cranProperties, CranConstant.CRAN_SUGGESTS, suggests.toArray());
        }

        repositoryService.setAttributes(repoKey, path, cranProperties);
		return cranProperties;
    }
}
