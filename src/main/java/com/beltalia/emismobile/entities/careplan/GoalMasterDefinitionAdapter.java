/*
 * Serializes and parses a goal master definition. It holds identifying strings, a numeric code,
 * several integer ids, a version, and two lists of master targets and master actions. write emits
 * each field under its index through FieldNameWriter and delegates non-string values to adapters
 * from RuntimeTypeAdapters. read loops over the object, maps each name to an index with
 * FieldIndexReader and fills the matching field. Indices such as 151 for id, 30 for code and 76
 * for version match those the detail adapter uses for the same names, so that shared numbering
 * must stay stable.
 */
package com.beltalia.emismobile.entities.careplan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;

public final class GoalMasterDefinitionAdapter extends TypeAdapter implements GeneratedAdapter {
    /**
     * Provides the Long and Integer adapters, plus the two list adapters built from
     * MasterTargetListTypeToken and MasterActionListTypeToken.
     */
    private Gson gson;
    private FieldIndexReader fieldIndexReader;
    private FieldNameWriter fieldNameWriter;

    public GoalMasterDefinitionAdapter(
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
        GoalMasterDefinition val = (GoalMasterDefinition) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        // Fields are written in the order of the checks below, id first and actions last. read
        // does not rely on that order, since it matches by index.
        writer.beginObject();
        if ((Object) val != val.id) {
            fieldNameWriter.writeName(writer, 151);
            writer.value(val.id);
        }
        if ((Object) val != val.title) {
            fieldNameWriter.writeName(writer, 113);
            writer.value(val.title);
        }
        if ((Object) val != val.code) {
            fieldNameWriter.writeName(writer, 30);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, val.code).write(writer, val.code);
        }
        if ((Object) val != val.codeTerm) {
            fieldNameWriter.writeName(writer, 9);
            writer.value(val.codeTerm);
        }
        if ((Object) val != val.reason) {
            fieldNameWriter.writeName(writer, 219);
            writer.value(val.reason);
        }
        if ((Object) val != val.organisationId) {
            fieldNameWriter.writeName(writer, 57);
            // The three integer ids, organisationId, serviceId and teamId, are resolved the same
            // way and differ only by index: 57, 163 and 176.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.organisationId).write(writer, val.organisationId);
        }
        if ((Object) val != val.serviceId) {
            fieldNameWriter.writeName(writer, 163);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.serviceId).write(writer, val.serviceId);
        }
        if ((Object) val != val.teamId) {
            fieldNameWriter.writeName(writer, 176);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.teamId).write(writer, val.teamId);
        }
        if ((Object) val != val.status) {
            fieldNameWriter.writeName(writer, 22);
            writer.value(val.status);
        }
        if ((Object) val != val.version) {
            fieldNameWriter.writeName(writer, 76);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.version).write(writer, val.version);
        }
        if ((Object) val != val.targets) {
            fieldNameWriter.writeName(writer, 175);
            // A new token per call is enough. TypeToken equality is by captured type, so Gson's
            // adapter cache still recognises List<MasterTarget>.
            RuntimeTypeAdapters.resolveAdapterForToken(gson, new MasterTargetListTypeToken(),
                    val.targets).write(writer, val.targets);
        }
        if ((Object) val != val.actions) {
            fieldNameWriter.writeName(writer, 139);
            RuntimeTypeAdapters.resolveAdapterForToken(gson, new MasterActionListTypeToken(),
                    val.actions).write(writer, val.actions);
        }
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A JSON null yields null. skipValue on a null token reads just that token.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        GoalMasterDefinition _res = new GoalMasterDefinition();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.fieldIndexReader;
        reader.beginObject();
        while (reader.hasNext()) {
            // readIndex consumes the property name and leaves the reader at its value, which is
            // why the peek below sees the value's token.
            int index = fieldIndexReader.readIndex(reader);
            boolean skipField = false;
            if (reader.peek() == JsonToken.NULL) {
                skipField = true;
            }
            switch (index) {
                case 9:
                    if (skipField) {
                        reader.nextNull();
                        _res.codeTerm = null;
                    } else {
                        // codeTerm, like the other string fields here, stores a boolean as its
                        // text and takes numbers as text through nextString, so 12.5 gives "12.5".
                        _res.codeTerm = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 22:
                    if (skipField) {
                        reader.nextNull();
                        _res.status = null;
                    } else {
                        _res.status = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 30:
                    if (skipField) {
                        reader.nextNull();
                        _res.code = null;
                    } else {
                        // A code of 123456789012 fits in a Long and is kept exactly. A value
                        // outside the long range, or a fraction like 1.5, throws
                        // JsonSyntaxException.
                        _res.code = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    break;
                case 57:
                    if (skipField) {
                        reader.nextNull();
                        _res.organisationId = null;
                    } else {
                        _res.organisationId = (Integer) gson.getAdapter(Integer.class).read(reader);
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
                case 113:
                    if (skipField) {
                        reader.nextNull();
                        _res.title = null;
                    } else {
                        _res.title = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 139:
                    if (skipField) {
                        reader.nextNull();
                        _res.actions = null;
                    } else {
                        // The actions array becomes a List whose elements are read by Gson's
                        // adapter for MasterAction. An empty array gives an empty list, not null.
                        _res.actions = (List) gson.getAdapter(new MasterActionListTypeToken()).read(reader);
                    }
                    break;
                case 151:
                    if (skipField) {
                        reader.nextNull();
                        _res.id = null;
                    } else {
                        _res.id = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 163:
                    if (skipField) {
                        reader.nextNull();
                        _res.serviceId = null;
                    } else {
                        // A serviceId above Integer.MAX_VALUE, such as 3000000000, fails in Gson's
                        // Integer adapter rather than wrapping around.
                        _res.serviceId = (Integer) gson.getAdapter(Integer.class).read(reader);
                    }
                    break;
                case 175:
                    if (skipField) {
                        reader.nextNull();
                        _res.targets = null;
                    } else {
                        // targets is parsed like actions, but with MasterTarget as the element
                        // type taken from MasterTargetListTypeToken.
                        _res.targets = (List) gson.getAdapter(new MasterTargetListTypeToken()).read(reader);
                    }
                    break;
                case 176:
                    if (skipField) {
                        reader.nextNull();
                        _res.teamId = null;
                    } else {
                        _res.teamId = (Integer) gson.getAdapter(Integer.class).read(reader);
                    }
                    break;
                case 219:
                    if (skipField) {
                        reader.nextNull();
                        _res.reason = null;
                    } else {
                        _res.reason = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                default:
                    // An index with no case here, for example 166, which the goal resources
                    // adapter uses, is skipped whole along with its nested content.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // The instance is returned even when no property matched, so an empty JSON object yields a
        // definition with constructor defaults.
        return _res;
    }
}
