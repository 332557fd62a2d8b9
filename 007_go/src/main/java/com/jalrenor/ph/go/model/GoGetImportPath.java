package com.jalrenor.ph.go.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The class contains the data parsed out of the &lt;meta <a href="https://golang.org/cmd/go/#hdr-Remote_import_paths">Go Get meta tag</a>
 *
 * <pre>{@code
 * <meta name="go-import" content="domain/path vcs repoRoot">
 * }</pre>
 */
@AllArgsConstructor
@Getter
public class GoGetImportPath {
    private final String prefix;
    private final String vcs;
    private final String repoRoot;

    @Override
    public String toString() {
        return this.prefix + " " + this.vcs + " " + this.repoRoot;
    }
}
