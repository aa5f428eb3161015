/*
 * Holds a patient's inbound and outbound referral lists filled by Gson, and tags every entry with
 * its direction each time a list is read.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class Referral {

    @SerializedName("inbound")
    var inbound: List<ReferralEntry>? = null
        get() {
            // Each read rewrites type on every entry to "inbound"; Gson sets the backing field
            // directly, so the private setter does not block parsing.
            field?.let {
                for (entry in it) {
                    entry.type = ReferralType.INBOUND.value
                }
            }
            return field
        }
        private set


    @SerializedName("outbound")
    var outbound: List<ReferralEntry>? = null
        get() {
            field?.let {
                for (entry in it) {
                    entry.type = ReferralType.OUTBOUND.value
                }
            }
            return field
        }
        private set

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other !is Referral)
            return false
        // Both inbound and outbound lists are compared.
        if (inbound != other.inbound)
            return false
        if (outbound != other.outbound)
            return false
        return true
    }
}
