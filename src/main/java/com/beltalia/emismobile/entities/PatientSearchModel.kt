/*
 * Pairs an optional PatientDetails with a loadMore flag and passes both between Android components
 * as a Parcelable.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

data class PatientSearchModel(
        private val patientDetails: PatientDetails?,
        private val loadMore: Boolean) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes a presence flag, then the details when present, then loadMore as 1 or 0; CREATOR
     * reads in the same order. For example, with null details and loadMore true, the parcel holds
     * 0 and then 1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (patientDetails == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            patientDetails.writeToParcel(dest, flags)
        }
        dest.writeInt(if (loadMore) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PatientSearchModel> {
            override fun createFromParcel(source: Parcel) = PatientSearchModel(
                    if (source.readInt() == 0) null else PatientDetails.CREATOR.createFromParcel(source),
                    source.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<PatientSearchModel>(size)
        }
    }

}
