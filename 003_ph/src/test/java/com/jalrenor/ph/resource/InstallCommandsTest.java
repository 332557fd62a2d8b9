/*
 * Exercises the install-command and set-me-up endpoints of PackageResource against an in-memory
 * host. The host's config and repository services are stubbed: a platform URL, the docker access
 * method, and docker-remote reported as remote. Helpers build the request objects, call the
 * resource and unwrap the response entity into command strings or clients. The tests cover command
 * text per package type, bad requests for a missing type or a malformed maven name, and the
 * set-me-up clients, their commands, and no push for a remote.
 */
package com.jalrenor.ph.resource;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.model.ui.Client;
import com.jalrenor.ph.model.ui.ClientCommand;
import com.jalrenor.ph.model.ui.ClientType;
import com.jalrenor.ph.model.ui.InstallCmdRequest;
import com.jalrenor.ph.model.ui.InstallCmdResponse;
import com.jalrenor.ph.model.ui.SetMeUpRequest;
import com.jalrenor.ph.model.ui.SetMeUpResponse;
import com.jalrenor.ph.testing.InMemoryHost;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class InstallCommandsTest {
    private final HttpServletRequest http = mock(HttpServletRequest.class);
    private final InMemoryHost host = new InMemoryHost();
    private final PackageResource resource;

    InstallCommandsTest() throws Exception {
        // The registry host in the expected docker commands, repo.example.com, is this URL without
        // its scheme.
        when(host.configService().getPlatformContextUrl(any())).thenReturn("https://repo.example.com");
        // With path access, the expected pull and tag commands put the repository after the host,
        // as in repo.example.com/<REPOSITORY>/<IMAGE>:<TAG>.
        when(host.configService().getDockerAccessMethodType()).thenReturn("path");
        // Only docker-remote is reported remote, which is why the helmoci set-me-up on it is
        // expected to offer no PUSH operation while docker-local keeps its push commands.
        when(host.hostRepoService().isRemote("docker-remote")).thenReturn(true);
        resource = new PackageResource(host.internal(), host, mock(BeanFactory.class));
    }

    @Test
    void installCommandsAreBuiltForTheRequestedPackage() throws Exception {
        // subList(0, 1) checks only the first command; any other client types the response lists
        // go unchecked.
        assertEquals(List.of("pip install requests==2.31.0"), commands("pypi", "requests", "2.31.0").subList(0, 1));
        List<String> maven = commands("maven", "org.acme:lib", "1.0");
        // For the coordinate org.acme:lib, four commands are expected: first a dependency snippet
        // with groupId and artifactId elements, then a Gradle implementation line.
        assertEquals(4, maven.size());
        assertTrue(maven.get(0).contains("<groupId>org.acme</groupId>") && maven.get(0).contains("<artifactId>lib</artifactId>"));
        assertEquals("implementation 'org.acme:lib:1.0'", maven.get(1));
    }

    @Test
    void anInstallRequestWithoutTypeOrWithAMalformedNameIsABadRequest() {
        // A null package type must give status 400; a maven name with no colon-separated group is
        // refused too.
        assertEquals(400, assertThrows(PackageBadRequestException.class, () -> commands(null, "x", "1")).getStatus());
        assertThrows(PackageBadRequestException.class, () -> commands("maven", "no-group", "1.0"));
    }

    @Test
    void setMeUpListsConfigurePullAndPushPerClientAndNoPushForARemote() throws Exception {
        List<Client> local = setMeUp("docker", "docker-local");
        // Client order matters, docker before podman, and the command check that follows reads the
        // docker client.
        assertEquals(List.of("docker", "podman"), local.stream().map(Client::getName).toList());
        // Only entries of content type COMMAND are kept, and the first three are compared in
        // order: login, pull, tag; any other entries are ignored.
        assertEquals(List.of("docker login repo.example.com", "docker pull repo.example.com/<REPOSITORY>/<IMAGE>:<TAG>",
                        "docker tag <IMAGE> repo.example.com/<REPOSITORY>/<IMAGE>:<TAG>"),
                local.getFirst().getCommands().stream().filter(c -> c.getContentType() == ClientCommand.ContentType.COMMAND)
                        .map(ClientCommand::getCommand).toList().subList(0, 3));

        List<ClientCommand> helm = setMeUp("helmoci", "docker-remote").getFirst().getCommands();
        assertTrue(helm.stream().noneMatch(c -> "PUSH".equals(c.getOperation())));
        // npm with npm-local is expected to be refused as a bad request.
        assertThrows(PackageBadRequestException.class, () -> setMeUp("npm", "npm-local"));
    }

    private List<String> commands(String type, String name, String version) throws Exception {
        InstallCmdRequest request = new InstallCmdRequest();
        request.setPackageType(type);
        request.setPackageName(name);
        request.setPackageVersion(version);
        // The entity is cast to its response type, so a different entity type would fail here with
        // ClassCastException.
        InstallCmdResponse response = (InstallCmdResponse) resource.getInstallCommand(request, http).getEntity();
        return response.getClientTypes().stream().map(ClientType::getCommand).toList();
    }

    private List<Client> setMeUp(String type, String repoKey) throws Exception {
        SetMeUpRequest request = new SetMeUpRequest();
        request.setPackageType(type);
        request.setRepoKey(repoKey);
        return ((SetMeUpResponse) resource.getSetMeUpCommands(request, http).getEntity()).getClients();
    }
}
