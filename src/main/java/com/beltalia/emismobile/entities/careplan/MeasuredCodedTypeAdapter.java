/*
 * Converts MeasuredCoded objects to and from JSON for Gson, using integer indexes for property
 * names as the other care plan adapters do. Six of its fields are Doubles, handled through Gson
 * adapters in both directions. The two date fields (newValueDate and targetDate) are plain
 * strings, which read also accepts as JSON booleans. write emits all eight fields in a fixed
 * order, and read fills fields in whatever order they arrive, skips unknown names and leaves
 * absent fields as a new MasterCoded... as a new MeasuredCoded holds them.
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

public final class MeasuredCodedTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Provides the Double adapter used for the six numeric fields.
   */
  private Gson gson;
  /**
   * Converts each property name read to the index compared against the cases in read.
   */
  private FieldIndexReader nameReader;
  /**
   * Writes the name for each index; its numbering must match nameReader's so written output reads
   * back into the same fields.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * Keeps the three collaborators without checking them; each must be non-null once a non-null
   * value is read or written.
   */
  public MeasuredCodedTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null MeasuredCoded becomes a JSON null, which read maps back to null.
    if (object == null) {
      writer.nullValue();
      return;
    }
    MeasuredCoded coded = (MeasuredCoded)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.beginObject();
    Double doubleValue;
    // These reference checks always pass, so every field is written
    if ((Object)coded != coded.diastolicNewValue)
    {
      nameWriter.writeName(writer, 143);
      Class valueClass = Double.class;
      doubleValue = coded.diastolicNewValue;
      // Each Double, null or not, is passed with its declared class to the adapter lookup, and the
      // returned adapter writes it.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    if ((Object)coded != coded.diastolicTargetValue)
    {
      nameWriter.writeName(writer, 138);
      Class valueClass = Double.class;
      doubleValue = coded.diastolicTargetValue;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    if ((Object)coded != coded.newValue)
    {
      nameWriter.writeName(writer, 24);
      Class valueClass = Double.class;
      doubleValue = coded.newValue;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    if ((Object)coded != coded.newValueDate)
    {
      nameWriter.writeName(writer, 68);
      // The date travels as a string; a null date is handed to writer.value, which writes a null
      // value.
      writer.value(coded.newValueDate);
    }
    if ((Object)coded != coded.systolicNewValue)
    {
      nameWriter.writeName(writer, 73);
      Class valueClass = Double.class;
      doubleValue = coded.systolicNewValue;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    if ((Object)coded != coded.systolicTargetValue)
    {
      nameWriter.writeName(writer, 87);
      Class valueClass = Double.class;
      doubleValue = coded.systolicTargetValue;
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    if ((Object)coded != coded.targetDate)
    {
      nameWriter.writeName(writer, 27);
      writer.value(coded.targetDate);
    }
    if ((Object)coded != coded.targetValue)
    {
      nameWriter.writeName(writer, 167);
      Class valueClass = Double.class;
      doubleValue = coded.targetValue;
      // targetValue is written last before endObject, but read does not depend on this order.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, doubleValue).write(writer, doubleValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // A top-level null is consumed with skipValue, and no MeasuredCoded is created.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    MeasuredCoded coded = new MeasuredCoded();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // readIndex consumes the property name, so the peek below inspects the value.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      // hasValue decides each case: non-null values are read inside the case, and nulls are left
      // for nextNull after the switch.
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Double doubleValue;
      switch (index)
      {
      default: 
        // An unknown index skips the value, whether it is a scalar, object or array.
        reader.skipValue();
        continue;
      case 143: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          // Gson's Double adapter reads the number; for example 80 is stored as 80.0.
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.diastolicNewValue = doubleValue;
          continue;
        }
        else
        {
          // A JSON null clears the field; the break leads to nextNull, which consumes the token.
          coded.diastolicNewValue = null;
        }
        break;
      case 138: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.diastolicTargetValue = doubleValue;
          continue;
        }
        else
        {
          coded.diastolicTargetValue = null;
        }
        break;
      case 24: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.newValue = doubleValue;
          continue;
        }
        else
        {
          coded.newValue = null;
        }
        break;
      case 68: 
        if (hasValue)
        {
          // Date strings also accept booleans, so true is stored as "true", and a numeric token is
          // kept as its text through nextString.
          if (reader.peek() != JsonToken.BOOLEAN) {
            coded.newValueDate = reader.nextString();
          } else {
            coded.newValueDate = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          coded.newValueDate = null;
        }
        break;
      case 73: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.systolicNewValue = doubleValue;
          continue;
        }
        else
        {
          coded.systolicNewValue = null;
        }
        break;
      case 87: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.systolicTargetValue = doubleValue;
          continue;
        }
        else
        {
          coded.systolicTargetValue = null;
        }
        break;
      case 27: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            coded.targetDate = reader.nextString();
          } else {
            coded.targetDate = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          coded.targetDate = null;
        }
        break;
      case 167: 
        if (hasValue)
        {
          Class valueClass = Double.class;
          doubleValue = (Double)gson.getAdapter(valueClass).read(reader);
          coded.targetValue = doubleValue;
          continue;
        }
        else
        {
          coded.targetValue = null;
        }
        break;
      }
      // Only null values get here, and consuming them keeps the loop on property names.
      reader.nextNull();
    }
    // Each property has been consumed by this point, so the end of the object is next.
    reader.endObject();
    return coded;
  }
}
