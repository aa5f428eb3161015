/*
 * Removes a patient's or the current user's rows from the local SQLCipher database and lists a
 * patient's documents. Every public method first reads the cached user from UserSessionCache and
 * uses its userId to scope the SQL. With no user it deletes nothing and returns an empty list.
 * Purges build SQL strings with the Int ids concatenated in and pass them to deleteRows. Document
 * reads go through rawQuery into readDocuments, which turns each cursor row into a DocumentDetail.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.TypeNameLists
import net.sqlcipher.Cursor

/**
 * Deletes patient and user records for the current user and reads a patient's documents.
 */
class PatientDataPurger : DatabaseAccessor(), PatientDataStore {

    /**
     * Deletes from each table named in TypeNameLists.recordTypes, so every listed table must have
     * PatientId and UserId columns; a null list deletes nothing. Example: patient 12 and user 3
     * give the filter PatientId = 12 AND UserId = 3 on each table.
     */
    override fun deletePatientData(patientId: Int) {
        val user = UserSessionCache.getUser()

        if(user != null){
            val recordTypes = TypeNameLists.recordTypes
            if (recordTypes != null) {
                for (recordType in recordTypes) {
                    deleteRows(recordType, "PatientId = $patientId AND UserId = ${user.userId}", null)
                }
            }
        }
    }

    override fun deletePatientRttData(patientId: Int) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // Runs before the CareEpisode delete because its subquery joins through CareEpisode to
            // CarePathway; once the episodes are gone it would match no rows.
            deleteRows("ValidNextRttStatus", "ValidNextRttStatusId IN (SELECT rt.ValidNextRttStatusId FROM ValidNextRttStatus rt " +
                    "INNER JOIN CareEpisode ce on rt.CareEpisodeId = ce.CareEpisodeId " +
                    "INNER JOIN CarePathway cp on ce.CarePathwayId = cp.CarePathwayId " +
                    "WHERE cp.PatientId = " + patientId + " AND cp.UserId = " +user.userId +")", null)
        }

        val user1 = UserSessionCache.getUser()
        if (user1 != null) {
            // CarePathway rows are used only to find the episodes and are left in place here.
            deleteRows("CareEpisode", "CareEpisodeId IN (SELECT ce.CareEpisodeId FROM CareEpisode ce " +
                    "INNER JOIN CarePathway cp on ce.CarePathwayId = cp.CarePathwayId " +
                    "WHERE cp.PatientId = " + patientId + " AND cp.UserId = " +user1.userId +")", null)
        }

        // delete warnings
        val user2 = UserSessionCache.getUser()
        if (user2 != null) {
            // Deletes only the trigger map rows for the patient's warnings; the PatientWarning
            // rows themselves stay.
            deleteRows("PatientWarningTriggerMap", "WarningId IN (SELECT pw.WarningId FROM PatientWarning pw " +
                    "INNER JOIN PatientWarningTriggerMap tmap on pw.WarningId =  tmap.WarningId " +
                    "WHERE pw.PatientId = " + patientId + " AND pw.UserId = " +user2.userId +")", null)
        }

        // delete problem consultation
        val consultationIds = getConsultationIds(patientId)

        // Skips the delete when the patient has no consultations or no user is cached;
        // ProblemConsultation rows are matched by consultation id alone.
        if (consultationIds.size > 0) {
            deleteRows("ProblemConsultation", "ConsultationId IN (" + AppUtils.joinIntegers(consultationIds) + ")", null)
        }
    }

    /**
     * Collects the patient's consultation ids for the current user, returning an empty list when
     * no user is cached, the query yields no cursor or it has no rows.
     */
    private fun getConsultationIds(patientId: Int): ArrayList<Int> {
        val user = UserSessionCache.getUser()

        if(user != null){
            val idList = ArrayList<Int>()
            val reader:Cursor? = rawQuery("SELECT ConsultationId FROM Consultation WHERE PatientId = "+patientId + " AND UserId = "+user.userId, null)
            if(reader != null){
                if(reader.moveToFirst()){
                    while (!reader.isAfterLast) {
                        idList.add(reader.getInt(reader.getColumnIndex("ConsultationId")))
                        reader.moveToNext()
                    }
                }
                reader.close()
            }
            return idList
        }

        return ArrayList()

    }

    /**
     * Clears only the UserServices rows for the current user.
     */
    override fun deleteUserData() {
        val user = UserSessionCache.getUser()

        if(user != null){
            deleteRows("UserServices", "UserId = ${user.userId}", null)
        }
    }

    override fun getPatientDocuments(patientId: Int): ArrayList<DocumentDetail> {
        val user = UserSessionCache.getUser()
        if(user != null){
            // The left outer join keeps documents with no matching SharedOrganisation row, leaving
            // SharedDisplayName null. The sort on datetime(Date) descending puts the newest first,
            // and dates SQLite cannot parse become NULL and sort last.
            val sql = "Select document.*,sr.DisplayName as SharedDisplayName "+
                    "from Document document left outer join SharedOrganisation sr " +
                    "on document.OrganisationId=sr.Id and document.PatientId=sr.PatientId " +
                    "and document.UserId=sr.UserId " +
                    "where document.PatientId=$patientId "+
                    "and document.UserId=${user.userId} order by datetime(document.Date) DESC"

            return readDocuments(rawQuery(sql, null))
        }
    return ArrayList()
    }
    private fun readDocuments(reader:Cursor?): ArrayList<DocumentDetail> {
        val list = ArrayList<DocumentDetail>()
        // A null cursor or empty result gives an empty list, and the cursor is closed in both
        // cases.
        if((reader != null) && (reader.moveToFirst())){
            while (!reader.isAfterLast){
                list.add(readDocument(reader))
                reader.moveToNext()
            }

        }
        reader?.close()
        return list
    }

    private fun readDocument(reader: Cursor):DocumentDetail {
        var doc = DocumentDetail()

        // A missing column makes getColumnIndexOrThrow throw; the exception is logged and the
        // partly filled document is still returned. For example, a missing Term column leaves term
        // and observationId at their defaults.
        try
        {
            var orgId: String? = null
            orgId = reader.getString(reader.getColumnIndexOrThrow("OrganisationId"))
            doc.pageCount = reader.getInt(reader.getColumnIndexOrThrow("DocumentId"))
            doc.id = reader.getString(reader.getColumnIndexOrThrow("Id"))
            doc.organisationId = orgId
            // The shared organisation name is read only for documents with a non-empty
            // organisation id.
            if (orgId != null && orgId.length > 0) {
                doc.displayName = reader.getString(reader.getColumnIndexOrThrow("SharedDisplayName"))
            }
            doc.fileType = reader.getString(reader.getColumnIndexOrThrow("FileType"))
            doc.size = reader.getInt(reader.getColumnIndexOrThrow("Size"))
            doc.associatedText = reader.getString(reader.getColumnIndexOrThrow("AssociatedText"))
            doc.sortOrder = reader.getInt(reader.getColumnIndexOrThrow("PatientId"))
            doc.available = reader.getInt(reader.getColumnIndexOrThrow("IsAvailable")) != 0
            doc.isShared = reader.getInt(reader.getColumnIndexOrThrow("IsDownloaded")) != 0
            doc.date = reader.getString(reader.getColumnIndexOrThrow("Date"))
            doc.term = reader.getString(reader.getColumnIndexOrThrow("Term"))
            doc.observationId = reader.getLong(reader.getColumnIndexOrThrow("ObservationId"))
        }
        catch (e: Exception){
            AnalyticsHelper.logException(e)
        }

        return doc
    }
}
