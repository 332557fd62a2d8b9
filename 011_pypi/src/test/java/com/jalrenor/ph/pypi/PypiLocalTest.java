/*
 * Drives the PyPI endpoints of a local repository that is created fresh before each test:
 * twine-style multipart uploads, the repository and package simple indexes, redirects, downloads,
 * XML-RPC search, and index upkeep after a delete or move. Each test builds its request through
 * pypi(repo, path) and deploys wheels with the base-class helpers. It then checks the status, the
 * stored bytes, or the generated HTML and XML. The generated pages live under .pypi/ in the
 * repository: simple.html lists the packages, and name/name.html holds each package's files.
 */
package com.jalrenor.ph.pypi;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * pip and twine against a local repository, through PackageResource as the host mounts it.
 */
class PypiLocalTest extends PypiTestBase {

    @BeforeEach
    void createRepo() {
        arti.createLocalRepo(LOCAL, false);
    }

    @Test
    void repoInfoAnswersOk() throws Exception {
        assertEquals(200, pypi(LOCAL, "").repoInfo().getStatus());
    }

    @Test
    void twineUploadStoresAndIndexesTheDistribution() throws Exception {
        byte[] wheel = wheel("Foo.Bar", "1.0", "A foo bar");
        // The form imitates twine's file_upload with the display name Foo.Bar, so the test can
        // tell the normalized name apart from the name as given.
        FormDataMultiPart form = new FormDataMultiPart()
                .field(":action", "file_upload").field("protocol_version", "1").field("filetype", "bdist_wheel")
                .field("name", "Foo.Bar").field("version", "1.0").field("summary", "A foo bar");
        form.bodyPart(filePart(wheel, wheelName("Foo.Bar", "1.0")));

        Response response = pypi(LOCAL, "").handleMultipartForm(form);

        assertEquals(201, response.getStatus());
        // The file is stored under the name as given (Foo.Bar/1.0/…), while the
        // pypi.normalized.name property holds foo-bar.
        String path = "Foo.Bar/1.0/" + wheelName("Foo.Bar", "1.0");
        assertArrayEquals(wheel, arti.getArtifactContent(LOCAL, path));
        assertEquals("foo-bar", arti.getArtifact(LOCAL, path).getProperties().get("pypi.normalized.name").iterator().next());
        // The repository page links to the normalized name and shows the original name as the link
        // text. The requires-python value is HTML-escaped, so > becomes &gt;.
        assertTrue(new String(arti.getArtifactContent(LOCAL, ".pypi/simple.html"), StandardCharsets.UTF_8)
                .contains("<a href=\"foo-bar\" data-requires-python=\"&gt;=3.8\">Foo.Bar</a>"));
        assertNotNull(arti.getArtifact(LOCAL, ".pypi/foo-bar/foo-bar.html"));
    }

    @Test
    void unknownActionIsABadRequest() throws Exception {
        // remove_pkg is not an accepted action, so a 400 response comes back instead of an
        // exception.
        FormDataMultiPart form = new FormDataMultiPart().field(":action", "remove_pkg").field("name", "foo").field("version", "1");
        Response response = pypi(LOCAL, "").handleMultipartForm(form);
        assertEquals(400, response.getStatus());
    }

    @Test
    void repoIndexListsThePackages() throws Exception {
        deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        deployWheel(LOCAL, "Baz", "2.0", "Baz");

        String html = body(pypi(LOCAL, "simple/").getRepoIndex());

        // Entries appear in sorted order, so Baz comes before foo-bar. The href uses the
        // normalized lower-case form, baz.
        assertTrue(html.indexOf(">Baz</a>") < html.indexOf(">foo-bar</a>"), html);
        assertTrue(html.contains("<a href=\"baz\""), html);
    }

    @Test
    void indexWithoutTrailingSlashIsRedirected() throws Exception {
        // Relative links on the page only resolve correctly below simple/, so the request is
        // redirected to the full API path with the slash.
        Response response = pypi(LOCAL, "simple").getRepoIndex();
        assertEquals(302, response.getStatus());
        assertEquals("/artifactory/api/pypi/pypi-local/simple/", response.getLocation().toString());
    }

    @Test
    void packageIndexLinksEveryFileOfThePackage() throws Exception {
        String first = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        String second = deployWheel(LOCAL, "foo-bar", "1.1", "A foo bar");

        // The request uses Foo_Bar, which normalizes to foo-bar, so both deployed versions must
        // still be found.
        String html = body(pypi(LOCAL, "simple/Foo_Bar/").getPackageIndex("Foo_Bar"));

        for (String path : new String[]{first, second}) {
            String sha256 = arti.getArtifact(LOCAL, path).getSha2();
            // Each link climbs from simple/name/ up to the packages/ route and adds the file's
            // SHA-256 as a fragment. path.split("/")[1] is the version segment of
            // name/version/file, for example 1.1.
            assertTrue(html.contains("<a href=\"../../packages/" + path + "#sha256=" + sha256
                    + "\" data-requires-python=\"&gt;=3.8\">" + wheelName("foo-bar", path.split("/")[1]) + "</a>"), html);
        }
    }

    @Test
    void releasePageIsNotServed() throws Exception {
        // Per-release pages are not served, so getRelease answers 404.
        assertEquals(404, pypi(LOCAL, "simple/foo-bar/1.0").getRelease("foo-bar", "1.0").getStatus());
    }

    @Test
    void unknownPackageIndexIsNotFound() throws Exception {
        // An unknown package throws a PackageException carrying 404 rather than returning a
        // response.
        PackageExceptionAssert.assertStatus(404, () -> pypi(LOCAL, "simple/nothing/").getPackageIndex("nothing"));
    }

    @Test
    void downloadServesTheFile() throws Exception {
        String path = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        Response response = pypi(LOCAL, "packages/" + path).downloadPackage(path);
        assertEquals(200, response.getStatus());
        // The body must match the stored artifact byte for byte.
        assertArrayEquals(arti.getArtifactContent(LOCAL, path), ((java.io.InputStream) response.getEntity()).readAllBytes());
    }

    @Test
    void searchFindsTheLatestVersionByNameOrSummary() throws Exception {
        // 1.9 and 1.10 check that the latest version is chosen by version order. Plain string
        // order would pick 1.9, because "1.9" > "1.10".
        deployWheel(LOCAL, "foo-bar", "1.9", "A foo bar");
        deployWheel(LOCAL, "foo-bar", "1.10", "A foo bar");
        deployWheel(LOCAL, "other", "1.0", "Something else");

        // The upper-case FOO still matches foo-bar. The package other matches neither the name
        // term nor the summary term, so it must not appear.
        String xml = body(pypi(LOCAL, "").handleSearch(stream(searchXml("FOO", "or"))));

        assertTrue(xml.contains("<string>1.10</string>"), xml);
        assertFalse(xml.contains("<string>1.9</string>"), xml);
        assertFalse(xml.contains("other"), xml);
    }

    @Test
    void searchWithAndNeedsEveryTerm() throws Exception {
        deployWheel(LOCAL, "foo-bar", "1.0", "Something");
        // With and, both terms must match. The name foo-bar contains foo, but the summary
        // Something does not, so there are no hits.
        String xml = body(pypi(LOCAL, "").handleSearch(stream(searchXml("foo", "and"))));
        assertTrue(xml.contains("No results found for query"), xml);
    }

    @Test
    void deleteDropsThePackageFromTheIndexes() throws Exception {
        String path = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        String kept = deployWheel(LOCAL, "other", "1.0", "Other");

        // Undeploying through the host must update the indexes: the package page is removed, the
        // repository page drops the entry, and other packages stay.
        arti.undeploy(LOCAL, path);

        String html = new String(arti.getArtifactContent(LOCAL, ".pypi/simple.html"), StandardCharsets.UTF_8);
        assertFalse(html.contains("foo-bar"), html);
        assertTrue(html.contains(">other</a>"), html);
        assertNull(arti.getArtifact(LOCAL, ".pypi/foo-bar/foo-bar.html"));
        assertNotNull(arti.getArtifact(LOCAL, kept));
    }

    @Test
    void moveIndexesTheTarget() throws Exception {
        String path = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        // After the move, the package page must link to the new path under moved/.
        arti.move(LOCAL, path, LOCAL, "moved/" + wheelName("foo-bar", "1.0"));

        String html = new String(arti.getArtifactContent(LOCAL, ".pypi/foo-bar/foo-bar.html"), StandardCharsets.UTF_8);
        assertTrue(html.contains("../../packages/moved/" + wheelName("foo-bar", "1.0")), html);
    }

    /**
     * Builds an XML-RPC search call. The first parameter is a struct that maps name and summary
     * each to a one-element array holding the term. The second parameter is the operator, and or
     * or. The method is package-visible so the other test classes reuse it.
     */
    static String searchXml(String term, String operator) {
        return "<?xml version='1.0'?><methodCall><methodName>search</methodName><params>"
                + "<param><value><struct>"
                + member("name", term) + member("summary", term)
                + "</struct></value></param>"
                + "<param><value><string>" + operator + "</string></value></param>"
                + "</params></methodCall>";
    }

    /**
     * Builds one struct member whose value is an array holding a single string.
     */
    private static String member(String name, String value) {
        return "<member><name>" + name + "</name><value><array><data><value><string>" + value
                + "</string></value></data></array></value></member>";
    }
}
