/*
 * Writes synced care plans and care plan resource definitions into local tables, and reads which
 * goal resources still need a newer definition. Each save looks for rows with the same key, either
 * patient plus user or resource GUID plus the session user's CDB. If any exist, it deletes them,
 * then inserts fresh rows inside a transaction with a compiled statement that is closed
 * afterwards. Every method reads the current user from UserSessionCache, and several columns are
 * filled only when UserFeatureFlags allow. Version numbers stored with master goal definitions are
 * compared with LatestVersionNumber when listing goal resources, and definitions whose goal
 * resource is gone can be pruned.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.careplan.CarePlanGoalResources
import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.Gson

/**
 * @see CarePlanStore
 */
class CarePlanSyncStore : DatabaseAccessor(), CarePlanStore {

    /**
     * Replaces the stored care plans of this patient for the current user with the given list. A
     * null patientId or no session user means nothing is written. An empty list still deletes the
     * existing rows and inserts none.
     */
    override fun saveCarePlans(carePlans: List<CarePlanBase>, patientId: Int?) {
        if (patientId == null) return

        val user = UserSessionCache.getUser()
        if (user != null) {
            // Probes for any CarePlan row with this patient and user. A positive id means at least
            // one exists, and the delete below then removes all rows for that patient and user.
            val existingId = findIdByColumns(
                "CarePlan", "CarePlanId",
                arrayOf("PatientId", "UserId"),
                arrayOf("$patientId", "${user.userId}")
            )

            if (existingId > 0) {
                deleteRows(
                    "CarePlan",
                    "PatientId = $patientId AND UserId = ${UserSessionCache.getUser()?.userId}",
                    null
                )
            }
        }

        // The user captured here supplies UserId for every row this call inserts.
        val currentUser = UserSessionCache.getUser() ?: return

        // The column list and its 51 placeholders must stay in the same order as the bind indexes
        // below. Adding a column means adding a placeholder and a bind with the next index.
        val statement = CompiledStatement(
            currentDatabase,
            "INSERT INTO CarePlan(CarePlanGuid,Status,Name,PatientId,Reason,DateCreated,CreatedByUserInRoleDisplayName,CreatedByUserInRoleId,DateActivated,LastModified,ReviewDate,Code,Term,PatientHasCapacityToConsent,PatientAgrees,ConsentNotes,ResponsibleServiceId,ResponsibleServiceName,ResponsiblePersonName,NamedClinicianName,NamedClinicianUserInRoleId,NamedPerson,LinkedCareEpisode,LinkedDocuments,LinkedProblems,ContributingServiceJson,CarePlanGoalsJson,ResourceOrNotes,OrganisationId,SharedOrganisationName,EndDate,UpdatedByUserInRoleId,UpdatedByUserInRoleDisplayName,EndedOutcomeDescription,EndedReasonDescription,EndedNotes,EndedOtherOutcome,EndedOtherReason,UserId,EndedCarePlanEntityJson,CarePlanMasterGuid,CreatedByUserInRoleGuid,NamedClinicianUserInRoleGuid,ResponsiblePersonGuid,ResponsiblePersonId,ResponsibleServiceGuid,ResponsibleTeamName,ResponsibleTeamGuid,ResponsibleTeamId,ProfessionalContacts,ReviewTime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
        )

        // One transaction covers all inserts, and it is marked successful only after the loop
        // ends. An exception skips the mark, while finally still closes the statement and ends the
        // transaction.
        beginTransaction()
        try {
        for (carePlan in carePlans) {
            // Reset for each plan so that a parameter the conditional binds skip (14, 15, 49) does
            // not keep the previous plan's value.
            statement.clearBindings()

            statement.bindString(1, carePlan.guid)
            statement.bindString(2, carePlan.status)
            statement.bindString(3, carePlan.name)
            statement.bindLong(4, patientId.toLong())
            statement.bindString(5, carePlan.reason)
            statement.bindString(6, carePlan.dateCreated)
            statement.bindString(7, carePlan.createdByUserInRoleDisplayName)
            // A null id is stored as 0 rather than left empty, and the same holds for code in
            // column 12.
            statement.bindLong(8, carePlan.createdByUserInRoleId ?: 0)
            statement.bindString(9, carePlan.dateActivated)
            statement.bindString(10, carePlan.lastModified)
            statement.bindString(11, carePlan.reviewDate)
            statement.bindLong(12, carePlan.code ?: 0)
            statement.bindString(13, carePlan.term)

            // A nullable boolean becomes 1 or 0; for example, patientAgrees true stores 1. When
            // the value is null, the parameter is left unbound after the reset.
            carePlan.patientHasCapacityToConsent?.let { hasCapacityToConsent ->
                statement.bindLong(14, if (hasCapacityToConsent) 1 else 0)
            }

            carePlan.patientAgrees?.let { agreed ->
                statement.bindLong(15, if (agreed) 1 else 0)
            }

            statement.bindString(16, carePlan.consentNotes)
            statement.bindString(17, carePlan.responsibleServiceId)
            statement.bindString(18, carePlan.responsibleServiceName)
            statement.bindString(19, carePlan.responsiblePersonName)
            statement.bindString(20, carePlan.namedClinicianName)
            statement.bindString(21, carePlan.namedClinicianUserInRoleId)
            statement.bindString(22, carePlan.namedPerson)
            // Linked episode, documents and problems are serialized to JSON only when
            // isVersion9715Supported() is true; otherwise the columns get an empty string. Gson
            // writes a null field as the text null.
            statement.bindString(23, if (UserFeatureFlags.isVersion9715Supported()) Gson().toJson(carePlan.linkedEpisode) else "")
            statement.bindString(24, if (UserFeatureFlags.isVersion9715Supported()) Gson().toJson(carePlan.linkedDocuments) else "")
            statement.bindString(25, if (UserFeatureFlags.isVersion9715Supported()) Gson().toJson(carePlan.linkedProblems) else "")
            // Contributing services and goals are always stored as JSON, regardless of any flag.
            statement.bindString(26, Gson().toJson(carePlan.contributingServices))
            statement.bindString(27, Gson().toJson(carePlan.goals))
            statement.bindString(28, carePlan.resourceOrNotes)
            statement.bindString(29, carePlan.organisationIds)
            statement.bindString(30, carePlan.sharedOrganisationName)
            statement.bindString(31, carePlan.endDate)
            statement.bindString(32, carePlan.updatedByUserInRoleId)
            statement.bindString(33, carePlan.updatedByUserDisplayName)
            statement.bindString(34, carePlan.endedOutcomeDescription)
            statement.bindString(35, carePlan.endedReasonDescription)
            statement.bindString(36, carePlan.endedNotes)
            statement.bindString(37, carePlan.endedOtherOutcome)
            statement.bindString(38, carePlan.endedOtherReason)
            statement.bindLong(39, currentUser.userId.toLong())
            // Columns 40 to 46 and 50 are filled only when isSyncVersionSupported() is true.
            // Otherwise the strings are empty and column 45 is 0, which is also used when
            // responsiblePersonId is null.
            statement.bindString(40, if (UserFeatureFlags.isSyncVersionSupported()) Gson().toJson(carePlan.endedCarePlanEntity) else "")
            statement.bindString(41, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.carePlanMasterGuid else "")
            statement.bindString(42, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.createdByUserInRoleGuid else "")
            statement.bindString(43, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.namedClinicianUserInRoleGuid else "")
            statement.bindString(44, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.responsiblePersonGuid else "")
            statement.bindLong(45, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.responsiblePersonId ?: 0 else 0)
            statement.bindString(46, if (UserFeatureFlags.isSyncVersionSupported()) carePlan.responsibleServiceGuid else "")
            statement.bindString(47, carePlan.responsibleTeamName)
            statement.bindString(48, carePlan.responsibleTeamGuid)
            // The team id is bound only when present; otherwise the parameter stays unbound.
            carePlan.responsibleTeamId?.let { teamId ->
                statement.bindLong(49, teamId.toLong())
            }
            statement.bindString(50, if (UserFeatureFlags.isSyncVersionSupported()) Gson().toJson(carePlan.professionalContacts) else "")
            // Review time is bound only when isFeature20EnabledAlt() is true; otherwise null is
            // passed explicitly.
            statement.bindString(51, if (UserFeatureFlags.isFeature20EnabledAlt()) carePlan.reviewTime else null)
            statement.execute()
        }
        setTransactionSuccessful()
        } finally {
        statement.close()
        endTransaction()
        }
    }

    /**
     * Keeps one CarePlanResourceDefinition row per resource GUID and CDB: any existing row is
     * deleted, then the new definition is inserted with its version number.
     */
    override fun saveCarePlanResourceDefinition(carePlanResourceDefinitions: CarePlanResourceDefinition?, resourceGuid: String, versionNumber: Int) {
        // With no session user the text becomes the string null, so toLong throws
        // NumberFormatException before any lookup or delete.
        val cdb = UserSessionCache.getUser()?.cdb.toString().toLong()
        val cdbString = UserSessionCache.getUser()?.cdb.toString()

        val existingId = findIdByColumns(
            "CarePlanResourceDefinition", "Id",
            arrayOf("CarePlanResourceGuid", "Cdb"),
            arrayOf(resourceGuid, cdbString)
        )
        if (existingId > 0) {
            deleteRows(
                "CarePlanResourceDefinition",
                "CarePlanResourceGuid = ? AND Cdb = $cdbString",
                arrayOf(resourceGuid)
            )
        }

        val statement = CompiledStatement(
            currentDatabase,
            "INSERT INTO CarePlanResourceDefinition(CarePlanResourceGuid,CarePlanResourceOutcomesJson,CarePlanResourceReasonsJson,CarePlanMasterDefinitionJson,CurrentVersionNumber,Cdb) VALUES (?,?,?,?,?,?);"
        )
        beginTransaction()
        try {
        statement.clearBindings()

        statement.bindString(1, resourceGuid)
        // A null definition still inserts a row, with outcomes and reasons stored as the JSON text
        // null.
        statement.bindString(2, Gson().toJson(carePlanResourceDefinitions?.carePlanOutcomes))
        statement.bindString(3, Gson().toJson(carePlanResourceDefinitions?.carePlanReasons))
        // The master definition column gets JSON only when isFeature20Enabled() is true and a
        // master definition is present; otherwise null is bound.
        statement.bindString(4, if (UserFeatureFlags.isFeature20Enabled()) carePlanResourceDefinitions?.carePlanMasterDefinition?.let { Gson().toJson(it) } else null)
        statement.bindLong(5, versionNumber.toLong())
        statement.bindLong(6, cdb)
        statement.execute()

        setTransactionSuccessful()
        } finally {
        statement.close()
        endTransaction()
        }
    }

    /**
     * Uses the same replace pattern for master goal definitions. The whole goal resources object
     * is stored as one JSON column next to the version number, and getCarePlanGoalResources
     * compares that number with LatestVersionNumber.
     */
    override fun saveCarePlanGoalResources(carePlanGoalResources: CarePlanGoalResources, resourceGuid: String, versionNumber: Int) {
        // Throws NumberFormatException when no user is in session, before anything is deleted.
        val cdb = UserSessionCache.getUser()?.cdb.toString().toLong()
        val cdbString = UserSessionCache.getUser()?.cdb.toString()

        val existingId = findIdByColumns(
            "CarePlanMasterGoalDefinition", "Id",
            arrayOf("ResourceGuid", "Cdb"),
            arrayOf(resourceGuid, cdbString)
        )
        if (existingId > 0) {
            deleteRows(
                "CarePlanMasterGoalDefinition",
                "ResourceGuid = ? AND Cdb = $cdbString",
                arrayOf(resourceGuid)
            )
        }

        val statement = CompiledStatement(
            currentDatabase,
            "INSERT INTO CarePlanMasterGoalDefinition(ResourceGuid,CarePlanMasterGoalDefinitionJson,CurrentVersionNumber,Cdb) VALUES (?,?,?,?);"
        )
        beginTransaction()
        try {
        statement.clearBindings()

        statement.bindString(1, resourceGuid)
        statement.bindString(2, Gson().toJson(carePlanGoalResources))
        statement.bindLong(3, versionNumber.toLong())
        statement.bindLong(4, cdb)
        statement.execute()

        setTransactionSuccessful()
        } finally {
        statement.close()
        endTransaction()
        }
    }

    /**
     * Lists the current CDB's goal resources whose master goal definition is missing or older. For
     * example, LatestVersionNumber 3 against a stored CurrentVersionNumber 2 is returned, but 3
     * against 3 is not. A resource with no definition row is returned because the left join yields
     * NULL.
     */
    override fun getCarePlanGoalResources(): List<CarePlanGoalResource> {
        // With no session user the CDB text is null, and Cdb = null matches no row in SQL, so the
        // result is empty.
        val cursor = rawQuery(
            "SELECT gr.* FROM CarePlanGoalResources gr LEFT OUTER JOIN CarePlanMasterGoalDefinition gd  ON gr.ResourceGuid = gd.ResourceGuid AND gr.Cdb = gd.Cdb WHERE gr.Cdb = ${UserSessionCache.getUser()?.cdb}" +
                    " AND (gd.CurrentVersionNumber IS NULL OR gr.LatestVersionNumber > gd.CurrentVersionNumber)",
            null
        )
        val carePlanGoalResources = ArrayList<CarePlanGoalResource>()
        // A null or empty cursor yields an empty list.
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                // Columns are looked up by name, so the selected gr.* must include
                // LatestVersionNumber, Name and ResourceGuid.
                val carePlanGoalResource = CarePlanGoalResource(
                    cursor.getInt(cursor.getColumnIndex("LatestVersionNumber")),
                    cursor.getString(cursor.getColumnIndex("Name")),
                    cursor.getString(cursor.getColumnIndex("ResourceGuid")),
                )
                carePlanGoalResources.add(carePlanGoalResource)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return carePlanGoalResources
    }

    // Removes master goal definitions of the current CDB that no longer have a matching goal resource.
    override fun deleteOrphanMasterGoalDefinitions(): Int? {
        // Returns null without deleting when no user is in session; otherwise it returns what
        // deleteRows gives back.
        val user = UserSessionCache.getUser() ?: return null
        return deleteRows(
            "CarePlanMasterGoalDefinition",
            "ResourceGuid NOT IN (" +
                    "SELECT ResourceGuid FROM CarePlanGoalResources " +
                    "WHERE Cdb = ${user.cdb}) AND " +
                    "Cdb = ${user.cdb}",
            null
        )
    }
}
