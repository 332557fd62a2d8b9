package com.jalrenor.ph.go.model;

/**
 * Compatibility options class
 */
public class GoCompatibleOptions {
    /**
     * Module path is not use the semantic import version and compatibility
     * See go help mod-compatibility
     */
    private boolean isIncompatible;

    /**
     * There is v2 directory in project's (module) root
     */
    private boolean haveV2MajorVersionInRoot;

    public GoCompatibleOptions(boolean isIncompatible) {
        this.isIncompatible = isIncompatible;
    }

    public void setIncompatible(boolean incompatible) {
        isIncompatible = incompatible;
    }

    public void setMajorVersionInRoot(boolean haveV2MajorVersionInRoot) {
        this.haveV2MajorVersionInRoot = haveV2MajorVersionInRoot;
    }

    public boolean isIncompatible() {
        return isIncompatible;
    }

    /**
     * @return true when the module is not incompatible and its root has a v2 major version
     */
    public boolean isV2CompatibleInRootProject() {
        return !isIncompatible && haveV2MajorVersionInRoot;
    }
}
