package com.beltalia.emismobile.entities.templates;

import com.google.gson.r;

import app.json.fields.AdapterResolver;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import java.util.List;

/** Gson adapter for {@link Qualifiers}; field names are exchanged as numeric ids. */
public final class QualifiersAdapter extends r implements GeneratedAdapter {
	private com.google.gson.f gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public QualifiersAdapter(com.google.gson.f context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Qualifiers entity = (Qualifiers)value;

		FieldNameWriter nameWriter = idWriter;

		out.c();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.coded) {
			// 205 carries coded and 185 carries uncoded; read switches on the same ids.
			nameWriter.writeName(out, 205);
			// The list adapter is looked up from the token and the current value on each write.
			r adapter_List_Coded = AdapterResolver.resolveAdapterForToken(gson, new CodedListType(), entity.coded);
			adapter_List_Coded.write(out, entity.coded);
		}
		if ((Object) entity != entity.uncoded) {
			nameWriter.writeName(out, 185);
			r adapter_List_Uncoded = AdapterResolver.resolveAdapterForToken(gson, new UncodedListType(), entity.uncoded);
			adapter_List_Uncoded.write(out, entity.uncoded);
		}

		out.d();
	}

    @Override
    public final Object read(com.google.gson.stream.a_2 in) {
		if (in.f() == com.google.gson.stream.b_2.NULL) {
			in.o();
			return null;
		}
		Qualifiers entity = new Qualifiers();
		com.google.gson.f context = gson;
		FieldIndexReader indexer = fieldSelector;
		r adapter_List_Coded = null;
		// Both stay null unless their field arrives with a value; read looks up by token alone,
		// without a value.
		r adapter_List_Uncoded = null;

		in.c();
		while (in.e()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.f() != com.google.gson.stream.b_2.NULL;
			switch (ordinal) {
			case 185:
				if (notNull) {
					adapter_List_Uncoded = context.a(new UncodedListType());
					// Stored as a raw List; the element type comes only from the UncodedListType
					// token.
					entity.uncoded = (List) adapter_List_Uncoded.read(in);
				} else {
					entity.uncoded = null;
					in.k();
				}
				break;
			case 205:
				if (notNull) {
					adapter_List_Coded = context.a(new CodedListType());
					entity.coded = (List) adapter_List_Coded.read(in);
				} else {
					// An explicit null clears the field even if an earlier occurrence set it.
					entity.coded = null;
					in.k();
				}
				break;
			default:
				in.o();
			}
		}
		in.d();
		return entity;
	}
}
