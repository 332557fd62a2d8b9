/*
 * Serialises a held object to JSON for an OutputToInputStream. The write method streams the object
 * as UTF-8 into the given sink through a generator from the ObjectMapper.
 */
package com.jalrenor.ph.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.iostreams.streams.in.OutputToInputStream;

@RequiredArgsConstructor
public class PackagesOutputToInputStream<T> extends OutputToInputStream{

    @NonNull
    private final ObjectMapper objectMapper;

    @NonNull
    private final T object;

    @Override
    protected void write(OutputStream sink) throws IOException {
        try (JsonGenerator jsonGenerator = objectMapper.getFactory().createGenerator(sink, JsonEncoding.UTF8)) {
            // Setting the mapper as codec lets writeObject serialise with the mapper's
            // configuration; try-with-resources closes the generator afterwards.
            jsonGenerator.setCodec(objectMapper);
            jsonGenerator.writeObject(object);
        }

    }
}
