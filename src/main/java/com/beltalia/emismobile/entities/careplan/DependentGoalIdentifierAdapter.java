/*
 * Maps a dependent goal identifier between objects and JSON: a string identifier, an integer
 * version and a nested goal master definition. write puts them out under indices 74, 76 and 90.
 * read dispatches on the same indices after FieldIndexReader converts each name. The nested
 * definition is written through RuntimeTypeAdapters and read through Gson's adapter for
 * GoalMasterDefinition, so that adapter handles its own fields.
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

public final class DependentGoalIdentifierAdapter extends TypeAdapter implements GeneratedAdapter {
    /**
     * Supplies the Integer and GoalMasterDefinition adapters used by read.
     */
    private Gson gson;
    private FieldIndexReader fieldIndexReader;
    private FieldNameWriter fieldNameWriter;

    public DependentGoalIdentifierAdapter(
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
        DependentGoalIdentifier val = (DependentGoalIdentifier) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        writer.beginObject();
        if ((Object) val != val.identifier) {
            fieldNameWriter.writeName(writer, 74);
            writer.value(val.identifier);
        }
        if ((Object) val != val.version) {
            fieldNameWriter.writeName(writer, 76);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.version).write(writer, val.version);
        }
        if ((Object) val != val.goalMasterDefinition) {
            // 90 is this object's index for the nested definition. read matches it in case 90, and
            // the two must change together.
            fieldNameWriter.writeName(writer, 90);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, GoalMasterDefinition.class,
                    val.goalMasterDefinition).write(writer, val.goalMasterDefinition);
        }
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A null for the whole object returns null, and the token is consumed so the caller's
        // reader stays in the right position.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        DependentGoalIdentifier _res = new DependentGoalIdentifier();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.fieldIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int index = fieldIndexReader.readIndex(reader);
            boolean skipField = false;
            // Peeking only inspects the next token. The value is still unread, and each case below
            // consumes it exactly once.
            if (reader.peek() == JsonToken.NULL) {
                skipField = true;
            }
            switch (index) {
                case 74:
                    if (skipField) {
                        reader.nextNull();
                        _res.identifier = null;
                    } else {
                        // An identifier given as false is stored as "false", and one given as 105
                        // is stored as "105".
                        _res.identifier = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 76:
                    if (skipField) {
                        reader.nextNull();
                        _res.version = null;
                    } else {
                        _res.version = (Integer) gson.getAdapter(Integer.class).read(reader);
                    }
                    break;
                case 90:
                    if (skipField) {
                        reader.nextNull();
                        _res.goalMasterDefinition = null;
                    } else {
                        // The nested object is parsed by Gson's adapter for GoalMasterDefinition
                        // before the loop moves on to the next property of this object.
                        _res.goalMasterDefinition = (GoalMasterDefinition) gson.getAdapter(
                                GoalMasterDefinition.class).read(reader);
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Properties missing from the input keep the values set by the no-argument constructor.
        return _res;
    }
}
