/*
 * Converts ResponsibleService objects, with a display name, a guid and an organisation id, to and
 * from JSON for Gson by property index. The indexes match the other care plan adapters for shared
 * fields: 225 for displayName and 57 for organisationId. write emits the strings directly and the
 * Integer through an adapter resolved from Gson. read fills the fields in any order, skips unknown
 * names, and maps a JSON null to a null service.
 */
package com.beltalia.emismobile.entities.careplan;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class ResponsibleServiceTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Source of the Integer adapter for organisationId.
   */
  private Gson gson;
  /**
   * Turns property names into the indexes 225, 71 and 57 that read handles; any other index is
   * skipped.
   */
  private FieldIndexReader nameReader;
  /**
   * Emits the property name for an index, and must share nameReader's numbering.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * No checks are made; all three must be non-null when a non-null value is serialized or parsed.
   */
  public ResponsibleServiceTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null service becomes a JSON null, which read maps back to null.
    if (object == null) {
      writer.nullValue();
      return;
    }
    ResponsibleService service = (ResponsibleService)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.beginObject();
    // These reference checks always pass, so every field is written
    if ((Object)service != service.displayName)
    {
      nameWriter.writeName(writer, 225);
      writer.value(service.displayName);
    }
    if ((Object)service != service.guid)
    {
      nameWriter.writeName(writer, 71);
      // A null guid is handed to writer.value, which writes a null value.
      writer.value(service.guid);
    }
    Integer intValue;
    if ((Object)service != service.organisationId)
    {
      nameWriter.writeName(writer, 57);
      Class valueClass = Integer.class;
      intValue = service.organisationId;
      // The adapter lookup is given both the Integer class and the value, and the adapter it
      // returns writes the id.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // Accepting a top-level null here avoids failing in beginObject.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    ResponsibleService service = new ResponsibleService();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // Consumes the name, so the next peek sees the value.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        // An unmatched index discards the value, including any nested objects or arrays.
        reader.skipValue();
        continue;
      case 225: 
        if (hasValue)
        {
          // Booleans become "true" or "false", and other tokens go through nextString, so a
          // numeric guid like 5 is stored as "5".
          if (reader.peek() != JsonToken.BOOLEAN) {
            service.displayName = reader.nextString();
          } else {
            service.displayName = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          service.displayName = null;
        }
        break;
      case 71: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            service.guid = reader.nextString();
          } else {
            service.guid = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          service.guid = null;
        }
        break;
      case 57: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          // Nulls never reach the Integer adapter, because hasValue sends them to the else branch.
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          service.organisationId = intValue;
          continue;
        }
        else
        {
          service.organisationId = null;
        }
        break;
      }
      // Consumes the null left by a null branch so the loop stays on property names.
      reader.nextNull();
    }
    reader.endObject();
    return service;
  }
}
