/*
 * Carries an integer type value, an optional array of TriggerEvent, a nullable enabled flag and a
 * slot id. It is a plain mutable holder whose fields are filled after the no-argument constructor,
 * and it implements Parcelable.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class WarningInputParam : Parcelable {
    @JvmField
    var typeValue = 0

    @JvmField
    var triggerEvents: Array<TriggerEvent>? = null

    /**
     * As a nullable Boolean it has a third state, null, apart from true and false.
     */
    @JvmField
    var enabled: Boolean? = null

    var slotId: Int = 0

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WarningInputParam?> = object : Parcelable.Creator<WarningInputParam?> {
            override fun createFromParcel(parcel: Parcel): WarningInputParam? {
                parcel.readInt()
                return WarningInputParam()
            }

            override fun newArray(size: Int): Array<WarningInputParam?> {
                return arrayOfNulls(size)
            }
        }
    }
}
