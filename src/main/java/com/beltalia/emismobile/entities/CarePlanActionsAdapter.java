/*
 * Converts CarePlanActions objects to and from JSON objects for a Gson instance, with each JSON
 * key handled as an integer index rather than a string. write emits all the fields it handles in
 * one fixed order. It passes each field's index to the FieldNameWriter, writes strings and
 * booleans directly, and hands Long, Double, list and nested-entity fields to adapters obtained
 * through RuntimeTypeAdapters. read takes keys in whatever order they arrive, asks the
 * FieldIndexReader for each key's index and switches on it to fill the matching field of a new
 * CarePlanActions. A field's number in write and its case label in read must therefore change
 * together.
 */
package com.beltalia.emismobile.entities;

import app.json.fields.RuntimeTypeAdapters;
import app.json.fields.FieldIndexReader;
import app.json.fields.FieldNameWriter;
import app.json.fields.GeneratedAdapter;
import com.beltalia.emismobile.entities.careplan.MeasuredCoded;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Extends the raw TypeAdapter, so write accepts any Object and read returns a CarePlanActions
 * typed only as Object; callers cast the result themselves.
 */
public final class CarePlanActionsAdapter extends TypeAdapter implements GeneratedAdapter {
  /**
   * Source of the adapters for Long, Double, Boolean, list and nested types in both directions;
   * set once in the constructor and never reassigned.
   */
  private Gson gson;
  /**
   * Maps each incoming JSON key to the integer that read switches on; only read uses it.
   */
  private FieldIndexReader fieldIndexer;
  /**
   * Writes the key for a given integer index; only write uses it, and its numbering must agree
   * with fieldIndexer's for a round trip to land in the same fields.
   */
  private FieldNameWriter fieldNameWriter;

  /**
   * Stores the three collaborators without checking them, so a null argument surfaces only later,
   * as a NullPointerException on the first write or read that uses it.
   */
  public CarePlanActionsAdapter(final Gson gson, final FieldIndexReader indexer, final FieldNameWriter fieldNames) {
    this.gson = gson;
    this.fieldIndexer = indexer;
    this.fieldNameWriter = fieldNames;
  }

  /**
   * Serializes one CarePlanActions as a single JSON object, or as a JSON null when value is null.
   */
  @Override
  public final void write(JsonWriter out, Object value) throws IOException {
    // Handles a null top-level value before the cast and before any beginObject, so no empty
    // object is opened.
    if (value == null) {
      out.nullValue();
      return;
    }
    // Any non-null value that is not a CarePlanActions fails here with a ClassCastException before
    // anything is written.
    CarePlanActions object = (CarePlanActions) value;
    Gson context = gson;
    FieldNameWriter fieldNames = fieldNameWriter;
    
    // Fields go out in the order below, which read does not depend on, since read accepts keys in
    // any order.
    out.beginObject();
    // Reference check against the object itself, so every field is written, null or not
    if ((Object) object != object.id) {
      // Index 134 is the key for id; read's case 134 is its counterpart, so changing one number
      // means changing the other.
      fieldNames.writeName(out, 134);
      // JsonWriter.value(String) writes a JSON null for a null string, so a missing id appears as
      // a null entry rather than being dropped.
      out.value(object.id);
    }
    if ((Object) object != object.status) {
      fieldNames.writeName(out, 152);
      out.value(object.status);
    }
    if ((Object) object != object.title) {
      fieldNames.writeName(out, 100);
      out.value(object.title);
    }
    if ((Object) object != object.reason) {
      fieldNames.writeName(out, 2);
      out.value(object.reason);
    }
    // Long fields are not written with out.value directly; the declared class and the current
    // value are both handed to RuntimeTypeAdapters, and whichever adapter comes back writes the
    // value.
    if ((Object) object != object.code) {
      fieldNames.writeName(out, 211);
      Class c = Long.class;
      Long f = object.code;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.term) {
      fieldNames.writeName(out, 50);
      out.value(object.term);
    }
    // Unlike the other fields, numeric has no guard around it, and read treats a JSON null for it
    // differently, leaving the field untouched rather than clearing it.
    fieldNames.writeName(out, 91);
    out.value(object.numeric);
    if ((Object) object != object.dateCreated) {
      fieldNames.writeName(out, 222);
      out.value(object.dateCreated);
    }
    if ((Object) object != object.addedByUserInRoleId) {
      fieldNames.writeName(out, 177);
      Class c = Long.class;
      Long f = object.addedByUserInRoleId;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.addedByUserDisplayedName) {
      fieldNames.writeName(out, 149);
      out.value(object.addedByUserDisplayedName);
    }
    if ((Object) object != object.endDate) {
      fieldNames.writeName(out, 122);
      out.value(object.endDate);
    }
    if ((Object) object != object.endedReasonDescription) {
      fieldNames.writeName(out, 132);
      out.value(object.endedReasonDescription);
    }
    if ((Object) object != object.endedOutcomeDescription) {
      fieldNames.writeName(out, 106);
      out.value(object.endedOutcomeDescription);
    }
    if ((Object) object != object.endedOtherOutcome) {
      fieldNames.writeName(out, 130);
      out.value(object.endedOtherOutcome);
    }
    if ((Object) object != object.endedOtherReason) {
      fieldNames.writeName(out, 53);
      out.value(object.endedOtherReason);
    }
    if ((Object) object != object.endedNotes) {
      fieldNames.writeName(out, 61);
      out.value(object.endedNotes);
    }
    if ((Object) object != object.assignedTo) {
      fieldNames.writeName(out, 218);
      out.value(object.assignedTo);
    }
    if ((Object) object != object.assignedToFreeText) {
      fieldNames.writeName(out, 37);
      out.value(object.assignedToFreeText);
    }
    if ((Object) object != object.assignedToUserGuid) {
      fieldNames.writeName(out, 150);
      out.value(object.assignedToUserGuid);
    }
    if ((Object) object != object.assignedToUserName) {
      fieldNames.writeName(out, 146);
      out.value(object.assignedToUserName);
    }
    if ((Object) object != object.serviceId) {
      fieldNames.writeName(out, 108);
      Class c = Long.class;
      Long f = object.serviceId;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.serviceName) {
      fieldNames.writeName(out, 233);
      out.value(object.serviceName);
    }
    if ((Object) object != object.organisationId) {
      fieldNames.writeName(out, 4);
      Class c = Long.class;
      Long f = object.organisationId;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.organisationName) {
      fieldNames.writeName(out, 59);
      out.value(object.organisationName);
    }
    if ((Object) object != object.actionTemplateGuid) {
      fieldNames.writeName(out, 54);
      out.value(object.actionTemplateGuid);
    }
    if ((Object) object != object.teamId) {
      fieldNames.writeName(out, 238);
      Class c = Long.class;
      Long f = object.teamId;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.teamName) {
      fieldNames.writeName(out, 0);
      out.value(object.teamName);
    }
    // The two measured values use the Double class with the same resolve-then-write pattern as the
    // Long fields.
    if ((Object) object != object.measuredValue) {
      fieldNames.writeName(out, 41);
      Class c = Double.class;
      Double f = object.measuredValue;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.measuredValue2) {
      fieldNames.writeName(out, 120);
      Class c = Double.class;
      Double f = object.measuredValue2;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.measuredValueTargetDate) {
      fieldNames.writeName(out, 12);
      out.value(object.measuredValueTargetDate);
    }
    if ((Object) object != object.units) {
      fieldNames.writeName(out, 216);
      out.value(object.units);
    }
    // The type token is created only when the list field is about to be written; it tells the
    // resolver the list's element type, which the runtime List value alone does not carry.
    CarePlanReviewNotesListTypeToken reviewNotesToken = null;
    if ((Object) object != object.actionReviewNotes) {
      fieldNames.writeName(out, 232);
      reviewNotesToken = new CarePlanReviewNotesListTypeToken();
      List<CarePlanReviewNotes> f = object.actionReviewNotes;
      // The list and its token go to resolveAdapterForToken, and the returned adapter writes the
      // whole array, including a JSON null when the list is null.
      RuntimeTypeAdapters.resolveAdapterForToken(context, reviewNotesToken, f).write(out, f);
    }
    CarePlanLinkedDocumentListTypeToken linkedDocumentsToken = null;
    if ((Object) object != object.linkedDocuments) {
      fieldNames.writeName(out, 32);
      linkedDocumentsToken = new CarePlanLinkedDocumentListTypeToken();
      List<CarePlanLinkedDocument> f = object.linkedDocuments;
      RuntimeTypeAdapters.resolveAdapterForToken(context, linkedDocumentsToken, f).write(out, f);
    }
    if ((Object) object != object.assignedToResponsiblePartyId) {
      fieldNames.writeName(out, 127);
      out.value(object.assignedToResponsiblePartyId);
    }
    // Nested objects such as the ended-action entity are written by the adapter resolved for their
    // class, so their inner layout is decided there, not in this method.
    if ((Object) object != object.endedActionEntity) {
      fieldNames.writeName(out, 136);
      Class c = CarePlanEndEntity.class;
      CarePlanEndEntity f = object.endedActionEntity;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.addedByUserInRoleGuid) {
      fieldNames.writeName(out, 159);
      out.value(object.addedByUserInRoleGuid);
    }
    if ((Object) object != object.organisationGuid) {
      fieldNames.writeName(out, 60);
      out.value(object.organisationGuid);
    }
    if ((Object) object != object.serviceGuid) {
      fieldNames.writeName(out, 224);
      out.value(object.serviceGuid);
    }
    if ((Object) object != object.teamGuid) {
      fieldNames.writeName(out, 5);
      out.value(object.teamGuid);
    }
    if ((Object) object != object.assignedToTeamGuid) {
      fieldNames.writeName(out, 93);
      out.value(object.assignedToTeamGuid);
    }
    if ((Object) object != object.assignedToServiceGuid) {
      fieldNames.writeName(out, 186);
      out.value(object.assignedToServiceGuid);
    }
    if ((Object) object != object.assignedToServiceName) {
      fieldNames.writeName(out, 184);
      out.value(object.assignedToServiceName);
    }
    if ((Object) object != object.assignedToTeamName) {
      fieldNames.writeName(out, 86);
      out.value(object.assignedToTeamName);
    }
    // expanded is written with out.value, so a null Boolean yields a JSON null and true or false
    // yields a JSON boolean.
    if ((Object) object != object.expanded) {
      fieldNames.writeName(out, 104);
      out.value(object.expanded);
    }
    if ((Object) object != object.patientAssociate) {
      fieldNames.writeName(out, 158);
      Class c = PatientAssociates.class;
      PatientAssociates f = object.patientAssociate;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    if ((Object) object != object.assignedServiceName) {
      fieldNames.writeName(out, 55);
      out.value(object.assignedServiceName);
    }
    if ((Object) object != object.assignedTeamName) {
      fieldNames.writeName(out, 179);
      out.value(object.assignedTeamName);
    }
    if ((Object) object != object.action) {
      fieldNames.writeName(out, 133);
      out.value(object.action);
    }
    // measuredCoded is the last field written; a new field added after it also needs a matching
    // case in read.
    if ((Object) object != object.measuredCoded) {
      fieldNames.writeName(out, 183);
      Class c = MeasuredCoded.class;
      MeasuredCoded f = object.measuredCoded;
      RuntimeTypeAdapters.resolveAdapterForClass(context, c, f).write(out, f);
    }
    
    // Closes the object opened above; every field block before it writes exactly one name and one
    // value, which keeps the writer's nesting balanced.
    out.endObject();
  }

  /**
   * Builds a new CarePlanActions from the next JSON value, returning null for a JSON null and
   * filling fields for an object.
   */
  @Override
  public final Object read(JsonReader in) throws IOException {
    // A top-level JSON null is consumed with skipValue so the reader is positioned past it, and no
    // object is created.
    if (in.peek() == JsonToken.NULL) {
      in.skipValue();
      return null;
    }
    // Keys absent from the JSON leave the new object's fields at whatever values its constructor
    // gives them.
    CarePlanActions object = new CarePlanActions();
    Gson context = gson;
    FieldIndexReader fieldIndexer = this.fieldIndexer;
    
    in.beginObject();
    // Each pass handles one key and its value; a repeated key is simply processed again, so its
    // last occurrence wins.
    while (in.hasNext()) {
      // The returned index selects the case below; an index with no case falls to default, which
      // skips the value.
      int index = fieldIndexer.readIndex(in);
      // Peeked once, before any case consumes the value, so each case knows whether a real value
      // or a JSON null follows.
      boolean hasValue = in.peek() != JsonToken.NULL;
      // A value is read and the loop continues; a JSON null clears the field and is consumed after the switch
      switch (index) {
        case 134: 
          if (hasValue) {
            // String fields accept any scalar: a boolean token becomes "true" or "false", and
            // nextString returns a number's text, so 42 becomes "42"; an object or array makes
            // nextString throw IllegalStateException.
            object.id = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.id = null;
          break;
        case 152: 
          if (hasValue) {
            object.status = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.status = null;
          break;
        case 100: 
          if (hasValue) {
            object.title = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.title = null;
          break;
        case 2: 
          if (hasValue) {
            object.reason = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.reason = null;
          break;
        case 211: 
          if (hasValue) {
            // Long fields are read through whichever adapter the Gson instance supplies for Long,
            // so number parsing and range errors are that adapter's to decide.
            object.code = context.getAdapter(Long.class).read(in);
            continue;
          }
          object.code = null;
          break;
        case 50: 
          if (hasValue) {
            object.term = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.term = null;
          break;
        case 91: 
          if (hasValue) {
            // A non-null value sets numeric through the Boolean adapter.
            object.numeric = context.getAdapter(Boolean.class).read(in);
            continue;
          }
          // On a JSON null, numeric is not assigned, so it keeps its earlier value; the break
          // still sends control to nextNull, which consumes the null.
          break;
        case 222: 
          if (hasValue) {
            object.dateCreated = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.dateCreated = null;
          break;
        case 177: 
          if (hasValue) {
            object.addedByUserInRoleId = context.getAdapter(Long.class).read(in);
            continue;
          }
          object.addedByUserInRoleId = null;
          break;
        case 149: 
          if (hasValue) {
            object.addedByUserDisplayedName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.addedByUserDisplayedName = null;
          break;
        case 122: 
          if (hasValue) {
            object.endDate = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endDate = null;
          break;
        case 132: 
          if (hasValue) {
            object.endedReasonDescription = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endedReasonDescription = null;
          break;
        case 106: 
          if (hasValue) {
            object.endedOutcomeDescription = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endedOutcomeDescription = null;
          break;
        case 130: 
          if (hasValue) {
            object.endedOtherOutcome = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endedOtherOutcome = null;
          break;
        case 53: 
          if (hasValue) {
            object.endedOtherReason = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endedOtherReason = null;
          break;
        case 61: 
          if (hasValue) {
            object.endedNotes = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.endedNotes = null;
          break;
        case 218: 
          if (hasValue) {
            object.assignedTo = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedTo = null;
          break;
        case 37: 
          if (hasValue) {
            object.assignedToFreeText = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToFreeText = null;
          break;
        case 150: 
          if (hasValue) {
            object.assignedToUserGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToUserGuid = null;
          break;
        case 146: 
          if (hasValue) {
            object.assignedToUserName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToUserName = null;
          break;
        case 108: 
          if (hasValue) {
            object.serviceId = context.getAdapter(Long.class).read(in);
            continue;
          }
          object.serviceId = null;
          break;
        case 233: 
          if (hasValue) {
            object.serviceName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.serviceName = null;
          break;
        case 4: 
          if (hasValue) {
            object.organisationId = context.getAdapter(Long.class).read(in);
            continue;
          }
          object.organisationId = null;
          break;
        case 59: 
          if (hasValue) {
            object.organisationName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.organisationName = null;
          break;
        case 54: 
          if (hasValue) {
            object.actionTemplateGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.actionTemplateGuid = null;
          break;
        case 238: 
          if (hasValue) {
            object.teamId = context.getAdapter(Long.class).read(in);
            continue;
          }
          object.teamId = null;
          break;
        case 0: 
          if (hasValue) {
            object.teamName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.teamName = null;
          break;
        case 41: 
          if (hasValue) {
            // Doubles likewise come from the Gson instance's Double adapter, which also decides
            // how any non-numeric token is handled.
            object.measuredValue = context.getAdapter(Double.class).read(in);
            continue;
          }
          object.measuredValue = null;
          break;
        case 120: 
          if (hasValue) {
            object.measuredValue2 = context.getAdapter(Double.class).read(in);
            continue;
          }
          object.measuredValue2 = null;
          break;
        case 12: 
          if (hasValue) {
            object.measuredValueTargetDate = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.measuredValueTargetDate = null;
          break;
        case 216: 
          if (hasValue) {
            object.units = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.units = null;
          break;
        case 232: 
          if (hasValue) {
            // A fresh type token is made for each occurrence; the adapter Gson returns for it
            // reads the whole JSON array in one call.
            object.actionReviewNotes = context.getAdapter(new CarePlanReviewNotesListTypeToken()).read(in);
            continue;
          }
          object.actionReviewNotes = null;
          break;
        case 32: 
          if (hasValue) {
            // Linked documents follow the same token pattern, reading the full array before the
            // loop moves to the next key.
            object.linkedDocuments = context.getAdapter(new CarePlanLinkedDocumentListTypeToken()).read(in);
            continue;
          }
          object.linkedDocuments = null;
          break;
        case 127: 
          if (hasValue) {
            object.assignedToResponsiblePartyId = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToResponsiblePartyId = null;
          break;
        case 136: 
          if (hasValue) {
            // Nested objects are read entirely by Gson's adapter for their class, which must leave
            // the reader just past the object for the loop to continue.
            object.endedActionEntity = context.getAdapter(CarePlanEndEntity.class).read(in);
            continue;
          }
          object.endedActionEntity = null;
          break;
        case 159: 
          if (hasValue) {
            object.addedByUserInRoleGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.addedByUserInRoleGuid = null;
          break;
        case 60: 
          if (hasValue) {
            object.organisationGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.organisationGuid = null;
          break;
        case 224: 
          if (hasValue) {
            object.serviceGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.serviceGuid = null;
          break;
        case 5: 
          if (hasValue) {
            object.teamGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.teamGuid = null;
          break;
        case 93: 
          if (hasValue) {
            object.assignedToTeamGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToTeamGuid = null;
          break;
        case 186: 
          if (hasValue) {
            object.assignedToServiceGuid = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToServiceGuid = null;
          break;
        case 184: 
          if (hasValue) {
            object.assignedToServiceName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToServiceName = null;
          break;
        case 86: 
          if (hasValue) {
            object.assignedToTeamName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedToTeamName = null;
          break;
        case 104: 
          if (hasValue) {
            // expanded is read through the Boolean adapter, and unlike numeric it is cleared to
            // null when the JSON holds null.
            object.expanded = context.getAdapter(Boolean.class).read(in);
            continue;
          }
          object.expanded = null;
          break;
        case 158: 
          if (hasValue) {
            object.patientAssociate = context.getAdapter(PatientAssociates.class).read(in);
            continue;
          }
          object.patientAssociate = null;
          break;
        case 55: 
          if (hasValue) {
            object.assignedServiceName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedServiceName = null;
          break;
        case 179: 
          if (hasValue) {
            object.assignedTeamName = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.assignedTeamName = null;
          break;
        case 133: 
          if (hasValue) {
            object.action = in.peek() != JsonToken.BOOLEAN ? in.nextString() : Boolean.toString(in.nextBoolean());
            continue;
          }
          object.action = null;
          break;
        case 183: 
          if (hasValue) {
            // measuredCoded is the last known index; a new field needs a case here as well as its
            // block in write.
            object.measuredCoded = context.getAdapter(MeasuredCoded.class).read(in);
            continue;
          }
          object.measuredCoded = null;
          break;
      
        // Unknown indexes skip their value, including any nested object or array, so extra keys in
        // the input are ignored rather than rejected.
        default: 
          in.skipValue();
          continue;
      }
      // Reached only through a break, which every case takes only when hasValue was false, so the
      // pending token is known to be a JSON null; for example a null value for index 134 sets id
      // to null, breaks, and is consumed here.
      in.nextNull();
    }
    // Consumes the closing brace once hasNext reports no more keys, leaving the reader just after
    // this object for whatever reads next.
    in.endObject();
    
    // The object is returned as built; read sets only the fields named in the input and does not
    // check that any particular field was present.
    return object;
  }
}
