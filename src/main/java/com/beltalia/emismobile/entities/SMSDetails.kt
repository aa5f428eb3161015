/*
 * Holds an SMS consent flag and a mobile number read by Gson, plus an index with no
 * @SerializedName, which Gson maps to a key of the same name; equals compares all three.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class SMSDetails {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is SMSDetails) return false
        if (index != other.index) return false
        if (consents != other.consents) return false
        return if (mobileNumber != other.mobileNumber) false else true
    }

    var index = 0
    @SerializedName("consents")
    var consents = false
    @SerializedName("mobileNumber")
    var mobileNumber: String? = null
}
