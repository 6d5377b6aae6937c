/*
 * Wraps one shared Jackson ObjectMapper that reads objects or generic lists from streams or
 * strings and writes objects to JSON.
 */
package norvidex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Jackson helpers of the HTTP layer. Unknown JSON properties are ignored.
 */
public final class JsonUtils {

    /**
     * Built once and reused by every call; extra fields in a response do not fail parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static <T> T parseJson(InputStream in, Class<T> clazz) throws IOException {
        return MAPPER.readValue(in, clazz);
    }

    public static <T> T parseJson(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseJsonList(InputStream in, TypeReference typeReference) throws IOException {
        // The unchecked cast means the caller's target type must match the TypeReference.
        return (T) MAPPER.readValue(in, typeReference);
    }

    public static String parseObjectTOJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Write failures become an unchecked exception, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
