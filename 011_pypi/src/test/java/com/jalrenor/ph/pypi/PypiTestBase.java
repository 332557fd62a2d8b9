/*
 * Test base for the PyPI handler. Each test gets a simulator with the PyPI handler switched on and
 * every permission granted. On first use it also gets a Spring context built from the PyPI bean
 * config under the pypiNew profile, wrapped in the host's PackageResource. pypi() sends a repo key
 * and path through that resource the way a request would. The static helpers build mocked
 * requests, multipart file parts and in-memory wheels, and read response bodies back as text. The
 * context is created lazily and closed after each test.
 */
package com.jalrenor.ph.pypi;

import com.jalrenor.ph.pypi.resource.PypiResource;
import com.jalrenor.ph.pypi.spring.PypiEndPointsBeansConfig;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.junit.jupiter.api.AfterEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The host's part for PyPI tests: the simulator with PyPI enabled, and PackageResource mounted on a
 * Spring context of the PyPI configs under the pypiNew profile.
 */
abstract class PypiTestBase extends PackageTestingEnvironment<PypiEndPointsBeansConfig> {
    /**
     * Repository keys shared by the PyPI tests; this base names them but does not create the
     * repositories.
     */
    static final String LOCAL = "pypi-local";
    static final String REMOTE = "pypi-remote";
    static final String VIRTUAL = "pypi-virtual";

    private AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    PypiTestBase() {
        super(PypiEndPointsBeansConfig.class);
        // Both steps run before any test body: the handler flag, then a grant of every permission
        // type on every repository and path, so a test only touches permissions when it narrows
        // them.
        arti.setBooleanProperty("package.handler.pypi", true);
        arti.addPermissions("*", "*", PermissionType.values());
    }

    @AfterEach
    void closeContext() {
        // The context stays null when a test never called packageResource(), so there is nothing
        // to close.
        if (context != null) {
            context.close();
        }
    }

    PackageResource packageResource() {
        // Built once per test instance. The profile must be set and the host's service registered
        // as a singleton before refresh, so profile-gated beans and beans needing
        // packageHandlerService are resolved when the config is processed.
        if (packageResource == null) {
            context = new AnnotationConfigApplicationContext();
            context.getEnvironment().setActiveProfiles("pypiNew");
            context.getBeanFactory().registerSingleton("packageHandlerService", arti.getPackageHandlerServices());
            context.register(PypiEndPointsBeansConfig.class);
            context.refresh();
            packageResource = new PackageResource(phs().internalPackageHandlerService(), phs(), context);
        }
        return packageResource;
    }

    MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    /**
     * The PyPI sub-resource the host reaches for /api/pypi/{repoKey}/{path}.
     */
    PypiResource pypi(String repoKey, String path) throws Exception {
        // Path info is rebuilt as the host would see it, e.g. repo pypi-local and path a/b give
        // /pypi/pypi-local/a/b.
        return (PypiResource) (Object) packageResource().handle("pypi", repoKey, request("/pypi/" + repoKey + "/" + path));
    }

    static HttpServletRequest request(String pathInfo) {
        // Only getPathInfo is stubbed; every other getter answers with Mockito's default values.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getPathInfo()).thenReturn(pathInfo);
        return request;
    }

    static String body(Response response) throws IOException {
        Object entity = response.getEntity();
        // A streaming entity is written into a buffer, and a stream entity is read to its end and
        // so consumed. Anything else, including null, goes through String.valueOf, so a null
        // entity reads as the text null.
        if (entity instanceof StreamingOutput output) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            output.write(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        if (entity instanceof InputStream stream) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
        return String.valueOf(entity);
    }

    /**
     * The file part of a twine upload, read as the host's multipart reader hands it over.
     */
    static FormDataBodyPart filePart(byte[] content, String fileName) {
        return new FormDataBodyPart(FormDataContentDisposition.name("content").fileName(fileName).build(),
                new ByteArrayInputStream(content), MediaType.APPLICATION_OCTET_STREAM_TYPE) {
            // Returning the entity itself means getValueAs(InputStream.class) hands back the
            // in-memory stream without a provider lookup. Asking for a type the stream is not
            // makes type.cast throw ClassCastException.
            @Override
            public <T> T getValueAs(Class<T> type) {
                return type.cast(getEntity());
            }
        };
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A wheel holding its METADATA under the .dist-info folder, plus a README.md.
     */
    static byte[] wheel(String name, String version, String summary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block must close the zip before toByteArray runs, since closing writes the
        // central directory a zip reader needs.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Hyphens become underscores only in the folder name, e.g. my-pkg 1.0 gives
            // my_pkg-1.0.dist-info/METADATA, while the Name header keeps my-pkg.
            zip.putNextEntry(new ZipEntry(name.replace('-', '_') + "-" + version + ".dist-info/METADATA"));
            zip.write(("Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\nSummary: " + summary
                    + "\nRequires-Python: >=3.8\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("README.md"));
            zip.write(("# " + name).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String wheelName(String name, String version) {
        // Same normalisation as the dist-info folder, e.g. my-pkg 1.0 gives
        // my_pkg-1.0-py3-none-any.whl.
        return name.replace('-', '_') + "-" + version + "-py3-none-any.whl";
    }

    /**
     * Deploys a wheel at name/version/file as an upload would.
     */
    String deployWheel(String repoKey, String name, String version, String summary) throws IOException {
        // The folders keep the name as given, so my-pkg 1.0 lands at
        // my-pkg/1.0/my_pkg-1.0-py3-none-any.whl; the path is returned for later lookups.
        String path = name + "/" + version + "/" + wheelName(name, version);
        arti.deploy(repoKey, path, new ByteArrayInputStream(wheel(name, version, summary)));
        return path;
    }
}
