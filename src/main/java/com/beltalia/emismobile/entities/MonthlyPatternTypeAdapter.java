package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.TypeAdapterFactory;
import app.json.fields.TypeAdapters;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Writes and reads the two nested parts under indices 129 (patternCount) and 161 (patternSelect).
 * Their contents are handled by the adapters Gson supplies for those classes, not here.
 */
public final class MonthlyPatternTypeAdapter extends TypeAdapter implements TypeAdapterFactory {
    private Gson gson;
    private FieldIndexReader nameIndexReader;
    private FieldNameWriter nameWriter;

    public MonthlyPatternTypeAdapter(Gson gson, FieldIndexReader fieldIndexReader, FieldNameWriter fieldNameWriter) {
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
        MonthlyPattern monthlyPattern = (MonthlyPattern) obj;
        Gson gson = this.gson;
        FieldNameWriter fieldNameWriter = this.nameWriter;
        writer.c();
        // Reference comparison that holds for any field value, null included
        if ((Object) monthlyPattern != monthlyPattern.patternCount) {
            // The check always holds, so both parts are always named. A null part is still handed
            // to the nested adapter's write, which must therefore accept null.
            fieldNameWriter.writeName(writer, 129);
            MonthlyPatternCount monthlyPatternCount = monthlyPattern.patternCount;
            TypeAdapters.resolveAdapterForClass(gson, MonthlyPatternCount.class, monthlyPatternCount).write(writer, monthlyPatternCount);
        }
        if ((Object) monthlyPattern != monthlyPattern.patternSelect) {
            fieldNameWriter.writeName(writer, 161);
            MonthlyPatternSelect monthlyPatternSelect = monthlyPattern.patternSelect;
            TypeAdapters.resolveAdapterForClass(gson, MonthlyPatternSelect.class, monthlyPatternSelect).write(writer, monthlyPatternSelect);
        }
        writer.d();
    }

    @Override // com.google.gson.TypeAdapter
    public final Object read(JsonReader reader) {
        if (reader.f() == JsonToken.NULL) {
            reader.o();
            return null;
        }
        MonthlyPattern monthlyPattern = new MonthlyPattern();
        Gson gson = this.gson;
        FieldIndexReader fieldIndexReader = this.nameIndexReader;
        reader.c();
        while (reader.e()) {
            int readIndex = fieldIndexReader.readIndex(reader);
            boolean hasValue = reader.f() != JsonToken.NULL;
            // Keys may come in any order; an index other than 129 or 161 takes the innermost
            // branch and leaves the pattern unchanged.
            if (readIndex != 129) {
                if (readIndex != 161) {
                    reader.o();
                } else if (!hasValue) {
                    monthlyPattern.patternSelect = null;
                    reader.k();
                } else {
                    // The nested adapter consumes the whole sub-object, leaving the stream at the
                    // next key of this loop.
                    monthlyPattern.patternSelect = (MonthlyPatternSelect) gson.getAdapter(MonthlyPatternSelect.class).read(reader);
                }
            } else if (!hasValue) {
                // An explicit JSON null clears the part without calling the nested adapter.
                monthlyPattern.patternCount = null;
                reader.k();
            } else {
                monthlyPattern.patternCount = (MonthlyPatternCount) gson.getAdapter(MonthlyPatternCount.class).read(reader);
            }
        }
        reader.d();
        return monthlyPattern;
    }
}
