package app.json.fields;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Maps the next JSON field name to its index among the known fields.
 */
public interface FieldIndexReader {

    /**
     * Reads the next field name and returns its index, or {@code -1} if the name is unknown.
     */
    int readIndex(JsonReader reader) throws IOException;
}
