/*
 * Extends the Swift bean configuration with one prototype-scoped bean per Swift registry
 * operation, each registered under a name of the form swift/ followed by the operation. Every
 * factory method takes the same three arguments, a Swift repository, a repo key and the current
 * servlet request, and passes them unchanged to its endpoint's constructor. Each endpoint is
 * therefore built fresh for each lookup and bound to that one request. Callers select an endpoint
 * by bean name and supply those arguments at lookup time, so the names here must match exactly
 * what callers ask for.
 */
package com.jalrenor.ph.swift.spring;

import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.repository.SwiftRepository;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchExternalPackageEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchPackageInSubDirectoryEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchPackageReleaseInfoEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchPackageReleaseInfoJsonEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchPackageReleaseManifestEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchSourceArchiveEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftFetchSourceArchiveFromReplicationEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftListPackageReleasesEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftListPackageReleasesJsonEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftLoginEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftLookupPackageIdentifiersEndPoint;
import com.jalrenor.ph.swift.resource.endpoint.SwiftPublishPackageEndPoint;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SwiftEndPointsBeansConfig extends SwiftBeansConfig {

    public SwiftEndPointsBeansConfig(PackageHandlerService packageHandlerService) {
        // Passes the service up so the inherited repository and specification beans are built the
        // same way as in SwiftBeansConfig.
        super(packageHandlerService);
    }

    /**
     * Bean names are matched as exact strings, so renaming any of them breaks the caller that
     * selects the endpoint by that name.
     */
    @Bean("swift/login")
    @Scope("prototype")
    public SwiftLoginEndPoint loginEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftLoginEndPoint(repository, repoKey, request);
    }

    @Bean("swift/list_package_releases")
    @Scope("prototype")
    public SwiftListPackageReleasesEndPoint listPackageReleasesEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftListPackageReleasesEndPoint(repository, repoKey, request);
    }

    /**
     * The JSON variants of release listing and release info are registered under their own _json
     * names, separate from the plain ones around them.
     */
    @Bean("swift/list_package_releases_json")
    @Scope("prototype")
    public SwiftListPackageReleasesJsonEndPoint listPackageReleasesJsonEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftListPackageReleasesJsonEndPoint(repository, repoKey, request);
    }

    @Bean("swift/fetch_package_release_info")
    @Scope("prototype")
    public SwiftFetchPackageReleaseInfoEndPoint fetchPackageReleaseInfoEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchPackageReleaseInfoEndPoint(repository, repoKey, request);
    }

    @Bean("swift/fetch_package_release_info_json")
    @Scope("prototype")
    public SwiftFetchPackageReleaseInfoJsonEndPoint fetchPackageReleaseInfoJsonEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchPackageReleaseInfoJsonEndPoint(repository, repoKey, request);
    }

    @Bean("swift/fetch_source_archive")
    @Scope("prototype")
    public SwiftFetchSourceArchiveEndPoint fetchSourceArchiveEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchSourceArchiveEndPoint(repository, repoKey, request);
    }

    /**
     * Unlike its neighbours, this name is upper case after the swift/ prefix. Spring bean names
     * are case-sensitive, so a lookup must use exactly this spelling.
     */
    @Bean("swift/FETCH_SOURCE_ARCHIVE_FROM_REPLICATION")
    @Scope("prototype")
    public SwiftFetchSourceArchiveFromReplicationEndPoint fetchSourceArchiveFromReplicationEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchSourceArchiveFromReplicationEndPoint(repository, repoKey, request);
    }

    @Bean("swift/fetch_external_package")
    @Scope("prototype")
    public SwiftFetchExternalPackageEndPoint fetchExternalPackageEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchExternalPackageEndPoint(repository, repoKey, request);
    }

    /**
     * The bean name speaks of a directory prefix while the class says sub-directory; lookups go by
     * the bean name, not the class name.
     */
    @Bean("swift/fetch_package_with_directory_prefix")
    @Scope("prototype")
    public SwiftFetchPackageInSubDirectoryEndPoint fetchPackageInSubDirectoryEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchPackageInSubDirectoryEndPoint(repository, repoKey, request);
    }


    @Bean("swift/fetch_package_release_manifest")
    @Scope("prototype")
    public SwiftFetchPackageReleaseManifestEndPoint fetchPackageReleaseManifestEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftFetchPackageReleaseManifestEndPoint(repository, repoKey, request);
    }

    @Bean("swift/publish_package")
    @Scope("prototype")
    public SwiftPublishPackageEndPoint publishPackageEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftPublishPackageEndPoint(repository, repoKey, request);
    }

    /**
     * Follows the same three-argument, prototype-scoped pattern as every other bean in this class.
     */
    @Bean("swift/lookup_package_identifiers")
    @Scope("prototype")
    public SwiftLookupPackageIdentifiersEndPoint lookupPackageIdentifiersEndPoint(SwiftRepository repository, String repoKey, HttpServletRequest request) {
        return new SwiftLookupPackageIdentifiersEndPoint(repository, repoKey, request);
    }

}
