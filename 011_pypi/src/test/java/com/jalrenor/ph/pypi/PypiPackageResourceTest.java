/*
 * Exercises the generic PackageResource entry points and the host adapter classes with the PyPI
 * type: routing by type and by bean id, reindexing and its permissions, the package view, native
 * readme lookup, the repository import event, naming and layout enforcement, and the spec hooks.
 * Before each test a local and a remote repository exist, and one foo-bar 1.0 wheel is deployed in
 * the local, with its path kept in path. The internal package handler service is stubbed to hand
 * back the configured local repository and package specification for any argument.
 */
package com.jalrenor.ph.pypi;

import com.jalrenor.ph.acl.exception.PackageCancelException;
import com.jalrenor.ph.acl.listener.repository.PackageRepositoryEventContext;
import com.jalrenor.ph.acl.listener.repository.PackageRepositoryEventType;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.pypi.resource.endpoint.PypiListEndPoint;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerRepositoryEventListenerImpl;
import com.jalrenor.ph.service.PackageHandlerSpecificationAdapterImpl;
import com.jalrenor.ph.testing.PermissionType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

/**
 * The core jobs of PackageResource and the host-facing adapters, driven with the PyPI type.
 */
class PypiPackageResourceTest extends PypiTestBase {
    /**
     * The artifact path of the wheel deployed in setup, reused as a normalized, well-formed file
     * in several tests.
     */
    private String path;

    @BeforeEach
    void deploy() throws Exception {
        arti.createLocalRepo(LOCAL, false);
        arti.createRemoteRepo(REMOTE, false);
        path = deployWheel(LOCAL, "foo-bar", "1.0", "A foo bar");
        // doAnswer evaluates the lambda on each call, so every call gets the config's current
        // object, and any() makes the stub answer for every repository key.
        doAnswer(invocation -> config.packageLocalRepository())
                .when(phs().internalPackageHandlerService()).getLocalRepository(any());
        // any(PackageType.class) matches any PackageType argument, so the specification is
        // returned whichever type is asked for.
        doAnswer(invocation -> config.packageSpecification())
                .when(phs().internalPackageHandlerService()).getPackageSpecification(any(PackageType.class));
    }

    @Test
    void repoKeyRoutesToThePypiSubResource() throws Exception {
        // The type segment pypi selects the PyPI sub-resource for the repository key.
        assertInstanceOf(PypiResource.class, packageResource().handle("pypi", LOCAL, request("/pypi/pypi-local")));
    }

    @Test
    void beanIdentifierRoutesToTheEndpointBean() throws Exception {
        // pypi_list is a bean identifier that resolves to the list endpoint. Run against the local
        // repository, it returns the repository index with the wheel from setup.
        Object endPoint = packageResource().handlePackageEndPoint("pypi", "pypi_list", LOCAL, request("/pypi/pypi-local/simple/"));
        assertInstanceOf(PypiListEndPoint.class, endPoint);
        assertTrue(body(((PypiListEndPoint) endPoint).executeEndpoint()).contains(">foo-bar</a>"));
    }

    @Test
    void unknownPackageTypeIsNotFound() {
        // No handler answers to npm in this setup, so routing throws with 404.
        PackageExceptionAssert.assertStatus(404, () -> packageResource().handle("npm", LOCAL, request("/npm/pypi-local")));
    }

    @Test
    void reindexRebuildsBothIndexes() throws Exception {
        // Both generated pages are deleted first, so the test shows that reindex recreates them
        // rather than finding leftovers.
        arti.deleteArtifact(LOCAL, ".pypi/simple.html");
        arti.deleteArtifact(LOCAL, ".pypi/foo-bar/foo-bar.html");

        assertEquals(200, packageResource().reindex("pypi", LOCAL, null).getStatus());

        assertTrue(new String(arti.getArtifactContent(LOCAL, ".pypi/simple.html"), StandardCharsets.UTF_8).contains(">foo-bar</a>"));
        assertNotNull(arti.getArtifact(LOCAL, ".pypi/foo-bar/foo-bar.html"));
    }

    @Test
    void reindexOfAPathRebuildsTheRepository() throws Exception {
        arti.deleteArtifact(LOCAL, ".pypi/simple.html");
        // Even with a path argument, simple.html comes back, so the repository-level page is
        // rebuilt too.
        assertEquals(200, packageResource().reindex("pypi", LOCAL, "foo-bar", false).getStatus());
        assertNotNull(arti.getArtifact(LOCAL, ".pypi/simple.html"));
    }

    @Test
    void reindexWithoutManagePermissionIsForbidden() {
        arti.clearAllPermissions();
        // Read and write alone are not enough for reindex, which therefore answers 403.
        arti.addPermissions(LOCAL, "*", PermissionType.READ, PermissionType.WRITE);
        PackageExceptionAssert.assertStatus(403, () -> packageResource().reindex("pypi", LOCAL, null));
    }

    @Test
    void reindexOfARemoteIsNotImplemented() {
        // Reindexing a remote repository answers 501.
        PackageExceptionAssert.assertStatus(501, () -> packageResource().reindex("pypi", REMOTE, null));
    }

    @Test
    void packageViewShowsTheMetadata() throws Exception {
        // The view reads the deployed wheel's metadata and returns it as JSON, which is checked
        // here by substring.
        Response response = packageResource().getPackageInfo(new BasePackageViewInfo(LOCAL, path));
        assertEquals(200, response.getStatus());
        String json = response.getEntity().toString();
        assertTrue(json.contains("\"name\":\"foo-bar\"") && json.contains("\"summary\":\"A foo bar\""), json);
    }

    @Test
    void packageViewWithoutPathIsABadRequest() throws Exception {
        // An empty path names no artifact, so the view answers 400 rather than throwing.
        assertEquals(400, packageResource().getPackageInfo(new BasePackageViewInfo(LOCAL, "")).getStatus());
    }

    @Test
    void readmeIsReadFromInsideTheWheel() throws Exception {
        // The readme argument is the repository key joined to the artifact path. For a wheel, the
        // expected # foo-bar heading comes from the archive's contents.
        Response response = packageResource().versionNativeReadme("pypi", LOCAL + "/" + path);
        assertTrue(response.getEntity().toString().contains("# foo-bar"));
    }

    @Test
    void readmeOfAMarkdownFile() throws Exception {
        // A plain Markdown file is returned with its own text.
        arti.deploy(LOCAL, "docs/README.md", stream("# Docs"));
        Response response = packageResource().versionNativeReadme("pypi", LOCAL + "/docs/README.md");
        assertTrue(response.getEntity().toString().contains("# Docs"));
    }

    @Test
    void readmeWithoutReadPermissionIsForbidden() {
        arti.clearAllPermissions();
        // With every permission cleared, reading the readme throws with 403.
        PackageExceptionAssert.assertStatus(403, () -> packageResource().versionNativeReadme("pypi", LOCAL + "/" + path));
    }

    @Test
    void readmeOfAMissingFileIsNotFound() {
        // A path with no artifact throws with 404 rather than returning an empty readme.
        PackageExceptionAssert.assertStatus(404, () -> packageResource().versionNativeReadme("pypi", LOCAL + "/none/README.md"));
    }

    @Test
    void repoImportEventReindexesTheRepository() throws Exception {
        arti.deleteArtifact(LOCAL, ".pypi/simple.html");
        // Fed a REPO_IMPORT for a local PyPI repository, the host's repository listener must
        // rebuild the deleted simple.html.
        new PackageHandlerRepositoryEventListenerImpl(phs().internalPackageHandlerService()).handleEvent(
                new PackageRepositoryEventContext(PackageRepositoryEventType.REPO_IMPORT, LOCAL, new RepoInfo(RepoType.LOCAL, PackageType.PYPI)));
        assertNotNull(arti.getArtifact(LOCAL, ".pypi/simple.html"));
    }

    @Test
    void copyOfANonNormalizedFileNameIsCancelledWhenNamingIsEnforced() {
        // The file name is built from Foo.Bar, which breaks the lower-case, underscore-only rule
        // for the name part of a file name.
        String nonNormalized = "Foo.Bar/1.0/" + wheelName("Foo.Bar", "1.0");
        arti.deploy(LOCAL, nonNormalized, new ByteArrayInputStream(new byte[]{1}));
        // Enforcement is switched on only after the deploy, so the file exists and only the copy
        // check is tested.
        arti.setBooleanProperty("pypi.enforce.naming.normalization", true);
        PackageHandlerArtifactEventListenerImpl listener = new PackageHandlerArtifactEventListenerImpl(phs().internalPackageHandlerService());

        // Copying the non-normalized file is cancelled with 403, while the normalized foo-bar
        // wheel from setup passes the same check.
        PackageCancelException cancel = assertThrows(PackageCancelException.class,
                () -> listener.isCopyOrMoveAllowed(arti.getArtifact(LOCAL, nonNormalized), LOCAL, "copy/x.whl"));
        assertEquals(403, cancel.getStatus());
        assertDoesNotThrow(() -> listener.isCopyOrMoveAllowed(arti.getArtifact(LOCAL, path), LOCAL, "copy/y.whl"));
    }

    @Test
    void uploadWhoseFileNameDisagreesWithItsMetadataIsForbiddenWhenLayoutIsEnforced() throws Exception {
        // With layout enforcement on, the file name must carry the form's name and version. Here
        // the file says 2.0 while the form says 1.0, so the upload is refused with 403.
        arti.setBooleanProperty("pypi.enforce.layout", true);
        FormDataMultiPart form = new FormDataMultiPart()
                .field(":action", "file_upload").field("name", "foo-bar").field("version", "1.0");
        form.bodyPart(filePart(wheel("foo-bar", "1.0", "x"), wheelName("foo-bar", "2.0")));

        assertEquals(403, pypi(LOCAL, "").handleMultipartForm(form).getStatus());
    }

    @Test
    void specHooksAnswerThroughTheHostAdapter() throws Exception {
        PackageHandlerSpecificationAdapterImpl adapter = new PackageHandlerSpecificationAdapterImpl(phs().internalPackageHandlerService());
        // A cached upstream page under .pypi/ on a remote expires, but a package file does not.
        // pypi.normalized.name counts as a property the handler generates itself.
        assertTrue(adapter.isExpirable(REMOTE, PackageType.PYPI, ".pypi/requests/index.html"));
        assertFalse(adapter.isExpirable(REMOTE, PackageType.PYPI, path));
        assertTrue(adapter.isPackageArtifact(LOCAL, path));
        assertTrue(adapter.isLocallyGeneratedProperty(PackageType.PYPI, "pypi.normalized.name"));
    }

    @Test
    void packageIndexWithoutReadPermissionIsForbidden() {
        arti.clearAllPermissions();
        // Without read permission, the package index throws with 403 instead of listing files.
        PackageExceptionAssert.assertStatus(403, () -> pypi(LOCAL, "simple/foo-bar/").getPackageIndex("foo-bar"));
    }

    @Test
    void scopedSearchOfALocalIsABadRequest() {
        // Scoped search goes through the user/scope route, and on a local repository it throws
        // with 400.
        PackageExceptionAssert.assertStatus(400, () -> pypi(LOCAL, "user/team/")
                .handleScopedSearch("user", "team", stream(PypiLocalTest.searchXml("foo", "or"))));
    }
}
