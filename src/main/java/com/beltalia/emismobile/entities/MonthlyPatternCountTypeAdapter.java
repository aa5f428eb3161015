/*
 * Converts MonthlyPatternCount to and from a JSON object holding its two int fields, dayCount and
 * monthCount. Field names are not spelled out here. write hands a numeric key index to the shared
 * FieldNameWriter, and read gets each incoming name back as an index from the FieldIndexReader.
 * Both sides must therefore agree that 194 means dayCount and 95 means monthCount. A null object
 * maps to JSON null in both directions.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class MonthlyPatternCountTypeAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public MonthlyPatternCountTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
        this.gson = gson;
        this.nameIndexReader = fieldIndexReader;
        this.nameWriter = fieldNameWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public final void write(JsonWriter writer, Object obj) throws java.io.IOException {
        if (obj == null) {
            writer.nullValue();
            return;
        }
        MonthlyPatternCount monthlyPatternCount = (MonthlyPatternCount) obj;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.beginObject();
        fieldNameWriter.writeName(writer, 194);
        writer.value(Integer.valueOf(monthlyPatternCount.dayCount));
        fieldNameWriter.writeName(writer, 95);
        writer.value(Integer.valueOf(monthlyPatternCount.monthCount));
        writer.endObject();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) throws java.io.IOException {
        // A JSON null is consumed so the stream stays positioned after it, and the caller receives
        // null rather than an empty object.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        MonthlyPatternCount monthlyPatternCount = new MonthlyPatternCount();
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            // Peeked before the branch so a null value can be consumed without touching the field,
            // leaving that int as the new object holds it.
            boolean hasValue = reader.peek() != JsonToken.NULL;
            if (readIndex != 95) {
                if (readIndex != 194) {
                    // A name that maps to neither index is skipped whole, including a nested
                    // object or array.
                    reader.skipValue();
                } else if (!hasValue) {
                    reader.nextNull();
                } else {
                    try {
                        monthlyPatternCount.dayCount = reader.nextInt();
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
            } else if (!hasValue) {
                reader.nextNull();
            } else {
                try {
                    monthlyPatternCount.monthCount = reader.nextInt();
                } catch (NumberFormatException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        }
        reader.endObject();
        return monthlyPatternCount;
    }
}
