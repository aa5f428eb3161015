/*
 * Fetches one patient attachment as a DownloadedDocument and blocks the caller until a result
 * arrives. download stores the post body for the body property. When
 * ResourceConstants.defaultTitle is set, it reads a JSON response from an asset file; otherwise it
 * sends itself through the EmisWeb service client and polls the finished flag. onSuccess parses
 * the reply into downloadedDocument. onRetryError instead produces a document whose localPath
 * holds the server's error message, found by the companion helper. Both callbacks set finished,
 * which ends the wait.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.DocumentPostBody
import com.beltalia.emismobile.entities.DownloadedDocument
import com.beltalia.emismobile.entities.ErrorResponse
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets

class DocumentDownloadSyncHandler : BaseSyncHandler(), RequestCallback,
        ServiceRequest<DocumentPostBody> {

    /**
     * Set by either callback; volatile so the polling loop in download sees it.
     */
    @Volatile
    private var finished: Boolean = false
    private var priority = 0
    private var requestBody: DocumentPostBody? = null
    private var downloadedDocument: DownloadedDocument? = null
    override val url: String = "mobile/patients/Attachments"
    private val httpMethod: HttpMethod = HttpMethod.POST
    override val responseType: ResponseType = ResponseType.JsonObject

    /**
     * Retries follow priority, which this class never changes from 0.
     */
    override val retryLimit: Int
        get() = priority


    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    private fun methodOrNull(): HttpMethod? {
        return httpMethod
    }


    override val isCacheable: Boolean
        get() {
        return false
    }

    override fun setListener(listener: CommandListener?) {
    }

    override fun onRetryAttempt(attempt: Int) {
    }

    override val body: DocumentPostBody?
        get() = requestBody

    override val timeout: Int
        get() {
            var timeout: Int? = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeoutRes)

            if (timeout == null) {
                timeout = SyncTimeouts.getSyncTimeout()
            }

            return timeout
        }

    fun download(documentPostBody: DocumentPostBody): DownloadedDocument? {
        requestBody = documentPostBody
        if (ResourceConstants.defaultTitle != null) {
            val filePath = ResourceConstants.defaultTitle
            // For patient 12 and attachment 7 this names document_12_7.json under the defaultTitle
            // path.
            val fileName = String.format("document_%s_%s.json", documentPostBody.getAttachment.patientId, documentPostBody.getAttachment.attachmentId)

            val content: String = AssetFileReader.readAssetFile(filePath, fileName)
            if (content.isEmpty()) {
                // An empty file is handled like a failed request; this error has no network
                // response, so the result is a document whose localPath is null.
                onRetryError(VolleyError("Empty response"))
            } else {
                onSuccess(content)
            }
        } else {
            val client =
                    ServiceClient.getInstance(ServiceContext.EmisWeb)

            try {
                // The handler is both request and callback; the loop waits for one of the
                // callbacks to set finished.
                client?.send(this, this)

                while (client != null && !finished) {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                AnalyticsHelper.logException(e)
            }
        }

        // This is null if an exception occurred before a callback, or if the response JSON parsed
        // to null or did not parse.
        return downloadedDocument
    }

    override fun <T> onSuccess(o: T) {
        try {
            // A parse failure is logged and leaves downloadedDocument unchanged, but finished is
            // still set.
            downloadedDocument = JsonUtils.fromJson<DownloadedDocument>(o.toString(), DownloadedDocumentTypeToken().type)
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }
        finished = true
    }

    override fun onRetryError(e: VolleyError?) {
        if (e != null) {
            AnalyticsHelper.trackContentSelected("Sync", "DocumentDownloaderSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.documentErrorPrefix) + e.message)
        }

        val error = extractErrorMessageOrNull(e)
        // Callers receive a document rather than null, with the error message, possibly null, in
        // localPath.
        downloadedDocument = DownloadedDocument()
        downloadedDocument?.localPath = error
        finished = true
    }

    companion object {

        /**
         * Reads the error body as UTF-8 JSON and returns the first issue's message, or null when
         * there is no body, no issue or no details, or when the body fails to parse.
         */
        private fun extractErrorMessageOrNull(error: VolleyError?): String? {
            var errorMessage: String? = null

            if (error?.networkResponse?.data != null) {
                try {
                    val response = JsonUtils.fromJson<ErrorResponse>(String(error.networkResponse.data, StandardCharsets.UTF_8), object : TypeToken<ErrorResponse>() {}.type)
                    if (response.issue?.isNotEmpty() == true) {

                        // The first issue's details hold either JSON error details or plain text
                        if (response.issue?.get(0)?.details != null) {
                            try {
                                // Details text such as {"errorMessage":"Not found"} yields Not
                                // found; text that raises JsonSyntaxException is returned as it
                                // stands.
                                errorMessage = JsonUtils.fromJson<ErrorResponse.ErrorDetails>(response.issue?.get(0)?.details?.text, object : TypeToken<ErrorResponse.ErrorDetails>() {}.type).errorMessage
                            } catch (e: JsonSyntaxException) {
                                errorMessage = response.issue?.get(0)?.details?.text
                            }

                        }
                    }
                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)
                }

            }

            return errorMessage
        }
    }
}
