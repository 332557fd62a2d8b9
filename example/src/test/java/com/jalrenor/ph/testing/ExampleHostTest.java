/*
 * Exercises ExampleHost end to end for the pypi type. Each test starts a host on a free port and
 * talks to it with real HTTP requests through the JDK client. The tests cover serving the simple
 * index, fetching a remote's listing from a local upstream server, and removing a deleted package
 * from the index. Every test calls start first, which the after-each stop relies on.
 */
package com.jalrenor.ph.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleHostTest {
    /**
     * One client is shared by all requests of a test.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private Server server;
    private String base;

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void servesTheTypeResourceOverHttp() throws Exception {
        // This test never reaches the upstream, so the default loopback URL is enough.
        start("http://127.0.0.1:1/");
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + "/api/pypi/pypi-local/simple/")));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Simple Index"));
    }

    @Test
    void theRemoteAsksTheUpstreamWhateverTheLocalHolds() throws Exception {
        // Port 0 lets the system choose a free port; the upstream lists only "up-pkg" under
        // /simple/.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/simple/", exchange -> {
            byte[] page = "<html><body><a href=\"/simple/up-pkg/\">up-pkg</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        upstream.start();
        try {
            start("http://127.0.0.1:" + upstream.getAddress().getPort() + "/simple");
            // Puts an empty page into the local repository through the host's own servlet. The
            // remote's listing must still come from the upstream, not from what the local holds.
            send(HttpRequest.newBuilder(URI.create(base + "/pypi-local/.pypi/simple.html"))
                    .PUT(HttpRequest.BodyPublishers.ofString("<html><body></body></html>")));

            assertTrue(send(HttpRequest.newBuilder(URI.create(base + "/api/pypi/pypi-remote/simple/"))).body().contains("up-pkg"));
        } finally {
            // The upstream is stopped even when an assertion fails.
            upstream.stop(0);
        }
    }

    @Test
    void aDeletedPackageLeavesTheIndex() throws Exception {
        start("http://127.0.0.1:1/");
        ByteArrayOutputStream wheel = new ByteArrayOutputStream();
        // A minimal wheel holding only a METADATA entry for demo-pkg 0.1.0. Closing the zip in the
        // try finishes the archive before its bytes are read.
        try (ZipOutputStream zip = new ZipOutputStream(wheel)) {
            zip.putNextEntry(new ZipEntry("demo_pkg-0.1.0.dist-info/METADATA"));
            zip.write("Metadata-Version: 2.1\nName: demo-pkg\nVersion: 0.1.0\n".getBytes(StandardCharsets.UTF_8));
        }
        URI file = URI.create(base + "/pypi-local/demo-pkg/0.1.0/demo_pkg-0.1.0-py3-none-any.whl");
        URI index = URI.create(base + "/api/pypi/pypi-local/simple/");
        send(HttpRequest.newBuilder(file).PUT(HttpRequest.BodyPublishers.ofByteArray(wheel.toByteArray())));
        assertTrue(send(HttpRequest.newBuilder(index)).body().contains("demo-pkg"));

        // 204 shows the file existed at the moment of the delete.
        assertEquals(204, send(HttpRequest.newBuilder(file).DELETE()).statusCode());
        assertFalse(send(HttpRequest.newBuilder(index)).body().contains("demo-pkg"));
    }

    private void start(String upstream) throws Exception {
        int port;
        // The free port is released before Jetty binds to it, since the socket is closed on
        // leaving the try.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = ExampleHost.start("pypi", port, upstream);
        base = "http://127.0.0.1:" + port;
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every response body is read as a String.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
