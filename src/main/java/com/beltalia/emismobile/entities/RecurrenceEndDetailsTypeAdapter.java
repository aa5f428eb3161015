/*
 * Converts RecurrenceEndDetails to and from a JSON object with one numeric property, occurrences,
 * under field index 70. write always emits it, because the field is a primitive int. read takes it
 * in any position, skips every other property, and keeps the constructor's value when the property
 * is missing or null.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public final class RecurrenceEndDetailsTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public RecurrenceEndDetailsTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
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
      RecurrenceEndDetails object = (RecurrenceEndDetails)value;
      FieldNameWriter nameWriter = this.nameWriter;
      out.beginObject();
      // The count is written even when it is 0, since a primitive has no absent state to leave
      // out.
      nameWriter.writeName(out, 70);
      out.value(Integer.valueOf(object.occurrences));
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      RecurrenceEndDetails object = new RecurrenceEndDetails();
      FieldIndexReader nameSelector = this.nameSelector;
      in.beginObject();
      while (in.hasNext()) {
         switch (nameSelector.readIndex(in)) {
            case 70:
               if (in.peek() != JsonToken.NULL) {
                  try {
                     // A value that is not an int, such as 2.5 or "many", raises
                     // NumberFormatException, which is wrapped so Gson callers get a
                     // JsonSyntaxException.
                     object.occurrences = in.nextInt();
                  } catch (NumberFormatException e) {
                     throw new JsonSyntaxException(e);
                  }
               } else {
                  in.nextNull();
               }
               break;
            default:
               // Every property other than occurrences is skipped whole, nested content included.
               in.skipValue();
               break;
         }
      }
      in.endObject();
      return object;
   }
}
