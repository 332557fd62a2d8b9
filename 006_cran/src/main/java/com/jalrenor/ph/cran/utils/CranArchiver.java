package com.jalrenor.ph.cran.utils;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageMoveException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.service.PackageHandlerRepositoryService;
import com.jalrenor.ph.service.PackageHandlerSearchService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranArchiver {

	private static final Logger log = LoggerFactory.getLogger(CranArchiver.class);
	private final PackageHandlerRepositoryService repositoryService;
	private final PackageHandlerSearchService searchService;
	private final PackageHandlerSystemPropsService propsService;

	public CranArchiver(PackageHandlerRepositoryService repositoryService,
						PackageHandlerSearchService searchService,
						PackageHandlerSystemPropsService propsService) {
		this.repositoryService = repositoryService;
		this.searchService = searchService;
		this.propsService = propsService;
	}

	public void archiveNotLatest(String repoKey, String path, String packageName) {
		log.debug("Searching non latest package version for package {} in repository {}", packageName, repoKey);

		List<PackageArtifact> existingPackageVersions = findExistingPackageVersions(repoKey, path, packageName);

		PackageArtifact latestVersionItem = findLatestPackage(existingPackageVersions);
		if (latestVersionItem != null) {
			if (log.isDebugEnabled()) {
				log.debug("Latest CRAN package for {} is {}", packageName, extractVersion(latestVersionItem));
			}
			List<PackageArtifact> list = existingPackageVersions.stream()
					.filter(item -> !latestVersionItem.equals(item))
					.collect(Collectors.toList());
			for (PackageArtifact packageArtifact : list) {
				archiveVersion(packageArtifact);
			}
		} else if (!existingPackageVersions.isEmpty()) {
			log.error("Could not determine latest package version for package {} from {} candidates", packageName, existingPackageVersions.size());
		}
	}

	/**
	 * Return a list of packages with the same name as the currently uploaded package.
	 *
	 * @param repoKey        - Repository key.
	 * @param packagePath    - The value of the path attribute of the packageName that triggered the search.
	 * @param packageName    - Package name that triggered the search.
	 * @return A list of packages with the same name, or an empty list if the are no such packages.
	 */
	private List<PackageArtifact> findExistingPackageVersions(String repoKey, String packagePath, String packageName) {
		String currentPath = CranConstant.getPath(packagePath);

		List<PackageArtifact> packages =  searchService
				.findArtifactsChildrenWithName(repoKey, currentPath, packageName + "_*")
				.collect(Collectors.toList());
		log.debug("Found {} candidates for archiving", packages.size());
		log.trace("Found packages: {}", packages);
		return packages;
	}

	/**
	 * In the given list of package, find the one with the latest version.
	 *
	 * @param existingPackageVersions - List of packages.
	 * @return The package with the latest version.
	 */
	private PackageArtifact findLatestPackage(List<PackageArtifact> existingPackageVersions) {
		return existingPackageVersions.stream().max(this::isOlderThan).orElse(null);
	}

	/**
	 * Move a package to the archive directory.
	 *
	 * @param packageItem - Package to move.
	 */
	private void archiveVersion(PackageArtifact packageItem) {
		String repoKey = packageItem.getRepoKey();
		String packageFileName = packageItem.getName();
		log.debug("Moving package {} from to {} Archive directory ", packageFileName, packageItem);
		String sourceLocation = packageItem.getPath();
		if (sourceLocation.contains("/" + CranConstant.ARCHIVE_DIRECTORY + "/")) {
			// if the file is already under "Archive" directory, don't need to move it.
			return;
		}
		String targetPath = sourceLocation.substring(0, sourceLocation.lastIndexOf('/'));
		String packageVersion = extractVersion(packageItem);
		String packageName = packageFileName.replaceFirst("_.*", "");

		boolean cranArchiver = propsService.getBooleanValue(CranConstant.CRAN_ARCHIVE_MOVER, false);
		String targetLocation;
		if (cranArchiver) {
			targetLocation = String.join("/", targetPath, CranConstant.ARCHIVE_DIRECTORY, packageName, packageFileName);
		} else {
			targetLocation = String.join("/", targetPath, CranConstant.ARCHIVE_DIRECTORY, packageName, packageVersion, packageFileName);
		}
		try {
			repositoryService.move(repoKey, repoKey, sourceLocation, targetLocation);
			log.debug("Successfully moved {} to {}", sourceLocation, targetLocation);
		} catch (PackageMoveException e) {
			log.warn("Unable to move CRAN package {} to Archive directory.", packageFileName);
		} catch (PackageException e) {
			log.error("Failed to archive CRAN package {} to Archive directory with an error: {}", packageFileName, e.getInternalReason());
			log.debug("", e);
		}
	}

	/**
	 * Compare the versions of two packages.
	 *
	 * @param package1 the package to compare
	 * @param package2 the specified package
	 * @return a positive number if package1 has a higher version than package2, a negative number if lower, 0 if equal
	 */
	private int isOlderThan(PackageArtifact package1, PackageArtifact package2) {
		return CranVersionComparator.compare(extractVersion(package1), extractVersion(package2));
	}

	private String extractVersion(PackageArtifact item) {
		return item.getName().replaceFirst("(\\.tar\\.gz|\\.tgz|\\.zip)$", "").split("_",2)[1];
	}
}
