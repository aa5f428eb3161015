/*
 * Converts a QualifierItems value to and from a JSON object of three string fields keyed by
 * numeric ids rather than names. write emits the ids through the shared FieldNameWriter. read
 * turns each key back into an int with the FieldIndexReader, fills the matching field and skips
 * the rest, so both ends must use the same set of ids.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link QualifierItems}; field names are exchanged as numeric ids. */
public final class QualifierItemsAdapter extends TypeAdapter implements GeneratedAdapter {
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public QualifierItemsAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
		gson = context;
		fieldSelector = indexer;
		idWriter = writer;
	}

    @Override
    public final void write(com.google.gson.stream.JsonWriter out, Object value) throws java.io.IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		QualifierItems entity = (QualifierItems)value;

		FieldNameWriter nameWriter = idWriter;

		// Ids: 240 is displayText, 211 is code, 50 is term; code and term share their ids with
		// CodeDefinition and Code.
		out.beginObject();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.displayText) {
			nameWriter.writeName(out, 240);
			out.value(entity.displayText);
		}
		if ((Object) entity != entity.code) {
			nameWriter.writeName(out, 211);
			out.value(entity.code);
		}
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.value(entity.term);
		}

		out.endObject();
	}

    @Override
    public final Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
		if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
			// A JSON null in place of the object yields a null result instead of an empty
			// QualifierItems.
			in.skipValue();
			return null;
		}
		QualifierItems entity = new QualifierItems();
		FieldIndexReader indexer = fieldSelector;

		in.beginObject();
		while (in.hasNext()) {
			// Keys may arrive in any order; if a key is repeated, the last value wins.
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 240:
				if (notNull) {
					// A boolean token becomes "true" or "false" and a number comes back as its
					// text; an object or array here makes nextString throw, so that input fails.
					entity.displayText = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					// An explicit JSON null clears the field, which matches what write emits for a
					// null field.
					entity.displayText = null;
					in.nextNull();
				}
				break;
			case 211:
				if (notNull) {
					entity.code = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					entity.code = null;
					in.nextNull();
				}
				break;
			case 50:
				if (notNull) {
					entity.term = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					entity.term = null;
					in.nextNull();
				}
				break;
			default:
				// An unknown id is skipped together with its whole value.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
