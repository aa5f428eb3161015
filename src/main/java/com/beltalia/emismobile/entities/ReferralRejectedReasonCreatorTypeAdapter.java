package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;

import com.google.gson.r;

/**
 * Adapter whose read side returns ReferralRejectedReasonItems.CREATOR instances.
 */
public final class ReferralRejectedReasonCreatorTypeAdapter extends r
  implements TypeAdapterFactory
{
  private com.google.gson.f gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public ReferralRejectedReasonCreatorTypeAdapter(com.google.gson.f paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
  {
    gson = paramGson;
    nameIndexer = paramFieldIndexReader;
    nameWriter = paramFieldNameWriter;
  }

  @Override
public final void write(com.google.gson.stream.c_2 paramWriter, Object paramObject)
  {
    // Any non-null object is written as an empty JSON object. No field names are emitted, whatever
    // its contents.
    if (paramObject == null)
    {
      paramWriter.e();
      return;
    }
    paramWriter.c();
    paramWriter.d();
  }

  @Override
public final Object read(com.google.gson.stream.a_2 paramReader)
  {
    // A JSON null yields null without constructing a CREATOR.
    if (paramReader.f() == com.google.gson.stream.b_2.NULL)
    {
      paramReader.o();
      return null;
    }
    ReferralRejectedReasonItems.CREATOR localCREATOR = new ReferralRejectedReasonItems.CREATOR();
    ((ReferralRejectedReasonItems.CREATOR)null).createFromJsonRead(paramReader, nameIndexer);
    return localCREATOR;
  }
}
