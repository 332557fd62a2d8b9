/*
 * Adapts the podspec-metadata handler to the `PackageApiEndPoint` interface. Its positional
 * `Object` parameters are mapped onto the named hash, package and version arguments of the
 * annotated handler.
 */
package com.jalrenor.ph.resource.endpoint;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.repository.CocoaPodsRepository;
import com.jalrenor.ph.resource.CocoaPodsResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class CocoaPodsGetPackageMetadata extends CocoaPodsResource implements PackageApiEndPoint {
    public CocoaPodsGetPackageMetadata(CocoaPodsRepository repository, String repoKey, HttpServletRequest request) {
        super(repository, repoKey, request);
    }

    @Override
    public Response executeEndpoint(Object... endPointParams) throws PackageException {
        // The caller must pass at least five `String`s in this order: first, second and third
        // hash, pod name, version. A shorter array throws `ArrayIndexOutOfBoundsException`, and a
        // non-String element throws `ClassCastException`.
        return getCocoaPodsPackageMetadata((String) endPointParams[0], (String) endPointParams[1], (String) endPointParams[2], (String) endPointParams[3], (String) endPointParams[4]);
    }
}
