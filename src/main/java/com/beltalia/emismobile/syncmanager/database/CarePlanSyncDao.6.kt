package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.DischargeOrRejectReferralOutcomePostBody
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserDataStamp
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.post.DocumentPresignedURL
import com.beltalia.emismobile.entities.consultation.post.PreSignedPostBody
import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.beltalia.emismobile.entities.volley.SlotStatusPostBody
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

class CarePlanSyncDao() : DatabaseAccessor(), PostBodyProvider {

    /**
     * Deletes the stored referral details of the given patient for the current user role.
     * The referral details for the given patient are then replaced with the given JSON list.
     */
    override fun deleteForPatientName(parameters: Int, jsonContent: String) {
        // With no session user nothing is deleted or inserted, and jsonContent is not parsed.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val userId: Int = user.userInRoleId
            // A patient id of 0 skips the delete, but the list is still inserted with PatientId 0.
            if (parameters != 0) {
                val referralAutoId: Int = findIdByColumns(
                    "ReferralDetail",
                    "ReferralAutoId",
                    arrayOf<String>(
                        "PatientId",
                        "UserRoleId"
                    ),
                    arrayOf<String>(parameters.toString(), userId.toString())
                )

                // The delete runs only when the lookup found an existing row id above 0.
                if (referralAutoId > 0) {
                    deleteRows(
                        "ReferralDetail",
                        ("PatientId" + " = " + parameters
                                + " AND " + "UserRoleId" + " = "
                                + userId),
                        null
                    )
                }
            }
            // The parsed JSON is cast to a list of ReferralDetailItem. Each item is later written
            // back as its own JSON text in ReferralJsonData.
            val list: List<ReferralDetailItem> =
                JsonUtils.fromJson<Any?>(
                    jsonContent,
                    object :
                        TypeToken<MutableList<ReferralDetailItem?>?>() {}.getType()
                ) as List<ReferralDetailItem>
            // One compiled statement is reused for every row, so its bindings are cleared before
            // each insert.
            val insertRowStatement: CompiledStatement =
                CompiledStatement(
                    database,
                    "INSERT INTO ReferralDetail"
                            + "(ReferralObservationId"
                            + ",ReferralJsonData"
                            + ",PatientId"
                            + ",Cdb"
                            + ",UserRoleId) VALUES (?,?,?,?,?);"
                );
            val observation: List<ReferralDetailItem> = list
            val size = observation.size

            // Only the inserts run inside this transaction; the delete above runs before it and is
            // not part of it.
            beginTransaction()
            for (i in 0..<size) {
                val referralListing: ReferralDetailItem = observation.get(i)
                val json: String = JsonUtils.toJsonOrPretty(
                    referralListing,
                    false
                )
                insertRowStatement.clearBindings()
                insertRowStatement.bindString(1, referralListing.referralObservationId)
                insertRowStatement.bindString(2, json)
                insertRowStatement.bindLong(3, parameters.toLong())
                insertRowStatement.bindLong(4, user.cdb.toLong())
                // This is the same role id the delete matched on, so a later call replaces exactly
                // these rows.
                insertRowStatement.bindLong(5, user.userInRoleId.toLong())
                insertRowStatement.execute()
            }
            insertRowStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * Returns the not yet uploaded consultation photos of the current user role.
     * A patient id of -1 selects the photos of all patients without drafted entries.
     */
    override fun getConsultationPhotos(
        forPatient: Int,
        syncFailedOnly: Boolean
    ): MutableList<LocalConsultationPhoto> {
        val patientId = forPatient

        val user: User? = UserSessionCache.getUser()
        val consultationPhotos: ArrayList<LocalConsultationPhoto> =
            ArrayList<LocalConsultationPhoto>()

        if (user != null) {
            val userId: Int = user.userInRoleId
            var query = ("SELECT" +
                    " cp.PhotoAutoId" +
                    ",cp.ConsultationGuid" +
                    ",cp.DocumentGuid" +
                    ",cp.PhotoFilePath" +
                    ",cp.SizeInBytes" +
                    ",cp.FileName" +
                    ",cp.PreSignedURL" +
                    ",cp.PreSignedDateTime" +
                    ",cp.PhotoCapturedTime" +
                    ",cp.SyncFailed" +
                    ",cp.ErrorMessage" +
                    ",cp.IsUploaded" +
                    ",cp.IsDrafted" +
                    ",cp.PatientId" +
                    ",cp.EpcPatientId" +
                    ",cp.UserRoleId" +
                    ",cp.Cdb" +
                    " FROM ConsultationPhoto cp" +
                    " WHERE cp.UserRoleId=" + userId +
                    " AND cp.IsUploaded=" + ResourceConstants.rowCount
                    )

            // When syncFailedOnly is set, the SyncFailed flag must also equal
            // ResourceConstants.rowCount.
            if (syncFailedOnly) {
                query = query + " AND cp.SyncFailed=" + ResourceConstants.rowCount
            }

            // -1 selects every patient without drafted entries; any other id selects that single
            // patient.
            val fullQuery =
                if (patientId == -1) {
                    // These subqueries do not filter by user, so drafted rows of any user role
                    // keep a patient out. LocalEndCarePlan and LocalDeleteCarePlan always add 0:
                    // they only put patients into the candidate set and never exclude one.
                    val subQueries = arrayOf<String>(
                        "SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId",

                        "SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId",

                        "SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId",

                        "SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId"
                    )
                    // A patient qualifies only when the summed IsDrafted across all listed tables
                    // is 0. For example, two drafted consultations and no drafted tasks give 2, so
                    // that patient's photos are left out. A patient that appears in none of these
                    // tables is not in the set either, so its photos are never returned in this
                    // mode.
                    val patientsDraftedStatuses = (" SELECT PatientId FROM ( " + subQueries.joinToString(
                        separator = " UNION "
                    ) + ") PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0")
                    query + " AND cp.PatientId IN (" + patientsDraftedStatuses + ")"
                } else {
                    query + " AND cp. PatientId=" + patientId
                }

            val queryBuilder = StringBuilder().append(fullQuery)
            // The cursor may be null. readConsultationPhotos receives it as is, and it is closed
            // here when present.
            val cursor: Cursor? = rawQuery(queryBuilder.toString(), null)

            consultationPhotos.addAll(readConsultationPhotos(cursor))
            if (cursor != null) {
                cursor.close()
            }
        }

        return consultationPhotos
    }

    /**
     * Records the given error message on the consultation photos of the given pre-signed responses.
     */
    override fun markPreSignedPostsSent(
        preSignedResponses: ArrayList<PreSignedPostBody>,
        errorMessage: String
    ) {
        for (preSignedResponse in preSignedResponses) {
            // component1 is the first constructor property of PreSignedPostBody, used here as the
            // document GUID.
            val documentGuid = preSignedResponse.component1()
            // Each response is marked with the same error message and false as the third argument.
            markPhotoSyncFailed(documentGuid, errorMessage, false)
        }
    }

    /**
     * Mark consultation photo entry as sync failed.
     */
    override fun deleteByNameAndKey(documentGuid: String, errorMessage: String) {
        // This differs from markPreSignedPostsSent only in passing true as the third argument.
        markPhotoSyncFailed(documentGuid, errorMessage, true)
    }

    /**
     * Updates the upload state of the consultation photo with the given document GUID.
     */
    override fun deleteByName(documentGuid: String) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val docGuidRemovalValues = ContentValues()
            docGuidRemovalValues.put(
                "IsUploaded",
                ResourceConstants.defaultOption
            )
            // Only IsUploaded is changed, and only on the current role's row with this GUID. With
            // no session user nothing is updated.
            updateRows(
                "ConsultationPhoto",
                docGuidRemovalValues,
                ("DocumentGuid" + "=?"
                        + " AND " + "UserRoleId" + "=" + user.userInRoleId),
                arrayOf(documentGuid)
            )
        }
    }

    /**
     * Stores the pre-signed URL and its date time on each consultation photo and clears its sync failure.
     */
    override fun markDocumentsUploaded(documentPresignedUrls: ArrayList<DocumentPresignedURL>) {
        val user: User? = UserSessionCache.getUser()

        if (user != null) {
            for (documentPresignedUrl in documentPresignedUrls) {
                // component1 to component3 are read in constructor order: GUID, URL, then UTC date
                // time.
                val documentGuid = documentPresignedUrl.component1()
                val presignedUrl =
                    documentPresignedUrl.component2()
                val presignedUtcDateTime =
                    documentPresignedUrl.component3()

                val consultationPhotoUpdate = ContentValues()
                consultationPhotoUpdate.put("PreSignedURL", presignedUrl)
                consultationPhotoUpdate.put(
                    "PreSignedDateTime",
                    presignedUtcDateTime
                )
                // SyncFailed is written as the string "0". IsUploaded is not changed here.
                consultationPhotoUpdate.put("SyncFailed", "0")

                // Only the current user role's row with this document GUID is updated. The GUID is
                // bound as an argument, while the role id is put into the clause directly.
                updateRows(
                    "ConsultationPhoto",
                    consultationPhotoUpdate,
                    ("DocumentGuid" + " =?"
                            + " AND " + "UserRoleId" + "=" + user.userInRoleId),
                    arrayOf(documentGuid)
                )
            }
        }
    }

    /**
     * Converts the Cursor to a List of DischargeOrRejectReferralOutcomePostBody.
     */
    private fun readDischargeOutcomes(cursor: Cursor?): ArrayList<DischargeOrRejectReferralOutcomePostBody> {
        val outcomes: ArrayList<DischargeOrRejectReferralOutcomePostBody> =
            ArrayList<DischargeOrRejectReferralOutcomePostBody>()
        // An empty or null cursor yields an empty list. The cursor is always closed here, so
        // callers must not use it afterwards.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val localConsultationId = cursor.getString(
                    cursor.getColumnIndex("LocalConsultationId")
                )

                val localPatientScheduleId = cursor.getString(
                    cursor.getColumnIndex("LocalPatientScheduleId")
                )
                val patientId = cursor.getInt(
                    cursor.getColumnIndex("PatientId")
                )

                // The checks short-circuit in order: consultation, then schedule, then cancelled
                // schedule. Each later lookup runs only when the earlier ones found nothing.
                val isLocalConsultation = hasLocalConsultation(patientId, localConsultationId)
                val isLocalSchedule = !isLocalConsultation && hasLocalSchedule(
                    patientId,
                    localPatientScheduleId
                )
                val isCancelledSchedule = !isLocalConsultation && !isLocalSchedule && hasCancelledSchedule(
                    patientId,
                    localPatientScheduleId
                )

                if (!isLocalConsultation && !isLocalSchedule && !isCancelledSchedule) {
                    // Outcomes whose consultation, schedule or cancelled schedule is still stored locally are skipped.
                    val dischargeOutcome = DischargeOrRejectReferralOutcomePostBody()
                    val dischargeOutcomeItem =
                        DischargeOrRejectReferralOutcomePostBody.DischargeOrRejectReferralOutcome()
                    dischargeOutcome.setLocalDischargeOrRejectReferralOutcomeId(
                        cursor.getInt(
                            cursor.getColumnIndex("LocalDischargeOrRejectReferralId")
                        )
                    )
                    dischargeOutcome.setSlotId(
                        cursor.getInt(
                            cursor.getColumnIndex("SlotId")
                        )
                    )
                    dischargeOutcomeItem.setCareEpisodeGuid(
                        cursor.getString(
                            cursor.getColumnIndex("CareEpisodeGuid")
                        )
                    )
                    dischargeOutcomeItem.setTargetStateGuid(
                        cursor.getString(
                            cursor.getColumnIndex("TargetStateGuid")
                        )
                    )
                    val reason = DischargeOrRejectReferralOutcomePostBody.DischargeOrRejectReferralOutcome.Reason()
                    reason.setCode(
                        cursor.getString(
                            cursor.getColumnIndex("ReasonCode")
                        )
                    )
                    reason.setText(
                        cursor.getString(
                            cursor.getColumnIndex("ReasonText")
                        )
                    )
                    reason.setId(
                        cursor.getInt(
                            cursor.getColumnIndex("ReasonId")
                        )
                    )
                    dischargeOutcomeItem.setReason(reason)
                    dischargeOutcomeItem.setDate(
                        cursor.getString(
                            cursor.getColumnIndex("Date")
                        )
                    )
                    dischargeOutcomeItem.setPatientId(patientId)
                    dischargeOutcomeItem.setAcknowledgementType(
                        cursor.getString(
                            cursor.getColumnIndex(
                                "AcknowledgementType"
                            )
                        )
                    )
                    dischargeOutcomeItem.setStateActionId(
                        cursor.getString(
                            cursor.getColumnIndex("StateActionId")
                        )
                    )
                    dischargeOutcomeItem.setRttPeriodStatusCodeId(
                        cursor.getInt(
                            cursor.getColumnIndex(
                                "RttPeriodStatusCodeId"
                            )
                        )
                    )
                    dischargeOutcome.setDischargeOrRejectReferralOutcome(dischargeOutcomeItem)
                    val userDataStamp = UserDataStamp()
                    // The user data stamp is attached only when JobCategoryName is not null;
                    // otherwise the outcome keeps whatever stamp its constructor gives it.
                    if (cursor.getString(
                            cursor.getColumnIndex("JobCategoryName")
                        ) != null
                    ) {
                        userDataStamp.jobCategoryId =
                            cursor.getInt(
                                cursor.getColumnIndex("JobCategoryId")
                            )
                        userDataStamp.jobCategoryName =
                            cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                        userDataStamp.serviceId =
                            cursor.getInt(
                                cursor.getColumnIndex("ServiceId")
                            )
                        userDataStamp.serviceName =
                            cursor.getString(
                                cursor.getColumnIndex("ServiceName")
                            )
                        dischargeOutcome.setUserDataStamp(userDataStamp)
                    }
                    outcomes.add(dischargeOutcome)
                }
                // The loop stops once the cursor moves past the last row.
                cursor.moveToNext()
            } while (!cursor.isAfterLast)
        }
        if (cursor != null) {
            cursor.close()
        }
        return outcomes
    }

    /**
     * Checks if a local consultation with the given id exists for the patient and current user.
     */
    private fun hasLocalConsultation(patientId: Int, localConsultationId: String): Boolean {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM LocalConsultation" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if ((TextUtils.isEmpty(localConsultationId))) "0" else localConsultationId)
            )

            // A null cursor counts as no match.
            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if a local schedule with the given id exists for the patient and current user.
     */
    private fun hasLocalSchedule(patientId: Int, localScheduleId: String): Boolean {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM LocalPatientSchedule" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if (TextUtils.isEmpty(localScheduleId)) "0" else localScheduleId)
            )

            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if a cancelled schedule with the given id exists for the patient and current user.
     */
    private fun hasCancelledSchedule(patientId: Int, localCancelledScheduleId: String): Boolean {
        val user: User? = UserSessionCache.getUser()

        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM CancelledPatientSchedule" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if ((TextUtils.isEmpty(localCancelledScheduleId))) "0" else localCancelledScheduleId)
            )

            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }

        return false
    }

    /**
     * Converts the Cursor to a List of SlotStatus's.
     */
    private fun readSlotStatuses(cursor: Cursor?): ArrayList<SlotStatusPostBody> {
        val slotStatuses: ArrayList<SlotStatusPostBody> =
            ArrayList<SlotStatusPostBody>()

        // An empty or null cursor yields an empty list. The cursor is always closed before
        // returning.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val patientId = cursor.getInt(
                    cursor.getColumnIndex("PatientId")
                )
                val slotId = cursor.getInt(
                    cursor.getColumnIndex("SlotId")
                )
                val lastUpdated = cursor.getString(
                    cursor.getColumnIndex("LastUpdated")
                )
                val newStatus = cursor.getString(
                    cursor.getColumnIndex("NewStatus")
                )
                val currentStatus = cursor.getString(
                    cursor.getColumnIndex("CurrentStatus")
                )

                val updateSlot = SlotStatusPostBody.UpdateSlot(
                    patientId, slotId, lastUpdated, newStatus, currentStatus
                )
                val slot = SlotStatusPostBody(
                    updateSlot
                )
                slotStatuses.add(slot)

                cursor.moveToNext()
            } while (!cursor.isAfterLast)
        }

        if (cursor != null) {
            cursor.close()
        }

        return slotStatuses
    }
}
