/*
 * Holds one health status reading that Gson fills from JSON keys such as date, term, value and
 * isAbnormal, and exposes its organisation id through SharedOrgListener. Equality compares the
 * reading's content fields. The Parcelable pair moves only a single int marker: createFromParcel
 * reads that int so the parcel position stays aligned, then returns a new instance whose fields
 * all have their defaults.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class  HealthStatus : Parcelable, SharedOrgListener {
    override val organisationIdVal: String? get() {
        return organisationId
    }

    var recordId: Int = 0
    var version: Int = 0
    @SerializedName("date") var date: String? = null
    @SerializedName("term") var term: String? = null
    @SerializedName("value") var value: String? = null
    @SerializedName("organisationId") var organisationId: String? = null
    @SerializedName("history") var history: com.google.gson.JsonArray? = null
    @SerializedName("isAbnormal") var abnormal: Boolean = false
    var items:List<HealthStatus>? = null
    var label: String? = null

    /**
     * Private and read only by equals, so two readings with the same visible fields still differ
     * when their text differs.
     */
    @SerializedName("text") private var text: String? = null

    /**
     * Compares term, version, value, organisation id, date, abnormal flag and text; recordId,
     * history, items and label play no part, so two readings with different record ids can be
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other is HealthStatus) {
            if (this.term != other.term) return false
            if (this.version != other.version) return false
            if(this.value != other.value) return false
            if(organisationIdVal != other.organisationIdVal) return false
            if(this.date != other.date) return false
            if(this.abnormal != other.abnormal) return false
            if(this.text != other.text) return false

            return true
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HealthStatus> = object : Parcelable.Creator<HealthStatus> {
            override fun createFromParcel(source: Parcel): HealthStatus {
                source.readInt()
                return HealthStatus()
            }

            override fun newArray(size: Int): Array<HealthStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
