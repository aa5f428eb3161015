package app.json.fields;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes the JSON field name with the given index.
 */
public interface FieldNameWriter {
    /**
     * The index must be one the matching reader returns for a known name, never -1.
     */
    void writeName(JsonWriter out, int index) throws IOException;
}
