/*
 * Converts RecurrencePattern objects to and from JSON for Gson. The object holds two String
 * properties, startDate and description, and six nested recurrence variants: none, daily, weekly,
 * monthly, quarterly and yearly. write emits them in that order, writing each variant through the
 * adapter Gson resolves for its value. read dispatches properties by the index from the
 * FieldIndexReader and passes each variant to Gson's adapter for its declared class. Nothing here
 * checks how many variants are set, so JSON that carries both daily and weekly fills both fields.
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

public final class RecurrencePatternTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public RecurrencePatternTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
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
      RecurrencePattern object = (RecurrencePattern)value;
      Gson gson = this.gson;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.startDate) {
         nameWriter.writeName(out, 190);
         // startDate is written as the stored text, with no date conversion in either direction.
         out.value(object.startDate);
      }
      if ((Object)object != object.description) {
         nameWriter.writeName(out, 155);
         out.value(object.description);
      }
      if ((Object)object != object.none) {
         nameWriter.writeName(out, 180);
         // Each variant has its own index (180, 13, 75, 121, 118, 147). Adding a variant needs a
         // new index here and a matching case in read.
         RuntimeTypeAdapters.<RecurrenceNone>resolveAdapterForClass(gson, RecurrenceNone.class, object.none).write(out, object.none);
      }
      if ((Object)object != object.daily) {
         nameWriter.writeName(out, 13);
         RuntimeTypeAdapters.<RecurrenceDaily>resolveAdapterForClass(gson, RecurrenceDaily.class, object.daily).write(out, object.daily);
      }
      if ((Object)object != object.weekly) {
         nameWriter.writeName(out, 75);
         RuntimeTypeAdapters.<RecurrenceWeekly>resolveAdapterForClass(gson, RecurrenceWeekly.class, object.weekly).write(out, object.weekly);
      }
      if ((Object)object != object.monthly) {
         nameWriter.writeName(out, 121);
         RuntimeTypeAdapters.<RecurrenceMonthly>resolveAdapterForClass(gson, RecurrenceMonthly.class, object.monthly).write(out, object.monthly);
      }
      if ((Object)object != object.quarterly) {
         nameWriter.writeName(out, 118);
         RuntimeTypeAdapters.<RecurrenceQuarterly>resolveAdapterForClass(gson, RecurrenceQuarterly.class, object.quarterly).write(out, object.quarterly);
      }
      if ((Object)object != object.yearly) {
         nameWriter.writeName(out, 147);
         RuntimeTypeAdapters.<RecurrenceYearly>resolveAdapterForClass(gson, RecurrenceYearly.class, object.yearly).write(out, object.yearly);
      }
      // Any property added later must be written before the object is closed.
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      // The null token is consumed before returning null, so the caller's reader moves past it.
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      // Properties missing from the input keep the values the no-arg constructor gives them.
      RecurrencePattern object = new RecurrencePattern();
      Gson gson = this.gson;
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         // Properties can arrive in any order, and a repeated name overwrites the earlier value.
         switch (nameSelector.readIndex(in)) {
            case 190:
               if (in.peek() != JsonToken.NULL) {
                  // A JSON boolean is accepted as text ("true" or "false"), and a number such as
                  // 20240 becomes its text form through nextString.
                  object.startDate = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.startDate = null;
                  in.nextNull();
               }
               break;
            case 155:
               if (in.peek() != JsonToken.NULL) {
                  object.description = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.description = null;
                  in.nextNull();
               }
               break;
            case 180:
               if (in.peek() != JsonToken.NULL) {
                  // An explicit null clears the variant; a non-null value is handed whole to
                  // Gson's adapter for RecurrenceNone, which must consume it.
                  object.none = gson.getAdapter(RecurrenceNone.class).read(in);
               } else {
                  object.none = null;
                  in.nextNull();
               }
               break;
            case 13:
               if (in.peek() != JsonToken.NULL) {
                  // The daily variant, including its nested pattern and end details, is read by
                  // Gson's adapter for RecurrenceDaily.
                  object.daily = gson.getAdapter(RecurrenceDaily.class).read(in);
               } else {
                  object.daily = null;
                  in.nextNull();
               }
               break;
            case 75:
               if (in.peek() != JsonToken.NULL) {
                  object.weekly = gson.getAdapter(RecurrenceWeekly.class).read(in);
               } else {
                  object.weekly = null;
                  in.nextNull();
               }
               break;
            case 121:
               if (in.peek() != JsonToken.NULL) {
                  object.monthly = gson.getAdapter(RecurrenceMonthly.class).read(in);
               } else {
                  object.monthly = null;
                  in.nextNull();
               }
               break;
            case 118:
               if (in.peek() != JsonToken.NULL) {
                  object.quarterly = gson.getAdapter(RecurrenceQuarterly.class).read(in);
               } else {
                  object.quarterly = null;
                  in.nextNull();
               }
               break;
            case 147:
               if (in.peek() != JsonToken.NULL) {
                  // Each variant case has the same shape: a null clears the field, and anything
                  // else is read by the adapter for that variant's class.
                  object.yearly = gson.getAdapter(RecurrenceYearly.class).read(in);
               } else {
                  object.yearly = null;
                  in.nextNull();
               }
               break;
            default:
               // Unknown properties are skipped whole, so extra data in the input does not stop
               // parsing.
               in.skipValue();
               break;
         }
      }
      // Consumes the closing brace so the caller's reader ends up after this object.
      in.endObject();
      return object;
   }
}
