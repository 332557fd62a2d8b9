/*
 * Reads search responses into MethodResponse objects and writes objects back out as XML text. One
 * JAXB context is built per instance, and every fromXML or toXML call makes its own unmarshaller
 * or marshaller from it. A parsed response must pass MethodResponse.isValidResponseFormat, or a
 * PackageException with status 406 is thrown. Output is indented and carries a fixed UTF-8
 * declaration in place of the marshaller's own.
 */
package com.jalrenor.ph.pypi.util.xml;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.pypi.model.search.response.MethodResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JaxbSearchResponseParser {
    /**
     * Built in the constructor; if creation fails, the error is logged and this field stays null.
     */
    private JAXBContext methodResponseContext;

    public JaxbSearchResponseParser() {
        try {
            methodResponseContext = JAXBContext.newInstance(MethodResponse.class);
        } catch (JAXBException e) {
            log.error("Error creating JAXB context: {}", e.getMessage());
            log.debug("Error creating JAXB context", e);
        }
    }

    public MethodResponse fromXML(String str) throws JAXBException, XMLStreamException, PackageException {
        InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
        return fromXML(is);
    }

    public MethodResponse fromXML(InputStream is) throws JAXBException, XMLStreamException, PackageException {
        Unmarshaller unmarshaller = methodResponseContext.createUnmarshaller();

        XMLStreamReader xmlStreamReader = getXmlStreamReader(is);
        MethodResponse methodResponse = (MethodResponse) unmarshaller.unmarshal(xmlStreamReader);

        // The result is returned only when the validity check accepts it; otherwise callers get
        // status 406 with an empty second argument.
        if (!MethodResponse.isValidResponseFormat(methodResponse)) {
            throw new PackageException(406, "", "received invalid MethodResponse format");
        }

        return methodResponse;
    }

    /**
     * Marshals through the MethodResponse context, so obj must be a type that context knows.
     */
    public String toXML(Object obj) throws JAXBException {
        StringWriter writer = new StringWriter();
        createMarshaller().marshal(obj, writer);
        return writer.toString();
    }

    private XMLStreamReader getXmlStreamReader(InputStream is) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);

        // DTD processing is disabled to keep external entities out
        xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
        return xmlInputFactory.createXMLStreamReader(is);
    }

    private Marshaller createMarshaller() throws JAXBException {
        Marshaller marshaller = methodResponseContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // Fragment mode drops the default XML declaration, and the next property writes the given
        // header string in its place, so the output carries just that one declaration.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.setProperty("com.sun.xml.bind.xmlHeaders", "<?xml version='1.0' encoding='UTF-8'?>");
        return marshaller;
    }
}
