/*
 * Serializes and parses a care-plan master definition detail: a flat object of string fields mixed
 * with numeric, boolean, nested-object and list fields. write emits each field under an integer
 * index passed to FieldNameWriter and hands non-string values to adapters from
 * RuntimeTypeAdapters. read walks the object, turns each name into an index with FieldIndexReader
 * and dispatches on it. Both directions use the same index per field, for example 151 for id and
 * 219 for reason, so changing one side alone breaks round trips.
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

/**
 * Holds no per-object state. The three collaborators are set once in the constructor, so one
 * instance can serve repeated write and read calls.
 */
public final class CarePlanMasterDefinitionDetailAdapter extends TypeAdapter implements GeneratedAdapter {
    /**
     * Source of the adapters for ResponsibleTeam, ResponsibleService, NamedClinician, Long,
     * Integer, Boolean and both list types.
     */
    private Gson gson;
    private FieldIndexReader fieldIndexReader;
    /**
     * Maps a field index to the property name when writing. The indices used here must match what
     * FieldIndexReader returns for the same names.
     */
    private FieldNameWriter fieldNameWriter;

    public CarePlanMasterDefinitionDetailAdapter(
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
        // The cast throws ClassCastException if this adapter is handed any other type, so it must
        // be registered only for CarePlanMasterDefinitionDetail.
        CarePlanMasterDefinitionDetail val = (CarePlanMasterDefinitionDetail) value;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.fieldNameWriter;
        writer.beginObject();
        if ((Object) val != val.id) {
            fieldNameWriter.writeName(writer, 151);
            writer.value(val.id);
        }
        if ((Object) val != val.reason) {
            fieldNameWriter.writeName(writer, 219);
            writer.value(val.reason);
        }
        if ((Object) val != val.name) {
            fieldNameWriter.writeName(writer, 72);
            writer.value(val.name);
        }
        if ((Object) val != val.code) {
            fieldNameWriter.writeName(writer, 30);
            // code, version and the object and list fields go through RuntimeTypeAdapters, while
            // the string fields and isTeam are passed straight to writer.value.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, val.code).write(writer, val.code);
        }
        if ((Object) val != val.codeTerm) {
            fieldNameWriter.writeName(writer, 9);
            writer.value(val.codeTerm);
        }
        if ((Object) val != val.responsibleService) {
            fieldNameWriter.writeName(writer, 51);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, ResponsibleService.class,
                    val.responsibleService).write(writer, val.responsibleService);
        }
        if ((Object) val != val.isTeam) {
            fieldNameWriter.writeName(writer, 214);
            writer.value(val.isTeam);
        }
        if ((Object) val != val.responsibleTeam) {
            fieldNameWriter.writeName(writer, 1);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, ResponsibleTeam.class,
                    val.responsibleTeam).write(writer, val.responsibleTeam);
        }
        if ((Object) val != val.namedClinician) {
            fieldNameWriter.writeName(writer, 80);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, NamedClinician.class,
                    val.namedClinician).write(writer, val.namedClinician);
        }
        if ((Object) val != val.namedPerson) {
            fieldNameWriter.writeName(writer, 181);
            writer.value(val.namedPerson);
        }
        if ((Object) val != val.contributingServices) {
            fieldNameWriter.writeName(writer, 78);
            // A fresh token is built on each call. TypeToken compares by its captured type, so it
            // still matches Gson's cached adapter for List<ContributingService>.
            RuntimeTypeAdapters.resolveAdapterForToken(gson, new ContributingServiceListTypeToken(),
                    val.contributingServices).write(writer, val.contributingServices);
        }
        if ((Object) val != val.resourceNotes) {
            fieldNameWriter.writeName(writer, 25);
            writer.value(val.resourceNotes);
        }
        if ((Object) val != val.version) {
            fieldNameWriter.writeName(writer, 76);
            RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class,
                    val.version).write(writer, val.version);
        }
        if ((Object) val != val.status) {
            fieldNameWriter.writeName(writer, 22);
            writer.value(val.status);
        }
        if ((Object) val != val.dependentGoalIdentifiers) {
            fieldNameWriter.writeName(writer, 109);
            RuntimeTypeAdapters.resolveAdapterForToken(gson, new DependentGoalIdentifierListTypeToken(),
                    val.dependentGoalIdentifiers).write(writer, val.dependentGoalIdentifiers);
        }
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        // A top-level JSON null consumes the token and returns null rather than a detail with
        // every field unset.
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return null;
        }
        CarePlanMasterDefinitionDetail _res = new CarePlanMasterDefinitionDetail();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.fieldIndexReader;
        reader.beginObject();
        // Properties may arrive in any order, because each one is matched by its index and not by
        // its position.
        while (reader.hasNext()) {
            int index = fieldIndexReader.readIndex(reader);
            boolean skipField = false;
            // The null check runs once per property, before the switch, so each known case can
            // consume the null with nextNull and reset its field to null.
            if (reader.peek() == JsonToken.NULL) {
                skipField = true;
            }
            switch (index) {
                case 1:
                    if (skipField) {
                        reader.nextNull();
                        _res.responsibleTeam = null;
                    } else {
                        _res.responsibleTeam = (ResponsibleTeam) gson.getAdapter(
                                ResponsibleTeam.class).read(reader);
                    }
                    break;
                case 9:
                    if (skipField) {
                        reader.nextNull();
                        _res.codeTerm = null;
                    } else {
                        // String fields also accept a JSON boolean, stored as its text, so true
                        // becomes "true". nextString returns numbers as text, so 42 is stored as
                        // "42". An object or array value throws IllegalStateException.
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
                case 25:
                    if (skipField) {
                        reader.nextNull();
                        _res.resourceNotes = null;
                    } else {
                        _res.resourceNotes = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 30:
                    if (skipField) {
                        reader.nextNull();
                        _res.code = null;
                    } else {
                        // Gson's Long adapter accepts a quoted number such as "30" as well as 30,
                        // and rejects 3.5 with JsonSyntaxException.
                        _res.code = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    break;
                case 51:
                    if (skipField) {
                        reader.nextNull();
                        _res.responsibleService = null;
                    } else {
                        _res.responsibleService = (ResponsibleService) gson.getAdapter(
                                ResponsibleService.class).read(reader);
                    }
                    break;
                case 72:
                    if (skipField) {
                        reader.nextNull();
                        _res.name = null;
                    } else {
                        _res.name = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 76:
                    if (skipField) {
                        reader.nextNull();
                        _res.version = null;
                    } else {
                        // version uses Gson's Integer adapter, which rejects 2.5 and any value
                        // outside the int range with JsonSyntaxException.
                        _res.version = (Integer) gson.getAdapter(Integer.class).read(reader);
                    }
                    break;
                case 78:
                    if (skipField) {
                        reader.nextNull();
                        _res.contributingServices = null;
                    } else {
                        // The element type comes from the token, so each element is parsed by the
                        // adapter Gson holds for ContributingService. An empty array gives an
                        // empty list, not null.
                        _res.contributingServices = (List) gson.getAdapter(
                                new ContributingServiceListTypeToken()).read(reader);
                    }
                    break;
                case 80:
                    if (skipField) {
                        reader.nextNull();
                        _res.namedClinician = null;
                    } else {
                        _res.namedClinician = (NamedClinician) gson.getAdapter(
                                NamedClinician.class).read(reader);
                    }
                    break;
                case 109:
                    if (skipField) {
                        reader.nextNull();
                        _res.dependentGoalIdentifiers = null;
                    } else {
                        _res.dependentGoalIdentifiers = (List) gson.getAdapter(
                                new DependentGoalIdentifierListTypeToken()).read(reader);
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
                case 181:
                    if (skipField) {
                        reader.nextNull();
                        _res.namedPerson = null;
                    } else {
                        _res.namedPerson = reader.peek() != JsonToken.BOOLEAN
                                ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                    }
                    break;
                case 214:
                    if (skipField) {
                        reader.nextNull();
                        _res.isTeam = null;
                    } else {
                        // Gson's Boolean adapter also takes a quoted value and parses it with
                        // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false. A
                        // number throws.
                        _res.isTeam = (Boolean) gson.getAdapter(Boolean.class).read(reader);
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
                    // Indices with no case, including those for properties this class does not
                    // have, are skipped with skipValue, which discards nested objects and arrays
                    // whole.
                    reader.skipValue();
                    break;
            }
        }
        // endObject needs the reader to be at the closing brace. The loop exits only once hasNext
        // is false, which is the point where that brace comes next.
        reader.endObject();
        // Properties absent from the JSON keep whatever the no-argument constructor gave them.
        return _res;
    }
}
