/*
 * Fetches patient admin outcomes with a POST and stores each result under its patient id, but only
 * when the user feature flag allows it. isFinished chooses the ids, and requestOutcomes sends a
 * PatientAdminOutcomeSyncBody. The calling thread then sleeps until pendingCount reaches 1.
 * onSuccess and onRetryError each raise that count once, after recording success or failure.
 * setCommandSettings must run before isFinished for the settings-based id to be used.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientAdminOutcomeSyncBody
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.volley.PatientAdminOutcomesBase
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.google.gson.reflect.TypeToken

/**
 * Sync handler that fetches patient admin outcomes and stores them per patient.
 */
class PatientAdminOutcomesSyncHandler(
    private val handlerDefinition: SyncTask
) : BaseSyncHandler(), ResponseRequest<PatientAdminOutcomeSyncBody>, SyncHandler {

    /**
     * Assigned in requestOutcomes before sending, because the client reads it through body.
     */
    private lateinit var requestParam: PatientAdminOutcomeSyncBody
    /**
     * When nonzero, takes priority over every other id source.
     */
    var patientId = 0
    private lateinit var patientIdList: ArrayList<Int>
    /**
     * Counts finished callbacks; requestOutcomes resets it to 0 and waits for exactly 1.
     */
    @Volatile private var pendingCount = 0
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private var commandSettings: CommandSettings? = null
    private var succeeded = true

    /**
     * When the feature flag is off, nothing starts or finishes, and the method returns succeeded
     * unchanged from the previous run (true on the first call).
     */
    override fun isFinished(): Boolean {
        if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
            // Reset so that a failure from an earlier run does not carry over.
            succeeded = true
            start(handlerDefinition)
            commandState?.description = HandlerType.PatientAdminOutcomesSyncHandler.handlerMessage

            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            patientIdList = careRecordSyncDataAccess.getSessionPatientIds()

            val settings = commandSettings
            val id = settings?.timeoutSeconds

            // Priority order: explicit patientId, then the timeoutSeconds value from the settings
            // given to setCommandSettings, used as an id, then every stored id. With none of these,
            // no request is sent but finish still runs.
            if (patientId != 0) {
                requestOutcomes(listOf(patientId))
            } else if (settings != null && id != 0) {
                // Example: with patientId 0 and settings whose timeoutSeconds is 42, one request
                // is sent for [42].
                requestOutcomes(listOf(id!!))
            } else if (patientIdList.size > 0) {
                // All session patient ids go in a single request body.
                requestOutcomes(patientIdList)
            }

            finish(succeeded, handlerDefinition)
        }

        return succeeded
    }

    private fun requestOutcomes(ids: List<Int>) {
        // Reset before sending, so a count left over from an earlier request cannot end this wait
        // early.
        pendingCount = 0

        try {
            val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
            requestParam = PatientAdminOutcomeSyncBody(ids)
            serviceClient?.send(this, this)

            // One request is sent per call, so a single callback ends the wait.
            while (pendingCount != 1) {
                Thread.sleep(100)
            }
        } catch (ex: Exception) {
            succeeded = false
            AnalyticsHelper.logException(ex)
            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.error = commandState?.ErrorDetails(null)
        }
    }

    /**
     * Responses arrive through onSuccess instead.
     */
    override fun onResponse(result: Any?) {
    }

    override fun <T> onSuccess(response: T) {
        // The TypeToken keeps the List element type for Gson.
        val type = object : TypeToken<List<PatientAdminOutcomesBase>>() {}
        // Counted after parsing and the store writes below, so the wait ends only once the
        // response has been handled.
        try {
            val admOutcomes: List<PatientAdminOutcomesBase> =
                JsonUtils.fromJson(response.toString(), type.type)

            // Each entry is saved under its own patientId, with its outcomes stored as text.
            admOutcomes.forEach { patientAdminOutcomesBase ->
                val responseText = patientAdminOutcomesBase.patientAdminOutcomesResponse.toString()
                careRecordSyncDataAccess.savePatientAdminOutcomeAction(patientAdminOutcomesBase.patientId, responseText)
            }
        } catch (ex: Exception) {
            succeeded = false
            AnalyticsHelper.logException(ex)
        } finally {
            // Runs even after an exception, so the caller's wait always ends.
            pendingCount++
        }
    }

    /**
     * Records the failure on commandState and raises pendingCount so the waiting thread can
     * continue.
     */
    override fun onRetryError(error: VolleyError?) {
        succeeded = false
        val errorString = AppUtils.getStringResource(SyncResources.SyncMessages.patientAdminOutcomesSyncFailed)
        reportError("Sync", "PatientDataSync", errorString + error?.message, error)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.message = error?.localizedMessage
        commandState?.error = commandState?.ErrorDetails(error)
        pendingCount++
    }

    override val url: String
        get() = handlerDefinition.url ?: ""

    /**
     * Defaults to POST because the ids are sent in the body.
     */
    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.POST

    override val body: PatientAdminOutcomeSyncBody?
        get() = requestParam

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    /**
     * Unlike the other handlers, this one always uses SyncTimeouts and never the resource value.
     */
    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    /**
     * Each retry is logged with the retrying prefix and the attempt number.
     */
    override fun onRetryAttempt(retryAttempt: Int) {
        AnalyticsHelper.trackSyncContentSelected(
            "Sync",
            "PatientOutcomeAction",
            "${AppUtils.getStringResource(SyncResources.SyncMessages.retryingPrefix)} $retryAttempt"
        )
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        // Stored here and read by the next isFinished call.
        commandSettings = settings
    }
}
