/*
 * Groups one reference's revisions in a tree set sorted by ConanRevision order, so equal entries
 * collapse; the setter rejects null.
 */
package com.jalrenor.ph.conan.indexer.revisionindex.model.v2;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class ConanRevisionsList {
    private String reference;
    private String packageReference;
    @NonNull
    private SortedSet<ConanRevision> revisions = Sets.newTreeSet();
}
