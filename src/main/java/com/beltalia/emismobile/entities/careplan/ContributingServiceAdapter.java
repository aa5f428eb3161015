/*
 * Converts a contributing service between its object form and a JSON object with three fields: two
 * strings and an integer organisation id. write emits them under indices 225, 71 and 57, in that
 * order. read accepts them in any order through a switch on the index from FieldIndexReader. A
 * null property sets its field to null, and an unknown one is skipped.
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

public final class ContributingServiceAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    private FieldIndexReader fieldIndexReader;
    private FieldNameWriter fieldNameWriter;

    public ContributingServiceAdapter(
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
        ContributingService val = (ContributingService) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        writer.beginObject();
        if ((Object) val != val.displayName) {
            fieldNameWriter.writeName(writer, 225);
            writer.value(val.displayName);
        }
        if ((Object) val != val.guid) {
            fieldNameWriter.writeName(writer, 71);
            writer.value(val.guid);
        }
        if ((Object) val != val.organisationId) {
            fieldNameWriter.writeName(writer, 57);
            // organisationId is a boxed Integer written through an adapter from
            // RuntimeTypeAdapters, while the two strings go straight to writer.value.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.organisationId).write(writer, val.organisationId);
        }
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A top-level null gives null. The object is built only once a non-null token has been
        // seen.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        ContributingService _res = new ContributingService();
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
                case 57:
                    // nextNull must run before leaving the case. Otherwise the loop would call
                    // readIndex while the null value is still unread.
                    if (skipField) {
                        reader.nextNull();
                        _res.organisationId = null;
                        break;
                    }
                    // An organisation id of 3.0 is read as 3 by Gson's Integer adapter, while 3.5
                    // fails with JsonSyntaxException.
                    _res.organisationId = (Integer) gson.getAdapter(Integer.class).read(reader);
                    break;
                case 71:
                    if (skipField) {
                        reader.nextNull();
                        _res.guid = null;
                        break;
                    }
                    // guid is kept as text. A quoted value is stored as it is, a number such as 7
                    // becomes "7", and true becomes "true".
                    _res.guid = reader.peek() != JsonToken.BOOLEAN
                            ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    break;
                case 225:
                    if (skipField) {
                        reader.nextNull();
                        _res.displayName = null;
                        break;
                    }
                    _res.displayName = reader.peek() != JsonToken.BOOLEAN
                            ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    break;
                default:
                    // skipValue consumes the whole value, nested objects included, so the next
                    // readIndex starts at the following name.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return _res;
    }
}
