/*
 * Wraps one search result as the single struct held in an XML-RPC array value. JAXB binds the
 * struct element by field, and getMembers reads straight through to that struct's member list.
 */
package com.jalrenor.ph.pypi.model.search.response;

import com.jalrenor.ph.pypi.model.PypiSearchResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ArrayValue {
    @XmlElement(required = true)
    private Struct struct;

    public ArrayValue(PypiSearchResult searchResult) {
        struct = new Struct(searchResult);
    }

    /**
     * Throws NullPointerException when struct is null, for example when unmarshalled XML had no
     * struct element.
     */
    public List<Member> getMembers() {
        return struct.getMembers();
    }
}
