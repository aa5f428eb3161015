/*
 * Maps JSON field names to fixed integer indexes for a Gson JsonReader, the inverse of
 * ArrayFieldNameWriter's name table. The static block fills a HashMap once at class load. After
 * that, each readIndex call consumes one name token, looks it up and gives -1 for any name outside
 * the table. Reading or skipping the value that follows each name is left to the caller.
 */
package app.json.fields;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up field names in a fixed table of 242 entries numbered 0 to 241. Each number must be the
 * position of the same name in ArrayFieldNameWriter's NAMES, or names read and written back will
 * not match.
 */
public final class MapFieldIndexReader implements FieldIndexReader {

    /**
     * Keys are exact, case-sensitive strings, so the table holds pairs that differ only in case,
     * such as "Code" at 30 and "code" at 211. Each spelling is a separate field with its own
     * index. After the static block, readIndex is the only code here that reads this map.
     */
    private static final Map<String, Integer> FIELD_INDEXES;
    static {
        // The map is filled as a local and assigned to FIELD_INDEXES once at the end, so the field
        // never holds a half-filled table. HashMap.put replaces the value of a key already
        // present. A name entered twice would therefore keep only its last index, and the earlier
        // index could never be returned by readIndex.
        final Map<String, Integer> FIELD_INDEXES_local = new HashMap<>();
        // Index 0 is a real field, not a marker; only -1 from readIndex means unknown.
        FIELD_INDEXES_local.put("teamName", 0);
        FIELD_INDEXES_local.put("ResponsibleTeam", 1);
        // "reason" here and "Reason" at 219 are separate entries, so the exact case in the input
        // decides which index comes back.
        FIELD_INDEXES_local.put("reason", 2);
        FIELD_INDEXES_local.put("responsibleTeamGuid", 3);
        FIELD_INDEXES_local.put("organisationId", 4);
        FIELD_INDEXES_local.put("teamGuid", 5);
        FIELD_INDEXES_local.put("resourceOrNotes", 6);
        FIELD_INDEXES_local.put("responsibleServiceId", 7);
        FIELD_INDEXES_local.put("sharedOrganisationName", 8);
        FIELD_INDEXES_local.put("CodeTerm", 9);
        FIELD_INDEXES_local.put("county", 10);
        FIELD_INDEXES_local.put("episodeId", 11);
        FIELD_INDEXES_local.put("measuredValueTargetDate", 12);
        FIELD_INDEXES_local.put("Daily", 13);
        // "statusid" is its own key, distinct from "Status" at 22 and "status" at 152. A lookup
        // matches whole names only, never prefixes or case-folded forms.
        FIELD_INDEXES_local.put("statusid", 14);
        FIELD_INDEXES_local.put("CREATOR", 15);
        FIELD_INDEXES_local.put("UserInRoleGuid", 16);
        FIELD_INDEXES_local.put("isRejection", 17);
        FIELD_INDEXES_local.put("documentTitle", 18);
        FIELD_INDEXES_local.put("allowFutureDate", 19);
        FIELD_INDEXES_local.put("carePlanDetailId", 20);
        FIELD_INDEXES_local.put("goals", 21);
        // Paired by case with "status" at 152. Input spelled "STATUS" matches neither entry and
        // yields -1.
        FIELD_INDEXES_local.put("Status", 22);
        FIELD_INDEXES_local.put("namedClinicianName", 23);
        FIELD_INDEXES_local.put("newValue", 24);
        FIELD_INDEXES_local.put("ResourceNotes", 25);
        FIELD_INDEXES_local.put("contributingServices", 26);
        FIELD_INDEXES_local.put("targetDate", 27);
        FIELD_INDEXES_local.put("otherOutcome", 28);
        FIELD_INDEXES_local.put("EveryWeekday", 29);
        FIELD_INDEXES_local.put("Code", 30);
        FIELD_INDEXES_local.put("isDischarge", 31);
        FIELD_INDEXES_local.put("linkedDocuments", 32);
        FIELD_INDEXES_local.put("secondaryEmailAddress", 33);
        FIELD_INDEXES_local.put("outcomeDescription", 34);
        FIELD_INDEXES_local.put("linkedProblems", 35);
        FIELD_INDEXES_local.put("createdByUserInRoleId", 36);
        FIELD_INDEXES_local.put("assignedToFreeText", 37);
        FIELD_INDEXES_local.put("carePlanMasterGuid", 38);
        FIELD_INDEXES_local.put("actions", 39);
        FIELD_INDEXES_local.put("items", 40);
        FIELD_INDEXES_local.put("measuredValue", 41);
        FIELD_INDEXES_local.put("mainCarer", 42);
        FIELD_INDEXES_local.put("professionalContactId", 43);
        FIELD_INDEXES_local.put("responsibleTeamName", 44);
        FIELD_INDEXES_local.put("createdByUserInRoleGuid", 45);
        FIELD_INDEXES_local.put("displayName", 46);
        FIELD_INDEXES_local.put("UserInRoleId", 47);
        FIELD_INDEXES_local.put("patientAssociateId", 48);
        FIELD_INDEXES_local.put("Days", 49);
        FIELD_INDEXES_local.put("term", 50);
        FIELD_INDEXES_local.put("ResponsibleService", 51);
        FIELD_INDEXES_local.put("address", 52);
        FIELD_INDEXES_local.put("endedOtherReason", 53);
        FIELD_INDEXES_local.put("actionTemplateGuid", 54);
        FIELD_INDEXES_local.put("assignedServiceName", 55);
        FIELD_INDEXES_local.put("FrequencyPerDay", 56);
        FIELD_INDEXES_local.put("OrganisationId", 57);
        FIELD_INDEXES_local.put("documentGuid", 58);
        FIELD_INDEXES_local.put("organisationName", 59);
        FIELD_INDEXES_local.put("organisationGuid", 60);
        FIELD_INDEXES_local.put("endedNotes", 61);
        FIELD_INDEXES_local.put("dateActivated", 62);
        FIELD_INDEXES_local.put("caresFor", 63);
        FIELD_INDEXES_local.put("signalToNoiseRatio", 64);
        FIELD_INDEXES_local.put("notes", 65);
        FIELD_INDEXES_local.put("patientId", 66);
        FIELD_INDEXES_local.put("professionalContacts", 67);
        FIELD_INDEXES_local.put("newValueDate", 68);
        FIELD_INDEXES_local.put("carePlanId", 69);
        FIELD_INDEXES_local.put("Occurrences", 70);
        FIELD_INDEXES_local.put("Guid", 71);
        // Both "Name" here and "name" at 92 exist, so a renamed field must keep the exact case its
        // JSON uses.
        FIELD_INDEXES_local.put("Name", 72);
        FIELD_INDEXES_local.put("systolicNewValue", 73);
        FIELD_INDEXES_local.put("Identifier", 74);
        FIELD_INDEXES_local.put("Weekly", 75);
        FIELD_INDEXES_local.put("Version", 76);
        FIELD_INDEXES_local.put("consentNotes", 77);
        FIELD_INDEXES_local.put("ContributingServices", 78);
        FIELD_INDEXES_local.put("DayPattern", 79);
        FIELD_INDEXES_local.put("NamedClinician", 80);
        FIELD_INDEXES_local.put("namedPerson", 81);
        FIELD_INDEXES_local.put("town", 82);
        FIELD_INDEXES_local.put("emergencyContact", 83);
        FIELD_INDEXES_local.put("homePhone", 84);
        FIELD_INDEXES_local.put("dataType", 85);
        FIELD_INDEXES_local.put("assignedToTeamName", 86);
        FIELD_INDEXES_local.put("systolicTargetValue", 87);
        FIELD_INDEXES_local.put("cellId", 88);
        FIELD_INDEXES_local.put("codeDefinition", 89);
        FIELD_INDEXES_local.put("goalMasterDefinition", 90);
        FIELD_INDEXES_local.put("isNumeric", 91);
        FIELD_INDEXES_local.put("name", 92);
        FIELD_INDEXES_local.put("assignedToTeamGuid", 93);
        FIELD_INDEXES_local.put("End", 94);
        FIELD_INDEXES_local.put("MonthCount", 95);
        FIELD_INDEXES_local.put("reviewTime", 96);
        FIELD_INDEXES_local.put("reviewNoteDate", 97);
        FIELD_INDEXES_local.put("endedGoalEntity", 98);
        FIELD_INDEXES_local.put("locationAreaCode", 99);
        FIELD_INDEXES_local.put("title", 100);
        FIELD_INDEXES_local.put("reviewNoteOrganisationId", 101);
        FIELD_INDEXES_local.put("primaryEmailAddress", 102);
        FIELD_INDEXES_local.put("sameHouseholdAsPatient", 103);
        FIELD_INDEXES_local.put("expanded", 104);
        FIELD_INDEXES_local.put("notesForDisplay", 105);
        FIELD_INDEXES_local.put("endedOutcomeDescription", 106);
        FIELD_INDEXES_local.put("numberAndStreet", 107);
        FIELD_INDEXES_local.put("serviceId", 108);
        FIELD_INDEXES_local.put("DependentGoalIdentifiers", 109);
        FIELD_INDEXES_local.put("endedTargetEntity", 110);
        FIELD_INDEXES_local.put("mobileCountryCode", 111);
        FIELD_INDEXES_local.put("reasonNotMetId", 112);
        FIELD_INDEXES_local.put("Title", 113);
        FIELD_INDEXES_local.put("patientAgrees", 114);
        FIELD_INDEXES_local.put("homeMobileCountryCode", 115);
        FIELD_INDEXES_local.put("identifierCode", 116);
        FIELD_INDEXES_local.put("workPhone", 117);
        FIELD_INDEXES_local.put("Quarterly", 118);
        FIELD_INDEXES_local.put("age", 119);
        // "measuredValue2" and "measuredValue" at 41 are unrelated keys. The trailing digit is
        // part of the name, not a position.
        FIELD_INDEXES_local.put("measuredValue2", 120);
        FIELD_INDEXES_local.put("Monthly", 121);
        FIELD_INDEXES_local.put("endDate", 122);
        FIELD_INDEXES_local.put("isNewCarePlanCreated", 123);
        FIELD_INDEXES_local.put("channel", 124);
        FIELD_INDEXES_local.put("responsibleTeamId", 125);
        FIELD_INDEXES_local.put("Count", 126);
        FIELD_INDEXES_local.put("assignedToResponsiblePartyId", 127);
        FIELD_INDEXES_local.put("updatedByUserDisplayName", 128);
        FIELD_INDEXES_local.put("PatternCount", 129);
        FIELD_INDEXES_local.put("endedOtherOutcome", 130);
        FIELD_INDEXES_local.put("endedCarePlanEntity", 131);
        FIELD_INDEXES_local.put("endedReasonDescription", 132);
        FIELD_INDEXES_local.put("action", 133);
        // "id" here and "Id" at 151 are looked up by exact case, so a document using either
        // spelling gets a different index.
        FIELD_INDEXES_local.put("id", 134);
        FIELD_INDEXES_local.put("text", 135);
        FIELD_INDEXES_local.put("endedActionEntity", 136);
        FIELD_INDEXES_local.put("targetReviewNotes", 137);
        FIELD_INDEXES_local.put("diastolicTargetValue", 138);
        FIELD_INDEXES_local.put("Actions", 139);
        FIELD_INDEXES_local.put("qualifiers", 140);
        FIELD_INDEXES_local.put("outcomeId", 141);
        FIELD_INDEXES_local.put("otherReason", 142);
        FIELD_INDEXES_local.put("diastolicNewValue", 143);
        FIELD_INDEXES_local.put("reviewNoteAddedByUserDisplayName", 144);
        FIELD_INDEXES_local.put("mobilePhone", 145);
        FIELD_INDEXES_local.put("assignedToUserName", 146);
        FIELD_INDEXES_local.put("Yearly", 147);
        FIELD_INDEXES_local.put("professionalContactTypeId", 148);
        FIELD_INDEXES_local.put("addedByUserDisplayedName", 149);
        FIELD_INDEXES_local.put("assignedToUserGuid", 150);
        // Writing index 151 back through ArrayFieldNameWriter yields "Id", not "id", so the
        // original case survives a read-write round trip.
        FIELD_INDEXES_local.put("Id", 151);
        FIELD_INDEXES_local.put("status", 152);
        FIELD_INDEXES_local.put("documentDate", 153);
        FIELD_INDEXES_local.put("patientHasCapacityToConsent", 154);
        FIELD_INDEXES_local.put("Description", 155);
        FIELD_INDEXES_local.put("gender", 156);
        FIELD_INDEXES_local.put("IsBloodPressure", 157);
        FIELD_INDEXES_local.put("patientAssociate", 158);
        FIELD_INDEXES_local.put("addedByUserInRoleGuid", 159);
        FIELD_INDEXES_local.put("targets", 160);
        FIELD_INDEXES_local.put("PatternSelect", 161);
        FIELD_INDEXES_local.put("canDiscussRecord", 162);
        FIELD_INDEXES_local.put("ServiceId", 163);
        FIELD_INDEXES_local.put("createdByUserInRoleDisplayName", 164);
        FIELD_INDEXES_local.put("episodeDescription", 165);
        FIELD_INDEXES_local.put("GoalMasterDefinition", 166);
        FIELD_INDEXES_local.put("targetValue", 167);
        FIELD_INDEXES_local.put("timingAdvance", 168);
        FIELD_INDEXES_local.put("wifiAccessPoints", 169);
        FIELD_INDEXES_local.put("updatedByUserInRoleId", 170);
        FIELD_INDEXES_local.put("Pattern", 171);
        FIELD_INDEXES_local.put("isNotAProblem", 172);
        FIELD_INDEXES_local.put("linkedCareEpisode", 173);
        FIELD_INDEXES_local.put("signalStrength", 174);
        FIELD_INDEXES_local.put("Targets", 175);
        FIELD_INDEXES_local.put("TeamId", 176);
        FIELD_INDEXES_local.put("addedByUserInRoleId", 177);
        FIELD_INDEXES_local.put("ActionTemplateGuid", 178);
        // "assignedTeamName" at 179 and "assignedToTeamName" at 86 are different keys. A shortened
        // or misspelt name is unknown rather than matched to the nearest entry.
        FIELD_INDEXES_local.put("assignedTeamName", 179);
        // "None" is an ordinary field name here. readIndex returns 180 for it like for any other
        // entry and gives it no special meaning.
        FIELD_INDEXES_local.put("None", 180);
        FIELD_INDEXES_local.put("NamedPerson", 181);
        FIELD_INDEXES_local.put("namedClinicianUserInRoleGuid", 182);
        FIELD_INDEXES_local.put("measuredCoded", 183);
        FIELD_INDEXES_local.put("assignedToServiceName", 184);
        FIELD_INDEXES_local.put("uncoded", 185);
        FIELD_INDEXES_local.put("assignedToServiceGuid", 186);
        FIELD_INDEXES_local.put("isActive", 187);
        FIELD_INDEXES_local.put("namedClinicianUserInRoleId", 188);
        FIELD_INDEXES_local.put("cliniciansPriority", 189);
        FIELD_INDEXES_local.put("StartDate", 190);
        FIELD_INDEXES_local.put("observationId", 191);
        FIELD_INDEXES_local.put("reviewNote", 192);
        FIELD_INDEXES_local.put("responsibleServiceGuid", 193);
        FIELD_INDEXES_local.put("DayCount", 194);
        FIELD_INDEXES_local.put("episodeGuid", 195);
        FIELD_INDEXES_local.put("carerAuthorisationDate", 196);
        FIELD_INDEXES_local.put("reasonDescription", 197);
        FIELD_INDEXES_local.put("reviewNoteOrganisationDisplayName", 198);
        FIELD_INDEXES_local.put("mobileNetworkCode", 199);
        FIELD_INDEXES_local.put("goalReviewNotes", 200);
        FIELD_INDEXES_local.put("DayType", 201);
        FIELD_INDEXES_local.put("postcode", 202);
        FIELD_INDEXES_local.put("responsibleServiceName", 203);
        FIELD_INDEXES_local.put("reviewNoteId", 204);
        FIELD_INDEXES_local.put("coded", 205);
        FIELD_INDEXES_local.put("endedDateTime", 206);
        FIELD_INDEXES_local.put("macAddress", 207);
        FIELD_INDEXES_local.put("lastModified", 208);
        FIELD_INDEXES_local.put("cellTowers", 209);
        FIELD_INDEXES_local.put("onSetDate", 210);
        FIELD_INDEXES_local.put("code", 211);
        // "IsNumeric" at 212 and "isNumeric" at 91 differ only in the case of the first letter and
        // are kept apart.
        FIELD_INDEXES_local.put("IsNumeric", 212);
        FIELD_INDEXES_local.put("relationshipToPatient", 213);
        FIELD_INDEXES_local.put("IsTeam", 214);
        FIELD_INDEXES_local.put("numeric", 215);
        FIELD_INDEXES_local.put("units", 216);
        FIELD_INDEXES_local.put("snomedConceptId", 217);
        FIELD_INDEXES_local.put("assignedTo", 218);
        FIELD_INDEXES_local.put("Reason", 219);
        FIELD_INDEXES_local.put("homeMobileNetworkCode", 220);
        FIELD_INDEXES_local.put("responsiblePersonGuid", 221);
        FIELD_INDEXES_local.put("dateCreated", 222);
        FIELD_INDEXES_local.put("reviewDate", 223);
        FIELD_INDEXES_local.put("serviceGuid", 224);
        // "DisplayName" at 225 pairs with "displayName" at 46 in the same way as the other case
        // pairs.
        FIELD_INDEXES_local.put("DisplayName", 225);
        FIELD_INDEXES_local.put("village", 226);
        FIELD_INDEXES_local.put("responsiblePersonName", 227);
        FIELD_INDEXES_local.put("considerIp", 228);
        FIELD_INDEXES_local.put("nextOfKin", 229);
        FIELD_INDEXES_local.put("responsiblePersonId", 230);
        FIELD_INDEXES_local.put("MonthInQuarter", 231);
        FIELD_INDEXES_local.put("actionReviewNotes", 232);
        FIELD_INDEXES_local.put("serviceName", 233);
        FIELD_INDEXES_local.put("houseNameFlatNumber", 234);
        FIELD_INDEXES_local.put("carrier", 235);
        FIELD_INDEXES_local.put("problemGuid", 236);
        FIELD_INDEXES_local.put("reviewNoteAddedByUserInRoleId", 237);
        FIELD_INDEXES_local.put("teamId", 238);
        FIELD_INDEXES_local.put("radioType", 239);
        FIELD_INDEXES_local.put("displayText", 240);
        // The highest index, 241, is one less than the entry count. A gap or repeat in the numbers
        // would leave an index that readIndex never returns, or two names sharing one index.
        FIELD_INDEXES_local.put("associateNumber", 241);
        // New names go at the end with the next free index, 242, and the same name is appended to
        // NAMES. Renumbering would shift every index already in use.
        FIELD_INDEXES = FIELD_INDEXES_local;
    }

    /**
     * Reads exactly one token, the name, and leaves the value after it unread. The caller must
     * consume that value before the next readIndex, for example with skipValue when the result is
     * -1.
     */
    @Override
    public int readIndex(JsonReader reader) throws IOException {
        // JsonReader.nextName throws IllegalStateException when the next token is not a name, such
        // as at the end of an object, so hasNext should be checked first.
        final String name = reader.nextName();
        // Example: "teamGuid" gives 5, while "TeamGuid" is absent and gives null.
        Integer idx = FIELD_INDEXES.get(name);
        // Unboxing happens only on a hit, so a null from the map never reaches an int. -1 cannot
        // collide with a real entry, because every stored index lies in 0 to 241.
        return idx == null ? -1 : idx;
    }
}
