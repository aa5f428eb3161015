/*
 * Carries a referral's status change between Android components as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and CREATOR reads them back in that same order. Adding,
 * removing or reordering a field means changing both places together, or every later value is read
 * into the wrong property.
 */
package com.beltalia.emismobile.entities.referral.detail

import android.os.Parcel
import android.os.Parcelable

class LocalReferralStatus(
    val referralId: Int,
    val slotId: Int,
    val patientId: Int?,
    val referralGuid: String?,
    val patientGuid: String?,
    val previousStatus: String,
    val currentStatus: String,
    val careEpisodeGuid: String?,
    val episodeDischargeGuid: String?,
    private val dischargeId: Int?,
    private val isDischarged: Boolean,
    val notes: String?
) : Parcelable {

    /**
     * Returns 0 because only ints and strings are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(referralId)
        out.writeInt(slotId)
        // A nullable int is written as a presence flag followed by its value. Null writes only 0,
        // while 42 writes 1 and then 42.
        if (patientId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(patientId)
        }
        out.writeString(referralGuid)
        out.writeString(patientGuid)
        out.writeString(previousStatus)
        out.writeString(currentStatus)
        out.writeString(careEpisodeGuid)
        out.writeString(episodeDischargeGuid)

        if (dischargeId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(dischargeId)
        }
        // The Boolean is stored as 1 or 0, and any nonzero value reads back as true.
        out.writeInt(if (isDischarged) 1 else 0)
        out.writeString(notes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalReferralStatus> =
            object : Parcelable.Creator<LocalReferralStatus> {
                // Arguments are evaluated left to right, so each flag is read before its optional
                // value. If a null string is read, previousStatus or currentStatus throws
                // NullPointerException through the !! operator.
                override fun createFromParcel(parcel: Parcel): LocalReferralStatus {
                    return LocalReferralStatus(
                        referralId = parcel.readInt(),
                        slotId = parcel.readInt(),
                        patientId = if (parcel.readInt() == 0) null else parcel.readInt(),
                        referralGuid = parcel.readString(),
                        patientGuid = parcel.readString(),
                        previousStatus = parcel.readString()!!,
                        currentStatus = parcel.readString()!!,
                        careEpisodeGuid = parcel.readString(),
                        episodeDischargeGuid = parcel.readString(),
                        dischargeId = if (parcel.readInt() == 0) null else parcel.readInt(),
                        isDischarged = parcel.readInt() != 0,
                        notes = parcel.readString()
                    )
                }

                // Returns an array of the requested size with every slot null.
                override fun newArray(size: Int): Array<LocalReferralStatus?> {
                    return arrayOfNulls(size)
                }
            }
    }

}
