package com.jalrenor.ph.go.model;

/**
 * Hosts of Go import paths that the git mode of a remote repository knows how to fetch from
 */
public enum GoGitProvider {
    Github("github.com"),
    Gopkgin("gopkg.in"),
    GoGoogleSource("go.googlesource.com"),
    CloudGoogleSource("cloud.google.com");

    private final String prefix;

    GoGitProvider(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
