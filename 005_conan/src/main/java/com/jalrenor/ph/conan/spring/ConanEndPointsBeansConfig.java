/*
 * Spring configuration, active only under the conanNew profile, that declares one factory method
 * per Conan endpoint, each registered under a key of the form conan/<operation>. Every method
 * takes the same three per-lookup inputs (the Conan repository, the repository key and the servlet
 * request). If the check isPackageTypeEnabled(PackageType.CONAN), inherited from ConanBeansConfig,
 * passes, it wraps those inputs and the superclass's package handler service in a new endpoint
 * object. Otherwise it returns null. All beans are prototype-scoped, so Spring runs the factory
 * again on each lookup, and the enabled check is made for every endpoint it builds.
 */
package com.jalrenor.ph.conan.spring;

import com.jalrenor.ph.conan.repository.ConanRepository;
import com.jalrenor.ph.conan.resource.endpoint.ConanBinaryDownloadUrlsV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanBinaryManifestV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanBinarySnapshotV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanBinaryUploadUrlsV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetAllPackageRevisionsV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetAllRecipeRevisionsV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetPackageLatestRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetRecipeFileListV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetRecipeFileV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanGetRecipeLatestRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanIsPackageFileExistsV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanIsRecipeFileExistsV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanPackageFileByFullRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanPackageFileListByFullRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanPingV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRecipeDownloadUrlsV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRecipeManifestV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRecipeSnapshotV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRecipeUploadUrlsV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemoveAllPackagesByRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemovePackageByRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemovePackageFilesV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemovePackagesV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemoveRecipeByLatestV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemoveRecipeByRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemoveRecipeFilesV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRemoveRecipeV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanRepoInfoEndpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanSearchByHeaderV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanSearchByRevisionV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanSearchPackagesV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanSearchV1Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanSearchV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanUploadPackageFileV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanUploadRecipeFileV2Endpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanUsersAuthenticateEndpoint;
import com.jalrenor.ph.conan.resource.endpoint.ConanUsersCredentialsEndpoint;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.common.repo.PackageType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

/**
 * Conan endpoints beans configuration
 */
@Configuration
@Profile("conanNew")
public class ConanEndPointsBeansConfig extends ConanBeansConfig {

    /**
     * Spring injects the package handler service here and the superclass keeps it. Every factory
     * below reads it back through getPackageHandlerService, so this constructor is the only place
     * that dependency enters the endpoints.
     */
    public ConanEndPointsBeansConfig(PackageHandlerService packageService) {
        super(packageService);
    }

    /**
     * Prototype scope stops Spring from caching the result, so this method runs on every lookup of
     * conan/repo_info. For example, lookups for keys "conan-local" and "conan-remote" give two
     * separate endpoints, each holding its own key and request.
     */
    @Bean(name = "conan/repo_info")
    @Scope("prototype")
    public ConanRepoInfoEndpoint repoInfoEndPoint(ConanRepository repository, String repoKey, HttpServletRequest request) {
        // Because the method reruns on each lookup, this inherited check is evaluated for every
        // endpoint created, not once when the context starts.
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRepoInfoEndpoint(repository, repoKey, request, getPackageHandlerService());
        }
        // With Conan disabled, no endpoint is built and the lookup gets null instead. Every
        // factory in this class ends the same way.
        return null;
    }

    /**
     * Same shape as repo_info: the three parameters differ per lookup, while the package handler
     * service is the one piece of shared state, taken from the superclass.
     */
    @Bean(name = "conan/v1_ping")
    @Scope("prototype")
    public ConanPingV1Endpoint handlePingV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanPingV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The bean is registered under the string in name, not the method name, so searchV1 is found
     * only as conan/v1_search.
     */
    @Bean(name = "conan/v1_search")
    @Scope("prototype")
    public ConanSearchV1Endpoint searchV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanSearchV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * conan/v1_search_packages is a key separate from conan/v1_search, so a lookup of one never
     * yields the other's endpoint class.
     */
    @Bean(name = "conan/v1_search_packages")
    @Scope("prototype")
    public ConanSearchPackagesV1Endpoint searchPackagesV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanSearchPackagesV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * From here the manifest, snapshot, download-URL and upload-URL beans come in recipe and
     * binary pairs. The two members of each pair differ only in key and endpoint class.
     */
    @Bean(name = "conan/v1_recipe_manifest")
    @Scope("prototype")
    public ConanRecipeManifestV1Endpoint recipeManifestV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRecipeManifestV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Binary twin of conan/v1_recipe_manifest, with constructor arguments passed in the same
     * order: repository, repoKey, request, service.
     */
    @Bean(name = "conan/v1_binary_manifest")
    @Scope("prototype")
    public ConanBinaryManifestV1Endpoint binaryManifestV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanBinaryManifestV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Snapshot beans follow the same enabled-or-null rule, so when Conan is off, no key in this
     * class yields an endpoint.
     */
    @Bean(name = "conan/v1_recipe_snapshot")
    @Scope("prototype")
    public ConanRecipeSnapshotV1Endpoint recipeSnapshotV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRecipeSnapshotV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Built fresh on each lookup, so no state set on one binary snapshot endpoint carries over to
     * the next request.
     */
    @Bean(name = "conan/v1_binary_snapshot")
    @Scope("prototype")
    public ConanBinarySnapshotV1Endpoint binarySnapshotV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanBinarySnapshotV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The key is spelled conan/v1_recipes_downloads_urls, with the plural "recipes" that its
     * binary twin below lacks. A lookup must use this exact string.
     */
    @Bean(name = "conan/v1_recipes_downloads_urls")
    @Scope("prototype")
    public ConanRecipeDownloadUrlsV1Endpoint recipeDownloadUrlsV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRecipeDownloadUrlsV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The binary download-URL key uses singular "binary" but plural "downloads", and Spring's name
     * lookup matches it character for character.
     */
    @Bean(name = "conan/v1_binary_downloads_urls")
    @Scope("prototype")
    public ConanBinaryDownloadUrlsV1Endpoint binaryDownloadUrlsV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanBinaryDownloadUrlsV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The upload-URL keys drop the "downloads" plural form: conan/v1_recipe_upload_urls here and
     * conan/v1_binary_upload_urls next.
     */
    @Bean(name = "conan/v1_recipe_upload_urls")
    @Scope("prototype")
    public ConanRecipeUploadUrlsV1Endpoint recipeUploadUrlsV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRecipeUploadUrlsV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Last of the recipe/binary pairs. When Conan is disabled it returns null like the rest.
     */
    @Bean(name = "conan/v1_binary_upload_urls")
    @Scope("prototype")
    public ConanBinaryUploadUrlsV1Endpoint binaryUploadUrlsV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanBinaryUploadUrlsV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The four v1 removal beans start here (recipe, packages, recipe files, package files). Each
     * has its own key and class, with identical construction.
     */
    @Bean(name = "conan/v1_remove_recipe")
    @Scope("prototype")
    public ConanRemoveRecipeV1Endpoint removeRecipeV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemoveRecipeV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The factory only assembles the endpoint. What it acts on is up to
     * ConanRemovePackagesV1Endpoint, working from the repository, key and request it receives.
     */
    @Bean(name = "conan/v1_remove_packages")
    @Scope("prototype")
    public ConanRemovePackagesV1Endpoint removePackagesV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemovePackagesV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Removal of recipe files has its own key and class, apart from conan/v1_remove_recipe, though
     * the arguments passed are the same.
     */
    @Bean(name = "conan/v1_remove_recipe_files")
    @Scope("prototype")
    public ConanRemoveRecipeFilesV1Endpoint removeRecipeFilesV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemoveRecipeFilesV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Last of the v1 removal beans; the package-file variant mirrors the recipe-file bean above.
     */
    @Bean(name = "conan/v1_remove_package_files")
    @Scope("prototype")
    public ConanRemovePackageFilesV1Endpoint removePackageFilesV1(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemovePackageFilesV1Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The key conan/users_check_credentials maps to ConanUsersCredentialsEndpoint. The key and
     * class names differ, so trace routes by key, not by class name.
     */
    @Bean(name = "conan/users_check_credentials")
    @Scope("prototype")
    public ConanUsersCredentialsEndpoint checkUserCredentials(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanUsersCredentialsEndpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * This key and the credentials key above carry no v1_ or v2_ segment, unlike every other key
     * in the class.
     */
    @Bean(name = "conan/users_authenticate")
    @Scope("prototype")
    public ConanUsersAuthenticateEndpoint authenticateUser(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanUsersAuthenticateEndpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The v2 beans start here. Their construction matches the v1 beans; only keys and endpoint
     * classes change.
     */
    @Bean(name = "conan/v2_get_package_file_list")
    @Scope("prototype")
    public ConanPackageFileListByFullRevisionV2Endpoint conanPackageFileListByFullRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanPackageFileListByFullRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Single-file counterpart of conan/v2_get_package_file_list, built the same way from the same
     * three inputs.
     */
    @Bean(name = "conan/v2_get_package_file")
    @Scope("prototype")
    public ConanPackageFileByFullRevisionV2Endpoint conanPackageFileByFullRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanPackageFileByFullRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The method name isPackageFileExistsAccordingToFullRevision differs from the key
     * conan/v2_is_package_exist. Because the name attribute sets the bean name, renaming the
     * method leaves lookups unchanged, but renaming the key does not.
     */
    @Bean(name = "conan/v2_is_package_exist")
    @Scope("prototype")
    public ConanIsPackageFileExistsV2Endpoint isPackageFileExistsAccordingToFullRevision(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanIsPackageFileExistsV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Even upload endpoints receive the request at construction, so each instance is tied to the
     * single request it was created for.
     */
    @Bean(name = "conan/v2_upload_package")
    @Scope("prototype")
    public ConanUploadPackageFileV2Endpoint uploadPackageFile(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanUploadPackageFileV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The recipe-side v2 beans mirror the four package-side ones above: file list, existence
     * check, single file and upload.
     */
    @Bean(name = "conan/v2_get_recipe_file_list")
    @Scope("prototype")
    public ConanGetRecipeFileListV2Endpoint getRecipeFileListV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetRecipeFileListV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Registered as conan/v2_is_recipe_exist, while the method is named isRecipeFileExistsV2;
     * lookups go by the key.
     */
    @Bean(name = "conan/v2_is_recipe_exist")
    @Scope("prototype")
    public ConanIsRecipeFileExistsV2Endpoint isRecipeFileExistsV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanIsRecipeFileExistsV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Single recipe file endpoint, paired with the file-list bean conan/v2_get_recipe_file_list.
     */
    @Bean(name = "conan/v2_get_recipe_file")
    @Scope("prototype")
    public ConanGetRecipeFileV2Endpoint getRecipeFileV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetRecipeFileV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Recipe upload counterpart of conan/v2_upload_package, with identical arguments and the same
     * null result when disabled.
     */
    @Bean(name = "conan/v2_upload_recipe")
    @Scope("prototype")
    public ConanUploadRecipeFileV2Endpoint uploadRecipeFileV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanUploadRecipeFileV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The v2 removal beans start here: two for recipes, then two for packages, each under its own
     * key.
     */
    @Bean(name = "conan/v2_remove_recipe_by_revision")
    @Scope("prototype")
    public ConanRemoveRecipeByRevisionV2Endpoint removeRecipeByRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemoveRecipeByRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * A second recipe removal key, conan/v2_remove_recipe_by_latest, with its own endpoint class
     * separate from the by-revision one.
     */
    @Bean(name = "conan/v2_remove_recipe_by_latest")
    @Scope("prototype")
    public ConanRemoveRecipeByLatestV2Endpoint removeRecipeByLatestV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemoveRecipeByLatestV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The key says by_full_revision while the class is ConanRemovePackageByRevisionV2Endpoint.
     * Keep the key string unchanged when renaming either one.
     */
    @Bean(name = "conan/v2_remove_package_by_full_revision")
    @Scope("prototype")
    public ConanRemovePackageByRevisionV2Endpoint removePackageByRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemovePackageByRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Separate key and class from the single-package removal above, even though both endpoints
     * receive the same inputs.
     */
    @Bean(name = "conan/v2_remove_all_packages_by_revision")
    @Scope("prototype")
    public ConanRemoveAllPackagesByRevisionV2Endpoint removeAllPackagesByRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanRemoveAllPackagesByRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The v2 search beans start here; conan/v2_search, by_revision and by_header each resolve to a
     * distinct endpoint class.
     */
    @Bean(name = "conan/v2_search")
    @Scope("prototype")
    public ConanSearchV2Endpoint searchV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanSearchV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Built per lookup like the others, so the endpoint sees only the request passed in with this
     * lookup.
     */
    @Bean(name = "conan/v2_search_by_revision")
    @Scope("prototype")
    public ConanSearchByRevisionV2Endpoint searchByRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanSearchByRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Last of the search beans; the key conan/v2_search_by_header maps to
     * ConanSearchByHeaderV2Endpoint.
     */
    @Bean(name = "conan/v2_search_by_header")
    @Scope("prototype")
    public ConanSearchByHeaderV2Endpoint searchByHeaderV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanSearchByHeaderV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The revision-listing beans start here, for recipes and then packages, followed by their
     * latest-revision counterparts.
     */
    @Bean(name = "conan/v2_get_all_recipe_revisions")
    @Scope("prototype")
    public ConanGetAllRecipeRevisionsV2Endpoint getAllRecipeRevisionsV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetAllRecipeRevisionsV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Package counterpart of conan/v2_get_all_recipe_revisions, with the same construction.
     */
    @Bean(name = "conan/v2_get_all_package_revisions")
    @Scope("prototype")
    public ConanGetAllPackageRevisionsV2Endpoint getAllPackageRevisionsV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetAllPackageRevisionsV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * The latest-revision lookups get their own keys and classes, apart from the all-revisions
     * beans above.
     */
    @Bean(name = "conan/v2_get_recipe_latest_revision")
    @Scope("prototype")
    public ConanGetRecipeLatestRevisionV2Endpoint getRecipeLatestRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetRecipeLatestRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }

    /**
     * Last factory in the class; like all the others, it returns null when Conan is not enabled.
     */
    @Bean(name = "conan/v2_get_package_latest_revision")
    @Scope("prototype")
    public ConanGetPackageLatestRevisionV2Endpoint getPackageLatestRevisionV2(ConanRepository repository, String repoKey, HttpServletRequest request) {
        if (isPackageTypeEnabled(PackageType.CONAN)) {
            return new ConanGetPackageLatestRevisionV2Endpoint(repository, repoKey, request, getPackageHandlerService());
        }
        return null;
    }
}
