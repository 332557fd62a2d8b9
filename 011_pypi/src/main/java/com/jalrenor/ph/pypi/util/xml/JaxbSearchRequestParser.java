/*
 * Turns a search call body into a PypiSearchRequest holding an operator and a map of field
 * filters. The JAXB context for MethodCall is built once per parser, while each fromXML call
 * creates its own unmarshaller and stream reader. The call is unmarshalled, and then the operator
 * and the search struct are pulled from its two parameters. If either one is missing, the body is
 * rejected with PackageBadRequestException; otherwise only the name and summary members become
 * filters.
 */
package com.jalrenor.ph.pypi.util.xml;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.model.PypiSearchOperator;
import com.jalrenor.ph.pypi.model.PypiSearchRequest;
import com.jalrenor.ph.pypi.model.search.request.MethodCall;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class JaxbSearchRequestParser {

    /**
     * Built in the constructor; if creation fails, the error is logged and this field stays null.
     */
    private JAXBContext methodCallContext;

    /**
     * A usable call has exactly this many parameters: one operator string and one struct of search
     * members.
     */
    private static final int PARAMS_NUMBER = 2;

    public JaxbSearchRequestParser() {
        try {
            methodCallContext = JAXBContext.newInstance(MethodCall.class);
        } catch (JAXBException e) {
            log.error("Error creating JAXB context: {}", e.getMessage());
            log.debug("Error creating JAXB context", e);
        }
    }

    /**
     * Encodes the text as UTF-8 bytes and delegates to the stream overload.
     */
    public PypiSearchRequest fromXML(String str) throws JAXBException, XMLStreamException, PackageException {
        InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
        return fromXML(is);
    }

    public PypiSearchRequest fromXML(InputStream inputStream) throws XMLStreamException, JAXBException, PackageException {
        Unmarshaller unmarshaller = methodCallContext.createUnmarshaller();

        // A fresh factory is made on every call, and entity-reference replacement and external
        // entities are switched off before any input is read.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
        MethodCall methodCall = (MethodCall) unmarshaller.unmarshal(xmlStreamReader);
        PypiSearchOperator operatorType = extractOperator(methodCall);
        List<MethodCall.Member> searchMembers = extractSearchMembers(methodCall);

        // Both pieces must be found. A call with zero, one or three parameters yields null from
        // both extractors and ends in the bad-request exception below.
        if ((operatorType != null) && (searchMembers != null)) {
           return methodCallToPypiRequestObject(operatorType, searchMembers);
        }

        String msg = "Invalid body search request";
        throw new PackageBadRequestException(msg, msg);

    }

    /**
     * Reads each member's string through the value, array, data, value chain and keeps only the
     * names name and summary; a repeated name keeps its last value. For members name=foo,
     * summary=bar and version=1.0, the map is {name=foo, summary=bar}.
     */
    private PypiSearchRequest methodCallToPypiRequestObject(PypiSearchOperator operatorType, List<MethodCall.Member> searchMembers) {
        Map<String, String> searchParams = new HashMap<>();
        for (MethodCall.Member member : searchMembers) {
            String searchPropertyName = member.getName();
            String searchPropertyValue = member.getValue().getArray().getData().getValue().getString();
            if (searchPropertyName.equals("name") || searchPropertyName.equals("summary")) {
                searchParams.put(searchPropertyName, searchPropertyValue);
            }
        }

        return new PypiSearchRequest(operatorType, searchParams);
    }

    /**
     * Picks the first parameter whose value is a non-blank plain string rather than a struct, and
     * parses it with PypiSearchOperator.fromString. Returns null when there are not exactly two
     * parameters or none qualifies. Order is free, so the operator may come before or after the
     * struct.
     */
    @Nullable
    private static PypiSearchOperator extractOperator(@NonNull MethodCall methodCall) {
        if ((methodCall.getParams() != null) && (methodCall.getParams().length == PARAMS_NUMBER)) {
            Optional<MethodCall.Param> operationParam = Arrays.stream(methodCall.getParams())
                    .filter(param -> (param.getValue() != null) && (param.getValue().getStruct() == null) && (StringUtils.isNotBlank(param.getValue().getStringValue())))
                    .findFirst();

            return operationParam.map(param -> PypiSearchOperator.fromString(param.getValue().getStringValue())).orElse(null);
        }

        return null;
    }

    /**
     * Picks the first parameter whose value holds a struct with a members array, and returns those
     * members as a list. Returns null when there are not exactly two parameters or no such
     * parameter exists.
     */
    @Nullable
    private static List<MethodCall.Member> extractSearchMembers(@NonNull MethodCall methodCall) {
        if ((methodCall.getParams() != null) && (methodCall.getParams().length == PARAMS_NUMBER)) {
            Optional<MethodCall.Param> searchParam = Arrays.stream(methodCall.getParams())
                    .filter(param -> (param.getValue() != null) && (param.getValue().getStruct() != null) && (param.getValue().getStruct().getMembers() != null))
                    .findFirst();

            if (searchParam.isPresent()) {
                return List.of(searchParam.get().getValue().getStruct().getMembers());
            }
        }

        return null;
    }
}
