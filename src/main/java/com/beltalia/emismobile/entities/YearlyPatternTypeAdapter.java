package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;

import com.google.gson.JsonSyntaxException;
import com.google.gson.r;

/**
 * Maps YearlyPattern to and from a JSON object: index 194 holds the integer dayCount and 95 the
 * string monthCount. Write and read must keep these indices in step.
 */
public final class YearlyPatternTypeAdapter extends r
  implements TypeAdapterFactory
{
  private com.google.gson.f gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public YearlyPatternTypeAdapter(com.google.gson.f paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    YearlyPattern localYearlyPattern = (YearlyPattern)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.c();
    localFieldNameWriter.writeName(paramWriter, 194);
    paramWriter.a(Integer.valueOf(localYearlyPattern.dayCount));
    if ((Object)localYearlyPattern != localYearlyPattern.monthCount)
    {
      localFieldNameWriter.writeName(paramWriter, 95);
      paramWriter.b(localYearlyPattern.monthCount);
    }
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
    YearlyPattern localYearlyPattern = new YearlyPattern();
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.c();
    while (paramReader.e())
    {
      // The null test runs before any value is read. j is 1 only for a non-null value.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.f() != com.google.gson.stream.b_2.NULL)
        j = 1;
      if (i != 95)
      {
        if (i != 194)
        {
          // Indices other than 95 and 194 are never assigned to a field.
          paramReader.o();
          continue;
        }
        if (j != 0)
        {
          try
          {
            localYearlyPattern.dayCount = paramReader.n();
            continue;
          }
          catch (NumberFormatException localNumberFormatException)
          {
            // A bad dayCount surfaces as Gson's JsonSyntaxException.
            JsonSyntaxException localJsonSyntaxException = new JsonSyntaxException(localNumberFormatException);
            throw localJsonSyntaxException;
          }
        }
      }
      else
      {
        if (j != 0)
        {
          // A JSON boolean is stored as its string form, so true becomes "true".
          localYearlyPattern.monthCount = (paramReader.f() != com.google.gson.stream.b_2.BOOLEAN ? paramReader.i() : Boolean.toString(paramReader.j()));
          continue;
        }
        localYearlyPattern.monthCount = null;
      }
      // Reached for a null dayCount, which keeps its earlier value, or after monthCount is
      // cleared.
      paramReader.k();
    }
    paramReader.d();
    return localYearlyPattern;
  }
}
