/*
 * Converts MasterAction objects to and from JSON objects for Gson, using integer indexes in place
 * of property names: write asks the name writer to emit the name for each index, and read asks the
 * name reader for the index of each incoming name and switches on it. A field has the same index
 * in both directions, so changing one side without the other breaks round trips. In write, strings
 * and booleans go straight to the JsonWriter, while Long and Integer values go through Gson
 * adapters. Unknown properties are skipped, and a JSON null maps to a null object.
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

public final class MasterActionTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Supplies the adapters used for the Long and Integer fields in both directions.
   */
  private Gson gson;
  /**
   * Turns each incoming property name into the integer index that read switches on.
   */
  private FieldIndexReader nameReader;
  /**
   * Emits the property name for an index; every index used in write must have a matching case in
   * read.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * Stores the collaborators as given with no null checks, so each must be non-null before write
   * or read runs on a non-null value.
   */
  public MasterActionTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null object becomes a JSON null rather than an empty object, and read turns that back into
    // null.
    if (object == null) {
      writer.nullValue();
      return;
    }
    MasterAction action = (MasterAction)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    // Fields are written in a fixed order that need not match the case order in read, because read
    // accepts properties in any order.
    writer.beginObject();
    // These reference checks always pass, so every field is written
    if ((Object)action != action.id)
    {
      nameWriter.writeName(writer, 151);
      // A null String is passed to writer.value, which emits a null value instead of failing.
      writer.value(action.id);
    }
    Long longValue;
    if ((Object)action != action.title)
    {
      nameWriter.writeName(writer, 113);
      writer.value(action.title);
    }
    if ((Object)action != action.code)
    {
      nameWriter.writeName(writer, 30);
      Class valueClass = Long.class;
      longValue = action.code;
      // The Long is written by an adapter chosen from its declared class and the value itself, so
      // Gson's handling for Long applies rather than a direct number write.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, longValue).write(writer, longValue);
    }
    if ((Object)action != action.codeTerm)
    {
      nameWriter.writeName(writer, 9);
      writer.value(action.codeTerm);
    }
    if ((Object)action != action.reason)
    {
      nameWriter.writeName(writer, 219);
      writer.value(action.reason);
    }
    Integer intValue;
    if ((Object)action != action.organisationId)
    {
      nameWriter.writeName(writer, 57);
      Class valueClass = Integer.class;
      intValue = action.organisationId;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)action != action.serviceId)
    {
      nameWriter.writeName(writer, 163);
      Class valueClass = Integer.class;
      intValue = action.serviceId;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)action != action.teamId)
    {
      nameWriter.writeName(writer, 176);
      Class valueClass = Integer.class;
      intValue = action.teamId;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)action != action.actionTemplateGuid)
    {
      nameWriter.writeName(writer, 178);
      writer.value(action.actionTemplateGuid);
    }
    Boolean boolValue;
    if ((Object)action != action.isBloodPressure)
    {
      nameWriter.writeName(writer, 157);
      boolValue = action.isBloodPressure;
      // writer.value(Boolean) accepts a null Boolean, so no unboxing or null check is needed here.
      writer.value(boolValue);
    }
    if ((Object)action != action.isNumeric)
    {
      nameWriter.writeName(writer, 212);
      boolValue = action.isNumeric;
      writer.value(boolValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // A top-level JSON null is consumed and yields null, mirroring the null case in write.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    MasterAction action = new MasterAction();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // readIndex must consume the property name, because the next peek is expected to see that
      // property's value.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      // hasValue is fixed before the switch; each case reads the value when it is present and
      // otherwise leaves the null token for the nextNull call after the switch.
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        // A name whose index has no case is skipped together with its whole value, including
        // nested objects or arrays, so extra fields do not stop parsing.
        reader.skipValue();
        continue;
      case 151: 
        if (hasValue)
        {
          // String fields also accept JSON booleans, so true is stored as the string "true";
          // numbers go through nextString, so 42 is stored as "42".
          if (reader.peek() != JsonToken.BOOLEAN) {
            action.id = reader.nextString();
          } else {
            action.id = Boolean.toString(reader.nextBoolean());
          }
          // continue bypasses the nextNull below, which would fail because the value has already
          // been consumed.
          continue;
        }
        else {
          // An explicit null clears the field; breaking out leaves the null token for nextNull to
          // consume.
          action.id = null;
        }
        break;
      case 113: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            action.title = reader.nextString();
          } else {
            action.title = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          action.title = null;
        }
        break;
      case 30: 
        if (hasValue)
        {
          Class valueClass = Long.class;
          // Numbers are read through Gson's Long adapter; a null never reaches it, because
          // hasValue sends nulls to the else branch.
          action.code = ((Long)gson.getAdapter(valueClass).read(reader));
          continue;
        }
        else
        {
          action.code = null;
        }
        break;
      case 9: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            action.codeTerm = reader.nextString();
          } else {
            action.codeTerm = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          action.codeTerm = null;
        }
        break;
      case 219: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            action.reason = reader.nextString();
          } else {
            action.reason = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          action.reason = null;
        }
        break;
      case 57: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          action.organisationId = intValue;
          continue;
        }
        else
        {
          action.organisationId = null;
        }
        break;
      case 163: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          action.serviceId = intValue;
          continue;
        }
        else
        {
          action.serviceId = null;
        }
        break;
      case 176: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          action.teamId = intValue;
          continue;
        }
        else
        {
          action.teamId = null;
        }
        break;
      case 178: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            action.actionTemplateGuid = reader.nextString();
          } else {
            action.actionTemplateGuid = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          action.actionTemplateGuid = null;
        }
        break;
      case 212: 
        if (hasValue)
        {
          Class valueClass = Boolean.class;
          // Unlike the string fields, boolean fields are read through Gson's Boolean adapter, so
          // any conversion of non-boolean tokens is left to that adapter.
          Boolean boolValue = (Boolean)gson.getAdapter(valueClass).read(reader);
          action.isNumeric = boolValue;
          continue;
        }
        else
        {
          action.isNumeric = null;
        }
        break;
      case 157: 
        if (hasValue)
        {
          Class valueClass = Boolean.class;
          Boolean boolValue = (Boolean)gson.getAdapter(valueClass).read(reader);
          action.isBloodPressure = boolValue;
          continue;
        }
        else
        {
          action.isBloodPressure = null;
        }
        break;
      }
      // Reached only from the null branches, this consumes the null token so the loop moves on to
      // the next name.
      reader.nextNull();
    }
    // endObject needs every property to have been consumed, which each branch above ensures.
    reader.endObject();
    return action;
  }
}
