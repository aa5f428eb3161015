/*
 * Handles the RecurrenceNone case, which has no properties in JSON. write emits an empty object {}
 * whatever the instance holds. read returns a new RecurrenceNone after passing the reader to
 * RecurrenceNone.readList.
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

public final class RecurrenceNoneTypeAdapter extends TypeAdapter implements GeneratedAdapter {

   private Gson gson;
   private FieldNameWriter nameWriter;
   private FieldIndexReader nameSelector;

   public RecurrenceNoneTypeAdapter(Gson gson, FieldIndexReader nameSelector, FieldNameWriter nameWriter) {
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
      // No fields are written, so every non-null instance serializes the same way.
      out.beginObject();
      out.endObject();
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
         in.skipValue();
         return null;
      }
      RecurrenceNone object = new RecurrenceNone();
      // Because this method calls neither beginObject nor endObject, readList must consume the
      // whole value. Nothing it reads is assigned to object here, so the returned instance is
      // exactly as the constructor built it.
      RecurrenceNone.readList(in, this.nameSelector);
      return object;
   }
}
