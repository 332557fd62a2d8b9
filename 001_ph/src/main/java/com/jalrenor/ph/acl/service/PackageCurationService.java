package com.jalrenor.ph.acl.service;

import com.jalrenor.ph.acl.model.curation.CurationRequest;
import com.jalrenor.ph.acl.model.curation.CurationResponse;
import com.jalrenor.ph.acl.model.curation.CurationVersionForRequest;

import jakarta.annotation.Nullable;

import java.util.Comparator;

/**
 * The host's curation check, which tells which package versions are blocked. Implemented by the host.
 */
public interface PackageCurationService {

    boolean canCallFilterBlockedVersions(String repoName);

    CurationResponse filterBlockedVersions(CurationRequest curationRequest, Comparator<CurationVersionForRequest> versionComparator);

    /** Null when the curation check gave no answer. */
    @Nullable
    CurationResponse filterBlockedVersions(CurationRequest curationRequest);
}
