/*
 * Maps an XML-RPC style methodCall document onto nested JAXB classes with field access: a method
 * name plus a params list whose value holds either a struct or a plain string. Struct members pair
 * a name with an array whose data wraps a string value. No setters are declared, so field values
 * come from JAXB field access when unmarshalling.
 */
package com.jalrenor.ph.pypi.model.search.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

/**
 * Class representation of the /pypi search request xml object.
 */
@XmlRootElement(name = "methodCall")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
public class MethodCall {
    @XmlElement(name = "methodName")
    private String methodName;

    /**
     * The wrapper makes params appear as one params element containing repeated param elements.
     */
    @XmlElementWrapper(name = "params")
    @XmlElement(name = "param")
    private Param[] params;

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class Param {
        @XmlElement(name = "value")
        private ValueOfStruct value;
    }

    @XmlRootElement(name = "value")
    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class ValueOfStruct {
        @XmlElement(name = "struct")
        private Struct struct;

        @XmlElement(name = "string")
        private String stringValue;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class Struct {
        @XmlElement(name = "member")
        private Member[] members;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class Member {
        @XmlElement(name = "name")
        private String name;

        private ValueOfArray value;

    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "value")
    @Getter
    public static class ValueOfArray {
        @XmlElement(name = "array")
        private Array array;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class Array {
        @XmlElement(name = "data")
        private Data data;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class Data {
        /**
         * Declared as a single value rather than an array, so each data element binds to one
         * string.
         */
        @XmlElement(name = "value")
        private ValueOfString value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Getter
    public static class ValueOfString {
        @XmlElement(name = "string")
        private String string;
    }
}
