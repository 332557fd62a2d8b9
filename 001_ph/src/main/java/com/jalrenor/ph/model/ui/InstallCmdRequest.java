/*
 * Package lookup request that Jackson fills through its setters; the incoming package type string
 * is kept lowercased and also mapped to a PackageType.
 */
package com.jalrenor.ph.model.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.jalrenor.ph.acl.model.SpecialPackageTypeMapper;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;

@Getter
@NoArgsConstructor
public class InstallCmdRequest {
    private PackageType packageType;
    /**
     * Excluded from JSON, so only setPackageType assigns it.
     */
    @JsonIgnore
    private String packageTypeName; // Keeps the raw type name, lowercased

    private String packageName;
    private String packageVersion;
    private String leadfilePath;

    private String repoKey;
    private String packageId;

    /**
     * Null or empty input clears only packageType and leaves packageTypeName at its prior value.
     * Otherwise "PyPI" becomes packageTypeName "pypi", and the mapper picks packageType from the
     * unmodified string.
     */
    @JsonSetter("packageType")
    public void setPackageType(String type) {
        if (StringUtils.isEmpty(type)) {
            packageType = null;
            return;
        }

        packageTypeName = type.toLowerCase(); // Persist raw type
        packageType = SpecialPackageTypeMapper.toPackageType(type); // Map to a package type
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public void setLeadfilePath(String leadfilePath) {
        this.leadfilePath = leadfilePath;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
