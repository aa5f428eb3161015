package com.beltalia.emismobile.entities.careplan;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;
import app.json.fields.TypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter for ResponsibleService. Indexes 225 (displayName) and 57 (organisationId) are the
 * same ones the other careplan adapters use for those fields.
 */
public final class ResponsibleServiceTypeAdapter
  extends TypeAdapter
  implements TypeAdapterFactory
{
  private Gson gson;
  private FieldIndexReader nameReader;
  private FieldNameWriter nameWriter;
  
  public ResponsibleServiceTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  /**
   * Fields are written in a fixed order. organisationId is written through an adapter resolved
   * from Gson for Integer.
   */
  @Override
  public final void write(JsonWriter writer, Object object)
  {
    if (object == null) {
      writer.e();
      return;
    }
    ResponsibleService service = (ResponsibleService)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.c();
    // These reference checks always pass, so every field is written
    if ((Object)service != service.displayName)
    {
      nameWriter.writeName(writer, 225);
      writer.b(service.displayName);
    }
    if ((Object)service != service.guid)
    {
      nameWriter.writeName(writer, 71);
      writer.b(service.guid);
    }
    Integer intValue;
    if ((Object)service != service.organisationId)
    {
      nameWriter.writeName(writer, 57);
      Class valueClass = Integer.class;
      intValue = service.organisationId;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    writer.d();
  }
  
  /**
   * A JSON null gives a null ResponsibleService. Members are matched by name index in any order;
   * an index with no case sets nothing.
   */
  @Override
  public final Object read(JsonReader reader)
  {
    if (reader.f() == JsonToken.NULL)
    {
      reader.o();
      return null;
    }
    ResponsibleService service = new ResponsibleService();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.c();
    while (reader.e())
    {
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      // hasValue is false only for a JSON null. The field is then set to null and the case breaks
      // instead of continuing.
      if (reader.f() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        reader.o();
        continue;
      case 225: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            service.displayName = reader.i();
          } else {
            service.displayName = Boolean.toString(reader.j());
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
          if (reader.f() != JsonToken.BOOLEAN) {
            // A boolean token in guid or displayName is stored as its text, e.g. "false".
            service.guid = reader.i();
          } else {
            service.guid = Boolean.toString(reader.j());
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
      reader.k();
    }
    reader.d();
    return service;
  }
}
