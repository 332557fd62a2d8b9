/*
 * Sets up the simulated host with the conan handler switched on and every permission granted.
 * Conan resources are then built through the endpoint bean config for mocked servlet requests.
 * Subclasses call conan(...) to get a resource for a repository key and route, invoke its method
 * directly, and read the Response through body or json. uploadZlib drives four uploads through the
 * v2 routes and asserts each returns 201, so the local repository must already exist when it runs.
 */
package com.jalrenor.ph.conan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.ConanResource;
import com.jalrenor.ph.conan.spring.ConanEndPointsBeansConfig;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The host's part for Conan tests: the simulator with conan enabled, the conan sub-resource as the host creates it for
 * a repository, and a conan 2 client's uploads of the zlib/1.2.13 recipe and one binary.
 */
abstract class ConanTestBase extends PackageTestingEnvironment<ConanEndPointsBeansConfig> {
    static final String LOCAL = "conan-local";
    static final String BASE = "http://127.0.0.1:8081/api/conan/";
    /**
     * These revision and package id values appear both in the upload routes and in the storage
     * paths the subclasses check, as in _/zlib/1.2.13/_/rrev1/package/pid1/prev1.
     */
    static final String RREV = "rrev1";
    static final String PID = "pid1";
    static final String PREV = "prev1";
    static final String CONANFILE = "from conan import ConanFile\nclass Zlib(ConanFile):\n    name = \"zlib\"\n"
            + "    author = \"Jean-loup Gailly\"\n    license = \"Zlib\"\n    url = \"https://zlib.net\"\n";
    /**
     * The options section holds a plain option and a scoped one (bzip2:shared). ConanV2Test
     * expects only shared=False to appear in the search result's options.
     */
    static final String CONANINFO = "[settings]\nos=Linux\narch=x86_64\n[options]\nshared=False\nbzip2:shared=True\n";
    final ObjectMapper mapper = new ObjectMapper();

    ConanTestBase() {
        super(ConanEndPointsBeansConfig.class);
        // Both settings are made before any test creates a repository. The permissions cover any
        // repository and path with every type, so tests that need narrower access clear them
        // first.
        arti.setBooleanProperty("package.handler.conan", true);
        arti.addPermissions("*", "*", PermissionType.values());
    }

    /** The conan sub-resource the host creates for a request to /api/conan/{repoKey}/... */
    ConanResource conan(String repoKey, String route) throws Exception {
        // The route only goes onto the mocked request; the resource itself is built for the
        // repository found under repoKey.
        return conan(repoKey, request(repoKey, route));
    }

    ConanResource conan(String repoKey, HttpServletRequest request) throws Exception {
        // The repository is looked up through the host's internal service, so it must already have
        // been created; it is then handed to packageSubResource in the way the host would.
        ConanRepository repository = arti.getPackageHandlerServices().internalPackageHandlerService().getRepository(repoKey);
        return config.packageSubResource(repository, repoKey, request);
    }

    static HttpServletRequest request(String repoKey, String route) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // URI and URL are stubbed with the same route, and the URL uses BASE as its prefix; the
        // absolute URLs the v1 tests expect are built from BASE the same way.
        when(request.getRequestURI()).thenReturn("/api/conan/" + repoKey + "/" + route);
        when(request.getRequestURL()).thenReturn(new StringBuffer(BASE + repoKey + "/" + route));
        return request;
    }

    static HttpHeaders headers() {
        HttpHeaders headers = mock(HttpHeaders.class);
        // An empty header map stands in for a client that sends no extra headers.
        when(headers.getRequestHeaders()).thenReturn(new MultivaluedHashMap<>());
        return headers;
    }

    static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    Response uploadRecipeFile(String repoKey, String rRev, String file, String content) throws Exception {
        // The route and the method arguments must name the same reference; "_" fills both the user
        // and the channel.
        return conan(repoKey, "v2/conans/zlib/1.2.13/_/_/revisions/" + rRev + "/files/" + file)
                .uploadRecipeFileV2(repoKey, "zlib", "1.2.13", "_", "_", rRev, file, stream(content), headers());
    }

    Response uploadPackageFile(String repoKey, String pRev, String file, String content) throws Exception {
        return conan(repoKey, "v2/conans/zlib/1.2.13/_/_/revisions/" + RREV + "/packages/" + PID + "/revisions/" + pRev + "/files/" + file)
                .uploadPackageFileV2(repoKey, "zlib", "1.2.13", "_", "_", RREV, PID, pRev, file, stream(content), headers());
    }

    /** What `conan upload zlib/1.2.13` sends: the recipe files, then the binary's files. */
    void uploadZlib() throws Exception {
        assertEquals(201, uploadRecipeFile(LOCAL, RREV, "conanfile.py", CONANFILE).getStatus());
        assertEquals(201, uploadRecipeFile(LOCAL, RREV, "conanmanifest.txt", "1700000000\nconanfile.py: abc\n").getStatus());
        // Package files go under RREV and PID, so they come after the recipe uploads for that
        // revision.
        assertEquals(201, uploadPackageFile(LOCAL, PREV, "conaninfo.txt", CONANINFO).getStatus());
        assertEquals(201, uploadPackageFile(LOCAL, PREV, "conan_package.tgz", "binary").getStatus());
    }

    static String body(Response response) throws Exception {
        Object entity = response.getEntity();
        // A stream entity is read as UTF-8 and consumed, so a stream response can be read only
        // once. A byte array is decoded as UTF-8. Anything else goes through String.valueOf, so a
        // null entity yields the text null.
        if (entity instanceof InputStream stream) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
        return entity instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : String.valueOf(entity);
    }

    JsonNode json(Response response) throws Exception {
        // The status is checked before parsing, so an error response fails here rather than as a
        // JSON parse error.
        assertEquals(200, response.getStatus());
        return mapper.readTree(body(response));
    }

    String text(String repoKey, String path) {
        return new String(arti.getArtifactContent(repoKey, path), StandardCharsets.UTF_8);
    }
}
