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
 * Gson adapter for NamedClinician. Index 225 means displayName here, as in ResponsibleService and
 * ResponsibleTeam, so that index is shared across these adapters.
 */
public final class NamedClinicianTypeAdapter
  extends TypeAdapter
  implements TypeAdapterFactory
{
  private Gson gson;
  private FieldIndexReader nameReader;
  private FieldNameWriter nameWriter;
  
  public NamedClinicianTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  /**
   * Fields are written in a fixed order. userInRoleId goes through Gson's Integer adapter.
   */
  @Override
  public final void write(JsonWriter writer, Object object)
  {
    if (object == null) {
      writer.e();
      return;
    }
    NamedClinician clinician = (NamedClinician)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.c();
    Integer intValue;
    // These reference checks always pass, so every field is written
    if ((Object)clinician != clinician.displayName)
    {
      nameWriter.writeName(writer, 225);
      writer.b(clinician.displayName);
    }
    if ((Object)clinician != clinician.userInRoleGuid)
    {
      nameWriter.writeName(writer, 16);
      writer.b(clinician.userInRoleGuid);
    }
    if ((Object)clinician != clinician.userInRoleId)
    {
      nameWriter.writeName(writer, 47);
      Class valueClass = Integer.class;
      intValue = clinician.userInRoleId;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    writer.d();
  }
  
  /**
   * A JSON null gives a null NamedClinician. Members may come in any order; an index with no case
   * sets nothing.
   */
  @Override
  public final Object read(JsonReader reader)
  {
    if (reader.f() == JsonToken.NULL)
    {
      reader.o();
      return null;
    }
    NamedClinician clinician = new NamedClinician();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.c();
    while (reader.e())
    {
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      // Only a JSON null clears hasValue. That path nulls the field and breaks, while read values
      // continue.
      if (reader.f() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        reader.o();
        continue;
      case 16: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            // A boolean token is stored as its text, such as "true".
            clinician.userInRoleGuid = reader.i();
          } else {
            clinician.userInRoleGuid = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          clinician.userInRoleGuid = null;
        }
        break;
      case 225: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            clinician.displayName = reader.i();
          } else {
            clinician.displayName = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          clinician.displayName = null;
        }
        break;
      case 47: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          clinician.userInRoleId = intValue;
          continue;
        }
        else
        {
          clinician.userInRoleId = null;
        }
        break;
      }
      reader.k();
    }
    reader.d();
    return clinician;
  }
}
