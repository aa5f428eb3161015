/*
 * Converts CarePlanTargets objects to and from JSON objects for Gson, naming each property by a
 * small integer instead of its text name. write emits the properties in a fixed order and hands
 * each integer to the FieldNameWriter to produce the key. read asks the FieldIndexReader to turn
 * each incoming key back into an integer and dispatches on it, so keys may arrive in any order.
 * Strings, booleans and nulls are handled directly, while numbers, lists and nested entities go to
 * adapters obtained from the shared Gson instance. The writer's and reader's integer tables must
 * agree for a round trip to restore the same fields.
 */
package com.beltalia.emismobile.entities;

import com.beltalia.emismobile.entities.careplan.MeasuredCoded;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Raw TypeAdapter, so write accepts any Object and checks its type only through the cast; the
 * adapter holds just the three collaborators set in the constructor, and none of them is
 * reassigned afterwards.
 */
public final class CarePlanTargetsAdapter extends TypeAdapter implements GeneratedAdapter
{

    /**
     * Supplies the adapters for the Long, Double, list, MeasuredCoded and CarePlanEndEntity values
     * in both directions, and for the Boolean value on read.
     */
    private Gson gson;

    /**
     * Turns each key read from the stream into the integer that read switches on; an integer with
     * no matching case makes the value be skipped.
     */
    private FieldIndexReader fieldReader;

    /**
     * Writes the JSON key for a field integer; the integers passed to it here are the ones read
     * expects back from fieldReader, for example 134 for id.
     */
    private FieldNameWriter fieldWriter;

    /**
     * The collaborators are stored unchecked: a null FieldNameWriter only surfaces as a
     * NullPointerException on the first write of a non-null object, and a null FieldIndexReader on
     * the first read of a non-null value.
     */
    public CarePlanTargetsAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter)
    {
        this.gson = gson;
        fieldReader = fieldIndexReader;
        fieldWriter = fieldNameWriter;
    }

    /**
     * Emits one JSON object per CarePlanTargets, or a JSON null for a null reference. Each
     * property is a writeName call followed by exactly one value call, and dropping either half
     * would break the name/value pairing the JsonWriter enforces.
     */
    @Override
    public final void write(JsonWriter writer, Object obj) throws IOException
    {
        // An argument that is not a CarePlanTargets throws ClassCastException here; null passes
        // the cast and is handled next.
        CarePlanTargets carePlanTargets = (CarePlanTargets) obj;
        // Null becomes a JSON null with no object opened, which read turns back into a null
        // result.
        if (null == carePlanTargets)
        {
            writer.nullValue();
            return;
        }
        // Local copies are used for the rest of the call; because the fields are never reassigned
        // after construction, they refer to the same objects.
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = fieldWriter;
        writer.beginObject();
        // Each check compares the object with one of its own fields, so it always passes.
        if ((Object) carePlanTargets != carePlanTargets.id)
        {
            // Index 134 is the key for id, and read assigns case 134 to the same field. Changing a
            // number here without changing the matching case would send the value to skipValue or
            // to the wrong field on the way back.
            fieldNameWriter.writeName(writer, 134);
            // JsonWriter.value(String) writes a JSON null when the field is null, so a null id
            // still produces its key unless the writer itself is set to drop null members.
            writer.value((carePlanTargets.id));
        }
        if ((Object) carePlanTargets != carePlanTargets.status)
        {
            fieldNameWriter.writeName(writer, 152);
            writer.value((carePlanTargets.status));
        }
        if ((Object) carePlanTargets != carePlanTargets.title)
        {
            fieldNameWriter.writeName(writer, 100);
            writer.value((carePlanTargets.title));
        }
        if ((Object) carePlanTargets != carePlanTargets.reason)
        {
            fieldNameWriter.writeName(writer, 2);
            writer.value((carePlanTargets.reason));
        }
        if ((Object) carePlanTargets != carePlanTargets.code)
        {
            fieldNameWriter.writeName(writer, 211);
            Class class_Long = Long.class;
            Long value = carePlanTargets.code;
            // Long fields go through the adapter that resolveAdapterForClass picks from the
            // declared class and the current value, null included, rather than through
            // writer.value; read decodes them with gson.getAdapter(Long.class).
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Long, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.term)
        {
            fieldNameWriter.writeName(writer, 50);
            writer.value((carePlanTargets.term));
        }
        if ((Object) carePlanTargets != carePlanTargets.numeric)
        {
            fieldNameWriter.writeName(writer, 91);
            // numeric is written straight through JsonWriter.value, while read decodes it with
            // Gson's Boolean adapter.
            writer.value(carePlanTargets.numeric);
        }
        if ((Object) carePlanTargets != carePlanTargets.dateCreated)
        {
            fieldNameWriter.writeName(writer, 222);
            writer.value((carePlanTargets.dateCreated));
        }
        if ((Object) carePlanTargets != carePlanTargets.addedByUserInRoleId)
        {
            fieldNameWriter.writeName(writer, 177);
            Class class_Long = Long.class;
            Long value = carePlanTargets.addedByUserInRoleId;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Long, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.addedByUserDisplayedName)
        {
            fieldNameWriter.writeName(writer, 149);
            writer.value((carePlanTargets.addedByUserDisplayedName));
        }
        if ((Object) carePlanTargets != carePlanTargets.serviceId)
        {
            fieldNameWriter.writeName(writer, 108);
            Class class_Long = Long.class;
            Long value = carePlanTargets.serviceId;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Long, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.serviceName)
        {
            fieldNameWriter.writeName(writer, 233);
            writer.value((carePlanTargets.serviceName));
        }
        if ((Object) carePlanTargets != carePlanTargets.organisationId)
        {
            fieldNameWriter.writeName(writer, 4);
            Class class_Long = Long.class;
            Long value = carePlanTargets.organisationId;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Long, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.organisationName)
        {
            fieldNameWriter.writeName(writer, 59);
            writer.value((carePlanTargets.organisationName));
        }
        if ((Object) carePlanTargets != carePlanTargets.teamId)
        {
            fieldNameWriter.writeName(writer, 238);
            Class class_Long = Long.class;
            Long value = carePlanTargets.teamId;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Long, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.teamName)
        {
            // Zero is an ordinary key number here: read matches it in case 0 and assigns teamName,
            // so it is not reserved as a sentinel.
            fieldNameWriter.writeName(writer, 0);
            writer.value((carePlanTargets.teamName));
        }

        if ((Object) carePlanTargets != carePlanTargets.endDate)
        {
            fieldNameWriter.writeName(writer, 122);
            // Dates stay strings in both directions; nothing is parsed or formatted here, so the
            // text written is the text read stored.
            writer.value((carePlanTargets.endDate));
        }
        if ((Object) carePlanTargets != carePlanTargets.endedOutcomeDescription)
        {
            fieldNameWriter.writeName(writer, 106);
            writer.value((carePlanTargets.endedOutcomeDescription));
        }
        if ((Object) carePlanTargets != carePlanTargets.endedOtherOutcome)
        {
            fieldNameWriter.writeName(writer, 130);
            writer.value((carePlanTargets.endedOtherOutcome));
        }
        if ((Object) carePlanTargets != carePlanTargets.endedReasonDescription)
        {
            fieldNameWriter.writeName(writer, 132);
            writer.value((carePlanTargets.endedReasonDescription));
        }
        if ((Object) carePlanTargets != carePlanTargets.endedOtherReason)
        {
            fieldNameWriter.writeName(writer, 53);
            writer.value((carePlanTargets.endedOtherReason));
        }
        if ((Object) carePlanTargets != carePlanTargets.endedNotes)
        {
            fieldNameWriter.writeName(writer, 61);
            writer.value((carePlanTargets.endedNotes));
        }
        if ((Object) carePlanTargets != carePlanTargets.measuredValue)
        {
            fieldNameWriter.writeName(writer, 41);
            Class class_Double = Double.class;
            Double value = carePlanTargets.measuredValue;
            // Both measured values share the Double path; read restores them with
            // gson.getAdapter(Double.class) in cases 41 and 120.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Double, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.measuredValue2)
        {
            fieldNameWriter.writeName(writer, 120);
            Class class_Double = Double.class;
            Double value = carePlanTargets.measuredValue2;
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_Double, value).write(writer, value);
        }
        if ((Object) carePlanTargets != carePlanTargets.units)
        {
            fieldNameWriter.writeName(writer, 216);
            writer.value((carePlanTargets.units));
        }
        if ((Object) carePlanTargets != carePlanTargets.measuredValueTargetDate)
        {
            fieldNameWriter.writeName(writer, 12);
            writer.value((carePlanTargets.measuredValueTargetDate));
        }
        if ((Object) carePlanTargets != carePlanTargets.targetReviewNotes)
        {
            fieldNameWriter.writeName(writer, 137);
            com.beltalia.emismobile.entities.CarePlanReviewNotesListTypeToken _tmp = new com.beltalia.emismobile.entities.CarePlanReviewNotesListTypeToken();
            List targetReviewNotes = carePlanTargets.targetReviewNotes;
            // The element type of the list comes from the token class. read uses the same
            // CarePlanReviewNotesListTypeToken at index 137, so the element type is identical in
            // both directions.
            RuntimeTypeAdapters.resolveAdapterForToken(gson, _tmp, targetReviewNotes).write(writer, targetReviewNotes);
        }
        if ((Object) carePlanTargets != carePlanTargets.linkedDocuments)
        {
            fieldNameWriter.writeName(writer, 32);
            CarePlanLinkedDocumentListTypeToken _tmp = new CarePlanLinkedDocumentListTypeToken();
            List linkedDocuments = carePlanTargets.linkedDocuments;
            // Same pairing as the review notes: read uses CarePlanLinkedDocumentListTypeToken at
            // index 32.
            RuntimeTypeAdapters.resolveAdapterForToken(gson, _tmp, linkedDocuments).write(writer, linkedDocuments);
        }

        if ((Object) carePlanTargets != carePlanTargets.endedTargetEntity)
        {
            fieldNameWriter.writeName(writer, 110);
            Class class_CarePlanEndEntity = com.beltalia.emismobile.entities.CarePlanEndEntity.class;
            CarePlanEndEntity endedTargetEntity = carePlanTargets.endedTargetEntity;
            // The nested end-of-target data is delegated whole to the adapter resolved for
            // CarePlanEndEntity; read mirrors this at index 110.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_CarePlanEndEntity, endedTargetEntity).write(writer, endedTargetEntity);
        }

        if ((Object) carePlanTargets != carePlanTargets.addedByUserInRoleGuid)
        {
            fieldNameWriter.writeName(writer, 159);
            // The Guid fields are plain strings written separately from their numeric Id fields;
            // nothing here checks that a Guid and its Id agree.
            writer.value((carePlanTargets.addedByUserInRoleGuid));
        }
        if ((Object) carePlanTargets != carePlanTargets.organisationGuid)
        {
            fieldNameWriter.writeName(writer, 60);
            writer.value((carePlanTargets.organisationGuid));
        }
        if ((Object) carePlanTargets != carePlanTargets.serviceGuid)
        {
            fieldNameWriter.writeName(writer, 224);
            writer.value((carePlanTargets.serviceGuid));
        }
        if ((Object) carePlanTargets != carePlanTargets.teamGuid)
        {
            fieldNameWriter.writeName(writer, 5);
            writer.value((carePlanTargets.teamGuid));
        }

        if ((Object) carePlanTargets != carePlanTargets.measuredCoded)
        {
            fieldNameWriter.writeName(writer, 183);
            Class class_MeasuredCoded = MeasuredCoded.class;
            MeasuredCoded measuredCoded = carePlanTargets.measuredCoded;
            // MeasuredCoded comes from the careplan subpackage, unlike the other nested types;
            // read decodes it at index 183 with the adapter for the same class.
            RuntimeTypeAdapters.resolveAdapterForClass(gson, class_MeasuredCoded, measuredCoded).write(writer, measuredCoded);
        }

        if ((Object) carePlanTargets != carePlanTargets.action)
        {
            fieldNameWriter.writeName(writer, 133);
            // action is the last property in the output, but read does not depend on that
            // position.
            writer.value((carePlanTargets.action));
        }
        // Closes the object opened before the first property; every branch above has finished its
        // value by this point.
        writer.endObject();
    }

    /**
     * Builds a CarePlanTargets from the next JSON value, which must be null or an object. A key
     * seen twice overwrites the earlier value, and a field whose key is absent keeps whatever the
     * no-arg constructor gave it.
     */
    @Override
    public final Object read(JsonReader reader) throws IOException
    {
        // skipValue consumes the null token so the caller's stream moves past it; returning
        // without consuming it would leave the reader positioned on the null.
        if (reader.peek() == JsonToken.NULL)
        {
            reader.skipValue();
            return null;
        }
        // A new instance is used for each call, so nothing from an earlier read carries over.
        CarePlanTargets carePlanTargets = new CarePlanTargets();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = fieldReader;
        // Any other value, such as an array or a bare string, makes beginObject throw
        // IllegalStateException.
        reader.beginObject();
        while (reader.hasNext())
        {
            // readIndex consumes the key and returns its integer, leaving the reader on the value.
            // Every branch of the switch must then consume exactly that one value.
            int fieldIndex = fieldIndexReader.readIndex(reader);
            // Peeked once before dispatch; each case uses it to choose between decoding the value
            // and storing null through nextNull.
            boolean notNull = reader.peek() != JsonToken.NULL;
            // String fields also accept a boolean token, stored as its text.
            switch (fieldIndex)
            {
                // Worked example for every string case: a string token is kept as it is, a number
                // token such as 42 becomes "42" through nextString, and the boolean token true
                // becomes "true". An object or array token here makes nextString throw
                // IllegalStateException.
                case 0:
                    if (notNull)
                    {
                        carePlanTargets.teamName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.teamName = null;
                        reader.nextNull();
                    }
                    break;
                case 2:
                    if (notNull)
                    {
                        carePlanTargets.reason = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.reason = null;
                        reader.nextNull();
                    }
                    break;
                case 4:
                    if (notNull)
                    {
                        // Long decoding and its error handling are left to Gson's Long adapter; a
                        // value it cannot parse raises that adapter's exception out of read.
                        carePlanTargets.organisationId = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.organisationId = null;
                        reader.nextNull();
                    }
                    break;
                case 5:
                    if (notNull)
                    {
                        carePlanTargets.teamGuid = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.teamGuid = null;
                        reader.nextNull();
                    }
                    break;
                case 12:
                    if (notNull)
                    {
                        carePlanTargets.measuredValueTargetDate = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.measuredValueTargetDate = null;
                        reader.nextNull();
                    }
                    break;
                case 32:
                    if (notNull)
                    {
                        // A new token instance is passed to gson.getAdapter on each list read,
                        // which gives the list adapter the element type named by the token class.
                        carePlanTargets.linkedDocuments = (List) gson.getAdapter(new CarePlanLinkedDocumentListTypeToken()).read(reader);
                    }
                    else
                    {
                        carePlanTargets.linkedDocuments = null;
                        reader.nextNull();
                    }
                    break;
                case 41:
                    if (notNull)
                    {
                        carePlanTargets.measuredValue = (Double) gson.getAdapter(Double.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.measuredValue = null;
                        reader.nextNull();
                    }
                    break;
                case 50:
                    if (notNull)
                    {
                        carePlanTargets.term = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.term = null;
                        reader.nextNull();
                    }
                    break;
                case 53:
                    if (notNull)
                    {
                        carePlanTargets.endedOtherReason = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endedOtherReason = null;
                        reader.nextNull();
                    }
                    break;
                case 59:
                    if (notNull)
                    {
                        carePlanTargets.organisationName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.organisationName = null;
                        reader.nextNull();
                    }
                    break;
                case 60:
                    if (notNull)
                    {
                        carePlanTargets.organisationGuid = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.organisationGuid = null;
                        reader.nextNull();
                    }
                    break;
                case 61:
                    if (notNull)
                    {
                        carePlanTargets.endedNotes = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endedNotes = null;
                        reader.nextNull();
                    }
                    break;
                case 91:
                    if (notNull)
                    {
                        // numeric is read through Gson's Boolean adapter rather than nextBoolean,
                        // so the tokens it accepts are whatever that adapter allows.
                        carePlanTargets.numeric = (Boolean) gson.getAdapter(Boolean.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.numeric = null;
                        reader.nextNull();
                    }
                    break;
                case 100:
                    if (notNull)
                    {
                        carePlanTargets.title = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.title = null;
                        reader.nextNull();
                    }
                    break;
                case 106:
                    if (notNull)
                    {
                        carePlanTargets.endedOutcomeDescription = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endedOutcomeDescription = null;
                        reader.nextNull();
                    }
                    break;
                case 108:
                    if (notNull)
                    {
                        carePlanTargets.serviceId = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.serviceId = null;
                        reader.nextNull();
                    }
                    break;
                case 110:
                    if (notNull)
                    {
                        // The nested object goes to the CarePlanEndEntity adapter, which has to
                        // consume it completely so the loop resumes at the next key.
                        carePlanTargets.endedTargetEntity = (CarePlanEndEntity) gson.getAdapter(CarePlanEndEntity.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.endedTargetEntity = null;
                        reader.nextNull();
                    }
                    break;
                case 120:
                    if (notNull)
                    {
                        carePlanTargets.measuredValue2 = (Double) gson.getAdapter(Double.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.measuredValue2 = null;
                        reader.nextNull();
                    }
                    break;
                case 122:
                    if (notNull)
                    {
                        carePlanTargets.endDate = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endDate = null;
                        reader.nextNull();
                    }
                    break;
                case 130:
                    if (notNull)
                    {
                        carePlanTargets.endedOtherOutcome = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endedOtherOutcome = null;
                        reader.nextNull();
                    }
                    break;
                case 132:
                    if (notNull)
                    {
                        carePlanTargets.endedReasonDescription = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.endedReasonDescription = null;
                        reader.nextNull();
                    }
                    break;
                case 133:
                    if (notNull)
                    {
                        carePlanTargets.action = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.action = null;
                        reader.nextNull();
                    }
                    break;
                case 134:
                    if (notNull)
                    {
                        carePlanTargets.id = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.id = null;
                        reader.nextNull();
                    }
                    break;
                case 137:
                    if (notNull)
                    {
                        // The raw List cast performs no check on the elements; their type is
                        // whatever the adapter for CarePlanReviewNotesListTypeToken produced.
                        carePlanTargets.targetReviewNotes = (List) gson.getAdapter(new CarePlanReviewNotesListTypeToken()).read(reader);
                    }
                    else
                    {
                        carePlanTargets.targetReviewNotes = null;
                        reader.nextNull();
                    }
                    break;
                case 149:
                    if (notNull)
                    {
                        carePlanTargets.addedByUserDisplayedName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.addedByUserDisplayedName = null;
                        reader.nextNull();
                    }
                    break;
                case 152:
                    if (notNull)
                    {
                        carePlanTargets.status = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.status = null;
                        reader.nextNull();
                    }
                    break;
                case 159:
                    if (notNull)
                    {
                        carePlanTargets.addedByUserInRoleGuid = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.addedByUserInRoleGuid = null;
                        reader.nextNull();
                    }
                    break;
                case 177:
                    if (notNull)
                    {
                        carePlanTargets.addedByUserInRoleId = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.addedByUserInRoleId = null;
                        reader.nextNull();
                    }
                    break;
                case 183:
                    if (notNull)
                    {
                        carePlanTargets.measuredCoded = (MeasuredCoded) gson.getAdapter(MeasuredCoded.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.measuredCoded = null;
                        reader.nextNull();
                    }
                    break;
                case 211:
                    if (notNull)
                    {
                        carePlanTargets.code = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.code = null;
                        reader.nextNull();
                    }
                    break;
                case 216:
                    if (notNull)
                    {
                        carePlanTargets.units = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.units = null;
                        reader.nextNull();
                    }
                    break;
                case 222:
                    if (notNull)
                    {
                        carePlanTargets.dateCreated = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.dateCreated = null;
                        reader.nextNull();
                    }
                    break;
                case 224:
                    if (notNull)
                    {
                        carePlanTargets.serviceGuid = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.serviceGuid = null;
                        reader.nextNull();
                    }
                    break;
                case 233:
                    if (notNull)
                    {
                        carePlanTargets.serviceName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                                : Boolean.toString(reader.nextBoolean());
                    }
                    else
                    {
                        carePlanTargets.serviceName = null;
                        reader.nextNull();
                    }
                    break;
                case 238:
                    if (notNull)
                    {
                        carePlanTargets.teamId = (Long) gson.getAdapter(Long.class).read(reader);
                    }
                    else
                    {
                        carePlanTargets.teamId = null;
                        reader.nextNull();
                    }
                    break;
                // Integers with no case, for example 1 or 3, are dropped. skipValue discards the
                // whole value, nested objects and arrays included, so the loop stays aligned on
                // the next key.
                default:
                    reader.skipValue();
                    break;
            }
        }
        // hasNext returned false, so the next token is the closing brace that endObject consumes.
        reader.endObject();
        return carePlanTargets;
    }

}
