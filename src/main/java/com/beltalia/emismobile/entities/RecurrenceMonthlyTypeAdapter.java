/*
 * Converts RecurrenceMonthly objects to and from JSON for Gson. The object holds a primitive
 * frequencyPerDay plus nested RecurrenceEndDetails and MonthlyPattern values. write emits
 * frequencyPerDay, then end, then pattern, resolving the nested adapters from Gson for each value.
 * read accepts the properties in any order, builds nested values with the adapters for the
 * declared classes and skips unknown names. Indices 56, 94 and 171 match between write and read
 * and are the same ones RecurrenceDaily uses for its fields of the same names.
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

public final class RecurrenceMonthlyTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public RecurrenceMonthlyTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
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
      RecurrenceMonthly object = (RecurrenceMonthly)value;
      Gson gson = this.gson;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      nameWriter.writeName(out, 56);
      // Written every time, including 0, because a primitive int cannot be null.
      out.value(Integer.valueOf(object.frequencyPerDay));
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.end) {
         nameWriter.writeName(out, 94);
         // Here end comes before pattern, the reverse of RecurrenceDaily; read does not depend on
         // this order because it dispatches by name.
         RuntimeTypeAdapters.<RecurrenceEndDetails>resolveAdapterForClass(gson, RecurrenceEndDetails.class, object.end).write(out, object.end);
      }
      if ((Object)object != object.pattern) {
         nameWriter.writeName(out, 171);
         RuntimeTypeAdapters.<MonthlyPattern>resolveAdapterForClass(gson, MonthlyPattern.class, object.pattern).write(out, object.pattern);
      }
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      RecurrenceMonthly object = new RecurrenceMonthly();
      Gson gson = this.gson;
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         switch (nameSelector.readIndex(in)) {
            case 56:
               if (in.peek() != JsonToken.NULL) {
                  try {
                     // A quoted number such as "2" is accepted, but 2.5 or text fails, and that
                     // NumberFormatException is rethrown as JsonSyntaxException.
                     object.frequencyPerDay = in.nextInt();
                  } catch (NumberFormatException e) {
                     throw new JsonSyntaxException(e);
                  }
               } else {
                  // A null is consumed without assignment, so frequencyPerDay keeps its
                  // constructor value.
                  in.nextNull();
               }
               break;
            case 94:
               if (in.peek() != JsonToken.NULL) {
                  object.end = gson.getAdapter(RecurrenceEndDetails.class).read(in);
               } else {
                  object.end = null;
                  in.nextNull();
               }
               break;
            case 171:
               if (in.peek() != JsonToken.NULL) {
                  // The nested pattern comes from Gson's adapter for MonthlyPattern; a repeated
                  // property replaces the earlier result.
                  object.pattern = gson.getAdapter(MonthlyPattern.class).read(in);
               } else {
                  object.pattern = null;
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
