/*
 * Converts QuarterlyPattern objects to and from JSON for Gson. The object holds three String
 * fields, dayPattern, dayType and monthInQuarter, written and read under field indices 79, 201 and
 * 231. write emits them in that order. read accepts them in any order, skips unknown properties
 * and leaves absent ones at the constructor's values.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public final class QuarterlyPatternTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public QuarterlyPatternTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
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
      QuarterlyPattern object = (QuarterlyPattern)value;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // a field never refers to its owner, so every field is written, null or not
      if ((Object)object != object.dayPattern) {
         nameWriter.writeName(out, 79);
         // A null String is passed on as a JSON null by JsonWriter.
         out.value(object.dayPattern);
      }
      if ((Object)object != object.dayType) {
         nameWriter.writeName(out, 201);
         out.value(object.dayType);
      }
      if ((Object)object != object.monthInQuarter) {
         nameWriter.writeName(out, 231);
         out.value(object.monthInQuarter);
      }
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      QuarterlyPattern object = new QuarterlyPattern();
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         switch (nameSelector.readIndex(in)) {
            case 79:
               if (in.peek() != JsonToken.NULL) {
                  // Besides strings, a JSON boolean is accepted and stored as "true" or "false",
                  // and nextString turns a number such as 2 into "2". monthInQuarter is therefore
                  // kept as text, not as a parsed number.
                  object.dayPattern = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.dayPattern = null;
                  // Consuming the null token lets the loop move on to the next property name.
                  in.nextNull();
               }
               break;
            case 201:
               if (in.peek() != JsonToken.NULL) {
                  object.dayType = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.dayType = null;
                  in.nextNull();
               }
               break;
            case 231:
               if (in.peek() != JsonToken.NULL) {
                  object.monthInQuarter = (in.peek() != JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
               } else {
                  object.monthInQuarter = null;
                  in.nextNull();
               }
               break;
            default:
               // Unknown indices have their whole value skipped, nested content included.
               in.skipValue();
               break;
         }
      }
      // Consumes the closing brace so the caller's reader ends up after this object.
      in.endObject();
      return object;
   }
}
