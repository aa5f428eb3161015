/*
 * Requests presigned upload URLs for locally stored consultation photos, sending one JSON request
 * per photo through VolleyRequests. isFinished reads photos from ClinicalRecordStore and rebuilds
 * preSignedRequestBodies with a single entry for each valid photo. It counts the requests actually
 * sent and polls until that many callbacks have arrived. onSuccess parses the reply and marks the
 * listed documents uploaded. onRetryError records the error on commandState and passes
 * preSignedResponseParam, set earlier by onResponse, to markPreSignedPostsSent.
 */
package com.beltalia.emismobile.syncmanager.consultation.photo

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.post.PreSignedPostBody
import com.beltalia.emismobile.entities.consultation.post.PreSignedResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.auth.VolleyRequests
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
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler
import com.google.gson.reflect.TypeToken

class PreSignedUrlSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
        ResponseRequest<List<PreSignedPostBody>>, SyncHandler {

    private var success: Boolean = true
    /**
     * Volatile so the polling loop sees callback increments; the increments themselves are
     * synchronized.
     */
    @Volatile
    private var completedCount = 0

    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    /**
     * This is lateinit and setCommandSettings assigns it only for non-null settings. isFinished
     * therefore needs such a call first, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var syncParam: CommandSettings
    private lateinit var localConsultationPhotos: List<LocalConsultationPhoto>
    /**
     * Assigned only in onResponse, and onRetryError reads it, so a failure callback before any
     * onResponse call would throw because the value is uninitialised.
     */
    private lateinit var preSignedResponseParam: ArrayList<PreSignedPostBody>
    private lateinit var preSignedRequestBodies: ArrayList<PreSignedPostBody>
    private lateinit var preSignedRequestBody: PreSignedPostBody
    private var currentPhoto: LocalConsultationPhoto? = null

    override fun isFinished(): Boolean {
        if (UserFeatureFlags.isPhaseTwoEnabled()) {
            completedCount = 0

            // A timeout of 0 becomes -1 and any other value passes through, so 20 stays 20. The
            // result is the first argument to getConsultationPhotos.
            val syncAppointmentLimit = when (syncParam.timeoutSeconds) {
                0 -> -1
                else -> syncParam.timeoutSeconds
            }

            start(handlerDefinition)

            commandState?.description = HandlerType.PreSignedURLSyncHandler.handlerMessage
            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            localConsultationPhotos = careRecordSyncDataAccess.getConsultationPhotos(syncAppointmentLimit, false)
            val photosToUploadCount: Int = localConsultationPhotos.size
            if (photosToUploadCount > 0) {
                try {
                    val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    // Only dispatched requests are counted, so the wait matches them rather than
                    // the photo count. For example, 5 photos with 2 lacking a documentGuid give 3
                    // sends and 3 awaited callbacks.
                    var sentCount = 0
                    localConsultationPhotos.forEach { photo ->

                        preSignedRequestBodies = arrayListOf() // clear current data

                        currentPhoto = photo
                        // Guards against null elements that a platform-typed list from the store
                        // could still contain.
                        if (photo == null) {
                            return@forEach
                        }
                        // Photos without a document guid or size are skipped and not counted, so
                        // the !! below always sees non-null values.
                        if (photo.documentGuid.isNullOrEmpty() || photo.sizeInBytes == null) {
                            return@forEach
                        }

                        preSignedRequestBody = PreSignedPostBody(photo.documentGuid!!, photo.sizeInBytes!!)

                        preSignedRequestBodies.add(preSignedRequestBody)

                        // With no client instance, nothing is sent and sentCount stays unchanged.
                        if (client != null) {
                            body?.let {
                                // The body is serialised using isCacheable, which is false, as the
                                // second argument. The request URL joins the client base and this
                                // handler's url with a slash, so base B and url "presign" give
                                // "B/presign".
                                val jsonBody = JsonUtils.toJsonOrPretty(it, isCacheable)
                                val url = client?.baseUrl + "/" + url
                                VolleyRequests.sendJsonBodyRequest(this@PreSignedUrlSyncHandler, url,
                                        jsonBody, client?.headers, this@PreSignedUrlSyncHandler)
                                sentCount++
                            }
                        }
                    }

                    // Wait until every sent request has called back
                    while (completedCount != sentCount) {
                        Thread.sleep(100)
                    }
                } catch (ex: Exception) {
                    success = false
                    AnalyticsHelper.logException(ex)

                    commandState?.endpoint = handlerDefinition.syncFailureMessage
                    commandState?.error = commandState?.ErrorDetails(null)
                }
            }

            finish(success, handlerDefinition)
        }
        return success
    }

    override fun <T> onSuccess(responseParam: T) {
        if (responseParam != null) {
            // The raw response is read back through its string form. A null parse result skips the
            // update, but the count still advances.
            val preSignedResponse = JsonUtils.fromJson<PreSignedResponse>(responseParam.toString(), PreSignedResponseTypeToken().type)
            preSignedResponse?.let {
                careRecordSyncDataAccess.markDocumentsUploaded(it.documentPresignedUrls)
            }
        }
        synchronized(this) { completedCount++ }
    }

    override fun onRetryAttempt(errorCount: Int) {
    }

    override fun onRetryError(volleyError: VolleyError?) {
        AnalyticsHelper.trackContentSelected("Sync",
                "PreSignedURLRequest", AppUtils.getStringResource(SyncResources.SyncMessages.preSignedUrlFailed))

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(volleyError)
        // A 400 whose message contains the upgrade text, ignoring case, shows that text as source
        // and clears the error. Every other case stores the error details.
        when (volleyError?.networkResponse?.statusCode) {
            400 -> {
                val errorMessage = extractErrorMessage(volleyError)
                if (errorMessage.contains("Please upgrade app to latest version", true)) {
                    commandState?.source = errorMessage
                    commandState?.error = null
                } else {
                    commandState?.error = errorDetails
                }
            }
            else ->
                commandState?.error = errorDetails
        }

        // Builds the message the same way as buildErrorMessage in DeleteConsultationHandler: empty
        // unless both message and description are present.
        val message: String = if (TextUtils.isEmpty(errorDetails?.message) || TextUtils.isEmpty(errorDetails?.description))
            ""
        else
            errorDetails?.message.toString() + ". " + errorDetails?.description

        careRecordSyncDataAccess.markPreSignedPostsSent(preSignedResponseParam, message)

        success = false
        synchronized(this) { completedCount++ }
    }

    override fun setCommandSettings(resultParam: CommandSettings?) {
        // Null settings are ignored, so any earlier value stays in place.
        resultParam?.let {
            syncParam = it
        }
    }

    override fun onResponse(response: Any?) {
        // The cast does not check element types, so a mismatched list only fails later, when
        // elements are read.
        preSignedResponseParam = response as ArrayList<PreSignedPostBody>
    }

    override val url: String
        get() {
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.POST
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

    override val body: List<PreSignedPostBody>?
        get() {
        return preSignedRequestBodies
    }

    // do not cache post responses
    override val isCacheable: Boolean
        get() {
        return false
    }

    /**
     * The subclass preserves the generic type so Gson can deserialise into PreSignedResponse.
     */
    private class PreSignedResponseTypeToken : TypeToken<PreSignedResponse>()
}
