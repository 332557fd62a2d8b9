/*
 * Defines shared HTTP header names for a package's SHA-1 checksum and original client URI.
 */
package com.jalrenor.ph.constants;

@SuppressWarnings("squid:S1214")
public interface PackageHeaderConstants {
    String CHECKSUM_SHA1 = "X-Checksum-Sha1";
    String ORIGINAL_CLIENT_URI = "X-Orig-Client-Uri";
}
