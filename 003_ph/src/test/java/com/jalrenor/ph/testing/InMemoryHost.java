/*
 * Backs the package handler's mocked services with one in-memory map, so uploads, downloads,
 * existence checks and moves all read and write the same bytes. Stubbed uploads store content
 * under a "repo/path" key, and stubbed reads look up that key. A missing key makes reads throw
 * PackageNotFoundException or return a 404 unfound resource. Remote cache keys fold back onto
 * their remote repository, virtual members come from the shared members list, and system calls run
 * inline, so a test can seed files, run code and then inspect the map directly.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.resource.PackageUnfoundedResource;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.service.PackageUploadService;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageUploadContext;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.InternalPackageHandlerService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.resource.BaseResource;
import org.talleto.confprop.ConfProps;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The simulator's service aggregate over an in-memory storage ("repo/path" to bytes), for the core jobs that need
 * no package type. Members of a virtual repository are listed in {@link #members}.
 */
public class InMemoryHost extends MockPackageHandlerService {
    /**
     * Suffix that getRemoteCacheRepoKey appends and key() strips, so "remote-b-cache" and
     * "remote-b" address the same entries.
     */
    private static final String CACHE = "-cache";
    /**
     * Keyed "repo/path" as built by key(). It is public so tests can seed, inspect or remove
     * entries, and a TreeMap so its keys iterate in sorted order.
     */
    public final Map<String, byte[]> files = new TreeMap<>();
    /**
     * Returned as it is for every getSubRepositories call, whatever virtual key is asked, so all
     * virtual repositories share these members in the order they were added.
     */
    public final List<PackageRepo> members = new ArrayList<>();

    public InMemoryHost() throws Exception {
        // Both getters answer their second argument, the caller's default, so every configuration
        // property behaves as unset.
        doAnswer(i -> i.getArgument(1)).when(confProps).getBooleanValue(any(), any());
        doAnswer(i -> i.getArgument(1)).when(confProps).getIntValue(any(), any());
        PackageUploadService upload = packageUploadService;
        // A plain upload stores the context's content, overwriting any earlier bytes at that path,
        // and answers 201 either way.
        doAnswer(i -> {
            PackageUploadContext ctx = i.getArgument(0);
            put(ctx.getRepoKey(), ctx.getPath(), ctx.getContent());
            return Response.status(201).build();
        }).when(upload).upload(any(PackageUploadContext.class));
        // Stores the bytes and then answers with resource(), which now finds them, so the caller
        // gets a found resource at the target repo and path.
        doAnswer(i -> {
            put(i.getArgument(0), i.getArgument(1), i.getArgument(2));
            return resource(i.getArgument(0), i.getArgument(1));
        }).when(upload).uploadToVirtualOrRemoteCache(any(), any(), any());
        doAnswer(i -> {
            put(i.getArgument(0), i.getArgument(1), i.getArgument(2));
            return PackageArtifact.builder().repoKey(i.getArgument(0)).path(i.getArgument(1)).build();
        }).when(upload).uploadToVirtualOrRemoteCacheV2(any(), any(), any());
        when(upload.getTempUploadDir()).thenReturn(Files.createTempDirectory("ph-upload").toFile());

        PackageArtifactService artifacts = packageArtifactService;
        // Reads go through get(), so a missing path throws PackageNotFoundException instead of
        // giving an empty stream; each call wraps the stored array in a new stream.
        doAnswer(i -> new ByteArrayInputStream(get(i.getArgument(0), i.getArgument(1)))).when(artifacts).getStream(anyString(), anyString());
        doAnswer(i -> {
            PackageDownloadContext ctx = i.getArgument(0);
            return new ByteArrayInputStream(get(ctx.getRepoKey(), ctx.getPath()));
        }).when(artifacts).getStream(any(PackageDownloadContext.class));
        doAnswer(i -> PackageArtifact.builder().repoKey(i.getArgument(0)).path(i.getArgument(1))
                .length(get(i.getArgument(0), i.getArgument(1)).length).build()).when(artifacts).getArtifact(anyString(), anyString());
        // Unlike getStream, a missing path here yields a 404 unfound resource rather than an
        // exception.
        doAnswer(i -> {
            PackageDownloadContext ctx = i.getArgument(0);
            return resource(ctx.getRepoKey(), ctx.getPath());
        }).when(artifacts).getResource(any());
        doAnswer(i -> resource(i.getArgument(0), i.getArgument(1))).when(artifacts).getResourceFromVirtualCache(any(), any());
        doAnswer(i -> {
            BaseResource res = i.getArgument(0);
            return new ByteArrayInputStream(get(res.getRepoKey(), res.getPath()));
        }).when(artifacts).getStreamFromResource(any());

        PackageRepoService repos = packageRepoService;
        doAnswer(i -> i.getArgument(0)).when(repos).getDefaultDeploymentRepoKey(anyString());
        // Example: getRemoteCacheRepoKey("remote-b") gives "remote-b-cache", and
        // key("remote-b-cache", "p") gives "remote-b/p", so cached remote files land beside the
        // remote's own.
        doAnswer(i -> i.getArgument(0) + CACHE).when(repos).getRemoteCacheRepoKey(anyString());
        doAnswer(i -> files.containsKey(key(i.getArgument(0), i.getArgument(1)))).when(repos).existLocally(any(), any());
        doAnswer(i -> members).when(repos).getSubRepositories(any(), anyBoolean());
        // Moves every entry under the source folder. The arguments are source repo, target repo,
        // source path and target path, so move("a", "b", "x", "y") turns "a/x/f" into "b/y/f". The
        // trailing slash keeps "a/x2/f" out, and the key set is copied first because entries are
        // removed while iterating.
        doAnswer(i -> {
            String from = i.getArgument(0) + "/" + i.getArgument(2) + "/";
            String to = i.getArgument(1) + "/" + i.getArgument(3) + "/";
            new ArrayList<>(files.keySet()).stream().filter(k -> k.startsWith(from))
                    .forEach(k -> files.put(to + k.substring(from.length()), files.remove(k)));
            return null;
        }).when(repos).move(any(), any(), any(), any());

        // Runs the callable at once on the calling thread and returns its result, so
        // system-privileged code executes inline.
        doAnswer(i -> ((Callable<?>) i.getArgument(0)).call()).when(packageSecurityService).callAsSystem(any());
        InternalPackageHandlerService internal = internalPackageHandlerService;
        // Every repository gets the same mock specification, whose methods give Mockito's default
        // answers.
        when(internal.getPackageSpecification(anyString())).thenReturn(mock(PackageSpecification.class));
    }

    public ConfProps confProps() {
        return confProps;
    }

    public PackageArtifactService hostArtifactService() {
        return packageArtifactService;
    }

    public PackageUploadService hostUploadService() {
        return packageUploadService;
    }

    public PackageRepoService hostRepoService() {
        return packageRepoService;
    }

    public InternalPackageHandlerService internal() {
        return internalPackageHandlerService;
    }

    /**
     * Reads the whole stream into memory and replaces any bytes already at that key; the stream is
     * left open.
     */
    public void put(String repoKey, String path, InputStream in) throws Exception {
        files.put(key(repoKey, path), in.readAllBytes());
    }

    public String text(String repoKey, String path) throws PackageNotFoundException {
        return new String(get(repoKey, path));
    }

    /**
     * Shared lookup for every stubbed read. The exception message is "repoKey/path" with the repo
     * key as given, before any cache suffix is stripped.
     */
    private byte[] get(String repoKey, String path) throws PackageNotFoundException {
        byte[] bytes = files.get(key(repoKey, path));
        if (bytes == null) {
            throw new PackageNotFoundException(repoKey + "/" + path);
        }
        return bytes;
    }

    /** A remote repository and its cache share one storage, as in the simulator. */
    private static String key(String repoKey, String path) {
        // Example: ("remote-b-cache", "pkg/a.txt") and ("remote-b", "pkg/a.txt") both give
        // "remote-b/pkg/a.txt"; other repo keys pass through unchanged.
        return StringUtils.removeEnd(repoKey, CACHE) + "/" + path;
    }

    /**
     * A found resource keeps the requested repo key, cache suffix included, while a miss is an
     * unfound resource with status 404.
     */
    private BaseResource resource(String repoKey, String path) {
        return files.containsKey(key(repoKey, path)) ? new BaseResourceForTesting(repoKey, path, 0)
                : new PackageUnfoundedResource(repoKey, path, 404, "Not found");
    }
}
