/*
 * Uploads the inactive patient consents held in the clinical record store, one request at a time.
 * isFinished loads the pending bodies, sets currentBody and sends the handler itself as both
 * request and callback. It then waits until index moves past the value it had before the send.
 * Each callback handles bodies[index] and then advances index. On success the stored consent is
 * deleted; on failure the consent is either deleted with the patient recorded as overwritten, or
 * kept with its sync status updated. Names of overwritten patients collect in patients and are
 * handed to commandState.errors before finish.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.InactiveConsentPostBody
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.syncmanager.SyncResources.SyncIntegers
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * Posts every pending inactive consent body in turn, waiting until each one has had a response
 * callback before sending the next.
 */
class PostInactiveConsentHandler(private val handlerDefinition: SyncTask ) :
    BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {
        private var currentBody: InactiveConsentPostBody? = null
        private var commandResult: CommandSettings? = null
        private var bodies: ArrayList<InactiveConsentPostBody>? = null
        private var dao: ClinicalRecordStore? = null
        private var success = true
        /**
         * Position of the body awaiting a response. Only the callbacks advance it and the loops in
         * isFinished poll it, so it is volatile.
         */
        @Volatile
        private var index = 0
        private var patients: ArrayList<String>? = null
        override fun isFinished(): Boolean {
            // State is reset at the start of each run, so the handler can be invoked again.
            index = 0
            success = true
            patients = ArrayList()
            // A missing or zero timeoutSeconds becomes -1. With no settings, null != 0 holds and
            // null ?: -1 gives -1; settings with 30 pass 30 to getInactiveConsentBodies.
            val timeout =
                if (commandResult?.timeoutSeconds != 0) commandResult?.timeoutSeconds ?: -1 else -1
            start(handlerDefinition)
            commandState?.description = HandlerType.PostInactiveConsentHandler.handlerMessage
            dao = SyncDataAccessProvider.createClinicalRecordStore()
            bodies = dao?.getInactiveConsentBodies(timeout)
            if (bodies != null) {
                // count is fixed here, and the run ends once index reaches it, e.g. three bodies
                // need three callbacks.
                val count = bodies?.size
                if ((count ?: 0) > 0) {
                    val requester = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    try {
                        for (q in 0 until (bodies?.size?:0)) {
                            if (bodies!![q] is InactiveConsentPostBody) {
                                currentBody = bodies!![q]
                                // Remembering index lets the wait notice this request's callback,
                                // whichever of the two fires.
                                val sentBefore = index
                                requester?.send(this, this)
                                // Wait for this request to report back before sending the next one
                                while (requester != null && index == sentBefore)
                                    Thread.sleep(100)
                            }
                        }
                        // Each response callback advances index; wait until all have answered
                        while (index != count) {
                            Thread.sleep(100)
                        }
                    } catch (e: Exception) {
                        // An exception stops the remaining sends but still reaches finish below.
                        success = false
                        AnalyticsHelper.logException(e)
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }
            // Set on every path; the list is empty if no consent was overwritten.
            commandState?.errors = patients
            finish(success, handlerDefinition)
            return success
        }

        override fun setCommandSettings(setup: CommandSettings?) {
            commandResult = setup
        }

        override fun setListener(listener: CommandListener?) {
            this.commandListener = listener
        }


        override fun <T> onSuccess(result: T) {
            // Responses are matched to bodies by index; each body is sent only after the one
            // before it has reported back.
            val current = bodies?.get(index)
            // A successful post removes the stored consent for this body.
            if (current != null) {
                dao?.deletePatientConsent(current.patientConsentId, true)
            }
            // Advanced after the delete, so the waiting loop sends the next body only once this
            // one is cleared.
            index += 1
        }

        override fun onRetryError(error: VolleyError?) {
            val application =
                EMISMobileApplication.getInstance()
            // The log message is the failure resource text followed by the Volley error message.
            reportError(
                "Sync",
                "PostConsentSync",
                (application?.getString(SyncMessages.postConsentFailedMessage)) +
                        error?.message, error
            )
            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.error = commandState?.ErrorDetails(error)
            var message: String = ""
            val code = error?.networkResponse?.statusCode
            // Only a 400 response has its error message extracted, and that message is also set as
            // the command source.
            if (code == 400) {
                message = extractErrorMessage(error)
                commandState?.source = message
            }
            val consentErrorText =
                application?.getResources()?.getString(SyncMessages.consentErrorMessageText)
            // A message matching the consent error resource is treated as an overwritten change.
            // The local consent is deleted, the status becomes OVER_WRITTEN_CHANGES and the
            // patient name is recorded for the errors list.
            if (consentErrorText == message) {
                val current = bodies?.get(index)
                if (current != null) dao?.deletePatientConsent(
                    current.patientConsentId,
                    true
                )
                commandState?.status = SyncStatus.OVER_WRITTEN_CHANGES
                commandState?.details =
                    application?.getResources()?.getString(SyncMessages.overwrittenChangesMessage)
                bodies?.get(index)?.patientName?.let {
                    patients?.add(
                        it
                    )
                }
                // The task's overwritten message is used as the reason only when it is non-empty.
                if (!TextUtils.isEmpty(handlerDefinition.syncOverwrittenMessage)) {
                    commandState?.reason = (handlerDefinition.syncOverwrittenMessage)
                }
            } else {
                // Any other failure keeps the consent and updates its sync status to "1" instead
                // of deleting it.
                val current = bodies?.get(index)
                if (current != null) dao?.updateConsentSyncStatus(
                    current.patientConsentId,
                    "1",
                    true
                )
            }
            // Both branches clear success and advance index last, so the wait in isFinished ends
            // only after the store is updated.
            success = false
            index += 1
        }

        override val url: String
            get() = urlOrNull() ?: ""

        private fun urlOrNull(): String? {
            val url = handlerDefinition.url ?: return null
            // The url template is filled in with the current body's patient id.
            return String.format(url, currentBody?.patientId)
        }

        override val method: HttpMethod
            get() = methodOrNull() ?: HttpMethod.GET

        private fun methodOrNull(): HttpMethod? {
            // Falls back to POST when the task sets no method.
            return handlerDefinition.httpMethod?:HttpMethod.POST
        }

        override val responseType: ResponseType
            get() = responseTypeOrNull() ?: ResponseType.JsonObject

        private fun responseTypeOrNull(): ResponseType? {
            return handlerDefinition.responseType ?: ResponseType.JsonObject
        }

        override val body: Any?
            get() {
            return currentBody
        }

        override val timeout: Int
            get() {
            val application =
                EMISMobileApplication.getInstance()
            // Uses the consent timeout resource, or SyncTimeouts when the application instance is
            // null.
            return application?.getResources()?.getInteger(SyncIntegers.syncPostConsentTimeout)
                ?: SyncTimeouts.getSyncTimeout()
        }

        override val retryLimit: Int
            get() {
            return handlerDefinition.retryCount
        }

        override val isCacheable: Boolean
            get() {
            return false
        }

        override fun onRetryAttempt(attempt: Int) {
            val application =
                EMISMobileApplication.getInstance()
            // Logs each retry with the prefix resource and the attempt number, e.g. attempt 2
            // gives the prefix, a space and 2.
            AnalyticsHelper.trackSyncContentSelected(
                "Sync",
                "PostConsentSync",
                ((application?.getString(SyncMessages.postConsentPrefixMessage)) + " " + attempt)
            )
        }
    }
