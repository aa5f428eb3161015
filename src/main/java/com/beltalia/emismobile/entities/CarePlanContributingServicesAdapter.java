/*
 * Converts CarePlanContributingServices to and from JSON for Gson. Keys are handled as numbers:
 * write passes each field's number to the FieldNameWriter, and read gets a number back from the
 * FieldIndexReader and switches on it. Each field must therefore keep the same number in both
 * methods. The ids go through Gson's Long and Integer adapters, and the service name is handled as
 * plain text.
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

public final class CarePlanContributingServicesAdapter extends TypeAdapter implements GeneratedAdapter
{
	/**
	 * Source of the boxed Long and Integer adapters used in both directions.
	 */
	private Gson gson;

	private FieldIndexReader fieldNameReader;

	private FieldNameWriter fieldNameWriter;

	public CarePlanContributingServicesAdapter( Gson gson, FieldIndexReader fieldNameReader,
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
		CarePlanContributingServices target = (CarePlanContributingServices) value;

		Gson gson = this.gson;
		FieldNameWriter fieldNameWriter = this.fieldNameWriter;
		out.beginObject();

		// The field is a boxed number and can never be the target object itself, so this test
		// always passes and every key is written, null fields included.
		if( target != (Object) target.carePlanDetailId )
		{
			fieldNameWriter.writeName( out, 20 );
			RuntimeTypeAdapters.resolveAdapterForClass( gson, Long.class, target.carePlanDetailId ).write( out,
					target.carePlanDetailId );
		}
		if( target != (Object) target.serviceId )
		{
			fieldNameWriter.writeName( out, 108 );
			RuntimeTypeAdapters.resolveAdapterForClass( gson, Long.class, target.serviceId ).write( out, target.serviceId );
		}
		if( target != (Object) target.serviceName )
		{
			fieldNameWriter.writeName( out, 233 );
			out.value( target.serviceName );
		}
		if( target != (Object) target.carePlanId )
		{
			fieldNameWriter.writeName( out, 69 );
			RuntimeTypeAdapters.resolveAdapterForClass( gson, Integer.class, target.carePlanId ).write( out,
					target.carePlanId );
		}
		out.endObject();
	}

	@Override
	public Object read( JsonReader in ) throws IOException
	{
		// A JSON null yields a null object, not an empty one.
		if( in.peek() == JsonToken.NULL )
		{
			in.skipValue();
			return null;
		}

		CarePlanContributingServices target = new CarePlanContributingServices();
		Gson gson = this.gson;
		FieldIndexReader fieldNameReader = this.fieldNameReader;
		in.beginObject();
		while( in.hasNext() )
		{
			int fieldIndex = fieldNameReader.readIndex( in );
			// Checked before the switch so each case knows whether to read a value or to leave the
			// null token for the nextNull call below the switch.
			boolean nextNonNull = in.peek() != JsonToken.NULL;
			switch ( fieldIndex )
			{

				case 20:
				{
					if( nextNonNull )
					{
						target.carePlanDetailId = gson.getAdapter( Long.class ).read( in );
						// continue skips the trailing nextNull, because the adapter has already
						// consumed the value.
						continue;
					}
					target.carePlanDetailId = null;
					break;
				}

				case 108:
				{
					if( nextNonNull )
					{
						target.serviceId = gson.getAdapter( Long.class ).read( in );
						continue;
					}
					target.serviceId = null;
					break;
				}

				case 233:
				{
					if( nextNonNull )
					{
						// A boolean token is turned into text, so a JSON true is stored as the
						// string "true"; other scalar tokens are read with nextString.
						target.serviceName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString( in.nextBoolean() );
						continue;
					}
					target.serviceName = null;
					break;
				}

				case 69:
				{
					if( nextNonNull )
					{
						target.carePlanId = gson.getAdapter( Integer.class ).read( in );
						continue;
					}
					target.carePlanId = null;
					break;
				}

				// A key whose number matches no case has its value skipped, so unknown keys are
				// ignored.
				default:
					in.skipValue();
					continue;
			}
			// Only null values get here; consume the null token
			in.nextNull();
		}
		in.endObject();
		return target;
	}
}
