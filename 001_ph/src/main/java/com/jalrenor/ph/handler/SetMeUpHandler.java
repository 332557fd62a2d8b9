/*
 * Builds the "Set Me Up" instructions for container registries: for a request's package type and
 * repository key, it returns a response holding command blocks that show how to configure login,
 * pull and push with each client tool. handleSetMeUp picks one of three handlers by package type.
 * Each handler takes a login URL and a repository URL from the DockerUrlBuilder made for this HTTP
 * request, and asks the repository service whether the repository is remote. It then fills Client
 * blocks through the get*Blocks methods. Those methods build every entry with the create* helpers
 * and tag it with one of the three operation constants. Remote repositories never get PUSH
 * commands.
 */
package com.jalrenor.ph.handler;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.ui.Client;
import com.jalrenor.ph.model.ui.ClientCommand;
import com.jalrenor.ph.model.ui.SetMeUpRequest;
import com.jalrenor.ph.model.ui.SetMeUpResponse;
import com.jalrenor.ph.service.PackageHandlerService;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static java.lang.String.format;

@Slf4j
public class SetMeUpHandler {
    /**
     * Operation names stored on each ClientCommand, so every command is grouped as CONFIGURE, PULL
     * or PUSH.
     */
    private static final String OPERATION_CONFIGURE = "CONFIGURE";
    private static final String OPERATION_PULL = "PULL";
    private static final String OPERATION_PUSH = "PUSH";
    /**
     * JSON template for a credentials file whose single %s is filled with the login URL as the
     * registry key; the angle-bracket placeholders are left for the user to replace.
     */
    public static final String MANUAL_CREDENTIALS = """
            {
              "auths": {
                "%s": {
                  "auth": "<TOKEN>",
                  "email": "<EMAIL>"
                }
              }
            }""";
    private final PackageHandlerService packageHandlerService;
    private final DockerUrlBuilder dockerUrlBuilder;

    public SetMeUpHandler(PackageHandlerService packageHandlerService, HttpServletRequest httpRequest) {
        this.packageHandlerService = packageHandlerService;
        // The URL builder is created from the current HTTP request, so each handler instance is
        // bound to the request it was built for.
        this.dockerUrlBuilder = new DockerUrlBuilder(packageHandlerService, httpRequest);
    }

    @NonNull
    public SetMeUpResponse handleSetMeUp(@NonNull SetMeUpRequest cmdRequest) throws PackageException {
        // The response is created with the package type before dispatch; on an unsupported type it
        // is discarded because the default branch throws.
        SetMeUpResponse response = new SetMeUpResponse(cmdRequest.getPackageType());
        // Every supported arm returns, so the switch never falls through; only DOCKER, OCI and
        // HELMOCI produce a response.
        switch (cmdRequest.getPackageType()) {
            case DOCKER -> {
                return handleDockerSetMeUp(cmdRequest, response);
            }
            case OCI -> {
                return handleOCISetMeUp(cmdRequest, response);
            }
            case HELMOCI -> {
                return handleHelmOciSetMeUp(cmdRequest, response);
            }
            default -> {
                String error = "Unsupported package type for Set Me Up: " + cmdRequest.getPackageType();
                log.debug(error);
                // The same message is passed as both constructor arguments.
                throw new PackageBadRequestException(error, error);
            }
        }
    }

    /**
     * The OCI type offers the widest choice: six clients are added in the order Podman, BuildX,
     * Buildkit/Buildctl, Oras, Wasm-to-OCI, HelmOCI, all sharing the same two URLs and remote
     * flag.
     */
    private SetMeUpResponse handleOCISetMeUp(@NonNull SetMeUpRequest cmdRequest, SetMeUpResponse response) {
        String repoKey = cmdRequest.getRepoKey();
        String loginUrl = dockerUrlBuilder.buildLoginUrlByAccessMethod();
        String url = dockerUrlBuilder.buildUrlByAccessMethod(repoKey);
        // The remote flag is computed once here and decides in every client builder whether push
        // commands are included.
        boolean isRemoteRepo = packageHandlerService.repositoryService().isRemoteRepo(repoKey);

        response.addClient(getPodmanBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getBuildXBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getBuildKitBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getOrasBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getWasmToOciBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getHelmOciBlocks(loginUrl, url, isRemoteRepo));

        return response;
    }

    /**
     * The Docker type offers only the Docker and Podman clients, which share the same configure,
     * pull and push helpers.
     */
    private SetMeUpResponse handleDockerSetMeUp(@NonNull SetMeUpRequest request, SetMeUpResponse response) {
        String repoKey = request.getRepoKey();
        String loginUrl = dockerUrlBuilder.buildLoginUrlByAccessMethod();
        String url = dockerUrlBuilder.buildUrlByAccessMethod(repoKey);
        boolean isRemoteRepo = packageHandlerService.repositoryService().isRemoteRepo(repoKey);

        response.addClient(getDockerBlocks(loginUrl, url, isRemoteRepo));
        response.addClient(getPodmanBlocks(loginUrl, url, isRemoteRepo));

        return response;
    }

    private Client getPodmanBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client podmanClient = new Client("Podman");

        // Add configure commands
        addDockerConfigureCommands(podmanClient, loginUrl);

        // Add pull command
        addDockerPullCommand(podmanClient, url);

        // Add push commands
        if (!isRemoteRepo) {
            // Podman push gets "-f=oci"; with url "host/repo" this yields "podman push
            // host/repo/<IMAGE>:<TAG> -f=oci".
            addDockerPushCommand(podmanClient, url, "-f=oci");
        }

        return podmanClient;
    }

    private Client getDockerBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client dockerClient = new Client("Docker");

        // Add configure commands
        addDockerConfigureCommands(dockerClient, loginUrl);

        // Add pull command
        addDockerPullCommand(dockerClient, url);

        // Add push commands
        if (!isRemoteRepo) {
            // Docker passes an empty flag string, so its push line ends after the image reference
            // and a trailing space.
            addDockerPushCommand(dockerClient, url, "");
        }

        return dockerClient;
    }

    /**
     * The Helm OCI type returns only the Helm client, the same block the OCI type includes as its
     * last client.
     */
    private SetMeUpResponse handleHelmOciSetMeUp(@NonNull SetMeUpRequest request, SetMeUpResponse response) {
        String repoKey = request.getRepoKey();
        String loginUrl = dockerUrlBuilder.buildLoginUrlByAccessMethod();
        String url = dockerUrlBuilder.buildUrlByAccessMethod(repoKey);
        boolean isRemoteRepo = packageHandlerService.repositoryService().isRemoteRepo(repoKey);

        Client helmClient = getHelmOciBlocks(loginUrl, url, isRemoteRepo);
        response.addClient(helmClient);

        return response;
    }

    private Client getHelmOciBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client helmClient = new Client("HelmOCI");
        // Add login command
        helmClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("helm registry login %s", loginUrl)));
        helmClient.addCommand(
                createSingleLineCommand(OPERATION_CONFIGURE, format("helm registry login -u <USERNAME> -p <PASSWORD> %s", loginUrl)));

        // Add pull command
        helmClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("helm pull oci://%s/<CHART_NAME> --version <CHART_VERSION>", url)));
        helmClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("helm pull oci://%s/<CHART_NAME>", url)));

        // Add push commands
        if (!isRemoteRepo) {
            helmClient.addCommand(createSingleLineCommand(OPERATION_PUSH, format("helm push <CHART_TGZ_FILE> oci://%s", url)));
        }

        return helmClient;
    }

    /**
     * Single-line and multi-line commands never require a token; only createConfigFile sets
     * requiresToken to true.
     */
    private ClientCommand createSingleLineCommand(String operation, String command) {
        return ClientCommand.builder()
                .operation(operation)
                .contentType(ClientCommand.ContentType.COMMAND)
                .command(command)
                .requiresToken(false)
                .type(ClientCommand.CommandType.SINGLE_LINE)
                .build();
    }

    private ClientCommand createMultiLineCommand(String operation, String command) {
        return ClientCommand.builder()
                .operation(operation)
                .contentType(ClientCommand.ContentType.COMMAND)
                .command(command)
                .requiresToken(false)
                .type(ClientCommand.CommandType.MULTI_LINE)
                .build();
    }

    /**
     * A configuration file is always a CONFIGURE step with CONFIG_FILE content and multi-line
     * display, and its content carries the token placeholder.
     */
    private ClientCommand createConfigFile(String fileContent) {
        return ClientCommand.builder()
                .operation(OPERATION_CONFIGURE)
                .contentType(ClientCommand.ContentType.CONFIG_FILE)
                .command(fileContent)
                .requiresToken(true)
                .type(ClientCommand.CommandType.MULTI_LINE)
                .build();
    }

    /**
     * Uses the lowercased client name as the executable, so the same steps serve both Docker and
     * Podman; for example, the Client "Podman" yields "podman login <loginUrl>".
     */
    private void addDockerConfigureCommands(Client client, String loginUrl) {
        client.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("%s login %s", client.getName().toLowerCase(Locale.ROOT), loginUrl)));
        // The credentials template is filled with the login URL, so the file's "auths" key matches
        // the host used by the login command above.
        client.addCommand(createConfigFile(format(MANUAL_CREDENTIALS, loginUrl)));
    }

    private void addDockerPullCommand(Client client, String url) {
        // The executable comes from the lowercased client name; for client "Docker" and url
        // "host/repo" this gives "docker pull host/repo/<IMAGE>:<TAG>".
        client.addCommand(createSingleLineCommand(OPERATION_PULL, format("%s pull %s/<IMAGE>:<TAG>", client.getName().toLowerCase(Locale.ROOT), url)));
    }

    private void addDockerPushCommand(Client client, String url, String pushFlags) {
        String clientName = client.getName().toLowerCase(Locale.ROOT);
        // Tagging comes before pushing so the local image carries the registry reference that the
        // push command then uses.
        client.addCommand(createSingleLineCommand(OPERATION_PUSH, format("%s tag <IMAGE> %s/<IMAGE>:<TAG>", clientName, url)));
        client.addCommand(createSingleLineCommand(OPERATION_PUSH, format("%s push %s/<IMAGE>:<TAG> %s", clientName, url, pushFlags)));
    }

    private Client getBuildXBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        // BuildX does not derive the executable from its client name: every command is written
        // with "docker". Its configure step is only a login, with no credentials file.
        Client dockerBuildxClient = new Client("BuildX");

        // Add login command
        dockerBuildxClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("docker login %s", loginUrl)));

        dockerBuildxClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("docker pull %s/<IMAGE>:<TAG>", url)));

        // Add push commands
        if (!isRemoteRepo) {
            // When the repository is not remote, three PUSH entries are added in order: a buildx
            // build with <ARCH_LIST>, a builder creation with "docker buildx create --use", and a
            // buildx build with <ARCHITECTURES>.
            dockerBuildxClient.addCommand(createSingleLineCommand(OPERATION_PUSH, format("docker buildx build --platform <ARCH_LIST> -t %s/<IMAGE>:<TAG> . --push", url)));
            dockerBuildxClient.addCommand(createSingleLineCommand(OPERATION_PUSH, "docker buildx create --use"));

            dockerBuildxClient.addCommand(createSingleLineCommand(OPERATION_PUSH,
                    format("docker buildx build --platform <ARCHITECTURES> -t %s/<IMAGE>:<TAG> . --push", url)));
        }

        return dockerBuildxClient;
    }

    private Client getBuildKitBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client buildKitClient = new Client("Buildkit/Buildctl");

        // Configure login and start the container
        buildKitClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("docker login %s", loginUrl)));
        // After login, a second configure step runs the BuildKit container in detached, privileged
        // mode, with name and image left as placeholders.
        buildKitClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, "docker run --rm --privileged -d --name <CONTAINER> <IMAGE>"));

        // Pull image command
        buildKitClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("docker pull %s/<IMAGE>:<TAG>", url)));

        if (!isRemoteRepo) {
            // Build with push if not a remote repo
            String buildctlCommand = format(
                    """
                            buildctl build \\
                            --frontend=dockerfile.v0 \\
                            --local context=. \\
                            --local dockerfile=. \\
                            --output type=image,name=%s/<IMAGE>:<TAG>,push=true \\
                            --export-cache type=registry,ref=%s/<IMAGE>:<TAG>,mode=max,push=true \\
                            --import-cache type=registry,ref=%s/<IMAGE>:<TAG>""",
                    url, url, url);
            // Stored as multi-line so the continuation lines are kept together as one command.
            buildKitClient.addCommand(createMultiLineCommand(OPERATION_PUSH, buildctlCommand));
        }

        return buildKitClient;
    }


    private Client getOrasBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client orasClient = new Client("Oras");

        // Add login commands
        orasClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("oras login %s", loginUrl)));
        // Like Helm, Oras gets an interactive login and one with username and API key
        // placeholders.
        orasClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("oras login -u <USERNAME> -p <API_KEY> %s", loginUrl)));

        // Add pull command
        orasClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("oras pull %s/<IMAGE>:<TAG>", url)));

        // Add push commands
        if (!isRemoteRepo) {
            orasClient.addCommand(createSingleLineCommand(OPERATION_PUSH, format("oras push %s/<IMAGE>:<TAG> <ARTIFACT_FILE_NAME>", url)));
        }

        return orasClient;
    }

    private Client getWasmToOciBlocks(String loginUrl, String url, boolean isRemoteRepo) {
        Client wasmToOciClient = new Client("Wasm-to-OCI");

        // Configure login command
        wasmToOciClient.addCommand(createSingleLineCommand(OPERATION_CONFIGURE, format("docker login %s", loginUrl)));

        // Add pull command
        wasmToOciClient.addCommand(createSingleLineCommand(OPERATION_PULL, format("wasm-to-oci pull %s/<PACKAGE>:<TAG>", url)));

        // Add push commands
        if (!isRemoteRepo) {
            wasmToOciClient.addCommand(createSingleLineCommand(OPERATION_PUSH, format("wasm-to-oci push <WASM_FILE> %s/<PACKAGE>:<TAG>", url)));
        }

        return wasmToOciClient;
    }

}
