/*
 * Carries the outcome of one command or sync request, handed to a CommandListener, and can cross
 * process or component boundaries as a Parcelable. writeToParcel writes the scalar and list fields
 * in a fixed order, and the Parcel constructor reads them back in that same order. status and
 * error are not written, so after a round trip they return to PENDING and null. ErrorDetails turns
 * a VolleyError into a numeric code and looks up that code's description and message through
 * ErrorType.
 */
package com.beltalia.emismobile.framework.commandcentre.response

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.util.ErrorType
import com.beltalia.emismobile.framework.util.SyncStatus

class CommandResponse() : Parcelable {
    var requestId: String? = null
    /**
     * This field is not parcelled and comes back as PENDING after unparcelling.
     */
    var status = SyncStatus.PENDING
    var success: Boolean = false
    var retryable: Boolean = false
    var message: String? = null
    var details: String? = null
    var error: ErrorDetails? = null
    var description: String? = null
    var endpoint: String? = null
    var reason: String? = null
    var code: String? = null
    var source: String? = null
    var warnings: List<String>? = null
    var errors: List<String>? = null
    var httpStatus: Int = 0

    /** The sync handler that produced this response; its tracking id is the handler's name. */
    val handlerName: String?
        get() = requestId

    val isSuccess: Boolean
        get() = success


    /**
     * The reads must mirror writeToParcel field for field; a field added or moved in one place
     * must be changed in the other.
     */
    protected constructor(parcel: Parcel) : this() {
        requestId = parcel.readString()
        success = parcel.readByte() != 0.toByte()
        retryable = parcel.readByte() != 0.toByte()
        message = parcel.readString()
        description = parcel.readString()
        endpoint = parcel.readString()
        code = parcel.readString()
        source = parcel.readString()
        reason = parcel.readString()
        warnings = parcel.createStringArrayList()
        errors = parcel.createStringArrayList()
        httpStatus = parcel.readInt()
        details = parcel.readString()
    }

    /**
     * An inner class, so each instance holds a reference to its enclosing CommandResponse.
     */
    inner class ErrorDetails(private val volleyError: VolleyError?) {
        val description: String
        /**
         * Recomputed on every read. A TimeoutError gives 408. A no-connection error gives 2 when
         * it has a cause whose message contains the offline text, otherwise 1. Any other error
         * with a network response gives its HTTP status. Everything else, including a null error,
         * gives -1. For example, a no-connection error whose cause says "...offline..." gives 2.
         */
        val errorCode: Int
            get() {
                volleyError?.let {
                    if (it is TimeoutError) {
                        return 408
                    } else if (isNoConnection()) {
                        return if (volleyError.cause != null && hasOfflineCause()) {
                            2
                        } else {
                            1
                        }
                    } else if (it.networkResponse != null) {
                        return it.networkResponse.statusCode
                    }
                }
                return -1
            }
        val message: String

        // True when the cause's message contains the configured offline error text.
        private fun hasOfflineCause(): Boolean {
            // A cause without a message, or with an empty one, never counts as offline.
            val errorMessage: String? = volleyError?.cause?.message
            if (!TextUtils.isEmpty(errorMessage)) {
                if (errorMessage?.contains(EMISMobileApplication.getInstance()?.resources?.getString(ResourceIds.CommonStrings.offline_cause).toString()) == true) {
                    return true
                }
            }
            return false
        }

        private fun isNoConnection(): Boolean {
            return volleyError is NoConnectionError || volleyError is NoConnectionError
        }

        /**
         * Both texts are fixed here from the code at construction time; later reads of description
         * and message do not recompute them.
         */
        init {
            description = ErrorType.fromErrorCode(errorCode).errorDescription
            message = ErrorType.fromErrorCode(errorCode).errorMessage
        }
    }

    /**
     * flags is ignored; the field order here defines the parcel layout.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestId)
        dest.writeByte(if (success) 1 else 0)
        dest.writeByte(if (retryable) 1 else 0)
        dest.writeString(message)
        dest.writeString(description)
        dest.writeString(endpoint)
        dest.writeString(code)
        dest.writeString(source)
        dest.writeString(reason)
        dest.writeStringList(warnings)
        dest.writeStringList(errors)
        dest.writeInt(httpStatus)
        dest.writeString(details)
    }

    /**
     * 0 means the parcel contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class CommandResponseCreator : Parcelable.Creator<CommandResponse> {
        override fun createFromParcel(parcel: Parcel): CommandResponse {
            return CommandResponse(parcel)
        }

        override fun newArray(size: Int): Array<CommandResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is how Android finds the Parcelable
         * creator.
         */
        @JvmField
        val CREATOR = CommandResponseCreator()
    }
}
