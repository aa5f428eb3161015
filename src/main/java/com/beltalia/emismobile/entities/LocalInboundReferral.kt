package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A row of the LocalInboundReferral table: an inbound referral added or edited on the device and
 * waiting for upload. The picked items (target, service type, clinical term ...) are stored as
 * their JSON. The editor sets drafted and eReferral, the store reads isDrafted and isEReferral:
 * they are the same values.
 */
class LocalInboundReferral : Parcelable {
    var localInboundReferralId: Int = 0
    var referralGuid: String? = null
    var modeType: String = ""
    var sourceType: String? = null
    var slotId: Int = 0
    var patientId: Int = 0
    var userId: Int = 0
    var referralTarget: String = ""
    var serviceType: String = ""
    var assignedService: String = ""
    var referralDate: String? = null
    var referralReceivedDate: String? = null
    var referralMadeDate: String? = null
    var referralReceivedTime: String? = null
    var referralMadeTime: String? = null
    var urgency: String? = null
    var clinicalTerm: String = ""
    var comment: String? = null
    var isCommentAmended: Boolean = false
    var purpose: String? = null
    var referralMode: String? = null
    var referralReasons: String? = null
    var ubrn: String? = null
    var nhsPrivate: String? = null
    var transport: String? = null
    var transportId: Int = 0
    var linkedProblems: String? = null
    var linkedProblemsFreeText: String? = null
    var rttMeasurementType: String = ""
    var initialRTTPeriodCode: String? = null
    var carePathway: String = ""
    var episodeTitle: String = ""
    var earliestClinicalAppropriateDate: String? = null
    var timeOfDay: String? = null
    var preference: String? = null
    var locationId: Int = 0
    var dayToInclude: String? = null
    @set:JvmName("setIsDrafted")
    var isDrafted: Boolean = false
    @set:JvmName("setIsEReferral")
    var isEReferral: Int = 0
    var errorMessage: String? = null

    var drafted: Boolean
        get() = isDrafted
        set(value) { isDrafted = value }

    var eReferral: Int
        get() = isEReferral
        set(value) { isEReferral = value }

    // Handed between the pending list, the offline page and the referral form as its JSON.
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalInboundReferral> = object : Parcelable.Creator<LocalInboundReferral> {
            override fun createFromParcel(source: Parcel): LocalInboundReferral =
                    Gson().fromJson(source.readString(), LocalInboundReferral::class.java)

            override fun newArray(size: Int): Array<LocalInboundReferral?> = arrayOfNulls(size)
        }
    }
}
