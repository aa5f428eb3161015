/*
 * Converts DailyPattern objects to and from JSON for Gson, naming its two properties by integer
 * through a FieldNameWriter on output and a FieldIndexReader on input. For a non-null object,
 * write emits dayPattern under 79 and everyWeekday under 29. read accepts the two keys in any
 * order and skips every other key.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class DailyPatternAdapter extends TypeAdapter implements GeneratedAdapter
{

    private Gson gson;

    private FieldIndexReader fieldReader;

    private FieldNameWriter fieldWriter;

    public DailyPatternAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter)
    {
        this.gson = gson;
        fieldReader = fieldIndexReader;
        fieldWriter = fieldNameWriter;
    }

    @Override
    public final void write(JsonWriter writer, Object obj) throws IOException
    {
        DailyPattern dailyPattern = (DailyPattern) obj;
        if (null == dailyPattern)
        {
            writer.nullValue();
            return;
        }
        FieldNameWriter fieldNameWriter = fieldWriter;
        writer.beginObject();
        // Compares the object with its own field, so it always passes.
        if ((Object) dailyPattern != dailyPattern.dayPattern)
        {
            fieldNameWriter.writeName(writer, 79);
            writer.value((dailyPattern.dayPattern));
        }
        // everyWeekday is written with no guard, so its key appears for every non-null
        // DailyPattern.
        fieldNameWriter.writeName(writer, 29);
        writer.value(dailyPattern.everyWeekday);
        writer.endObject();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException
    {
        if (reader.peek() == JsonToken.NULL)
        {
            reader.skipValue();
            return null;
        }
        // Properties absent from the input keep the values the no-arg constructor gives.
        DailyPattern dailyPattern = new DailyPattern();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = fieldReader;
        reader.beginObject();
        while (reader.hasNext())
        {
            int fieldIndex = fieldIndexReader.readIndex(reader);
            boolean notNull = reader.peek() != JsonToken.NULL;
            // 29 must match the number write passes for everyWeekday, and 79 the number for
            // dayPattern; any other integer falls through to skipValue.
            if (fieldIndex == 29)
            {
                if (notNull)
                {
                    dailyPattern.everyWeekday = (Boolean) gson.getAdapter(Boolean.class).read(reader);
                }
                else
                {
                    // a null value leaves the flag unchanged
                    reader.nextNull();
                }
            }
            else if (fieldIndex == 79)
            {
                if (notNull)
                {
                    // String tokens are kept as text and a boolean token becomes "true" or
                    // "false", the same rule CarePlanTargetsAdapter applies to its string fields.
                    dailyPattern.dayPattern = reader.peek() != JsonToken.BOOLEAN ? reader.nextString()
                            : Boolean.toString(reader.nextBoolean());
                }
                else
                {
                    // Unlike everyWeekday, a JSON null clears dayPattern.
                    dailyPattern.dayPattern = null;
                    reader.nextNull();
                }
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
        return dailyPattern;
    }

}
