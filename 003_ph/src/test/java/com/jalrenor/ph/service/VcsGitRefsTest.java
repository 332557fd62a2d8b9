/*
 * Tests the git support of the VCS service with mocked artifact, repository and config services.
 * The remote base URL is fixed, the config answers one provider per test, and every stream fetch
 * returns the body the test set. The tests parse a plain ref listing with a tag, a peeled tag and
 * HEAD; build a GitLab file download from a pkt-line advertisement; and expect 404 when the answer
 * is HTML rather than refs.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.acl.vcs.git.GitRef;

import javax.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Git refs and provider download URLs as the VCS service uses them (acl.vcs). */
class VcsGitRefsTest {
    private static final String REPO_KEY = "vcs-remote";
    /**
     * Forty hex characters, the length of a SHA-1 git object id; A, B and T differ only in the
     * repeated character.
     */
    private static final String A = "a".repeat(40);
    private static final String B = "b".repeat(40);
    private static final String T = "c".repeat(40);

    private final PackageArtifactService artifacts = mock(PackageArtifactService.class);
    private final PackageHandlerArtifactoryConfigService config = mock(PackageHandlerArtifactoryConfigService.class);
    private final PackageHandlerVcsServiceImpl vcs;
    private final ArgumentCaptor<PackageDownloadContext> refs = ArgumentCaptor.forClass(PackageDownloadContext.class);

    VcsGitRefsTest() throws PackageException {
        PackageRepoService repos = mock(PackageRepoService.class);
        when(repos.getRemoteRepoBaseUrl(REPO_KEY)).thenReturn("https://git.example/");
        // download answers an empty 200, so file downloads succeed and their request can be
        // captured.
        when(artifacts.download(any())).thenReturn(Response.ok().build());
        vcs = new PackageHandlerVcsServiceImpl(artifacts, repos, config, mock(PackageHandlerUploadService.class),
                mock(PackageHandlerSecurityService.class));
    }

    @Test
    void aDumbAdvertisementKeepsPeeledTagsUnlessExcludedAndTakesTheDefaultBranchFromHead() throws Exception {
        provider(PhVcsGitProvider.OLDSTASH);
        // HEAD and master share A, so master is expected as the default branch. v2 points at T,
        // and its peeled entry v2^{} points at A.
        advertise(A + "\tHEAD\n" + B + "\trefs/heads/dev\n" + A + "\trefs/heads/master\n" + T + "\trefs/tags/v2\n"
                + A + "\trefs/tags/v2^{}\n");

        // Looking up A with false as the last argument is expected to give the peeled tag v2^{},
        // not master or HEAD. Of the refs built here, only master has both flags true.
        assertEquals(new GitRef("v2^{}", A, false, false), vcs.getGitRef(REPO_KEY, "PRJ", "repo", A, false));
        assertEquals(Set.of(new GitRef("dev", B, true, false), new GitRef("master", A, true, true)),
                vcs.getBranches(REPO_KEY, "PRJ", "repo"));
        // Two stream fetches, one per call, so nothing from getGitRef is reused by getBranches.
        verify(artifacts, times(2)).getStream(refs.capture());
        // For this provider, refs come from scm/<project>/<repo>.git/info/refs with the
        // git-upload-pack service query.
        assertEquals("scm/PRJ/repo.git/info/refs?service=git-upload-pack", refs.getValue().getAlternativeUrl());
    }

    @Test
    void aGitLabFileIsFetchedThroughTheFilesApiWithAnEncodedPath() throws PackageException {
        provider(PhVcsGitProvider.GITLAB);
        // A single pkt-line whose ref is followed by a NUL and a capability, then the 0000 flush
        // that ends the advertisement.
        advertise(pkt(A + " refs/heads/main\0agent=git/2\n") + "0000");

        vcs.downloadBranchFile(REPO_KEY, "GET", "group", "sub/proj", "main", "", "zip", "docs/README.md");

        PackageDownloadContext download = downloaded();
        // Slashes in both the project path group/sub/proj and the file path are encoded as %2F,
        // and the branch goes into the ref query.
        assertEquals("api/v4/projects/group%2Fsub%2Fproj/repository/files/docs%2FREADME.md/raw?ref=main",
                download.getAlternativeUrl());
        // The stored path keeps its slashes unencoded: project, branches, branch name, then the
        // file path.
        assertEquals("group/sub/proj/branches/main/docs/README.md", download.getPath());
    }

    @Test
    void anAnswerThatIsNoRefAdvertisementIsNotFound() throws PackageException {
        provider(PhVcsGitProvider.GITHUB);
        advertise("<html>sign in</html>");

        // getTags is expected to refuse an HTML page with status 404.
        assertEquals(404, assertThrows(PackageException.class, () -> vcs.getTags(REPO_KEY, "org", "repo")).getStatus());
    }

    private void provider(PhVcsGitProvider provider) throws PackageException {
        when(config.getVcsConfigOfRemoteRepo(REPO_KEY)).thenReturn(new PhVcsGitConfiguration(provider));
    }

    private void advertise(String body) throws PackageException {
        // thenAnswer builds a fresh stream for each call, so every fetch reads the full body; a
        // single returned stream would be empty after its first read.
        when(artifacts.getStream(any(PackageDownloadContext.class)))
                .thenAnswer(i -> new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private PackageDownloadContext downloaded() throws PackageException {
        // verify with no count requires exactly one download call.
        ArgumentCaptor<PackageDownloadContext> captor = ArgumentCaptor.forClass(PackageDownloadContext.class);
        verify(artifacts).download(captor.capture());
        return captor.getValue();
    }

    private static String pkt(String line) {
        // The prefix is the UTF-8 byte length of the line plus the four prefix bytes, in four
        // lowercase hex digits; the GitLab line is 69 bytes, and 73 becomes 0049.
        return String.format("%04x", line.getBytes(StandardCharsets.UTF_8).length + 4) + line;
    }
}
