/*
 * Tests virtual repository resolution through the traversal service. The repository service mock
 * supplies the member repositories, each a Mockito mock with a key and a priority flag, and
 * getResultFromVirtual visits them with a per-member callback. One test has the collectedPriority
 * state gather the priority members and answer with the resolver's override resource. The other
 * has every member throw and expects the 403 failure to win over the 404.
 */
package com.jalrenor.ph.acl.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerConflictsGuardService;
import com.jalrenor.ph.service.PackageHandlerVirtualTraversalServiceImpl;
import com.jalrenor.ph.virtual.PackageVirtualResource;
import com.jalrenor.ph.virtual.VirtualResolverState;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The old virtual traversal API (acl VirtualRepoTraversal) as the handlers reach it through the traversal service. */
class VirtualRepoTraversalTest {

    private final PackageRepoService repoService = mock(PackageRepoService.class);
    private final InternalPackageHandlerService internal = mock(InternalPackageHandlerService.class);
    private final PackageHandlerVirtualTraversalServiceImpl service;
    /**
     * Keys in the order the callback reached them; the override resource joins them, so the
     * asserted result shows both which members were visited and in what order. JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<String> visited = new ArrayList<>();

    /**
     * ConfProps answers false to every boolean lookup, so no boolean switch is on during the
     * tests, and the internal service hands back a mock repository for any key instead of null.
     */
    VirtualRepoTraversalTest() throws PackageException {
        ConfProps confProps = mock(ConfProps.class);
        when(confProps.getBooleanValue(any(), any())).thenReturn(false);
        doReturn(mock(PackageRepository.class)).when(internal).getRepository(any());
        service = new PackageHandlerVirtualTraversalServiceImpl(repoService, mock(PackageArtifactService.class),
                mock(PackageUploadService.class), mock(PackageHandlerConflictsGuardService.class), confProps, internal,
                mock(ReposItemsThreadLocalCache.class));
    }

    @Test
    void collectedPriorityVisitsThePriorityMembersAndAnswersTheOverride() throws PackageException {
        // Two priority members come before a non-priority one: the expected result p1,p2 shows
        // that n3 is never visited under collectedPriority.
        members(repo("p1", true), repo("p2", true), repo("n3", false));
        PackageVirtualApiResolver resolver = new PackageVirtualApiResolver() {
            @Override
            public VirtualResolverState getResolverState() {
                return VirtualResolverState.collectedPriority;
            }

            @Override
            public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
                // Built only when the traversal asks for the merged result, so it reads visited
                // after the members have been walked; the joined keys become the content that the
                // test reads back as the string result.
                return new PackageVirtualResource<>(String.join(",", visited), repoKey, requestContext.getPath());
            }
        };

        String result = service.getResultFromVirtual(new PackageDownloadContext("virtual", "pkg"), resolver,
                (repository, repo) -> visited.add(repo.getKey()) ? "hit" : null);

        assertEquals("p1,p2", result);
    }

    @Test
    void firstFoundPrefersAForbiddenMemberOverNotFound() throws PackageException {
        members(repo("forbidden", false), repo("missing", false));
        // The resolver overrides nothing and runs on the interface defaults. Both members throw:
        // 403 for the key forbidden and 404 for any other. The expected status is 403, with the
        // forbidden member listed first.
        PackageException e = assertThrows(PackageException.class, () -> service.getResultFromVirtual(
                new PackageDownloadContext("virtual", "pkg"), new PackageVirtualApiResolver() {
                },
                (repository, repo) -> {
                    throw new PackageException(repo.getKey().equals("forbidden") ? 403 : 404, "no", "no");
                }));

        assertEquals(403, e.getStatus());
    }

    /**
     * Every sub-repository lookup, whatever its arguments, answers these members in the given
     * order.
     */
    private void members(PackageRepo... repos) throws PackageException {
        when(repoService.getSubRepositories(any(), anyBoolean())).thenReturn(List.of(repos));
    }

    /**
     * Only the key and priority flag are stubbed; any other method of the mock returns Mockito
     * defaults.
     */
    private static PackageRepo repo(String key, boolean priority) {
        PackageRepo repo = mock(PackageRepo.class);
        when(repo.getKey()).thenReturn(key);
        when(repo.isPriorityResolution()).thenReturn(priority);
        return repo;
    }
}
