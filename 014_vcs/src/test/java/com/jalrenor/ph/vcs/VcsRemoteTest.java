/*
 * Exercises the VCS endpoints of a GitHub-type remote, plus a few other provider types, with all
 * upstream content deployed into the remote's storage at the paths the service reads. The
 * constructor deploys a git smart-HTTP refs advertisement made of pkt-lines, with a default
 * branch, a feature branch and an annotated tag with its peeled entry, and most tests read refs,
 * branches, tags or archives based on it. Each test resolves a sub-resource through vcs(), which
 * lazily builds a Spring context under the vcsNew profile and wraps it in a PackageResource. The
 * last tests call the host's event listener and specification adapter directly, to check how
 * outgoing requests are rewritten and which cached paths expire.
 */
package com.jalrenor.ph.vcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerSpecificationAdapterImpl;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.vcs.resource.VcsResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsBranchesCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadBranchCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadBranchFileCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadCommitCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadReleaseCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadTagCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsRefsCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsTagsCommandResource;
import com.jalrenor.ph.vcs.spring.VcsBeansConfig;
import com.jalrenor.ph.vcs.spring.VcsEndPointsBeansConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.common.repo.PackageType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A VCS client against a GitHub remote (/api/vcs/...): the upstream refs advertisement, archives and release JSON are
 * the remote's content in the simulator, at the paths the service reads them from.
 */
class VcsRemoteTest extends PackageTestingEnvironment<VcsEndPointsBeansConfig> {
    private static final String REMOTE = "vcs-remote";
    /**
     * 40-character ids, the length of a SHA-1 hex object id: MAIN is HEAD and main, FEATURE the
     * feature branch, TAG_OBJECT the annotated tag object.
     */
    private static final String MAIN = "a".repeat(40);
    private static final String FEATURE = "b".repeat(40);
    private static final String TAG_OBJECT = "c".repeat(40);

    private AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    /**
     * JUnit creates a new instance for each test by default, so every test starts with this
     * repository and refs file.
     */
    VcsRemoteTest() {
        super(VcsEndPointsBeansConfig.class);
        arti.addPermissions("*", "*", PermissionType.values());
        arti.createRemoteRepo(REMOTE, "https://github.com/", new PhVcsGitConfiguration(PhVcsGitProvider.GITHUB), false);
        // The advertisement opens with the service pkt-line and a 0000 flush. HEAD's line carries
        // capabilities after a NUL, among them symref=HEAD:refs/heads/main, which marks main as
        // the default branch. v1.0 is listed as its tag object and then peeled with ^{} to MAIN,
        // and a final 0000 ends the list.
        deploy(REMOTE, "org/repo/gitrefs", (pkt("# service=git-upload-pack\n") + "0000"
                + pkt(MAIN + " HEAD\0multi_ack symref=HEAD:refs/heads/main agent=git/2\n") + pkt(FEATURE + " refs/heads/feature\n")
                + pkt(MAIN + " refs/heads/main\n") + pkt(TAG_OBJECT + " refs/tags/v1.0\n") + pkt(MAIN + " refs/tags/v1.0^{}\n")
                + "0000").getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void closeContext() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    void tagsAndBranchesAreListedFromTheUpstreamRefs() throws Exception {
        // The explicit type witness is needed because R cannot be inferred for a call chained
        // straight onto vcs().
        String tags = json(this.<VcsTagsCommandResource>vcs("tags").getTags(REMOTE, "org", "repo"));
        String branches = json(this.<VcsBranchesCommandResource>vcs("branches").getBranches(REMOTE, "org", "repo"));

        // Only v1.0 is listed, with TAG_OBJECT as commitId, so the peeled ^{} line yields neither
        // a separate tag nor the tag's id.
        assertEquals("[{\"name\":\"v1.0\",\"commitId\":\"" + TAG_OBJECT + "\",\"isBranch\":false,\"isDefaultBranch\":false}]", tags);
        // main is flagged as default through the symref on HEAD; contains is used because the
        // branch order is not asserted.
        assertTrue(branches.contains("{\"name\":\"main\",\"commitId\":\"" + MAIN + "\",\"isBranch\":true,\"isDefaultBranch\":true}"), branches);
        assertTrue(branches.contains("{\"name\":\"feature\",\"commitId\":\"" + FEATURE + "\",\"isBranch\":true,\"isDefaultBranch\":false}"), branches);
    }

    @Test
    void refsAreTheRawAdvertisement() throws Exception {
        Response refs = this.<VcsRefsCommandResource>vcs("refs").getRefs(REMOTE, "org", "repo");

        // The refs endpoint streams the stored advertisement byte for byte.
        assertArrayEquals(arti.getArtifactContent(REMOTE, "org/repo/gitrefs"), ((InputStream) refs.getEntity()).readAllBytes());
    }

    @Test
    void aTagArchiveComesFromTheProvidersTagUrl() throws Exception {
        // A GitHub tag zip is read from org/repo/archive/refs/tags/<tag>.zip.
        byte[] archive = deploy(REMOTE, "org/repo/archive/refs/tags/v1.0.zip", "zip of v1.0".getBytes(StandardCharsets.UTF_8));

        Response response = this.<VcsDownloadTagCommandResource>vcs("downloadTag").downloadTag(REMOTE, "org", "repo", "v1.0", "", "zip");

        assertArrayEquals(archive, bytes(response));
    }

    @Test
    void aPeeledTagEntryIsNoDownloadableTag() {
        // A name ending in ^{} is the peeled entry, and asking for it throws PackageException with
        // 404.
        assertStatus(404, () -> this.<VcsDownloadTagCommandResource>vcs("downloadTag")
                .downloadTag(REMOTE, "org", "repo", "v1.0^{}", "", "zip"));
    }

    @Test
    void aBranchArchiveComesFromTheProvidersBranchUrl() throws Exception {
        // A branch archive sits at org/repo/archive/<branch>.<ext>, without refs/heads.
        byte[] archive = deploy(REMOTE, "org/repo/archive/feature.tar.gz", "tgz of feature".getBytes(StandardCharsets.UTF_8));

        Response response = this.<VcsDownloadBranchCommandResource>vcs("downloadBranch").downloadBranch(REMOTE, "org", "repo", "feature", "", "tar.gz");

        assertArrayEquals(archive, bytes(response));
    }

    @Test
    void aFileInsideTheBranchZipIsServedAlone() throws Exception {
        deploy(REMOTE, "org/repo/archive/main.zip", zip("repo-main/README.md", "# repo"));
        VcsDownloadBranchCommandResource branch = vcs("downloadBranch");

        // main!path asks for one entry of the branch zip: the part before ! is the branch, the
        // part after is the full entry name, top folder included.
        assertEquals("# repo", new String(bytes(branch.downloadBranch(REMOTE, "org", "repo", "main!repo-main/README.md", "", "zip")),
                StandardCharsets.UTF_8));
        // A missing entry comes back as a 404 response, not as a thrown exception as for the
        // peeled tag.
        assertEquals(404, branch.downloadBranch(REMOTE, "org", "repo", "main!repo-main/missing.md", "", "zip").getStatus());
    }

    @Test
    void aCommitArchiveComesFromTheProvidersCommitUrl() throws Exception {
        // A commit archive is keyed by the commit id alone, at archive/<id>.zip.
        byte[] archive = deploy(REMOTE, "org/repo/archive/" + FEATURE + ".zip", "zip of a commit".getBytes(StandardCharsets.UTF_8));

        Response response = this.<VcsDownloadCommitCommandResource>vcs("downloadCommit").downloadCommit(REMOTE, "org", "repo", FEATURE, "", "zip");

        assertArrayEquals(archive, bytes(response));
    }

    @Test
    void theLatestReleaseIsResolvedThroughTheReleaseJson() throws Exception {
        // For latest, tag_name is read from this release JSON and names the tag whose archive is
        // served.
        deploy(REMOTE, "org/repo/releases/latest/latestRelease.json", "{\"tag_name\":\"v1.0\"}".getBytes(StandardCharsets.UTF_8));
        // The tar.gz release archive lives at tarball/<tag>, without a file extension.
        byte[] archive = deploy(REMOTE, "org/repo/tarball/v1.0", "release tgz".getBytes(StandardCharsets.UTF_8));

        Response response = this.<VcsDownloadReleaseCommandResource>vcs("downloadRelease").downloadRelease(REMOTE, "org", "repo", "latest", "", "tar.gz");

        assertArrayEquals(archive, bytes(response));
    }

    @Test
    void aFileAtABranchIsExtractedFromTheBranchArchiveOfAnArchivePluginServer() throws Exception {
        String stash = "vcs-stash";
        // This provider's refs file below is a plain id, tab, ref list rather than pkt-lines.
        arti.createRemoteRepo(stash, "https://stash.example/", new PhVcsGitConfiguration(PhVcsGitProvider.OLDSTASH), false);
        deploy(stash, "PRJ/repo/gitrefs", (MAIN + "\trefs/heads/main\n").getBytes(StandardCharsets.UTF_8));
        // Only the branch zip is stored, so the file has to be cut out of it.
        deploy(stash, "PRJ/repo/branches/main/repo-main.zip", zip("repo-main/README.md", "# repo", "repo-main/docs/a.md", "the doc"));

        // Here the path after ! leaves out the archive's top folder, unlike downloadBranch above.
        Response response = this.<VcsDownloadBranchFileCommandResource>vcs("downloadBranchFile").downloadBranchFile(stash, "PRJ", "repo", "main!docs/a.md", "");

        assertEquals("the doc", new String(bytes(response), StandardCharsets.UTF_8));
        // The extracted file is also stored in the remote at branches/main/<path>.
        assertEquals("the doc", new String(arti.getArtifactContent(stash, "PRJ/repo/branches/main/docs/a.md"), StandardCharsets.UTF_8));
    }

    @Test
    void anyPathOfTheRemoteIsServedByTheRepositoryResource() throws Exception {
        byte[] file = deploy(REMOTE, "org/repo/raw/main/README.md", "# repo".getBytes(StandardCharsets.UTF_8));

        // With a repository key in place of a command name, vcs() yields the VcsResource, which
        // serves any stored path.
        assertArrayEquals(file, bytes(this.<VcsResource>vcs(REMOTE).downloadFile("org/repo/raw/main/README.md")));
    }

    @Test
    void refsMissingUpstreamAreNotFound() {
        // Nothing is deployed for org/missing, so the tag listing throws.
        PackageException e = assertThrows(PackageException.class,
                () -> this.<VcsTagsCommandResource>vcs("tags").getTags(REMOTE, "org", "missing"));

        assertEquals(404, e.getStatus());
        // The message names the smart-HTTP refs URL built from the base URL, org, repo plus .git,
        // and the upload-pack query.
        assertTrue(e.getMessage().contains("https://github.com/org/missing.git/info/refs?service=git-upload-pack"), e.getMessage());
    }

    @Test
    void aBitbucketServerAnswering401ForTheRepositoryIsNotFound() throws Exception {
        String stash = "vcs-bitbucket-server";
        // For the STASH provider the repository is checked through the REST API at the URL
        // registered below, and a 401 there is reported as 404.
        arti.createRemoteRepo(stash, "https://stash.example/", new PhVcsGitConfiguration(PhVcsGitProvider.STASH), false);
        CloseableHttpResponse unauthorized = mock(CloseableHttpResponse.class);
        when(unauthorized.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, 401, "Unauthorized"));
        arti.mockRemoteHttpRequest(stash, "https://stash.example/rest/api/1.0/projects/PRJ/repos/repo", unauthorized);

        assertStatus(404, () -> this.<VcsBranchesCommandResource>vcs("branches").getBranches(stash, "PRJ", "repo"));
    }

    @Test
    void outgoingGithubRefsRequestsGetGitHeaders() {
        HttpGet refs = new HttpGet("https://github.com/org/repo.git/info/refs?service=git-upload-pack");
        Multimap<String, String> headers = ArrayListMultimap.create();
        headers.put("User-Agent", "host/7");

        beforeRemoteHttpMethodExecution(refs, headers);

        // Each value list holds exactly one entry, so the earlier User-Agent was replaced rather
        // than added to.
        assertEquals("[*/*]", headers.get("Accept").toString());
        assertEquals("[git/2.0]", headers.get("User-Agent").toString());
    }

    @Test
    void outgoingSmartRemoteRequestsPutTheActionBeforeTheRepositoryKey() {
        // A remote pointing at another host's VCS API: the listener swaps the action and the
        // repository key in the path and keeps the query.
        HttpGet download = new HttpGet("https://other.example/artifactory/api/vcs/their-vcs/downloadTag/org/repo/v1.0?ext=zip");

        beforeRemoteHttpMethodExecution(download, ArrayListMultimap.create());

        assertEquals("https://other.example/artifactory/api/vcs/downloadTag/their-vcs/org/repo/v1.0?ext=zip", download.getURI().toString());
    }

    @Test
    void refsReleasesAndGithubBranchesExpireButTagsDoNot() throws Exception {
        arti.createRemoteRepo("vcs-gitlab", "https://gitlab.example/", new PhVcsGitConfiguration(PhVcsGitProvider.GITLAB), false);
        // The host adapter receives the specification from config, so it applies the VCS expiry
        // rules.
        doAnswer(invocation -> config.packageSpecification())
                .when(phs().internalPackageHandlerService()).getPackageSpecification(any(PackageType.class));
        PackageHandlerSpecificationAdapterImpl host = new PackageHandlerSpecificationAdapterImpl(phs().internalPackageHandlerService());

        // For GitLab, the refs file and the latest-release JSON expire.
        assertTrue(host.isExpirable("vcs-gitlab", PackageType.VCS, "org/repo/gitrefs"));
        assertTrue(host.isExpirable("vcs-gitlab", PackageType.VCS, "org/repo/releases/latest/latestRelease.json"));
        // A branch archive expires for the GitHub remote but not for the GitLab one.
        assertTrue(host.isExpirable(REMOTE, PackageType.VCS, "org/repo/branches/main/repo-main.zip"));
        assertFalse(host.isExpirable("vcs-gitlab", PackageType.VCS, "org/repo/branches/main/repo-main.zip"));
        // A tag archive does not expire for the GitHub remote.
        assertFalse(host.isExpirable(REMOTE, PackageType.VCS, "org/repo/tags/v1.0/repo-v1.0.zip"));
    }

    /**
     * Makes the remote-repository lookup return config's remote, then runs the host listener on
     * the request, with the URI's own path as the resource path; the listener edits the headers
     * and URI in place. The checked PackageException declared by the stubbed call is wrapped as
     * unchecked, so callers need no throws clause.
     */
    private void beforeRemoteHttpMethodExecution(HttpGet outgoing, Multimap<String, String> headers) {
        try {
            doAnswer(invocation -> config.packageRemoteRepository()).when(phs().internalPackageHandlerService()).getRemoteRepository(any());
        } catch (PackageException e) {
            throw new IllegalStateException(e);
        }
        new PackageHandlerArtifactEventListenerImpl(phs().internalPackageHandlerService())
                .beforeRemoteHttpMethodExecution(outgoing, null, headers, PackageType.VCS, REMOTE, outgoing.getURI().getPath());
    }

    private MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    /**
     * The sub-resource the host reaches for a GET on /api/vcs/{context}/...: a command resource when the context is
     * a command name, else the repository resource.
     */
    @SuppressWarnings("unchecked")
    private <R> R vcs(String context) throws PackageException {
        // The unchecked cast relies on the caller naming the right sub-resource type; a wrong one
        // fails at the call site with ClassCastException.
        return (R) (Object) resource().handle("vcs", context, request());
    }

    /**
     * PackageResource over the VCS configurations as the host scans them, under the vcsNew profile.
     */
    private PackageResource resource() {
        // Built once per test. The vcsNew profile is activated before the configs are registered,
        // so profile-dependent beans are decided at refresh, and the host service is registered
        // first so beans can be wired to it.
        if (packageResource == null) {
            context = new AnnotationConfigApplicationContext();
            context.getEnvironment().setActiveProfiles("vcsNew");
            context.getBeanFactory().registerSingleton("packageHandlerService", phs());
            context.register(VcsBeansConfig.class, VcsEndPointsBeansConfig.class);
            context.refresh();
            packageResource = new PackageResource(phs().internalPackageHandlerService(), phs(), context);
        }
        return packageResource;
    }

    /**
     * Only the GET method is set up; the request has no headers.
     */
    private static HttpServletRequest request() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        return request;
    }

    /**
     * Returns the content so tests can compare the served bytes with what they stored.
     */
    private byte[] deploy(String repoKey, String path, byte[] content) {
        arti.deploy(repoKey, path, new ByteArrayInputStream(content));
        return content;
    }

    /**
     * Checks for 200 before reading, so a failed response shows up as a status mismatch rather
     * than a cast error.
     */
    private static byte[] bytes(Response response) throws IOException {
        assertEquals(200, response.getStatus());
        return ((InputStream) response.getEntity()).readAllBytes();
    }

    /**
     * Checks the JSON media type, then serializes the entity with Jackson so its fields can be
     * compared as text.
     */
    private static String json(Response response) throws IOException {
        assertEquals("application/json", response.getMediaType().toString());
        return new ObjectMapper().writeValueAsString(response.getEntity());
    }

    /**
     * Arguments alternate between entry name and text and must come in pairs; unlike
     * SwiftTestBase.archive, no top folder is added.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * A git pkt-line is four lowercase hex digits giving the UTF-8 byte length plus 4 for the
     * prefix itself, then the line: "# service=git-upload-pack\n" is 26 bytes, so the prefix is
     * 001e.
     */
    private static String pkt(String line) {
        return String.format("%04x", line.getBytes(StandardCharsets.UTF_8).length + 4) + line;
    }

    /**
     * Lets endpoint calls that throw checked exceptions be passed as lambdas to assertStatus.
     */
    private interface Call {
        Object call() throws Exception;
    }

    /**
     * The call must throw a PackageException carrying the given status; a normal return fails the
     * test.
     */
    private static void assertStatus(int status, Call call) {
        assertEquals(status, assertThrows(PackageException.class, call::call).getStatus());
    }
}
