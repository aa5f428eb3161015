/*
 * Converts a Coded, which holds a CodeDefinition and an ArrayList of QualifierItems, to and from a
 * JSON object keyed by the numeric ids 89 and 40. Both fields are nested values. write hands each
 * one to an adapter resolved through RuntimeTypeAdapters and the Gson context. read asks that Gson
 * for the CodeDefinition adapter or the ArrayList<QualifierItems> adapter, so the inner format
 * depends on what that Gson returns.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.RuntimeTypeAdapters;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import java.util.ArrayList;

/** Gson adapter for {@link Coded}; field names are exchanged as numeric ids. */
public final class CodedAdapter extends TypeAdapter implements GeneratedAdapter {
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public CodedAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Coded entity = (Coded)value;

		FieldNameWriter nameWriter = idWriter;

		out.beginObject();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.codeDefinition) {
			nameWriter.writeName(out, 89);
			TypeAdapter adapter_CodeDefinition = RuntimeTypeAdapters.resolveAdapterForClass(gson, CodeDefinition.class, entity.codeDefinition);
			adapter_CodeDefinition.write(out, entity.codeDefinition);
		}
		if ((Object) entity != entity.items) {
			nameWriter.writeName(out, 40);
			// A new QualifierItemsListType instance carries the full generic type
			// ArrayList<QualifierItems>, which a plain class literal cannot express.
			TypeAdapter adapter_ArrayList_QualifierItems = RuntimeTypeAdapters.resolveAdapterForToken(gson, new QualifierItemsListType(), entity.items);
			adapter_ArrayList_QualifierItems.write(out, entity.items);
		}

		out.endObject();
	}

    @Override
    public final Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
		if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
			in.skipValue();
			return null;
		}
		Coded entity = new Coded();
		com.google.gson.Gson context = gson;
		FieldIndexReader indexer = fieldSelector;
		// Each adapter is fetched only when its key appears with a non-null value.
		TypeAdapter adapter_ArrayList_QualifierItems = null;
		TypeAdapter adapter_CodeDefinition = null;

		in.beginObject();
		while (in.hasNext()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 40:
				if (notNull) {
					adapter_ArrayList_QualifierItems = context.getAdapter(new QualifierItemsListType());
					entity.items = (ArrayList) adapter_ArrayList_QualifierItems.read(in);
				} else {
					// A JSON null for the list sets items to null, not to an empty list.
					entity.items = null;
					in.nextNull();
				}
				break;
			case 89:
				if (notNull) {
					adapter_CodeDefinition = context.getAdapter(CodeDefinition.class);
					entity.codeDefinition = (CodeDefinition) adapter_CodeDefinition.read(in);
				} else {
					entity.codeDefinition = null;
					in.nextNull();
				}
				break;
			default:
				// Any other id is skipped together with its whole value, so unknown keys are
				// ignored.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
