package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;

import com.google.gson.JsonSyntaxException;
import com.google.gson.r;

/**
 * Maps WeeklyPattern to and from a JSON object with two integers, 126 for count and 49 for days.
 * Both are always written, and read must use the same indices.
 */
public final class WeeklyPatternTypeAdapter extends r
  implements TypeAdapterFactory
{
  private com.google.gson.f gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public WeeklyPatternTypeAdapter(com.google.gson.f paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
  {
    gson = paramGson;
    nameIndexer = paramFieldIndexReader;
    nameWriter = paramFieldNameWriter;
  }

  @Override
public final void write(com.google.gson.stream.c_2 paramWriter, Object paramObject)
  {
    if (paramObject == null)
    {
      paramWriter.e();
      return;
    }
    WeeklyPattern localWeeklyPattern = (WeeklyPattern)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.c();
    localFieldNameWriter.writeName(paramWriter, 126);
    paramWriter.a(Integer.valueOf(localWeeklyPattern.count));
    localFieldNameWriter.writeName(paramWriter, 49);
    paramWriter.a(Integer.valueOf(localWeeklyPattern.days));
    paramWriter.d();
  }

  @Override
public final Object read(com.google.gson.stream.a_2 paramReader)
  {
    if (paramReader.f() == com.google.gson.stream.b_2.NULL)
    {
      paramReader.o();
      return null;
    }
    WeeklyPattern localWeeklyPattern = new WeeklyPattern();
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.c();
    while (paramReader.e())
    {
      // The null test runs before any value is read. j is 1 only for a non-null value.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.f() != com.google.gson.stream.b_2.NULL)
        j = 1;
      if (i != 49)
      {
        if (i != 126)
        {
          // Indices other than 49 and 126 are never assigned to a field.
          paramReader.o();
          continue;
        }
        if (j != 0)
        {
          try
          {
            localWeeklyPattern.count = paramReader.n();
            continue;
          }
          catch (NumberFormatException localNumberFormatException2)
          {
            // A bad count surfaces as Gson's JsonSyntaxException.
            JsonSyntaxException localJsonSyntaxException2 = new JsonSyntaxException(localNumberFormatException2);
            throw localJsonSyntaxException2;
          }
        }
      }
      else if (j != 0)
      {
        try
        {
          localWeeklyPattern.days = paramReader.n();
          continue;
        }
        catch (NumberFormatException localNumberFormatException1)
        {
          // A bad days value surfaces as Gson's JsonSyntaxException.
          JsonSyntaxException localJsonSyntaxException1 = new JsonSyntaxException(localNumberFormatException1);
          throw localJsonSyntaxException1;
        }
      }
      // Reached only for a null count or days. The field keeps its constructed or earlier
      // duplicate value.
      paramReader.k();
    }
    paramReader.d();
    return localWeeklyPattern;
  }
}
