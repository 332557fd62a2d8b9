package com.jalrenor.ph.acl;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageVirtualTraversalException;
import com.jalrenor.ph.acl.resource.SubResourceCommandsName;
import com.jalrenor.ph.model.ui.InstallCmdRequest;

import org.junit.jupiter.api.Test;
import org.talleto.common.repo.PackageType;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class AclRulesTest {

    @Test
    void traversalErrorKeepsTheWrappedFailure() {
        PackageException cause = new PackageException(401, "Unauthorized", "no token", Map.of("WWW-Authenticate", "Basic"));
        PackageVirtualTraversalException e = new PackageVirtualTraversalException(cause);
        assertEquals(401, e.getStatus());
        assertEquals("Unauthorized", e.getMessage());
        assertEquals("no token", e.getInternalReason());
        assertEquals(Map.of("WWW-Authenticate", "Basic"), e.getAdditionalHeaders());
        assertSame(cause, e.getCause());
    }

    @Test
    void installRequestMapsSubKindNamesToTheirType() {
        InstallCmdRequest request = new InstallCmdRequest();
        request.setPackageType("DSC");
        assertEquals(PackageType.DEBIAN, request.getPackageType());
        assertEquals("dsc", request.getPackageTypeName());
        request.setPackageType("Pypi");
        assertEquals(PackageType.PYPI, request.getPackageType());
        request.setPackageType("nosuchtype");
        assertNull(request.getPackageType());
    }

    @Test
    void vcsCommandIsFoundByItsUrlSegment() {
        assertEquals(SubResourceCommandsName.DOWNLOAD_RELEASE_API, SubResourceCommandsName.fromCommandWithNullable("downloadRelease"));
        assertNull(SubResourceCommandsName.fromCommandWithNullable("download"));
    }
}
