/*
 * Per-request REST sub-resource for YUM repositories. It passes the handler, repository key and
 * servlet request unchanged to the PackageSubResource base.
 */
package com.jalrenor.ph.rpm.resource;

import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.rpm.repository.RpmRepository;

import javax.servlet.http.HttpServletRequest;

public class RpmResource extends PackageSubResource<RpmRepository> {

    public RpmResource(RpmRepository packageRepository, String repoKey, HttpServletRequest request) {
        super(packageRepository, repoKey, request);
    }

}
