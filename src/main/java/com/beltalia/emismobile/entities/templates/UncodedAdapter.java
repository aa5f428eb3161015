package com.beltalia.emismobile.entities.templates;

import com.google.gson.r;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link Uncoded}; field names are exchanged as numeric ids. */
public final class UncodedAdapter extends r implements GeneratedAdapter {
	private com.google.gson.f gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public UncodedAdapter(com.google.gson.f context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Uncoded entity = (Uncoded)value;

		FieldNameWriter nameWriter = idWriter;

		// Ids: 50 is term, shared with the other adapters, and 85 is dataType; read must switch on
		// the same ids.
		out.c();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.b(entity.term);
		}
		if ((Object) entity != entity.dataType) {
			nameWriter.writeName(out, 85);
			out.b(entity.dataType);
		}

		out.d();
	}

    @Override
    public final Object read(com.google.gson.stream.a_2 in) {
		// A NULL token for the whole object gives null rather than an empty Uncoded.
		if (in.f() == com.google.gson.stream.b_2.NULL) {
			in.o();
			return null;
		}
		Uncoded entity = new Uncoded();
		FieldIndexReader indexer = fieldSelector;

		in.c();
		while (in.e()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.f() != com.google.gson.stream.b_2.NULL;
			switch (ordinal) {
			case 50:
				if (notNull) {
					entity.term = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.term = null;
					in.k();
				}
				break;
			case 85:
				if (notNull) {
					// A boolean token is kept as text, so false becomes "false".
					entity.dataType = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.dataType = null;
					in.k();
				}
				break;
			// Other ids leave the entity unchanged, and fields may arrive in any order.
			default:
				in.o();
			}
		}
		in.d();
		return entity;
	}
}
