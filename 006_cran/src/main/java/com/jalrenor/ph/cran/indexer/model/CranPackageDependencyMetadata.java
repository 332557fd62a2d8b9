/*
 * Splits one dependency entry into name and version text and rejoins them for output.
 */
package com.jalrenor.ph.cran.indexer.model;

public class CranPackageDependencyMetadata {
    public String name;
    public String version;

    public CranPackageDependencyMetadata(String dep) {
        // Splits at the first space only: "Rcpp (>= 0.12)" gives name "Rcpp" and version "(>=
        // 0.12)"; no space gives an empty version.
        String[] depWithVer = dep.split(" ", 2);
        this.name = depWithVer[0];
        this.version = depWithVer.length > 1 ? depWithVer[1] : "";
    }

    @Override
    public String toString() {
        if (!"".equals(version)) {
            return name + " " + version;
        }
        return name;
    }
}
