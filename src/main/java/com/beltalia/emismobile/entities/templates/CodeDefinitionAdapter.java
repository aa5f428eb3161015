/*
 * Converts a CodeDefinition to and from a JSON object that holds two string fields keyed by
 * numeric ids, 211 for code and 50 for term, using the injected FieldNameWriter and
 * FieldIndexReader.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link CodeDefinition}; field names are exchanged as numeric ids. */
public final class CodeDefinitionAdapter extends TypeAdapter implements GeneratedAdapter {
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public CodeDefinitionAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		CodeDefinition entity = (CodeDefinition)value;

		FieldNameWriter nameWriter = idWriter;

		// Null fields are written as JSON null, so read sees both keys and sets those fields to
		// null explicitly.
		out.beginObject();

		// always true, so every field is written, nulls included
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
			in.skipValue();
			return null;
		}
		CodeDefinition entity = new CodeDefinition();
		FieldIndexReader indexer = fieldSelector;

		in.beginObject();
		while (in.hasNext()) {
			// The reader turns each key into the int compared below; keys are accepted in any
			// order, and a repeated key overwrites the earlier value.
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 211:
				if (notNull) {
					// A boolean token becomes the text "true" or "false" instead of being
					// rejected, and a number token is read as its text.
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
				// Skips the value of any id other than 211 or 50, so unexpected keys are ignored.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
