/*
 * Holds a care plan outcome parsed from JSON by Gson and exposes its description as display text.
 * It can also be written to and rebuilt from an Android Parcel. Equality and hashing cover all
 * five fields, so two outcomes match only when every field matches, nulls included. writeToParcel
 * and CREATOR must keep the same field order, with an int marker ahead of each nullable Boolean
 * and Int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CarePlanOutcome(

    @SerializedName("Description")
    var description: String?,

    @SerializedName("IsAvailable")
    private val isAvailable: Boolean?,

    @SerializedName("IsSystem")
    private val isSystem: Boolean?,

    @SerializedName("NewOutcomeId")
    val newOutcomeId: Int?,

    @SerializedName("OutcomeGuid")
    private val outcomeGuid: String?
) : Parcelable, IDisplayText {

    /**
     * Can be null, since description is nullable here.
     */
    override val displayText: String? get() {
        return description
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanOutcome) return false

        if (description != other.description) return false
        if (isAvailable != other.isAvailable) return false
        if (isSystem != other.isSystem) return false
        if (newOutcomeId != other.newOutcomeId) return false
        if (outcomeGuid != other.outcomeGuid) return false

        return true
    }

    /**
     * Folds the fields with multiplier 31, and each null field adds 0, so equal outcomes always
     * produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = description?.hashCode() ?: 0
        result = 31 * result + (isAvailable?.hashCode() ?: 0)
        result = 31 * result + (isSystem?.hashCode() ?: 0)
        result = 31 * result + (newOutcomeId?.hashCode() ?: 0)
        result = 31 * result + (outcomeGuid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CarePlanOutcome(description=$description, isAvailable=$isAvailable, isSystem=$isSystem, newOutcomeId=$newOutcomeId, outcomeGuid=$outcomeGuid)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(description)

        // A present flag takes two ints, 1 and then 1 or 0. An absent one is a lone 0, which
        // createFromParcel reads as null without reading a second int.
        if (isAvailable != null) {
            out.writeInt(1)
            out.writeInt(if (isAvailable == true) 1 else 0)
        } else
            out.writeInt(0)
        if (isSystem != null) {
            out.writeInt(1)
            out.writeInt(if (isSystem == true) 1 else 0)
        } else
            out.writeInt(0)

        // An id of 7 is written as 1, 7, and null as 0. The reader depends on this marker to know
        // whether an int follows.
        if (newOutcomeId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(newOutcomeId)
        }
        out.writeString(outcomeGuid)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CarePlanOutcome> {
            // Each marker is read first, and its value is read only when the marker is non-zero;
            // otherwise the field becomes null.
            override fun createFromParcel(parcel: Parcel) = CarePlanOutcome(
                parcel.readString(),
                if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<CarePlanOutcome?> = arrayOfNulls(size)
        }
    }
}
