package com.jalrenor.ph.acl.vcs.git.parser;

import com.jalrenor.ph.acl.vcs.git.GitRef;
import com.jalrenor.ph.acl.vcs.git.GitRefs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Reads the refs a git server advertises on {@code info/refs?service=git-upload-pack}: pkt-lines (4 hex digits giving
 * the line length, "0000" ending a section), the first being "# service=git-upload-pack", then
 * {@code <sha> <ref>} lines, the first of which carries the capabilities after a NUL. The plain
 * {@code <sha>\t<ref>} lines of a dumb server are read too.
 */
@UtilityClass
public class GitRefsParser {

    private static final String HEADS = "refs/heads/";
    private static final String TAGS = "refs/tags/";
    private static final String PEELED = "^{}";
    private static final String SYMREF_HEAD = "symref=HEAD:";

    /**
     * @param excludeDereferenceTags leave out the peeled entries ({@code <tag>^{}}, the commit an annotated tag points at)
     * @throws IOException              if the stream cannot be read
     * @throws IllegalArgumentException if the content is not a ref advertisement
     */
    public GitRefs parse(InputStream in, boolean excludeDereferenceTags) throws IOException {
        byte[] data = in.readAllBytes();
        String headCommit = null;
        String headBranch = null;
        GitRefs refs = new GitRefs();
        List<GitRef> branches = new ArrayList<>();
        boolean dumb = isDumb(data);
        for (String line : dumb ? textLines(data) : pktLines(data)) {
            if (line.startsWith("#")) {
                continue;
            }
            int nul = line.indexOf('\0');
            if (nul >= 0) {
                headBranch = symrefHead(line.substring(nul + 1));
                line = line.substring(0, nul);
            }
            int sep = line.indexOf(dumb ? '\t' : ' ');
            if (sep <= 0) {
                throw new IllegalArgumentException("Malformed ref line: " + line);
            }
            String commitId = line.substring(0, sep);
            String ref = line.substring(sep + 1);
            if ("HEAD".equals(ref)) {
                headCommit = commitId;
            } else if (ref.startsWith(HEADS)) {
                branches.add(new GitRef(ref.substring(HEADS.length()), commitId, true, false));
            } else if (ref.startsWith(TAGS) && !(excludeDereferenceTags && ref.endsWith(PEELED))) {
                refs.tags.add(new GitRef(ref.substring(TAGS.length()), commitId, false, false));
            }
        }
        GitRef defaultBranch = findDefaultBranch(branches, headBranch, headCommit);
        if (defaultBranch != null) {
            defaultBranch.isDefaultBranch = true;
        }
        refs.branches.addAll(branches);
        return refs;
    }

    // HEAD's target as the capabilities name it; without it, the first branch at HEAD's commit
    private GitRef findDefaultBranch(List<GitRef> branches, String headBranch, String headCommit) {
        for (GitRef branch : branches) {
            if (headBranch != null ? headBranch.equals(branch.name) : branch.commitId.equals(headCommit)) {
                return branch;
            }
        }
        return null;
    }

    private String symrefHead(String capabilities) {
        for (String capability : capabilities.trim().split(" ")) {
            if (capability.startsWith(SYMREF_HEAD + HEADS)) {
                return capability.substring((SYMREF_HEAD + HEADS).length());
            }
        }
        return null;
    }

    // a dumb server's line is "<40 hex sha>\t<ref>"
    private boolean isDumb(byte[] data) {
        return data.length > 40 && data[40] == '\t';
    }

    private List<String> textLines(byte[] data) {
        List<String> lines = new ArrayList<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private List<String> pktLines(byte[] data) {
        List<String> lines = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 4 > data.length) {
                throw new IllegalArgumentException("Truncated pkt-line at " + pos);
            }
            int length = Integer.parseInt(new String(data, pos, 4, StandardCharsets.US_ASCII), 16);
            if (length == 0) {
                pos += 4;
                continue;
            }
            if (length < 4 || pos + length > data.length) {
                throw new IllegalArgumentException("Bad pkt-line length " + length + " at " + pos);
            }
            String line = new String(data, pos + 4, length - 4, StandardCharsets.UTF_8);
            lines.add(line.endsWith("\n") ? line.substring(0, line.length() - 1) : line);
            pos += length;
        }
        return lines;
    }
}
