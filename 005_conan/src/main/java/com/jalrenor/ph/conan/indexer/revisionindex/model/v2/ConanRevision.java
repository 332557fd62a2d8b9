/*
 * Orders revisions newest first by time, then by revision name, and puts missing values last in
 * both steps.
 */
package com.jalrenor.ph.conan.indexer.revisionindex.model.v2;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConanRevision implements Comparable<ConanRevision> {
    private String revision;
    private String time;

    @Override
    public int compareTo(@Nonnull ConanRevision other) {

        // handle null values
        // nulls always sort after non-null values
        if (time == null && other.time != null) {
            return 1;
        }
        if (time != null && other.time == null) {
            return -1;
        }

        // later times sort first
        int i = time == null ? 0 : time.compareTo(other.time);
        if (i != 0) {
            return -i;
        }

        if (revision == null && other.revision != null) {
            return 1;
        }
        if (revision != null && other.revision == null) {
            return -1;
        }

        // The result is 0 only when both time and revision are equal or both null, so a sorted set
        // keeps one entry per such pair.
        return revision == null ? 0 : revision.compareTo(other.revision);
    }

    @Override
    public String toString() {
        return
                "revision='" + revision + '\'' +
                        ", time='" + time + '\''
                ;
    }
}
