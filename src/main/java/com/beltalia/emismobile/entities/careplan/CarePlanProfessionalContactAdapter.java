/*
 * Reads and writes a care-plan professional contact as a JSON object holding two numeric ids under
 * indices 43 and 148. write emits both fields with no presence check, using adapters resolved for
 * the primitive long type. read consumes a JSON null for either field without assigning it, so the
 * field is left as it was.
 */
package com.beltalia.emismobile.entities.careplan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;

public final class CarePlanProfessionalContactAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader fieldIndexReader;
    private FieldNameWriter fieldNameWriter;

    public CarePlanProfessionalContactAdapter(
            Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
        this.gson = gson;
        this.fieldIndexReader = fieldIndexReader;
        this.fieldNameWriter = fieldNameWriter;
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        CarePlanProfessionalContact val = (CarePlanProfessionalContact) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        writer.beginObject();
        // Both ids are written on every non-null call, in the order 43 then 148.
        fieldNameWriter.writeName(writer, 43);
        // The adapter is looked up for Long.TYPE, the primitive long class, while read asks Gson
        // for Long.class. Gson registers its long adapter for both.
        RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.TYPE, val.professionalContactId).write(
                writer, val.professionalContactId);
        fieldNameWriter.writeName(writer, 148);
        RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.TYPE, val.professionalContactTypeId).write(
                writer, val.professionalContactTypeId);
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A null in place of the whole object returns null.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        CarePlanProfessionalContact _res = new CarePlanProfessionalContact();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.fieldIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int index = fieldIndexReader.readIndex(reader);
            boolean skipField = false;
            if (reader.peek() == JsonToken.NULL) {
                skipField = true;
            }
            switch (index) {
                case 43:
                    // A null id is consumed but not stored, so the field keeps its earlier value,
                    // such as the one the constructor set, instead of being cleared.
                    if (skipField) {
                        reader.nextNull();
                        break;
                    }
                    // Gson's Long adapter reads 12 or "12" as 12, and throws JsonSyntaxException
                    // for 1.5.
                    _res.professionalContactId = (Long) gson.getAdapter(Long.class).read(reader);
                    break;
                case 148:
                    if (skipField) {
                        reader.nextNull();
                        break;
                    }
                    _res.professionalContactTypeId = (Long) gson.getAdapter(Long.class).read(reader);
                    break;
                default:
                    // Any other property is discarded, so extra properties in the input do not
                    // break parsing.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return _res;
    }
}
