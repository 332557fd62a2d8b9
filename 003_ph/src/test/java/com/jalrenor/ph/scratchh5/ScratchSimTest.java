package com.jalrenor.ph.scratchh5;

import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.repository.*;
import com.jalrenor.ph.resource.PackageSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import org.junit.jupiter.api.Test;
import org.talleto.common.repo.PackageType;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

public class ScratchSimTest extends PackageTestingEnvironment<ScratchSimTest.Cfg> {
    static final List<String> created = new ArrayList<>();
    public static class Cfg extends AbstractPackageHandlerBeansConfig<PackageRepository, PackageLocalRepository, PackageRemoteRepository, PackageVirtualRepository, PackageSubResource<PackageRepository>, PackageSpecification> {
        final PackageLocalRepository local = mock(PackageLocalRepository.class);
        final PackageSpecification spec = mock(PackageSpecification.class);
        public Cfg(PackageHandlerService s) { super(s);
            try { doAnswer(i -> { created.add(((PackageArtifact) i.getArgument(0)).getPath()); return null; }).when(local).afterCreate(any()); } catch (Exception e) { throw new RuntimeException(e); }
            when(local.getPackageType()).thenReturn(PackageType.GENERIC);
        }
        public PackageLocalRepository packageLocalRepository() { return local; }
        public PackageRemoteRepository packageRemoteRepository() { return null; }
        public PackageVirtualRepository packageVirtualRepository() { return mock(PackageVirtualRepository.class); }
        public PackageSpecification packageSpecification() { return spec; }
        public PackageSubResource<PackageRepository> packageSubResource(PackageRepository r, String k, HttpServletRequest q) { return null; }
    }
    public ScratchSimTest() { super(Cfg.class); }

    @Test void deploy() throws Exception {
        var l = arti.createLocalRepo("gen-local", false);
        var l2 = arti.createLocalRepo("gen-local2", false);
        arti.createVirtualRepo("gen-virtual", l, l, l2);
        arti.addPermissions("*", "*", PermissionType.READ, PermissionType.WRITE, PermissionType.DELETE, PermissionType.ANNOTATE);
        arti.deploy("gen-local", "a/b.txt", new ByteArrayInputStream("hello".getBytes()));
        assertEquals("hello", new String(arti.getArtifactContent("gen-local", "a/b.txt")));
        assertEquals(List.of("a/b.txt"), created);
        config.getPackageHandlerService().repositoryService().addAttribute("gen-local", "a/b.txt", "k", java.util.Set.of("v"));
        assertTrue(arti.getArtifact("gen-local", "a/b.txt").getProperties().containsEntry("k", "v"));
        arti.deploy("gen-local2", "c.txt", new ByteArrayInputStream("c".getBytes()));
        Response r = arti.getPackageHandlerServices().downloadService().download(new PackageDownloadContext("gen-virtual", "c.txt"));
        assertEquals(200, r.getStatus());
        assertEquals(1, config.getPackageHandlerService().searchService().findArtifactsChildren("gen-local", "a").count());
        config.getPackageHandlerService().repositoryService().undeployArtifact("gen-local", "a/b.txt", false);
        assertNull(arti.getArtifact("gen-local", "a/b.txt"));
    }
}
