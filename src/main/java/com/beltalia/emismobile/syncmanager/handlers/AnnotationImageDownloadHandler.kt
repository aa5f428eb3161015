/*
 * Downloads, one at a time, the annotation images that the local store lists as not yet
 * downloaded, but only when the feature flag allows it. isFinished sets currentAnnotation and
 * sends the handler itself as both request and callback through ServiceClient. It then sleeps in a
 * loop until onSuccess or onRetryError sets downloadDone. The url getter and both callbacks read
 * currentAnnotation, so only one request may be in flight at a time. A successful response is
 * written to the encrypted document store and the annotation is saved as downloaded; a failure
 * saves it as not downloaded and clears success.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.DownloadedDocument
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.batch.annotation.AnnotationSaver
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

class AnnotationImageDownloadHandler     (private val handlerDefinition: SyncTask ) :
    BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {
        private var currentAnnotation: AnnotationResourceDetail? = null
        private var commandResult: CommandSettings? = null
        /**
         * Written by the response callbacks and polled by the waiting loop in isFinished, which
         * may run on different threads, so it is volatile.
         */
        @Volatile
        private var downloadDone = false
        /**
         * Starts true and is only ever cleared, so any failed image makes isFinished return false.
         */
        private var success = true

    override fun isFinished(): Boolean {
        // With the flag off, no task is started or finished and the current success value is
        // returned.
        if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
            val list = SyncDataAccessProvider.createAnnotationResourceRepository().getUndownloadedDetails()
            start(handlerDefinition)
            commandState?.description = HandlerType.AnnotationsImageDownloadHandler.handlerMessage
            if (list != null && list.isNotEmpty()) {
                run {
                    for (inAnnotation in list) {
                        currentAnnotation = inAnnotation
                        try {
                            // Reset before each send so that the loop below waits for this
                            // annotation's own callback.
                            downloadDone = false
                            ServiceClient.getInstance(ServiceContext.EmisWeb)?.send(this, this)
                            // Block until one of the response callbacks marks the download as done
                            while (!downloadDone) Thread.sleep(100)
                        } catch (e: Exception) {
                            success = false
                            AnalyticsHelper.logException(e)
                            // After a failure, the for loop carries on with the next annotation.
                            downloadDone = true
                            commandState?.endpoint = handlerDefinition.syncFailureMessage
                            commandState?.error = commandState?.ErrorDetails(null)
                        }
                    }
                }
            }
            finish(success, handlerDefinition)
        }
        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        commandResult = settings
    }

    override fun onRetryAttempt(attempt: Int) {}
    override fun <T> onSuccess(result: T) {
        if (result != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                val cdb = user.cdb
                val document = DownloadedDocument()
                document.id = currentAnnotation?.id
                document.content = result.toString()
                val docId = document.id
                val docContents = document.content
                // The document is keyed by the annotation id within the user's cdb store. It is
                // skipped if either the id or the content is null.
                if (docId != null && docContents != null) EncryptedDocumentStore.writeDocument(
                    cdb,
                    docId,
                    docContents,
                    true
                )
                val saver = AnnotationSaver()
                saver.save(currentAnnotation, true)
            }
        }
        // Set last on every path, so the waiting loop resumes only after saving is done. A null
        // result or a missing user still ends the wait, without saving.
        downloadDone = true
    }

    override fun onRetryError(error: VolleyError?) {
        var message =
            AppUtils.nullToEmpty(AppUtils.getStringResource(SyncMessages.imageDownloadFailedPrefix))
        message += error?.message
        // reportError receives the prefix resource followed by the Volley error message.
        reportError("Sync", "AnnotationImageDownloadSync", message, error)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.error = commandState?.ErrorDetails(error)
        val saver = AnnotationSaver()
        saver.save(currentAnnotation, false)
        success = false
        downloadDone = true
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        val url = handlerDefinition.url ?: return null
        // The task's url is a format template, filled in with the current annotation id.
        return String.format(url, currentAnnotation?.id)
    }

    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    private fun methodOrNull(): HttpMethod? {
        // Falls back to GET when the task sets no method.
        return handlerDefinition.httpMethod ?: HttpMethod.GET
    }

    override val responseType: ResponseType
        get() = responseTypeOrNull() ?: ResponseType.JsonObject

    private fun responseTypeOrNull(): ResponseType? {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val body: Any?
        get() {
        return null
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    override val isCacheable: Boolean
        get() {
        return false
    }
    }
