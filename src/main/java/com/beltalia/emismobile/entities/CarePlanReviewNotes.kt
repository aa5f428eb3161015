/*
 * Holds one care-plan review note read from JSON by Gson and lets it travel between Android
 * components as a Parcel. writeToParcel and CREATOR.createFromParcel must handle the same seven
 * fields in the same order, because a Parcel carries no field names. Each nullable number is
 * preceded by an int flag, 0 for null and 1 for present, while strings are written directly since
 * writeString and readString carry null themselves.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanReviewNotes(
    @SerializedName("reviewNoteId")
    @JvmField var reviewNoteId:Int? =null,

    @SerializedName("reviewNoteDate")
    @JvmField var reviewNoteDate:String? =null,

    @SerializedName("reviewNote")
    @JvmField var reviewNote:String? =null,

    @SerializedName("reviewNoteAddedByUserInRoleId")
    @JvmField var reviewNoteAddedByUserInRoleId:Long? =null,

    @SerializedName("reviewNoteAddedByUserDisplayName")
    @JvmField var reviewNoteAddedByUserDisplayName:String? =null,

    @SerializedName("reviewNoteOrganisationId")
    @JvmField var reviewNoteOrganisationId:Long? =null,

    @SerializedName("reviewNoteOrganisationDisplayName")
    @JvmField var reviewNoteOrganisationDisplayName:String? =null

):Parcelable
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Example: an id of 42 writes 1 then 42, and a null id writes only 0, so the reader must
        // skip the value read whenever the flag is 0.
        if(reviewNoteId==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The !! is needed because a mutable var cannot be smart-cast after the null check.
            parcel.writeInt(reviewNoteId!!)
        }

        parcel.writeString(reviewNoteDate)
        parcel.writeString(reviewNote)

        if(reviewNoteAddedByUserInRoleId==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(reviewNoteAddedByUserInRoleId!!)
        }

        parcel.writeString(reviewNoteAddedByUserDisplayName)

        if(reviewNoteOrganisationId==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeLong(reviewNoteOrganisationId!!)
        }

        parcel.writeString(reviewNoteOrganisationDisplayName)
    }

    // Zero means the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CarePlanReviewNotes> {
        override fun createFromParcel(parcel: Parcel): CarePlanReviewNotes {
            // Arguments follow the constructor order, which matches the write order, so each flag
            // is read just before its optional value.
            return CarePlanReviewNotes(
                if(parcel.readInt()==0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt()==0) null else parcel.readLong(),
                parcel.readString(),
                if(parcel.readInt()==0) null else parcel.readLong(),
                parcel.readString()
            )
        }

        /**
         * Used by the framework when unparcelling arrays, and all slots start null.
         */
        override fun newArray(size: Int): Array<CarePlanReviewNotes?> {
            return arrayOfNulls(size)
        }
    }
}
