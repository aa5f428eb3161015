/*
 * Downloads the organisation configuration from the fixed endpoint, or from the bundled
 * "orgconfig.json" when a local data path is set. onSuccess parses the JSON into OrgConfig, saves
 * it and caches mkbVersion. isFinished waits for either callback to set responded, calling
 * notifyListener on every 100 ms pass. Failures in parsing, saving or the request clear success,
 * which is passed to finish and returned. The handler is started under the UserSessionHandler tag
 * and finished without a SyncTask.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.google.gson.reflect.TypeToken

class OrgConfigSyncHandler : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>,
    SyncHandler {
    private val endpoint = "/api/organisation/config"
    /**
     * Never reassigned, so retryLimit always reports 0.
     */
    private var retryCount = 0
    /**
     * Set by onSuccess and onRetryError, including when parsing fails, so the wait loop always
     * ends after a response.
     */
    @Volatile
    private var responded = false
    override val method = HttpMethod.GET
    override val responseType = ResponseType.JsonObject
    /**
     * Starts true and is cleared by a parse or save failure, a request error or an exception.
     */
    @Volatile
    private var success = true

    override fun isFinished(): Boolean {
        // Started with a tag instead of a SyncTask, which is why finish later receives null.
        startWithTag(HandlerType.UserSessionHandler.name)

        // When a local data path is set, the response is read from a file instead of the service
        if (ResourceConstants.defaultTitle != null) {
            val stringResponse = AssetFileReader.readAssetFile(
                ResourceConstants.defaultTitle,
                "orgconfig.json"
            )

            if (stringResponse.isEmpty()) {
                onRetryError(VolleyError("Empty response"))
                success = false
            } else {
                // Set before onSuccess, so a parse failure inside onSuccess can still clear it.
                success = true
                onSuccess(stringResponse)
            }
        } else {
            try {
                val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
                serviceClient?.send(this, this)
                // Marks the command as in progress once the request is handed to the client.
                commandState?.status = SyncStatus.INPROGRESS

                // Listeners get a progress notification every 100 ms while the response is
                // pending.
                while (!responded) {
                    notifyListener()
                    Thread.sleep(100)
                }
            } catch (ex: Exception) {
                AnalyticsHelper.logException(ex)
                success = false
            }
        }

        // finish is called with null because this handler has no SyncTask.
        finish(success, null)
        return success
    }

    override fun <T> onSuccess(response: T) {
        try {
            // The TypeToken gives Gson the target type for the parse.
            val orgConfig: OrgConfig = JsonUtils.fromJson(
                response.toString(),
                object : TypeToken<OrgConfig>() {}.type
            )

            SyncDataAccessProvider.createOrgConfigStore().saveOrgConfig(orgConfig)
            // mkbVersion is cached only when the config supplies one.
            orgConfig.mkbVersion?.let { UserSessionCache.saveOrgValue(it) }
        } catch (ex: Exception) {
            AnalyticsHelper.logException(ex)
            success = false
        }

        // Set on both outcomes so the loop in isFinished stops.
        responded = true
    }

    override fun onRetryError(error: VolleyError?) {
        val app = EMISMobileApplication.getInstance()
        reportError(
            "Sync",
            "UserSessionSync",
            app?.getString(SyncResources.SyncMessages.userSessionSyncFailed) + error?.message,
            error
        )

        // Error details are built even when error is null.
        commandState?.error = commandState?.ErrorDetails(error)
        success = false
        responded = true
    }

    override fun onRetryAttempt(retryAttempt: Int) {
        // no-op
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        // no-op
    }

    override val url: String
        get() = endpoint


    override val body: Any?
        get() = null


    /**
     * Uses the timeout from app resources when available, otherwise SyncTimeouts.
     */
    override val timeout: Int
        get() {
        val context = EMISMobileApplication.getInstance()?.resources
        val timeout = context?.getInteger(SyncResources.SyncIntegers.syncTimeout)
        return if (timeout == null) {
            SyncTimeouts.getSyncTimeout()
        } else {
            timeout
        }
    }

    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() = retryCount
}
