/*
 * When the phase-two feature flag is on, isFinished loads pending consultation photos from the
 * clinical record store and uploads each photo's image bytes to its pre-signed URL with metadata
 * headers. It then polls until every request it sent has reported back. Per-request state lives in
 * fields: currentPhoto and preSignedRequestBody feed the url and body getters when a request is
 * sent, and onResponse stores responsePhoto, which onSuccess and onRetryError use to update that
 * photo's upload state. Both callbacks increment completedCount, which the polling loop compares
 * with the number of requests actually sent. setCommandSettings must supply settings before
 * isFinished runs.
 */
package com.beltalia.emismobile.syncmanager.consultation.photo

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.auth.VolleyRequests
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.BitmapUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

public class PhotoUploadSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), ResponseRequest<ByteArray>, SyncHandler {
    /**
     * Reset to true at the start of each phase-two run and returned by isFinished. Any failed
     * request or caught exception sets it to false.
     */
    private var success: Boolean = true
    private lateinit var currentPhoto: LocalConsultationPhoto
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private lateinit var responsePhoto: LocalConsultationPhoto
    private lateinit var syncParam: CommandSettings
    private lateinit var localConsultationPhotos: List<LocalConsultationPhoto>
    /**
     * Counts finished requests, whether they succeeded or failed. The callbacks update it while
     * isFinished polls it on its own thread.
     */
    @Volatile
    private var completedCount = 0
    private lateinit var preSignedRequestBody: ByteArray

    override fun isFinished(): Boolean {
            // With the flag off, nothing is loaded, start and finish are not called, and the
            // current success value is returned.
            if (UserFeatureFlags.isPhaseTwoEnabled()) {
                completedCount = 0
                success = true

                // A timeout of zero in the settings is passed on as -1. syncParam is lateinit, so
                // setCommandSettings must have been given non-null settings first.
                var timeout: Int = -1
                if (syncParam.timeoutSeconds != 0) {
                    timeout = syncParam.timeoutSeconds
                }

                start(handlerDefinition)

                commandState?.description = HandlerType.UploadPhotoHandler.handlerMessage
                careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
                localConsultationPhotos = careRecordSyncDataAccess.getConsultationPhotos(timeout, true)
                val length = localConsultationPhotos.size

                if(length > 0 ) {
                    try {
                        // Acquire the client for the service being used
                        val serviceClient: ServiceClient? = ServiceClient.getInstance(ServiceContext.EmisWeb)
                        // Starts at the photo count and drops by one for each skipped photo, so it
                        // ends as the number of requests sent. For example, 5 photos with one
                        // missing a size and one with no file leave 3.
                        var expectedCount = length
                        for(photo in localConsultationPhotos) {
                            currentPhoto = photo
                            if(photo.documentGuid.isNullOrEmpty() || photo.sizeInBytes == null) {
                                expectedCount--
                                continue
                            }

                            val photoData = photo.photoFilePath?.let {
                                // A negative epcPatientId wins; otherwise patientId is used, or 0
                                // when it is null. For example, epcPatientId -7 with patientId 42
                                // gives -7, while epcPatientId 5 with patientId 42 gives 42.
                                val patientId = if (photo.epcPatientId == null) {
                                    photo.patientId ?: 0
                                } else {
                                    if (photo.epcPatientId!! < 0) {
                                        photo.epcPatientId!!
                                    } else {
                                        photo.patientId ?: 0
                                    }
                                }

                                BitmapUtils.loadImageData(patientId, photo.consultationGuid, it)
                            }
                            // A photo with no file path, or whose image data could not be loaded,
                            // is skipped and not counted. The same happens to every photo when no
                            // service client is available.
                            if (photoData == null || serviceClient == null) {
                                expectedCount--
                                continue
                            }
                            this.preSignedRequestBody = photoData!!
                            if (serviceClient != null) {
                                // Upload the photo bytes to the pre-signed URL with its metadata headers
                                if (body != null) {
                                    val headers = HashMap<String, String>()
                                    headers["Content-Type"] = "image/jpeg"
                                    // sizeInBytes is non-null here because photos without a size
                                    // were skipped above.
                                    headers["x-amz-meta-documentsize"] = photo.sizeInBytes.toString()
                                    headers["x-amz-meta-iscompressed"] = "false"
                                    headers["x-amz-server-side-encryption"] = "aws:kms"
                                    headers["x-amz-tagging"] = "LastAccessed=" + photo.preSignedDateTime
                                    // url and body read currentPhoto and
                                    // preSignedRequestBody, so both must be set before this call.
                                    VolleyRequests.sendRequest(this, url, headers, this, photo)
                                }
                            }
                        }

                        // Blocks this thread in 100 ms steps until each sent request has called
                        // back. When nothing was sent, expectedCount is 0 and the loop exits at
                        // once.
                        while(completedCount != expectedCount) {
                            Thread.sleep(100)
                        }

                    } catch (ex: Exception) {
                        // An exception anywhere in the upload loop fails the whole run and records
                        // generic error details with no Volley error.
                        success = false
                        AnalyticsHelper.logException(ex)
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
                // Called on every phase-two run, including runs with no pending photos.
                finish(success, handlerDefinition)
            }
            return success
        }

    public override fun <T> onSuccess(response: T) {
        //After sync success remove the local rows.
        val localConsultationPhotoGuid = responsePhoto.documentGuid
        if(localConsultationPhotoGuid != null) {
            careRecordSyncDataAccess.updatePhotoUploadState(localConsultationPhotoGuid)
        }
        completedCount++
    }

    public override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "PreSignedURLRequest", AppUtils.getStringResource(SyncResources.SyncMessages.preSignedUrlRequest))
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails: CommandResponse.ErrorDetails? = commandState?.ErrorDetails(error)
        // A 400 response whose message contains the upgrade text, in any letter case, puts that
        // message in source and clears error. Every other failure keeps the error details.
        if(error?.networkResponse?.statusCode != null && error?.networkResponse?.statusCode!! == 400) {
            val errorMessage = extractErrorMessage(error)
            if (errorMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        // Built only when both parts are non-empty; for example, "Timeout" and "No reply" give
        // "Timeout. No reply". Otherwise an empty message is stored with the failed state.
        var errorRowMessage: String = ""
        if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(errorDetails?.description)) {
            errorRowMessage = "${errorDetails?.message}. ${errorDetails?.description}"
        }

        val localConsultationPhotoGuid = responsePhoto.documentGuid
        if(localConsultationPhotoGuid != null) {
            careRecordSyncDataAccess.markPhotoUploadFailed(localConsultationPhotoGuid, errorRowMessage)
        }
        // One failed photo fails the run, though the remaining photos are still uploaded.
        success = false
        completedCount++
    }

    public override fun onRetryAttempt(attempt: Int) {}

    public override fun setCommandSettings(parameter: CommandSettings?) {
        if (parameter != null) {
            syncParam = parameter
        }
    }

    public override fun onResponse(result: Any?) {
        this.responsePhoto = result as LocalConsultationPhoto
    }

    /**
     * Falls back to an empty URL when the photo has no pre-signed URL.
     */
    override val url: String
        get() = currentPhoto.preSignedURL ?: ""

    /**
     * PUT and JsonObject are used when the sync task leaves method or response type unset.
     */
    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.PUT

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val body: ByteArray?
        get() = this.preSignedRequestBody

    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() = handlerDefinition.retryCount
}
