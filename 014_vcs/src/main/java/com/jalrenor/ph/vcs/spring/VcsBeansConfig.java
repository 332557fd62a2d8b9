/*
 * Spring configuration, active only under the "vcsNew" profile, that provides the VCS handler's
 * beans to the generic package-handler base configuration. The remote repository and specification
 * are singleton beans, while the resource and the command sub-resource are prototypes built for
 * each lookup from the caller's arguments. The command bean maps a command name to one of nine
 * resource classes, and every command resource gets the remote repository bean. The local
 * repository, virtual repository, config listeners and authentication methods are not
 * bean-annotated and return null.
 */
package com.jalrenor.ph.vcs.spring;

import com.jalrenor.ph.acl.resource.SubResourceCommandsName;
import com.jalrenor.ph.repository.PackageGlobalConfigChangedListener;
import com.jalrenor.ph.repository.PackageLocalRepository;
import com.jalrenor.ph.repository.PackageRepoConfigChangedListener;
import com.jalrenor.ph.repository.PackageRepositoryAuthentication;
import com.jalrenor.ph.repository.PackageVirtualRepository;
import com.jalrenor.ph.resource.CommandSubResource;
import com.jalrenor.ph.service.AbstractPackageHandlerBeansConfig;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.vcs.repository.VcsRemoteRepository;
import com.jalrenor.ph.vcs.repository.VcsRepository;
import com.jalrenor.ph.vcs.resource.VcsPackageDiscriminator;
import com.jalrenor.ph.vcs.resource.VcsResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsBranchesCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadBranchCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadBranchFileCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadCommitCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadReleaseCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadTagCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsDownloadTagFileCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsRefsCommandResource;
import com.jalrenor.ph.vcs.resource.subresource.VcsTagsCommandResource;
import com.jalrenor.ph.vcs.spec.VcsSpecification;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("vcsNew")
public class VcsBeansConfig extends AbstractPackageHandlerBeansConfig<VcsRepository, PackageLocalRepository, VcsRemoteRepository, PackageVirtualRepository<?>, VcsResource, VcsSpecification> {
    /**
     * The base class keeps the service; the bean methods below read it back through
     * getPackageHandlerService().
     */
    public VcsBeansConfig(PackageHandlerService packageHandlerService) {
        super(packageHandlerService);
    }

    @Override
    @Bean("vcsRemoteRepository")
    public VcsRemoteRepository packageRemoteRepository() {
        return new VcsRemoteRepository(getPackageHandlerService());
    }

    @Override
    @Bean("vcsSpecification")
    public VcsSpecification packageSpecification() {
        return new VcsSpecification(getPackageHandlerService());
    }

    /**
     * Prototype scope yields a new VcsResource on each lookup, so each one carries its own
     * repository key and request supplied as lookup arguments.
     */
    @Override
    @Bean("vcs")
    @Scope("prototype")
    public VcsResource packageSubResource(VcsRepository packageRepositoryApi, String repoKey, HttpServletRequest request) {
        return new VcsResource(packageRepositoryApi, repoKey, request);
    }

    /**
     * Returns null, so this handler supplies no local repository.
     */
    public PackageLocalRepository packageLocalRepository() {
        return null;
    }

    /**
     * Returns null, so this handler supplies no virtual repository.
     */
    public PackageVirtualRepository packageVirtualRepository() {
        return null;
    }

    /**
     * Prototype bean resolved per request; the caller passes the service, the raw command string
     * and the request.
     */
    @Bean("vcs/command")
    @Scope("prototype")
    public CommandSubResource<VcsPackageDiscriminator> packageCommandSubResource(PackageHandlerService packageHandlerService, String rootCommand, HttpServletRequest request) {
        // An unrecognized command gives null here, and the method then returns null instead of
        // throwing.
        SubResourceCommandsName commandName = SubResourceCommandsName.fromCommandWithNullable(rootCommand);
        if (commandName == null) {
            return null;
        }

        // Covers the same nine commands as VcsSpecification's command set; any other enum value
        // reaches the default branch.
        return switch (commandName) {
            // Each resource keeps the original rootCommand string and shares the singleton remote
            // repository bean.
            case TAGS_API -> new VcsTagsCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case BRANCHES_API -> new VcsBranchesCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case REFS_API -> new VcsRefsCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_BRANCH_API -> new VcsDownloadBranchCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_BRANCH_FILE_API -> new VcsDownloadBranchFileCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_TAG_API -> new VcsDownloadTagCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_RELEASE_API -> new VcsDownloadReleaseCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_TAG_FILE_API -> new VcsDownloadTagFileCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            case DOWNLOAD_COMMIT_API -> new VcsDownloadCommitCommandResource(request, packageHandlerService, rootCommand, packageRemoteRepository());
            // Recognized command names with no VCS resource produce null, just like unknown names.
            default -> null;
        };
    }

    /**
     * Returns null, so no global config listener is provided.
     */
    public PackageGlobalConfigChangedListener packageGlobalConfigChangedListener() {
        return null;
    }

    /**
     * Returns null, so no repository config listener is provided.
     */
    public PackageRepoConfigChangedListener packageRepoChangedListener() {
        return null;
    }

    /**
     * Returns null, so no repository-specific authentication is provided.
     */
    public PackageRepositoryAuthentication packageRepositoryAuthentication() {
        return null;
    }
}
