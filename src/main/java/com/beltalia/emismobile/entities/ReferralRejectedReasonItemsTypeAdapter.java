package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;

import com.google.gson.JsonSyntaxException;
import com.google.gson.r;

/**
 * Maps ReferralRejectedReasonItems to and from a JSON object keyed by integer indices. Write and
 * read must agree on them: 134 id, 135 text, 31 isDischarge, 17 isRejection, 187 isActive, 211
 * code.
 */
public final class ReferralRejectedReasonItemsTypeAdapter extends r
  implements TypeAdapterFactory
{
  private com.google.gson.f gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public ReferralRejectedReasonItemsTypeAdapter(com.google.gson.f paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    ReferralRejectedReasonItems localReferralRejectedReasonItems = (ReferralRejectedReasonItems)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.c();
    localFieldNameWriter.writeName(paramWriter, 134);
    // id and the three flags are always written. Only text and code sit behind a condition.
    paramWriter.a(Integer.valueOf(localReferralRejectedReasonItems.id));
    if ((Object)localReferralRejectedReasonItems != localReferralRejectedReasonItems.text)
    {
      localFieldNameWriter.writeName(paramWriter, 135);
      paramWriter.b(localReferralRejectedReasonItems.text);
    }
    localFieldNameWriter.writeName(paramWriter, 31);
    paramWriter.a(localReferralRejectedReasonItems.isDischarge);
    localFieldNameWriter.writeName(paramWriter, 17);
    paramWriter.a(localReferralRejectedReasonItems.isRejection);
    localFieldNameWriter.writeName(paramWriter, 187);
    paramWriter.a(localReferralRejectedReasonItems.isActive);
    if ((Object)localReferralRejectedReasonItems != localReferralRejectedReasonItems.code)
    {
      localFieldNameWriter.writeName(paramWriter, 211);
      paramWriter.b(localReferralRejectedReasonItems.code);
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
    ReferralRejectedReasonItems localReferralRejectedReasonItems = new ReferralRejectedReasonItems();
    com.google.gson.f localGson = gson;
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.c();
    while (paramReader.e())
    {
      // The null test runs before any value is read. j is 1 only for a non-null value.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.f() != com.google.gson.stream.b_2.NULL)
        j = 1;
      if (i != 17)
      {
        if (i != 31)
        {
          if (i != 187)
          {
            if (i != 211)
            {
              if (i != 134)
              {
                if (i != 135)
                {
                  // Indices outside the six listed are never assigned to a field.
                  paramReader.o();
                  continue;
                }
                if (j != 0)
                {
                  // A JSON boolean is accepted as text and stored as its string form, so true
                  // becomes "true".
                  localReferralRejectedReasonItems.text = (paramReader.f() != com.google.gson.stream.b_2.BOOLEAN ? paramReader.i() : Boolean.toString(paramReader.j()));
                  continue;
                }
                localReferralRejectedReasonItems.text = null;
              }
              else if (j != 0)
              {
                try
                {
                  localReferralRejectedReasonItems.id = paramReader.n();
                  continue;
                }
                catch (NumberFormatException localNumberFormatException)
                {
                  // A bad id surfaces as Gson's JsonSyntaxException, keeping the original
                  // exception as its cause.
                  JsonSyntaxException localJsonSyntaxException = new JsonSyntaxException(localNumberFormatException);
                  throw localJsonSyntaxException;
                }
              }
            }
            else
            {
              if (j != 0)
              {
                // code takes booleans the same way as text, for example false becomes "false".
                localReferralRejectedReasonItems.code = (paramReader.f() != com.google.gson.stream.b_2.BOOLEAN ? paramReader.i() : Boolean.toString(paramReader.j()));
                continue;
              }
              localReferralRejectedReasonItems.code = null;
            }
          }
          else if (j != 0)
          {
            // The flags are read through Gson's Boolean adapter, so each takes a boxed Boolean.
            localReferralRejectedReasonItems.isActive = ((Boolean)localGson.a(Boolean.class).read(paramReader));
            continue;
          }
        }
        else if (j != 0)
        {
          localReferralRejectedReasonItems.isDischarge = ((Boolean)localGson.a(Boolean.class).read(paramReader));
          continue;
        }
      }
      else if (j != 0)
      {
        localReferralRejectedReasonItems.isRejection = ((Boolean)localGson.a(Boolean.class).read(paramReader));
        continue;
      }
      // Reached for a null in any field. text and code are already cleared, while id and the flags
      // keep their constructed or earlier duplicate value.
      paramReader.k();
    }
    paramReader.d();
    return localReferralRejectedReasonItems;
  }
}
