package com.jalrenor.ph.acl.model.curation;

import java.util.List;

/** The packages of a request, each with its versions that curation blocks. */
public record CurationResponse(List<CurationPackageForRequest> blockedPackages) {
}
