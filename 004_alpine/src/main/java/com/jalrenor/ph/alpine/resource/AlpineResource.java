/*
 * Ties an Alpine repository to the shared package sub-resource, passing the repository, its key
 * and the request to the parent unchanged.
 */
package com.jalrenor.ph.alpine.resource;

import com.jalrenor.ph.alpine.repository.AlpineRepository;
import com.jalrenor.ph.resource.PackageSubResource;

import javax.servlet.http.HttpServletRequest;

public class AlpineResource extends PackageSubResource<AlpineRepository> {

    public AlpineResource(AlpineRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }
}
