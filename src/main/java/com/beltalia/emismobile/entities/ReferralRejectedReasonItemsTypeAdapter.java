/*
 * Converts ReferralRejectedReasonItems to and from a flat JSON object with six properties: the int
 * id, the strings text and code, and three flags isDischarge, isRejection and isActive. Names go
 * out by index through FieldNameWriter and come back through FieldIndexReader, so each field's
 * index (134, 135, 211, 31, 17, 187) must be the same in write and read. The flags are read with
 * Gson's own Boolean adapter, while strings and ints are read directly from the JsonReader.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

public final class ReferralRejectedReasonItemsTypeAdapter extends TypeAdapter
  implements GeneratedAdapter
{
  /**
   * gson is needed by read, which asks it for the Boolean adapter; write never touches it.
   */
  private com.google.gson.Gson gson;
  private FieldIndexReader nameIndexer;
  private FieldNameWriter nameWriter;

  public ReferralRejectedReasonItemsTypeAdapter(com.google.gson.Gson paramGson, FieldIndexReader paramFieldIndexReader, FieldNameWriter paramFieldNameWriter)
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
    ReferralRejectedReasonItems localReferralRejectedReasonItems = (ReferralRejectedReasonItems)paramObject;
    FieldNameWriter localFieldNameWriter = nameWriter;
    paramWriter.beginObject();
    // Output order is id, text, isDischarge, isRejection, isActive, code; the int and the three
    // flags are written every time.
    localFieldNameWriter.writeName(paramWriter, 134);
    paramWriter.value(Integer.valueOf(localReferralRejectedReasonItems.id));
    if ((Object)localReferralRejectedReasonItems != localReferralRejectedReasonItems.text)
    {
      localFieldNameWriter.writeName(paramWriter, 135);
      paramWriter.value(localReferralRejectedReasonItems.text);
    }
    localFieldNameWriter.writeName(paramWriter, 31);
    paramWriter.value(localReferralRejectedReasonItems.isDischarge);
    localFieldNameWriter.writeName(paramWriter, 17);
    paramWriter.value(localReferralRejectedReasonItems.isRejection);
    localFieldNameWriter.writeName(paramWriter, 187);
    paramWriter.value(localReferralRejectedReasonItems.isActive);
    if ((Object)localReferralRejectedReasonItems != localReferralRejectedReasonItems.code)
    {
      localFieldNameWriter.writeName(paramWriter, 211);
      paramWriter.value(localReferralRejectedReasonItems.code);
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
    ReferralRejectedReasonItems localReferralRejectedReasonItems = new ReferralRejectedReasonItems();
    com.google.gson.Gson localGson = gson;
    FieldIndexReader localFieldIndexReader = nameIndexer;
    paramReader.beginObject();
    while (paramReader.hasNext())
    {
      // readIndex maps each property name to the index used by write; properties may arrive in any
      // order, and a later duplicate overwrites an earlier one.
      int i = localFieldIndexReader.readIndex(paramReader);
      int j = 0;
      if (paramReader.peek() != com.google.gson.stream.JsonToken.NULL)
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
                  // Unrecognised properties are skipped, value and all.
                  paramReader.skipValue();
                  continue;
                }
                if (j != 0)
                {
                  // A JSON boolean is turned into the text "true" or "false"; other tokens go
                  // through nextString, which in Gson also returns numbers as text, so 42 becomes
                  // "42".
                  localReferralRejectedReasonItems.text = (paramReader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? paramReader.nextString() : Boolean.toString(paramReader.nextBoolean()));
                  continue;
                }
                localReferralRejectedReasonItems.text = null;
              }
              else if (j != 0)
              {
                try
                {
                  // An id such as 7.5 or "x" makes nextInt throw NumberFormatException, which
                  // surfaces as JsonSyntaxException; a null id falls through to nextNull and the
                  // field keeps its initial value.
                  localReferralRejectedReasonItems.id = paramReader.nextInt();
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
                localReferralRejectedReasonItems.code = (paramReader.peek() != com.google.gson.stream.JsonToken.BOOLEAN ? paramReader.nextString() : Boolean.toString(paramReader.nextBoolean()));
                continue;
              }
              localReferralRejectedReasonItems.code = null;
            }
          }
          else if (j != 0)
          {
            // A null flag skips this branch, reaches nextNull and leaves the flag at its initial
            // value rather than assigning null.
            localReferralRejectedReasonItems.isActive = ((Boolean)localGson.getAdapter(Boolean.class).read(paramReader));
            continue;
          }
        }
        else if (j != 0)
        {
          localReferralRejectedReasonItems.isDischarge = ((Boolean)localGson.getAdapter(Boolean.class).read(paramReader));
          continue;
        }
      }
      else if (j != 0)
      {
        localReferralRejectedReasonItems.isRejection = ((Boolean)localGson.getAdapter(Boolean.class).read(paramReader));
        continue;
      }
      // Every null-valued known property ends here, so the null token is consumed and the reader
      // is positioned on the next name.
      paramReader.nextNull();
    }
    paramReader.endObject();
    return localReferralRejectedReasonItems;
  }
}
