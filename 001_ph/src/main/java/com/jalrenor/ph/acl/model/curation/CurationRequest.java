package com.jalrenor.ph.acl.model.curation;

import java.util.List;

/** The packages and versions of a repository's metadata, sent to curation to learn which are blocked. */
public record CurationRequest(String repoName, List<CurationPackageForRequest> packages) {
}
