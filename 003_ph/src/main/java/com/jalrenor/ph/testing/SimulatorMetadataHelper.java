/*
 * Answers keyword searches over a DataSimulator's artifacts for one repository. Entries are
 * visited in path order, paths under .jfrog and paths the mocked security service denies are
 * skipped, and the rest are matched against comma-separated keywords by name or property key
 * before the result is capped.
 */
package com.jalrenor.ph.testing;

import com.jalrenor.ph.acl.model.PackageArtifact;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.platform.commons.util.StringUtils;

public class SimulatorMetadataHelper {

    private final DataSimulator simulator;
    private final MockPackageHandlerService packageHandlerService;

    public SimulatorMetadataHelper(DataSimulator simulator, MockPackageHandlerService packageHandlerService) {
        this.simulator = simulator;
        this.packageHandlerService = packageHandlerService;
    }

    public List<PackageArtifact> search(String repoKey, String keywords, String limit) {
        // A blank limit means 20, a limit of 0 returns nothing, and a negative limit leaves the
        // result uncapped because of the top > 0 test below. A non-numeric limit makes parseInt
        // throw.
        int top = StringUtils.isNotBlank(limit) ? Integer.parseInt(limit) : 20;
        if (top == 0) {
            return List.of();
        }

        // A repository the simulator does not know returns an empty list.
        Map<String, SimulatorData> artifacts = simulator.getRepoArtifacts(repoKey);
        if (artifacts == null) {
            return List.of();
        }

        List<String> keys;
        if (StringUtils.isNotBlank(keywords)) {
            // Keywords are trimmed after splitting, so "foo, bar" gives foo and bar; a trailing
            // comma such as "foo," is dropped by split, but "foo, " leaves a blank key that
            // accepts every artifact.
            keys = Stream.of(keywords.split(",")).map(String::trim).toList();
        } else {
            keys = new ArrayList<>();
        }

        List<PackageArtifact> result = new LinkedList<>();

        // Copying into a TreeMap orders entries by path, so the result and any cap are
        // deterministic.
        TreeMap<String, SimulatorData> sortedArtifacts = new TreeMap<>(artifacts);
        sortedArtifacts.forEach((path, data) -> {
            PackageArtifact artifact = data.getArtifact();
            if (artifact.getPath().startsWith(".jfrog")) {
                return;
            }

            // Reads the mocked acl security service directly, so only a test's canRead stubs
            // decide visibility, and an unstubbed mock returns false and hides everything.
            if (!packageHandlerService.packageSecurityService.canRead(artifact.getRepoKey(), artifact.getPath())) {
                return;
            }

            // With no keywords every readable artifact is added; the anyMatch below is then false,
            // so nothing is added twice.
            if (keys.isEmpty()) {
                result.add(artifact);
            }

            if (keys.stream().anyMatch(key -> shouldAccept(key, artifact))) {
                result.add(artifact);
            }
        });

        // Copies the first top entries when the result is larger than the cap, for example 25
        // matches with limit 10 gives 10; otherwise the list is returned as built.
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    private boolean shouldAccept(String key, PackageArtifact artifact) {
        // Matching is a case-sensitive substring test on the artifact name, and a blank key
        // accepts everything.
        if (StringUtils.isBlank(key) || artifact.getName().contains(key)) {
            return true;
        }
        // Otherwise the keyword must equal a property key exactly; property values are not
        // searched.
        return artifact.getProperties().keys().contains(key);
    }
}
