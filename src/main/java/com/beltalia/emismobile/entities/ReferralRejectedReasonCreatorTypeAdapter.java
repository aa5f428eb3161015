/*
 * Gson adapter for ReferralRejectedReasonItems.CREATOR: writing any non-null value produces an
 * empty JSON object, and reading returns the shared static CREATOR rather than building a new
 * object.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import com.google.gson.TypeAdapter;

public final class ReferralRejectedReasonCreatorTypeAdapter extends TypeAdapter
  implements GeneratedAdapter
{
  private com.google.gson.Gson gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public ReferralRejectedReasonCreatorTypeAdapter(com.google.gson.Gson paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    // Nothing from the value is written, so a non-null input always serializes as {}.
    paramWriter.beginObject();
    paramWriter.endObject();
  }

  @Override
public final Object read(com.google.gson.stream.JsonReader paramReader) throws java.io.IOException {
    if (paramReader.peek() == com.google.gson.stream.JsonToken.NULL)
    {
      paramReader.skipValue();
      return null;
    }
    ReferralRejectedReasonItems.CREATOR localCREATOR = ReferralRejectedReasonItems.CREATOR;
    // The reader and nameIndexer go to ReferralRejectedReasonItems.readArray, whose result is not
    // kept; every non-null read returns the same CREATOR.
    ReferralRejectedReasonItems.readArray(paramReader, nameIndexer);
    return localCREATOR;
  }
}
