/*
 * Converts NamedClinician objects, with a display name, a role guid and a role id, to and from
 * JSON for Gson, identifying properties by integer index as the other care plan adapters do. write
 * emits the two strings and then the Integer id through a Gson adapter. read accepts the three
 * properties in any order, turns booleans into strings for the text fields, skips unknown names,
 * and treats a top-level null as a null clinician.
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

public final class NamedClinicianTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Supplies the Integer adapter used for userInRoleId.
   */
  private Gson gson;
  /**
   * Maps property names to the indexes 16, 47 and 225 handled in read; other indexes are skipped.
   */
  private FieldIndexReader nameReader;
  /**
   * Writes the name for each index, matching the numbering nameReader uses.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * Stores the arguments unchecked; they must be non-null before non-null values pass through.
   */
  public NamedClinicianTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null clinician writes a JSON null, and read returns null for it.
    if (object == null) {
      writer.nullValue();
      return;
    }
    NamedClinician clinician = (NamedClinician)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.beginObject();
    Integer intValue;
    // These reference checks always pass, so every field is written
    if ((Object)clinician != clinician.displayName)
    {
      nameWriter.writeName(writer, 225);
      // A null display name is passed to writer.value, which writes a null value.
      writer.value(clinician.displayName);
    }
    if ((Object)clinician != clinician.userInRoleGuid)
    {
      nameWriter.writeName(writer, 16);
      writer.value(clinician.userInRoleGuid);
    }
    if ((Object)clinician != clinician.userInRoleId)
    {
      nameWriter.writeName(writer, 47);
      Class valueClass = Integer.class;
      intValue = clinician.userInRoleId;
      // The id and its declared Integer class go to the adapter lookup, which returns the adapter
      // that writes it.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // The null check comes before beginObject so a JSON null is accepted in place of an object.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    NamedClinician clinician = new NamedClinician();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // The name is consumed here, leaving the value for the checks below.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        // Unknown properties are skipped along with any nested content.
        reader.skipValue();
        continue;
      case 16: 
        if (hasValue)
        {
          // A boolean becomes "true" or "false"; other tokens go to nextString, so a number such
          // as 12 is kept as "12".
          if (reader.peek() != JsonToken.BOOLEAN) {
            clinician.userInRoleGuid = reader.nextString();
          } else {
            clinician.userInRoleGuid = Boolean.toString(reader.nextBoolean());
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
          if (reader.peek() != JsonToken.BOOLEAN) {
            clinician.displayName = reader.nextString();
          } else {
            clinician.displayName = Boolean.toString(reader.nextBoolean());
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
          // Only non-null values reach Gson's Integer adapter; nulls take the else branch.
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
      // Reached only after a null value; consuming it moves the reader on to the next name.
      reader.nextNull();
    }
    reader.endObject();
    return clinician;
  }
}
