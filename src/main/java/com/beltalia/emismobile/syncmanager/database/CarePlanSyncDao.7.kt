package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.EpisodeDischargeEntity
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReasonEntity
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.enums.ReferralModeEnum
import com.beltalia.emismobile.entities.enums.UrgencyEnum
import com.beltalia.emismobile.entities.referral.detail.ReferralStatusPostBody
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.entities.volley.AppointmentPreferences
import com.beltalia.emismobile.entities.volley.AssignedService
import com.beltalia.emismobile.entities.volley.DaysToExclude
import com.beltalia.emismobile.entities.volley.LinkedProblem
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.entities.volley.ReferralReasons
import com.beltalia.emismobile.entities.volley.ReferralTargetService
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {
    companion object {
        private const val KEY_SLOT_ID = "SlotId"
        private const val KEY_REFERRAL_TARGET = "ReferralTarget"
        private const val KEY_ASSIGNED_SERVICE = "AssignedService"
        private const val KEY_SERVICE_TYPE = "ServiceType"
        private const val KEY_CLINICAL_TERM = "ClinicalTerm"
        private const val KEY_REFERRAL_REASONS = "ReferralReasons"
        private const val KEY_NHS_PRIVATE = "NHSPrivate"
        private const val KEY_LINKED_PROBLEMS = "LinkedProblems"
    }

    private fun readReferralPostBodies(cursor: Cursor?, patientId: Int, slotId: Int): ArrayList<ReferralPostBody> {
        val referralPostBodies = ArrayList<ReferralPostBody>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                // modeType is always the inbound label. The row's ModeType column is read into
                // action instead.
                val modeType = ResourceConstants.inboundLabel
                val id = cursor.getInt(cursor.getColumnIndex("LocalInboundReferralId"))
                val localUniqueId = cursor.getString(cursor.getColumnIndex("LocalInboundReferralGuid"))
                val action = cursor.getString(cursor.getColumnIndex("ModeType"))
                val referralTarget = cursor.getString(cursor.getColumnIndex(KEY_REFERRAL_TARGET))
                val guid = cursor.getString(cursor.getColumnIndex("Id"))

                var referredToService: ReferralTargetService? = null
                var service = JsonUtils.fromJson<Service>(referralTarget, Service::class.java)

                if (service != null) {
                    var orgId = 0
                    // An empty or null organisationId becomes 0. A non-numeric value makes toInt
                    // throw.
                    if(!TextUtils.isEmpty(service.organisationId)){
                        orgId = service.organisationId.toInt()
                    }
                    referredToService = ReferralTargetService(service.cidsEnabled, service.rttEnabled, service.id, orgId, service.name)
                }

                var assignedServiceGson = cursor.getString(cursor.getColumnIndex(KEY_ASSIGNED_SERVICE))
                var inboundAssignedService = JsonUtils.fromJson<InboundReferralAssignedToServiceUIModel>(assignedServiceGson, InboundReferralAssignedToServiceUIModel::class.java)

                var referedFromService: AssignedService? = null
                if (inboundAssignedService != null) {
                    var id: Int? = null
                    var name: String? = null

                    // When any service may be chosen, the id comes from the picked service's
                    // organisationId. Otherwise both id and name come from the user's own service.
                    if (inboundAssignedService.canAssignToAnyService) {
                        if (inboundAssignedService.service != null) {
                            id = inboundAssignedService.service!!.organisationId?.toInt()
                        }
                        name = inboundAssignedService.service?.name
                    } else {
                        id = inboundAssignedService.userServices?.id
                        name = inboundAssignedService.userServices?.name
                    }
                    referedFromService = AssignedService(id, name)
                }
                //serviceType--------------------
                val serviceTypeGson = cursor.getString(cursor.getColumnIndex(KEY_SERVICE_TYPE))
                val serviceType = JsonUtils.fromJson<ServiceType>(serviceTypeGson, ServiceType::class.java)
                val specialityId = serviceType?.codeId
                val referralReceivedDate = cursor.getString(cursor.getColumnIndex("ReferralReceivedDate"))
                val referralDate = cursor.getString(cursor.getColumnIndex("ReferralMadeDate"))
                val urgencyText = cursor.getString(cursor.getColumnIndex("Urgency"))
                // The raw urgency text is sent alongside its enum value.
                val urgency = UrgencyEnum.fromDisplayText(urgencyText).value

                val clinicalTermGson = cursor.getString(cursor.getColumnIndex(KEY_CLINICAL_TERM))
                val clinicalTerm = JsonUtils.fromJson<ClinicalTerm>(clinicalTermGson, ClinicalTerm::class.java)
                val snomedCTConceptId = (clinicalTerm?.codeId)?.toLong()

                val referralModeText = cursor.getString(cursor.getColumnIndex("ReferralMode"))
                val referralModeId = ReferralModeEnum.fromDisplayText(referralModeText).value
                var referalReasonList: MutableList<ReferralReasons>? = null

                val referralReasonsGson = cursor.getString(cursor.getColumnIndex(KEY_REFERRAL_REASONS))
                // An empty or null column leaves the reason list null, not empty.
                if (!TextUtils.isEmpty(referralReasonsGson)) {
                    referalReasonList = JsonUtils.fromJson<MutableList<ReferralReasons>>(referralReasonsGson, object : TypeToken<MutableList<ReferralReasons>>() {}.type)
                }

                val comment = cursor.getString(cursor.getColumnIndex("Comment"))
                val ubrnNumber = cursor.getString(cursor.getColumnIndex("Ubrn"))
                val nhsPrivate = cursor.getString(cursor.getColumnIndex(KEY_NHS_PRIVATE))
                // Only the exact text "1" counts as true. Null, empty, "0" or any other text gives
                // false.
                var nhsPrivateBool = false
                if (!TextUtils.isEmpty(nhsPrivate)) {
                    if (nhsPrivate == "1") {
                        nhsPrivateBool = true
                    }
                }
                val transportMode = cursor.getString(cursor.getColumnIndex("Transport"))
                val transportId = cursor.getInt(cursor.getColumnIndex("TransportId"))

                val linkedProblemGson = cursor.getString(cursor.getColumnIndex(KEY_LINKED_PROBLEMS))
                val linkedProblemList = parseLinkedProblems(linkedProblemGson)

                val rttMeasurementType = cursor.getLong(cursor.getColumnIndex("RttMeasurementType"))
                val rttMeasurementCurrentStatusGson = cursor.getString(cursor.getColumnIndex("InitialRTTPeriodCode"))
                var rttMeasurementStatus: Long? = null

                // Without a stored period code, the RTT status is sent as null.
                if (!TextUtils.isEmpty(rttMeasurementCurrentStatusGson)) {
                    var statusObject = JsonUtils.fromJson<SystemRttStatus>(rttMeasurementCurrentStatusGson, SystemRttStatus::class.java)
                    rttMeasurementStatus  = statusObject.codeId
                }

                //Cid values.

                var episodeTitle: String? = null
                var episodeTitleId: Int? = null
                var carePathwayId: Int? = null
                var carePathWayName: String? = null
                var earliestClinicallyAppropriateDateString: String? = null

                // The episode, care pathway and earliest-date fields are read only with an active
                // session. Without one they stay null in the post body.
                if (AppUtils.hasActiveSession()) {
                    val episodeTitleGson = cursor.getString(cursor.getColumnIndex("EpisodeTitle"))
                    val episodeTitleObject = JsonUtils.fromJson<OrganisationEpisodeTitle>(episodeTitleGson, OrganisationEpisodeTitle::class.java)
                    episodeTitleId = episodeTitleObject.titleId
                    episodeTitle = episodeTitleObject.title

                    val carePathWayGson = cursor.getString(cursor.getColumnIndex("CarePathway"))
                    val carePathWayObject = JsonUtils.fromJson<OrganisationCarePathway>(carePathWayGson, OrganisationCarePathway::class.java)
                    carePathwayId = carePathWayObject.pathwayId
                    carePathWayName = carePathWayObject.pathwayName

                    //Earliest Clinically Appropriate Date.
                    earliestClinicallyAppropriateDateString = cursor.getString(cursor.getColumnIndex("EarliestClinicalAppropriateDate"))
                    //<end> Earliest Clinically Appropriate Date.
                }

                //Location Unique Id.
                var locationUniqueId: Long? = cursor.getLong(cursor.getColumnIndex("LocationUniqueId"))
                // A zero or negative LocationUniqueId is sent as no location. For example, a
                // stored 0 becomes null.
                if (locationUniqueId != null) {
                    if (locationUniqueId <= 0)
                        locationUniqueId = null
                }

                var preferredTimeGson = cursor.getString(cursor.getColumnIndex("TimeOfDay"))
                val preferredTimeBO = JsonUtils.fromJson<TimeOfDay>(preferredTimeGson, TimeOfDay::class.java)

                var daysToInclueGson = cursor.getString(cursor.getColumnIndex("DayToInclude"))
                // This is a plain let, not ?.let, so the block runs even when the column is null.
                // Every row yields exactly one post body.
                daysToInclueGson.let {
                    val daysToIncludeIntegerList = JsonUtils.fromJson<MutableList<Int>>(daysToInclueGson, object : TypeToken<MutableList<Int>>() {}.type)
                    val daysToInclude = daysToIncludeIntegerList?.let { it1 -> DaysToExclude(it1) }
                    var appointmentPreference: AppointmentPreferences? = null

                    var preference: String? = null
                    // Preference follows the same active-session rule as the episode fields.
                    if (AppUtils.hasActiveSession()) {
                        preference = cursor.getString(cursor.getColumnIndex("Preference"))
                    }

                    // Appointment preferences are sent only for the add action. Any other action
                    // sends null, even when days, time or location are stored.
                    if (action == ResourceConstants.addLabel) {
                        appointmentPreference = AppointmentPreferences(daysToInclude, locationUniqueId, preference, preferredTimeBO)
                    }
                    var referralReason: String? = null
                    if (clinicalTerm != null){
                        referralReason = clinicalTerm.term
                    }
                    // Every argument is positional, and many neighbouring parameters are Strings
                    // or nullable Ints. A swapped argument still compiles, so keep this order
                    // exactly in step with the ReferralPostBody constructor.
                    val referralPostBody = ReferralPostBody(id, localUniqueId, appointmentPreference, earliestClinicallyAppropriateDateString, referalReasonList, referedFromService, carePathwayId, carePathWayName, referralReason, snomedCTConceptId, comment, episodeTitle, episodeTitleId, linkedProblemList, action, nhsPrivateBool, modeType, referralDate, referralModeId, referralReceivedDate, referredToService, rttMeasurementType, rttMeasurementStatus, specialityId, transportMode, transportId.toLong(), ubrnNumber, urgencyText, urgency, patientId, slotId, guid)
                    referralPostBodies.add(referralPostBody)

                }
                cursor.moveToNext()
            }
        }

        // This method closes the cursor it was given, so the caller must not read from it
        // afterwards.
        if (cursor != null)
            cursor.close()

        return referralPostBodies
    }

    override fun getReferralStatusBodies(patientId: Int): ArrayList<ReferralStatusPostBody> {
        val user = UserSessionCache.getUser()
        var referralStatuses = ArrayList<ReferralStatusPostBody>()

        if (user != null) {
            var whereClause = "SELECT * FROM LocalReferralStatus WHERE UserId = ${user.userId}"

            // A patientId of 0 or below adds no patient filter, so every status row for the
            // current user is returned.
            if (patientId > 0) {
                var patientQuery =  " AND ( PatientId = $patientId)"
                whereClause += patientQuery
            }
            // readReferralStatuses closes this cursor itself.
            val cursor = rawQuery(whereClause, null)
            referralStatuses = readReferralStatuses(cursor)

            if (cursor != null) {
                cursor.close()
            }
        }
        return referralStatuses
    }

    private fun readReferralStatuses(cursor: Cursor?): ArrayList<ReferralStatusPostBody> {
        val referralStatuses = ArrayList<ReferralStatusPostBody>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                val referralObservationGuid = cursor.getString(cursor.getColumnIndex("ReferralObservationGuid"))
                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val referralId = cursor.getInt(cursor.getColumnIndex("ReferralId"))
                val slotId = cursor.getInt(cursor.getColumnIndex(KEY_SLOT_ID))
                val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                val previousStatus = cursor.getString(cursor.getColumnIndex("PreviousStatus"))
                val currentStatus = cursor.getString(cursor.getColumnIndex("CurrentStatus"))

                // Each status body carries an empty reason and null discharge details. Only the
                // ids and the previous and current status come from the row.
                val episodeReason = ReasonEntity(null, null, "")
                val statusEntity = EpisodeDischargeEntity(episodeReason, null, null, null, null, null)

                val statusPostBody = ReferralStatusPostBody(patientId, referralObservationGuid, patientGuid, referralId, slotId, null, currentStatus, statusEntity, previousStatus)
                referralStatuses.add(statusPostBody)

                cursor.moveToNext()
            }
        }

        if (cursor != null) {
            cursor.close()
        }
        return referralStatuses
    }

    /**
     * This deletes the LocalReferralStatus rows for this referral and patient. It returns whatever
     * deleteRows returns.
     */
    override fun countByPatientAndUser(referralId: Int, patientId: Int): Int? {
        return deleteRows("LocalReferralStatus", "ReferralId = ${referralId} AND PatientId = ${patientId}", null)
    }

    /**
     * This marks the matching LocalReferralStatus rows with the sync error message and failure
     * flag. The user id is not part of the filter.
     */
    override fun countByPatientFilter(referralId: Int, patientId: Int, errorMessage: String, isSyncFailed: String): Int? {
        val values = ContentValues()
        values.put("ErrorMessage", errorMessage)
        values.put("IsSyncFailed", isSyncFailed)

        return updateRows("LocalReferralStatus", values, "ReferralId = ${referralId} AND PatientId = ${patientId}", null)
    }

    /**
     * The result is never null: empty or null input gives an empty list.
     */
    private fun parseLinkedProblems(problemsGson: String?): List<LinkedProblem> {
        val list = ArrayList<LinkedProblem>()
        if (!TextUtils.isEmpty(problemsGson)) {
            val problems : List<ProblemsEntry?> = (JsonUtils.fromJson<Any>(problemsGson, object : TypeToken<List<ProblemsEntry?>?>() {}.type) as List<ProblemsEntry?>)
            for (problemsEntry in problems) {
                // Null entries and entries without a problemGuid are skipped, so every
                // LinkedProblem has a guid.
                if (problemsEntry != null) {
                    val problemGuid = problemsEntry.problemGuid
                    val linkedProblem = if (problemGuid == null) null else LinkedProblem(problemsEntry.problemId,problemGuid)
                    if (linkedProblem != null) {
                        list.add(linkedProblem)
                    }
                }
            }
        }
        return list
    }

    override fun getCarePlanResources(): List<CarePlanResources> {
        val user = UserSessionCache.getUser()

        if (user != null) {
            // The LEFT JOIN on both guid and Cdb keeps resources with no local definition (cd
            // columns NULL) as well as those whose latest version is newer than the stored one.
            val query =
                "SELECT cr.* FROM CarePlanResources cr LEFT OUTER JOIN CarePlanResourceDefinition cd  ON cr.ResourceGuid = cd.CarePlanResourceGuid AND cr.Cdb = cd.Cdb WHERE cr.Cdb = ${user.cdb}";

            var b20query = ""

            // With feature 20 on, a resource is also fetched again when its definition row exists
            // but has no master definition JSON.
            if (UserFeatureFlags.isFeature20Enabled) {
                b20query =
                   "$query AND (cd.CurrentVersionNumber IS NULL OR cd.CarePlanMasterDefinitionJson IS NULL OR cr.LatestVersionNumber > cd.CurrentVersionNumber)"
            } else {
                b20query = "$query AND (cd.CurrentVersionNumber IS NULL OR cr.LatestVersionNumber > cd.CurrentVersionNumber)"
            }

            val cursor = rawQuery(b20query, null)
            val list = ArrayList<CarePlanResources>()
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val  carePlanResources = CarePlanResources(
                        cursor.getInt(cursor.getColumnIndex("LatestVersionNumber")),
                        cursor.getString(cursor.getColumnIndex("Name")),
                        cursor.getString(cursor.getColumnIndex("ResourceGuid")),
                        cursor.getInt(cursor.getColumnIndex("ResourceId"))
                    )
                    list.add(carePlanResources)
                    cursor.moveToNext()
                }
            }
            if (cursor != null) {
                cursor.close()
            }
            return list


        }
        // Without a signed-in user there is nothing to scope by, so the list is empty.
        return ArrayList<CarePlanResources>()
    }

    override fun getCarePlans(patientId: Int): ArrayList<CarePlanBase> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            var whereClause = "SELECT * FROM LocalCarePlan WHERE UserId = ${user.userId}"
            // -1 selects every patient that has no drafted items left in any local table
            if (patientId == -1) {
                // Patients are kept only when the IsDrafted sums from every listed table add up to
                // zero. LocalEndCarePlan and LocalDeleteCarePlan always add 0, so a patient found
                // only there still qualifies. UNION drops repeated (PatientId, sum) pairs, but the
                // result is only compared with zero, so this does not change which patients pass.
                whereClause += " AND PatientId" + " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
            } else {
                whereClause += " AND ( PatientId = $patientId)";
            }

            val cursor = rawQuery(whereClause, null)
            // readCarePlans closes the cursor.
            return readCarePlans(cursor)
        }

        return ArrayList()


    }

    private fun readCarePlans(cursor: Cursor?): ArrayList<CarePlanBase> {
        val carePlans = ArrayList<CarePlanBase>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val slotId = cursor.getInt(cursor.getColumnIndex(KEY_SLOT_ID))
                val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                val carePlanGson = cursor.getString(cursor.getColumnIndex("LocalEditCarePlanJson"))
                val carePlanBase = JsonUtils.fromJson<CarePlanBase>(carePlanGson, CarePlanBase::class.java)

                // The row's PatientId, PatientGuid and SlotId overwrite whatever the stored JSON
                // held for these fields.
                carePlanBase.patientId = patientId.toLong()
                carePlanBase.patientGuid = patientGuid
                carePlanBase.slotId = slotId
                carePlans.add(carePlanBase)
                cursor.moveToNext()
            }
        }

        if (cursor != null) {
            cursor.close()
        }
        return carePlans
    }
}
