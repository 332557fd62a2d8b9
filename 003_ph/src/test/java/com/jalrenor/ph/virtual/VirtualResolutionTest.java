/*
 * Exercises virtual resolution end to end over an InMemoryHost whose virtual repositories have two
 * members, local-a then remote-b. The work queue mock runs each task synchronously on the calling
 * thread, so merged metadata is stored before the call returns. The tests cover first-found
 * resolution and results collected from several members, including which failure wins when no
 * member holds the file. They also cover merging name==version metadata into a cached file that
 * later calls serve.
 */
package com.jalrenor.ph.virtual;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.service.PackageHandlerVirtualServiceImpl;
import com.jalrenor.ph.service.PackageHandlerWorkQueueTask;
import com.jalrenor.ph.testing.InMemoryHost;
import com.jalrenor.ph.testing.PackageRepoForTesting;
import com.jalrenor.ph.testing.ReposItemsThreadLocalCacheMock;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talleto.common.resource.BaseResource;
import org.talleto.workqueue.WorkItem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class VirtualResolutionTest {
    private final InMemoryHost host = new InMemoryHost();
    private final VirtualRepoTraversalProvider provider;
    private final PackageHandlerVirtualServiceImpl virtualService;

    VirtualResolutionTest() throws Exception {
        // local-a is added first, so it answers when both members hold a path; the Collector
        // treats remote-b as the remote member.
        host.members.add(new PackageRepoForTesting(null, "local-a", false, true, true, null));
        host.members.add(new PackageRepoForTesting(null, "remote-b", true, false, false, "http://127.0.0.1:1"));
        // Runs the queued task's doJob directly on the single work item, so queued metadata work
        // completes inside the calling test step.
        doAnswer(i -> {
            i.<PackageHandlerWorkQueueTask<WorkItem>>getArgument(2).doJob(List.of(i.<WorkItem>getArgument(1)));
            return null;
        }).when(host.workQueueService()).executeTaskSyncAndWait(any(), any(), any());
        // Every repository key resolves to a mock virtual repository with Mockito's default
        // answers.
        when(host.internal().getRepository(anyString())).thenReturn(mock(PackageVirtualRepository.class));
        provider = new VirtualRepoTraversalProviderImpl(host.hostRepoService(), host.hostArtifactService(),
                host.hostUploadService(), host.conflictsGuardService(), host.confProps(), new ReposItemsThreadLocalCacheMock(),
                new SimpleMeterRegistry(), host.workQueueService());
        virtualService = new PackageHandlerVirtualServiceImpl(host.internal(), host.hostArtifactService(), provider);
    }

    @Test
    void firstFoundAnswersFromTheFirstMemberHoldingThePath() throws Exception {
        PackageRepo virtual = new PackageRepoForTesting(null, "virtual", false, false);
        PackageDownloadContext ctx = new PackageDownloadContext("virtual", "pkg/a.txt");
        // Nothing is stored yet, so each member's getResource yields 404 and the traversal answers
        // an unfound resource with that status.
        assertEquals(404, ((PackageUnfoundedResource) virtualService.getItemInfoFromVirtual(virtual, ctx)).getStatusCode());

        // With the file only in remote-b, that member answers; once local-a holds it too, local-a
        // wins because it is listed first.
        host.put("remote-b", "pkg/a.txt", text("b"));
        assertEquals("remote-b", virtualService.getItemInfoFromVirtual(virtual, ctx).getRepoKey());
        host.put("local-a", "pkg/a.txt", text("a"));
        assertEquals("local-a", virtualService.getItemInfoFromVirtual(virtual, ctx).getRepoKey());
    }

    @Test
    void collectedResultsAreMergedAndAForbiddenMemberOutranksNotFound() throws Exception {
        // With collectedAll both members are read in member order, so getMergedResult joins "1.0"
        // and "2.0" into "1.0,2.0".
        host.put("local-a", "v.txt", text("1.0"));
        host.put("remote-b", "v.txt", text("2.0"));
        assertEquals("1.0,2.0", virtualService.getResultFromVirtual(new PackageDownloadContext("virtual", "v.txt"),
                new Collector(VirtualResolverState.collectedAll, "v.txt")));
        // a hit in a priority member ends the traversal at the first non-priority member
        assertEquals("1.0", virtualService.getResultFromVirtual(new PackageDownloadContext("virtual", "v.txt"),
                new Collector(VirtualResolverState.collectedPriority, "v.txt")));

        // Neither member holds secret.txt: local-a fails with PackageNotFoundException and
        // remote-b with a 403 PackageException, and the status that surfaces must be 403.
        PackageException e = assertThrows(PackageException.class, () -> virtualService.getResultFromVirtual(
                new PackageDownloadContext("virtual", "secret.txt"), new Collector(VirtualResolverState.collectedAll, "secret.txt")));
        assertEquals(403, e.getStatus());
    }

    @Test
    void mergerMergesTheMembersMetadataAndServesItFromTheVirtualCache() throws Exception {
        // Trace: local-a gives a to {a==1} and b to {b==1}, and remote-b gives a to {a==2} and c
        // to {c==1}. Keeping local-a's row for a and adding c yields a==1, b==1 and c==1 once
        // sorted.
        host.put("local-a", "index.txt", text("a==1\nb==1"));
        host.put("remote-b", "index.txt", text("a==2\nc==1"));
        PackageDownloadContext ctx = new PackageDownloadContext("virtual", "index.txt");

        // The merged file is stored in the virtual repository under getCachePath, here
        // ".merged/index.txt", and the resource returned belongs to the virtual repo.
        BaseResource merged = provider.getVirtualRepoTraversalMerger().resolve(ctx, new LineMerger());
        assertEquals("virtual", merged.getRepoKey());
        // the priority member's rows win for a name it holds; the other names are a union
        assertEquals("a==1\nb==1\nc==1", host.text("virtual", ".merged/index.txt"));

        // After local-a loses its index, the cached merge still shows a==1 and b==1, rows only
        // local-a had, so this resolve served the stored file instead of merging again.
        host.files.remove("local-a/index.txt");
        assertEquals(".merged/index.txt", provider.getVirtualRepoTraversalMerger().resolve(ctx, new LineMerger()).getPath());
        assertEquals("a==1\nb==1\nc==1", host.text("virtual", ".merged/index.txt"));
    }

    /**
     * Encodes with the platform default charset, the same one host.text decodes with.
     */
    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /** Reads a file in every member; a local member without it answers 404, a remote one 403. */
    private class Collector implements PackageVirtualApiResolverController<PackageRepository, String> {
        private final VirtualResolverState state;
        private final String file;
        /**
         * Holds each member's value in call order and is never cleared, so one Collector serves a
         * single resolution.
         */
        private final List<String> found = new ArrayList<>();

        Collector(VirtualResolverState state, String file) {
            this.state = state;
            this.file = file;
        }

        /**
         * A remote member without the file refuses with 403, while a local member without it
         * reaches host.text, which throws PackageNotFoundException.
         */
        public String executeApiOnRepo(PackageRepository repository, PackageRepo repo) throws PackageException {
            if (repo.isRemote() && !host.files.containsKey(repo.getKey() + "/" + file)) {
                throw new PackageException(403, "Forbidden", "no read permission");
            }
            String value = host.text(repo.getKey(), file);
            found.add(value);
            return value;
        }

        public VirtualResolverState getResolverState() {
            return state;
        }

        /**
         * Answers null when no member produced a value, otherwise the values joined with commas in
         * the order they were found.
         */
        public String getMergedResult(String virtualRepoKey, PackageRequestContext ctx) {
            return found.isEmpty() ? null : String.join(",", found);
        }
    }

    /**
     * Example: "a==2" has the identifier "a"; a line without "==" makes indexOf return -1, and
     * substring then throws.
     */
    record Row(String line) implements PackageMetadataRow {
        public String getPackageIdentifier() {
            return line.substring(0, line.indexOf("=="));
        }
    }

    /** Merges "name==version" lines of the members into one sorted file. */
    private class LineMerger implements PackageVirtualRepoMetadataMergerTraversable<Row> {
        /**
         * Groups lines by name into a sorted map, keeping each name's rows in file order without
         * duplicates; "a==1\nb==1" becomes {a=[a==1], b=[b==1]}.
         */
        public Map<String, LinkedHashSet<Row>> extract(InputStream in, String virtualRepoKey, String localRepoKey, PackageRepo repo) {
            return new String(readAll(in)).lines().map(Row::new).collect(Collectors.groupingBy(Row::getPackageIdentifier,
                    TreeMap::new, Collectors.toCollection(LinkedHashSet::new)));
        }

        /**
         * Flattens every kept row, sorts the lines as strings and joins them with newlines,
         * leaving no trailing newline.
         */
        public InputStream toInputStream(Map<String, PackageMetadataVersionsSet<Row>> versionsByName, PackageRequestContext ctx) {
            return text(versionsByName.values().stream().flatMap(v -> v.getVersions().stream()).map(Row::line)
                    .sorted().collect(Collectors.joining("\n")));
        }

        /**
         * Example: the path "index.txt" is cached at ".merged/index.txt" in the virtual
         * repository.
         */
        public String getCachePath(PackageRequestContext ctx) {
            return ".merged/" + ctx.getPath();
        }

        public String getVirtualMetadataWorkQueueName() {
            return "merge";
        }

        public VirtualResolutionStrategyType getVirtualResolutionStrategy(PackageRequestContext ctx) {
            return VirtualResolutionStrategyType.MERGER;
        }

        /**
         * The host's getResource reports a missing path as a 404 resource, so the rethrow as
         * IllegalStateException covers only a PackageException it actually throws.
         */
        public BaseResource getResourceFromRepo(PackageRequestContext ctx, PackageRepo repo) {
            try {
                return host.hostArtifactService().getResource(new PackageDownloadContext(repo.getKey(), ctx.getPath()));
            } catch (PackageException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Rethrows read failures unchecked because extract declares no checked exception.
         */
        private byte[] readAll(InputStream in) {
            try {
                return in.readAllBytes();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
