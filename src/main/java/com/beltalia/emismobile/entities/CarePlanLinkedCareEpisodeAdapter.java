/*
 * Converts CarePlanLinkedCareEpisode objects to and from JSON objects with three fields: two
 * strings and one Long. Names go out and come back as numeric indices through the injected name
 * writer and index reader. The Long is handled by an adapter from the shared Gson instance.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class CarePlanLinkedCareEpisodeAdapter extends TypeAdapter implements GeneratedAdapter {

 private Gson gson;
 private FieldIndexReader fieldNameIndex;
 private FieldNameWriter fieldNameWriter;

 public CarePlanLinkedCareEpisodeAdapter(Gson gson,FieldIndexReader fieldName, FieldNameWriter fieldNameWriter) {
 this.gson = gson;
 this.fieldNameIndex = fieldName;
 this.fieldNameWriter = fieldNameWriter;
 }

/**
 * A null value becomes JSON null; otherwise all three fields are written in a fixed order, and
 * null strings are written as JSON nulls.
 */
@Override
public void write(JsonWriter out, Object value) throws IOException {
    CarePlanLinkedCareEpisode obj = null;
    if(value==null) { out.nullValue(); return;}
    obj = (CarePlanLinkedCareEpisode) value;
    Gson gson = this.gson;
    FieldNameWriter fieldNameWriter = this.fieldNameWriter;
    out.beginObject();
    // null fields are written too; only a field referring back to the object itself is skipped
    if(obj != (Object) obj.episodeDescription)
    {
 fieldNameWriter.writeName(out, 165); out.value(obj.episodeDescription);
}
    if(obj != (Object) obj.episodeId)
    {
 // The Long id goes through an adapter chosen by RuntimeTypeAdapters from Long.class and the
 // current value, rather than out.value.
 fieldNameWriter.writeName(out, 11); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.episodeId).write(out, obj.episodeId);
}
    if(obj != (Object) obj.episodeGuid)
    {
 fieldNameWriter.writeName(out, 195); out.value(obj.episodeGuid);
}
    out.endObject();

}

/**
 * Builds a new episode; missing keys keep defaults, JSON nulls clear fields, and a repeated key
 * keeps its last value.
 */
@Override
public Object read(JsonReader in) throws IOException {

 if (in.peek() == JsonToken.NULL) { in.skipValue(); return null; }
 CarePlanLinkedCareEpisode obj = null;
 obj = new CarePlanLinkedCareEpisode();
 Gson gson = this.gson;
 FieldIndexReader fieldNameIndex = this.fieldNameIndex;
 in.beginObject();
 while (in.hasNext()) {
 switch (fieldNameIndex.readIndex(in)){
case 165:
    if(in.peek() != JsonToken.NULL)
    {
    // A boolean token is turned into text, so false becomes "false"; numbers come back as their
    // literal text.
    obj.episodeDescription = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.episodeDescription=null; 
}
 break;
case 11:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.episodeId = _obj; 
}
    else
    {
         in.nextNull(); obj.episodeId=null; 
}
 break;
case 195:
    if(in.peek() != JsonToken.NULL)
    {
    obj.episodeGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.episodeGuid=null; 
}
 break;
// Any other name has its value skipped whole, keeping the reader in step.
default:in.skipValue();}}
 in.endObject();
 return obj;
}

 }
