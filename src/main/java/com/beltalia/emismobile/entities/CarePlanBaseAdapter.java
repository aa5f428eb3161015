/*
 * Converts CarePlanBase objects to and from JSON for Gson, keying each property by an integer
 * index rather than by a name written in this class. write walks the fields in one sequence. It
 * sends text and the consent flags straight to JsonWriter.value, and hands Long, nested and list
 * values to adapters obtained through the shared Gson. read loops over incoming names, switches on
 * the index each one resolves to, and fills a fresh CarePlanBase. For a property to round-trip,
 * its index number and the kind of adapter or value call used for it must agree in the two
 * methods.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;
import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson adapter whose read and write both work on CarePlanBase. write emits properties in one fixed
 * order, each under an integer index. read accepts those indices in any order and builds a new
 * CarePlanBase from them.
 */
public final class CarePlanBaseAdapter extends TypeAdapter implements GeneratedAdapter
{
    /**
     * Assigned only in the constructor and never reassigned anywhere in this class, so nothing the
     * adapter holds changes from one write or read call to the next.
     */
    private com.google.gson.Gson gson;
    private FieldIndexReader fieldIndexResolver;
    private FieldNameWriter fieldNameWriter;

    /**
     * gson supplies adapters for nested, list and boxed values. fieldIndexResolver is used only by
     * read and fieldNameWriter only by write, so an instance that only writes still needs a gson
     * and a fieldNameWriter.
     */
    public CarePlanBaseAdapter(com.google.gson.Gson gson, FieldIndexReader fieldIndexResolver, FieldNameWriter fieldNameWriter)
    {
        // The arguments are stored without any checks. A null fieldNameWriter, for instance, first
        // shows up as a NullPointerException at the first writeName call in write, not here.
        this.gson = gson;
        this.fieldIndexResolver = fieldIndexResolver;
        this.fieldNameWriter = fieldNameWriter;
    }

    /**
     * value must be a CarePlanBase, or the cast below throws ClassCastException. A null value is
     * handed to writer.nullValue() alone, and the method returns without writing any property.
     */
    @Override
    public final void write(com.google.gson.stream.JsonWriter writer, Object value) throws IOException
    {
        if(value == null) {
            writer.nullValue();
            return;
        }
        // From here on impl is known to be non-null, so none of the field reads below can throw
        // NullPointerException on impl itself.
        final CarePlanBase impl = (CarePlanBase) value;
        Object propertyValue;
        // Both fields are copied into locals once per call, and every property branch below uses
        // these copies rather than reading the fields again.
        final com.google.gson.Gson gson = this.gson;
        final FieldNameWriter fieldNameWriter = this.fieldNameWriter; 
        // Opens the object that endObject closes at the end of the method. If any adapter or
        // writer call in between throws, the method leaves with the object still open, and nothing
        // here closes it.
        writer.beginObject();
        
        // The guard compares impl with the field by reference, so it is false only when the field
        // holds impl itself, which a String field cannot. The branch therefore runs on every call,
        // null guid included, and JsonWriter.value(String) writes a JSON null when the field is
        // null.
        if((Object) impl != impl.guid) {
            fieldNameWriter.writeName(writer, 134);
            writer.value(impl.guid);
        }
        if((Object) impl != impl.status) {
            fieldNameWriter.writeName(writer, 152);
            writer.value(impl.status);
        }
        if((Object) impl != impl.name) {
            fieldNameWriter.writeName(writer, 92);
            writer.value(impl.name);
        }
        // Long properties are passed with their current value to
        // RuntimeTypeAdapters.resolveAdapterForClass rather than to writer.b. read takes them back
        // through gson.getAdapter(Long.class), so both sides work through Long. The same holds for
        // createdByUserInRoleId, code, responsiblePersonId, responsibleTeamId and statusid.
        if((Object) impl != impl.patientId) {
            fieldNameWriter.writeName(writer, 66);
            // Long.class fixes the declared type passed to RuntimeTypeAdapters. propertyValue is a
            // single local reused by every adapter-written property, and each branch assigns it
            // right before use, so no value from an earlier property carries into a later one.
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.patientId;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.organisationIds) {
            fieldNameWriter.writeName(writer, 4);
            // organisationIds goes out through writer.value and comes back through the text rule
            // of case 4 in read, so it travels as one JSON string or null, never as an array.
            writer.value(impl.organisationIds);
        }
        if((Object) impl != impl.reason) {
            fieldNameWriter.writeName(writer, 2);
            writer.value(impl.reason);
        }
        if((Object) impl != impl.dateCreated) {
            fieldNameWriter.writeName(writer, 222);
            // dateCreated, like dateActivated, endDate, lastModified and reviewDate, is held as
            // text and written exactly as stored. No date format is applied or checked here or in
            // read.
            writer.value(impl.dateCreated);
        }
        if((Object) impl != impl.createdByUserInRoleDisplayName) {
            fieldNameWriter.writeName(writer, 164);
            writer.value(impl.createdByUserInRoleDisplayName);
        }
        if((Object) impl != impl.createdByUserInRoleId) {
            fieldNameWriter.writeName(writer, 36);
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.createdByUserInRoleId;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.updatedByUserDisplayName) {
            fieldNameWriter.writeName(writer, 128);
            writer.value(impl.updatedByUserDisplayName);
        }
        if((Object) impl != impl.updatedByUserInRoleId) {
            fieldNameWriter.writeName(writer, 170);
            writer.value(impl.updatedByUserInRoleId);
        }
        if((Object) impl != impl.dateActivated) {
            fieldNameWriter.writeName(writer, 62);
            writer.value(impl.dateActivated);
        }
        if((Object) impl != impl.endDate) {
            fieldNameWriter.writeName(writer, 122);
            writer.value(impl.endDate);
        }
        if((Object) impl != impl.lastModified) {
            fieldNameWriter.writeName(writer, 208);
            writer.value(impl.lastModified);
        }
        if((Object) impl != impl.reviewDate) {
            fieldNameWriter.writeName(writer, 223);
            writer.value(impl.reviewDate);
        }
        if((Object) impl != impl.code) {
            fieldNameWriter.writeName(writer, 211);
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.code;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.term) {
            fieldNameWriter.writeName(writer, 50);
            writer.value(impl.term);
        }
        // The two consent flags go through writer.value, and read reads them back with the Boolean
        // adapter. In read, a null for either flag sets the field to null rather than false.
        if((Object) impl != impl.patientHasCapacityToConsent) {
            fieldNameWriter.writeName(writer, 154);
            // writer.value(Boolean) writes true, false, or a JSON null when the field is null, so
            // an unset consent flag leaves as null rather than being turned into false.
            writer.value(impl.patientHasCapacityToConsent);
        }
        if((Object) impl != impl.patientAgrees) {
            fieldNameWriter.writeName(writer, 114);
            writer.value(impl.patientAgrees);
        }
        if((Object) impl != impl.consentNotes) {
            fieldNameWriter.writeName(writer, 77);
            writer.value(impl.consentNotes);
        }
        if((Object) impl != impl.responsibleServiceId) {
            // responsibleServiceId is text, while responsiblePersonId and responsibleTeamId
            // further down go through the Long adapter. Changing the type of any of these means
            // changing both its branch here and its case in read, or the values written will no
            // longer read back.
            fieldNameWriter.writeName(writer, 7);
            writer.value(impl.responsibleServiceId);
        }
        if((Object) impl != impl.responsibleServiceName) {
            fieldNameWriter.writeName(writer, 203);
            writer.value(impl.responsibleServiceName);
        }
        if((Object) impl != impl.responsiblePersonName) {
            fieldNameWriter.writeName(writer, 227);
            writer.value(impl.responsiblePersonName);
        }
        if((Object) impl != impl.namedClinicianName) {
            fieldNameWriter.writeName(writer, 23);
            writer.value(impl.namedClinicianName);
        }
        if((Object) impl != impl.namedClinicianUserInRoleId) {
            fieldNameWriter.writeName(writer, 188);
            // namedClinicianUserInRoleId goes out as text, like updatedByUserInRoleId, and case
            // 188 in read reads it back through the same text rule.
            writer.value(impl.namedClinicianUserInRoleId);
        }
        if((Object) impl != impl.namedPerson) {
            fieldNameWriter.writeName(writer, 81);
            writer.value(impl.namedPerson);
        }
        // Each list property pairs a fresh type token with its value here. read asks gson for an
        // adapter with a new instance of the same token class, so the element type on both sides
        // comes from one token class.
        if((Object) impl != impl.contributingServices) {
            fieldNameWriter.writeName(writer, 26);
            final CarePlanContributingServicesListTypeToken typeToken = new CarePlanContributingServicesListTypeToken();
            propertyValue = impl.contributingServices;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForToken(gson, typeToken, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.linkedProblems) {
            fieldNameWriter.writeName(writer, 35);
            final CarePlanLinkedProblemListTypeToken typeToken = new CarePlanLinkedProblemListTypeToken();
            propertyValue = impl.linkedProblems;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForToken(gson, typeToken, propertyValue);
            adapter.write(writer, propertyValue);
        }
        // Single nested objects, linkedEpisode and endedCarePlanEntity, are resolved by class, not
        // by token. read uses gson.getAdapter with the same class.
        if((Object) impl != impl.linkedEpisode) {
            fieldNameWriter.writeName(writer, 173);
            // CarePlanLinkedCareEpisode.class is the declared type given to RuntimeTypeAdapters.
            // The adapter writes the nested object inline, between this name and the name of the
            // next property.
            final Class<CarePlanLinkedCareEpisode> adapterType = CarePlanLinkedCareEpisode.class;
            propertyValue = impl.linkedEpisode;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.linkedDocuments) {
            fieldNameWriter.writeName(writer, 32);
            final CarePlanLinkedDocumentListTypeToken typeToken = new CarePlanLinkedDocumentListTypeToken();
            propertyValue = impl.linkedDocuments;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForToken(gson, typeToken, propertyValue);
            adapter.write(writer, propertyValue);
        }

        if((Object) impl != impl.professionalContacts) {
            fieldNameWriter.writeName(writer, 67);
            final CarePlanProfessionalContactListTypeToken typeToken = new CarePlanProfessionalContactListTypeToken();
            propertyValue = impl.professionalContacts;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForToken(gson, typeToken, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.resourceOrNotes) {
            fieldNameWriter.writeName(writer, 6);
            writer.value(impl.resourceOrNotes);
        }
        if((Object) impl != impl.carePlanMasterGuid) {
            fieldNameWriter.writeName(writer, 38);
            writer.value(impl.carePlanMasterGuid);
        }
        
        // Any List the goals field holds is accepted on the way out. Only read narrows goals to
        // ArrayList, so the narrowing happens after the round trip, not before it.
        if((Object) impl != impl.goals) {
            fieldNameWriter.writeName(writer, 21);
            final CarePlanGoalsListTypeToken typeToken = new CarePlanGoalsListTypeToken();
            propertyValue = impl.goals;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForToken(gson, typeToken, propertyValue);
            adapter.write(writer, propertyValue);
        }
        // The ended text properties are emitted whether set or not, like every guarded text field
        // here. A null one goes out as a JSON null value under its own index.
        if((Object) impl != impl.endedReasonDescription) {
            fieldNameWriter.writeName(writer, 132);
            writer.value(impl.endedReasonDescription);
        }
        if((Object) impl != impl.endedOutcomeDescription) {
            fieldNameWriter.writeName(writer, 106);
            writer.value(impl.endedOutcomeDescription);
        }
        if((Object) impl != impl.endedNotes) {
            fieldNameWriter.writeName(writer, 61);
            writer.value(impl.endedNotes);
        }
        if((Object) impl != impl.endedOtherOutcome) {
            fieldNameWriter.writeName(writer, 130);
            writer.value(impl.endedOtherOutcome);
        }
        if((Object) impl != impl.endedOtherReason) {
            fieldNameWriter.writeName(writer, 53);
            writer.value(impl.endedOtherReason);
        }
        // endedCarePlanEntity is written through the adapter for CarePlanEndEntity. How that
        // adapter writes a null field is left to it and to RuntimeTypeAdapters.
        if((Object) impl != impl.endedCarePlanEntity) {
            fieldNameWriter.writeName(writer, 131);
            final Class<CarePlanEndEntity> adapterType = CarePlanEndEntity.class;
            propertyValue = impl.endedCarePlanEntity;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.createdByUserInRoleGuid) {
            // The Guid companions of the user, clinician, person, service and team properties are
            // all plain text. Each is written with writer.value and read back through nextString,
            // independently of the matching Id and Name properties.
            fieldNameWriter.writeName(writer, 45);
            writer.value(impl.createdByUserInRoleGuid);
        }
        if((Object) impl != impl.namedClinicianUserInRoleGuid) {
            fieldNameWriter.writeName(writer, 182);
            writer.value(impl.namedClinicianUserInRoleGuid);
        }
        if((Object) impl != impl.responsiblePersonGuid) {
            fieldNameWriter.writeName(writer, 221);
            writer.value(impl.responsiblePersonGuid);
        }
        if((Object) impl != impl.responsiblePersonId) {
            fieldNameWriter.writeName(writer, 230);
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.responsiblePersonId;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.responsibleServiceGuid) {
            fieldNameWriter.writeName(writer, 193);
            writer.value(impl.responsibleServiceGuid);
        }
        if((Object) impl != impl.responsibleTeamId) {
            fieldNameWriter.writeName(writer, 125);
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.responsibleTeamId;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        if((Object) impl != impl.responsibleTeamName) {
            fieldNameWriter.writeName(writer, 44);
            writer.value(impl.responsibleTeamName);
        }
        if((Object) impl != impl.responsibleTeamGuid) {
            fieldNameWriter.writeName(writer, 3);
            writer.value(impl.responsibleTeamGuid);
        }
        if((Object) impl != impl.sharedOrganisationName) {
            fieldNameWriter.writeName(writer, 8);
            writer.value(impl.sharedOrganisationName);
        }
        if((Object) impl != impl.action) {
            fieldNameWriter.writeName(writer, 133);
            writer.value(impl.action);
        }
        // reviewTime is a second text property, separate from reviewDate, with its own index: 96
        // against 223. read fills the two independently, so either can be present without the
        // other.
        if((Object) impl != impl.reviewTime) {
            fieldNameWriter.writeName(writer, 96);
            writer.value(impl.reviewTime);
        }
        // statusid, a Long under index 14, is independent of the text status under index 152.
        // Neither method derives one from the other, and both may be present in the same object.
        if((Object) impl != impl.statusid) {
            fieldNameWriter.writeName(writer, 14);
            final Class<Long> adapterType = Long.class;
            propertyValue = impl.statusid;
            final TypeAdapter adapter = RuntimeTypeAdapters.resolveAdapterForClass(gson, adapterType, propertyValue);
            adapter.write(writer, propertyValue);
        }
        // isNewCarePlanCreated is written with no guard and always last, so every non-null object
        // this method writes ends with index 123. Keep it after the other properties if anything
        // reads the output in order.
        fieldNameWriter.writeName(writer, 123);
        // The value goes to writer.value with no null check of its own. Case 123 in read takes it
        // back through Gson's Boolean adapter, so it has to stay something that adapter accepts.
        writer.value(impl.isNewCarePlanCreated);
        writer.endObject();
        
    }

    /**
     * A top-level null token is consumed by reader.skipValue(), and null is returned before any
     * CarePlanBase is created.
     */
    @Override
    public final Object read(com.google.gson.stream.JsonReader reader) throws IOException
    {
        if(reader.peek() == com.google.gson.stream.JsonToken.NULL) {
            // skipValue consumes the null token just as nextNull would. Returning here leaves the
            // reader just past that token, ready for whatever the caller reads next.
            reader.skipValue();
            return null;
        }
        // A new instance for every call, so nothing carries over between reads. Fields whose names
        // are absent from the input keep what the constructor gives them.
        final CarePlanBase impl = new CarePlanBase();
        
        final com.google.gson.Gson gson = this.gson;
        final FieldIndexReader fieldIndexResolver = this.fieldIndexResolver;
        // beginObject requires the current token to be an object start. An array or a bare string
        // at this position makes the JsonReader throw before any field of impl is set.
        reader.beginObject();
        // Properties may arrive in any order. A repeated name is not rejected: each case assigns
        // its field, so the last occurrence wins. A name never seen leaves its field as the
        // constructor set it.
        while(reader.hasNext()) {
            // Each name is turned into the same integer that write passes to
            // fieldNameWriter.writeName, and that integer picks the case. For every property the
            // number in write and the number in its case here must match, as with 134 for guid on
            // both sides. Otherwise a property written out will not be read back into the same
            // field.
            final int fieldIndex = fieldIndexResolver.readIndex(reader);
            // isPresent is taken from the token ahead of the value, before any case reads it. Each
            // case uses it to decide between reading a value and storing null.
            final boolean isPresent = reader.peek() != com.google.gson.stream.JsonToken.NULL;
            // A read value continues the loop; only a null value falls through to be consumed after the switch
            switch (fieldIndex) {
                case 134:
                    // With a NUMBER token such as 42 the field becomes the text "42". BEGIN_OBJECT
                    // or BEGIN_ARRAY make nextString throw IllegalStateException, so a nested
                    // value under a text property stops the whole read and no CarePlanBase is
                    // returned.
                    if(isPresent) {
                        // A BOOLEAN token is stored as the text "true" or "false" through
                        // Boolean.toString. Any other token goes to reader.nextString(). The same rule
                        // applies to every String property read below.
                        impl.guid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        // continue skips the nextNull after the switch. That call is reached only
                        // by a break, and would fail here because the value has already been
                        // consumed.
                        continue;
                    } else {
                        // Reached only when the value token is NULL. The field is cleared here,
                        // and the NULL token itself is consumed by nextNull once break leaves the
                        // switch.
                        impl.guid = null;
                    }
                    break;
                case 152:
                    if(isPresent) {
                        impl.status = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.status = null;
                    }
                    break;
                case 92:
                    if(isPresent) {
                        impl.name = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.name = null;
                    }
                    break;
                case 66:
                    // With Gson's built-in Long adapter, 42 and the quoted string "42" both give
                    // 42L. Values such as 1.5 or "abc" make the read throw, which ends the whole
                    // read with no CarePlanBase returned.
                    if(isPresent) {
                        // The Long adapter reads the value at the reader's current position. After
                        // it returns, the case continues the loop and skips the reader.nextNull() call
                        // that only null values reach.
                        impl.patientId = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.patientId = null;
                    }
                    break;
                case 4:
                    if(isPresent) {
                        impl.organisationIds = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.organisationIds = null;
                    }
                    break;
                case 2:
                    if(isPresent) {
                        impl.reason = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.reason = null;
                    }
                    break;
                case 222:
                    if(isPresent) {
                        // No parsing happens here. A date arrives and stays as whatever text the
                        // input holds, so a value in an unexpected format is accepted and stored
                        // as is.
                        impl.dateCreated = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.dateCreated = null;
                    }
                    break;
                case 164:
                    if(isPresent) {
                        impl.createdByUserInRoleDisplayName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.createdByUserInRoleDisplayName = null;
                    }
                    break;
                case 36:
                    if(isPresent) {
                        impl.createdByUserInRoleId = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.createdByUserInRoleId = null;
                    }
                    break;
                case 128:
                    if(isPresent) {
                        impl.updatedByUserDisplayName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.updatedByUserDisplayName = null;
                    }
                    break;
                case 170:
                    if(isPresent) {
                        // updatedByUserInRoleId is read as text, while createdByUserInRoleId uses
                        // the Long adapter. write uses writer.b for the first and a Long adapter
                        // for the second, so each field's type must stay the same on both sides.
                        impl.updatedByUserInRoleId = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.updatedByUserInRoleId = null;
                    }
                    break;
                case 62:
                    if(isPresent) {
                        impl.dateActivated = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.dateActivated = null;
                    }
                    break;
                case 122:
                    if(isPresent) {
                        impl.endDate = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endDate = null;
                    }
                    break;
                case 208:
                    if(isPresent) {
                        impl.lastModified = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.lastModified = null;
                    }
                    break;
                case 223:
                    if(isPresent) {
                        impl.reviewDate = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.reviewDate = null;
                    }
                    break;
                case 211:
                    if(isPresent) {
                        // code is read as a Long, while term in case 50 is text. The two are
                        // filled from their own names, and nothing here ties one to the other.
                        impl.code = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.code = null;
                    }
                    break;
                case 50:
                    if(isPresent) {
                        impl.term = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.term = null;
                    }
                    break;
                case 154:
                    if(isPresent) {
                        // With Gson's built-in Boolean adapter, a STRING token is parsed with
                        // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false. A
                        // NUMBER such as 1 makes the read throw.
                        impl.patientHasCapacityToConsent = (Boolean) gson.getAdapter(Boolean.class).read(reader);
                        continue;
                    } else {
                        impl.patientHasCapacityToConsent = null;
                    }
                    break;
                case 114:
                    if(isPresent) {
                        // patientAgrees is read independently of patientHasCapacityToConsent.
                        // Either flag can end up true, false or null regardless of the other.
                        impl.patientAgrees = (Boolean) gson.getAdapter(Boolean.class).read(reader);
                        continue;
                    } else {
                        impl.patientAgrees = null;
                    }
                    break;
                case 77:
                    if(isPresent) {
                        impl.consentNotes = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.consentNotes = null;
                    }
                    break;
                case 7:
                    if(isPresent) {
                        impl.responsibleServiceId = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsibleServiceId = null;
                    }
                    break;
                case 203:
                    if(isPresent) {
                        impl.responsibleServiceName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsibleServiceName = null;
                    }
                    break;
                case 227:
                    if(isPresent) {
                        impl.responsiblePersonName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsiblePersonName = null;
                    }
                    break;
                case 23:
                    if(isPresent) {
                        impl.namedClinicianName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.namedClinicianName = null;
                    }
                    break;
                case 188:
                    if(isPresent) {
                        impl.namedClinicianUserInRoleId = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.namedClinicianUserInRoleId = null;
                    }
                    break;
                case 81:
                    if(isPresent) {
                        impl.namedPerson = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.namedPerson = null;
                    }
                    break;
                case 26:
                    // Each list case asks gson for its adapter every time the name occurs. Gson
                    // caches adapters by type, so repeated lookups for the same token type return
                    // the same adapter instead of building a new one.
                    if(isPresent) {
                        // contributingServices is cast to raw List. Unlike goals, any List the
                        // adapter returns is accepted.
                        impl.contributingServices = (List) gson.getAdapter(new CarePlanContributingServicesListTypeToken()).read(reader);
                        continue;
                    } else {
                        impl.contributingServices = null;
                    }
                    break;
                case 35:
                    if(isPresent) {
                        // The generic cast is unchecked. Element types are not verified here, so
                        // an element of the wrong type surfaces only when some caller uses the
                        // list.
                        impl.linkedProblems = (List<CarePlanLinkedProblem>) gson.getAdapter(new CarePlanLinkedProblemListTypeToken()).read(reader);
                        continue;
                    } else {
                        impl.linkedProblems = null;
                    }
                    break;
                case 173:
                    if(isPresent) {
                        // The nested adapter consumes the whole episode value, braces included.
                        // That leaves the reader at the next name of the outer object, which is
                        // what the loop expects.
                        impl.linkedEpisode = (CarePlanLinkedCareEpisode) gson.getAdapter(CarePlanLinkedCareEpisode.class).read(reader);
                        continue;
                    } else {
                        impl.linkedEpisode = null;
                    }
                    break;
                case 32:
                    if(isPresent) {
                        // linkedDocuments uses CarePlanLinkedDocumentListTypeToken both here and
                        // in write. A change to the token on one side must be made on the other
                        // too.
                        impl.linkedDocuments = (List<CarePlanLinkedDocument>) gson.getAdapter(new CarePlanLinkedDocumentListTypeToken()).read(reader);
                        continue;
                    } else {
                        impl.linkedDocuments = null;
                    }
                    break;
                case 67:
                    if(isPresent) {
                        impl.professionalContacts = (List<CarePlanProfessionalContact>) gson.getAdapter(new CarePlanProfessionalContactListTypeToken()).read(reader);
                        continue;
                    } else {
                        impl.professionalContacts = null;
                    }
                    break;
                case 6:
                    if(isPresent) {
                        impl.resourceOrNotes = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.resourceOrNotes = null;
                    }
                    break;
                    
                case 38:
                    if(isPresent) {
                        impl.carePlanMasterGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.carePlanMasterGuid = null;
                    }
                    break;
                case 21:
                    if(isPresent) {
                        // The value is cast to ArrayList, not List. A Gson adapter for
                        // CarePlanGoalsListTypeToken that returns any other List type will throw
                        // ClassCastException here.
                        impl.goals = (ArrayList<CarePlanGoals>) gson.getAdapter(new CarePlanGoalsListTypeToken()).read(reader);
                        continue;
                    } else {
                        impl.goals = null;
                    }
                    break;
                case 132:
                    if(isPresent) {
                        impl.endedReasonDescription = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endedReasonDescription = null;
                    }
                    break;
                case 106:
                    if(isPresent) {
                        impl.endedOutcomeDescription = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endedOutcomeDescription = null;
                    }
                    break;
                case 61:
                    if(isPresent) {
                        impl.endedNotes = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endedNotes = null;
                    }
                    break;
                case 130:
                    if(isPresent) {
                        impl.endedOtherOutcome = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endedOtherOutcome = null;
                    }
                    break;
                case 53:
                    if(isPresent) {
                        impl.endedOtherReason = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.endedOtherReason = null;
                    }
                    break;
                case 131:
                    if(isPresent) {
                        // A JSON null never reaches this adapter, because isPresent routes it to
                        // the else branch first. The CarePlanEndEntity adapter therefore only sees
                        // a non-null token here, as do all the other adapters called in this
                        // switch.
                        impl.endedCarePlanEntity = (CarePlanEndEntity) gson.getAdapter(CarePlanEndEntity.class).read(reader);
                        continue;
                    } else {
                        impl.endedCarePlanEntity = null;
                    }
                    break;
                case 45:
                    if(isPresent) {
                        impl.createdByUserInRoleGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.createdByUserInRoleGuid = null;
                    }
                    break;
                case 182:
                    if(isPresent) {
                        impl.namedClinicianUserInRoleGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.namedClinicianUserInRoleGuid = null;
                    }
                    break;
                case 221:
                    if(isPresent) {
                        impl.responsiblePersonGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsiblePersonGuid = null;
                    }
                    break;
                case 230:
                    if(isPresent) {
                        // responsiblePersonId is numeric, while responsiblePersonGuid in case 221
                        // and responsiblePersonName in case 227 are text. Each one is filled only
                        // from its own name.
                        impl.responsiblePersonId = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.responsiblePersonId = null;
                    }
                    break;
                case 193:
                    if(isPresent) {
                        impl.responsibleServiceGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsibleServiceGuid = null;
                    }
                    break;
                case 125:
                    if(isPresent) {
                        impl.responsibleTeamId = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.responsibleTeamId = null;
                    }
                    break;
                case 44:
                    if(isPresent) {
                        impl.responsibleTeamName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsibleTeamName = null;
                    }
                    break;
                case 3:
                    if(isPresent) {
                        impl.responsibleTeamGuid = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.responsibleTeamGuid = null;
                    }
                    break;
                case 8:
                    if(isPresent) {
                        impl.sharedOrganisationName = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.sharedOrganisationName = null;
                    }
                    break;
                case 133:
                    if(isPresent) {
                        impl.action = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.action = null;
                    }
                    break;
                case 96:
                    if(isPresent) {
                        impl.reviewTime = reader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    } else {
                        impl.reviewTime = null;
                    }
                    break;
                case 14:
                    if(isPresent) {
                        impl.statusid = (Long) gson.getAdapter(Long.class).read(reader);
                        continue;
                    } else {
                        impl.statusid = null;
                    }
                    break;
                // A null for isNewCarePlanCreated assigns nothing, unlike every other property,
                // which is set to null. The field keeps whatever value the new CarePlanBase was
                // built with. Control then breaks to the reader.nextNull() call after the switch, the
                // same path other null values take.
                case 123:
                    if(isPresent) {
                        // A present value overwrites whatever the constructor gave the field. With
                        // Gson's Boolean adapter, the string "false" becomes false here, just as a
                        // boolean token would.
                        impl.isNewCarePlanCreated = (Boolean) gson.getAdapter(Boolean.class).read(reader);
                        continue;
                    }
                    break;
                default:
                    // An index with no case goes to reader.skipValue(), and the loop moves on without
                    // touching impl. Input may therefore carry names this type does not map.
                    reader.skipValue();
                    // continue is needed because skipValue has already consumed the value. Falling
                    // out of the switch would instead call nextNull on the next name, or on the
                    // closing brace.
                    continue;
            }
            // Reached only through a break. Every case breaks only when isPresent is false, so the
            // token here is always NULL, and nextNull consumes it before the loop asks for the
            // next name.
            reader.nextNull();
        }
        // Reached only once the loop has run out of names. impl is returned with every property
        // the input named, in whatever order they came.
        reader.endObject();
        // Each call returns its own CarePlanBase. impl is a local, so the adapter keeps no
        // reference to it after returning.
        return impl;
    }
}
