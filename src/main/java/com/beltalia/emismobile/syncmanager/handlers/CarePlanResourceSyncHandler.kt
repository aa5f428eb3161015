/*
 * Syncs each stored care plan resource definition by sending one request per resource and waiting
 * for its answer before moving on to the next. isFinished drives the run: it checks the feature
 * flags, prunes and then reads the resource definitions from the clinical record store, and for
 * each one sets resourceId and resourceKey. The url getter and onSuccess read those two fields.
 * The callbacks set the volatile finished flag that the polling loop waits on. onRetryError clears
 * succeeded for any failure except a 404, and finish reports the combined result.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.CarePlanSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * This class is responsible for sync and persist the Care Plan Resources.
 *
 */
class CarePlanResourceSyncHandler (private val handlerDefinition: SyncTask): BaseSyncHandler(),
    RequestCallback, ServiceRequest<Any>, SyncHandler {

    @Volatile
    private var finished = false
    private var resourceKey = 0
    /**
     * Starts true and is only ever cleared in this class, so one failed resource makes the whole
     * run report failure.
     */
    private var succeeded: Boolean = true
    private var commandArgs: CommandSettings? = null
    private var resourceId: String? = null

    override val timeout: Int
        get() =
            SyncTimeouts.getSyncTimeout()

    /**
     * Fills the template with the current resourceId, so a template "resources/%s" with id "r1"
     * gives "resources/r1". With no template the url is an empty string.
     */
    override val url: String
        get() =
            handlerDefinition.url?.let { String.format(it, resourceId) } ?: ""

    override val method: HttpMethod
        get() =
            handlerDefinition.httpMethod ?: HttpMethod.GET

    override val body: Any?
        get() = null

    override val responseType: ResponseType
        get() =
            handlerDefinition.responseType ?: ResponseType.JsonObject

    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() =
            handlerDefinition.retryCount


    /**
     * Returns the success flag. When care plan sync is not allowed, or the sync version is
     * unsupported, it returns without calling start or finish.
     */
    override fun isFinished(): Boolean {
        if (UserFeatureFlags.isCarePlanSyncAllowed()) {
            if (!UserFeatureFlags.isSyncVersionSupported()) {
                return succeeded
            }
            val carePlanRepository = SyncDataAccessProvider.createClinicalRecordStore()

            //Find the max ID number.
            val maxId = carePlanRepository.deleteUnusedCarePlanResourceDefinitions()

            // Get the care plan resources from the database.
            val listCarePlanResources = carePlanRepository.getCarePlanResources()

            start(handlerDefinition)
            commandState?.description = HandlerType.CarePlanResourceSyncHandler.handlerMessage

            if (listCarePlanResources.isNotEmpty()) {
                for (resourceDefinition in listCarePlanResources) {
                    // Must be set before send, because the url getter and onSuccess read these
                    // fields for the request in flight.
                    resourceId = resourceDefinition.resourceGuid

                    resourceKey = resourceDefinition.latestVersionNumber
                    try {
                        // Reset before each send; otherwise the loop would exit at once on the
                        // true left by the previous resource.
                        finished = false
                        val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
                        serviceClient?.send(this, this)
                        // Block until the request callback marks the request as finished
                        while (!finished) {
                            Thread.sleep(100)
                        }
                    }
                    catch (ex: Exception) {
                        // A thrown exception marks the run failed, but the for loop still goes on
                        // to the remaining resources.
                        succeeded = false
                        AnalyticsHelper.logException(ex)
                        finished = true
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }
            // Reports the result for all resources together, not per resource.
            finish(succeeded, handlerDefinition)
        }
        return succeeded
    }

    override fun setCommandSettings(commandSettings: CommandSettings?) {
        commandArgs = commandSettings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * Care plan Resources response from server.This callback is used to signal the response received from the server
     */
    override fun <T> onSuccess(response: T) {
        val carePlanSync = CarePlanSync()
        // Persists the raw response text under the resourceId and resourceKey of the request that
        // produced it.
        carePlanSync.syncResourceDefinition(response.toString(), resourceId, resourceKey)
        finished = true
    }

    /**
     * Called when the request fails; a 404 response is not treated as a sync failure.
     *
     */
    override fun onRetryError(error: VolleyError?) {
        val networkResponse = error?.networkResponse
        // A null networkResponse, as when no response arrived, is still reported as a failure. For
        // example, status 500 reports an error and clears succeeded, while 404 only ends the wait.
        if (networkResponse == null || networkResponse.statusCode != 404) {
            reportError(
                "Sync",
                "Care plan sync",
                AppUtils.getStringResource(SyncResources.SyncMessages.carePlanResourceSyncError) + error?.message,
                error
            )
            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.error = commandState?.ErrorDetails(error)
            succeeded = false
        }
        // Set on every path so the polling loop in isFinished always resumes.
        finished = true
    }

    override fun onRetryAttempt(attempt: Int) {}
}
