/*
 * Converts ResponsibleTeam objects, with a display name and a team id, to and from JSON for Gson,
 * using the same indexes as the other care plan adapters (225 for displayName, 176 for teamId).
 * write emits the name string directly and the id through a Gson adapter. read accepts either
 * order, skips unknown properties and treats a JSON null as a null team.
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

public final class ResponsibleTeamTypeAdapter
  extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * Provides the Integer adapter used for teamId.
   */
  private Gson gson;
  /**
   * Maps names to the indexes 176 and 225 handled in read; any other index is skipped.
   */
  private FieldIndexReader nameReader;
  /**
   * Writes the name for an index, with the same numbering as nameReader.
   */
  private FieldNameWriter nameWriter;
  
  /**
   * Stored unchecked; each must be non-null before non-null teams are read or written.
   */
  public ResponsibleTeamTypeAdapter(Gson gson, FieldIndexReader nameReader, FieldNameWriter nameWriter)
  {
    this.gson = gson;
    this.nameReader = nameReader;
    this.nameWriter = nameWriter;
  }
  
  @Override
  public final void write(JsonWriter writer, Object object) throws java.io.IOException {
    // A null team writes a JSON null, which read returns as null.
    if (object == null) {
      writer.nullValue();
      return;
    }
    ResponsibleTeam team = (ResponsibleTeam)object;
    Gson gson = this.gson;
    FieldNameWriter nameWriter = this.nameWriter;
    writer.beginObject();
    Integer intValue;
    // These reference checks always pass, so every field is written
    if ((Object)team != team.displayName)
    {
      nameWriter.writeName(writer, 225);
      writer.value(team.displayName);
    }
    if ((Object)team != team.teamId)
    {
      nameWriter.writeName(writer, 176);
      Class valueClass = Integer.class;
      intValue = team.teamId;
      // The teamId and its declared class go to the adapter lookup, and the adapter it returns
      // writes the number.
      RuntimeTypeAdapters.resolveAdapterForClass(gson, valueClass, intValue).write(writer, intValue);
    }
    writer.endObject();
  }
  
  @Override
  public final Object read(JsonReader reader) throws java.io.IOException {
    // Handles a top-level null before beginObject would reject it.
    if (reader.peek() == JsonToken.NULL)
    {
      reader.skipValue();
      return null;
    }
    ResponsibleTeam team = new ResponsibleTeam();
    Gson gson = this.gson;
    FieldIndexReader nameReader = this.nameReader;
    reader.beginObject();
    while (reader.hasNext())
    {
      // The name is consumed, so the null check below looks at the value.
      int index = nameReader.readIndex(reader);
      boolean hasValue = false;
      if (reader.peek() != JsonToken.NULL) {
        hasValue = true;
      }
      Integer intValue;
      switch (index)
      {
      default: 
        // Unknown properties are skipped whole, keeping the reader aligned.
        reader.skipValue();
        continue;
      case 176: 
        if (hasValue)
        {
          Class valueClass = Integer.class;
          // Only non-null values reach Gson's Integer adapter.
          intValue = (Integer)gson.getAdapter(valueClass).read(reader);
          team.teamId = intValue;
          continue;
        }
        else
        {
          team.teamId = null;
        }
        break;
      case 225: 
        if (hasValue)
        {
          if (reader.peek() != JsonToken.BOOLEAN) {
            // A boolean display name becomes "true" or "false"; other tokens go through
            // nextString.
            team.displayName = reader.nextString();
          } else {
            team.displayName = Boolean.toString(reader.nextBoolean());
          }
          continue;
        }
        else {
          team.displayName = null;
        }
        break;
      }
      // Reached only after a null value, which is consumed here so reading continues with the next
      // name.
      reader.nextNull();
    }
    reader.endObject();
    return team;
  }
}
