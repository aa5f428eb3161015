package com.beltalia.emismobile.entities.templates;

import com.google.gson.r;

import app.json.fields.AdapterResolver;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

/** Gson adapter for {@link Code}; field names are exchanged as numeric ids. */
public final class CodeAdapter extends r implements GeneratedAdapter {
	private com.google.gson.f gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public CodeAdapter(com.google.gson.f context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Code entity = (Code)value;

		FieldNameWriter nameWriter = idWriter;

		out.c();
		// numeric and allowFutureDate are written with no check, numeric first and allowFutureDate
		// last; read accepts the fields in any order.
		nameWriter.writeName(out, 215);
		out.a(entity.numeric);
		// always true, so every field is written, nulls included
		if ((Object) entity != entity.code) {
			nameWriter.writeName(out, 211);
			out.b(entity.code);
		}
		if ((Object) entity != entity.term) {
			nameWriter.writeName(out, 50);
			out.b(entity.term);
		}
		if ((Object) entity != entity.units) {
			nameWriter.writeName(out, 216);
			out.b(entity.units);
		}
		if ((Object) entity != entity.snomedConceptId) {
			nameWriter.writeName(out, 217);
			out.b(entity.snomedConceptId);
		}
		if ((Object) entity != entity.qualifiers) {
			nameWriter.writeName(out, 140);
			// The adapter is looked up on every write and is given the current value as well as
			// Qualifiers.class.
			r adapter_Qualifiers = AdapterResolver.resolveAdapterForClass(gson, Qualifiers.class, entity.qualifiers);
			adapter_Qualifiers.write(out, entity.qualifiers);
		}
		nameWriter.writeName(out, 19);
		out.a(entity.allowFutureDate);
		out.d();
	}

    @Override
    public final Object read(com.google.gson.stream.a_2 in) {
		if (in.f() == com.google.gson.stream.b_2.NULL) {
			in.o();
			return null;
		}
		Code entity = new Code();
		com.google.gson.f context = gson;
		FieldIndexReader indexer = fieldSelector;
		// Stays null until a qualifiers field with a value arrives, so absent or null qualifiers
		// cause no lookup.
		r adapter_Qualifiers = null;

		in.c();
		while (in.e()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.f() != com.google.gson.stream.b_2.NULL;
			switch (ordinal) {
			case 19:
				if (notNull) {
					entity.allowFutureDate = (Boolean) context.a(Boolean.class).read(in);
				} else {
					// Unlike the string fields, a null here leaves allowFutureDate as new Code()
					// set it instead of clearing it.
					in.k();
				}
				break;
			case 215:
				if (notNull) {
					entity.numeric = (Boolean) context.a(Boolean.class).read(in);
				} else {
					in.k();
				}
				break;
			case 211:
				if (notNull) {
					// Same ids as the other adapters, 211 for code and 50 for term; a boolean
					// token is stored as "true" or "false".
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
			case 216:
				if (notNull) {
					entity.units = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.units = null;
					in.k();
				}
				break;
			case 217:
				if (notNull) {
					entity.snomedConceptId = (in.f() != com.google.gson.stream.b_2.BOOLEAN) ? in.i() : Boolean.toString(in.j());
				} else {
					entity.snomedConceptId = null;
					in.k();
				}
				break;
			case 140:
				if (notNull) {
					adapter_Qualifiers = context.a(Qualifiers.class);
					entity.qualifiers = (Qualifiers) adapter_Qualifiers.read(in);
				} else {
					entity.qualifiers = null;
					in.k();
				}
				break;
			// Other ids leave the entity unchanged.
			default:
				in.o();
			}
		}
		in.d();
		return entity;
	}
}
