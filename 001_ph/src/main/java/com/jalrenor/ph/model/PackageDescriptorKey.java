/*
 * Maps each common package descriptor setting to the string name of the property that exposes it,
 * mostly a get- or is-style method name; callers read that string through getPropertyName.
 */
package com.jalrenor.ph.model;

/**
 * The keys allow accessing certain common package descriptor properties.
 */
public enum PackageDescriptorKey {
    IS_REPO_BLACKED_OUT("isBlackedOut"),
    INCLUDES_PATTERN("getIncludesPattern"),
    EXCLUDES_PATTERN("getExcludesPattern"),
    IS_STORE_ARTIFACT_LOCALLY("isStoreArtifactsLocally"),
    PRIMARY_KEY_REF("getPrimaryKeyPairDescriptor"),
    SECONDARY_KEY_REF("getSecondaryKeyPairDescriptor"),
    IS_CURATED("isCurated"),
    REMOTE_RETRIEVAL_CACHE_PERIOD_SECS("getRetrievalCachePeriodSecs"),
    URL("getUrl"),
    /**
     * Holds only a property name, not a secret value.
     */
    PASSWORD("getPassword"),
    IS_EXTERNAL_DEPENDENCIES_ENABLED("isExternalDependenciesConfigEnabled"),
    GET_EXTERNAL_DEPENDENCIES_PATTERNS("getExternalDependenciesConfigPatterns"),
    /**
     * The string uses the spelling Synchronisation, which differs from the constant name; keep it
     * exactly as written when matching.
     */
    IS_CONTENT_SYNC_ENABLED("isContentSynchronisationEnabled"),
    SIGNED_URL_TTL("getSignedUrlTtl"),
    /**
     * Unlike most entries, this name and the one for COMPOSER_REGISTRY_URL carry no get or is
     * prefix, so lookups must use them exactly as written.
     */
    LOCAL_YUM_ROOT_DEPTH("yumRootDepth"),
    VIRTUAL_RETRIEVAL_CACHE_PERIOD_SEC("getVirtualRetrievalCachePeriodSecs"),
    GET_EXTERNAL_DEPENDENCIES_REMOTE_REPO("getExternalDependenciesConfigRemoteRepo"),
    COCOAPODS_CDN_URL("getPodsCdnUrl"),
    NUGET_SYMBOL_SERVER_URL("getSymbolServerUrl"),
    NUGET_FEED_CONTEXT_PATH("getNugetFeedContextPath"),
    NUGET_V3_FEED_URL("getV3FeedUrl"),
    NUGET_FORCE_AUTHENTICATION("isForceNugetAuthentication"),
    NUGET_ENABLE_NORMALIZED_VERSION("isEnableNormalizedVersion"),
    NUGET_V2_DOWNLOAD_CONTEXT_PATH("getNugetDownloadContextPath"),
    COMPOSER_REGISTRY_URL("composerRegistryUrl"),
    HELM_CHARTS_BASE_URL("getChartsBaseUrl"),
    HELM_IS_USE_NAMESPACES("isUseNamespaces"),
    PYPI_REGISTRY_URL("getPypiRegistryUrl"),
    PYPI_REPOSITORY_SUFFIX("getPypiRepositorySuffix"),
    CONAN_IS_FORCE_AUTHENTICATION("isForceConanAuthentication"),
    TERRAFORM_TYPE("getTerraformType"),
    TERRAFORM_REGISTRY_URL("getTerraformRegistryUrl"),
    TERRAFORM_PROVIDERS_URL("getTerraformProvidersUrl"),
    TERRAFORM_BACKEND_IS_ENCRYPT_STATES("isEncryptStates"),
    HEX_REGISTRY_PUBLIC_KEY("getHexPublicKey"),
    HUGGINGFACE_IS_ML_REPO_LAYOUT("isMlRepoLayout"),
    GITLAB_RESOLVE_SUBGROUPS("isGitLabResolveSubgroups");

    /**
     * The name of the descriptor property.
     */
    private final String propertyName;

    /**
     * Each constant must pass its property name; the value is fixed when the enum loads and never
     * changes.
     */
    PackageDescriptorKey(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
