/*
 * Converts MonthlyPatternSelect to and from a JSON object with two string fields, dayPattern and
 * dayType, and the int monthCount. Keys travel as numeric indices through FieldNameWriter and
 * FieldIndexReader: 79 for dayPattern, 201 for dayType and 95 for monthCount. Writing emits all
 * three keys every time. Reading fills only the keys it sees and skips the rest.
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

public final class MonthlyPatternSelectTypeAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public MonthlyPatternSelectTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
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
        MonthlyPatternSelect monthlyPatternSelect = (MonthlyPatternSelect) obj;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.beginObject();
        // Reference comparison that holds for any field value, null included
        if ((Object) monthlyPatternSelect != monthlyPatternSelect.dayPattern) {
            // So the dayPattern key is always present in the output, with a null field passed
            // straight to writer.value.
            fieldNameWriter.writeName(writer, 79);
            writer.value(monthlyPatternSelect.dayPattern);
        }
        if ((Object) monthlyPatternSelect != monthlyPatternSelect.dayType) {
            fieldNameWriter.writeName(writer, 201);
            writer.value(monthlyPatternSelect.dayType);
        }
        fieldNameWriter.writeName(writer, 95);
        writer.value(Integer.valueOf(monthlyPatternSelect.monthCount));
        writer.endObject();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) throws java.io.IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        MonthlyPatternSelect monthlyPatternSelect = new MonthlyPatternSelect();
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            // Checked first so an explicit null can clear a string field, or be consumed for the
            // int field, before any typed read.
            boolean hasValue = reader.peek() != JsonToken.NULL;
            if (readIndex != 79) {
                if (readIndex != 95) {
                    if (readIndex != 201) {
                        // Unknown keys are skipped with their whole value.
                        reader.skipValue();
                    } else if (!hasValue) {
                        // An explicit null overwrites the field, unlike monthCount below, whose
                        // null is only consumed.
                        monthlyPatternSelect.dayType = null;
                        reader.nextNull();
                    } else {
                        // A boolean token is kept as its text, so true becomes "true"; numbers and
                        // strings both come back from nextString as text.
                        monthlyPatternSelect.dayType = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                } else if (!hasValue) {
                    reader.nextNull();
                } else {
                    try {
                        monthlyPatternSelect.monthCount = reader.nextInt();
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
            } else if (!hasValue) {
                monthlyPatternSelect.dayPattern = null;
                reader.nextNull();
            } else {
                monthlyPatternSelect.dayPattern = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
            }
        }
        reader.endObject();
        return monthlyPatternSelect;
    }
}
