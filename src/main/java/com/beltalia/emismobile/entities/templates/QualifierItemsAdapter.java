package com.beltalia.emismobile.entities.templates;

import com.google.gson.r;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link QualifierItems}; field names are exchanged as numeric ids. */
public final class QualifierItemsAdapter extends r implements GeneratedAdapter {
	private com.google.gson.f gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	/**
	 * Keeps the context and the id reader and writer for every later call; none is replaced
	 * afterwards.
	 */
	public QualifierItemsAdapter(com.google.gson.f context, FieldIndexReader indexer, FieldNameWriter writer) {
		gson = context;
		fieldSelector = indexer;
		idWriter = writer;
	}

    @Override
    public final void write(com.google.gson.stream.c_2 out, Object value) {
		if (value == null) {
			out.e();
			return;
		}
		QualifierItems entity = (QualifierItems)value;

		FieldNameWriter nameWriter = idWriter;

		// Ids: 116 is displayText, 211 is code, 50 is term; code and term share their ids with
		// CodeDefinition and Code.
		out.c();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.displayText) {
			nameWriter.writeName(out, 116);
			out.b(entity.displayText);
		}
		if ((Object) entity != entity.code) {
			nameWriter.writeName(out, 211);
			out.b(entity.code);
		}
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.b(entity.term);
		}

		out.d();
	}

    @Override
    public final Object read(com.google.gson.stream.a_2 in) {
		// A NULL token for the whole object returns null, not an empty QualifierItems.
		if (in.f() == com.google.gson.stream.b_2.NULL) {
			in.o();
			return null;
		}
		QualifierItems entity = new QualifierItems();
		FieldIndexReader indexer = fieldSelector;

		in.c();
		while (in.e()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.f() != com.google.gson.stream.b_2.NULL;
			switch (ordinal) {
			case 116:
				if (notNull) {
					// A boolean token is kept as its text, so true becomes "true".
					entity.displayText = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.displayText = null;
					in.k();
				}
				break;
			case 211:
				if (notNull) {
					entity.code = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.code = null;
					in.k();
				}
				break;
			case 50:
				if (notNull) {
					entity.term = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.term = null;
					in.k();
				}
				break;
			// Other ids leave the entity unchanged; an empty object yields every field as new
			// QualifierItems() left it.
			default:
				in.o();
			}
		}
		in.d();
		return entity;
	}
}
