/*
 * Converts an Uncoded value to and from a JSON object with two string fields, term under id 50 and
 * dataType under id 85. Ids are written through the FieldNameWriter and mapped back with the
 * FieldIndexReader.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link Uncoded}; field names are exchanged as numeric ids. */
public final class UncodedAdapter extends TypeAdapter implements GeneratedAdapter {
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public UncodedAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Uncoded entity = (Uncoded)value;

		FieldNameWriter nameWriter = idWriter;

		out.beginObject();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.value(entity.term);
		}
		if ((Object) entity != entity.dataType) {
			nameWriter.writeName(out, 85);
			out.value(entity.dataType);
		}

		out.endObject();
	}

    @Override
    public final Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
		if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
			// A top-level null gives a null result without building an Uncoded.
			in.skipValue();
			return null;
		}
		Uncoded entity = new Uncoded();
		FieldIndexReader indexer = fieldSelector;

		in.beginObject();
		while (in.hasNext()) {
			int ordinal = indexer.readIndex(in);
			// Tested before the switch so that a JSON null is consumed with nextNull instead of
			// being passed to nextString, which would throw.
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 50:
				if (notNull) {
					// A boolean token is stored as "true" or "false", and a number as its text.
					entity.term = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					// An explicit null clears the field to null.
					entity.term = null;
					in.nextNull();
				}
				break;
			case 85:
				if (notNull) {
					entity.dataType = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					entity.dataType = null;
					in.nextNull();
				}
				break;
			default:
				// Any other id, including ids that sibling adapters read, such as 211, is skipped
				// together with its value.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
