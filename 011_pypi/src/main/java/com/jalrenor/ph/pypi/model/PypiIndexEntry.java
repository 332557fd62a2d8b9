/*
 * Holds an anchor's text, href and two optional data attributes in final fields, and toString
 * renders them back into a single anchor element.
 */
package com.jalrenor.ph.pypi.model;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Getter;

import org.jsoup.nodes.Entities;

/**
 * One anchor of a PEP 503 simple index page. Ordering and equality use the name alone, so a sorted
 * set of entries holds one entry per name.
 */
@Getter
public class PypiIndexEntry implements Comparable<PypiIndexEntry> {
    private final String name;
    private final String link;
    @Nullable
    private final String dataRequiresPython;
    @Nullable
    private final String dataYanked;

    public PypiIndexEntry(String name, String link, @Nullable String dataRequiresPython, @Nullable String dataYanked) {
        this.name = name;
        this.link = link;
        this.dataRequiresPython = dataRequiresPython;
        this.dataYanked = dataYanked;
    }

    @Override
    public int compareTo(PypiIndexEntry other) {
        // Throws NullPointerException for a null name, while equals and hashCode accept null
        // names.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PypiIndexEntry that && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Each value is escaped with jsoup's Entities before entering the markup. Null optional
        // attributes are left out, while an empty one renders as an empty attribute.
        StringBuilder sb = new StringBuilder("<a href=\"").append(Entities.escape(link)).append('"');
        if (dataRequiresPython != null) {
            sb.append(" data-requires-python=\"").append(Entities.escape(dataRequiresPython)).append('"');
        }
        if (dataYanked != null) {
            sb.append(" data-yanked=\"").append(Entities.escape(dataYanked)).append('"');
        }
        return sb.append('>').append(Entities.escape(name)).append("</a>").toString();
    }
}
