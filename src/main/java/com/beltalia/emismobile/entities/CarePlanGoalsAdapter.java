/*
 * Converts CarePlanGoals objects to and from JSON objects, field by field, without reflection.
 * Property names are never spelled out here: write hands a numeric index to fieldNameWriter, and
 * read gets an index back from fieldNameIndex and switches on it. Each field uses the same number
 * in both directions. Strings are written directly. Long, Boolean, nested entity and list fields
 * go to adapters that the shared Gson instance supplies at call time. The adapter keeps no state
 * between calls beyond the three collaborators set in the constructor.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import app.json.fields.RuntimeTypeAdapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw TypeAdapter, so write takes Object and casts it, and read returns Object;
 * callers get a ClassCastException if they pass anything other than a CarePlanGoals to write.
 * Field indices pair up across the two methods, for example carePlanId is 69 in writeName and in
 * the read switch.
 */
public final class CarePlanGoalsAdapter extends TypeAdapter implements GeneratedAdapter {

 /**
  * Asked for Long, Boolean, CarePlanEndEntity and list adapters on every call that needs one;
  * nothing is cached in this class.
  */
 private Gson gson;
 /**
  * Consumes the next property name from the reader and returns the index that read dispatches on.
  */
 private FieldIndexReader fieldNameIndex;
 /**
  * Emits the property name for a given index before each value in write.
  */
 private FieldNameWriter fieldNameWriter;

 /**
  * Stores the collaborators as given; nothing is checked, so a missing Gson only shows up when a
  * field that needs an adapter is reached.
  */
 public CarePlanGoalsAdapter(Gson gson,FieldIndexReader fieldName, FieldNameWriter fieldNameWriter) {
 this.gson = gson;
 this.fieldNameIndex = fieldName;
 this.fieldNameWriter = fieldNameWriter;
 }

/**
 * A null value becomes a JSON null. Otherwise every field is written, in the fixed order below,
 * inside a single object. That order sets the key order in the output, but read does not depend on
 * it.
 */
@Override
public void write(JsonWriter out, Object value) throws IOException {
    CarePlanGoals obj = null;
    if(value==null) { out.nullValue(); return;}
    obj = (CarePlanGoals) value;
    // Local copies of the fields, read once for the whole method.
    Gson gson = this.gson;
    FieldNameWriter fieldNameWriter = this.fieldNameWriter;
    out.beginObject();
    // null fields are written too; only a field referring back to the object itself is skipped
    if(obj != (Object) obj.carePlanId)
    {
 // String fields go straight to out.value, which writes a JSON null when the string is null, so
 // the key still appears.
 fieldNameWriter.writeName(out, 69); out.value(obj.carePlanId);
}
    if(obj != (Object) obj.patientId)
    {
 // Long fields are not written with out.value. Instead, RuntimeTypeAdapters picks an adapter from
 // the declared Long.class and the current value, and that adapter writes the value, null
 // included.
 fieldNameWriter.writeName(out, 66); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.patientId).write(out, obj.patientId);
}
    if(obj != (Object) obj.id)
    {
 fieldNameWriter.writeName(out, 134); out.value(obj.id);
}
    if(obj != (Object) obj.status)
    {
 fieldNameWriter.writeName(out, 152); out.value(obj.status);
}
    if(obj != (Object) obj.title)
    {
 fieldNameWriter.writeName(out, 100); out.value(obj.title);
}
    if(obj != (Object) obj.reason)
    {
 fieldNameWriter.writeName(out, 2); out.value(obj.reason);
}
    if(obj != (Object) obj.code)
    {
 fieldNameWriter.writeName(out, 211); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.code).write(out, obj.code);
}
    if(obj != (Object) obj.term)
    {
 fieldNameWriter.writeName(out, 50); out.value(obj.term);
}
    if(obj != (Object) obj.dateCreated)
    {
 fieldNameWriter.writeName(out, 222); out.value(obj.dateCreated);
}
    if(obj != (Object) obj.addedByUserInRoleId)
    {
 fieldNameWriter.writeName(out, 177); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.addedByUserInRoleId).write(out, obj.addedByUserInRoleId);
}
    if(obj != (Object) obj.addedByUserDisplayedName)
    {
 fieldNameWriter.writeName(out, 149); out.value(obj.addedByUserDisplayedName);
}
    if(obj != (Object) obj.cliniciansPriority)
    {
 fieldNameWriter.writeName(out, 189); out.value(obj.cliniciansPriority);
}
    if(obj != (Object) obj.reviewDate)
    {
 fieldNameWriter.writeName(out, 223); out.value(obj.reviewDate);
}
    if(obj != (Object) obj.organisationName)
    {
 fieldNameWriter.writeName(out, 59); out.value(obj.organisationName);
}
    if(obj != (Object) obj.serviceName)
    {
 fieldNameWriter.writeName(out, 233); out.value(obj.serviceName);
}
    if(obj != (Object) obj.patientAgrees)
    {
 // Read back through Gson's Boolean adapter in case 114, so a written true/false round-trips
 // unchanged.
 fieldNameWriter.writeName(out, 114); out.value(obj.patientAgrees);
}
    if(obj != (Object) obj.teamName)
    {
 fieldNameWriter.writeName(out, 0); out.value(obj.teamName);
}
    if(obj != (Object) obj.endDate)
    {
 fieldNameWriter.writeName(out, 122); out.value(obj.endDate);
}
    if(obj != (Object) obj.endedOutcomeDescription)
    {
 fieldNameWriter.writeName(out, 106); out.value(obj.endedOutcomeDescription);
}
    if(obj != (Object) obj.endedOtherOutcome)
    {
 fieldNameWriter.writeName(out, 130); out.value(obj.endedOtherOutcome);
}
    if(obj != (Object) obj.endedReasonDescription)
    {
 fieldNameWriter.writeName(out, 132); out.value(obj.endedReasonDescription);
}
    if(obj != (Object) obj.endedOtherReason)
    {
 fieldNameWriter.writeName(out, 53); out.value(obj.endedOtherReason);
}
    if(obj != (Object) obj.endedNotes)
    {
 fieldNameWriter.writeName(out, 61); out.value(obj.endedNotes);
}
    if(obj != (Object) obj.goalReviewNotes)
    {
 // Generic list fields need a TypeToken subclass so the element type survives erasure and Gson can
 // choose an adapter for the elements; a new token is built on each call.
 fieldNameWriter.writeName(out, 200); TypeToken<List<CarePlanReviewNotes>> _token = new CarePlanReviewNotesListTypeToken(); RuntimeTypeAdapters.resolveAdapterForToken(gson, _token, obj.goalReviewNotes).write(out, obj.goalReviewNotes);
}
    if(obj != (Object) obj.goalsLinkedDocs)
    {
 fieldNameWriter.writeName(out, 32); TypeToken<List<CarePlanLinkedDocument>> _token = new CarePlanLinkedDocumentListTypeToken(); RuntimeTypeAdapters.resolveAdapterForToken(gson, _token, obj.goalsLinkedDocs).write(out, obj.goalsLinkedDocs);
}
    if(obj != (Object) obj.goalsLinkedProblems)
    {
 fieldNameWriter.writeName(out, 35); TypeToken<List<CarePlanLinkedProblem>> _token = new CarePlanLinkedProblemListTypeToken(); RuntimeTypeAdapters.resolveAdapterForToken(gson, _token, obj.goalsLinkedProblems).write(out, obj.goalsLinkedProblems);
}
    if(obj != (Object) obj.targets)
    {
 // targets and actions are declared as ArrayList rather than List, and the read side uses matching
 // ArrayList tokens.
 fieldNameWriter.writeName(out, 160); TypeToken<ArrayList<CarePlanTargets>> _token = new CarePlanTargetsListTypeToken(); RuntimeTypeAdapters.resolveAdapterForToken(gson, _token, obj.targets).write(out, obj.targets);
}
    if(obj != (Object) obj.actions)
    {
 fieldNameWriter.writeName(out, 39); TypeToken<ArrayList<CarePlanActions>> _token = new CarePlanActionsListTypeToken(); RuntimeTypeAdapters.resolveAdapterForToken(gson, _token, obj.actions).write(out, obj.actions);
}
    if(obj != (Object) obj.endedGoalEntity)
    {
 // The nested end entity is written by whichever adapter RuntimeTypeAdapters resolves for
 // CarePlanEndEntity, so its shape is defined outside this class.
 fieldNameWriter.writeName(out, 98); RuntimeTypeAdapters.resolveAdapterForClass(gson, CarePlanEndEntity.class, obj.endedGoalEntity).write(out, obj.endedGoalEntity);
}
    if(obj != (Object) obj.addedByUserInRoleGuid)
    {
 fieldNameWriter.writeName(out, 159); out.value(obj.addedByUserInRoleGuid);
}
    if(obj != (Object) obj.organisationGuid)
    {
 fieldNameWriter.writeName(out, 60); out.value(obj.organisationGuid);
}
    if(obj != (Object) obj.organisationId)
    {
 fieldNameWriter.writeName(out, 4); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.organisationId).write(out, obj.organisationId);
}
    if(obj != (Object) obj.serviceGuid)
    {
 fieldNameWriter.writeName(out, 224); out.value(obj.serviceGuid);
}
    if(obj != (Object) obj.serviceId)
    {
 fieldNameWriter.writeName(out, 108); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.serviceId).write(out, obj.serviceId);
}
    if(obj != (Object) obj.teamGuid)
    {
 fieldNameWriter.writeName(out, 5); out.value(obj.teamGuid);
}
    if(obj != (Object) obj.teamId)
    {
 fieldNameWriter.writeName(out, 238); RuntimeTypeAdapters.resolveAdapterForClass(gson, Long.class, obj.teamId).write(out, obj.teamId);
}
     // expanded is the one field written with no self-reference check; it always appears in the
     // output, under index 104.
     fieldNameWriter.writeName(out, 104); out.value(obj.expanded);
    if(obj != (Object) obj.action)
    {
 fieldNameWriter.writeName(out, 133); out.value(obj.action);
}
    // Closes the object opened above; every branch before it writes a complete name/value pair,
    // keeping the writer's nesting balanced.
    out.endObject();

}

/**
 * A JSON null is consumed and yields null. Otherwise a fresh CarePlanGoals is filled as keys
 * arrive, in any order. Keys that never appear keep the constructor's defaults. A repeated key
 * overwrites the earlier value, since each case simply assigns. Unknown names fall to the default
 * branch.
 */
@Override
public Object read(JsonReader in) throws IOException {

 if (in.peek() == JsonToken.NULL) { in.skipValue(); return null; }
 CarePlanGoals obj = null;
 obj = new CarePlanGoals();
 Gson gson = this.gson;
 FieldIndexReader fieldNameIndex = this.fieldNameIndex;
 in.beginObject();
 while (in.hasNext()) {
 // readIndex has already consumed the name, so exactly one branch must consume the value; a branch
 // that read nothing would leave the next name where a value is expected.
 switch (fieldNameIndex.readIndex(in)){
case 69:
    if(in.peek() != JsonToken.NULL)
    {
    // String fields accept a JSON string, a number (nextString returns its text, so 42 becomes
    // "42") or a boolean (true becomes "true" via Boolean.toString). An object or array makes
    // nextString throw IllegalStateException.
    obj.carePlanId = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         // An explicit JSON null clears the field, unlike an absent key, which leaves the default
         // in place.
         in.nextNull(); obj.carePlanId=null; 
}
 break;
case 66:
    if(in.peek() != JsonToken.NULL)
    {
        // The null case was handled above, so Gson's Long adapter only sees real values; it
        // accepts a number or numeric string, and a non-integral value such as 1.5 makes it throw
        // JsonSyntaxException.
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.patientId = _obj; 
}
    else
    {
         in.nextNull(); obj.patientId=null; 
}
 break;
case 134:
    if(in.peek() != JsonToken.NULL)
    {
    obj.id = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.id=null; 
}
 break;
case 152:
    if(in.peek() != JsonToken.NULL)
    {
    obj.status = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.status=null; 
}
 break;
case 100:
    if(in.peek() != JsonToken.NULL)
    {
    obj.title = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.title=null; 
}
 break;
case 2:
    if(in.peek() != JsonToken.NULL)
    {
    obj.reason = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.reason=null; 
}
 break;
case 211:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.code = _obj; 
}
    else
    {
         in.nextNull(); obj.code=null; 
}
 break;
case 50:
    if(in.peek() != JsonToken.NULL)
    {
    obj.term = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.term=null; 
}
 break;
case 222:
    if(in.peek() != JsonToken.NULL)
    {
    obj.dateCreated = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.dateCreated=null; 
}
 break;
case 177:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.addedByUserInRoleId = _obj; 
}
    else
    {
         in.nextNull(); obj.addedByUserInRoleId=null; 
}
 break;
case 149:
    if(in.peek() != JsonToken.NULL)
    {
    obj.addedByUserDisplayedName = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.addedByUserDisplayedName=null; 
}
 break;
case 189:
    if(in.peek() != JsonToken.NULL)
    {
    obj.cliniciansPriority = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.cliniciansPriority=null; 
}
 break;
case 223:
    if(in.peek() != JsonToken.NULL)
    {
    obj.reviewDate = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.reviewDate=null; 
}
 break;
case 59:
    if(in.peek() != JsonToken.NULL)
    {
    obj.organisationName = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.organisationName=null; 
}
 break;
case 233:
    if(in.peek() != JsonToken.NULL)
    {
    obj.serviceName = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.serviceName=null; 
}
 break;
case 114:
    if(in.peek() != JsonToken.NULL)
    {
        // Gson's Boolean adapter also takes a string and parses it with Boolean.parseBoolean, so
        // "TRUE" gives true and "yes" gives false.
        Boolean _obj = gson.getAdapter(Boolean.class).read(in);
    obj.patientAgrees = _obj; 
}
    else
    {
         in.nextNull(); obj.patientAgrees=null; 
}
 break;
case 0:
    if(in.peek() != JsonToken.NULL)
    {
    obj.teamName = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.teamName=null; 
}
 break;
case 122:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endDate = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endDate=null; 
}
 break;
case 106:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endedOutcomeDescription = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endedOutcomeDescription=null; 
}
 break;
case 130:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endedOtherOutcome = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endedOtherOutcome=null; 
}
 break;
case 132:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endedReasonDescription = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endedReasonDescription=null; 
}
 break;
case 53:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endedOtherReason = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endedOtherReason=null; 
}
 break;
case 61:
    if(in.peek() != JsonToken.NULL)
    {
    obj.endedNotes = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.endedNotes=null; 
}
 break;
case 200:
    if(in.peek() != JsonToken.NULL)
    {
        // Same token class as in write, so both directions use the same element adapter.
        TypeToken<List<CarePlanReviewNotes>> _token = new CarePlanReviewNotesListTypeToken();
        List<CarePlanReviewNotes> _obj = gson.getAdapter(_token).read(in);
    obj.goalReviewNotes = _obj; 
}
    else
    {
         in.nextNull(); obj.goalReviewNotes=null; 
}
 break;
case 32:
    if(in.peek() != JsonToken.NULL)
    {
        TypeToken<List<CarePlanLinkedDocument>> _token = new CarePlanLinkedDocumentListTypeToken();
        List<CarePlanLinkedDocument> _obj = gson.getAdapter(_token).read(in);
    obj.goalsLinkedDocs = _obj; 
}
    else
    {
         in.nextNull(); obj.goalsLinkedDocs=null; 
}
 break;
case 35:
    if(in.peek() != JsonToken.NULL)
    {
        TypeToken<List<CarePlanLinkedProblem>> _token = new CarePlanLinkedProblemListTypeToken();
        List<CarePlanLinkedProblem> _obj = gson.getAdapter(_token).read(in);
    obj.goalsLinkedProblems = _obj; 
}
    else
    {
         in.nextNull(); obj.goalsLinkedProblems=null; 
}
 break;
case 160:
    if(in.peek() != JsonToken.NULL)
    {
        // An ArrayList token makes Gson build an ArrayList, which matches the declared field type.
        TypeToken<ArrayList<CarePlanTargets>> _token = new CarePlanTargetsListTypeToken();
        ArrayList<CarePlanTargets> _obj = gson.getAdapter(_token).read(in);
    obj.targets = _obj; 
}
    else
    {
         in.nextNull(); obj.targets=null; 
}
 break;
case 39:
    if(in.peek() != JsonToken.NULL)
    {
        TypeToken<ArrayList<CarePlanActions>> _token = new CarePlanActionsListTypeToken();
        ArrayList<CarePlanActions> _obj = gson.getAdapter(_token).read(in);
    obj.actions = _obj; 
}
    else
    {
         in.nextNull(); obj.actions=null; 
}
 break;
case 98:
    if(in.peek() != JsonToken.NULL)
    {
        // A nested object is parsed by whatever adapter gson holds for CarePlanEndEntity; its
        // fields are not handled here.
        CarePlanEndEntity _obj = gson.getAdapter(CarePlanEndEntity.class).read(in);
    obj.endedGoalEntity = _obj; 
}
    else
    {
         in.nextNull(); obj.endedGoalEntity=null; 
}
 break;
case 159:
    if(in.peek() != JsonToken.NULL)
    {
    obj.addedByUserInRoleGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.addedByUserInRoleGuid=null; 
}
 break;
case 60:
    if(in.peek() != JsonToken.NULL)
    {
    obj.organisationGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.organisationGuid=null; 
}
 break;
case 4:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.organisationId = _obj; 
}
    else
    {
         in.nextNull(); obj.organisationId=null; 
}
 break;
case 224:
    if(in.peek() != JsonToken.NULL)
    {
    obj.serviceGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.serviceGuid=null; 
}
 break;
case 108:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.serviceId = _obj; 
}
    else
    {
         in.nextNull(); obj.serviceId=null; 
}
 break;
case 5:
    if(in.peek() != JsonToken.NULL)
    {
    obj.teamGuid = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.teamGuid=null; 
}
 break;
case 238:
    if(in.peek() != JsonToken.NULL)
    {
        Long _obj = gson.getAdapter(Long.class).read(in);
    obj.teamId = _obj; 
}
    else
    {
         in.nextNull(); obj.teamId=null; 
}
 break;
case 104:
    if(in.peek() != JsonToken.NULL)
    {
        Boolean _obj = gson.getAdapter(Boolean.class).read(in);
    // The Boolean result is stored in expanded, read with the same adapter as patientAgrees.
    obj.expanded = _obj; 
}
    else
    {
         // Only the null token is consumed here; expanded is not assigned, so a JSON null keeps
         // whatever value the new object already had.
         in.nextNull(); 
}
break;
case 133:
    if(in.peek() != JsonToken.NULL)
    {
    obj.action = in.peek() != JsonToken.BOOLEAN ? ((in.nextString())) : ((Boolean.toString(in.nextBoolean()))); 
}
    else
    {
         in.nextNull(); obj.action=null; 
}
 break;
// Unrecognised names have their whole value skipped, including nested objects or arrays, so extra
// keys from the server do not break parsing.
default:in.skipValue();}}
 // Reached once hasNext reports no more names; it consumes the closing brace so the caller's
 // reader is positioned after this object.
 in.endObject();
 return obj;
}

 }
