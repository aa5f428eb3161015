/*
 * Bundles a slot, title, subtitle, enabled flag and tag as one Parcelable. Parcelling carries only
 * a marker int, so a received copy has every field null.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class ActivityExtras() : Parcelable {
    var slot: Slot? = null
    var title: String? = null
    var subtitle: String? = null
    /**
     * Nullable, so null means unset, which is distinct from false.
     */
    var enabled: Boolean? = null
    var tag: String? = null
    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityExtras> = object : Parcelable.Creator<ActivityExtras> {
            override fun createFromParcel(parcel: Parcel): ActivityExtras {
                val extras = ActivityExtras()
                // Reads back the single int written by writeToParcel so the parcel position stays
                // aligned.
                parcel.readInt()
                return extras
            }

            override fun newArray(size: Int): Array<ActivityExtras?> {
                return arrayOfNulls(size)
            }
        }
    }
}
