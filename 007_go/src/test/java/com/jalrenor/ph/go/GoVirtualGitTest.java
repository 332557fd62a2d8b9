/*
 * Drives the Go endpoints of a virtual repository whose remote member resolves modules through the
 * GitHub API. Each test first stubs the API answers the remote's outgoing HTTP calls receive, or
 * deploys bytes straight into the remote's storage, and then asks the virtual for info, go.mod,
 * zip, the version list or latest. The stubs are keyed by exact URL, so they must be in place
 * before the go requests run. createRepos runs before every test and allows external dependencies
 * for every path; the last test turns that back off and expects a 403.
 */
package com.jalrenor.ph.go;

import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.model.PackageDescriptorKey;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The go command against a virtual repository whose remote member is in git mode (GitHub provider): the GitHub API
 * answers through the host's remote HTTP calls, the refs, go.mod and zipball are the remote's content.
 */
class GoVirtualGitTest extends GoTestBase {
    /**
     * tag is called with owner "acme" and repo "tool", the two path parts after the host, so its
     * stubbed API URLs line up with this module.
     */
    static final String MODULE = "github.com/acme/tool";
    static final String API = "https://api.github.com/repos/";
    /**
     * Every tag ref answers with this commit hash, and tag's commit query asks for the same value,
     * so the two stubs chain together.
     */
    static final String SHA = "1234567890abcdef1234567890abcdef12345678";
    /**
     * The committer date of that commit, which the first test expects back as the info's Time.
     */
    static final String DATE = "2024-01-02T03:04:05Z";

    @BeforeEach
    void createRepos() throws Exception {
        RepositoryData local = arti.createLocalRepo(LOCAL, false);
        RepositoryData remote = arti.createRemoteRepo(REMOTE, "https://github.com", new PhVcsGitConfiguration(PhVcsGitProvider.GITHUB), false);
        // local is passed twice: the registry test shows a publish to a virtual built this way
        // landing in the local repository, and local is also a member next to remote.
        arti.createVirtualRepo(VIRTUAL, local, local, remote);
        // The stub matches only the virtual key with default false. Returning true lets the
        // git-mode member be used. aGitMemberNeedsExternalDependenciesAllowedOnTheVirtual stubs it
        // again to false.
        when(phs().configService().getBooleanValue(eq(VIRTUAL), eq(PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED), eq(false))).thenReturn(true);
        // The single pattern "**" admits every module path.
        when(phs().configService().getStringCollectionsValue(VIRTUAL, PackageDescriptorKey.GET_EXTERNAL_DEPENDENCIES_PATTERNS)).thenReturn(List.of("**"));
    }

    /**
     * Wraps the body in a mocked 200 response with a UTF-8 entity and registers it for that URL on
     * the remote.
     */
    private void github(String url, String body) throws Exception {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"));
        when(response.getEntity()).thenReturn(new StringEntity(body, StandardCharsets.UTF_8));
        arti.mockRemoteHttpRequest(REMOTE, url, response);
    }

    /**
     * For example, tag("acme", "tool", "v1.2.0") stubs .../repos/acme/tool/git/refs/tags/v1.2.0,
     * whose object.sha is SHA, and .../repos/acme/tool/commits?sha=SHA&per_page=1, which returns
     * one commit with committer date DATE.
     */
    private void tag(String owner, String repo, String version) throws Exception {
        github(API + owner + "/" + repo + "/git/refs/tags/" + version, "{\"ref\":\"refs/tags/" + version + "\",\"object\":{\"sha\":\"" + SHA + "\"}}");
        github(API + owner + "/" + repo + "/commits?sha=" + SHA + "&per_page=1",
                "[{\"sha\":\"" + SHA + "\",\"commit\":{\"committer\":{\"date\":\"" + DATE + "\"}}}]");
    }

    /**
     * Places the bytes at the path inside the remote repository itself rather than behind an HTTP
     * stub.
     */
    private void deploy(String path, byte[] content) {
        arti.deploy(REMOTE, path, new ByteArrayInputStream(content));
    }

    @Test
    void aTaggedVersionIsServedAsInfoModAndARepackedZip() throws Exception {
        tag("acme", "tool", "v1.2.0");
        deploy(MODULE + "/@v/v1.2.0.mod", ("module " + MODULE + "\n").getBytes(StandardCharsets.UTF_8));
        // The zip has a single top-level folder, acme-tool-1234567, which the assertions below
        // expect to be replaced.
        deploy(MODULE + "/@v/v1.2.0.zip", zip(Map.of("acme-tool-1234567/go.mod", "module " + MODULE + "\n",
                "acme-tool-1234567/main.go", "package main\n")));

        String info = body(go(VIRTUAL).pullInfo(MODULE, null, "v1.2.0"));
        String mod = body(go(VIRTUAL).pullModFile(MODULE, null, "v1.2.0"));
        byte[] zip = bytes(go(VIRTUAL).pullArchive(MODULE, null, "v1.2.0"));

        // Uses contains, so the field order and any extra fields in the info JSON do not matter.
        assertTrue(info.contains("\"Version\":\"v1.2.0\"") && info.contains("\"Time\":\"" + DATE + "\""), info);
        assertEquals("module " + MODULE + "\n", mod);
        assertEquals(Set.of(MODULE + "@v1.2.0/go.mod", MODULE + "@v1.2.0/main.go"), entries(zip));
        assertEquals(MODULE, prop(arti.getArtifact(REMOTE, MODULE + "/@v/v1.2.0.zip"), "go.name"));
    }

    @Test
    void theTagsAreTheVersionListAndTheHighestIsLatest() throws Exception {
        // The gitrefs file holds tab-separated hash/ref lines, including a branch ref that the
        // version list must leave out.
        deploy("acme/tool/gitrefs", (SHA + "\trefs/heads/main\n" + SHA + "\trefs/tags/v1.0.0\n" + SHA + "\trefs/tags/v1.2.0\n")
                .getBytes(StandardCharsets.UTF_8));
        tag("acme", "tool", "v1.2.0");

        // Only v1.2.0 has API stubs. The list test relies on the gitrefs file, while latest needs
        // the tag's info.
        String list = body(go(VIRTUAL).listModuleVersions(MODULE, null));
        String latest = body(go(VIRTUAL).pullLatestVersionInfo(MODULE, null));

        // The list is split on any whitespace into a sorted set, so separators and order do not
        // matter. refs/heads/main is absent from the expected set.
        assertEquals(Set.of("v1.0.0", "v1.2.0"), new TreeSet<>(List.of(list.trim().split("\\s+"))));
        assertTrue(latest.contains("\"Version\":\"v1.2.0\""), latest);
    }

    @Test
    void aGoogleSourceModuleIsReadFromItsGithubMirror() throws Exception {
        // The go-get=1 page carries a go-import meta tag that points golang.org/x/text at a git
        // repository.
        github("https://golang.org/x/text?go-get=1",
                "<html><head><meta name=\"go-import\" content=\"golang.org/x/text git https://go.googlesource.com/text\"></head></html>");
        // The API stubs use owner golang and repo text, so the info must come from that GitHub
        // repository.
        tag("golang", "text", "v0.3.0");

        String info = body(go(VIRTUAL).pullInfo("golang.org/x/text", null, "v0.3.0"));

        assertTrue(info.contains("\"Version\":\"v0.3.0\""), info);
    }

    @Test
    void aGitMemberNeedsExternalDependenciesAllowedOnTheVirtual() {
        // Overrides the true returned by createRepos for this test only.
        when(phs().configService().getBooleanValue(eq(VIRTUAL), eq(PackageDescriptorKey.IS_EXTERNAL_DEPENDENCIES_ENABLED), eq(false))).thenReturn(false);

        assertStatus(403, () -> go(VIRTUAL).pullInfo(MODULE, null, "v1.2.0"));
    }

    /**
     * Collects every entry name, including any directory entries, into a sorted set.
     */
    private static Set<String> entries(byte[] zip) throws IOException {
        Set<String> names = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
