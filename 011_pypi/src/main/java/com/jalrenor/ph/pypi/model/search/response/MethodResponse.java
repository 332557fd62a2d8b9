/*
 * Models an XML-RPC methodResponse that carries either a params branch or a fault branch. The
 * params branch holds an array of result structs, and the fault branch holds a fault struct. The
 * list constructor builds the params path down to an array and appends one ArrayValue per result.
 * populateResultsFromResponse walks the same path the other way, back into PypiSearchResult
 * objects. Running isValidResponseFormat first rejects trees that have a null link on that path,
 * which populating would otherwise dereference.
 */
package com.jalrenor.ph.pypi.model.search.response;

import com.jalrenor.ph.pypi.model.PypiSearchResult;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@XmlRootElement(name = "methodResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@Getter
@Setter
public class MethodResponse {
    @XmlElement private Params params;
    @XmlElement private Fault fault;

    /**
     * A null list still yields the full params chain with an empty array, and
     * isValidNonFaultFormat accepts that as valid.
     */
    public MethodResponse(List<PypiSearchResult> resultList) {
        params = new Params(new Param(new ParamValue(new Array(new ArrayList<>()))));
        fault = null;
        if (resultList != null) {
            resultList.forEach(result -> getArrayValues().add(new ArrayValue(result)));
        }
    }

    /**
     * At most one branch can pass, since the non-fault check needs fault to be null and the fault
     * check needs params to be null.
     */
    public static boolean isValidResponseFormat(MethodResponse methodResponse) {
        return isValidNonFaultFormat(methodResponse) || isValidFaultFormat(methodResponse);
    }

    private static boolean isValidNonFaultFormat(MethodResponse methodResponse) {
        if (methodResponse.getFault() != null) {
            return false;
        }

        // A null at any link (params, param, value, array or the data list) shows up as a
        // NullPointerException and counts as invalid.
        List<ArrayValue> arrayValues;
        try {
            arrayValues = methodResponse.getParams().getParam().getValue().getArray().getValue();
        } catch (NullPointerException e) {
            log.debug("not a valid non-fault format 1", e);
            return false;
        }

        // The loop returns on its first pass either way, so later elements are never inspected. An
        // empty array falls through to true, meaning zero results.
        if (!arrayValues.isEmpty()) {
            //check the first item
            for (ArrayValue arrayValue : arrayValues) {
                try {
                    return Struct.areValidNonFaultMembers(arrayValue.getStruct().getMembers());
                } catch (NullPointerException e) {
                    log.debug("not a valid non-fault format 2", e);
                    return false;
                }

            }
        }

        return true;
    }

    public static boolean isValidFaultFormat(MethodResponse methodResponse) {
        if (methodResponse.getParams() != null) {
            return false;
        }

        try {
            return Struct.areValidFaultMembers(methodResponse.getFault().getValue().getStruct().getMembers());
        } catch (NullPointerException e) {
            log.debug("not a valid fault format", e);
            return false;
        }
    }

    /**
     * Appends to the list the caller passes in rather than replacing it. When fault is set,
     * nothing is added and the list is left unchanged.
     */
    public void populateResultsFromResponse(List<PypiSearchResult> searchResults) {
        if (fault == null) {
            getArrayValues().forEach(arrayValue -> searchResults.add(new PypiSearchResult(arrayValue)));
        }
    }

    private List<ArrayValue> getArrayValues() {
        return params.getParam().getValue().getArray().getValue();
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Params {
        @XmlElement(required = true) private Param param;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Param {
        @XmlElement(required = true) private ParamValue value;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParamValue {
        @XmlElement(required = true) private Array array;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Array {
        /**
         * The list is wrapped in a data element, so each result appears in the XML as array, then
         * data, then value.
         */
        @XmlElementWrapper(name = "data")
        @XmlElement(name = "value", required = true)
        private List<ArrayValue> value;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Fault {
        private FaultValue value;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FaultValue {
        private Struct struct;
    }
}
