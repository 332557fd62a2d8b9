/*
 * Compares CRAN version strings part by part after splitting on '.' and '-'. Numeric parts compare
 * as integers and other parts as strings, and missing trailing parts count as zero.
 */
package com.jalrenor.ph.cran.utils;

import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CranVersionComparator {
	/**
	 * Examples: "1.10" against "1.9" is positive; "1.2" against "1.2-0" is 0; "1.2.1" against
	 * "1.2" is 1.
	 */
	public int compare(String version1, String version2) {
		String[] version1Components = version1.trim().split("[.-]");
		String[] version2Components = version2.trim().split("[.-]");
		int ver1Size = version1Components.length;
		int ver2Size = version2Components.length;
		for (int i = 0; i < ver1Size; i++) {
			if (i < ver2Size) {
				if (!Objects.equals(version1Components[i], version2Components[i])) {
					int result = comparePart(version1Components[i], version2Components[i]);
					if (result != 0) {
						return result;
					}
				}
			} else {
				boolean notZero = isNotZero(version1Components[i]);
				if (notZero) {
					return 1;
				}
			}
		}

		if (ver2Size > ver1Size) {
			for (int i = ver1Size; i < ver2Size; i++) {
				boolean notZero = isNotZero(version2Components[i]);
				if (notZero) {
					return -1;
				}
			}
		}
		return 0;
	}

	private int comparePart(String version1Component, String version2Component) {
		try {
			// When either side is not an integer, the comparison falls back to String.compareTo.
			return Integer.parseInt(version1Component) - Integer.parseInt(version2Component);
		} catch (NumberFormatException ignored) {
			return version1Component.compareTo(version2Component);
		}
	}

	private boolean isNotZero(String versionComponent) {
		try {
			return Integer.parseInt(versionComponent) != 0;
		} catch (NumberFormatException ignored) {
			// A non-numeric extra part counts as non-zero, so the longer version wins.
			return true;
		}
	}

	public boolean isAfter(String version1, String version2) {
		return compare(version1, version2) > 0;
	}
}
