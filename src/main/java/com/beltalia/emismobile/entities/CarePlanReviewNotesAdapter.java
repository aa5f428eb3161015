/*
 * Serialises and parses CarePlanReviewNotes for Gson. write emits seven fields under numeric name
 * indices through the FieldNameWriter. read turns each incoming key into an index with the
 * FieldIndexReader and dispatches on it. Each field keeps one index in both directions: for
 * example, reviewNote is 192 when written and when read. The Integer id and the two Long ids go
 * through adapters reached from the shared Gson, and the four string fields are written and read
 * on the stream directly.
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

public final class CarePlanReviewNotesAdapter extends TypeAdapter implements GeneratedAdapter {

	private Gson gson;
	private FieldNameWriter nameWriter;
	private FieldIndexReader nameIndexer;

	/**
	 * The index reader comes before the writer in the parameter list, so callers must pass them in
	 * that order.
	 */
	public CarePlanReviewNotesAdapter(Gson gson, FieldIndexReader nameIndexer, FieldNameWriter nameWriter) {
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
		// An argument of any other type fails here with a ClassCastException.
		CarePlanReviewNotes value = (CarePlanReviewNotes) object;
		Gson root = this.gson;
		FieldNameWriter names = this.nameWriter;
        writer.beginObject();
        // These reference checks never match, so every field is written
        if ((Object) value != value.reviewNoteId) {
            names.writeName(writer, 204);
            // reviewNoteId is the only Integer field. It goes through an adapter chosen by
            // resolveAdapterForClass from Integer.class and the value, while the two ids below use
            // Long.class.
            RuntimeTypeAdapters.resolveAdapterForClass(root, Integer.class, value.reviewNoteId).write(writer, value.reviewNoteId);
        }
		if ((Object) value != value.reviewNoteDate) {
            names.writeName(writer, 97);
            writer.value(value.reviewNoteDate);
		}
        if ((Object) value != value.reviewNote) {
            names.writeName(writer, 192);
            writer.value(value.reviewNote);
		}
        if ((Object) value != value.reviewNoteAddedByUserInRoleId) {
            names.writeName(writer, 237);
            RuntimeTypeAdapters.resolveAdapterForClass(root, Long.class, value.reviewNoteAddedByUserInRoleId).write(writer, value.reviewNoteAddedByUserInRoleId);
        }
		if ((Object) value != value.reviewNoteAddedByUserDisplayName) {
            names.writeName(writer, 144);
            writer.value(value.reviewNoteAddedByUserDisplayName);
		}
		if ((Object) value != value.reviewNoteOrganisationId) {
            names.writeName(writer, 101);
            // Written with the same Long resolution as reviewNoteAddedByUserInRoleId, under a
            // separate index.
            RuntimeTypeAdapters.resolveAdapterForClass(root, Long.class, value.reviewNoteOrganisationId).write(writer, value.reviewNoteOrganisationId);
		}
		if ((Object) value != value.reviewNoteOrganisationDisplayName) {
            names.writeName(writer, 198);
            writer.value(value.reviewNoteOrganisationDisplayName);
		}
		writer.endObject();
	}

	@Override
	public final Object read(JsonReader reader) throws IOException {
		// A top-level JSON null is consumed and yields null rather than an empty object.
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return null;
		}
	    CarePlanReviewNotes result = new CarePlanReviewNotes();
	    Gson root = this.gson;
	    FieldIndexReader names = this.nameIndexer;
	    reader.beginObject();
        while (reader.hasNext()) {
        	// readIndex consumes the property name and leaves the value as the next token.
        	int fieldName = names.readIndex(reader);
            // True when the value is present. Present values are read and continue bypasses the
            // nextNull at the bottom of the loop. A JSON null instead clears the field and breaks
            // out so nextNull can consume it.
            boolean nullValue = reader.peek() != JsonToken.NULL ? true : false;
            switch (fieldName) {
                case 204:
                    if (nullValue) {
                        // With Gson's default Integer adapter, a number outside int range, such as
                        // 3000000000, fails with a JsonSyntaxException instead of wrapping.
                        result.reviewNoteId = root.<Integer>getAdapter(Integer.class).read(reader);
                        continue;
                    }
                    result.reviewNoteId = null;
                    break;
                case 237:
                    if (nullValue) {
                        // Read with the Long adapter from Gson, matching the Long resolution used
                        // when writing.
                        result.reviewNoteAddedByUserInRoleId = root.<Long>getAdapter(Long.class).read(reader);
                        continue;
                    }
                    result.reviewNoteAddedByUserInRoleId = null;
                    break;
                case 97:
                    if (nullValue) {
                        // A boolean token is stored as its text, so false becomes "false". Other
                        // tokens are read with nextString.
                        result.reviewNoteDate = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                        continue;
                    }
                    result.reviewNoteDate = null;
                    break;
                case 192:
                	if (nullValue) {
                		result.reviewNote = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                		continue;
                	}
                	// Reached only for a JSON null. The break leads to nextNull, which consumes
                	// the null token.
                	result.reviewNote = null;
                	break;
                case 101:
                	if (nullValue) {
                		result.reviewNoteOrganisationId = root.<Long>getAdapter(Long.class).read(reader);
                		continue;
                	}
                	result.reviewNoteOrganisationId = null;
                	break;
                case 144:
                	if (nullValue) {
                		result.reviewNoteAddedByUserDisplayName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                		continue;
                	}
                	result.reviewNoteAddedByUserDisplayName = null;
                	break;
                case 198:
                	if (nullValue) {
                		result.reviewNoteOrganisationDisplayName = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                		continue;
                	}
                	result.reviewNoteOrganisationDisplayName = null;
                	break;
                default:
                    // An unrecognised index has its value skipped whole, arrays and objects
                    // included. continue avoids the nextNull call, which would fail on a non-null
                    // value.
                    reader.skipValue();
                    continue;
            }
            // A known field held JSON null: consume it
            reader.nextNull();
        }
        // endObject consumes the closing brace, and the loop above must have consumed every member
        // before it.
        reader.endObject();
	    return(result);
	}
	
}
