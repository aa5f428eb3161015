/*
 * Contract for a request that posts a PatientDownloadPostBody, adding a request id, an error hook
 * with code, method name and Volley error, and a generic check on items.
 */
package com.beltalia.emismobile.framework.serviceaccess.request

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.PatientDownloadPostBody
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback

internal interface PatientDownloadRequest : RequestCallback, ServiceRequest<PatientDownloadPostBody> {

    val requestId: Int

    fun onError(errorCode: Int, method: String?, volleyError: VolleyError?)

    fun <T : Any> canHandle(item: T): Boolean
}
