package com.beltalia.emismobile.entities.templates;

import com.google.gson.r;

import app.json.fields.AdapterResolver;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;

import java.util.ArrayList;

/** Gson adapter for {@link Coded}; field names are exchanged as numeric ids. */
public final class CodedAdapter extends r implements GeneratedAdapter {
	private com.google.gson.f gson;
	private FieldIndexReader fieldSelector;
	private FieldNameWriter idWriter;

	public CodedAdapter(com.google.gson.f context, FieldIndexReader indexer, FieldNameWriter writer) {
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
		Coded entity = (Coded)value;

		FieldNameWriter nameWriter = idWriter;

		out.c();

		// always true, so every field is written, nulls included
		if ((Object) entity != entity.codeDefinition) {
			// 89 carries codeDefinition and 40 carries items; read must switch on the same ids.
			nameWriter.writeName(out, 89);
			r adapter_CodeDefinition = AdapterResolver.resolveAdapterForClass(gson, CodeDefinition.class, entity.codeDefinition);
			adapter_CodeDefinition.write(out, entity.codeDefinition);
		}
		if ((Object) entity != entity.items) {
			nameWriter.writeName(out, 40);
			// A new token instance is made on each write; it only carries the
			// ArrayList<QualifierItems> type.
			r adapter_ArrayList_QualifierItems = AdapterResolver.resolveAdapterForToken(gson, new QualifierItemsListType(), entity.items);
			adapter_ArrayList_QualifierItems.write(out, entity.items);
		}

		out.d();
	}

    @Override
    public final Object read(com.google.gson.stream.a_2 in) {
		if (in.f() == com.google.gson.stream.b_2.NULL) {
			in.o();
			return null;
		}
		Coded entity = new Coded();
		com.google.gson.f context = gson;
		FieldIndexReader indexer = fieldSelector;
		// A lookup happens only once a non-null value for that field arrives; a repeated field
		// looks up again and overwrites the earlier value.
		r adapter_ArrayList_QualifierItems = null;
		r adapter_CodeDefinition = null;

		in.c();
		while (in.e()) {
			int ordinal = indexer.readIndex(in);
			boolean notNull = in.f() != com.google.gson.stream.b_2.NULL;
			switch (ordinal) {
			case 40:
				if (notNull) {
					adapter_ArrayList_QualifierItems = context.a(new QualifierItemsListType());
					entity.items = (ArrayList) adapter_ArrayList_QualifierItems.read(in);
				} else {
					// An explicit null clears the field, even if an earlier occurrence of the same
					// id set it.
					entity.items = null;
					in.k();
				}
				break;
			case 89:
				if (notNull) {
					adapter_CodeDefinition = context.a(CodeDefinition.class);
					entity.codeDefinition = (CodeDefinition) adapter_CodeDefinition.read(in);
				} else {
					entity.codeDefinition = null;
					in.k();
				}
				break;
			default:
				// Other ids leave the entity unchanged.
				in.o();
			}
		}
		in.d();
		return entity;
	}
}
