/*
 * Registers the `PackageApiEndPoint` adapters of the three CocoaPods read operations as Spring
 * beans. Each bean is named "cocoapods/" followed by the operation, and each has prototype scope.
 * Every lookup therefore constructs a new adapter from the repository, repoKey and request passed
 * as bean arguments. Extending `CocoaPodsBeansConfig` brings in the repository, specification and
 * sub-resource beans under the same service.
 */
package com.jalrenor.ph.spring;

import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.resource.endpoint.CocoaPodsGetClientVersionEndPoint;
import com.jalrenor.ph.resource.endpoint.CocoaPodsGetPackageMetadata;
import com.jalrenor.ph.resource.endpoint.CocoaPodsGetPodsRepositoryIndex;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * @Description Cocoapods Endpoints beans configuration
 */
@Configuration
public class CocoaPodsEndPointsBeansConfig extends CocoaPodsBeansConfig {

    /**
     * Passes the service through to `CocoaPodsBeansConfig`, whose remote repository bean uses it.
     */
    public CocoaPodsEndPointsBeansConfig(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    /**
     * The "cocoapods/" prefix of these names matches the "cocoapods" sub-resource bean name of the
     * parent configuration.
     */
    @Bean("cocoapods/pods_client_version")
    @Scope("prototype")
    public CocoaPodsGetClientVersionEndPoint clientVersionEndPoint(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        return new CocoaPodsGetClientVersionEndPoint(repository, repoKey, request);
    }

    @Bean("cocoapods/pods_package_metadata")
    @Scope("prototype")
    public CocoaPodsGetPackageMetadata packageMetadataEndPoint(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        return new CocoaPodsGetPackageMetadata(repository, repoKey, request);
    }

    @Bean("cocoapods/pods_repo_index")
    @Scope("prototype")
    public CocoaPodsGetPodsRepositoryIndex repositoryIndexEndPoint(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        return new CocoaPodsGetPodsRepositoryIndex(repository, repoKey, request);
    }

}
