/*
 * Converts YearlyPattern to and from a JSON object with an int dayCount under index 194 and a
 * string monthCount under index 95, using FieldNameWriter for output and FieldIndexReader to map
 * incoming names back to those indices. dayCount is always written, and reading tolerates any
 * property order, skipping unknown names.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

public final class YearlyPatternTypeAdapter extends TypeAdapter
  implements GeneratedAdapter
{
  private com.google.gson.Gson gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public YearlyPatternTypeAdapter(com.google.gson.Gson paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
  {
    gson = paramGson;
    nameIndexer = paramFieldIndexReader;
    nameWriter = paramFieldNameWriter;
  }

  @Override
public final void write(com.google.gson.stream.JsonWriter paramWriter, Object paramObject) throws java.io.IOException {
    if (paramObject == null)
    {
      paramWriter.nullValue();
      return;
    }
    YearlyPattern localYearlyPattern = (YearlyPattern)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.beginObject();
    localFieldNameWriter.writeName(paramWriter, 194);
    // dayCount is written first and on every call; monthCount follows only when the condition
    // below holds.
    paramWriter.value(Integer.valueOf(localYearlyPattern.dayCount));
    if ((Object)localYearlyPattern != localYearlyPattern.monthCount)
    {
      localFieldNameWriter.writeName(paramWriter, 95);
      paramWriter.value(localYearlyPattern.monthCount);
    }
    paramWriter.endObject();
  }

  @Override
public final Object read(com.google.gson.stream.JsonReader paramReader) throws java.io.IOException {
    if (paramReader.peek() == com.google.gson.stream.JsonToken.NULL)
    {
      paramReader.skipValue();
      return null;
    }
    YearlyPattern localYearlyPattern = new YearlyPattern();
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.beginObject();
    while (paramReader.hasNext())
    {
      // Each loop pass reads one name, maps it to an index and handles exactly one value, so the
      // reader is on a name or the closing brace whenever hasNext runs.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.peek() != com.google.gson.stream.JsonToken.NULL)
        j = 1;
      if (i != 95)
      {
        if (i != 194)
        {
          paramReader.skipValue();
          continue;
        }
        if (j != 0)
        {
          try
          {
            // A non-integer dayCount such as 3.5 is reported as JsonSyntaxException; a null
            // dayCount reaches nextNull and keeps its initial value.
            localYearlyPattern.dayCount = paramReader.nextInt();
            continue;
          }
          catch (NumberFormatException localNumberFormatException)
          {
            throw new JsonSyntaxException(localNumberFormatException);
          }
        }
      }
      else
      {
        if (j != 0)
        {
          // A boolean monthCount is stored as "true" or "false"; a number such as 12 comes back
          // from nextString as "12".
          localYearlyPattern.monthCount = (paramReader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? paramReader.nextString() : Boolean.toString(paramReader.nextBoolean()));
          continue;
        }
        localYearlyPattern.monthCount = null;
      }
      paramReader.nextNull();
    }
    paramReader.endObject();
    return localYearlyPattern;
  }
}
