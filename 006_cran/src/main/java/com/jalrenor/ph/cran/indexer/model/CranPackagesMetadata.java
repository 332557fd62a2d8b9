/*
 * Collects package stanzas keyed by name and path in a sorted map and serializes them, in key
 * order, into one PACKAGES document returned as a byte stream. The map is created by the
 * constructor and replaced whenever initEntries is called, which drops every existing entry.
 */
package com.jalrenor.ph.cran.indexer.model;

import com.jalrenor.ph.cran.CranParsingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranPackagesMetadata {
    public CranPackagesMetadata() {
        initEntries();
    }

    public void initEntries() {
        entries = new TreeMap<>(new CranMetadataKeyComparator());
    }

    public InputStream stream() {
        StringBuilder builder = new StringBuilder();
        for (CranMetadata cranMetadata : entries.values()) {
            builder.append(cranMetadata.toPackagesFileFormat());
        }
        try {
            // getBytes without an argument encodes with the platform default charset.
            return new ByteArrayInputStream(builder.toString().getBytes());
        } catch (Exception e) {
            log.error("Error occurred while serializing cran packages metadata object: {}", e.getMessage());
            log.debug("", e);
            throw new CranParsingException("Error occurred while serializing cran packages metadata object", e);
        }
    }

    /**
     * Keys without a path sort before keys with one; otherwise names compare case-insensitively,
     * with the path breaking ties. So two pathless keys named "abc" and "ABC" compare equal, and
     * the TreeMap keeps a single entry, a later put replacing its value.
     */
    static class CranMetadataKeyComparator implements Comparator<CranMetadataKey> {
        @Override
        public int compare(CranMetadataKey o1, CranMetadataKey o2) {
            if (o1.getPath() == null && o2.getPath() != null) {
                return -1;
            }
            if (o1.getPath() != null && o2.getPath() == null) {
                return 1;
            }
            int result = o1.getName().compareToIgnoreCase(o2.getName());
            if (result == 0 && o1.getPath() != null) {
                return o1.getPath().compareTo(o2.getPath());
            }
            return result;
        }
    }

    @Getter
    private Map<CranMetadataKey, CranMetadata> entries;
    private static final Logger log = LoggerFactory.getLogger(CranPackagesMetadata.class);
}
