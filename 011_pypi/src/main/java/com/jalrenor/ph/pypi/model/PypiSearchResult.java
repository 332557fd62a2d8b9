/*
 * Mutable bean used both to build search responses and to read hits from an XML-RPC struct. The
 * struct constructor copies known member names into fields and ignores the rest.
 */
package com.jalrenor.ph.pypi.model;

import com.jalrenor.ph.pypi.model.search.response.ArrayValue;
import com.jalrenor.ph.pypi.model.search.response.Member;
import com.jalrenor.ph.pypi.model.search.response.MemberValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One hit of an XML-RPC search: name, version, summary and its _pypi_ordering.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class PypiSearchResult {
    private String name;
    private String version;
    private String summary;
    private int ordering;

    public PypiSearchResult(ArrayValue arrayValue) {
        for (Member member : arrayValue.getMembers()) {
            MemberValue value = member.getValue();
            switch (member.getName()) {
                case name -> name = value.getStringVal();
                case version -> version = value.getStringVal();
                case summary -> summary = value.getStringVal();
                // Ordering may arrive as an int or a double. A double is truncated by intValue, so
                // 2.7 becomes 2, and a member with neither value throws NullPointerException.
                case _pypi_ordering -> ordering = value.getIntVal() != null ? value.getIntVal() : value.getDoubleVal().intValue();
                default -> { }
            }
        }
    }
}
