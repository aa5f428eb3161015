/*
 * Converts WeeklyPattern to and from a JSON object holding two integers, count and days, written
 * by index 126 and 49 through FieldNameWriter and matched back through FieldIndexReader when
 * reading. Both are written on every call; reading accepts them in any order, skips other
 * properties and rejects non-integer values.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

public final class WeeklyPatternTypeAdapter extends TypeAdapter
  implements GeneratedAdapter
{
  private com.google.gson.Gson gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public WeeklyPatternTypeAdapter(com.google.gson.Gson paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    WeeklyPattern localWeeklyPattern = (WeeklyPattern)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.beginObject();
    // count and then days are written on every non-null write, so the output always has exactly
    // these two properties.
    localFieldNameWriter.writeName(paramWriter, 126);
    paramWriter.value(Integer.valueOf(localWeeklyPattern.count));
    localFieldNameWriter.writeName(paramWriter, 49);
    paramWriter.value(Integer.valueOf(localWeeklyPattern.days));
    paramWriter.endObject();
  }

  @Override
public final Object read(com.google.gson.stream.JsonReader paramReader) throws java.io.IOException {
    if (paramReader.peek() == com.google.gson.stream.JsonToken.NULL)
    {
      paramReader.skipValue();
      return null;
    }
    WeeklyPattern localWeeklyPattern = new WeeklyPattern();
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.beginObject();
    while (paramReader.hasNext())
    {
      // j is 1 only for a non-null value; a null for either property falls through to nextNull and
      // leaves the field at its initial value.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.peek() != com.google.gson.stream.JsonToken.NULL)
        j = 1;
      if (i != 49)
      {
        if (i != 126)
        {
          // Any other index has its value skipped, nested structures included.
          paramReader.skipValue();
          continue;
        }
        if (j != 0)
        {
          try
          {
            // A value like 2.5 or "x" cannot become an int, and the NumberFormatException is
            // rethrown as JsonSyntaxException so callers see Gson's parse error type.
            localWeeklyPattern.count = paramReader.nextInt();
            continue;
          }
          catch (NumberFormatException localNumberFormatException)
          {
            throw new JsonSyntaxException(localNumberFormatException);
          }
        }
      }
      else if (j != 0)
      {
        try
        {
          localWeeklyPattern.days = paramReader.nextInt();
          continue;
        }
        catch (NumberFormatException localNumberFormatException)
        {
          throw new JsonSyntaxException(localNumberFormatException);
        }
      }
      paramReader.nextNull();
    }
    paramReader.endObject();
    return localWeeklyPattern;
  }
}
