/*
 * Converts a Qualifiers value to and from a JSON object keyed by numeric ids: a list of Coded
 * entries under 205 and a list of Uncoded entries under 185. Each list is written by an adapter
 * resolved through RuntimeTypeAdapters, and read by the adapter that Gson returns for the list's
 * TypeToken. The element format therefore depends on what that Gson has for Coded and Uncoded.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.RuntimeTypeAdapters;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import java.util.List;

/** Gson adapter for {@link Qualifiers}; field names are exchanged as numeric ids. */
public final class QualifiersAdapter extends TypeAdapter implements GeneratedAdapter {
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public QualifiersAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Qualifiers entity = (Qualifiers)value;

		FieldNameWriter nameWriter = idWriter;

		out.beginObject();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.coded) {
			nameWriter.writeName(out, 205);
			// The CodedListType instance supplies the generic type List<Coded>, which a class
			// literal cannot express.
			TypeAdapter adapter_List_Coded = RuntimeTypeAdapters.resolveAdapterForToken(gson, new CodedListType(), entity.coded);
			adapter_List_Coded.write(out, entity.coded);
		}
		if ((Object) entity != entity.uncoded) {
			nameWriter.writeName(out, 185);
			TypeAdapter adapter_List_Uncoded = RuntimeTypeAdapters.resolveAdapterForToken(gson, new UncodedListType(), entity.uncoded);
			adapter_List_Uncoded.write(out, entity.uncoded);
		}

		out.endObject();
	}

    @Override
    public final Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
		if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
			in.skipValue();
			return null;
		}
		Qualifiers entity = new Qualifiers();
		com.google.gson.Gson context = gson;
		FieldIndexReader indexer = fieldSelector;
		// Both stay null unless their key appears with a non-null value, and each occurrence of
		// the key fetches the adapter again.
		TypeAdapter adapter_List_Coded = null;
		TypeAdapter adapter_List_Uncoded = null;

		in.beginObject();
		while (in.hasNext()) {
			// Keys may come in either order, because the switch handles each one on its own.
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 185:
				if (notNull) {
					adapter_List_Uncoded = context.getAdapter(new UncodedListType());
					entity.uncoded = (List) adapter_List_Uncoded.read(in);
				} else {
					// A JSON null stores null, not an empty list.
					entity.uncoded = null;
					in.nextNull();
				}
				break;
			case 205:
				if (notNull) {
					adapter_List_Coded = context.getAdapter(new CodedListType());
					entity.coded = (List) adapter_List_Coded.read(in);
				} else {
					entity.coded = null;
					in.nextNull();
				}
				break;
			default:
				// Any id other than 185 or 205 is skipped together with its whole value.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
