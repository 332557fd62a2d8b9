/*
 * Answers search queries against the per-repository artifact maps held by a DataSimulator, whose
 * keys are artifact paths. Each query looks up the repo's map and keeps entries matching one test,
 * such as a name suffix, path prefix, property keys or values, extension or sha2. It then drops
 * artifacts that the package service's security service reports as unreadable. Several queries
 * reuse findArtifactsChildren and add filters on top of its stream, which has already been checked
 * for read access. An unknown repo key yields an empty stream or Optional, never null.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.model.FilteringProperty;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.util.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs search/query operations over the artifacts held by a DataSimulator.
 *
 */
public class SimulatorSearchHelper {

    private final DataSimulator simulator;
    private final MockPackageHandlerService packageService;

    public SimulatorSearchHelper(DataSimulator simulator, MockPackageHandlerService packageService) {
        this.simulator = simulator;
        this.packageService = packageService;
    }

    /**
     * Matches when the map key ends with the file-name part of name, so "a/foo.jar" matches key
     * "x/foo.jar" and also "x/myfoo.jar". Directory entries are not excluded here. The read check
     * runs lazily as the stream is consumed.
     */
    public Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String name) {
        List<PackageArtifact> results = new ArrayList<>();
        if (simulator.getRepoArtifacts(repoKey) == null)
            return results.stream();

        String artifactName = PathUtils.getFileName(name);
        simulator.getRepoArtifacts(repoKey).forEach((key, value) -> {
            if (key.endsWith(artifactName))
                results.add(value.getArtifact());
        });
        return results.stream()
                .filter(artifact -> packageService.packageSecurityService
                        .canRead(artifact.getRepoKey(), artifact.getPath()));
    }

    /**
     * Returns every non-directory entry under the prefix, at any depth. It is a plain string
     * prefix, so "a/b" also matches "a/bc/x".
     */
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path) {
        if (simulator.getRepoArtifacts(repoKey) == null)
            return Stream.<PackageArtifact>builder().build();

        List<PackageArtifact> results = new ArrayList<>();
        // A null path becomes the empty prefix, which makes every file in the repo a match.
        if (path == null)
            path = "";
        // Trimming leading slashes makes "/a/b" and "a/b" select the same entries, because the map
        // keys are compared without them.
        String pathPrefix = PathUtils.trimLeadingSlashes(path);
        simulator.getRepoArtifacts(repoKey).forEach((key, value) -> {
            if (key.startsWith(pathPrefix) && !value.isDir())
                results.add(value.getArtifact());
        });
        return results.stream()
                .filter(artifact -> packageService.packageSecurityService
                        .canRead(artifact.getRepoKey(), artifact.getPath()));
    }

    /**
     * The whole map key must equal the trimmed path, and its last element must equal name. The
     * path therefore includes the file name, e.g. path "/lib/x.jar" with name "x.jar".
     */
    public Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name) {
        if (simulator.getRepoArtifacts(repoKey) == null)
            return Optional.empty();

        // An AtomicReference holds the result because the lambda cannot reassign a local variable.
        // If several entries matched, the last one visited would win.
        AtomicReference<Optional<PackageArtifact>> results = new AtomicReference<>(Optional.empty());
        String pathToSearch = PathUtils.trimLeadingSlashes(path);
        simulator.getRepoArtifacts(repoKey).forEach((artifactPath, simulatorData) -> {
            String artifactName = PathUtils.getLastPathElement(artifactPath);
            if (artifactPath.equals(pathToSearch) &&
                    artifactName.equals(name) &&
                    packageService.packageSecurityService.canRead(simulatorData.getArtifact().getRepoKey(),
                            simulatorData.getArtifact().getPath()))
                results.set(Optional.of(simulatorData.getArtifact()));
        });
        return results.get();
    }


    /**
     * First keeps children that have every requested key. Then each requested value must be found
     * among that key's values, with '*' handled by isPropValueExists.
     */
    public Stream<PackageArtifact> findArtifactsByPropKeyAndVal(String repoKey, String path,
                                                                Map<String, String> properties) {
        return findArtifactsByPropKeys(repoKey, path, properties.keySet().toArray(new String[0]))
                .filter(artifact -> properties.entrySet().stream()
                        .allMatch(entry -> isPropValueExists(artifact.getProperties().get(entry.getKey()),
                                entry.getValue())));
    }

    /**
     * Unlike findArtifactsChildren, path is compared to the artifact's own path without trimming
     * slashes. A blank path keeps everything.
     */
    public Stream<PackageArtifact> findArtifactsWithProps(String repoKey, String path,
                                                          List<FilteringProperty> filterProperties) {

        Map<String, SimulatorData> repoArtifacts = simulator.getRepoArtifacts(repoKey);
        if (repoArtifacts == null)
            return Stream.<PackageArtifact>builder().build();

        return repoArtifacts
                .values()
                .stream()
                .filter(pa -> !pa.isDir())
                .filter(pa -> StringUtils.isBlank(path) || pa.getArtifact().getPath().startsWith(path))
                .filter(pa -> {
                    // Each property key maps to all of its values, so a property with several
                    // values matches if any one of them matches.
                    Map<String, Collection<String>> propsMap = pa.getArtifact().getProperties().asMap();
                    // Properties are ANDed. A missing key yields an empty set and fails the match.
                    // An empty filter list keeps every file.
                    for (FilteringProperty filterProperty : filterProperties) {
                        String propKey = filterProperty.propertyName();
                        String propValue = filterProperty.propertyValue();

                        // Define whether the artifact matches the property
                        boolean matches;
                        if (filterProperty.isCaseSensitive()) {
                            // exact match
                            matches = propsMap.getOrDefault(propKey, Set.of()).stream().anyMatch(propValue::equals);
                        } else {
                            // match ignoring case
                            matches = propsMap.getOrDefault(propKey, Set.of()).stream().anyMatch(propValue::equalsIgnoreCase);
                        }
                        if (!matches) {
                            return false;
                        }
                    }
                    return true;
                })
                .map(SimulatorData::getArtifact)
                .filter(artifact -> packageService.packageSecurityService
                        .canRead(artifact.getRepoKey(), artifact.getPath()));
    }

    /**
     * A null array returns all children unfiltered. An empty array does the same, because allMatch
     * on no keys is true.
     */
    public Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String path, String... propKey) {
        if (propKey == null)
            return findArtifactsChildren(repoKey, path);

        return findArtifactsChildren(repoKey, path)
                .filter(artifact -> Arrays.stream(propKey).allMatch(key -> artifact.getProperties().containsKey(key)));
    }

    /**
     * For example, "lib*" keeps "libfoo.jar", and "*" alone keeps every child. Without '*' the
     * name must match exactly.
     */
    public Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name) {
        // a trailing '*' means prefix match
        return findArtifactsChildren(repoKey, path).filter(artifact -> name.endsWith("*") ?
                artifact.getName().startsWith(name.substring(0, name.length() - 1)) : artifact.getName().equals(name));
    }

    /**
     * Uses a plain suffix test, so "jar" without a dot also matches "foojar". Passing no
     * extensions yields an empty stream.
     */
    public Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions) {
        return findArtifactsChildren(repoKey, path)
                .filter(artifact -> Arrays.stream(extensions).anyMatch(artifact.getName()::endsWith));
    }

    /**
     * Uses exact, case-sensitive equality on the artifact's sha2 and skips directory entries.
     */
    public Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2) {

        Map<String, SimulatorData> repoArtifacts = simulator.getRepoArtifacts(repoKey);

        if (repoArtifacts == null)
            return Stream.<PackageArtifact>builder().build();

        return repoArtifacts.values().stream()
                .filter(item -> !item.isDir())
                .map(SimulatorData::getArtifact)
                .filter(artifact -> artifact.getSha2().equals(sha2))
                .filter(artifact -> packageService.packageSecurityService
                        .canRead(artifact.getRepoKey(), artifact.getPath()));
    }

    /**
     * All asterisks are removed and the rest is matched as a substring anywhere. For example,
     * "1.*" becomes "1." and matches both "1.0" and "v1.2", while "*" matches any value.
     */
    private boolean isPropValueExists(Set<String> artifactPropValues, String valueToSearch) {
        if (valueToSearch.contains("*")) {
            String valueToSearchWithoutAsterisk = valueToSearch.replace("*", "");
            return artifactPropValues.stream().anyMatch(artifactPropVal ->
                    artifactPropVal.contains(valueToSearchWithoutAsterisk));
        }

        // Without an asterisk, the value must be an exact member of the set.
        return artifactPropValues.contains(valueToSearch);
    }
}
