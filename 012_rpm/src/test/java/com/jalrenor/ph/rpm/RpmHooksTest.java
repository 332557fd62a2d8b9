/*
 * Builds a simulator with the YUM handler on, a local repository and a virtual one over it, and a
 * Spring context of the RPM bean config under the rpmNew profile. All of this happens in the
 * constructor, so each test instance starts fresh. The tests then build the host's own classes
 * from that context's beans: the config-change listener, the specification service with its
 * adapter, and PackageResource. They check what the host would get back. Mockito verification runs
 * on the simulator's repository and security services, which the tests reach through phs.
 */
package com.jalrenor.ph.rpm;

import com.jalrenor.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.rpm.repository.RpmLocalRepository;
import com.jalrenor.ph.rpm.resource.RpmResource;
import com.jalrenor.ph.rpm.spring.RpmBeansConfig;
import com.jalrenor.ph.service.InternalPackageHandlerServiceImpl;
import com.jalrenor.ph.service.PackageHandlerConfigChangeEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSpecificationAdapterImpl;
import com.jalrenor.ph.testing.PackageTestingEnvironment;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;

import static com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType.REPO_CREATE;
import static com.jalrenor.ph.acl.listener.config.PackageConfigChangedEventType.REPO_UPDATE;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.talleto.common.repo.PackageType.YUM;

/**
 * The YUM hooks as the host calls them: its config-change listener, its specification adapter and its dispatch.
 */
class RpmHooksTest extends PackageTestingEnvironment<RpmBeansConfig> {
    /**
     * Refreshed in the constructor and closed after each test; the getBeansOfType calls in the
     * tests need it live.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final PackageHandlerService phs = arti.getPackageHandlerServices();

    RpmHooksTest() {
        super(RpmBeansConfig.class);
        arti.setBooleanProperty("package.handler.yum", true);
        var local = arti.createLocalRepo("rpm-local", false);
        arti.createVirtualRepo("rpm-virtual", local, local);
        // The profile and the packageHandlerService singleton go in before register and refresh,
        // so the config's beans are created against them.
        context.getEnvironment().setActiveProfiles("rpmNew");
        context.getBeanFactory().registerSingleton("packageHandlerService", phs);
        context.register(RpmBeansConfig.class);
        context.refresh();
    }

    @AfterEach
    void close() {
        context.close();
    }

    private PackageHandlerConfigChangeEventListenerImpl hostConfigListener() {
        // A fresh listener per call, fed only the context's PackageRepoConfigChangedListener
        // beans; the first set is left empty.
        return new PackageHandlerConfigChangeEventListenerImpl(Set.of(),
                Set.copyOf(context.getBeansOfType(PackageRepoConfigChangedListener.class).values()),
                arti.getPackageHandlerServices().internalPackageHandlerService());
    }

    @Test
    void repoUpdateReindexesLocalAndClearsVirtualCacheAsSystem() throws Exception {
        // doReturn hands out the spy for rpm-local without calling the real getPackageRepository
        // while stubbing, so reindex can be verified on the spy.
        RpmLocalRepository local = spy(new RpmLocalRepository());
        doReturn(local).when(phs.repositoryService()).getPackageRepository("rpm-local");

        // The local update must trigger a reindex of that repository. The virtual update must
        // clear its metadata cache from the root path, with callAsSystem reached first, as the
        // InOrder check below requires.
        hostConfigListener().onRepoConfigChange(new PackageRepoConfigListenerContext("rpm-local", new RepoInfo(RepoType.LOCAL, YUM), REPO_UPDATE));
        hostConfigListener().onRepoConfigChange(new PackageRepoConfigListenerContext("rpm-virtual", new RepoInfo(RepoType.VIRTUAL, YUM), REPO_UPDATE));

        verify(local).reindex("rpm-local");
        InOrder order = inOrder(phs.securityService(), phs.repositoryService());
        order.verify(phs.securityService()).callAsSystem(any());
        order.verify(phs.repositoryService()).undeployVirtualMetadataCache("rpm-virtual", "/");
    }

    @Test
    void otherConfigEventsAreIgnored() throws Exception {
        // A create event on the virtual repository must leave its metadata cache alone; only the
        // update case clears it in these tests.
        hostConfigListener().onRepoConfigChange(new PackageRepoConfigListenerContext("rpm-virtual", new RepoInfo(RepoType.VIRTUAL, YUM), REPO_CREATE));

        verify(phs.repositoryService(), never()).undeployVirtualMetadataCache(any(), any());
    }

    @Test
    void specRulesAsTheHostAsksThem() throws Exception {
        // The host's specification service gets just the context's PackageSpecification beans,
        // with the other lists empty, and is then asked for YUM.
        InternalPackageHandlerServiceImpl specs = new InternalPackageHandlerServiceImpl(List.of(), List.of(), List.of(),
                List.copyOf(context.getBeansOfType(PackageSpecification.class).values()), null);
        PackageHandlerSpecificationAdapterImpl adapter = new PackageHandlerSpecificationAdapterImpl(specs);
        PackageSpecification spec = specs.getPackageSpecification(YUM);

        // On a remote, repomd.xml and the signing key are expirable, while primary.xml.gz is not.
        assertTrue(adapter.isExpirable("rpm-remote", YUM, "el9/repodata/repomd.xml"));
        assertTrue(adapter.isExpirable("rpm-remote", YUM, "keys/RPM-GPG-KEY-el9.asc"));
        assertFalse(adapter.isExpirable("rpm-remote", YUM, "el9/repodata/primary.xml.gz"));
        assertTrue(adapter.isLocallyGeneratedProperty(YUM, "rpm.metadata.arch"));
        assertFalse(adapter.isLocallyGeneratedProperty(YUM, "rpm.metadata.buildhost"));
        // The two _tmp_ paths differ only in digit count, thirteen against five, and only the
        // longer one counts as system generated.
        assertTrue(spec.isSystemGenerated("el9/repodata/primary.xml.gz"));
        assertTrue(spec.isSystemGenerated("el9/_tmp_1712345678901/a.rpm"));
        assertFalse(spec.isSystemGenerated("el9/_tmp_17123/a.rpm"));
        assertFalse(spec.isPackageArtifact("rpm-local", "el9/Packages/a-1.0-1.x86_64.rpm"));
    }

    @Test
    void hostDispatchesTheYumSubResourceByTypeName() throws Exception {
        PackageResource resource = new PackageResource(arti.getPackageHandlerServices().internalPackageHandlerService(), phs, context);

        // The host looks up the sub-resource by the type name yum, and a request with no stubbed
        // path still yields an RpmResource.
        assertInstanceOf(RpmResource.class, resource.handle("yum", "rpm-local", mock(HttpServletRequest.class)));
    }
}
