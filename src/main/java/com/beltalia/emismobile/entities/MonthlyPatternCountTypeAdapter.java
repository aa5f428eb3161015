package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Field indices map both ways: 194 is dayCount and 95 is monthCount. The same 95 is used for
 * monthCount in MonthlyPatternSelectTypeAdapter.
 */
public final class MonthlyPatternCountTypeAdapter extends TypeAdapter implements TypeAdapterFactory {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public MonthlyPatternCountTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
        this.gson = gson;
        this.nameIndexReader = fieldIndexReader;
        this.nameWriter = fieldNameWriter;
    }

    @Override // com.google.gson.TypeAdapter
    public final void write(JsonWriter writer, Object obj) {
        if (obj == null) {
            writer.e();
            return;
        }
        MonthlyPatternCount monthlyPatternCount = (MonthlyPatternCount) obj;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.c();
        // Both counts are always written, dayCount first; reading does not depend on this order.
        fieldNameWriter.writeName(writer, 194);
        writer.value(Integer.valueOf(monthlyPatternCount.dayCount));
        fieldNameWriter.writeName(writer, 95);
        writer.value(Integer.valueOf(monthlyPatternCount.monthCount));
        writer.d();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) {
        if (reader.f() == JsonToken.NULL) {
            reader.o();
            return null;
        }
        MonthlyPatternCount monthlyPatternCount = new MonthlyPatternCount();
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.c();
        // Keys may arrive in any order, and a repeated key overwrites the earlier value. Any index
        // other than 95 or 194 takes the final branch without touching the result.
        while (reader.e()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            boolean hasValue = reader.f() != JsonToken.NULL;
            if (readIndex != 95) {
                if (readIndex != 194) {
                    reader.o();
                } else if (!hasValue) {
                    // A JSON null leaves dayCount at its value after construction; monthCount
                    // behaves the same.
                    reader.k();
                } else {
                    try {
                        monthlyPatternCount.dayCount = reader.n();
                    } catch (NumberFormatException e) {
                        // Rethrown as JsonSyntaxException so a non-numeric count surfaces as an
                        // ordinary Gson parse error.
                        throw new JsonSyntaxException(e);
                    }
                }
            } else if (!hasValue) {
                reader.k();
            } else {
                try {
                    monthlyPatternCount.monthCount = reader.n();
                } catch (NumberFormatException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        }
        reader.d();
        return monthlyPatternCount;
    }
}
