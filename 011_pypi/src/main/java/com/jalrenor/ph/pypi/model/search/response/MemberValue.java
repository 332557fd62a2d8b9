/*
 * Holds the typed payload of a struct member. The XML child element name (string, int or double)
 * decides which field JAXB fills. The constructors set exactly one field, and each static check
 * accepts a value only when exactly one of the three fields is non-null and it is the expected
 * one.
 */
package com.jalrenor.ph.pypi.model.search.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@Getter
@Setter
public class MemberValue {
    @XmlElement(name = "string") private String stringVal;
    @XmlElement(name = "int") private Integer intVal;
    @XmlElement(name = "double") private Double doubleVal;

    /**
     * With a non-null argument only isStringVal holds. Clearing the other two fields keeps the
     * one-field rule that the checks test.
     */
    public MemberValue(String stringVal) {
        this.stringVal = stringVal;
        this.intVal = null;
        this.doubleVal = null;
    }

    public MemberValue(Integer intVal) {
        this.stringVal = null;
        this.intVal = intVal;
        this.doubleVal = null;
    }

    /**
     * False for a null holder, and also for a holder with no field set or with several set. For
     * example, a string and an int both set fails all three checks.
     */
    public static boolean isStringVal(MemberValue memberValue) {
        return memberValue != null && memberValue.getStringVal() != null && memberValue.getIntVal() == null && memberValue.getDoubleVal() == null;
    }

    public static boolean isIntVal(MemberValue memberValue) {
        return memberValue != null && memberValue.getStringVal() == null && memberValue.getIntVal() != null && memberValue.getDoubleVal() == null;
    }

    public static boolean isDoubleVal(MemberValue memberValue) {
        return memberValue != null && memberValue.getStringVal() == null && memberValue.getIntVal() == null && memberValue.getDoubleVal() != null;
    }

    @Override
    public String toString() {
        return "stringVal: " + stringVal + ", intVal: " + intVal + ", doubleVal: " + doubleVal;
    }
}
