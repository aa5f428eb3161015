/*
 * Converts a Code to and from a JSON object whose keys are numeric field ids instead of names.
 * write emits the ids through the shared FieldNameWriter. read turns each key back into an int
 * with the FieldIndexReader and switches on it, so both sides must use the same ids: 215 numeric,
 * 211 code, 50 term, 216 units, 217 snomedConceptId, 140 qualifiers and 19 allowFutureDate. The
 * nested Qualifiers value is handled by another adapter, found through the Gson instance given to
 * the constructor.
 */
package com.beltalia.emismobile.entities.templates;

import com.google.gson.TypeAdapter;

import app.json.fields.RuntimeTypeAdapters;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link Code}; field names are exchanged as numeric ids. */
public final class CodeAdapter extends TypeAdapter implements GeneratedAdapter {
	/**
	 * Used in both directions to find the adapter for the nested Qualifiers value.
	 */
	private com.google.gson.Gson gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public CodeAdapter(com.google.gson.Gson context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Code entity = (Code)value;

		FieldNameWriter nameWriter = idWriter;

		out.beginObject();
		// Written first, yet read accepts the ids in any order.
		nameWriter.writeName(out, 215);
		out.value(entity.numeric);
		// always true, so every field is written, nulls included
		if ((Object) entity != entity.code) {
			nameWriter.writeName(out, 211);
			out.value(entity.code);
		}
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.value(entity.term);
		}
		if ((Object) entity != entity.units) {
			nameWriter.writeName(out, 216);
			out.value(entity.units);
		}
		if ((Object) entity != entity.snomedConceptId) {
			nameWriter.writeName(out, 217);
			out.value(entity.snomedConceptId);
		}
		if ((Object) entity != entity.qualifiers) {
			nameWriter.writeName(out, 140);
			// The adapter is chosen from the Gson context together with the value itself, while
			// read always asks Gson for the Qualifiers adapter by class.
			TypeAdapter adapter_Qualifiers = RuntimeTypeAdapters.resolveAdapterForClass(gson, Qualifiers.class, entity.qualifiers);
			adapter_Qualifiers.write(out, entity.qualifiers);
		}
		nameWriter.writeName(out, 19);
		out.value(entity.allowFutureDate);
		out.endObject();
	}

    @Override
    public final Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
		if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
			in.skipValue();
			return null;
		}
		Code entity = new Code();
		com.google.gson.Gson context = gson;
		FieldIndexReader indexer = fieldSelector;
		TypeAdapter adapter_Qualifiers = null;

		in.beginObject();
		while (in.hasNext()) {
			int ordinal = indexer.readIndex(in);
			// Checked before the switch so that every case can consume a JSON null with nextNull
			// instead of passing it to a value reader.
			boolean notNull = in.peek() != com.google.gson.stream.JsonToken.NULL;
			switch (ordinal) {
			case 19:
				if (notNull) {
					entity.allowFutureDate = (Boolean) context.getAdapter(Boolean.class).read(in);
				} else {
					// A JSON null leaves allowFutureDate at whatever new Code() gave it, whereas
					// the string fields below are set to null.
					in.nextNull();
				}
				break;
			case 215:
				if (notNull) {
					entity.numeric = (Boolean) context.getAdapter(Boolean.class).read(in);
				} else {
					in.nextNull();
				}
				break;
			case 211:
				if (notNull) {
					// A boolean token is stored as "true" or "false", and a number comes back as
					// its text from nextString; an object or array here makes nextString throw.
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
			case 216:
				if (notNull) {
					entity.units = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					entity.units = null;
					in.nextNull();
				}
				break;
			case 217:
				if (notNull) {
					entity.snomedConceptId = (in.peek() != com.google.gson.stream.JsonToken.BOOLEAN) ? in.nextString() : Boolean.toString(in.nextBoolean());
				} else {
					entity.snomedConceptId = null;
					in.nextNull();
				}
				break;
			case 140:
				if (notNull) {
					adapter_Qualifiers = context.getAdapter(Qualifiers.class);
					entity.qualifiers = (Qualifiers) adapter_Qualifiers.read(in);
				} else {
					entity.qualifiers = null;
					in.nextNull();
				}
				break;
			default:
				// An unknown id is skipped together with its whole value, nested objects included,
				// so extra keys do not stop the read.
				in.skipValue();
			}
		}
		in.endObject();
		return entity;
	}
}
