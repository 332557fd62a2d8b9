/*
 * One package name and its versions, as sent to a curation check or returned by it.
 */
package com.jalrenor.ph.acl.model.curation;

import java.util.List;

public record CurationPackageForRequest(String name, List<CurationVersionForRequest> versions) {
}
