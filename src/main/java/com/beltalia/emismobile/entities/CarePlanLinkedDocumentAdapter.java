/*
 * Converts CarePlanLinkedDocument objects to and from JSON objects, one field at a time. Property
 * names are exchanged as numeric indices through the injected writer and reader. Strings are
 * handled inline. The Long observation id and the Integer care plan id go through adapters from
 * the shared Gson instance.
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

/**
 * carePlanId here is an Integer, while CarePlanGoalsAdapter reads the same index 69 as a string,
 * so the index only fixes the property name, not the value type.
 */
public final class CarePlanLinkedDocumentAdapter extends TypeAdapter implements GeneratedAdapter {

 private Gson gson;
 private FieldIndexReader fieldNameIndex;
 private FieldNameWriter fieldNameWriter;

 public CarePlanLinkedDocumentAdapter(Gson gson,FieldIndexReader fieldName, FieldNameWriter fieldNameWriter) {
 this.gson = gson;
 this.fieldNameIndex = fieldName;
 this.fieldNameWriter = fieldNameWriter;
 }

/**
 * A null value becomes JSON null; otherwise all five fields are written in a fixed order,
 * including null ones.
 */
@Override
public void write(JsonWriter out, Object value) throws IOException {
    CarePlanLinkedDocument obj = null;
    if(value==null) { out.nullValue(); return;}
    obj = (CarePlanLinkedDocument) value;
    Gson gson = this.gson;
    FieldNameWriter fieldNameWriter = this.fieldNameWriter;
    out.beginObject();
    // null fields are written too; only a field referring back to the object itself is skipped
    if(obj != (Object) obj.documentTitle)
    {
 fieldNameWriter.writeName(out, 18); out.value(obj.documentTitle);
}
    if(obj != (Object) obj.observationId)
    {
 fieldNameWriter.writeName(out, 191); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.observationId).write(out, obj.observationId);
}
    if(obj != (Object) obj.documentGuid)
    {
 fieldNameWriter.writeName(out, 58); out.value(obj.documentGuid);
}
    if(obj != (Object) obj.documentDate)
    {
 fieldNameWriter.writeName(out, 153); out.value(obj.documentDate);
}
    if(obj != (Object) obj.carePlanId)
    {
 // Written through an adapter picked for Integer.class and the current value, matching the Integer
 // adapter used in case 69 of read.
 fieldNameWriter.writeName(out, 69); RuntimeTypeAdapters.resolveAdapterForClass(gson, Integer.class, obj.carePlanId).write(out, obj.carePlanId);
}
    out.endObject();

}

/**
 * Returns null for a JSON null, otherwise a new document filled from whichever keys appear;
 * unknown keys are skipped.
 */
@Override
public Object read(JsonReader in) throws IOException {

 if (in.peek() == JsonToken.NULL) { in.skipValue(); return null; }
 CarePlanLinkedDocument obj = null;
 obj = new CarePlanLinkedDocument();
 Gson gson = this.gson;
 FieldIndexReader fieldNameIndex = this.fieldNameIndex;
 in.beginObject();
 while (in.hasNext()) {
 switch (fieldNameIndex.readIndex(in)){
case 18:
    if(in.peek() != JsonToken.NULL)
    {
    // Text fields also take booleans and numbers, so a title of 12 is stored as "12".
    obj.documentTitle = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.documentTitle=null; 
}
 break;
case 191:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.observationId = _obj; 
}
    else
    {
         in.nextNull(); obj.observationId=null; 
}
 break;
case 58:
    if(in.peek() != JsonToken.NULL)
    {
    obj.documentGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.documentGuid=null; 
}
 break;
case 153:
    if(in.peek() != JsonToken.NULL)
    {
    obj.documentDate = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.documentDate=null; 
}
 break;
case 69:
    if(in.peek() != JsonToken.NULL)
    {
        // Gson's Integer adapter rejects values outside the int range, such as 3000000000, with a
        // JsonSyntaxException, and a fractional value such as 1.5 fails the same way.
        Integer _obj = gson.getAdapter(Integer.class).read(in);
    obj.carePlanId = _obj; 
}
    else
    {
         in.nextNull(); obj.carePlanId=null; 
}
 break;
// Skips the entire value of any unrecognised name, nested structures included.
default:in.skipValue();}}
 in.endObject();
 return obj;
}

 }
