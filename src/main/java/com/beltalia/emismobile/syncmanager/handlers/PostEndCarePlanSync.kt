/*
 * Uploads locally stored end-of-care-plan records to the EmisWeb service, then deletes or flags
 * each local record depending on the outcome. isFinished drives the run: it loads the pending
 * plans, sends one request per plan with this object as both the request description and the
 * callback, and then polls until onSuccess or onRetryError has counted every plan. The request
 * properties (url, body) read requestParam, which the send loop sets just before each send, while
 * the callbacks read responseParam, which onResponse sets. succeeded and completedCount are shared
 * between the loop and the callbacks.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import java.util.Locale

/**
 * Acts as the sync handler, as the request definition for ServiceClient and as that request's
 * result listener.
 */
class PostEndCarePlanSync(
   private val handlerDefinition: SyncTask
) : BaseSyncHandler(), ResponseRequest<CarePlanBase>, SyncHandler {


   /**
    * Starts true and is only ever set to false, by the catch in isFinished or by onRetryError;
    * isFinished does not reset it.
    */
   private var succeeded = true
   /**
    * Read by the polling loop in isFinished and incremented by the callbacks inside
    * synchronized(this), so the loop sees each increment.
    */
   @Volatile
   private var completedCount = 0
   private var commandResult: CommandSettings? = null
   /**
    * The plan currently being sent; each pass of the send loop overwrites it before calling send.
    */
   private lateinit var requestParam: CarePlanBase
   /**
    * Set only in onResponse; onSuccess or onRetryError running before it is set would throw
    * UninitializedPropertyAccessException.
    */
   private lateinit var responseParam: CarePlanBase
   private lateinit var endCarePlanPostBodies: ArrayList<CarePlanBase>
   private lateinit var careRecordSyncDataAccess: ClinicalRecordStore

   override fun isFinished(): Boolean {

      // When either feature flag is off, nothing is started and the current value of succeeded is
      // returned.
      if (UserFeatureFlags.isCarePlanSyncAllowed()) {

         if (UserFeatureFlags.isSyncVersionSupported()) {

            completedCount = 0
            // A null or zero timeoutSeconds becomes -1, and any other value passes through, so 30
            // stays 30.
            val timeout = if (commandResult?.timeoutSeconds == null || commandResult?.timeoutSeconds == 0)
               -1 else commandResult?.timeoutSeconds ?: -1

            super.start(handlerDefinition)

            commandState?.description = HandlerType.PostEndCarePlanHandler.handlerMessage
            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            endCarePlanPostBodies = careRecordSyncDataAccess.getCarePlansForUser(timeout)

            // With an empty list no request is sent, and finish runs with succeeded unchanged.
            if (endCarePlanPostBodies.size > 0) {

               val service = ServiceClient.getInstance(ServiceContext.EmisWeb)

               try {

                  for (carePlan in endCarePlanPostBodies) {

                     requestParam = carePlan

                     // The same object serves as both request and listener, so the url and body
                     // for this send come from the requestParam just assigned.
                     service?.send(this, this)
                  }

                  // Block until every queued request has reported back
                  while (completedCount != endCarePlanPostBodies.size)
                     // Each pass sleeps 100 ms. An InterruptedException from sleep lands in the
                     // catch below.
                     Thread.sleep(100)

               } catch (ex: Exception) {

                  succeeded = false

                  AnalyticsHelper.logException(ex)

                  commandState?.endpoint = handlerDefinition.syncFailureMessage
                  commandState?.error = commandState?.ErrorDetails(null)
               }
            }

            super.finish(succeeded, handlerDefinition)
         }
      }

      return succeeded
   }

   override fun setCommandSettings(commandResult: CommandSettings?) {
      this.commandResult = commandResult
   }

   override fun <T> onSuccess(result: T) {

      // The result is cast to Boolean. A false result leaves the local record in place but still
      // counts as a completion.
      val resultValue = result as Boolean

      if (resultValue) {

         // The local record is deleted only when both guid and patientId are non-null.
         responseParam.guid?.let {
            responseParam.patientId?.let { patientId ->
               careRecordSyncDataAccess.deleteLocalEndCarePlan(it,
                  patientId
               )
            }
         }
      }

      synchronized(this) { completedCount++ }
   }

   override fun onRetryAttempt(count: Int) {

      AnalyticsHelper.trackSyncContentSelected(
         "Sync",
         "PostEndCarePlanSync",
         AppUtils.getStringResource(SyncResources.SyncMessages.retryAttemptMessage) + " $count"
      )
   }

   override fun onRetryError(error: VolleyError?) {

      // The error is recorded against the last response object that onResponse received.
      var errorDescription = responseParam

      reportError(
         "Sync",
         "PostEndCarePlanSync",
         AppUtils.getStringResource(SyncResources.SyncMessages.syncErrorMessage) + error?.message,
         error
      )

      commandState?.endpoint = handlerDefinition.syncFailureMessage
      val errorDetails = commandState?.ErrorDetails(error)
      commandState?.error = errorDetails
      errorDescription.slotId?.let { commandState?.httpStatus = it }
      val updatedDescription: String

      // Only HTTP 400 responses get the server's own message, and only while the sync-version flag
      // is on. Every other error uses buildErrorText.
      if (UserFeatureFlags.isSyncVersionSupported() && error?.networkResponse?.statusCode == 400) {

         var ErrorInUse = extractErrorMessage(error) ?: ""
         // Matching is case-insensitive on the server text, so a keyword resource written in lower
         // case matches the message in any case.
         val lower = ErrorInUse.lowercase(Locale.getDefault())
         // Known server errors are replaced by a friendlier message
         if (!TextUtils.isEmpty(ErrorInUse) && lower.contains(
                  AppUtils.getStringResource(
                     SyncResources.SyncMessages.firstErrorKeyword
                  )
               )
         ) {

            ErrorInUse = AppUtils.getStringResource(SyncResources.SyncMessages.firstErrorReplacement)

         } else if (!TextUtils.isEmpty(ErrorInUse) && lower.contains(
               AppUtils.getStringResource(
                  SyncResources.SyncMessages.secondErrorKeyword
               )
            )
         ) {

            ErrorInUse = AppUtils.getStringResource(SyncResources.SyncMessages.secondErrorReplacement)
         }

         // An empty server message falls back to the built text for the screen state, but
         // updatedDescription keeps the empty string.
         commandState?.source = if (!TextUtils.isEmpty(ErrorInUse)) ErrorInUse else buildErrorText(
            errorDetails
         )

         updatedDescription = ErrorInUse

      } else {

         updatedDescription = buildErrorText(errorDetails)
      }

      // The failure text and the flag "1" are stored on the local record only when both guid and
      // patientId are present.
      errorDescription.guid?.let {
         errorDescription.patientId?.let { patientId ->
            careRecordSyncDataAccess.updateEndCarePlanError(
               it, patientId,
               updatedDescription, "1"
            )
         }
      }

      errorDescription.slotId?.let { SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(it) }

      succeeded = false
      synchronized(this) { completedCount++ }
   }

   override fun onResponse(response: Any?) {

      // The response must be a CarePlanBase, otherwise the cast throws ClassCastException.
      responseParam = response as CarePlanBase
   }

   override val url: String
       get() = urlOrNull() ?: ""

   /**
    * The handler's url template is formatted with patientGuid first and guid second. With no
    * template, url becomes an empty string.
    */
   private fun urlOrNull(): String? {

      return handlerDefinition.url?.format(
         requestParam.patientGuid,
         requestParam.guid
      )
   }

   override val method: HttpMethod
       get() = methodOrNull() ?: HttpMethod.GET

   /**
    * Falls back to POST when the handler definition gives no method.
    */
   private fun methodOrNull(): HttpMethod? {

      return handlerDefinition.httpMethod ?: HttpMethod.POST
   }

   override val responseType: ResponseType
       get() = responseTypeOrNull() ?: ResponseType.JsonObject

   private fun responseTypeOrNull(): ResponseType? {

      return handlerDefinition.responseType ?: ResponseType.JsonObject
   }

   /**
    * A null sync timeout becomes 0.
    */
   override val timeout: Int
       get() = timeoutOrNull() ?: 0

   private fun timeoutOrNull(): Int? {

      return SyncTimeouts.getSyncTimeout()
   }

   override val retryLimit: Int
       get() = retryLimitOrNull() ?: 0

   private fun retryLimitOrNull(): Int? {

      return handlerDefinition.retryCount
   }

   override val body: CarePlanBase?
       get() {

      return requestParam
   }

   override val isCacheable: Boolean
       get() {
      return false
   }

   override fun setListener(listener: CommandListener?) {

      this.commandListener = listener
   }

   /**
    * Both message and description must be non-empty: message "Bad Request" with description
    * "Invalid" gives "Bad Request. Invalid", and a missing description gives "".
    */
   private fun buildErrorText(error: CommandResponse.ErrorDetails?): String {

      if (error != null) {

         var message = ""

         if (!TextUtils.isEmpty(error.message)) {

            val Errormessage = error.message

            if (!TextUtils.isEmpty(error.description)) {

               message = "${Errormessage}. ${error.description}"
            }
         }

         return message
      }

      return ""
   }
}
