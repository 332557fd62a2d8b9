package com.jalrenor.ph.util;

import jakarta.annotation.Nullable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class XmlUtils {

    /**
     * Returns the namespace URI of the first start element with the given local name, or null if there is none
     */
    @Nullable
    public static String getNameSpace(@NonNull String entityName, @NonNull XMLStreamReader xsr) throws XMLStreamException {
        // Advances the reader until it reaches a start element with a matching local name or runs
        // out of events. The reader is left at that element, so the caller's stream position
        // changes.
        while (xsr.hasNext() && (!xsr.isStartElement() || (xsr.isStartElement() && !xsr.getLocalName().equals(entityName)))) {
            xsr.next();
        }
        String nameSpace = null;
        // Checked again because the loop also stops when the stream ends, and the final event may
        // not be a match.
        if (xsr.isStartElement() && xsr.getLocalName().equals(entityName)) {
            nameSpace = xsr.getNamespaceURI();
        }
        return nameSpace;
    }
}
