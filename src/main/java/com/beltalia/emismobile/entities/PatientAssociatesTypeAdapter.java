/*
 * Converts PatientAssociates objects to and from JSON objects for Gson, naming each property by an
 * int field index instead of a literal name. write emits the fields in a fixed order, each under
 * its index through the FieldNameWriter. It delegates the Integer ids and the nested Address to
 * adapters resolved from Gson and writes Boolean and String fields directly. read takes the
 * incoming properties in whatever order they arrive, maps each name to an index through the
 * FieldIndexReader and assigns the matching field. Each field must use the same index on both
 * sides (48 for patientAssociateId in write and read), or values land in the wrong field.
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
import java.io.IOException;

public final class PatientAssociatesTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   /**
    * Supplies the adapters for Integer, Boolean and Address; it is set once by the constructor and
    * only read afterwards.
    */
   private Gson gson;
   private FieldNameWriter nameWriter;
   /**
    * Used in read to consume each property name and turn it into the int index that the switch
    * dispatches on.
    */
   private FieldIndexReader nameSelector;

   /**
    * The parameters come selector first and writer second, the reverse of the field declarations,
    * so callers must pass them in this order.
    */
   public PatientAssociatesTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
      this.gson = gson;
      this.nameSelector = nameSelector;
      this.nameWriter = nameWriter;
   }

   @Override
   public void write(JsonWriter out, Object value) throws IOException {
      // A null associate becomes a JSON null, not an empty object, which matches the null branch
      // at the top of read.
      if (value == null) {
         out.nullValue();
         return;
      }
      PatientAssociates object = (PatientAssociates)value;
      Gson gson = this.gson;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.patientAssociateId) {
         // The index passed to writeName must equal the case label read uses for the same field;
         // here both use 48 for patientAssociateId.
         nameWriter.writeName(out, 48);
         // The adapter here comes from RuntimeTypeAdapters.resolveAdapterForClass, which is also given
         // the value, while read always uses gson.getAdapter(Integer.class).
         RuntimeTypeAdapters.<Integer>resolveAdapterForClass(gson, Integer.class, object.patientAssociateId).write(out, object.patientAssociateId);
      }
      if ((Object)object != object.associateNumber) {
         nameWriter.writeName(out, 241);
         RuntimeTypeAdapters.<Integer>resolveAdapterForClass(gson, Integer.class, object.associateNumber).write(out, object.associateNumber);
      }
      if ((Object)object != object.address) {
         nameWriter.writeName(out, 52);
         // The nested Address is written by whatever adapter Gson resolves, so its inner shape is
         // decided there and not in this class.
         RuntimeTypeAdapters.<PatientAssociates.Address>resolveAdapterForClass(gson, PatientAssociates.Address.class, object.address).write(out, object.address);
      }
      if ((Object)object != object.emergencyContact) {
         nameWriter.writeName(out, 83);
         // JsonWriter writes a null Boolean or String as a JSON null; whether that name/value pair
         // is then kept depends on the writer's serializeNulls setting.
         out.value(object.emergencyContact);
      }
      if ((Object)object != object.canDiscussRecord) {
         nameWriter.writeName(out, 162);
         out.value(object.canDiscussRecord);
      }
      if ((Object)object != object.displayName) {
         nameWriter.writeName(out, 46);
         out.value(object.displayName);
      }
      if ((Object)object != object.relationshipToPatient) {
         nameWriter.writeName(out, 213);
         out.value(object.relationshipToPatient);
      }
      if ((Object)object != object.primaryEmailAddress) {
         nameWriter.writeName(out, 102);
         out.value(object.primaryEmailAddress);
      }
      if ((Object)object != object.secondaryEmailAddress) {
         nameWriter.writeName(out, 33);
         out.value(object.secondaryEmailAddress);
      }
      if ((Object)object != object.workPhone) {
         nameWriter.writeName(out, 117);
         out.value(object.workPhone);
      }
      if ((Object)object != object.homePhone) {
         nameWriter.writeName(out, 84);
         out.value(object.homePhone);
      }
      if ((Object)object != object.mobilePhone) {
         nameWriter.writeName(out, 145);
         out.value(object.mobilePhone);
      }
      if ((Object)object != object.sameHouseholdAsPatient) {
         nameWriter.writeName(out, 103);
         out.value(object.sameHouseholdAsPatient);
      }
      if ((Object)object != object.mainCarer) {
         nameWriter.writeName(out, 42);
         out.value(object.mainCarer);
      }
      if ((Object)object != object.nextOfKin) {
         nameWriter.writeName(out, 229);
         out.value(object.nextOfKin);
      }
      if ((Object)object != object.caresFor) {
         nameWriter.writeName(out, 63);
         out.value(object.caresFor);
      }
      if ((Object)object != object.notesForDisplay) {
         nameWriter.writeName(out, 105);
         out.value(object.notesForDisplay);
      }
      if ((Object)object != object.gender) {
         nameWriter.writeName(out, 156);
         // gender is written as the raw stored string; nothing here restricts it to a fixed set of
         // values.
         out.value(object.gender);
      }
      if ((Object)object != object.carerAuthorisationDate) {
         nameWriter.writeName(out, 196);
         out.value(object.carerAuthorisationDate);
      }
      // Any property added later must be written before this line and needs a matching case in
      // read.
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      // The null token is consumed before returning, so the caller's reader is left positioned
      // after this value.
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      // The object comes from the no-arg constructor, so any property missing from the input keeps
      // whatever value that constructor gives it.
      PatientAssociates object = new PatientAssociates();
      Gson gson = this.gson;
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         // Properties are handled in input order, so a name that appears twice is assigned twice
         // and the later value wins.
         switch (nameSelector.readIndex(in)) {
            case 48:
               if (in.peek() != JsonToken.NULL) {
                  // The Integer adapter is looked up from Gson on each property, so an id such as
                  // 17 becomes Integer 17.
                  object.patientAssociateId = gson.getAdapter(Integer.class).read(in);
               } else {
                  // An explicit null clears the field, and nextNull consumes the token; without it
                  // the reader would stay on the null and the next readIndex call would fail.
                  object.patientAssociateId = null;
                  in.nextNull();
               }
               break;
            case 241:
               if (in.peek() != JsonToken.NULL) {
                  object.associateNumber = gson.getAdapter(Integer.class).read(in);
               } else {
                  object.associateNumber = null;
                  in.nextNull();
               }
               break;
            case 52:
               if (in.peek() != JsonToken.NULL) {
                  // A nested object is parsed by Gson's adapter for Address and replaces any
                  // earlier value.
                  object.address = gson.getAdapter(PatientAssociates.Address.class).read(in);
               } else {
                  object.address = null;
                  in.nextNull();
               }
               break;
            case 83:
               if (in.peek() != JsonToken.NULL) {
                  // Boolean flags go through Gson's Boolean adapter and stay null when the JSON
                  // carries null, so a null here is different from false.
                  object.emergencyContact = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.emergencyContact = null;
                  in.nextNull();
               }
               break;
            case 162:
               if (in.peek() != JsonToken.NULL) {
                  object.canDiscussRecord = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.canDiscussRecord = null;
                  in.nextNull();
               }
               break;
            case 46:
               if (in.peek() != JsonToken.NULL) {
                  // String fields also accept a JSON boolean and store it as text, so true becomes
                  // "true". Other tokens go to nextString, which returns a number as its text
                  // (1234 becomes "1234") and throws IllegalStateException on an object or array.
                  object.displayName = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.displayName = null;
                  in.nextNull();
               }
               break;
            case 213:
               if (in.peek() != JsonToken.NULL) {
                  object.relationshipToPatient = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.relationshipToPatient = null;
                  in.nextNull();
               }
               break;
            case 102:
               if (in.peek() != JsonToken.NULL) {
                  object.primaryEmailAddress = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.primaryEmailAddress = null;
                  in.nextNull();
               }
               break;
            case 33:
               if (in.peek() != JsonToken.NULL) {
                  object.secondaryEmailAddress = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.secondaryEmailAddress = null;
                  in.nextNull();
               }
               break;
            case 117:
               if (in.peek() != JsonToken.NULL) {
                  object.workPhone = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.workPhone = null;
                  in.nextNull();
               }
               break;
            case 84:
               if (in.peek() != JsonToken.NULL) {
                  object.homePhone = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.homePhone = null;
                  in.nextNull();
               }
               break;
            case 145:
               if (in.peek() != JsonToken.NULL) {
                  object.mobilePhone = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.mobilePhone = null;
                  in.nextNull();
               }
               break;
            case 103:
               if (in.peek() != JsonToken.NULL) {
                  object.sameHouseholdAsPatient = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.sameHouseholdAsPatient = null;
                  in.nextNull();
               }
               break;
            case 42:
               if (in.peek() != JsonToken.NULL) {
                  object.mainCarer = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.mainCarer = null;
                  in.nextNull();
               }
               break;
            case 229:
               if (in.peek() != JsonToken.NULL) {
                  object.nextOfKin = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.nextOfKin = null;
                  in.nextNull();
               }
               break;
            case 63:
               if (in.peek() != JsonToken.NULL) {
                  object.caresFor = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.caresFor = null;
                  in.nextNull();
               }
               break;
            case 105:
               if (in.peek() != JsonToken.NULL) {
                  // notesForDisplay is stored as received; this adapter does no trimming or
                  // escaping.
                  object.notesForDisplay = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.notesForDisplay = null;
                  in.nextNull();
               }
               break;
            case 156:
               if (in.peek() != JsonToken.NULL) {
                  object.gender = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.gender = null;
                  in.nextNull();
               }
               break;
            case 196:
               if (in.peek() != JsonToken.NULL) {
                  // The date is kept as the raw text it arrives in; nothing here parses or checks
                  // its format.
                  object.carerAuthorisationDate = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.carerAuthorisationDate = null;
                  in.nextNull();
               }
               break;
            default:
               // skipValue skips the whole value, including any nested object or array, so extra
               // properties in the input do not break parsing.
               in.skipValue();
               break;
         }
      }
      // The closing brace must be consumed after the loop, so the caller's reader ends up after
      // this object.
      in.endObject();
      return object;
   }
}
