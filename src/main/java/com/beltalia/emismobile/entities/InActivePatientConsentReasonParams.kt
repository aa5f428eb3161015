/*
 * Groups patient details, a FragmentManager, a slot and the isActive and showReason flags in one
 * mutable holder. Its parcel form holds only one int: createFromParcel reads that int so the
 * parcel position stays aligned, then returns a new holder whose fields are all null or false.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class InActivePatientConsentReasonParams: Parcelable {

    var patientDetails: PatientDetails? = null
    var fragmentManager: androidx.fragment.app.FragmentManager? = null
    var slot: Slot? = null
    var isActive = false
    var showReason = false

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<InActivePatientConsentReasonParams> = object : Parcelable.Creator<InActivePatientConsentReasonParams> {
            override fun createFromParcel(source: Parcel): InActivePatientConsentReasonParams {
                source.readInt()
                return InActivePatientConsentReasonParams()
            }

            override fun newArray(size: Int): Array<InActivePatientConsentReasonParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
