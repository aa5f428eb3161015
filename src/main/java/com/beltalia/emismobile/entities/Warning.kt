/*
 * Holds one warning with its term, trigger list, level, count, organisation and details, which
 * Gson reads under the annotated names. Equality compares level and count exactly, but each
 * nullable field on the receiving side is compared only when it is set.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Warning : Parcelable, SharedOrgListener {
    @JvmField
    @SerializedName("term")
    var term: String? = null

    @JvmField
    @SerializedName("triggers")
    var triggers: List<String>? = null

    @JvmField
    var level = 0

    @JvmField
    var count = 0

    @JvmField
    @SerializedName("organisationId")
    var organisationId: String? = null
    /**
     * Gives SharedOrgListener the raw organisationId.
     */
    override val organisationIdVal: String? get() {
        return organisationId
    }

    @JvmField
    var details: String? = null
    /**
     * Example: a warning with term null and count 2 equals a warning with count 2 and the same
     * other fields, whatever that warning's term is, while the reverse call compares the terms and
     * fails if the other term is set.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Warning) {
            if (term != null && term != other.term) {
                return false
            }
            if (triggers != null && triggers != other.triggers) {
                return false
            }
            if (count != other.count) {
                return false
            }
            if (level != other.level) {
                return false
            }
            if (organisationIdVal != null && organisationIdVal != other.organisationIdVal) {
                return false
            }
            // Same rule for details: a null here passes, and a set value must match exactly.
            return !(details != null && details != other.details)
        }
        return false
    }

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Warning?> = object : Parcelable.Creator<Warning?> {
            override fun createFromParcel(parcel: Parcel): Warning? {
                parcel.readInt()
                return Warning()
            }

            override fun newArray(size: Int): Array<Warning?> {
                return arrayOfNulls(size)
            }
        }
    }
}
