/*
 * Carries the parameters of one Swift registry request. The extra constructor copies every
 * component except the repo key and shares the same FormDataMultiPart object, so one request can
 * be pointed at each real repository.
 */
package com.jalrenor.ph.swift.model;

import lombok.Builder;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Builder(toBuilder = true)
public record SwiftInfo(String repoKey, String scope, String packageName, String version, String swiftVersion,
                        String protocol, String swiftPackageUrl, FormDataMultiPart formDataMultiPart) {
    public SwiftInfo(SwiftInfo originInfo, String newRepoKey) {
        this(newRepoKey, originInfo.scope(), originInfo.packageName(), originInfo.version(),
                originInfo.swiftVersion(), originInfo.protocol(), originInfo.swiftPackageUrl(),
                originInfo.formDataMultiPart());
    }
}
