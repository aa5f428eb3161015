/*
 * Gives sync handlers a shared way to report their lifecycle to a CommandListener, and helpers
 * that read error bodies returned by the server. Subclasses call start or startWithTag, which
 * create one CommandResponse on first use and reuse it afterwards, then call finish, which marks
 * that same response completed. notifyListener forwards only the START and COMPLETED states.
 * reportError and the companion helpers decode a VolleyError's response body as JSON and take its
 * first issue. reportError sends the result to analytics, while the helpers return it as a message
 * string.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.ErrorResponse
import com.beltalia.emismobile.entities.usersession.Details
import com.beltalia.emismobile.entities.usersession.UserSessionErrorData
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.google.android.gms.analytics.StandardExceptionParser
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets

open class BaseSyncHandler : ListenerAware {

    /**
     * Set through setListener; while it is null, notifyListener sends nothing.
     */
    protected var commandListener: CommandListener? = null
    /**
     * Shared by start, startWithTag and finish. It is created by the first start call and then
     * kept, so code and warnings left from an earlier run remain until they are overwritten.
     */
    protected var commandState: CommandResponse? = null
    private val pendingId = -1
    /**
     * Set by reportError to the first issue's diagnostics, or to an empty string when none could
     * be read.
     */
    private var messageGuid: String? = null


    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    protected fun start(syncTask: SyncTask?) {

        if (commandState == null) {
            commandState = CommandResponse()
        }
        // The request id is the name of the HandlerType constant, or null when the task or its
        // type is null.
        commandState?.requestId = syncTask?.handlerType?.name
        // Code is overwritten only when the task carries a sync message; otherwise the value from
        // a previous run remains.
        syncTask?.syncMessage?.let {
            commandState?.code = it
        }
        commandState?.status = SyncStatus.START
        notifyListener()
    }

    /**
     * Works like start but uses an id chosen by the caller, and leaves code untouched.
     */
    protected fun startWithTag(tag: String) {

        if (commandState == null) {
            commandState = CommandResponse()
        }
        commandState?.requestId = tag
        commandState?.status = SyncStatus.START
        notifyListener()
    }

    /**
     * Does nothing until a listener is set and start or startWithTag has created the state.
     * INPROGRESS and any other status are dropped.
     */
    fun notifyListener() {

        if (commandListener != null && commandState != null) {

            when (commandState!!.status) {
                SyncStatus.START -> {
                    commandListener!!.onCommandStarted(commandState!!)
                }
                SyncStatus.INPROGRESS -> {
                    // progress is not reported to the listener
                }
                SyncStatus.COMPLETED -> {
                    commandListener!!.onCommandCompleted(commandState!!)
                }
                else -> {
                }
            }
        }
    }

    /**
     * success is set to true whatever retryable is. If start was never called, the state is null,
     * so every assignment is skipped and notifyListener makes no listener call.
     */
    protected fun finish(retryable: Boolean, syncTask: SyncTask?) {
        commandState?.status = SyncStatus.COMPLETED
        commandState?.success = true
        commandState?.retryable = retryable
        // Warnings are built only when finish is not retryable and has a task. Each entry of
        // handlersToSkipOnFailure must be non-null and named after a HandlerType constant, or !!
        // and valueOf throw. Constants without a handlerMessage add nothing. A retryable finish
        // leaves any earlier warnings in place.
        if (!retryable && syncTask !=null) {
            syncTask.handlersToSkipOnFailure?.let { handlersToSkipOnFailure ->
                val warningsList = ArrayList<String>()
                for (handlerToSkipOnFailure in handlersToSkipOnFailure) {
                    val handlerType = HandlerType.valueOf(handlerToSkipOnFailure!!.name)
                    handlerType.handlerMessage?.let {
                        warningsList.add(it)
                    }
                }
                commandState?.warnings = warningsList
            }
        }
        notifyListener()
    }


    /**
     * Reads the first issue of the error body through onRetryError. When a label is given, it logs
     * the label with the message guid to analytics; when error is present, it also records the
     * exception.
     */
    protected fun reportError(category: String, action: String, label: String?, error: VolleyError?) {

        val errorDetails = onRetryError(error)
        messageGuid = errorDetails?.diagnostics ?: ""

        label?.let {

            // For example, label "Upload failed" with diagnostics "abc" gives "Upload failed
            // (MessageGuid - abc)", which is both tracked as a message and logged as a
            // SELECT_CONTENT event.
            var errorDetailsStr = it
            if (messageGuid != null)
                errorDetailsStr = "$it (MessageGuid - $messageGuid)"

            AnalyticsHelper.trackMessage(errorDetailsStr, false, messageGuid)
            val bundle = AnalyticsHelper.buildContentBundle(category, action, errorDetailsStr)
            AnalyticsHelper.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        }


        // StandardExceptionParser describes the exception using the current thread name, and the
        // description is tracked with the same guid. The exception is then passed to crashlytics,
        // a step that is skipped when crashlytics is null.
        if (error != null) {
            messageGuid?.let {
                val context = EMISMobileApplication.getInstance()?.appContext
                val exceptionParser = StandardExceptionParser(context, null)
                val description = exceptionParser.getDescription(Thread.currentThread().name, error)
                AnalyticsHelper.trackMessage(description, false, messageGuid)
                AnalyticsHelper.crashlytics?.recordException(error.fillInStackTrace())
            }
        }


    }

    companion object {

        @JvmStatic
        fun extractErrorMessage(volleyError: VolleyError?): String {
            var errorDetailsStr = ""

            val networkResponse = volleyError?.networkResponse

            if (networkResponse != null && networkResponse.data != null) {

                try {

                    val rawResponse = String(networkResponse.data, StandardCharsets.UTF_8)

                    val errorType = object : TypeToken<ErrorResponse>() {

                    }.getType()

                    val errorResponse: ErrorResponse = JsonUtils.fromJson(rawResponse, errorType)

                    if (errorResponse.issue?.isNotEmpty() == true) {

                        val issue: ErrorResponse.Issues? = errorResponse.issue?.get(0)


                        issue?.let { issue ->

                            issue.details?.let { details ->
                                try {
                                    val errorDetailsType = object : TypeToken<ErrorResponse.ErrorDetails>() {

                                    }.getType()

                                    val errordetails: ErrorResponse.ErrorDetails = JsonUtils.fromJson<ErrorResponse.ErrorDetails>(details.text, errorDetailsType)
                                    errorDetailsStr = errordetails.errorMessage ?: ""

                                } catch (e: JsonSyntaxException) {

                                    errorDetailsStr = details.text ?: ""

                                }

                            }
                        }


                    }

                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)
                }

            }

            return errorDetailsStr
        }

        fun extractSessionErrorMessage(volleyError: VolleyError?): String {
            var errorDetailsStr = ""

            val networkResponse = volleyError?.networkResponse

            if (networkResponse != null && networkResponse.data != null) {

                try {

                    val rawResponse = String(networkResponse.data, StandardCharsets.UTF_8)

                    val errorType = object : TypeToken<UserSessionErrorData>() {

                    }.getType()

                    val errorData = JsonUtils.fromJson(rawResponse, errorType) as UserSessionErrorData?
                    val error = errorData?.issue
                    if (errorData != null && error != null && error.size > 0) {

                        val details = error[0].details

                        details?.let {

                            try {
                                val errorDetailsType = object : TypeToken<Details>() {
                                }.type

                                val dataerrordetails = JsonUtils.fromJson(details.message, errorDetailsType) as Details

                                errorDetailsStr = dataerrordetails.message ?: ""

                            } catch (e: JsonSyntaxException) {
                                errorDetailsStr = details.message ?: ""
                            }

                        }


                    }

                    return errorDetailsStr

                } catch (e: Exception) {

                    AnalyticsHelper.logException(e)
                }

            }

            return errorDetailsStr
        }



        /**
         * Parses the body as ErrorResponse and returns its first issue. It returns null when there
         * is no response, no body or no issue, or when parsing fails, in which case the failure is
         * logged.
         */
        private fun onRetryError(volleyError: VolleyError?): ErrorResponse.Issues? {

            val networkResponse = volleyError?.networkResponse
            var issue: ErrorResponse.Issues? = null

            if (networkResponse != null && networkResponse.data != null) {

                try {
                    val rawResponse = String(networkResponse.data, StandardCharsets.UTF_8)

                    val errorType = object : TypeToken<ErrorResponse>() {

                    }.getType()

                    val errorResponse: ErrorResponse = JsonUtils.fromJson(rawResponse, errorType)

                    if (errorResponse.issue?.isNotEmpty() == true) {
                        issue = errorResponse.issue?.get(0)

                    }



                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)

                }

            }


            return issue
        }
    }




}
