/*
 * Joins an AppointmentSession with a list of Slot objects. clone gives a shallow Object.clone
 * copy, so the copy shares the same slots list and session object. equals compares the session
 * first and then the slots by their own equals.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class AppointmentJoinModel() : Parcelable, Cloneable {
    var slots: ArrayList<Slot>? = null
    var session: AppointmentSession? = null

    public override fun clone(): Any {
        return cloneModel()
    }

    /**
     * The catch cannot fire because the class implements Cloneable; it only turns the checked
     * exception into an unchecked one.
     */
    private fun cloneModel(): AppointmentJoinModel {
        try {
            return super.clone() as AppointmentJoinModel
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }

    }

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is AppointmentJoinModel) {
            val o = other
            // Sessions are compared null-safely, then slots decide.
            // Equality is symmetric when one side's session is null.
            if (session != o.session) {
                false
            } else slots == o.slots
        } else false
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppointmentJoinModel> = object : Parcelable.Creator<AppointmentJoinModel> {
            override fun createFromParcel(parcel: Parcel): AppointmentJoinModel {
                val appt = AppointmentJoinModel()
                parcel.readInt()
                return appt
            }

            override fun newArray(size: Int): Array<AppointmentJoinModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
