/*
 * Wraps a list of appointment entries with the time the list was retrieved. Reading entries first
 * stamps that time onto every entry, so each entry's own equality check sees it.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AppointmentsList {
    @SerializedName("retrievalTime")
    private var retrievalTime: String? = null

    @get: JvmName("getEntries")
    @SerializedName("entries")
    val entries: List<AppointmentsListEntry>? = null
        get() {
            // Each entry carries the retrieval time of the list it came from
            field?.let {
                it.forEach {
                    it.retrievalTime = retrievalTime
                }
            }
            return field
        }

    /**
     * Equal only when both the entry lists and the retrieval times match; reading this.entries
     * here also stamps both lists.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppointmentsList) {
            if (this.entries != other.entries) {
                return false
            }
            if (this.retrievalTime != other.retrievalTime) {
                return false
            }
            return true
        }
        return false
    }
}
