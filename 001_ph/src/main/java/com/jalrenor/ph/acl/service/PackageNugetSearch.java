package com.jalrenor.ph.acl.service;

/**
 * The host's NuGet searcher; the package handlers only hand it on.
 */
public interface PackageNugetSearch {
}
