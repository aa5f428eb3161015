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
 * Gson adapter for MasterTarget. Each field that MasterTarget shares with MasterAction uses the
 * same index there, such as 151 for id and 30 for code. MasterTarget has no actionTemplateGuid, so
 * index 178 falls to default when reading.
 */
public final class MasterTargetTypeAdapter
  extends TypeAdapter
  implements TypeAdapterFactory
{
  private Gson gson;
  private FieldIndexReader nameReader;
  private FieldNameWriter nameWriter;
  
  public MasterTargetTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  /**
   * Fields are written in the fixed order below. Read accepts any order, so the two need not
   * match.
   */
  @Override
  public final void write(JsonWriter writer, Object object)
  {
    if (object == null) {
      writer.e();
      return;
    }
    MasterTarget target = (MasterTarget)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.c();
    // These reference checks always pass, so every field is written
    if ((Object)target != target.id)
    {
      nameWriter.writeName(writer, 151);
      writer.b(target.id);
    }
    Long longValue;
    if ((Object)target != target.title)
    {
      nameWriter.writeName(writer, 113);
      writer.b(target.title);
    }
    if ((Object)target != target.code)
    {
      nameWriter.writeName(writer, 30);
      // Numeric fields are written through an adapter resolved from the Gson instance for the
      // boxed class. This keeps them consistent with how read parses them via gson.getAdapter.
      Class valueClass = Long.class;
      longValue = target.code;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, longValue).write(writer, longValue);
    }
    if ((Object)target != target.codeTerm)
    {
      nameWriter.writeName(writer, 9);
      writer.b(target.codeTerm);
    }
    if ((Object)target != target.reason)
    {
      nameWriter.writeName(writer, 219);
      writer.b(target.reason);
    }
    Integer intValue;
    if ((Object)target != target.organisationId)
    {
      nameWriter.writeName(writer, 57);
      Class valueClass = Integer.class;
      intValue = target.organisationId;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)target != target.serviceId)
    {
      nameWriter.writeName(writer, 163);
      Class valueClass = Integer.class;
      intValue = target.serviceId;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)target != target.teamId)
    {
      nameWriter.writeName(writer, 176);
      Class valueClass = Integer.class;
      intValue = target.teamId;
      TypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    Boolean boolValue;
    if ((Object)target != target.isBloodPressure)
    {
      nameWriter.writeName(writer, 157);
      boolValue = target.isBloodPressure;
      // Booleans go straight to JsonWriter.value(Boolean). A null field is written as a JSON null.
      writer.value(boolValue);
    }
    if ((Object)target != target.isNumeric)
    {
      nameWriter.writeName(writer, 212);
      boolValue = target.isNumeric;
      writer.value(boolValue);
    }
    writer.d();
  }
  
  /**
   * A JSON null gives a null MasterTarget. Otherwise members are dispatched by name index in any
   * order.
   */
  @Override
  public final Object read(JsonReader reader)
  {
    if (reader.f() == JsonToken.NULL)
    {
      reader.o();
      return null;
    }
    MasterTarget target = new MasterTarget();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.c();
    while (reader.e())
    {
      int index = nameReader.readIndex(reader);
      // Only a JSON null leaves hasValue false. That path sets the field to null and breaks out of
      // the switch; every value that is read continues the loop instead.
      boolean hasValue = false;
      if (reader.f() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      // Indexes without a case change nothing on the target.
      default: 
        reader.o();
        continue;
      case 151: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            // A boolean token is stored as text, so false becomes "false"; any other token is read
            // as a string.
            target.id = reader.i();
          } else {
            target.id = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          target.id = null;
        }
        break;
      case 113: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            target.title = reader.i();
          } else {
            target.title = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          target.title = null;
        }
        break;
      case 30: 
        if (hasValue)
        {
          Class valueClass = Long.class;
          // Parsing is left to Gson's Long adapter, so bad numbers fail there.
          target.code = ((Long)gson.getAdapter(valueClass).read(reader));
          continue;
        }
        else
        {
          target.code = null;
        }
        break;
      case 9: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            target.codeTerm = reader.i();
          } else {
            target.codeTerm = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          target.codeTerm = null;
        }
        break;
      case 219: 
        if (hasValue)
        {
          if (reader.f() != JsonToken.BOOLEAN) {
            target.reason = reader.i();
          } else {
            target.reason = Boolean.toString(reader.j());
          }
          continue;
        }
        else {
          target.reason = null;
        }
        break;
      case 57: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          target.organisationId = intValue;
          continue;
        }
        else
        {
          target.organisationId = null;
        }
        break;
      case 163: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          target.serviceId = intValue;
          continue;
        }
        else
        {
          target.serviceId = null;
        }
        break;
      case 176: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          target.teamId = intValue;
          continue;
        }
        else
        {
          target.teamId = null;
        }
        break;
      case 212: 
        if (hasValue)
        {
          Class valueClass = Boolean.class;
          Boolean boolValue = (Boolean)gson.getAdapter(valueClass).read(reader);
          target.isNumeric = boolValue;
          continue;
        }
        else
        {
          target.isNumeric = null;
        }
        break;
      case 157: 
        if (hasValue)
        {
          Class valueClass = Boolean.class;
          Boolean boolValue = (Boolean)gson.getAdapter(valueClass).read(reader);
          target.isBloodPressure = boolValue;
          continue;
        }
        else
        {
          target.isBloodPressure = null;
        }
        break;
      }
      reader.k();
    }
    reader.d();
    return target;
  }
}
