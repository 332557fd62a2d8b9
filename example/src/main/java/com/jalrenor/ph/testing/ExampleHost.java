/*
 * The example host: plays the host's part, and no more, so that a package type can be used over HTTP. The host
 * itself is simulated: storage, checksums, permissions, storage events and work queues are the project's own
 * simulator (PackageTestingEnvironment). It enables the type, creates <type>-local, <type>-remote (base URL = the
 * upstream argument) and <type>-virtual, starts the type's Spring configurations under its profile and serves
 * PackageResource with Jersey on Jetty at http://127.0.0.1:<port>/api, answering a PackageException with its status.
 * A remote's cache miss is fetched from the upstream and fires the remote-download event; files are served, deployed
 * and deleted (with the delete event) at /<repoKey>/<path>.
 * Usage: ExampleHost <type> <port> [upstream URL]
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jalrenor.ph.acl.model.PackageDownloadContext;
import com.jalrenor.ph.acl.service.PackageArtifactService;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jalrenor.ph.acl.vcs.configuration.PhVcsGitProvider;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerArtifactEventListenerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <type> <port> [upstream URL]");
            System.exit(2);
        }
        // With no third argument the upstream defaults to a fixed loopback URL; fetches from it
        // fail, and fetchingFirst logs those failures rather than throwing.
        Server server = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : "http://127.0.0.1:1/");
        // Stops Jetty when the JVM exits; a failure while stopping is ignored because the process
        // is ending either way.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }));
        // Blocks the main thread until the server stops, which keeps the process alive.
        server.join();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Server start(String type, int port, String upstream) throws Exception {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        // The profile, for example "pypiNew", must be active before configurationsOf runs, because
        // the scanner is given this environment and checks profile conditions against it.
        spring.getEnvironment().setActiveProfiles(type + "New");
        List<Class<?>> configs = configurationsOf(type, spring.getEnvironment());
        // Among the configurations extending AbstractPackageHandlerBeansConfig, the reduce keeps a
        // when a is a supertype of b, otherwise b. If B extends A, then (A, B) gives A; unrelated
        // classes give the later one. With none at all, an IllegalArgumentException names the
        // type.
        Class beansConfig = configs.stream().filter(AbstractPackageHandlerBeansConfig.class::isAssignableFrom)
                .reduce((a, b) -> a.isAssignableFrom(b) ? a : b)
                .orElseThrow(() -> new IllegalArgumentException("No package handler for type " + type));
        PackageTestingEnvironment<?> env = new PackageTestingEnvironment(beansConfig) {
        };
        MockPackageHandlerService services = env.packageService;
        // the host enables the type's package type: RPM's is YUM
        env.arti.setBooleanProperty("package.handler." + ("rpm".equals(type) ? "yum" : type), true);
        env.arti.addPermissions("*", "*", PermissionType.values());
        // The local repository is created before the virtual one, which refers to it.
        RepositoryData local = env.arti.createLocalRepo(type + "-local", false);
        // repository settings that are not set answer their default, and the remote's URLs are the upstream
        doAnswer(invocation -> String.valueOf((Object) invocation.getArgument(1)).endsWith("URL") ? upstream : invocation.getArgument(2))
                .when(services.configService).getStringValue(any(), any(), any());
        doAnswer(invocation -> invocation.getArgument(2)).when(services.configService).getBooleanValue(any(), any(), anyBoolean());
        doAnswer(invocation -> "http://127.0.0.1:" + port).when(services.configService).getArtifactoryBaseUrl(any());
        doAnswer(invocation -> "http://127.0.0.1:" + port).when(services.configService).getPlatformContextUrl(any());
        // Only the "go" type uses the ARTIFACTORY provider; every other type uses GITHUB.
        PhVcsGitProvider provider = "go".equals(type) ? PhVcsGitProvider.ARTIFACTORY : PhVcsGitProvider.GITHUB;
        RepositoryData remote = env.arti.createRemoteRepo(type + "-remote", upstream, new PhVcsGitConfiguration(provider), false);
        env.arti.createVirtualRepo(type + "-virtual", local, local, remote);

        // the remote's outgoing calls are executed for real, and a cache miss is fetched from the upstream first
        PackageArtifactService artifacts = services.packageArtifactService;
        // One client is shared by all of the remote's outgoing requests; each request, the call's
        // second argument, is sent to the network as given.
        CloseableHttpClient http = HttpClients.createDefault();
        doAnswer(invocation -> http.execute((HttpRequestBase) invocation.getArgument(1)))
                .when(artifacts).executeRemoteHttpRequest(any(), any());
        // fetchingFirst is evaluated before this stub is added. It therefore captures the
        // simulator's existing download stubbing and not the new one, which would call itself.
        doAnswer(fetchingFirst(env, type, upstream, "download")).when(artifacts).download(any());
        doAnswer(fetchingFirst(env, type, upstream, "downloadFromRemoteCache")).when(artifacts).downloadFromRemoteCache(any());
        doAnswer(fetchingFirst(env, type, upstream, "getStream")).when(artifacts).getStream(any(PackageDownloadContext.class));

        // These singletons are registered before register and refresh, so the configurations'
        // beans can depend on them while the context starts.
        spring.getBeanFactory().registerSingleton("packageHandlerService", services);
        spring.getBeanFactory().registerSingleton("systemPropsService", services.systemPropsService());
        spring.getBeanFactory().registerSingleton("conflictsGuardService", services.conflictsGuardService());
        spring.register(configs.toArray(new Class<?>[0]));
        spring.refresh();

        ResourceConfig jersey = new ResourceConfig()
                .register(new PackageResource(services.internalPackageHandlerService, services, spring.getBeanFactory()))
                .register(MultiPartFeature.class)
                .register(new ExceptionMapper<PackageException>() {
                    @Override
                    public Response toResponse(PackageException e) {
                        // The client receives the exception's status and public reason as the
                        // body, plus any extra headers it carries; a null header map adds none.
                        Response.ResponseBuilder response = Response.status(e.getStatus()).entity(e.getPublicReason());
                        if (e.getAdditionalHeaders() != null) {
                            e.getAdditionalHeaders().forEach(response::header);
                        }
                        return response.build();
                    }
                })
                .register(JacksonFeature.class);
        // Binds to the loopback address only, on the given port.
        Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder servlet = new ServletHolder(new ServletContainer(jersey));
        // Multipart uploads need a multipart config on the servlet; parts are stored in the JVM's
        // temporary directory.
        servlet.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(servlet, "/api/*");
        // the host's own download and deployment of any file: /<repoKey>/<path>
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The repository key is the first path segment and the path is everything after
                // it. "/pypi-local/demo-pkg/0.1.0/x.whl" gives "pypi-local" and
                // "demo-pkg/0.1.0/x.whl".
                String repoKey = StringUtils.substringBetween(request.getPathInfo(), "/", "/");
                try {
                    // This goes through the stubbed download, so a remote cache miss is fetched
                    // from the upstream before the simulator answers.
                    Response download = artifacts.download(new PackageDownloadContext(repoKey,
                            StringUtils.substringAfter(request.getPathInfo(), repoKey + "/")));
                    response.setStatus(download.getStatus());
                    // Only a stream entity is copied to the response; any other entity leaves the
                    // body empty, with the status still set.
                    if (download.getEntity() instanceof InputStream in) {
                        in.transferTo(response.getOutputStream());
                    }
                } catch (PackageException e) {
                    response.sendError(e.getStatus(), e.getPublicReason());
                }
            }

            @Override
            protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
                String repoKey = StringUtils.substringBetween(request.getPathInfo(), "/", "/");
                String path = StringUtils.substringAfter(request.getPathInfo(), repoKey + "/");
                // Existence is checked before undeploy, since afterwards the file is gone. A
                // missing file gives 404, and undeploy is still called.
                response.setStatus(env.arti.getArtifact(repoKey, path) == null ? 404 : 204);
                env.arti.undeploy(repoKey, path);
            }

            @Override
            protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String repoKey = StringUtils.substringBetween(request.getPathInfo(), "/", "/");
                // The request body is deployed as the file's content, and the answer is always
                // 201.
                env.arti.deploy(repoKey, StringUtils.substringAfter(request.getPathInfo(), repoKey + "/"), request.getInputStream());
                response.setStatus(201);
            }
        }), "/*");
        server.setHandler(context);
        // Logs each request's method, URI and final status to standard output.
        server.setRequestLog((request, response) -> System.out.println(
                request.getMethod() + " " + request.getRequestURI() + " " + response.getCommittedMetaData().getStatus()));
        server.start();
        System.out.println("Serving " + type + " on http://127.0.0.1:" + port + "/api/" + type + "/" + type + "-local");
        return server;
    }

    /** The type's @Configuration classes: those whose simple name starts with the type's name. */
    private static List<Class<?>> configurationsOf(String type, Environment environment) {
        // false turns off the default component filters, so only @Configuration classes are found.
        // Passing the environment makes the scanner skip classes whose profile is not active.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Configuration.class));
        // The simple class name must start with the type, ignoring case; for "pypi" both "Pypi…"
        // and "PyPI…" match.
        return scanner.findCandidateComponents("com.jalrenor.ph").stream()
                .map(BeanDefinition::getBeanClassName)
                .filter(name -> StringUtils.startsWithIgnoreCase(StringUtils.substringAfterLast(name, "."), type))
                .<Class<?>>map(name -> {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).toList();
    }

    /** The simulator's answer to a one-argument download method, after a remote cache miss is fetched from the upstream. */
    private static Answer<?> fetchingFirst(PackageTestingEnvironment<?> env, String type, String upstream, String method) {
        // Looks up the simulator's stubbings of the named method with one argument and keeps the
        // last one registered. A stubbing also acts as its answer, so it is used directly; with
        // none, orElseThrow fails.
        Answer<?> simulated = Mockito.mockingDetails(env.packageService.packageArtifactService).getStubbings().stream()
                .filter(stubbing -> stubbing.getInvocation().getMethod().getName().equals(method)
                        && stubbing.getInvocation().getArguments().length == 1)
                .reduce((first, last) -> last).orElseThrow();
        PackageArtifactEventListener events = new PackageHandlerArtifactEventListenerImpl(env.packageService.internalPackageHandlerService);
        return invocation -> {
            PackageDownloadContext context = invocation.getArgument(0);
            String remote = type + "-remote";
            String path = context.getPath();
            // && binds tighter than ||. A fetch happens when the key starts with "<type>-remote",
            // or is the virtual key and the local lacks the path, and in both cases the remote
            // lacks it too. A virtual request for a path the local holds never fetches.
            if ((context.getRepoKey().startsWith(remote) || context.getRepoKey().equals(type + "-virtual")
                    && env.arti.getArtifact(type + "-local", path) == null) && env.arti.getArtifact(remote, path) == null) {
                String source = StringUtils.defaultIfBlank(context.getAlternativeUrl(), path);
                String url = source.contains("://") ? source : StringUtils.appendIfMissing(upstream, "/") + StringUtils.removeStart(source, "/");
                try (InputStream in = new URL(url).openStream()) {
                    // Deploys into the remote repository even for a virtual request, then fires
                    // the remote-download event with the stored artifact.
                    env.arti.deploy(remote, path, in);
                    events.afterRemoteDownload(env.arti.getArtifact(remote, path));
                } catch (Exception e) {
                    // A failed fetch is only printed; the simulator below then answers as if no
                    // fetch had been tried.
                    System.out.println("Upstream miss for " + url + ": " + e);
                }
            }
            // The simulator's answer is always what the caller gets, whether or not a fetch
            // happened.
            return simulated.answer(invocation);
        };
    }
}
