/*
 * One version of a package, with its release date as a string.
 */
package com.jalrenor.ph.acl.model.curation;

public record CurationVersionForRequest(String version, String releaseDate) {
}
