/*
 * Reads the stream as UTF-8 HTML with jsoup and selects every anchor that has an href. Each anchor
 * becomes an entry in a name-sorted set that forms the index, and a null stream gives a null
 * index.
 */
package com.jalrenor.ph.pypi.indexer;

import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Parses a PEP 503 simple index page: each anchor gives an entry (text, href and the
 * data-requires-python / data-yanked attributes).
 */
@UtilityClass
public class PypiIndexReader {

    @Nullable
    public static PypiSimpleIndex read(@Nullable InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        // One entry per name, so a later anchor repeating an earlier anchor's text is dropped.
        SortedSet<PypiIndexEntry> entries = new TreeSet<>();
        for (Element anchor : Jsoup.parse(stream, StandardCharsets.UTF_8.name(), "").select("a[href]")) {
            entries.add(new PypiIndexEntry(anchor.text(), anchor.attr("href"), attrOrNull(anchor, "data-requires-python"),
                    attrOrNull(anchor, "data-yanked")));
        }
        return new PypiSimpleIndex(entries);
    }

    private static String attrOrNull(Element anchor, String attribute) {
        // Absent attributes stay null so toString omits them; a present but empty one stays an
        // empty string.
        return anchor.hasAttr(attribute) ? anchor.attr(attribute) : null;
    }
}
