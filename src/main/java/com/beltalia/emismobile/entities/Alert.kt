/*
 * Gson model of an alert with a priority, summary and detailed messages, and an organisation id.
 * severity has no SerializedName, so Gson matches it by its field name. The organisation id is
 * private and reachable only read-only through organisationIdVal from SharedOrgListener.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Alert() : Parcelable, SharedOrgListener {

    @SerializedName("priority")
    var priority: String? = null

    /**
     * Stays 0 when the JSON has no severity key.
     */
    var severity = 0

    @SerializedName("summaryMessage")
    var summaryMessage: String? = null

    @SerializedName("detailedMessage")
    var detailedMessage: String? = null

    @SerializedName("organisationId")
    private var organisationId: String? = null
    override val organisationIdVal: String?
        get() = organisationId
    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Alert> = object : Parcelable.Creator<Alert> {
            override fun createFromParcel(parcel: Parcel): Alert {
                val alert = Alert()
                parcel.readInt()
                return alert
            }

            override fun newArray(size: Int): Array<Alert?> {
                return arrayOfNulls(size)
            }
        }
    }
}
