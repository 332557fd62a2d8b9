/*
 * One name and value pair inside an XML-RPC struct, with both elements bound by JAXB from the
 * fields.
 */
package com.jalrenor.ph.pypi.model.search.response;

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
public class Member {
    @XmlElement(required = true)
    private MemberName name;
    @XmlElement(required = true)
    private MemberValue value;

    /**
     * Constants are spelled exactly as the XML text they bind to, which is why one has a leading
     * underscore and two use camel case.
     */
    public enum MemberName {name, version, summary, _pypi_ordering, faultCode, faultString}
}
