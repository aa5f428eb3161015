/*
 * Bundles patient details, a FragmentManager and eight on/off flags into one Parcelable holder.
 * Every flag starts false and both references start null, so callers set what they need after
 * construction.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentManager

class DemographicDetailsParams : Parcelable {

    var patientDetails: PatientDetails? = null
    var fragmentManager: FragmentManager? = null
    var isSelected: Boolean = false
    var isVisible: Boolean = false
    var isRequired: Boolean = false
    var isReadOnly: Boolean = false
    var isEditable: Boolean = false
    var isCareRecord: Boolean = false
    var isFromSearch: Boolean = false
    var isFromAppointments: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the int 1 is written. No field goes into the parcel, so the flags and references are
     * not carried across.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR:Parcelable.Creator<DemographicDetailsParams> =
            object : Parcelable.Creator<DemographicDetailsParams> {
                override fun createFromParcel(`in`: Parcel): DemographicDetailsParams {
                    // Consuming the int keeps the parcel's read position in step with the write.
                    // The returned object holds only defaults: null references and false flags.
                    `in`.readInt()
                    return DemographicDetailsParams()
                }

                override fun newArray(size: Int): Array<DemographicDetailsParams?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
