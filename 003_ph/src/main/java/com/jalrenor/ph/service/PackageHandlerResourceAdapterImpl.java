/*
 * Exposes PackageResource operations through the PackageResourceServiceAdapter interface. It
 * fetches the PackageResource bean once from the Spring BeanFactory at construction and forwards
 * each call to it. Methods that take a PackageType turn it into the string form PackageResource
 * takes by lowercasing the enum constant's name, so a constant FOO_BAR becomes foo_bar.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.acl.service.PackageResourceServiceAdapter;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.resource.PackageResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;
import org.springframework.beans.factory.BeanFactory;

public class PackageHandlerResourceAdapterImpl implements PackageResourceServiceAdapter {
    
    private final PackageResource packageResource;
    
    public PackageHandlerResourceAdapterImpl(@NonNull BeanFactory beanFactory) {
        // Looked up eagerly, so construction fails if the factory cannot supply a single
        // PackageResource bean.
        packageResource = beanFactory.getBean(PackageResource.class);
    }
    
    @Override
    public Response reindex(@NonNull PackageType packageType, @NonNull String repoKey, Boolean async) throws PackageException {
        return packageResource.reindex(packageType.name().toLowerCase(), repoKey, async);
    }
    
    @Override
    public Object getVersionedSubResource(@NonNull PackageType packageType, String version, @NonNull String repoKey, HttpServletRequest request) throws PackageException {
        return packageResource.handleVersioning(packageType.name().toLowerCase(), version, repoKey, request);
    }
    
    @Override
    public PackageApiEndPoint getPackageEndPointSubResource(@NonNull PackageType packageType, String beanIdentifier, @NonNull String context, HttpServletRequest request) throws PackageException {
        return packageResource.handlePackageEndPoint(packageType.name().toLowerCase(), beanIdentifier, context, request);
    }
    
    @Override
    public Object getNonVersionedSubResource(@NonNull PackageType packageType, @NonNull String context, HttpServletRequest request) throws PackageException {
        return packageResource.handle(packageType.name().toLowerCase(), context, request);
    }
    
    @Override
    public Response getPackageInfo(@NonNull String repoKey, @NonNull String path) throws PackageException {
        // Wraps the repo key and path in a BasePackageViewInfo, the form
        // PackageResource.getPackageInfo takes.
        return packageResource.getPackageInfo(new BasePackageViewInfo(repoKey, path));
    }
    
    @Override
    public Response getVersionNativeReadme(@NonNull String type, @NonNull String fullRepoPath) throws PackageException {
        // The type arrives as a string and is forwarded without the lowercasing applied to
        // PackageType arguments.
        return packageResource.versionNativeReadme(type, fullRepoPath);
    }
}
