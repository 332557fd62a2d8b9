/*
 * Holds what every Swift test shares: a host simulator with all permissions and a fixed base URL,
 * a lazily built Spring context of the Swift endpoint configs wrapped in a PackageResource, and an
 * optional local HTTP server that acts as the upstream registry. Tests reach an endpoint through
 * swift(), which dispatches a GET request with the given Accept header and casts the sub-resource
 * it gets back. startUpstream serves upstreamAnswers by exact request URI and sends the download
 * service's remote calls to that server through a real HTTP client, recording each response in
 * order. closeContext tears down the context and the server after each test.
 */
package com.jalrenor.ph.swift;

import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.swift.resource.SwiftResource;
import com.jalrenor.ph.swift.spring.SwiftEndPointsBeansConfig;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.junit.jupiter.api.AfterEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

/**
 * The host's part for Swift tests: the simulator, and PackageResource mounted on a Spring context of the Swift configs.
 */
abstract class SwiftTestBase extends PackageTestingEnvironment<SwiftEndPointsBeansConfig> {
    /**
     * Repository keys for the subclasses; SwiftVirtualTest builds VIRTUAL over the other two.
     */
    static final String LOCAL = "swift-local";
    static final String REMOTE = "swift-remote";
    static final String VIRTUAL = "swift-virtual";
    /**
     * Returned as the host base URL, so every rewritten URL starts with it.
     */
    static final String BASE = "http://127.0.0.1:8081";
    /**
     * Swift registry v1 media types sent as Accept; each endpoint is called with the type it
     * serves.
     */
    static final String JSON = "application/vnd.swift.registry.v1+json";
    static final String ZIP = "application/vnd.swift.registry.v1+zip";
    static final String SWIFT = "application/vnd.swift.registry.v1+swift";

    /**
     * The upstream registry's answers by request URI: body, and an optional Link header.
     */
    final Map<String, String[]> upstreamAnswers = new HashMap<>();
    /**
     * Set only by startUpstream; it stays null when a test never starts a server, which
     * closeContext checks.
     */
    HttpServer upstream;
    // the upstream's answers as the remote received them, in order
    final List<CloseableHttpResponse> upstreamResponses = new ArrayList<>();
    private AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    SwiftTestBase() {
        super(SwiftEndPointsBeansConfig.class);
        arti.addPermissions("*", "*", PermissionType.values());
        when(phs().configService().getArtifactoryBaseUrl(any())).thenReturn(BASE);
    }

    @AfterEach
    void closeContext() {
        // Both null checks are needed because a test may never build the context or start the
        // server.
        if (context != null) {
            context.close();
        }
        if (upstream != null) {
            upstream.stop(0);
        }
    }

    /**
     * Starts the upstream registry on 127.0.0.1; the simulated host executes the remote's requests against it.
     */
    String startUpstream() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // The lookup uses the full request URI, query included, so a URI with ?page=2 needs
            // its own key.
            String[] answer = upstreamAnswers.get(exchange.getRequestURI().toString());
            // An optional second element is sent as the Link header.
            if (answer != null && answer.length > 1) {
                exchange.getResponseHeaders().add("Link", answer[1]);
            }
            // An unknown URI gets an empty body, a known one its first element as UTF-8 bytes.
            byte[] bytes = answer == null ? new byte[0] : answer[0].getBytes(StandardCharsets.UTF_8);
            // Length -1 tells the server there is no body, which goes with the 404; a 200
            // announces the exact byte count.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        upstream.start();
        // Every remote request the host makes is executed instead by a fresh default HTTP client
        // against the real server; the request is the second argument.
        doAnswer(i -> {
            // The response is spied so tests can verify calls on it, such as close(), and it is
            // appended in call order.
            CloseableHttpResponse response = spy(HttpClients.createDefault().execute((HttpRequestBase) i.getArgument(1)));
            upstreamResponses.add(response);
            return response;
        }).when(phs().downloadService()).executeRemoteHttpRequest(any(), any());
        // The returned base URL is what tests embed in their answers and in the remote repository
        // settings.
        return "http://127.0.0.1:" + upstream.getAddress().getPort();
    }

    PackageResource packageResource() {
        // Built once per test instance, on first use. The host service is registered as a
        // singleton before the configs are registered and refreshed, so the Swift beans can be
        // wired to it.
        if (packageResource == null) {
            context = new AnnotationConfigApplicationContext();
            context.getBeanFactory().registerSingleton("packageHandlerService", phs());
            context.register(SwiftEndPointsBeansConfig.class);
            context.refresh();
            packageResource = new PackageResource(arti.getPackageHandlerServices().internalPackageHandlerService(), phs(), context);
        }
        return packageResource;
    }

    PackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    /**
     * The Swift sub-resource the host reaches for /api/swift/{repoKey}/..., with the client's Accept header.
     */
    SwiftResource swift(String repoKey, String accept) throws Exception {
        // Casting through Object lets whatever handle returns be taken as a SwiftResource.
        return (SwiftResource) (Object) packageResource().handle("swift", repoKey, request(accept));
    }

    /**
     * Only the method and the Accept header are set up. Enumerations are created fresh in each
     * answer because an Enumeration can be walked only once.
     */
    static HttpServletRequest request(String accept) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getHeaderNames()).thenAnswer(i -> Collections.enumeration(List.of(HttpHeaders.ACCEPT)));
        when(request.getHeader(HttpHeaders.ACCEPT)).thenReturn(accept);
        when(request.getHeaders(HttpHeaders.ACCEPT)).thenAnswer(i -> Collections.enumeration(List.of(accept)));
        return request;
    }

    /**
     * An InputStream entity is read fully as UTF-8; any other entity goes through String.valueOf,
     * so a null entity yields "null".
     */
    static String body(Response response) throws IOException {
        Object entity = response.getEntity();
        return entity instanceof InputStream stream ? IOUtils.toString(stream, StandardCharsets.UTF_8) : String.valueOf(entity);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A source archive as `swift package archive-source` makes it: the package files under one top folder.
     */
    static byte[] archive(String top, String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray so the archive's trailing directory is
        // written and the bytes form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(top + "/" + namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * The multipart body of `swift package-registry publish`, as the host's multipart reader hands it over.
     */
    static FormDataMultiPart publishForm(byte[] archive, String metadata) {
        FormDataMultiPart form = new FormDataMultiPart();
        form.bodyPart(part("source-archive", archive));
        // A null metadata leaves that part out, as in a publish without metadata.
        if (metadata != null) {
            form.bodyPart(part("metadata", metadata.getBytes(StandardCharsets.UTF_8)));
        }
        return form;
    }

    /**
     * getValueAs hands back the stored ByteArrayInputStream cast to the requested type, so a
     * request for InputStream gets the original bytes; any unrelated type makes the cast throw
     * ClassCastException.
     */
    private static FormDataBodyPart part(String name, byte[] content) {
        return new FormDataBodyPart(FormDataContentDisposition.name(name).build(), new ByteArrayInputStream(content),
                MediaType.APPLICATION_OCTET_STREAM_TYPE) {
            @Override
            public <T> T getValueAs(Class<T> type) {
                return type.cast(getEntity());
            }
        };
    }

    /**
     * Publishes with the JSON Accept header and a multipart form of the archive plus optional
     * metadata.
     */
    Response publish(String repoKey, String scope, String name, String version, byte[] archive, String metadata) throws Exception {
        return swift(repoKey, JSON).publishPackage(scope, name, version, publishForm(archive, metadata));
    }
}
