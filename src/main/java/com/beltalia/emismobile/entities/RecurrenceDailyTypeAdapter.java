/*
 * Converts RecurrenceDaily objects to and from JSON for Gson. write always emits frequencyPerDay
 * as a number, then writes the nested DailyPattern and RecurrenceEndDetails values through
 * adapters resolved from Gson for each value. read dispatches each property by the index the
 * FieldIndexReader gives it and builds nested values with Gson's adapters for the declared
 * classes. Indices 56, 171 and 94 must match on both sides.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public final class RecurrenceDailyTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public RecurrenceDailyTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
      this.gson = gson;
      this.nameSelector = nameSelector;
      this.nameWriter = nameWriter;
   }

   @Override
   public void write(JsonWriter out, Object value) throws IOException {
      if (value == null) {
         out.nullValue();
         return;
      }
      RecurrenceDaily object = (RecurrenceDaily)value;
      Gson gson = this.gson;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // frequencyPerDay is a primitive int, so it can never be null; it is written every time,
      // including 0, and boxed only to call JsonWriter.value.
      nameWriter.writeName(out, 56);
      out.value(Integer.valueOf(object.frequencyPerDay));
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.pattern) {
         nameWriter.writeName(out, 171);
         RuntimeTypeAdapters.<DailyPattern>resolveAdapterForClass(gson, DailyPattern.class, object.pattern).write(out, object.pattern);
      }
      if ((Object)object != object.end) {
         nameWriter.writeName(out, 94);
         RuntimeTypeAdapters.<RecurrenceEndDetails>resolveAdapterForClass(gson, RecurrenceEndDetails.class, object.end).write(out, object.end);
      }
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      RecurrenceDaily object = new RecurrenceDaily();
      Gson gson = this.gson;
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         switch (nameSelector.readIndex(in)) {
            case 56:
               if (in.peek() != JsonToken.NULL) {
                  try {
                     // nextInt also accepts a quoted number, so "3" gives 3, but it rejects 1.5 or
                     // "abc". That NumberFormatException is rethrown as JsonSyntaxException, so
                     // callers see Gson's usual parse failure type.
                     object.frequencyPerDay = in.nextInt();
                  } catch (NumberFormatException e) {
                     throw new JsonSyntaxException(e);
                  }
               } else {
                  // A JSON null cannot be stored in an int, so it is only consumed and
                  // frequencyPerDay keeps its constructor value.
                  in.nextNull();
               }
               break;
            case 171:
               if (in.peek() != JsonToken.NULL) {
                  object.pattern = gson.getAdapter(DailyPattern.class).read(in);
               } else {
                  object.pattern = null;
                  in.nextNull();
               }
               break;
            case 94:
               if (in.peek() != JsonToken.NULL) {
                  object.end = gson.getAdapter(RecurrenceEndDetails.class).read(in);
               } else {
                  // Unlike the int field, an explicit null here does clear the reference.
                  object.end = null;
                  in.nextNull();
               }
               break;
            default:
               in.skipValue();
               break;
         }
      }
      // Consumes the closing brace so the caller's reader ends up after this object.
      in.endObject();
      return object;
   }
}
