// Stand-in for the maker's JSON utility library: one shared Jackson ObjectMapper, failures as unchecked exceptions.
package org.jfrog.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(String json, Class<T> type) {
        return call(() -> mapper.readValue(json, type));
    }

    public <T> T readValue(InputStream in, Class<T> type) {
        return call(() -> mapper.readValue(in, type));
    }

    public <T> T readValue(String json, TypeReference<T> ref) {
        return call(() -> mapper.readValue(json, ref));
    }

    public <T> T readValueRef(String json, TypeReference<T> ref) {
        return readValue(json, ref);
    }

    public String writeValueAsString(Object value) {
        return call(() -> mapper.writeValueAsString(value));
    }

    public byte[] valueToByteArray(Object value) {
        return call(() -> mapper.writeValueAsBytes(value));
    }

    public String valueToString(Object value, boolean pretty) {
        return call(() -> pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                : mapper.writeValueAsString(value));
    }

    private interface IoCall<T> {
        T get() throws IOException;
    }

    private static <T> T call(IoCall<T> call) {
        try {
            return call.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
