/*
 * Converts CarePlanEndEntity to and from JSON for Gson, handling six text fields and two Integer
 * ids. write emits each field under the key that its number selects in the FieldNameWriter. read
 * turns each key back into a number with the FieldIndexReader and fills a new entity in whatever
 * order the keys arrive. Text is read and written as raw strings, including endedDateTime, which
 * is not parsed as a date here.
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

public final class CarePlanEndEntityAdapter extends TypeAdapter implements GeneratedAdapter
{
	private Gson gson;

	/**
	 * Turns an incoming key into the number matched by read's switch; a number with no case falls
	 * to default.
	 */
	private FieldIndexReader fieldNameReader;

	/**
	 * Writes the key for a number, so the numbers used in write must match the read cases, for
	 * example 206 for endedDateTime in both.
	 */
	private FieldNameWriter fieldNameWriter;

	public CarePlanEndEntityAdapter( Gson gson, FieldIndexReader fieldNameReader,
			FieldNameWriter fieldNameWriter )
	{

		this.gson = gson;
		this.fieldNameReader = fieldNameReader;
		this.fieldNameWriter = fieldNameWriter;
	}

	@Override
	public void write( JsonWriter out, Object value ) throws IOException
	{
		if( value == null )
		{
			out.nullValue();
			return;
		}
		CarePlanEndEntity target = (CarePlanEndEntity) value;

		Gson gson = this.gson;
		FieldNameWriter fieldNameWriter = this.fieldNameWriter;
		out.beginObject();

		// This test is always true for a String field, so each of the eight keys is written even
		// when its value is null; in that case out.value writes a JSON null.
		if( target != (Object) target.endedDateTime )
		{
			fieldNameWriter.writeName( out, 206 );
			out.value( target.endedDateTime );
		}
		if( target != (Object) target.notes )
		{
			fieldNameWriter.writeName( out, 65 );
			out.value( target.notes );
		}
		if( target != (Object) target.otherOutcome )
		{
			fieldNameWriter.writeName( out, 28 );
			out.value( target.otherOutcome );
		}
		if( target != (Object) target.otherReason )
		{
			fieldNameWriter.writeName( out, 142 );
			out.value( target.otherReason );
		}
		if( target != (Object) target.outcomeDescription )
		{
			fieldNameWriter.writeName( out, 34 );
			out.value( target.outcomeDescription );
		}
		if( target != (Object) target.outcomeId )
		{
			fieldNameWriter.writeName( out, 141 );
			RuntimeTypeAdapters.resolveAdapterForClass( gson, Integer.class, target.outcomeId ).write( out,
					target.outcomeId );
		}
		if( target != (Object) target.reasonDescription )
		{
			fieldNameWriter.writeName( out, 197 );
			out.value( target.reasonDescription );
		}
		if( target != (Object) target.reasonNotMetId )
		{
			fieldNameWriter.writeName( out, 112 );
			RuntimeTypeAdapters.resolveAdapterForClass( gson, Integer.class, target.reasonNotMetId ).write( out,
					target.reasonNotMetId );
		}
		out.endObject();
	}

	@Override
	public Object read( JsonReader in ) throws IOException
	{
		// A top-level JSON null is consumed and returns null.
		if( in.peek() == JsonToken.NULL )
		{
			in.skipValue();
			return null;
		}

		CarePlanEndEntity target = new CarePlanEndEntity();
		Gson gson = this.gson;
		FieldIndexReader fieldNameReader = this.fieldNameReader;
		in.beginObject();
		while( in.hasNext() )
		{
			int fieldIndex = fieldNameReader.readIndex( in );
			boolean nextNonNull = in.peek() != JsonToken.NULL;
			// Cases are listed by number, not in write order, and each key is dispatched on its
			// own, so the input's key order does not matter.
			switch ( fieldIndex )
			{

				case 28:
				{
					if( nextNonNull )
					{
						// A boolean value becomes its text, so false is stored as "false"; numbers
						// and strings come back through nextString.
						target.otherOutcome = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.otherOutcome = null;
					break;
				}

				case 34:
				{
					if( nextNonNull )
					{
						target.outcomeDescription = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.outcomeDescription = null;
					break;
				}

				case 65:
				{
					if( nextNonNull )
					{
						target.notes = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.notes = null;
					break;
				}

				case 112:
				{
					if( nextNonNull )
					{
						// A non-null id uses Gson's Integer adapter, while a JSON null sets
						// reasonNotMetId to null and leads to the nextNull call after the switch.
						target.reasonNotMetId = gson.getAdapter( Integer.class ).read( in );
						continue;
					}
					target.reasonNotMetId = null;
					break;
				}

				case 197:
				{
					if( nextNonNull )
					{
						target.reasonDescription = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.reasonDescription = null;
					break;
				}

				case 206:
				{
					if( nextNonNull )
					{
						target.endedDateTime = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.endedDateTime = null;
					break;
				}

				case 141:
				{
					if( nextNonNull )
					{
						target.outcomeId = gson.getAdapter( Integer.class ).read( in );
						continue;
					}
					target.outcomeId = null;
					break;
				}

				case 142:
				{
					if( nextNonNull )
					{
						target.otherReason = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.otherReason = null;
					break;
				}

				default:
					// Skipping the whole value keeps the reader aligned when an unknown key holds
					// a nested object or array.
					in.skipValue();
					continue;
			}
			// Only null values get here; consume the null token
			in.nextNull();
		}
		// Consumes the closing brace; fields absent from the input keep whatever values the new
		// CarePlanEndEntity starts with.
		in.endObject();
		return target;
	}
}
