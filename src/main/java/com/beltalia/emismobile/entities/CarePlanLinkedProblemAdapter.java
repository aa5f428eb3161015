/*
 * Converts CarePlanLinkedProblem objects to and from JSON for Gson, one object per call. write
 * emits six fields, each under a numeric name index given to the FieldNameWriter. read turns each
 * incoming key into an index through the FieldIndexReader and switches on it, so both methods must
 * use the same index for a field (onSetDate is 210 in both). String fields are handled on the
 * stream directly, while the Long and Boolean values go through adapters reached from the shared
 * Gson instance.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.RuntimeTypeAdapters;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public final class CarePlanLinkedProblemAdapter extends TypeAdapter implements GeneratedAdapter {

	/**
	 * Shared Gson used to find the Long adapter when writing and the Long and Boolean adapters
	 * when reading.
	 */
	private Gson gson;
	private FieldNameWriter nameWriter;
	private FieldIndexReader nameIndexer;

	public CarePlanLinkedProblemAdapter(Gson gson, FieldIndexReader nameIndexer, FieldNameWriter nameWriter) {
		this.gson = gson;
		this.nameIndexer = nameIndexer;
		this.nameWriter = nameWriter;
	}
	
	@Override
	public final void write(JsonWriter writer, Object object) throws IOException {
		if (object == null) {
			writer.nullValue();
			return;
		}
		// Any object of another type fails here with a ClassCastException.
		CarePlanLinkedProblem value = (CarePlanLinkedProblem) object;
		Gson root = this.gson;
		FieldNameWriter names = this.nameWriter;
		writer.beginObject();
		// These reference checks never match, so every field is written
		if ((Object) value != value.displayName) {
			names.writeName(writer, 46);
			writer.value(value.displayName);
		}
		if ((Object) value != value.observationId) {
			names.writeName(writer, 191);
			// observationId is written by the adapter that resolveAdapterForClass picks from the
			// declared Long class and the value itself, not by a direct stream call like the other
			// fields.
			RuntimeTypeAdapters.resolveAdapterForClass(root, Long.class, value.observationId).write(writer, value.observationId);
		}
		if ((Object) value != value.status) {
			names.writeName(writer, 152);
			writer.value(value.status);
		}
		if ((Object) value != value.onSetDate) {
			names.writeName(writer, 210);
			writer.value(value.onSetDate);
		}
		if ((Object) value != value.problemGuid) {
			names.writeName(writer, 236);
			writer.value(value.problemGuid);
		}
		if ((Object) value != value.isNotAProblem) {
			names.writeName(writer, 172);
			writer.value(value.isNotAProblem);
		}
		writer.endObject();
	}

	@Override
	public final Object read(JsonReader reader) throws IOException {
		// A top-level JSON null gives a null result rather than an empty CarePlanLinkedProblem.
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return null;
		}
		CarePlanLinkedProblem result = new CarePlanLinkedProblem();
		Gson root = this.gson;
		FieldIndexReader names = this.nameIndexer;
		reader.beginObject();
		while (reader.hasNext()) {
			// readIndex consumes the property name, so the peek on the next line sees the value's
			// token.
			int fieldName = names.readIndex(reader);
			// True when the value is not JSON null. A present value is read and continue skips the
			// nextNull at the bottom of the loop. A null value sets the field to null and breaks
			// out so that nextNull consumes it.
			boolean nullValue = reader.peek() != JsonToken.NULL ? true : false;
			switch (fieldName) {
				case 210:
					if (nullValue) {
						// A boolean token is stored as its text, so true becomes "true". Other
						// tokens go to nextString, which Gson's JsonReader also uses for numbers.
						result.onSetDate = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
						continue;
					}
					result.onSetDate = null;
					break;
				case 236:
					if (nullValue) {
						result.problemGuid = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
						continue;
					}
					result.problemGuid = null;
					break;
				case 191:
					if (nullValue) {
						result.observationId = root.<Long>getAdapter(Long.class).read(reader);
						continue;
					}
					result.observationId = null;
					break;
				case 172:
					if (nullValue){
						// isNotAProblem is read as a boxed Boolean, so it can hold null as well as
						// true or false.
						result.isNotAProblem = root.<Boolean>getAdapter(Boolean.class).read(reader);
						continue;
					}
					result.isNotAProblem = null;
					break;
				case 152:
					if (nullValue) {
						result.status = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
						continue;
					}
					result.status = null;
					break;
				case 46:
					if (nullValue) {
						result.displayName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
						continue;
					}
					result.displayName = null;
					break;
				default:
					// An unknown index has its whole value skipped, nested objects included, so
					// extra keys don't stop parsing.
					reader.skipValue();
					continue;
			}
			// A known field held JSON null: consume it
			reader.nextNull();
		}
		reader.endObject();
		// The object is returned only after endObject has consumed the closing brace.
		return result;
	}
}
