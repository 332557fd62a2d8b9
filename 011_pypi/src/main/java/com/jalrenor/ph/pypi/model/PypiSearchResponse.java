/*
 * Collects search results in insertion order and renders them as XML by wrapping the list in a
 * MethodResponse and marshalling it through the shared parser in PypiUtils.
 */
package com.jalrenor.ph.pypi.model;

import com.jalrenor.ph.pypi.model.search.response.MethodResponse;
import com.jalrenor.ph.pypi.util.PypiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class PypiSearchResponse {
    private final List<PypiSearchResult> results = new ArrayList<>();

    public void addResult(PypiSearchResult result) {
        this.results.add(result);
    }

    /**
     * Serializes the search result response to xml.
     *
     * @return the string representation of the object.
     */
    @Override
    public String toString() {
        MethodResponse searchResponseObject = new MethodResponse(results);
        try {
            return PypiUtils.SEARCH_RESULT_PARSER.toXML(searchResponseObject);
        } catch (JAXBException e) {
            log.warn("failed to marshal pypi search results object to xml. exception message: {}", e.getMessage());
            log.debug("pypi search results marshal failure stacktrace: ", e);
            // On a marshalling failure the cause goes to the warn and debug logs, and callers get
            // an empty string instead of an exception.
            return "";
        }
    }
}
