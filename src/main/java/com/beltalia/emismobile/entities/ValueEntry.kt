/*
 * Models one coded value row read by Gson: a set of nullable strings, an abnormal flag, a raw JSON
 * history array and an optional list of nested child entries. Equality is judged field by field
 * over the displayed data, and history, children, notes and sortKey stay out of it. To cross a
 * Parcel the entry is turned into one JSON string by Gson and rebuilt from that string. Every
 * field Gson sees travels, children included, and the write and read sides share only that string.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

import com.google.gson.annotations.SerializedName

class ValueEntry : Parcelable, SharedOrgListener {
    @JvmField
    @SerializedName("associatedText")
    var associatedText: String? = null

    @JvmField
    @SerializedName("organisationId")
    var organisationId: String? = null

    @JvmField
    @SerializedName("value")
    var value: String? = null

    @JvmField
    @SerializedName("term")
    var term: String? = null

    @JvmField
    @SerializedName("code")
    var code: String? = null

    @JvmField
    @SerializedName("units")
    var units: String? = null

    @JvmField
    @SerializedName("date")
    var date: String? = null

    @JvmField
    @SerializedName("range")
    var range: String? = null

    @JvmField
    @SerializedName("abnormal")
    var abnormal = false
    /**
     * Read-only view of abnormal with no backing field, so Gson neither writes nor reads it and
     * abnormal alone carries the flag through JSON.
     */
    val isAbnormal: Boolean get() = abnormal

    /**
     * Kept as an untyped Gson JsonArray, so its elements are whatever JSON arrived, and equals
     * never looks at them.
     */
    @JvmField
    @SerializedName("history")
    var history: com.google.gson.JsonArray? = null

    @JvmField
    @SerializedName("snomedConceptId")
    var snomedConceptId: String? = null

    @JvmField
    var children: MutableList<ValueEntry>? = null
    /**
     * Returns organisationId unchanged for SharedOrgListener.
     */
    override val organisationIdVal: String? get() {
        return organisationId
    }

    @JvmField
    var notes: String? = null

    @JvmField
    var sortKey = 0

    @JvmField
    var priority = 0
    /**
     * Compares associatedText, organisation, value, code, date, abnormal, priority, term, units
     * and range exactly, with null matching only null; history, children, notes and sortKey are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ValueEntry) {
            if (associatedText != other.associatedText) {
                return false
            }
            if (organisationIdVal != other.organisationIdVal) {
                return false
            }
            if (value != other.value) {
                return false
            }
            if (code != other.code) {
                return false
            }
            if (date != other.date) {
                return false
            }
            if (abnormal != other.abnormal) {
                return false
            }
            if (priority != other.priority) {
                return false
            }
            if (term != other.term) {
                return false
            }
            if (units != other.units) {
                return false
            }
            if (range != other.range) {
                return false
            }
            // snomedConceptId counts only when both sides have one: "123" against null is equal,
            // but "123" against "456" is not.
            if (snomedConceptId != null && other.snomedConceptId != null && snomedConceptId != other.snomedConceptId) {
                return false
            }
            return true
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The whole entry crosses the parcel as its Gson JSON, so a restored screen keeps it.
        out.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValueEntry?> = object : Parcelable.Creator<ValueEntry?> {
            // Gson returns null for a null string, so a missing string comes back as a null entry,
            // which the nullable creator type allows.
            override fun createFromParcel(parcel: Parcel): ValueEntry? {
                return Gson().fromJson(parcel.readString(), ValueEntry::class.java)
            }

            override fun newArray(size: Int): Array<ValueEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
