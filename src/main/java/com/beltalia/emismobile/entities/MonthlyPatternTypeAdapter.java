/*
 * Converts MonthlyPattern, which holds a MonthlyPatternCount and a MonthlyPatternSelect, to and
 * from a JSON object by delegating each nested value to another adapter. The key indices are 129
 * for patternCount and 161 for patternSelect, passed through FieldNameWriter and FieldIndexReader.
 * On write, the adapter comes from RuntimeTypeAdapters.resolveAdapterForClass, given the Gson
 * instance, the declared class and the value. On read, it comes from gson.getAdapter for the
 * declared class. The nested adapter consumes its whole sub-object, so this loop resumes at the
 * next key.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class MonthlyPatternTypeAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public MonthlyPatternTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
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
        MonthlyPattern monthlyPattern = (MonthlyPattern) obj;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.beginObject();
        // Reference comparison that holds for any field value, null included
        if ((Object) monthlyPattern != monthlyPattern.patternCount) {
            // Both keys are always written; a null patternCount is still handed to the resolved
            // adapter, which decides how null is written.
            fieldNameWriter.writeName(writer, 129);
            MonthlyPatternCount monthlyPatternCount = monthlyPattern.patternCount;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, MonthlyPatternCount.class, monthlyPatternCount).write(writer, monthlyPatternCount);
        }
        if ((Object) monthlyPattern != monthlyPattern.patternSelect) {
            fieldNameWriter.writeName(writer, 161);
            MonthlyPatternSelect monthlyPatternSelect = monthlyPattern.patternSelect;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, MonthlyPatternSelect.class, monthlyPatternSelect).write(writer, monthlyPatternSelect);
        }
        writer.endObject();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) throws java.io.IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        MonthlyPattern monthlyPattern = new MonthlyPattern();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            // A null value is consumed here and the field set to null, so the nested adapters only
            // see non-null tokens.
            boolean hasValue = reader.peek() != JsonToken.NULL;
            if (readIndex != 129) {
                if (readIndex != 161) {
                    // Unknown keys are skipped with their whole value, nested objects included.
                    reader.skipValue();
                } else if (!hasValue) {
                    monthlyPattern.patternSelect = null;
                    reader.nextNull();
                } else {
                    monthlyPattern.patternSelect = (MonthlyPatternSelect) gson.getAdapter(MonthlyPatternSelect.class).read(reader);
                }
            } else if (!hasValue) {
                monthlyPattern.patternCount = null;
                reader.nextNull();
            } else {
                monthlyPattern.patternCount = (MonthlyPatternCount) gson.getAdapter(MonthlyPatternCount.class).read(reader);
            }
        }
        reader.endObject();
        return monthlyPattern;
    }
}
