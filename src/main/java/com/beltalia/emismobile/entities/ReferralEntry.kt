/*
 * Holds one referral row; annotated fields use explicit JSON keys and unannotated ones fall back
 * to Gson's default of the field name. It implements SharedOrgListener by routing
 * organisationIdVal to the field stored under "organisationId". Equality covers the referral's
 * content fields, and parcelling carries only a marker int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.google.gson.annotations.SerializedName

class ReferralEntry : Parcelable, SharedOrgListener {

    @SerializedName("date")
    var date: String? = null
    @SerializedName("from")
    var from: String? = null
    @SerializedName("to")
    var to: String? = null
    @SerializedName("urgency")
    var urgency: String? = null
    @SerializedName("term")
    var term: String? = null
    @SerializedName("status")
    var status: String?= null

    /**
     * Referral's getters overwrite this with "inbound" or "outbound" each time their lists are
     * read.
     */
    var type: String? = null


    var referralId:Int = 0
    var patientId:Int = 0
    var patientGuid:String? = null
    var referralComment:String? = null
    @SerializedName("referralObservationId")
    var referralObservationId:Int = 0

    var sharedOrgName: String? = null

    @SerializedName("organisationId")
    var referralOrganisationId: String? = null

    /**
     * Reads and writes go straight to referralOrganisationId, so a change made through
     * SharedOrgListener alters the value serialised as "organisationId".
     */
    override var organisationIdVal: String?
        get() = referralOrganisationId
        set(value) {
            referralOrganisationId = value
        }

    var referralDetail: ReferralDetailItem?=null

    /**
     * Compares twelve fields; referralId, sharedOrgName and referralDetail are left out, so
     * entries that differ only in those count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other !is ReferralEntry)
            return false
        if (this.term != other.term)
            return false
        if (this.organisationIdVal != other.organisationIdVal)
            return false
        if (this.date != other.date)
            return false
        if (from != other.from)
            return false
        if (to != other.to)
            return false
        if (this.patientId != other.patientId)
            return false
        if (this.urgency != other.urgency)
            return false
        if (type != other.type)
            return false
        if (status != other.status)
            return false
        if(referralComment != other.referralComment)
            return false
        if(referralObservationId != other.referralObservationId)
            return false
        if(patientGuid != other.patientGuid)
            return false
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Paired with the single readInt in CREATOR; any field added here needs a matching read
        // there, in the same order.
        out.writeInt(1)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ReferralEntry> = object : Parcelable.Creator<ReferralEntry> {
            override fun createFromParcel(parcel: Parcel): ReferralEntry {
                parcel.readInt() // Only a placeholder value is parcelled; fields are not restored
                return ReferralEntry()
            }

            override fun newArray(size: Int): Array<ReferralEntry?> {
                return arrayOfNulls<ReferralEntry>(size)
            }
        }
    }
}
