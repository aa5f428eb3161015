/*
 * Converts a care-plan goal resources object to and from JSON with Gson's streaming API, and it
 * carries a single nested goal master definition. write emits that property under index 166
 * through FieldNameWriter. read turns each incoming name back into an index with FieldIndexReader.
 * Both sides must agree on 166 for a round trip to hold. The nested value itself is handled by
 * another adapter rather than parsed here.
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

public final class CarePlanGoalResourcesAdapter extends TypeAdapter implements GeneratedAdapter {
    private Gson gson;
    /**
     * Turns each property name read from the stream into the integer that the switch in read
     * matches on.
     */
    private FieldIndexReader fieldIndexReader;
    private FieldNameWriter fieldNameWriter;

    public CarePlanGoalResourcesAdapter(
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
        CarePlanGoalResources val = (CarePlanGoalResources) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        writer.beginObject();
        if ((Object) val != val.goalMasterDefinition) {
            fieldNameWriter.writeName(writer, 166);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, GoalMasterDefinition.class,
                    val.goalMasterDefinition).write(writer, val.goalMasterDefinition);
        }
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A JSON null where an object is expected yields null instead of an empty instance.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        CarePlanGoalResources _res = new CarePlanGoalResources();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.fieldIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            int index = fieldIndexReader.readIndex(reader);
            boolean skipField = false;
            if (reader.peek() == JsonToken.NULL) {
                skipField = true;
            }
            // Any index other than 166 is consumed with skipValue, so unknown properties,
            // including whole nested objects, are ignored. If the property appears twice, the last
            // one wins.
            switch (index) {
                case 166:
                    if (skipField) {
                        reader.nextNull();
                        _res.goalMasterDefinition = null;
                    } else {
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
        return _res;
    }
}
