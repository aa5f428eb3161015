/*
 * Converts RecurrenceWeekly to and from a JSON object with three properties: the int
 * frequencyPerDay, the nested endDetails and the nested WeeklyPattern pattern. FieldNameWriter
 * writes each name from its index and FieldIndexReader turns each incoming name back into one, so
 * indices 56, 94 and 171 are shared between write and read. Nested values are serialized by
 * adapters taken from the Gson instance supplied at construction, and reading accepts properties
 * in any order.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

public final class RecurrenceWeeklyTypeAdapter extends TypeAdapter implements GeneratedAdapter
{
  private com.google.gson.Gson gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public RecurrenceWeeklyTypeAdapter(com.google.gson.Gson paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    RecurrenceWeekly localRecurrenceWeekly = (RecurrenceWeekly)paramObject;
    com.google.gson.Gson localGson = gson;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.beginObject();
    // The index-56 integer is emitted unconditionally, before the two nested properties.
    localFieldNameWriter.writeName(paramWriter, 56);
    paramWriter.value(Integer.valueOf(localRecurrenceWeekly.frequencyPerDay));
    if ((Object)localRecurrenceWeekly != localRecurrenceWeekly.endDetails)
    {
      localFieldNameWriter.writeName(paramWriter, 94);
      RecurrenceEndDetails localRecurrenceEndDetails = localRecurrenceWeekly.endDetails;
      RuntimeTypeAdapters.resolveAdapterForClass(localGson, RecurrenceEndDetails.class, localRecurrenceEndDetails).write(paramWriter, localRecurrenceEndDetails);
    }
    if ((Object)localRecurrenceWeekly != localRecurrenceWeekly.pattern)
    {
      localFieldNameWriter.writeName(paramWriter, 171);
      WeeklyPattern localWeeklyPattern = localRecurrenceWeekly.pattern;
      // The adapter for pattern is resolved with the value itself as well as WeeklyPattern.class;
      // reading asks gson.getAdapter for WeeklyPattern.class only.
      RuntimeTypeAdapters.resolveAdapterForClass(localGson, WeeklyPattern.class, localWeeklyPattern).write(paramWriter, localWeeklyPattern);
    }
    paramWriter.endObject();
  }

  @Override
public final Object read(com.google.gson.stream.JsonReader paramReader) throws java.io.IOException {
    if (paramReader.peek() == com.google.gson.stream.JsonToken.NULL)
    {
      // skipValue consumes the null token so the caller's reader moves past it.
      paramReader.skipValue();
      return null;
    }
    RecurrenceWeekly localRecurrenceWeekly = new RecurrenceWeekly();
    com.google.gson.Gson localGson = gson;
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.beginObject();
    while (paramReader.hasNext())
    {
      // readIndex consumes the property name; the value is still pending, which is why peek below
      // sees the value's token.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.peek() != com.google.gson.stream.JsonToken.NULL)
        j = 1;
      if (i != 56)
      {
        if (i != 94)
        {
          if (i != 171)
          {
            // Properties with any other index have their whole value skipped.
            paramReader.skipValue();
            continue;
          }
          if (j != 0)
          {
            localRecurrenceWeekly.pattern = (WeeklyPattern)localGson.getAdapter(WeeklyPattern.class).read(paramReader);
            continue;
          }
          localRecurrenceWeekly.pattern = null;
        }
        else
        {
          if (j != 0)
          {
            localRecurrenceWeekly.endDetails = (RecurrenceEndDetails)localGson.getAdapter(RecurrenceEndDetails.class).read(paramReader);
            continue;
          }
          // A null endDetails sets the field to null and then falls through to nextNull, which
          // consumes the token.
          localRecurrenceWeekly.endDetails = null;
        }
      }
      else if (j != 0)
      {
        try
        {
          // Non-integer input such as "abc" surfaces as JsonSyntaxException; null input leaves
          // frequencyPerDay unchanged and is consumed by nextNull.
          localRecurrenceWeekly.frequencyPerDay = paramReader.nextInt();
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
    return localRecurrenceWeekly;
  }
}
