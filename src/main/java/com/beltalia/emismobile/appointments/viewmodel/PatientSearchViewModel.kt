package com.beltalia.emismobile.appointments.viewmodel

import androidx.paging.PagedList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.appointments.controllers.PatientSearchActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataSource
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.entities.PatientSearchModel
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ViewModel for [PatientSearchActivity].
 */
class PatientSearchViewModel(val savedState: SavedStateHandle) : ViewModel() {

    /**
     * This must be assigned before it is first read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchResults: LiveData<PagedList<PatientSearchAddedDetails>>

    /** The patient found by the search that a paper slot's patient is matched to. */
    val matchedPatient = MutableLiveData<PatientDetails?>()

    /** The paper slot's patient, whose local records move to the matched patient. */
    val originalPatient = MutableLiveData<PatientDetails?>()

    private var searchModel = MutableLiveData<PatientSearchModel?>()

    /** Receives the downloaded [PatientDetails] once [loadSearchResult] completes. */
    var searchResult = MutableLiveData<PatientDetails?>()

    /** Set to true once [reassignAndNavigate] has finished. */
    var navigationComplete = MutableLiveData<Boolean>()

    /** Returns the stored [Slot], or null if none was stored. */
    fun getSlot(): Slot? = savedState.get<Slot?>("slot")

    /** Returns the stored launcher screen tag, or null if none was stored. */
    fun getLauncherScreen(): String? = savedState.get<String?>("launcherScreen")

    /** Returns the stored e-paper slot flag, or null if none was stored. */
    fun isEPaperSlot(): Boolean? = savedState.get<Boolean?>("isEPaperSlot")

    /** A search started from a paper slot matches that slot's patient to the one found. */
    fun isMatchPatientMode(): Boolean? = isEPaperSlot()

    /** Stores the [PatientDetails] in the saved state. */
    fun setPatientDetails(details: PatientDetails?) {
        savedState["patientDetails"] = details
    }

    companion object {

        /**
         * Runs the unscheduled patient download command in a background thread and returns its
         * result wrapper. The caller decides how to consume the wrapper.
         */
        suspend fun runUnscheduledPatientDownload(
            context: CommandContext<String>
        ) = withContext(Dispatchers.IO) {
            CommandRunner.execute(
                "com.beltalia.emismobile.syncmanager.commandlist.UnscheduledPatientDownloadSyncCommand",
                context
            )
        }

        /**
         * Runs the patient admin outcome sync command in a background thread.
         */
        suspend fun runPatientAdminOutcomeSync(patient: PatientDetails?) = withContext(Dispatchers.IO) {
            // patient must not be null, because the cast to Any throws on null before the command
            // runs.
            val context = CommandContext<PatientDetails>().also { it.output = patient as Any }
            CommandRunner.execute(
                "com.beltalia.emismobile.syncmanager.commandlist.PatientAdminOutcomeActionSyncCommand",
                context
            )
        }

        /**
         * Runs the care plan sync command in a background thread.
         */
        suspend fun runCarePlanSync(patient: PatientDetails?) = withContext(Dispatchers.IO) {
            val context = CommandContext<PatientDetails>().also { it.output = patient as Any }
            CommandRunner.execute(
                "com.beltalia.emismobile.syncmanager.commandlist.CarePlanSyncCommand",
                context
            )
        }

        suspend fun runReferralDetailSync(patient: PatientDetails?) = withContext(Dispatchers.IO) {
            val context = CommandContext<PatientDetails>().also { it.output = patient as Any }
            CommandRunner.execute(
                "com.beltalia.emismobile.syncmanager.commandlist.ReferralDetailSyncCommand",
                context
            )
        }

        /**
         * Moves the locally-saved consultations (and their photos) of [sourcePatient] to
         * [targetPatient], marking them as drafts on a slot derived from the target's id.
         */
        fun reassignConsultations(
            targetPatient: PatientDetails,
            sourcePatient: PatientDetails,
            dataSource: AppointmentDataSource,
            slot: Slot
        ) {
            // The slot id is the negated internal id of the target, so internalId 42 gives slotId
            // -42. This mutates the caller's Slot, so the caller sees the new id afterwards.
            slot.slotId = targetPatient.internalId * -1
            val consultations = dataSource.getConsultations(sourcePatient.internalId)
            for (localConsultation in consultations.filterNotNull()) {
                val localConsultationPhotos: ArrayList<LocalConsultationPhoto?>? =
                    if (UserFeatureFlags.isPhaseTwoEnabled())
                        dataSource.getPhotos(localConsultation.patientId, localConsultation.consultationGuid)
                    else null
                // This must run before patientId is overwritten. epcPatientId keeps the source
                // patient's id, so the origin of the consultation stays recorded.
                localConsultation.epcPatientId = localConsultation.patientId
                localConsultation.patientId = targetPatient.internalId
                localConsultation.slotId = slot.slotId
                localConsultation.eConsultation = ResourceConstants.getEFormValue()
                localConsultation.drafted = true
                // The consultation is saved before its photos, so each photo's new owner already
                // has the moved consultation.
                dataSource.saveConsultation(localConsultation)
                if (localConsultationPhotos != null) {
                    for (localConsultationPhoto in localConsultationPhotos.filterNotNull()) {
                        // As with consultations, the old patient id is copied into epcPatientId
                        // before the owner changes.
                        localConsultationPhoto.epcPatientId = localConsultationPhoto.patientId
                        localConsultationPhoto.patientId = targetPatient.internalId
                        dataSource.savePhoto(localConsultationPhoto)
                    }
                }
            }
        }

        /**
         * Moves the locally-saved inbound referrals of [sourcePatient] to [targetPatient],
         * marking them as drafts on a slot derived from the target's id.
         */
        fun reassignReferrals(
            targetPatient: PatientDetails,
            sourcePatient: PatientDetails,
            dataSource: AppointmentDataSource,
            slot: Slot
        ) {
            // This writes the same value as reassignConsultations, so referrals and consultations
            // of the target end up on one shared slot whichever runs first.
            slot.slotId = targetPatient.internalId * -1
            val referrals = dataSource.getInboundReferrals(sourcePatient.internalId)
            for (localInboundReferral in referrals.filterNotNull()) {
                localInboundReferral.patientId = targetPatient.internalId
                localInboundReferral.slotId = slot.slotId
                localInboundReferral.eReferral = ResourceConstants.getEFormValue()
                localInboundReferral.drafted = true
                dataSource.saveInboundReferral(localInboundReferral)
            }
        }
    }

    /**
     * Reassigns the locally-saved consultations and referrals of [sourcePatient] to
     * [targetPatient] in a background thread, then notifies the activity and sets
     * [navigationComplete].
     */
    suspend fun reassignAndNavigate(
        activity: PatientSearchActivity,
        targetPatient: PatientDetails,
        sourcePatient: PatientDetails,
        dataSource: AppointmentDataSource,
        slot: Slot
    ) {
        // All database reads and writes for the reassignment stay off the calling thread inside
        // this block.
        withContext(Dispatchers.IO) {
            reassignConsultations(targetPatient, sourcePatient, dataSource, slot)
            reassignReferrals(targetPatient, sourcePatient, dataSource, slot)
            val sourceSlot = sourcePatient.slot
            if (sourceSlot != null) {
                dataSource.getCountForId(sourceSlot.slotId)
            }
            dataSource.getConsultations(sourcePatient.internalId)
        }
        // withContext has returned to the caller's dispatcher here. The activity callback and the
        // LiveData setValue therefore run there, not on IO, and setValue needs the main thread.
        activity.onReassignmentFinished()
        navigationComplete.value = true
    }

    /** Returns the search-result [PatientDetails] stored in the saved state. */
    fun getPatientSearchResult(): PatientDetails? =
        savedState.get<PatientDetails?>("patientSearchResult")

    fun setPageNumber(pageNumber: Int?) {
        savedState["pageNumber"] = pageNumber
    }

    fun getPageNumber(): Int? = savedState.get<Int?>("pageNumber")

    /** Returns the GUID of the newly-added patient, or null if not set. */
    fun getPatientSearchAddedGuid(): String? = savedState.get<String?>("patientSearchAddedGuid")

    /**
     * Downloads the added patient, runs the feature-gated sync commands and then
     * sets [loadedPatient] to the downloaded [PatientDetails].
     */
    suspend fun loadSearchResult(addedDetails: PatientSearchAddedDetails) {
        val loadContext = CommandContext<String>().apply { output = addedDetails }
        val cmdResult = runUnscheduledPatientDownload(loadContext)
        // Admin outcome sync needs both the feature flag and episode management on the session. A
        // missing user or session counts as disabled because of the == true check.
        if (UserFeatureFlags.isPatientAdminOutcomesAllowed()
            && UserSessionCache.getUser()?.session?.isEpisodeManagementEnabled == true) {
            // Each sync waits for the download to finish and runs one after another in this order.
            // Each expects cmdResult.value to be a PatientDetails.
            runPatientAdminOutcomeSync(cmdResult.value as PatientDetails)
        }
        if (UserFeatureFlags.isCarePlanSyncAllowed()) {
            runCarePlanSync(cmdResult.value as PatientDetails)
        }
        if (UserFeatureFlags.isReferralDetailsAllowed()) {
            runReferralDetailSync(cmdResult.value as PatientDetails)
        }
        // loadedPatient is set only after every enabled sync has finished, so observers never see
        // the patient before its synced data. This setValue also needs the main thread.
        searchResult.value = cmdResult.value as PatientDetails
    }

}
