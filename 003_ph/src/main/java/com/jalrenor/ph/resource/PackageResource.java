/*
 * Exposes JAX-RS endpoints that route package-type requests to handler beans built by name from
 * the Spring bean factory, plus endpoints for reindexing, package view info, native READMEs,
 * install commands and setup commands. For a type and context path, applyResourceCall first tries
 * a command bean named "<type>/<identifier>" that is built with the handler service. Otherwise it
 * resolves the repository for the context and builds a bean named by the type, or by the type and
 * identifier, with that repository. The repository route and reindexing first reject "-cache" keys
 * of remote repositories, unless the package type is listed in a system property read once at
 * construction. Successful routing records package type, repo key and repo type on the request's
 * ActivityContext.
 */
package com.jalrenor.ph.resource;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.resource.PackageApiEndPoint;
import com.jalrenor.ph.handler.InstallCmdHandler;
import com.jalrenor.ph.handler.SetMeUpHandler;
import com.jalrenor.ph.model.BasePackageViewInfo;
import com.jalrenor.ph.model.PackageViewInfo;
import com.jalrenor.ph.model.ReadmeViewModel;
import com.jalrenor.ph.model.ui.InstallCmdRequest;
import com.jalrenor.ph.model.ui.InstallCmdResponse;
import com.jalrenor.ph.model.ui.SetMeUpRequest;
import com.jalrenor.ph.model.ui.SetMeUpResponse;
import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.repository.PackageRepository;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.resource.utils.SanitizeUtils;
import com.jalrenor.ph.service.InternalPackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerReadmeService;
import com.jalrenor.ph.service.PackageHandlerSecurityService;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;

import io.swagger.annotations.ApiOperation;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.activity.ActivityContext;
import org.jfrog.common.ExceptionLogUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Path("")
@Component
public class PackageResource {

    /**
     * Compared case-insensitively against the README endpoint's type parameter.
     */
    @VisibleForTesting
    static final String HUGGING_FACE_TYPE = "huggingfaceml";

    @VisibleForTesting
    static final String HUGGING_FACE_README_FILE = "README.md";

    /**
     * Group 1 captures "models", an optional extra segment, two more segments and a millisecond
     * UTC timestamp, which must be followed by a slash and at least one character. Since find() is
     * used, the match need not start at the beginning of the path.
     */
    private static final Pattern HUGGING_FACE_PATH_PATTERN = Pattern.compile("(models(?:/[^/]+)?/[^/]+/[^/]+/\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z)/.+");
    public static final String BEAN_NAME_FORMAT = "%s/%s"; // <packageType>/<commandType> -> example 'npm/handleCurl'
    private final InternalPackageHandlerService internalPackageHandlerService;
    private final PackageHandlerService packageHandlerService;
    private final PackageHandlerSecurityService securityService;
    private final BeanFactory beanFactory;
    /**
     * The package types for which `-cache` suffixed repos should process the request like any other local repo
     */
    @VisibleForTesting
    static final String ALLOW_CACHE_REQUESTS_FOR_PACKAGES = "package.handler.allow.remote.cache.repo.request.packages";
    /**
     * Filled once in the constructor and matched against packageType.toUpperCase(), so entries
     * only match when written in upper case. An absent property yields an empty set, which allows
     * no type.
     */
    private final Set<String> allowCacheRequestsForPackages;

    public PackageResource(InternalPackageHandlerService internalPackageHandlerService,
                           PackageHandlerService packageHandlerService,
                           BeanFactory beanFactory) {
        this.internalPackageHandlerService = internalPackageHandlerService;
        this.packageHandlerService = packageHandlerService;
        // Taken once from the handler service and reused by the reindex and README permission
        // checks.
        this.securityService = packageHandlerService.securityService();
        this.allowCacheRequestsForPackages =
                new HashSet<>(packageHandlerService.systemPropsService().getList(ALLOW_CACHE_REQUESTS_FOR_PACKAGES, List.of()));
        this.beanFactory = beanFactory;
    }

    @Path("{packageType}/{context}")
    public SubResource<PackageDiscriminator> handle(@PathParam("packageType") String packageType, @PathParam("context") String context,
                                                    @Context HttpServletRequest httpServletRequest) throws PackageException {
        // A null identifier makes the bean name the bare package type, or "<type>/command" for the
        // command lookup.
        return applyResourceCall(packageType, null, context, httpServletRequest);
    }

    @Path("{packageType}/{version: v[0-9]+}/{repoKey}")
    public SubResource<PackageDiscriminator> handleVersioning(@PathParam("packageType") String packageType,
                                                              @PathParam("version") String version,
                                                              @PathParam("repoKey") String repoKey,
                                                              @Context HttpServletRequest httpServletRequest) throws PackageException {
        // The version marker (for example "v2") acts as the bean identifier, so the bean name
        // becomes "<type>/v2", while repoKey becomes the context.
        return applyResourceCall(packageType, version, repoKey, httpServletRequest);
    }

    /**
     * Provides package handlers with the access to original request object.
     */
    public PackageApiEndPoint handlePackageEndPoint(String packageType,
                                                    @NonNull String beanIdentifier, String context, @Context HttpServletRequest httpServletRequest) throws PackageException {
        // Casting through Object lets the generic type pass compilation, but at runtime the bean
        // must implement PackageApiEndPoint or this line throws ClassCastException.
        return (PackageApiEndPoint) (Object) applyResourceCall(packageType, beanIdentifier, context, httpServletRequest);
    }

    /**
     * @param packageType           works like a main package discriminator, like npm, nuget, pypy
     * @param beanIdentifier        if present, part of the qualifier for the requested endpoint, like 'hadleSearch' or 'handleCurl'
     * @param context               any context, mostly repository name, or version marker like 'v2'. can be anything
     */
    private SubResource<PackageDiscriminator> applyResourceCall(String packageType,
                                                                @Nullable String beanIdentifier, String context,
                                                                @Context HttpServletRequest httpServletRequest) throws PackageException {
        // Command beans take precedence and receive the handler service instead of a repository,
        // so they skip the cache-repository check below.
        SubResource<PackageDiscriminator> commandResource = getCommandResource(packageType, beanIdentifier, context, httpServletRequest);
        if (commandResource != null) {
            updateCurrentActivity(httpServletRequest, packageType, context);
            return commandResource;
        }

        log.debug("Request for package: {} in repo: {} started", packageType, context);
        // Must run before the repository lookup so that remote "-cache" keys get a 404 rather than
        // reaching a handler.
        assertNoCacheRepository(packageType, context);

        PackageRepository repository = internalPackageHandlerService.getRepository(context);
        // For example, "npm" with "handleCurl" gives "npm/handleCurl", and "npm" with a blank
        // identifier gives "npm".
        String beanType = StringUtils.isNotBlank(beanIdentifier) ? String.format(BEAN_NAME_FORMAT, packageType, beanIdentifier) : packageType;
        try {
            log.debug("Request for package: {} in repo: {} finished", packageType, context);
            // The repository, context and request are passed as bean creation arguments; a missing
            // or unbuildable bean raises BeansException, which becomes a 404 below.
            SubResource<PackageDiscriminator> bean = (SubResource<PackageDiscriminator>) beanFactory.getBean(beanType, repository, context, httpServletRequest);
            if (bean != null) {
                updateCurrentActivity(httpServletRequest, packageType, context);
            }
            return bean;
        } catch (BeansException e) {
            log.warn("Unsupported {} repository request", repository.getPackageType());
            throw new PackageNotFoundException();
        }
    }

    private void updateCurrentActivity(HttpServletRequest request, String packageType, String repoKey) {
        // A missing attribute is null and fails the instanceof test, so requests without an
        // ActivityContext are left untouched.
        if (request != null && request.getAttribute(ActivityContext.class.getName()) instanceof ActivityContext activity) {
            activity.putPackageType(packageType);
            if (repoKey != null) {
                activity.put("act.repo", repoKey);
                try {
                    // A failed repo-type lookup is only logged, so activity tracking never fails
                    // the request itself.
                    String repoType = internalPackageHandlerService.getRepoInfoByKey(repoKey).getRepoType().name().toLowerCase();
                    activity.put("act.repo-type", repoType);
                } catch (Exception e) {
                    ExceptionLogUtils.debugOrWarn(log, "Could not determine repo type for" + repoKey, e);
                }
            }
        }
    }

    @Nullable
    private SubResource<PackageDiscriminator> getCommandResource(String packageType,
                                                                 @Nullable String beanIdentifier,
                                                                 String context, HttpServletRequest httpServletRequest) {
        // A blank identifier falls back to "command"; for example, type "npm" looks up
        // "npm/command".
        beanIdentifier = StringUtils.isNotBlank(beanIdentifier) ? beanIdentifier : "command";
        String beanName = String.format(BEAN_NAME_FORMAT, packageType, beanIdentifier);
        // Checking containsBean first avoids an exception for the common case of no command bean.
        // Cast or creation failures also return null, so the caller falls back to the repository
        // route.
        if (beanFactory.containsBean(beanName)) {
            try {
                return (SubResource<PackageDiscriminator>) beanFactory.getBean(beanName, packageHandlerService, context, httpServletRequest);
            } catch (ClassCastException | BeansException e) {
                return null;
            }
        }
        return null;
    }

    @Deprecated(forRemoval = true)
    @POST
    @Path("{packageType}/reindex/{repoKey}")
    @ApiOperation(value = "Api for reindexing repo", hidden = true)
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindexDeprecated(@PathParam("packageType") String packageType, @PathParam("repoKey") String repoKey) throws PackageException {
        // A null async selects DEFAULT_FOR_PACKAGE_TYPE, matching the newer route called without
        // the query parameter.
        return reindex(packageType, repoKey, null);
    }

    @POST
    @ApiOperation(value = "Api for reindexing repo", hidden = true)
    @Path("{packageType}/{repoKey}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam("packageType") String packageType, @PathParam("repoKey") String repoKey, @QueryParam("async") Boolean async) throws PackageException {
        // An empty repoPath makes the default mode reindex the whole repository.
        return reindex(packageType, repoKey, "", async);
    }

    @POST
    @ApiOperation(value = "Api for reindexing repo", hidden = true)
    @Path("{packageType}/{repoKey}/{repoPath: .+}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam("packageType") String packageType, @PathParam("repoKey") String repoKey, @PathParam("repoPath") String repoPath, @QueryParam("async") Boolean async) throws PackageException {
        ReindexMode reindexMode = ReindexMode.getMode(async);
        log.debug("Handle reindex request for package: {} in repo:{} in {} mode", packageType, repoKey, reindexMode.modeName);

        // Manage permission is checked on the repository root (empty path), regardless of
        // repoPath.
        if (!securityService.canManage(repoKey, StringUtils.EMPTY)) {
            throw new PackageException(403, "Forbidden",
                    "User has no permissions execute reindex");
        }
        assertNoCacheRepository(packageType, repoKey);

        // Only the default mode looks at repoPath; an explicit sync or async flag always calls the
        // whole-repository reindex with that flag.
        if (ReindexMode.DEFAULT_FOR_PACKAGE_TYPE == reindexMode) {
            if (StringUtils.isBlank(repoPath)) {
                internalPackageHandlerService.getRepository(repoKey).reindex(repoKey);
            } else {
                internalPackageHandlerService.getRepository(repoKey).reindexSpecificPath(repoKey, repoPath);
            }
        } else {
            internalPackageHandlerService.getRepository(repoKey).reindex(repoKey, async);
        }

        // The same "scheduled" message is returned in every mode, including sync.
        return Response.status(200)
                .entity("Recalculating index for " + packageType.toLowerCase() + " repository " + repoKey + " scheduled to run")
                .build();
    }

    @POST
    @ApiOperation(value = "Api for package view", hidden = true)
    @Path("views/{packageType}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getPackageInfo(BasePackageViewInfo artifactInfo) throws PackageException {
        // Missing input yields a bare 400 with no body; both repoKey and path are required to look
        // up the specification.
        if (artifactInfo == null || StringUtils.isEmpty(artifactInfo.getRepoKey()) || StringUtils.isEmpty(artifactInfo.getPath())) {
            log.debug("Cannot handle package info request without repoKey and path");
            return Response.status(400).build();
        }

        String repoKey = artifactInfo.getRepoKey();
        String path = artifactInfo.getPath();
        PackageSpecification packageSpecification = internalPackageHandlerService.getPackageSpecification(repoKey);
        PackageViewInfo packageViewInfo = packageSpecification.getPackageViewInfo(repoKey, path);


        // The view model is sanitized into a string before being sent, so the entity is a string
        // rather than the model object.
        String packageViewInfoSanitized = SanitizeUtils.sanitizeModelToString(packageViewInfo);
        return Response.status(200)
                .entity(packageViewInfoSanitized)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * @return the README.md (or equivalent) file stored natively in a package version folder
     */
    @Path("v1/native/versions/{type}/readme")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response versionNativeReadme(@PathParam("type") String type, @QueryParam("path") String repoPath) throws PackageException {
        // The first element of the query path is the repository key, and the remainder is turned
        // by getPathForReadme into the in-repository file to read.
        String repoKey = PathUtils.getFirstPathElement(repoPath);
        String path = getPathForReadme(type, repoPath);

        // Validation runs on the derived path, so permission and existence are checked for the
        // README or .zip target rather than the raw requested file.
        validateReadmeRequest(repoPath, repoKey, path);

        // A new README service is created per request around the download service.
        PackageHandlerReadmeService readmeService = new PackageHandlerReadmeService(packageHandlerService.downloadService());
        String readme = readmeService.getReadme(repoKey, path);
        // A file that exists but has blank content is still reported as not found.
        if (StringUtils.isBlank(readme)) {
            log.debug("Got an empty content from '{}'", repoPath);
            throw new PackageNotFoundException();
        }

        return Response.status(200)
                .entity(new ReadmeViewModel(readme))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    @Path("v1/installcommands")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    public Response getInstallCommand(InstallCmdRequest cmdRequest, @Context HttpServletRequest httpServletRequest) throws PackageException {
        // A new handler is built per request because it holds the servlet request.
        InstallCmdResponse installCommands = new InstallCmdHandler(packageHandlerService, httpServletRequest).handleInstallCmd(cmdRequest);
        return Response.ok().entity(installCommands).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Path("v1/setmeup")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @ApiOperation(value = "Api for getting comprehensive setup commands (configure, pull, push)", hidden = true)
    public Response getSetMeUpCommands(SetMeUpRequest cmdRequest, @Context HttpServletRequest httpServletRequest) throws PackageException {
        // Same per-request handler pattern as install commands, but it produces the configure,
        // pull and push command set.
        SetMeUpResponse commands = new SetMeUpHandler(packageHandlerService, httpServletRequest).handleSetMeUp(cmdRequest);
        return Response.ok().entity(commands).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * @throws PackageNotFoundException if the package type isn't allowed for cache requests and the repository
     *                                  is the '-cache' repo of a remote repo
     */
    private void assertNoCacheRepository(String packageType, String repoKey) throws PackageException {
        // Conditions short-circuit, so the repository lookup happens only for an unlisted type
        // whose key ends in "-cache". For example, "libs-cache" is checked as "libs" and rejected
        // if "libs" is remote; the "$" anchor strips only the trailing suffix.
        if (!allowCacheRequestsForPackages.contains(packageType.toUpperCase()) &&
                StringUtils.endsWith(repoKey, "-cache") &&
                internalPackageHandlerService.getRepoInfoByKey(repoKey.replaceAll("-cache$", "")).getRepoType().isRemote()) {
            throw new PackageNotFoundException("Remote cache repositories are not supported by this API");
        }
    }

    /**
     * @param type     the README path's package type (e.g. 'go', 'huggingfaceml')
     * @param repoPath the full repo/path string
     * @return the README file path within the repository
     */
    private String getPathForReadme(String type, String repoPath) {
        String path = PathUtils.stripFirstPathElement(repoPath);

        // For Go, the requested file's extension is replaced with ".zip", so the README is read
        // from the module archive path.
        if (type.equalsIgnoreCase("go")) {
            return PathUtils.stripExtension(path) + ".zip";
        } else if (type.equalsIgnoreCase(HUGGING_FACE_TYPE)) {
            Matcher matcher = HUGGING_FACE_PATH_PATTERN.matcher(path);
            if (matcher.find()) {
                String modelPath = matcher.group(1); // Extract the model path part
                // For example, "models/a/b/<timestamp>/config.json" becomes
                // "models/a/b/<timestamp>/README.md".
                path = String.join("/", modelPath, HUGGING_FACE_README_FILE);
            } else {
                // If we can't find the model path pattern, return the original path
                // This will likely result in a "not found" error, but that's appropriate for malformed input
                log.warn("Could not find model path in '{}'", path);
            }
        }

        return path;
    }

    private void validateReadmeRequest(String repoPath, String repoKey, String path) throws PackageException {
        // The checks run in order: a blank path gives 400, missing read permission gives 403, and
        // a file absent locally gives 404.
        if (StringUtils.isBlank(repoPath)) {
            String msg = "Parameter not provided: 'path'";
            throw new PackageException(400, msg, msg);
        } else if (!securityService.canRead(repoKey, path)) {
            String msg = "User does not have permission to view " + repoKey + ":" + path;
            throw new PackageException(403, msg, msg);
        } else if (!packageHandlerService.repositoryService().existsLocally(repoKey, path)) {
            throw new PackageNotFoundException(repoKey + ":" + path + " not found");
        }
    }

    /**
     * Maps the optional async query flag to a reindex strategy; modeName is used only for logging.
     */
    enum ReindexMode {
        SYNC("sync"),
        ASYNC("async"),
        DEFAULT_FOR_PACKAGE_TYPE("default_for_package");

        final String modeName;

        ReindexMode(final String modeName) {
            this.modeName = modeName;
        }

        @NonNull
        static ReindexMode getMode(Boolean async) {
            // A null flag means the caller gave no preference, so the repository's own default
            // reindex is used instead of the flagged overload.
            if (async == null) {
                return DEFAULT_FOR_PACKAGE_TYPE;
            }
            return async ? ASYNC : SYNC;
        }
    }
}
