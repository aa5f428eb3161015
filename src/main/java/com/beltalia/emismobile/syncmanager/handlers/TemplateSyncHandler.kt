/*
 * Runs one template sync task. It gathers the template ids to fetch, which are either the single
 * tag from the command settings or every id the scheduling store lists, and passes each template's
 * JSON to TemplateSync for storing. When ResourceConstants.defaultTitle is set, templates are read
 * from asset files; otherwise one ServiceClient request is sent per id, with this object as both
 * request and callback, and the calling thread polls until completedCount matches the id count.
 * After that, templates without a header are deleted, a shared-preference flag is written if
 * headerSyncEnabled is still set and every call was counted, and the result goes to finish.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.content.Context
import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.TemplateSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

class TemplateSyncHandler(handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {
    private val definition: SyncTask = handlerDefinition

    var request: CommandSettings? = null

    private var templateSync: TemplateSync? = null
    /**
     * Set just before each send and read by url, so each request gets its own path only if the
     * client reads url during send.
     */
    private var currentTemplateId: String? = null
    @Volatile
    private var completedCount = 0
    private var success = true
    /**
     * Cleared by any failed call, which stops the header-sync preference from being written.
     */
    private var headerSyncEnabled = true

    /**
     * Runs the whole sync and returns whether it succeeded; start and finish bracket the work.
     */
    override fun isFinished(): Boolean {
        this.start(definition)
        commandState?.description = HandlerType.TemplateSyncHandler.handlerMessage

        val dataStore = SyncDataAccessProvider.createSchedulingDataStore()
        val templatesToSync = ArrayList<String>()

        val tag = request?.tag
        // A non-empty tag limits the run to that one id; a null or empty tag falls back to every
        // id the store reports.
        if (!TextUtils.isEmpty(tag)) {
            templatesToSync.add(tag!!)
        } else {
            templatesToSync.addAll(dataStore.getTemplateIdsToSync())
        }
        // Reset for each run, since the callbacks only add to it.
        completedCount = 0

        templateSync = TemplateSync()

        val templateCount = templatesToSync.count()

        if (templateCount > 0) {
            // If the default title is set then we need to read the template from a file.
            if (ResourceConstants.defaultTitle != null) {
                // The asset path runs in this thread: each file is parsed here, and an empty file
                // goes through onRetryError, which counts it as done and failed.
                for (i in templatesToSync) {
                    // For id 42, the file read is template_42.json.
                    val templateXml = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, String.format("template_%s.json", i))
                    if (templateXml.isEmpty()) {
                        onRetryError(VolleyError("Empty response"))
                        success = false
                    } else {
                        this.onSuccess(templateXml)
                    }
                }
            } else {
                val client: ServiceClient? = ServiceClient.getInstance(ServiceContext.EmisWeb);
                try {
                    for (i in templatesToSync) {
                        currentTemplateId = i
                        // All requests are sent before the wait starts, so several can be
                        // outstanding at once.
                        client?.send(this, this)
                    }

                    // Ends once every id has a callback, success or failure; three ids need three
                    // callbacks. An interrupt or other exception leaves the loop and marks the run
                    // failed.
                    while (completedCount != templateCount) {
                        Thread.sleep(100)
                    }
                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)
                    success = false

                    commandState?.endpoint = definition.syncFailureMessage
                    commandState?.error = commandState?.ErrorDetails(null)
                }
            }
        }

        // Runs whatever the outcome, including when no ids were found.
        templateSync?.templateStore?.deleteTemplatesWithoutHeader()

        // Need to update the template header sync preference only if we have completed all the template calls.
        if (this.headerSyncEnabled && completedCount == templateCount) {
            // Initializing Shared Preferences to store template header sync value
            val emisMobileApplication = EMISMobileApplication.getInstance();
            val appContext = emisMobileApplication?.appContext;
            val sharPref = appContext?.getSharedPreferences("templateHeaderSyncPreference",
                    Context.MODE_PRIVATE);
            val sharpPrefEditor = sharPref?.edit();
            // With no ids, both counts are 0, so the flag is still written; commit writes it
            // synchronously.
            sharpPrefEditor?.putBoolean("templateHeaderFlag", true);
            sharpPrefEditor?.commit();
        }

        this.finish(success, definition)
        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        this.request = settings
    }

    override fun setListener(listener: CommandListener?) {
       this.commandListener = listener
    }

    override fun <JSONObject> onSuccess(requestResponse: JSONObject) {
        // The same shadowing type parameter applies, so only the response's toString() text
        // reaches syncTemplate. The count rises after storing, so the wait ends only after the
        // last template is stored.
        templateSync?.syncTemplate(requestResponse.toString())
        completedCount++
    }

    override val url: String
        get() = definition.url + "/" + currentTemplateId

    override val method: HttpMethod
        get() = definition.httpMethod ?: HttpMethod.GET

    override val responseType: ResponseType
        get() = definition.responseType ?: ResponseType.JsonObject

    override val body: Any?
        get() = null

    override val timeout: Int
        get() = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.timeoutSeconds) ?: SyncTimeouts.getSyncTimeout()

    override val retryLimit: Int
        get() = definition.retryCount

    override fun onRetryAttempt(retryNumber: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "TemplateSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryMessage)} $retryNumber")
    }

    /**
     * Also called by the asset path for an empty file, so failures from both paths share this
     * handling.
     */
    override fun onRetryError(error: VolleyError?) {
        reportError("Sync", "TemplateSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncErrorMessage)}${error?.message}", error)

        commandState?.endpoint = definition.syncFailureMessage
        commandState?.error = commandState?.ErrorDetails(error)
        success = false
        headerSyncEnabled = false
        // Incrementing completed count so that this error state can be identified.
        completedCount++;
    }

    override val isCacheable: Boolean
        get() = false
}
