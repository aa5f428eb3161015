/*
 * Holds one sync step as a Gson-mapped object: the handler to run, its URL, HTTP method and
 * response type, handlers to skip on failure, and its progress and error messages.
 */
package com.beltalia.emismobile.syncmanager.entities

import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.google.gson.annotations.SerializedName

class SyncTask {

    @SerializedName("handlerType")
    var handlerType: HandlerType? = null
    @SerializedName("url")
    var url: String? = null
    @SerializedName("responseType")
    var responseType: ResponseType? = null
    @SerializedName("httpMethod")
    var httpMethod: HttpMethod? = null
    @SerializedName("handlersToSkipOnFailure")
    var handlersToSkipOnFailure: List<HandlerType>? = null
    @SerializedName("syncMessage")
    var syncMessage: String? = null
    /**
     * The JSON key here is capitalised, unlike the other keys.
     */
    @SerializedName("SyncErrorMessage")
    var syncErrorMessage: String? = null
    @SerializedName("retryCount")
    var retryCount: Int = 0
    @SerializedName("syncFailureMessage")
    var syncFailureMessage: String? = null
    @SerializedName("syncOverwrittenMessage")
    var syncOverwrittenMessage: String? = null
    @SerializedName("syncType")
    var syncType: String? = null
}
