/*
 * Gives Go tests a simulated host with every permission and the Go handler switched on, plus
 * helpers to build requests, publish modules and read responses. The Spring context and
 * PackageResource are created on the first go call and reused for the rest of the test; the
 * context is closed afterwards. Requests are Mockito mocks whose method, URI, headers and body are
 * stubbed from the arguments, so each go call carries its own request.
 */
package com.jalrenor.ph.go;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.go.resource.GoResource;
import com.jalrenor.ph.go.spring.GoBeansConfig;
import com.jalrenor.ph.go.utils.GoUtils;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.AfterEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The host's part for Go tests: the simulator, and PackageResource mounted on a Spring context of GoBeansConfig,
 * reached as the go command reaches GOPROXY={api}/go/{repoKey}.
 */
abstract class GoTestBase extends PackageTestingEnvironment<GoBeansConfig> {
    static final String LOCAL = "go-local";
    static final String REMOTE = "go-remote";
    static final String VIRTUAL = "go-virtual";

    private AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    GoTestBase() {
        super(GoBeansConfig.class);
        // Set in the constructor, before any resource is built.
        arti.setBooleanProperty("package.handler.go", true);
        arti.addPermissions("*", "*", PermissionType.values());
    }

    @AfterEach
    void closeContext() {
        if (context != null) {
            context.close();
        }
    }

    MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    /**
     * The Go sub-resource the host reaches for a GET on /api/go/{repoKey}/...
     */
    GoResource go(String repoKey) throws PackageException {
        // Reads use a GET with no body and no headers.
        return go(repoKey, request("GET", "/api/go/" + repoKey, new byte[0], Map.of()));
    }

    GoResource go(String repoKey, HttpServletRequest request) throws PackageException {
        if (packageResource == null) {
            // Only the host service is registered before the config, so beans in GoBeansConfig can
            // be wired to it; refresh must follow register.
            context = new AnnotationConfigApplicationContext();
            context.getBeanFactory().registerSingleton("packageHandlerService", phs());
            context.register(GoBeansConfig.class);
            context.refresh();
            packageResource = new PackageResource(phs().internalPackageHandlerService(), phs(), context);
        }
        // Going through Object lets the cast compile whatever handle declares it returns; at run
        // time the object must be a GoResource.
        return (GoResource) (Object) packageResource.handle("go", repoKey, request);
    }

    /**
     * A client request; header names are given in lower case, as the servlet container matches them.
     */
    static HttpServletRequest request(String method, String uri, byte[] body, Map<String, String> headers) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        when(request.getRequestURI()).thenReturn(uri);
        // The enumeration is created once, so only the first getHeaderNames call sees the names;
        // later calls get it already used up.
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(headers.keySet()));
        // Only the names given are stubbed; getHeader with any other name gets the mock's default,
        // null.
        headers.forEach((name, value) -> when(request.getHeader(name)).thenReturn(value));
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        try {
            // The body is read from the byte array; isFinished turns true once every byte is read,
            // and isReady is always true.
            when(request.getInputStream()).thenReturn(new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return request;
    }

    /**
     * Publishes a module version to the repository as a client PUT of its .mod and .zip.
     */
    void publish(String repoKey, String module, String version, byte[] zip) throws PackageException {
        String encoded = GoUtils.encodeName(module);
        // The URI carries the encoded module name, the same one passed to the resource methods.
        String base = "/api/go/" + repoKey + "/" + encoded + "/@v/" + version;
        // Each published mod ends with a go 1.21 line, which the read test expects back unchanged.
        byte[] mod = ("module " + module + "\n\ngo 1.21\n").getBytes(StandardCharsets.UTF_8);
        // Both PUTs must answer 201, so a failed publish stops the test where it fails.
        assertEquals(201, go(repoKey, request("PUT", base + ".mod", mod, Map.of())).deployModWithMatrixParams(encoded, null, version).getStatus());
        assertEquals(201, go(repoKey, request("PUT", base + ".zip", zip, Map.of())).deployZipWithMatrixParams(encoded, null, version).getStatus());
    }

    static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    static byte[] bytes(Response response) throws IOException {
        Object entity = response.getEntity();
        // A StreamingOutput is written into a buffer, an InputStream is read to its end and so
        // used up, and a String is encoded as UTF-8.
        if (entity instanceof StreamingOutput output) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            output.write(out);
            return out.toByteArray();
        }
        if (entity instanceof InputStream stream) {
            return stream.readAllBytes();
        }
        if (entity instanceof String text) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        // any other entity goes out as JSON, as the host's JSON provider writes it
        return new ObjectMapper().writeValueAsBytes(entity);
    }

    static String body(Response response) throws IOException {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    static String prop(PackageArtifact artifact, String key) {
        // Values of a multi-valued property are joined with commas in the order the collection
        // gives them. A missing key gives null, and String.join then throws.
        return String.join(",", artifact.getProperties().get(key));
    }

    /**
     * A call that may throw any checked exception, passed to assertStatus.
     */
    interface Call {
        Object call() throws Exception;
    }

    static void assertStatus(int status, Call call) {
        // Passes only if the call throws PackageException; the status is read from the exception,
        // not from a response.
        assertEquals(status, assertThrows(PackageException.class, call::call).getStatus());
    }
}
