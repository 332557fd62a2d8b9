/*
 * Maps repository path prefixes to package file extensions.
 */
package com.jalrenor.ph.cran.utils;

public enum CranPackagesType {

	SOURCE("src/contrib", ".tar.gz"),
	MACOS_BINARY("bin/macosx", ".tgz"),
	WINDOWS_BINARY("bin/windows", ".zip"),
	BINARY_DEFAULT("bin/", ".tgz");

	private final String path;
	private final String extension;

	CranPackagesType(String path, String extension) {
		this.path = path;
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the extension of the first constant, in declaration order, whose path prefixes the
	 * given path, or "" if none does. Because of the order, "bin/macosx/..." takes MACOS_BINARY
	 * before the "bin/" fallback gives ".tgz".
	 */
	public static String getExtensionByPath(String path) {
		for (CranPackagesType val: values()) {
			if (path.startsWith(val.path)) {
				return val.extension;
			}
		}
		return "";
	}

}
