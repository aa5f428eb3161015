/*
 * Holds a care plan reason parsed from JSON by Gson and shows its description as display text. It
 * can also be written to and rebuilt from an Android Parcel. The description cannot be null, while
 * the other four fields are optional. Equality and hashing compare all five fields. writeToParcel
 * and CREATOR share one field order, with an int marker before each nullable Boolean and Int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CarePlanReason(

    @SerializedName("Description")
    var description: String,

    @SerializedName("IsAvailable")
    private val isAvailable: Boolean?,

    @SerializedName("IsSystem")
    private val isSystem: Boolean?,

    @SerializedName("NewReasonId")
    val newReasonId: Int?,

    @SerializedName("ReasonGuid")
    private val reasonGuid: String?

) : Parcelable, IDisplayText {

    /**
     * Non-null here, unlike the outcome's, because description is declared as a non-null String.
     */
    override val displayText: String get() {
        return description
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanReason) return false

        if (description != other.description) return false
        if (isAvailable != other.isAvailable) return false
        if (isSystem != other.isSystem) return false
        if (newReasonId != other.newReasonId) return false
        if (reasonGuid != other.reasonGuid) return false

        return true
    }

    /**
     * Starts from description's hash with no null check, because description is non-null; each
     * null optional field adds 0.
     */
    override fun hashCode(): Int {
        var result = description.hashCode()
        result = 31 * result + (isAvailable?.hashCode() ?: 0)
        result = 31 * result + (isSystem?.hashCode() ?: 0)
        result = 31 * result + (newReasonId?.hashCode() ?: 0)
        result = 31 * result + (reasonGuid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CarePlanReason(description=$description, isAvailable=$isAvailable, isSystem=$isSystem, newReasonId=$newReasonId, reasonGuid=$reasonGuid)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(description)
        // A present flag is written as 1 and then 1 or 0, and a null one as a single 0, so false
        // and null stay distinct.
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

        // A reason id of 3 is written as 1, 3, and null as 0.
        if (newReasonId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(newReasonId)
        }
        out.writeString(reasonGuid)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CarePlanReason> {
            // The !! on the first string throws NullPointerException if the parcel holds a null
            // there. Markers are read before values, in the order writeToParcel wrote them.
            override fun createFromParcel(parcel: Parcel) = CarePlanReason(
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<CarePlanReason?> = arrayOfNulls(size)
        }
    }

}
