/*
 * Marks a package discriminator as VCS by defaulting its package type to PackageType.VCS.
 */
package com.jalrenor.ph.vcs.resource;

import com.jalrenor.ph.repository.PackageDiscriminator;

import org.talleto.common.repo.PackageType;

public interface VcsPackageDiscriminator extends PackageDiscriminator {

    default PackageType getPackageType() {
        return PackageType.VCS;
    }
}
