/*
 * Fetches medication reference data and saves it through MedicalReferenceSync, blocking the
 * calling thread until the work is done. When ResourceConstants.defaultTitle is set, the JSON is
 * read from a bundled asset instead of the network. Otherwise the handler passes itself to
 * ServiceClient as both the request definition and the callback. isFinished then polls the
 * volatile finished flag, which onSuccess or onRetryError sets from the callback side. The
 * succeeded flag carries the outcome back to finish and to the caller.
 */
package com.beltalia.emismobile.syncmanager.handlers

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
import com.beltalia.emismobile.syncmanager.batch.MedicalReferenceSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * Sync handler that downloads the medication reference data and stores it.
 */
class MedicationReferenceSyncHandler(
    private val handlerDefinition: SyncTask
) : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {

    @Volatile
    private var finished = false
    /**
     * Starts true and is cleared on a request error, an empty asset or an exception; the final
     * value goes to finish and is returned.
     */
    @Volatile
    private var succeeded = true

    /**
     * Runs the whole sync synchronously: start, fetch from the asset or the service, then finish
     * with the outcome, which is also returned.
     */
    override fun isFinished(): Boolean {
        start(handlerDefinition)
        commandState?.description = HandlerType.MedicationReferenceSyncHandler.handlerMessage

        // When a local data path is set, the response is read from a file instead of the service
        if (ResourceConstants.defaultTitle != null) {
            val stringResponse = AssetFileReader.readAssetFile(
                ResourceConstants.defaultTitle,
                "medication_reference.json"
            )

            // An empty asset is handled like a failed request, so onRetryError records the error
            // on commandState.
            if (stringResponse.isEmpty()) {
                onRetryError(VolleyError("Empty response"))
                succeeded = false
            } else {
                onSuccess(stringResponse)
                succeeded = true
            }
        } else {
            try {
                val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
                // The URL, method, timeout and retry limit the client uses come from the
                // properties below.
                serviceClient?.send(this, this)

                // Checks every 100 ms; the loop ends only when a callback sets finished or sleep
                // throws.
                while (!finished) {
                    Thread.sleep(100)
                }
            } catch (ex: Exception) {
                succeeded = false
                AnalyticsHelper.logException(ex)
                finished = true

                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }

        // Runs on every path, so the command always ends with the final outcome.
        finish(succeeded, handlerDefinition)
        return succeeded
    }

    override fun <T> onSuccess(response: T) {
        // A null response clears the stored preparations instead of saving anything.
        if (response == null) {
            SyncDataAccessProvider.createPreparationStore().deletePreparations()
        } else {
            val sync = MedicalReferenceSync()
            sync.saveMedicalReference(response.toString())
        }
        // Set last, so the polling loop resumes only after the save has finished.
        finished = true
    }

    override fun onRetryError(error: VolleyError?) {
        if (error != null) {
            val app = EMISMobileApplication.getInstance()
            reportError(
                "Sync",
                "Medication ReferenceSync",
                app?.getString(SyncResources.SyncMessages.medicationReferenceSyncFailed) + error.message,
                error
            )
        }

        commandState?.endpoint = handlerDefinition.syncFailureMessage

        val errorDetails = commandState?.ErrorDetails(error)

        // For example, a 400 whose body contains the upgrade phrase (matched case-insensitively)
        // puts that body in commandState.source and clears the error. Any other status, or no
        // network response, stores the error details.
        when (error?.networkResponse?.statusCode) {
            400 -> {
                val errorBody = extractErrorMessage(error)
                if (errorBody.contains("Please upgrade app to latest version", ignoreCase = true)) {
                    commandState?.source = errorBody
                    commandState?.error = null
                } else {
                    commandState?.error = errorDetails
                }
            }

            else -> commandState?.error = errorDetails
        }

        // succeeded is cleared before finished is set, so the waiting thread never sees finished
        // without the failure.
        succeeded = false
        finished = true
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * Falls back to an empty string when the task definition has no URL.
     */
    override val url: String
        get() = handlerDefinition.url ?: ""

    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.GET ?: HttpMethod.GET

    override val body: Any?
        get() = null

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    /**
     * Reads the timeout from the app resources, and uses SyncTimeouts when the application or its
     * resources are unavailable.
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
        get() = handlerDefinition.retryCount

    /**
     * Each retry logs an analytics event whose label is the retrying prefix followed by the
     * attempt number, for example "<prefix> 2".
     */
    override fun onRetryAttempt(retryAttempt: Int) {
        val app = EMISMobileApplication.getInstance()
        AnalyticsHelper.trackSyncContentSelected(
            "Sync",
            "Medication ReferenceSync",
            "${app?.getString(SyncResources.SyncMessages.retryingPrefix)} $retryAttempt"
        )
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        // no-op
    }
}
