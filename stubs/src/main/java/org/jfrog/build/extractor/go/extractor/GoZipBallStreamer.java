// Stand-in for the maker's Go build-library zipball repacker: turns a GitHub zipball into a Go module zip
// (entries "<module>@<version>/<path>" taken from the module's directory, following the Go module zip rules).
package org.jfrog.build.extractor.go.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.util.Log;

public class GoZipBallStreamer {
    private static final String GO_MOD = "go.mod";
    private static final String LICENSE = "LICENSE";

    private final ZipFile zipFile;
    private final String projectName;
    private final String version;
    private final Log log;
    @SuppressWarnings("rawtypes")
    protected ArchiveOutputStream archiveOutputStream;

    public GoZipBallStreamer(ZipFile zipFile, String projectName, String version, Log log) {
        this.zipFile = zipFile;
        this.projectName = projectName;
        this.version = version;
        this.log = log;
    }

    /**
     * Writes the module's files to archiveOutputStream; the stream is left open for the caller to finish.
     */
    @SuppressWarnings("unchecked")
    public void packProject() throws IOException {
        // regular files by their path below the zipball's top folder ("owner-repo-sha/")
        Map<String, ZipArchiveEntry> files = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
            int slash = entry.getName().indexOf('/');
            if (entry.isDirectory() || entry.isUnixSymlink() || slash < 0) {
                continue;
            }
            String path = entry.getName().substring(slash + 1);
            files.put(path, entry);
            order.add(path);
        }
        String root = moduleRoot(files.keySet());
        log.debug("Packing Go module " + projectName + "@" + version + " from '" + root + "'");
        Set<String> nestedModules = new HashSet<>();
        for (String path : order) {
            if (path.startsWith(root) && path.endsWith("/" + GO_MOD) && !path.equals(root + GO_MOD)) {
                nestedModules.add(StringUtils.removeEnd(path, GO_MOD));
            }
        }
        String prefix = projectName + "@" + version + "/";
        for (String path : order) {
            if (!path.startsWith(root)) {
                continue;
            }
            String relative = path.substring(root.length());
            if (isVendoredPackage(relative) || nestedModules.stream().anyMatch(path::startsWith)) {
                continue;
            }
            write(prefix + relative, files.get(path));
        }
        // a module in a sub directory without its own LICENSE gets the repository's one
        if (!root.isEmpty() && !files.containsKey(root + LICENSE) && files.containsKey(LICENSE)) {
            write(prefix + LICENSE, files.get(LICENSE));
        }
    }

    // The directory (below the top folder, "" or ending with '/') holding the module's files
    private String moduleRoot(Set<String> paths) {
        String subModule = GoVersionUtils.getSubModule(projectName);
        if (subModule.isEmpty() || paths.contains(subModule + "/" + GO_MOD)) {
            return subModule.isEmpty() ? "" : subModule + "/";
        }
        // a /vN module path kept on a major branch has no vN directory: its files are in the parent
        String last = StringUtils.substringAfterLast("/" + subModule, "/");
        if (last.matches("v\\d+")) {
            String parent = StringUtils.removeEnd(StringUtils.removeEnd(subModule, last), "/");
            return parent.isEmpty() ? "" : parent + "/";
        }
        return subModule + "/";
    }

    // Files inside a package below a vendor directory are left out of module zips
    private static boolean isVendoredPackage(String name) {
        int i;
        if (name.startsWith("vendor/")) {
            i = "vendor/".length();
        } else if (name.contains("/vendor/")) {
            // the offset Go uses here (a known quirk, kept for matching module checksums)
            i = "/vendor/".length();
        } else {
            return false;
        }
        return name.substring(i).contains("/");
    }

    @SuppressWarnings("unchecked")
    private void write(String name, ZipArchiveEntry source) throws IOException {
        ZipArchiveEntry target = new ZipArchiveEntry(name);
        target.setSize(source.getSize());
        archiveOutputStream.putArchiveEntry(target);
        try (InputStream in = zipFile.getInputStream(source)) {
            IOUtils.copy(in, archiveOutputStream);
        }
        archiveOutputStream.closeArchiveEntry();
    }
}
