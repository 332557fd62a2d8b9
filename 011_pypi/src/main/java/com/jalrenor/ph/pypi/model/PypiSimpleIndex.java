/*
 * Holds a sorted set of index entries, kept by reference, and renders it as a PEP 503 HTML page by
 * streaming it through PypiIndexStream. toString opens a new stream on each call and reads it
 * fully into a UTF-8 string.
 */
package com.jalrenor.ph.pypi.model;

import com.jalrenor.ph.pypi.indexer.PypiIndexStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Getter;

import org.apache.commons.io.IOUtils;

/**
 * A PEP 503 simple index: the entries (kept by reference) and their HTML page.
 */
@Getter
public class PypiSimpleIndex {
    private final SortedSet<PypiIndexEntry> entries;

    /**
     * A TreeSet with no comparator orders by natural ordering, so PypiIndexEntry has to be
     * Comparable or the first add fails.
     */
    public PypiSimpleIndex() {
        this(new TreeSet<>());
    }

    public PypiSimpleIndex(SortedSet<PypiIndexEntry> entries) {
        this.entries = entries;
    }

    public InputStream toInputStream() {
        return new PypiIndexStream(this);
    }

    @Override
    public String toString() {
        try (InputStream stream = toInputStream()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // toString cannot declare IOException, so a read failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
