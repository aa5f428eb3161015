/*
 * Turns a field index back into its JSON name through a fixed static array, and writes that name
 * through a Gson JsonWriter. It is the counterpart of MapFieldIndexReader: an index read there as
 * i comes back here as the same name, so the two tables must stay in step entry for entry. The
 * writer keeps no state of its own beyond the static table. A caller writes a name with writeName
 * and then writes the matching value itself on the same JsonWriter.
 */
package app.json.fields;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Implements FieldNameWriter by plain array indexing, so each call is a single bounds-checked
 * array read and costs the same for every index. The table is case-sensitive, and several names
 * differ only in case. For example, "id" sits at 134 and "Id" at 151, so a name read in one
 * spelling is written back in that same spelling.
 */
public final class ArrayFieldNameWriter implements FieldNameWriter {

    /**
     * Entry order is the index, and the 242 names cover 0 to 241. Inserting or reordering entries
     * shifts every later index, so new names are appended. For example, index 22 writes "Status"
     * and 152 writes "status".
     */
    private static final String[] NAMES = new String[] {
            "teamName","ResponsibleTeam","reason","responsibleTeamGuid","organisationId","teamGuid",
            "resourceOrNotes","responsibleServiceId","sharedOrganisationName","CodeTerm","county",
            "episodeId","measuredValueTargetDate","Daily","statusid","CREATOR","UserInRoleGuid",
            "isRejection","documentTitle","allowFutureDate","carePlanDetailId","goals","Status",
            "namedClinicianName","newValue","ResourceNotes","contributingServices","targetDate",
            "otherOutcome","EveryWeekday","Code","isDischarge","linkedDocuments","secondaryEmailAddress",
            "outcomeDescription","linkedProblems","createdByUserInRoleId","assignedToFreeText",
            "carePlanMasterGuid","actions","items","measuredValue","mainCarer","professionalContactId",
            "responsibleTeamName","createdByUserInRoleGuid","displayName","UserInRoleId","patientAssociateId",
            "Days","term","ResponsibleService","address","endedOtherReason","actionTemplateGuid",
            "assignedServiceName","FrequencyPerDay","OrganisationId","documentGuid","organisationName",
            "organisationGuid","endedNotes","dateActivated","caresFor","signalToNoiseRatio","notes",
            "patientId","professionalContacts","newValueDate","carePlanId","Occurrences","Guid","Name",
            "systolicNewValue","Identifier","Weekly","Version","consentNotes","ContributingServices",
            "DayPattern","NamedClinician","namedPerson","town","emergencyContact","homePhone","dataType",
            "assignedToTeamName","systolicTargetValue","cellId","codeDefinition","goalMasterDefinition",
            "isNumeric","name","assignedToTeamGuid","End","MonthCount","reviewTime","reviewNoteDate",
            "endedGoalEntity","locationAreaCode","title","reviewNoteOrganisationId","primaryEmailAddress",
            "sameHouseholdAsPatient","expanded","notesForDisplay","endedOutcomeDescription","numberAndStreet",
            "serviceId","DependentGoalIdentifiers","endedTargetEntity","mobileCountryCode","reasonNotMetId",
            "Title","patientAgrees","homeMobileCountryCode","identifierCode","workPhone","Quarterly","age",
            "measuredValue2","Monthly","endDate","isNewCarePlanCreated","channel","responsibleTeamId","Count",
            "assignedToResponsiblePartyId","updatedByUserDisplayName","PatternCount","endedOtherOutcome",
            "endedCarePlanEntity","endedReasonDescription","action","id","text","endedActionEntity",
            "targetReviewNotes","diastolicTargetValue","Actions","qualifiers","outcomeId","otherReason",
            "diastolicNewValue","reviewNoteAddedByUserDisplayName","mobilePhone","assignedToUserName",
            "Yearly","professionalContactTypeId","addedByUserDisplayedName","assignedToUserGuid","Id",
            "status","documentDate","patientHasCapacityToConsent","Description","gender","IsBloodPressure",
            "patientAssociate","addedByUserInRoleGuid","targets","PatternSelect","canDiscussRecord",
            "ServiceId","createdByUserInRoleDisplayName","episodeDescription","GoalMasterDefinition",
            "targetValue","timingAdvance","wifiAccessPoints","updatedByUserInRoleId","Pattern","isNotAProblem",
            "linkedCareEpisode","signalStrength","Targets","TeamId","addedByUserInRoleId","ActionTemplateGuid",
            "assignedTeamName","None","NamedPerson","namedClinicianUserInRoleGuid","measuredCoded",
            "assignedToServiceName","uncoded","assignedToServiceGuid","isActive","namedClinicianUserInRoleId",
            "cliniciansPriority","StartDate","observationId","reviewNote","responsibleServiceGuid",
            "DayCount","episodeGuid","carerAuthorisationDate","reasonDescription","reviewNoteOrganisationDisplayName",
            "mobileNetworkCode","goalReviewNotes","DayType","postcode","responsibleServiceName","reviewNoteId",
            "coded","endedDateTime","macAddress","lastModified","cellTowers","onSetDate","code","IsNumeric",
            "relationshipToPatient","IsTeam","numeric","units","snomedConceptId","assignedTo","Reason",
            "homeMobileNetworkCode","responsiblePersonGuid","dateCreated","reviewDate","serviceGuid",
            "DisplayName","village","responsiblePersonName","considerIp","nextOfKin","responsiblePersonId",
            "MonthInQuarter","actionReviewNotes","serviceName","houseNameFlatNumber","carrier","problemGuid",
            "reviewNoteAddedByUserInRoleId","teamId","radioType","displayText","associateNumber"
    };

    /**
     * Emits only the name token; the value must follow on the same writer. Example: index 0 writes
     * "teamName", and index 241 writes "associateNumber". Index 5 writes "teamGuid", which
     * MapFieldIndexReader also maps to 5, so a read-then-write round trip keeps the name exactly
     * as long as both tables agree.
     */
    @Override
    public void writeName(JsonWriter out, int index) throws IOException {
        // An index outside 0 to 241, including the -1 used for unknown names, throws
        // ArrayIndexOutOfBoundsException. JsonWriter also rejects a name outside an object or
        // directly after another name.
        out.name(NAMES[index]);
    }
}
