package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;
import app.json.fields.TypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

/**
 * Gson adapter for PatientAssociates that names each field by a numeric index instead of a string.
 * The index given to nameWriter on write must equal the case label read back from nameSelector, or
 * that field is skipped on read and lost on the round trip.
 */
public final class PatientAssociatesTypeAdapter extends TypeAdapter implements TypeAdapterFactory {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   /**
    * nameSelector and nameWriter must share one index-to-name numbering; this adapter holds no
    * property names of its own.
    */
   public PatientAssociatesTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
      this.gson = gson;
      this.nameSelector = nameSelector;
      this.nameWriter = nameWriter;
   }

   /**
    * A null instance becomes JSON null. Otherwise every field is emitted in this fixed order, and
    * a null Boolean or String field comes out as JSON null through JsonWriter.value.
    */
   @Override
   public void write(JsonWriter out, Object value) throws IOException {
      if (value == null) {
         out.nullValue();
         return;
      }
      PatientAssociates object = (PatientAssociates)value;
      Gson gson = this.gson;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.firstNumber) {
         nameWriter.writeName(out, 48);
         // The adapter here comes from TypeAdapters.resolveAdapterForClass, which is also given
         // the value, while read always uses gson.getAdapter(Integer.class).
         TypeAdapters.<Integer>resolveAdapterForClass(gson, Integer.class, object.firstNumber).write(out, object.firstNumber);
      }
      if ((Object)object != object.secondNumber) {
         nameWriter.writeName(out, 66);
         TypeAdapters.<Integer>resolveAdapterForClass(gson, Integer.class, object.secondNumber).write(out, object.secondNumber);
      }
      if ((Object)object != object.address) {
         nameWriter.writeName(out, 52);
         TypeAdapters.<PatientAssociates.Address>resolveAdapterForClass(gson, PatientAssociates.Address.class, object.address).write(out, object.address);
      }
      if ((Object)object != object.firstFlag) {
         nameWriter.writeName(out, 83);
         out.value(object.firstFlag);
      }
      if ((Object)object != object.secondFlag) {
         nameWriter.writeName(out, 162);
         out.value(object.secondFlag);
      }
      if ((Object)object != object.firstText) {
         nameWriter.writeName(out, 46);
         out.value(object.firstText);
      }
      if ((Object)object != object.secondText) {
         nameWriter.writeName(out, 213);
         out.value(object.secondText);
      }
      if ((Object)object != object.thirdText) {
         nameWriter.writeName(out, 102);
         out.value(object.thirdText);
      }
      if ((Object)object != object.fourthText) {
         nameWriter.writeName(out, 33);
         out.value(object.fourthText);
      }
      if ((Object)object != object.fifthText) {
         nameWriter.writeName(out, 117);
         out.value(object.fifthText);
      }
      if ((Object)object != object.sixthText) {
         nameWriter.writeName(out, 84);
         out.value(object.sixthText);
      }
      if ((Object)object != object.seventhText) {
         nameWriter.writeName(out, 145);
         out.value(object.seventhText);
      }
      if ((Object)object != object.thirdFlag) {
         nameWriter.writeName(out, 103);
         out.value(object.thirdFlag);
      }
      if ((Object)object != object.fourthFlag) {
         nameWriter.writeName(out, 42);
         out.value(object.fourthFlag);
      }
      if ((Object)object != object.fifthFlag) {
         nameWriter.writeName(out, 229);
         out.value(object.fifthFlag);
      }
      if ((Object)object != object.sixthFlag) {
         nameWriter.writeName(out, 63);
         out.value(object.sixthFlag);
      }
      if ((Object)object != object.eighthText) {
         nameWriter.writeName(out, 105);
         out.value(object.eighthText);
      }
      if ((Object)object != object.ninthText) {
         nameWriter.writeName(out, 156);
         out.value(object.ninthText);
      }
      if ((Object)object != object.tenthText) {
         nameWriter.writeName(out, 196);
         out.value(object.tenthText);
      }
      out.endObject();
   }

   /**
    * A JSON null yields null. Keys may arrive in any order. A key absent from the input leaves its
    * field as the no-arg constructor set it, and a repeated key keeps its last value.
    */
   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      PatientAssociates object = new PatientAssociates();
      Gson gson = this.gson;
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         // readIndex turns the next property name into its index. Any index without a case here
         // has its value skipped by the default branch, so extra input fields do not break
         // parsing.
         switch (nameSelector.readIndex(in)) {
            case 48:
               // An explicit null is consumed and stored as null, overwriting any earlier value
               // from a repeated key.
               if (in.peek() != JsonToken.NULL) {
                  object.firstNumber = gson.getAdapter(Integer.class).read(in);
               } else {
                  object.firstNumber = null;
                  in.nextNull();
               }
               break;
            case 66:
               if (in.peek() != JsonToken.NULL) {
                  object.secondNumber = gson.getAdapter(Integer.class).read(in);
               } else {
                  object.secondNumber = null;
                  in.nextNull();
               }
               break;
            case 52:
               if (in.peek() != JsonToken.NULL) {
                  object.address = gson.getAdapter(PatientAssociates.Address.class).read(in);
               } else {
                  object.address = null;
                  in.nextNull();
               }
               break;
            case 83:
               if (in.peek() != JsonToken.NULL) {
                  // Flags go through Gson's Boolean adapter. With the built-in one, the string
                  // "true" in any case gives true and any other string gives false.
                  object.firstFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.firstFlag = null;
                  in.nextNull();
               }
               break;
            case 162:
               if (in.peek() != JsonToken.NULL) {
                  object.secondFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.secondFlag = null;
                  in.nextNull();
               }
               break;
            case 46:
               if (in.peek() != JsonToken.NULL) {
                  // Text fields accept a string, a number as its literal text (12 stays "12"), or
                  // a boolean stored as "true" or "false". An object or array here makes
                  // nextString throw IllegalStateException.
                  object.firstText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.firstText = null;
                  in.nextNull();
               }
               break;
            case 213:
               if (in.peek() != JsonToken.NULL) {
                  object.secondText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.secondText = null;
                  in.nextNull();
               }
               break;
            case 102:
               if (in.peek() != JsonToken.NULL) {
                  object.thirdText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.thirdText = null;
                  in.nextNull();
               }
               break;
            case 33:
               if (in.peek() != JsonToken.NULL) {
                  object.fourthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.fourthText = null;
                  in.nextNull();
               }
               break;
            case 117:
               if (in.peek() != JsonToken.NULL) {
                  object.fifthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.fifthText = null;
                  in.nextNull();
               }
               break;
            case 84:
               if (in.peek() != JsonToken.NULL) {
                  object.sixthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.sixthText = null;
                  in.nextNull();
               }
               break;
            case 145:
               if (in.peek() != JsonToken.NULL) {
                  object.seventhText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.seventhText = null;
                  in.nextNull();
               }
               break;
            case 103:
               if (in.peek() != JsonToken.NULL) {
                  object.thirdFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.thirdFlag = null;
                  in.nextNull();
               }
               break;
            case 42:
               if (in.peek() != JsonToken.NULL) {
                  object.fourthFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.fourthFlag = null;
                  in.nextNull();
               }
               break;
            case 229:
               if (in.peek() != JsonToken.NULL) {
                  object.fifthFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.fifthFlag = null;
                  in.nextNull();
               }
               break;
            case 63:
               if (in.peek() != JsonToken.NULL) {
                  object.sixthFlag = gson.getAdapter(Boolean.class).read(in);
               } else {
                  object.sixthFlag = null;
                  in.nextNull();
               }
               break;
            case 105:
               if (in.peek() != JsonToken.NULL) {
                  object.eighthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.eighthText = null;
                  in.nextNull();
               }
               break;
            case 156:
               if (in.peek() != JsonToken.NULL) {
                  object.ninthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.ninthText = null;
                  in.nextNull();
               }
               break;
            case 196:
               if (in.peek() != JsonToken.NULL) {
                  object.tenthText = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.tenthText = null;
                  in.nextNull();
               }
               break;
            default:
               in.skipValue();
               break;
         }
      }
      in.endObject();
      return object;
   }
}
