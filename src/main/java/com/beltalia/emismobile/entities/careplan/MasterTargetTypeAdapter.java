/*
 * Converts MasterTarget objects to and from JSON for Gson, in the same index-driven way as the
 * MasterAction adapter and with the same indexes for shared fields (151 for id, 57 for
 * organisationId), but without a template guid. write emits each field under the name its index
 * maps to. read builds a fresh MasterTarget and fills the fields whose indexes it recognises, in
 * whatever order they arrive. Fields absent from the JSON keep whatever a new MasterTarget holds.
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

public final class MasterTargetTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Source of the Long, Integer and Boolean adapters used by read and write.
   */
  private Gson gson;
  /**
   * Maps incoming property names to the indexes matched by the switch in read.
   */
  private FieldIndexReader nameReader;
  /**
   * Writes the property name for an index, and must agree with nameReader on the numbering.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * No validation is done here; all three arguments must be non-null before a non-null value is
   * read or written.
   */
  public MasterTargetTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null target writes a JSON null, which read accepts and returns as null.
    if (object == null) {
      writer.nullValue();
      return;
    }
    MasterTarget target = (MasterTarget)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.beginObject();
    // These reference checks always pass, so every field is written
    if ((Object)target != target.id)
    {
      nameWriter.writeName(writer, 151);
      // A null id is handed to writer.value, which writes a null value rather than throwing.
      writer.value(target.id);
    }
    Long longValue;
    if ((Object)target != target.title)
    {
      nameWriter.writeName(writer, 113);
      writer.value(target.title);
    }
    if ((Object)target != target.code)
    {
      nameWriter.writeName(writer, 30);
      Class valueClass = Long.class;
      longValue = target.code;
      // The value and its declared Long class both go to the adapter lookup, and the adapter it
      // returns writes the number.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, longValue).write(writer, longValue);
    }
    if ((Object)target != target.codeTerm)
    {
      nameWriter.writeName(writer, 9);
      writer.value(target.codeTerm);
    }
    if ((Object)target != target.reason)
    {
      nameWriter.writeName(writer, 219);
      writer.value(target.reason);
    }
    Integer intValue;
    if ((Object)target != target.organisationId)
    {
      nameWriter.writeName(writer, 57);
      Class valueClass = Integer.class;
      intValue = target.organisationId;
      // The Integer fields at 57, 163 and 176 all follow this pattern, each taking the adapter
      // lookup result for its own value.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)target != target.serviceId)
    {
      nameWriter.writeName(writer, 163);
      Class valueClass = Integer.class;
      intValue = target.serviceId;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    if ((Object)target != target.teamId)
    {
      nameWriter.writeName(writer, 176);
      Class valueClass = Integer.class;
      intValue = target.teamId;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    Boolean boolValue;
    if ((Object)target != target.isBloodPressure)
    {
      nameWriter.writeName(writer, 157);
      boolValue = target.isBloodPressure;
      // writer.value(Boolean) takes the boxed value directly, so a null isBloodPressure is written
      // without unboxing.
      writer.value(boolValue);
    }
    if ((Object)target != target.isNumeric)
    {
      nameWriter.writeName(writer, 212);
      boolValue = target.isNumeric;
      writer.value(boolValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // Peeking before beginObject lets a JSON null stand for the whole target instead of failing on
    // the missing object.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    MasterTarget target = new MasterTarget();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // The name is consumed here, so every later peek in this iteration looks at the property's
      // value.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        // Unrecognised indexes skip their entire value, so the reader stays aligned on the next
        // name.
        reader.skipValue();
        continue;
      case 151: 
        if (hasValue)
        {
          // A boolean token is turned into "true" or "false"; any other token goes to nextString,
          // so a number such as 7 becomes "7".
          if (reader.peek() != JsonToken.BOOLEAN) {
            target.id = reader.nextString();
          } else {
            target.id = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          // A JSON null clears the field and falls through to nextNull after the switch, which
          // consumes the token.
          target.id = null;
        }
        break;
      case 113: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            target.title = reader.nextString();
          } else {
            target.title = Boolean.toString(reader.nextBoolean());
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
          // Only non-null values reach Gson's Long adapter here, because nulls take the else
          // branch.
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
          if (reader.peek() != JsonToken.BOOLEAN) {
            target.codeTerm = reader.nextString();
          } else {
            target.codeTerm = Boolean.toString(reader.nextBoolean());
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
          if (reader.peek() != JsonToken.BOOLEAN) {
            target.reason = reader.nextString();
          } else {
            target.reason = Boolean.toString(reader.nextBoolean());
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
          // Boolean fields are read through Gson's adapter rather than coerced to strings as the
          // text fields are.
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
      // Only the null branches get here; consuming the null keeps the reader on the next property
      // name.
      reader.nextNull();
    }
    // Closes the object once hasNext reports no more properties, after every value has been
    // consumed.
    reader.endObject();
    return target;
  }
}
