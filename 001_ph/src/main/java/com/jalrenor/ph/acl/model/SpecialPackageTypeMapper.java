package com.jalrenor.ph.acl.model;

import lombok.experimental.UtilityClass;

import org.talleto.common.repo.PackageType;

import java.util.Locale;
import java.util.Map;

/** Maps a UI package type name to its PackageType, including names that are sub-kinds of a type. */
@UtilityClass
public class SpecialPackageTypeMapper {
    private static final Map<String, PackageType> SPECIAL_NAMES = Map.of(
            "deb", PackageType.DEBIAN,
            "dsc", PackageType.DEBIAN,
            "terraformmodule", PackageType.TERRAFORM,
            "terraformprovider", PackageType.TERRAFORM,
            "hfdataset", PackageType.HUGGINGFACEML);

    /** Returns null for an unknown name. */
    public static PackageType toPackageType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        PackageType special = SPECIAL_NAMES.get(lower);
        if (special != null) {
            return special;
        }
        for (PackageType type : PackageType.values()) {
            if (type.name().equalsIgnoreCase(lower)) {
                return type;
            }
        }
        return null;
    }
}
