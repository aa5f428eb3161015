/*
 * Downloads care plan goal definitions one goal resource at a time when both care plan sync and
 * feature 20 flags are enabled. isFinished first deletes orphan master goal definitions, then for
 * each stored goal resource sets goalCode and goalId, sends a request through the service client
 * and sleeps until done is set. The url getter reads goalCode, so it must be set before each send;
 * onSuccess passes the response text, goalCode and goalId to CarePlanSync, and onRetryError
 * records the failure. Both callbacks set done, which is what releases the wait loop.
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
import com.beltalia.emismobile.framework.util.StringUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.batch.CarePlanSync
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts

class CarePlanGoalSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {

    private var success = true
    @Volatile
    private var done = false

    private var result: CommandSettings? = null
    /**
     * goalId and goalCode hold the resource currently in flight and are read by the callbacks and
     * the url getter.
     */
    private var goalId: Int = 0
    private var goalCode: String? = null

    override fun isFinished(): Boolean {
        // If either flag is off, neither start nor finish runs and success is returned as it
        // stands.
        if (UserFeatureFlags.isCarePlanSyncAllowed()) {
            if (UserFeatureFlags.isFeature20Enabled()) {
                val carePlanStore = SyncDataAccessProvider.createCarePlanStore()
                carePlanStore.deleteOrphanMasterGoalDefinitions()
                val goalResources = carePlanStore.getCarePlanGoalResources()

                start(handlerDefinition)

                commandState?.description = HandlerType.CarePlanGoalMasterDefinitionSyncHandler.handlerMessage

                if (goalResources.isNotEmpty()) {
                    for (resource in goalResources) {
                        goalCode = resource.resourceGuid
                        goalId = resource.latestVersionNumber
                        try {
                            // Reset before each send so the previous resource's done does not end
                            // the wait at once.
                            done = false
                            val client = ServiceClient.getInstance(ServiceContext.EmisWeb)

                            client?.send(this, this)

                            // wait until the callback has handled this resource
                            while (!done) {
                                Thread.sleep(100)
                            }

                        } catch (e: Exception) {
                            success = false
                            AnalyticsHelper.logException(e)

                            done = true
                            commandState?.endpoint = handlerDefinition.syncFailureMessage
                            commandState?.error = commandState?.ErrorDetails(null)
                        }
                    }
                }
                // Called even when there are no goal resources.
                finish(success, handlerDefinition)
            }
        }

        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        result = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * JSONObject here is a type parameter, not the org.json class, so the response is passed on
     * through toString.
     */
    override fun <JSONObject> onSuccess(o: JSONObject) {
        val carePlanSync = CarePlanSync()

        carePlanSync.syncGoalResources(o.toString(), goalCode, goalId)

        done = true
    }

    override fun onRetryError(e: VolleyError?) {
        val message = StringUtils.getValidString(StringUtils.getStringResource(SyncMessages.SYNCCAREPLANGOALMASTERDEFINITIONFAILURE))
        reportError(
                "Sync",
                "CarePlanGoalMasterDefinitionSync",
                message + e?.message,
                e
        )

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.error = commandState?.ErrorDetails(e)

        // Clearing success and setting done lets isFinished move to the next resource while still
        // reporting the failure at the end.
        success = false
        done = true
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        val url = handlerDefinition.url

        if (url!=null)
            // goalCode fills the format placeholder, for example a url ending in "/goals/%s" with
            // goalCode "abc" gives "/goals/abc"; a null url becomes "" through the getter.
            return String.format(url, goalCode)

        return null
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.GET
    }

    override val body: Any?
        get() {
        // No body is sent; the goal is identified only through the url.
        return null
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    /**
     * Retry attempts are not logged by this handler.
     */
    override fun onRetryAttempt(attempt: Int) {}
}
