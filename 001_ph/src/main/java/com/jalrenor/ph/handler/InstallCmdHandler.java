/*
 * Turns an install-command request into a response that lists ready-to-paste client commands or
 * configuration snippets for one package ecosystem. handleInstallCmd rejects a missing package
 * type, creates a single response for that type, and dispatches on the type to a private handler.
 * Each handler appends ClientType entries to that same response and returns it, so the switch
 * yields the filled response. Most handlers only format the request's package name and version
 * into fixed templates. A few also read the server base URL from the config service using the
 * stored HTTP request, or ask the DockerUrlBuilder for a registry address. Maven-family names must
 * have the form groupId:artifactId, and bad input surfaces as PackageBadRequestException.
 */
package com.jalrenor.ph.handler;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageRepoDescriptorException;
import com.jalrenor.ph.acl.model.KeyPair;
import com.jalrenor.ph.model.ui.ClientType;
import com.jalrenor.ph.model.ui.DefaultInstallCmdResponse;
import com.jalrenor.ph.model.ui.InstallCmdRequest;
import com.jalrenor.ph.model.ui.InstallCmdResponse;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.PathUtils;
import com.jalrenor.ph.util.URIUtils;

import jakarta.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstallCmdHandler {
    /**
     * Gives access to configService(), which supplies the server base URL for the LuaRocks,
     * Terraform, Vagrant, CRAN and Puppet templates, and the repository key-pair lookup that picks
     * the Terraform provider template.
     */
    private final PackageHandlerService packageHandlerService;
    /**
     * The incoming HTTP request is passed to getArtifactoryBaseUrl on every URL lookup. Because of
     * this, an instance is bound to the request it was built with, and the URLs it produces follow
     * that request.
     */
    private final HttpServletRequest httpRequest;
    /**
     * A single builder shared by the Docker, OCI and Helm OCI handlers, so all three derive their
     * registry address the same way from a repository key.
     */
    private final DockerUrlBuilder dockerUrlBuilder;

    /**
     * Both arguments are stored as given and handed on to the DockerUrlBuilder, so the handler and
     * its builder read the same service and request.
     */
    public InstallCmdHandler(PackageHandlerService packageHandlerService, HttpServletRequest httpRequest) {
        this.packageHandlerService = packageHandlerService;
        this.httpRequest = httpRequest;
        // The builder is created eagerly here, even for requests whose package type never needs a
        // registry URL.
        this.dockerUrlBuilder = new DockerUrlBuilder(packageHandlerService, httpRequest);
    }

    /**
     * Handles the installation command request and generates appropriate commands for different package types.
     * Supports Maven, Gradle, Ivy, SBT, Docker, Alpine, Composer, NPM, PyPI, NuGet, Debian, Gems, Helm, Cargo,
     * Bower, CocoaPods, Go, Opkg, Puppet, Conan, Swift, Conda, and YUM package managers.
     *
     * @param cmdRequest The installation command request containing package details
     * @return Response containing generated installation commands for different package managers
     *
     * <pre>
     * Examples:
     *
     * Maven:
     * &lt;dependency&gt;
     *    &lt;groupId&gt;org.jfrog&lt;/groupId&gt;
     *    &lt;artifactId&gt;some-artifact&lt;/artifactId&gt;
     *    &lt;version&gt;1.0&lt;/version&gt;
     *    &lt;scope&gt;runtime&lt;/scope&gt;
     * &lt;/dependency&gt;
     *
     * Gradle:
     * implementation 'org.jfrog:library:1.0'
     *
     * SBT:
     * libraryDependencies += "org.jfrog" % "library" % "1.0"
     *
     * Ivy:
     * &lt;dependency org="org.apache" name="core" rev="2.0"/&gt;
     *
     * Alpine:
     * apk add [PACKAGE_NAME]=[PACKAGE_VERSION]
     *
     * Composer:
     * composer require [PACKAGE_NAME]:[PACKAGE_VERSION]
     *
     * Docker:
     * docker pull [REPOSITORY_URL]/[IMAGE_NAME]:[IMAGE_TAG]
     *
     * NPM:
     * npm i [PACKAGE_NAME]@[PACKAGE_VERSION]
     * pnpm add [PACKAGE_NAME]@[PACKAGE_VERSION]
     * yarn add [PACKAGE_NAME]@[PACKAGE_VERSION]
     *
     * PyPI:
     * pip install [PACKAGE_NAME]==[PACKAGE_VERSION]
     * poetry add --source [REPOSITORY_ALIAS] [PACKAGE_NAME]==[PACKAGE_VERSION]
     *
     * NuGet/Debian:
     * nuget install [PACKAGE_NAME] -Version [PACKAGE_VERSION]
     * choco install [PACKAGE_NAME] --version [PACKAGE_VERSION]
     * Modules:
     * Install-Module -Name [PACKAGE_NAME] -RequiredVersion [PACKAGE_VERSION]
     * Scripts:
     * Install-Script -Name [PACKAGE_NAME] -RequiredVersion [PACKAGE_VERSION]
     * .NET:
     * dotnet add package [PACKAGE_NAME] --version [PACKAGE_VERSION]
     * APT:
     * apt-get [install | source] [PACKAGE_NAME]=[PACKAGE_VERSION]
     *
     * Gems:
     * gem install [PACKAGE_NAME]
     *
     * Helm:
     * helm repo update
     * helm install [CHART_NAME] --version [CHART_VERSION]
     * Helm OCI:
     * helm pull oci://[REGISTRY_URL]/[REPOSITORY_PATH]/[CHART_NAME] --version [VERSION]
     *
     * Cargo:
     * cargo install [PACKAGE_NAME] --version [PACKAGE_VERSION]
     *
     * Bower:
     * bower install [PACKAGE_NAME]#[PACKAGE_VERSION]
     *
     * CocoaPods:
     * pod '[PACKAGE_NAME]', '~> [PACKAGE_VERSION]'
     *
     * Go:
     * go get [PACKAGE_NAME]@[PACKAGE_VERSION]
     *
     * Opkg:
     * opkg install [PACKAGE_NAME]=[PACKAGE_VERSION]
     *
     * Puppet:
     * puppet module install --module_repository=https://[USER]:[TOKEN]@[DOMAIN]/api/puppet/[REPOSITORY] [MODULE_NAME] --version [VERSION]
     *
     * Conan:
     * conan install . -r &lt;REPOSITORY_ALIAS&gt;
     *
     * Swift:
     * .package(id: "[SWIFT_PACKAGE_NAME]", from: "[PACKAGE_VERSION]")
     *
     * Conda:
     * conda install [PACKAGE_NAME]=[PACKAGE_VERSION]
     *
     * Vagrant:
     * vagrant box add [REPOSITORY_URL]/[BOX_NAME]
     *
     * R:
     * install.packages("[PACKAGE_NAME]", repo="[REPOSITORY_URL]", headers=c(Authorization="Bearer [TOKEN]"))
     *
     * OCI:
     * podman pull [REPOSITORY_URL]/[IMAGE_NAME]:[IMAGE_TAG]
     * wasm-to-oci pull [REPOSITORY_URL]/[IMAGE_NAME]:[IMAGE_TAG]
     * oras pull [REPOSITORY_URL]/[IMAGE_NAME]:[IMAGE_TAG]
     * </pre>
     */
    @NonNull
    public InstallCmdResponse handleInstallCmd(@NonNull InstallCmdRequest cmdRequest) throws PackageException {
        // This check has to run before the switch, because switching on a null enum would throw a
        // NullPointerException instead of a bad-request error the caller can report.
        if (cmdRequest.getPackageType() == null) {
            String error = "Package type is required";
            // The same text is passed as both arguments of the exception. The message gives no
            // hint of which field or value was missing beyond the type itself.
            throw new PackageBadRequestException(error, error);
        }

        // The response is created once with the requested type, and each handler below mutates
        // this one instance. A handler that adds nothing, such as Debian with an unknown type
        // name, still returns this object with no commands.
        InstallCmdResponse response = new DefaultInstallCmdResponse(cmdRequest.getPackageType());

        // Handlers return the response they were given, so each arrow branch can return the
        // handler's result directly.
        return switch (cmdRequest.getPackageType()) {
            // Any of the four JVM build tools produces snippets for all four, so a Gradle package
            // also shows Maven, SBT and Ivy forms. The order matters: Maven runs first and splits
            // the name before adding anything, so a name without a colon fails before any snippet
            // is added.
            case MAVEN, GRADLE, IVY, SBT -> {
                handleMavenInstallCmd(cmdRequest, response);
                // Gradle takes the package name whole rather than split. With a name of
                // org.jfrog:library and version 1.0 it yields implementation
                // 'org.jfrog:library:1.0'.
                handleGradleInstallCmd(cmdRequest, response);
                handleSbtInstallCmd(cmdRequest, response);
                // Ivy runs last, so its returned response, which already holds the three earlier
                // entries, becomes the value of this branch.
                yield handleIvyInstallCmd(cmdRequest, response);
            }
            // NPM, PyPI, NuGet, YUM, OCI and Ansible each add several client variants. Most of the
            // other single-type branches add exactly one.
            case NPM -> handleNpmInstallCmd(cmdRequest, response);
            case PYPI -> handlePypiInstallCmd(cmdRequest, response);
            case GEMS -> handleGemsInstallCmd(cmdRequest, response);
            case CARGO -> handleCargoInstallCmd(cmdRequest, response);
            case DOCKER -> handleDockerInstallCmd(cmdRequest, response);
            case DEBIAN -> handleDebianInstallCmd(cmdRequest, response);
            case NUGET -> handleNugetInstallCmd(cmdRequest, response);
            case YUM -> handleYumInstallCmd(cmdRequest, response);
            case HELM -> handleHelmInstallCmdByPackageId(cmdRequest, response);
            case ALPINE -> handleAlpineInstallCmd(cmdRequest, response);
            case COMPOSER -> handleComposerInstallCmd(cmdRequest, response);
            case BOWER -> handleBowerInstallCmd(cmdRequest, response);
            // Conan and NIM model commands are fixed text, so only the response is passed to them.
            case CONAN -> handleConanInstallCmd(response);
            case SWIFT -> handleSwiftInstallCmd(cmdRequest, response);
            case CONDA -> handleCondaInstallCmd(cmdRequest, response);
            case COCOAPODS -> handleCocoapodsInstallCmd(cmdRequest, response);
            case GO -> handleGoInstallCmd(cmdRequest, response);
            case OPKG -> handleOpkgInstallCmd(cmdRequest, response);
            case TERRAFORM -> handleTerraformInstallCmd(cmdRequest, response);
            case PUPPET -> handlePuppetInstallCmd(cmdRequest, response);
            case CHEF -> handleChefInstallCmd(cmdRequest, response);
            case PUB -> handlePubInstallCmd(cmdRequest, response);
            case VAGRANT -> handleVagrantInstallCmd(cmdRequest, response);
            case CRAN -> handleCranInstallCmd(cmdRequest, response);
            case OCI -> handleOciInstallCmd(cmdRequest, response);
            case HELMOCI -> handleHelmOciInstallCmd(cmdRequest, response);
            // The Hugging Face type is split by the package type name. Objects.equals is null-safe
            // and case-sensitive, so a null name or a name differing in case, such as HFDataset,
            // falls through to the model template.
            case HUGGINGFACEML -> Objects.equals("hfdataset", cmdRequest.getPackageTypeName())
                    ? handleHuggingfaceDatasetInstallCmd(cmdRequest, response)
                    : handleHuggingfacemlInstallCmd(cmdRequest, response);
            // Two enum constants share one template that loads a model through the frogml SDK.
            case FROGML, MACHINELEARNING -> handleMachinelearningInstallCmd(cmdRequest, response);
            case ANSIBLE -> handleAnsibleInstallCmd(cmdRequest, response);
            case HEX-> handleHexInstallCmd(cmdRequest, response);

            case NIMMODEL -> handleNimmodelInstallCmd(response);
            // Three editor-extension types share one generator that builds the install command
            // from the publisher found in the lead file path.
            case VSCODE, VSCODEEXTENSIONS, AIEDITOREXTENSIONS -> handleVscodeInstallCmd(cmdRequest, response);
            case BAZELMODULES -> handleBazelInstallCmd(cmdRequest, response);

            // Unsupported types - throw exceptions
            case P2,
                 TERRAFORMBACKEND,
                 RELEASEBUNDLES,
                 BUILDINFO,
                 PIPEINFO,
                 SUPPORT,
                 JEM,
                 JETBRAINSPLUGINS,
                 JETBRAINS,
                 GENERIC,
                 VCS,
                 GITLFS -> {
                // The explicit unsupported list throws without logging, while the default branch
                // below also logs a warning. Moving a type between the two changes only whether a
                // warning is logged.
                String error = "Unsupported package type: " + cmdRequest.getPackageType();
                throw new PackageBadRequestException(error, error);
            }
            // Nix and LuaRocks are placed after the unsupported group. A case's position has no
            // effect on which handler runs.
            case NIX -> handleNixInstallCmd(cmdRequest, response);
            case LUAROCKS -> handleLuaRockInstallCmd(cmdRequest, response);
            // Reached only by enum constants not named in any case above.
            default -> {
                log.warn("Unsupported package type: {}", cmdRequest.getPackageType());
                // The message is built twice with identical text, once for each exception
                // argument.
                throw new PackageBadRequestException("Unsupported package type: " + cmdRequest.getPackageType(),
                        "Unsupported package type: " + cmdRequest.getPackageType());
            }
        };
    }

    /**
     * Always emits a rocks_servers configuration block first, then one install command whose form
     * depends on whether a version was supplied.
     */
    @NonNull
    private InstallCmdResponse handleLuaRockInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // The base URL is resolved per call from the stored HTTP request. The result is used as
        // given, so a trailing slash in the base URL would produce a double slash before api.
        String host = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
        String repoUrl = String.format("%s/api/luarocks/<REPOSITORY>", host);
        // The text block's closing delimiter sits right after the brace, so the snippet has no
        // trailing newline.
        response.addClientInstallCmd(ClientType.builder()
                .name("LuaRocks Configuration")
                .command(String.format("""
                        rocks_servers = {
                           "%s"
                        }""", repoUrl))
                .requiresToken(false).type(ClientType.CommandType.MULTI_LINE).build());

        // Both null and blank versions, including whitespace-only ones, select the versionless
        // form, so the command is never given a literal null or empty version argument.
        if (request.getPackageVersion() == null || request.getPackageVersion().isBlank()) {
            response.addClientInstallCmd(ClientType.builder()
                    .name("LuaRocks")
                    .command(String.format("luarocks install %s", request.getPackageName()))
                    .requiresToken(false).type(ClientType.CommandType.SINGLE_LINE).build());
        } else {
            // LuaRocks takes the version as a separate argument. Name lua-cjson with version 2.1
            // yields luarocks install lua-cjson 2.1.
            response.addClientInstallCmd(ClientType.builder()
                    .name("LuaRocks")
                    .command(String.format("luarocks install %s %s", request.getPackageName(), request.getPackageVersion()))
                    .requiresToken(false).type(ClientType.CommandType.SINGLE_LINE).build());
        }
        return response;
    }

    /**
     * Produces three forms for the same attribute name, in this order: a nix-env install, a
     * temporary nix-shell, and a NixOS configuration list entry. The package version is not used
     * by any of them.
     */
    @NonNull
    private InstallCmdResponse handleNixInstallCmd(@NonNull InstallCmdRequest cmdRequest, InstallCmdResponse response) {
        // The name is placed under the nixpkgs attribute set, so name hello yields nix-env -iA
        // nixpkgs.hello.
        response.addClientInstallCmd(
                ClientType.builder()
                        .name("nix-env")
                        .command(String.format("nix-env -iA nixpkgs.%s", cmdRequest.getPackageName()))
                        .requiresToken(false)
                        .type(ClientType.CommandType.SINGLE_LINE)
                        .build()
        );

        response.addClientInstallCmd(
                ClientType.builder()
                        .name("nix-shell")
                        .command(String.format("nix-shell -p %s", cmdRequest.getPackageName()))
                        .requiresToken(false)
                        .type(ClientType.CommandType.SINGLE_LINE)
                        .build()
        );

        // Unlike most snippets here, this text block ends with a newline because its closing
        // delimiter is on its own line.
        response.addClientInstallCmd(
                ClientType.builder()
                        .name("NixOs Configuration")
                        .command(String.format("""
                                environment.systemPackages = [
                                    pkgs.%s
                                  ];
                                """, cmdRequest.getPackageName()))
                        .requiresToken(false)
                        .type(ClientType.CommandType.MULTI_LINE)
                        .build()
        );

        return response;
    }

    /**
     * Requires a groupId:artifactId package name. The version is inserted as given, and the scope
     * is always runtime.
     */
    private InstallCmdResponse handleMavenInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) throws PackageException {
        // Throws PackageBadRequestException before any entry is added when the name has no colon
        // or is null.
        String[] nameParts = splitGavGroupArtifact(request);
        // Name org.jfrog:some-artifact with version 1.0 fills groupId org.jfrog and artifactId
        // some-artifact. A null version would be written as the text null by String.format.
        response.addClientInstallCmd(ClientType.builder()
                .name("Maven")
                .command(String.format("""
                <dependency>
                   <groupId>%s</groupId>
                   <artifactId>%s</artifactId>
                   <version>%s</version>
                   <scope>runtime</scope>
                </dependency>""", nameParts[0], nameParts[1], request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE)
                .build());
        return response;
    }

    private InstallCmdResponse handleNpmInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("npm")
                .command(String.format("npm i %s@%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("pnpm")
                .command(String.format("pnpm add %s@%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("yarn")
                .command(String.format("yarn add %s@%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Adds pip, poetry and uv commands, all pinning the exact version with ==. Poetry also needs a
     * source alias, left as the <REPOSITORY> placeholder.
     */
    private InstallCmdResponse handlePypiInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("pip")
                .command(String.format("pip install %s==%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("poetry")
                .command(String.format("poetry add --source <REPOSITORY> %s==%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("uv")
                .command(String.format("uv add %s==%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * The gem command carries only the package name, so the requested version is ignored and the
     * client installs whatever version it resolves.
     */
    private InstallCmdResponse handleGemsInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Gem")
                .command(String.format("gem install %s", request.getPackageName()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Cargo takes the version through the --version flag rather than an inline separator.
     */
    private InstallCmdResponse handleCargoInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Cargo")
                .command(String.format("cargo install %s --version %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Unlike the Maven, SBT and Ivy handlers, this one does not split the name and cannot throw.
     * It appends the version to whatever name was supplied.
     */
    private InstallCmdResponse handleGradleInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Gradle")
                .command(String.format("implementation '%s:%s'", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Docker and Podman commands share one registry address. The image reference is built as
     * url/name:tag, with the package version used as the tag.
     */
    private InstallCmdResponse handleDockerInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // Use the utility class to build the correct URL
        String url = dockerUrlBuilder.buildUrlByAccessMethod(request.getRepoKey());

        // With a registry address of reg.example/docker-local, name nginx and version 1.25, the
        // command is docker pull reg.example/docker-local/nginx:1.25.
        response.addClientInstallCmd(
                ClientType.builder()
                        .name("Docker")
                        .command(String.format("docker pull %s/%s:%s", url, request.getPackageName(), request.getPackageVersion()))
                        .requiresToken(false)
                        .type(ClientType.CommandType.SINGLE_LINE)
                        .build());

        // Podman uses the same image reference, so the two entries differ only in the client name.
        response.addClientInstallCmd(
                ClientType.builder()
                        .name("Podman")
                        .command(String.format("podman pull %s/%s:%s", url, request.getPackageName(), request.getPackageVersion()))
                        .requiresToken(false)
                        .type(ClientType.CommandType.SINGLE_LINE)
                        .build());
        return response;
    }

    /**
     * The package type name picks between a binary install and a source fetch. When it is neither
     * deb nor dsc, nothing is added and an empty command list is returned.
     */
    private InstallCmdResponse handleDebianInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // Calling equalsIgnoreCase on the literal keeps a null type name from throwing and treats
        // it as no match.
        if ("deb".equalsIgnoreCase(request.getPackageTypeName())) {
            response.addClientInstallCmd(ClientType.builder()
                    .name("APT")
                    .command(String.format("apt-get install %s=%s", request.getPackageName(), request.getPackageVersion()))
                    .requiresToken(false)
                    .type(ClientType.CommandType.SINGLE_LINE).build());
        } else if ("dsc".equalsIgnoreCase(request.getPackageTypeName())) {
            // dsc selects apt-get source, which downloads source rather than installing. The
            // name=version pinning is the same as in the deb branch.
            response.addClientInstallCmd(ClientType.builder()
                    .name("APT")
                    .command(String.format("apt-get source %s=%s", request.getPackageName(), request.getPackageVersion()))
                    .requiresToken(false)
                    .type(ClientType.CommandType.SINGLE_LINE).build());
        }
        return response;
    }

    /**
     * Emits five client variants, in order: NuGet, Chocolatey, PowerShell module, PowerShell
     * script and dotnet. All pin the exact version through each client's own flag syntax.
     */
    private InstallCmdResponse handleNugetInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("NuGet")
                .command(String.format("nuget install %s -Version %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("Chocolatey")
                .command(String.format("choco install %s --version %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("Powershell Module")
                .command(String.format("Install-Module -Name %s -RequiredVersion %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("Powershell Script")
                .command(String.format("Install-Script -Name %s -RequiredVersion %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name(".NET")
                .command(String.format("dotnet add package %s --version %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE)
                .build());
        return response;
    }

    /**
     * Both clients accept the name-version form joined by a hyphen, so nginx with 1.24.0 becomes
     * nginx-1.24.0.
     */
    private InstallCmdResponse handleYumInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("dnf")
                .command(String.format("dnf install %s-%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("yum")
                .command(String.format("yum install %s-%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Reached only for HELM packages whose id has no helmoci scheme. The snippet refreshes
     * repository indexes before installing, and the repository alias itself is not part of the
     * chart reference.
     */
    private InstallCmdResponse handleHelmInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Helm")
                .command(String.format("""
                        helm repo update
                        helm install %s --version %s""", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
        return response;
    }

    /**
     * Handles Helm install command based on the package scheme.
     * Routes to either standard Helm commands or Helm OCI commands based on package naming scheme.
     *
     * @param request  The installation command request
     * @param response The response to add install commands to
     * @return Response with appropriate Helm install commands
     */
    private InstallCmdResponse handleHelmInstallCmdByPackageId(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // A null id, or one without a scheme, gives null here. That selects the classic Helm
        // template, because the comparison is made on the literal.
        String scheme = extractScheme(request.getPackageId());

        // Route to appropriate handler based on scheme
        return "helmoci".equals(scheme)
                ? handleHelmOciInstallCmd(request, response)
                : handleHelmInstallCmd(request, response);
    }

    /**
     * Extracts the protocol scheme from a package identifier.
     * E.g., "helm://..." returns "helm", "helmoci://..." returns "helmoci"
     *
     * @param packageId The package identifier to extract scheme from
     * @return The scheme (lowercase) or null if no scheme found
     */
    @Nullable
    private static String extractScheme(@Nullable String packageId) {
        // Without this guard the indexOf call below would throw on a null id.
        if (packageId == null) {
            return null;
        }
        int separatorIndex = packageId.indexOf("://");
        return separatorIndex > 0 ? packageId.substring(0, separatorIndex).toLowerCase() : null;
    }

    /**
     * apk pins versions with name=version, e.g. curl=8.5.0-r0.
     */
    private InstallCmdResponse handleAlpineInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Alpine")
                .command(String.format("apk add %s=%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Composer uses a colon between name and constraint, e.g. vendor/package:1.2.3.
     */
    private InstallCmdResponse handleComposerInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Composer")
                .command(String.format("composer require %s:%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Bower pins with a hash between name and version, e.g. jquery#3.7.1.
     */
    private InstallCmdResponse handleBowerInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Bower")
                .command(String.format("bower install %s#%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * This command installs from the project's own conanfile in the current directory, so the
     * package name and version are not part of it. Only the remote alias is a placeholder.
     */
    private InstallCmdResponse handleConanInstallCmd(InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Conan")
                .command("conan install . -r <REPOSITORY>")
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Shares the groupId:artifactId rule with the Maven and Ivy handlers and throws on the same
     * inputs.
     */
    private InstallCmdResponse handleSbtInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) throws PackageException {
        String[] parts = splitGavGroupArtifact(request);
        // Each %% in the format becomes a literal percent sign, so org.jfrog:library with 1.0
        // yields libraryDependencies += "org.jfrog" % "library" % "1.0".
        response.addClientInstallCmd(ClientType.builder()
                .name("SBT")
                .command(String.format("libraryDependencies += \"%s\" %% \"%s\" %% \"%s\"", parts[0], parts[1], request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Emits a Package.swift dependency by registry id, with from: giving the minimum version.
     */
    private InstallCmdResponse handleSwiftInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Swift")
                .command(String.format(".package(id: \"%s\", from: \"%s\")", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Conda pins with a single equals sign, e.g. numpy=1.26.4.
     */
    private InstallCmdResponse handleCondaInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Conda")
                .command(String.format("conda install %s=%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Because Ivy runs last in the JVM group, its return value is the response the switch yields
     * for all four JVM types.
     */
    private InstallCmdResponse handleIvyInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) throws PackageException {
        String[] parts = splitGavGroupArtifact(request);
        // With org.apache:core and 2.0 this yields <dependency org="org.apache" name="core"
        // rev="2.0"/>.
        response.addClientInstallCmd(ClientType.builder()
                .name("Ivy")
                .command(String.format("<dependency org=\"%s\" name=\"%s\" rev=\"%s\"/>", parts[0], parts[1], request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * The ~> operator gives a CocoaPods pessimistic constraint based on the given version, not an
     * exact pin.
     */
    private InstallCmdResponse handleCocoapodsInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("CocoaPods")
                .command(String.format("pod '%s', '~> %s'", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * go get takes module@version, so the package name is expected to be the module path.
     */
    private InstallCmdResponse handleGoInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Go")
                .command(String.format("go get %s@%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * OPKG uses name=version pinning like apk.
     */
    private InstallCmdResponse handleOpkgInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("OPKG")
                .command(String.format("opkg install %s=%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * The base URL is resolved once and passed to the chosen helper. If the type name is neither
     * terraformmodule nor terraformprovider, nothing is added.
     */
    private InstallCmdResponse handleTerraformInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String host = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);

        // The comparison ignores case and is null-safe because the literal is the receiver.
        if ("terraformmodule".equalsIgnoreCase(request.getPackageTypeName())) {
            addTerraformModuleCommand(request, response, host);
        } else if ("terraformprovider".equalsIgnoreCase(request.getPackageTypeName())) {
            addTerraformProviderCommand(request, response, host);
        }
        return response;
    }

    /**
     * The module source joins the host, the <REPOSITORY> placeholder and the package name with a
     * double underscore. With host h and name vpc, the source is h/<REPOSITORY>__vpc, and the
     * module label is also vpc.
     */
    private void addTerraformModuleCommand(InstallCmdRequest request, InstallCmdResponse response, String host) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Terraform/Opentofu")
                .command(String.format("""
                        module "%s" {
                          source  = "%s/<REPOSITORY>__%s"
                          version = "%s"
                        }""", request.getPackageName(), host, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
    }

    /**
     * Chooses between the two provider templates by whether the repository key resolves to a key
     * pair, so the same package gives different snippets depending on repository configuration.
     */
    private void addTerraformProviderCommand(InstallCmdRequest request, InstallCmdResponse response, String host) {
        String repoKey = request.getRepoKey();
        // A null or unknown key is handled inside the check, which treats a descriptor exception
        // as not a registry.
        boolean isProviderRegistry = checkIfProviderRegistry(repoKey);

        if (isProviderRegistry) {
            // Registry form: includes a pinned version and a source path derived from the host.
            response.addClientInstallCmd(buildProviderRegistryCommand(request, host));
        } else {
            // Mirror form: uses the raw package name as source and has no version constraint.
            response.addClientInstallCmd(buildNetworkMirrorCommand(request));
        }
    }

    /**
     * Builds a provider block whose local name is the last path element of the package name and
     * whose source is the host-derived path, pinned to the requested version.
     */
    private ClientType buildProviderRegistryCommand(InstallCmdRequest request, String host) {
        // The scheme is stripped first and the result is passed through removeArtifactorySegment.
        // Terraform source addresses are written without a scheme.
        String base = URIUtils.removeArtifactorySegment(URIUtils.getUrlWithoutScheme(host));
        // The repository key from the request, which may be null or blank, decides which source
        // layout buildProviderSource returns.
        String sourcePath = buildProviderSource(base, request.getPackageName(), request.getRepoKey());

        // The text block's closing delimiter is on its own line, so the snippet ends with a
        // newline.
        return ClientType.builder()
                .name("Terraform/OpenTofu - Provider Registry Protocol")
                .command(String.format("""
                        terraform {
                          required_providers {
                            %s = {
                              source  = "%s"
                              version = "%s"
                            }
                          }
                        }
                        """, PathUtils.getLastPathElement(request.getPackageName()), sourcePath, request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build();
    }

    /**
     * Returns the namespaced registry layout only when a non-blank repository name is given and
     * the package name contains a slash. Otherwise the package name is simply appended to the
     * base.
     */
    private String buildProviderSource(String base, String packageName, String repoName) {
        if (repoName != null && !repoName.isBlank() && packageName != null && packageName.contains("/")) {
            // The limit of 2 splits only at the first slash, so a/b/c gives namespace a and
            // provider b/c.
            String[] parts = packageName.split("/", 2);
            String namespace = parts[0];
            String provider = parts[1];
            // With base myhost, repository tf-local and package hashicorp/aws, the result is
            // myhost/tf-local-rt-ns-hashicorp/aws.
            return String.format("%s/%s-rt-ns-%s/%s", base, repoName, namespace, provider);
        } else {
            // With package aws and no repository, the result is myhost/aws.
            return base + "/" + packageName;
        }
    }

    /**
     * Mirror template: the local name is the last path element and the source is the full package
     * name, with no version line.
     */
    private ClientType buildNetworkMirrorCommand(InstallCmdRequest request) {
        return ClientType.builder()
                .name("Terraform/OpenTofu - Network Mirror")
                .command(String.format("""
                        terraform {
                          required_providers {
                            %s = {
                              source  = "%s"
                            }
                          }
                        }
                        """, PathUtils.getLastPathElement(request.getPackageName()), request.getPackageName()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build();
    }

    /**
     * A non-null key pair from the config service marks the repository as a provider registry. A
     * descriptor exception, for example for an unknown key, is mapped to false and so falls back
     * to the network-mirror template. Other exceptions are not caught.
     */
    private boolean checkIfProviderRegistry(String repoKey) {
        try {
            KeyPair keyPair = packageHandlerService.configService().getRepoKeyPair(repoKey);
            return keyPair != null;
        } catch (PackageRepoDescriptorException e) {
            return false;
        }
    }

    /**
     * The only command in this class flagged as needing a token. The user and token are embedded
     * as placeholders in the module repository URL, which always uses https regardless of the base
     * URL's scheme.
     */
    private InstallCmdResponse handlePuppetInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String domain = getDomainWithContextPathWithoutScheme();
        response.addClientInstallCmd(ClientType.builder()
                .name("Puppet")
                .command(String.format("puppet module install --module_repository=https://<USER>:<TOKEN>@%s/api/puppet/<REPOSITORY> %s --version %s",
                        domain, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(true)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * The knife artifactory subcommand takes the name and version as separate arguments.
     */
    private InstallCmdResponse handleChefInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Chef")
                .command(String.format("knife artifactory install %s %s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Produces a dependency line with a caret constraint, e.g. http: ^1.2.0. It is the
     * version-range entry, not a shell command.
     */
    private InstallCmdResponse handlePubInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Pub")
                .command(String.format("%s: ^%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * The box URL is built from the base URL, the vagrant API path, the <REPOSITORY> placeholder
     * and the package name. The version is not part of it.
     */
    private InstallCmdResponse handleVagrantInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String host = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
        response.addClientInstallCmd(ClientType.builder()
                .name("Vagrant")
                .command(String.format("vagrant box add %s/api/vagrant/<REPOSITORY>/%s", host, request.getPackageName()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Builds one R call whose repo argument is the base URL followed by the <REPOSITORY>
     * placeholder, with a bearer-token header placeholder. The version is not included, and
     * requiresToken stays false.
     */
    private InstallCmdResponse handleCranInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String host = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
        response.addClientInstallCmd(ClientType.builder()
                .name("R")
                .command(String.format("install.packages(\"%s\", repo=\"%s/<REPOSITORY>\", headers=c(Authorization=\"Bearer <TOKEN>\"))",
                        request.getPackageName(), host))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Three OCI clients get the same url/name:tag reference from one shared registry address, in
     * the order podman, wasm-to-oci, oras.
     */
    private InstallCmdResponse handleOciInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String url = dockerUrlBuilder.buildUrlByAccessMethod(request.getRepoKey());

        response.addClientInstallCmd(ClientType.builder()
                .name("podman")
                .command(String.format("podman pull %s/%s:%s", url, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("wasm")
                .command(String.format("wasm-to-oci pull %s/%s:%s", url, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("oras")
                .command(String.format("oras pull %s/%s:%s", url, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Handles installation command generation for Helm OCI packages.
     * Generates helm pull command for OCI registry-based Helm charts.
     *
     * @param request  The installation command request containing OCI chart details
     * @param response The response to add install commands to
     * @return Response with Helm OCI pull command
     */
    private InstallCmdResponse handleHelmOciInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        String url = dockerUrlBuilder.buildUrlByAccessMethod(request.getRepoKey());

        response.addClientInstallCmd(ClientType.builder()
                .name("Helm OCI")
                .command(String.format("helm pull oci://%s/%s --version %s", url, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Emits Python that calls snapshot_download with the package name as repo_id and the version
     * as revision. Unlike the dataset variant it sets no repo_type.
     */
    private InstallCmdResponse handleHuggingfacemlInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Snapshot download")
                .command(String.format("""
                        from huggingface_hub import snapshot_download
                        snapshot_download(
                            repo_id="%s", revision="%s", etag_timeout=86400
                        )
                        """, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
        return response;
    }

    /**
     * Identical to the model template except for repo_type="dataset". It is chosen only when the
     * package type name is exactly hfdataset.
     */
    private InstallCmdResponse handleHuggingfaceDatasetInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Snapshot download")
                .command(String.format("""
                        from huggingface_hub import snapshot_download
                        snapshot_download(
                            repo_id="%s", revision="%s", repo_type="dataset", etag_timeout=86400
                        )
                        """, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
        return response;
    }

    /**
     * Emits Python for the frogml SDK with the name and version filled in. The repository stays a
     * placeholder and target_path is a sample value marked optional.
     */
    private InstallCmdResponse handleMachinelearningInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("frogml sdk")
                .command(String.format("""
                        import frogml
                        from pathlib import Path
                        
                        loaded_model: Path = frogml.files.load_model(
                            repository="<REPOSITORY>",
                            model_name="%s",
                            version="%s",
                            target_path="path/to/folder" # optional
                        )
                        """, request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
        return response;
    }

    /**
     * Collections are pinned with name:version and roles with name,version, so both forms are
     * offered because the request does not say which kind the package is.
     */
    private InstallCmdResponse handleAnsibleInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Ansible Collection")
                .command(String.format("ansible-galaxy collection install %s:%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        response.addClientInstallCmd(ClientType.builder()
                .name("Ansible Role")
                .command(String.format("ansible-galaxy role install %s,%s", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Handles installation command generation for Hex packages (Elixir/Erlang ecosystem).
     * Generates mix.exs dependency entry for Hex packages.
     *
     * @param request  The installation command request containing package details
     * @param response The response to add install commands to
     * @return Response with mix.exs dependency entry
     */
    private InstallCmdResponse handleHexInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // Produces a mix.exs deps tuple whose first element is an atom, so name plug with 1.15.0
        // becomes {:plug, "1.15.0"}.
        response.addClientInstallCmd(ClientType.builder()
                .name("mix.exs")
                .command(String.format("{:%s, \"%s\"}", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Returns a fixed docker run template that uses nothing from the request. The image path and
     * tag are left as placeholders.
     */
    private InstallCmdResponse handleNimmodelInstallCmd(InstallCmdResponse response) {
        // The text is not passed through String.format, so the dollar-sign variables reach the
        // user unchanged for their shell to expand. Each doubled backslash in the text block
        // becomes one trailing backslash, which continues the shell line.
        response.addClientInstallCmd(ClientType.builder()
                .name("Nim Model")
                .command("""
                        docker run -it --rm --gpus all \\
                            -e NGC_API_KEY="$NGC_API_KEY" \\
                            -e NGC_API_ENDPOINT="$NGC_API_ENDPOINT" \\
                            -e NGC_API_SCHEME="$NGC_API_SCHEME" \\
                            -e NGC_AUTH_ENDPOINT="$NGC_AUTH_ENDPOINT" \\
                            -v "$CACHE_DIR:/opt/nim/.cache" \\
                            <DOCKER_REPOSITORY>/<IMAGE_PATH>:<TAG>
                        """)
                .requiresToken(false)
                .type(ClientType.CommandType.MULTI_LINE).build());
        return response;
    }

    /**
     * Handles installation command generation for VSCode, VSCode Extensions, and AI Editor Extensions package types.
     * Generates `code --install-extension` commands for VSCode packages.
     * Extracts publisher name from leadFilePath or uses packageName as fallback.
     * This method is invoked when:
     * - package.type =  VSCODE
     * - package.type =  VSCODEEXTENSIONS
     * - package.type =  AIEDITOREXTENSIONS
     *
     * @param request  The installation command request containing VSCode package details with leadFilePath
     * @param response The response to add install commands to
     * @return Response with `code --install-extension` command
     */
    private InstallCmdResponse handleVscodeInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        // The whole command, including any publisher prefix, is decided by the helper below, so
        // this method only wraps it in a single-line entry.
        String fullCommand = buildVscodeInstallCommand(request);

        // The same client name is used for all three editor-extension enum types.
        response.addClientInstallCmd(ClientType.builder()
                .name("VSCode Extensions")
                .command(fullCommand)
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Builds VSCode install command with publisher name extracted from leadFilePath.
     * Format: code --install-extension publisher.packagename@version
     * Example: code --install-extension publisher.rest-client@0.26.6
     */
    private String buildVscodeInstallCommand(@NonNull InstallCmdRequest request) {
        // A null lead file path skips extraction and goes straight to the unprefixed form. A path
        // that does not contain the package name as an element also ends with a null publisher.
        String publisherName = request.getLeadfilePath() == null ? null
                : extractPublisherFromPath(request.getLeadfilePath(), request.getPackageName());

        if (publisherName != null) {
            return String.format("code --install-extension %s.%s@%s",
                    publisherName, request.getPackageName(), request.getPackageVersion());
        }

        // Fallback: use packageName without publisher prefix
        return String.format("code --install-extension %s@%s",
                request.getPackageName(), request.getPackageVersion());
    }

    /**
     * Extracts publisher name from the leadFilePath.
     * The publisher is the folder preceding the packageName in the path.
     * Example: path "extensions/publisher/rest-client" with packageName "rest-client" -> "publisher"
     *
     * @param path        The leadFilePath from the request
     * @param packageName The package name to find in the path
     * @return The publisher name or null if not found
     */
    @Nullable
    private static String extractPublisherFromPath(@NonNull String path, @NonNull String packageName) {
        // List.of gives an immutable list view so indexOf can search the path elements.
        List<String> elements = List.of(PathUtils.getPathElements(path));
        // indexOf returns the first exact, case-sensitive match, so a repeated name uses its first
        // occurrence.
        int index = elements.indexOf(packageName);
        // An index of 0 means the name is the first element with nothing before it. It is treated
        // like not found (-1) and gives null.
        return index > 0 ? elements.get(index - 1) : null;
    }

    /**
     * Emits a MODULE.bazel dependency line with the name and version quoted.
     */
    private InstallCmdResponse handleBazelInstallCmd(@NonNull InstallCmdRequest request, InstallCmdResponse response) {
        response.addClientInstallCmd(ClientType.builder()
                .name("Bazel Modules")
                .command(String.format("bazel_dep(name = \"%s\", version = \"%s\")", request.getPackageName(), request.getPackageVersion()))
                .requiresToken(false)
                .type(ClientType.CommandType.SINGLE_LINE).build());
        return response;
    }

    /**
     * Shared by the Puppet handler to place credentials between a fixed scheme and the host.
     */
    private String getDomainWithContextPathWithoutScheme() {
        // The base URL depends on the stored HTTP request, so the same handler always resolves the
        // same host.
        String url = packageHandlerService.configService().getArtifactoryBaseUrl(httpRequest);
        return URIUtils.getUrlWithoutScheme(url);
    }

    /**
     * Validates and splits a Maven-style coordinate for the Maven, SBT and Ivy handlers. On
     * success it always returns exactly two elements.
     */
    @NonNull
    private static String[] splitGavGroupArtifact(@NonNull InstallCmdRequest request) throws PackageBadRequestException {
        // Starts as null so that a failed split is caught by the length check below.
        String[] nameParts = null;
        try {
            // The limit of 2 splits only at the first colon. org.jfrog:lib:1.0 gives org.jfrog and
            // lib:1.0, and a trailing colon as in org.jfrog: gives an empty artifactId rather than
            // failing.
            nameParts = request.getPackageName().split(":", 2);
        } catch (Exception e) {
            // The exception, for example from a null package name, is logged only at debug level
            // and then turned into the bad-request error below.
            log.debug("Failed to split Maven package name: {}", request.getPackageName(), e);
        }
        // Catches both a failed split (null) and a name with no colon, which splits into a single
        // element.
        if (nameParts == null || nameParts.length != 2) {
            // The message states the expected form so the caller can see what input is accepted.
            String error = "Invalid Maven package name format. Expected format: groupId:artifactId";
            throw new PackageBadRequestException(error, error);
        }
        return nameParts;
    }
}
