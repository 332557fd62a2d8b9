/*
 * Request carrying a repository key and a package type parsed directly from the enum constant
 * name.
 */
package com.jalrenor.ph.model.ui;

import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.repo.PackageType;

@Getter
@NoArgsConstructor
public class SetMeUpRequest {
    private PackageType packageType;
    @Setter
    private String repoKey;

    @JsonSetter("packageType")
    public void setPackageType(String type) {
        if (StringUtils.isEmpty(type)) {
            packageType = null;
            return;
        }

        // Lookup uses the exact constant name after uppercasing, so "docker" is tried as "DOCKER";
        // an unknown name leaves packageType null instead of failing.
        try {
            packageType = PackageType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            packageType = null;
        }
    }
}
