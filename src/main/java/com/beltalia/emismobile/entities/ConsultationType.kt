/*
 * Models a consultation type bound from JSON under "Description" and "CodeId", whose description
 * doubles as displayText for IDisplayText. Parcelling carries only a placeholder int, so CREATOR
 * returns an empty type with description "" and codeId 0.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ConsultationType : Parcelable,
    IDisplayText {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConsultationType?> = object : Parcelable.Creator<ConsultationType?> {
            override fun newArray(size: Int): Array<ConsultationType?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): ConsultationType? {
                // Only a placeholder int is parcelled; an empty consultation type is returned
                parcel.readInt()
                return ConsultationType()
            }
        }
    }

    /**
     * A null desc leaves the description unchanged, so it stays non-null.
     */
    fun updateDescription(desc: String?) {
        if (desc != null) description = desc
    }

    override fun equals(other: Any?): Boolean {
        if (other != null && other is ConsultationType) {
            val rightObj = other
            if (displayText != rightObj.displayText) return false
            if (codeId != rightObj.codeId) return false
            if (priority != rightObj.priority) return false
            return if (flags != rightObj.flags) false else true
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The flags parameter is Parcelable's write flags and shadows the private flags field, which
     * is not written.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a placeholder int is written; the type's data is not parcelled
        out.writeInt(1)
    }

    override val displayText: String? get() = description

    @SerializedName("Description")
    var description: String = ""

    @SerializedName("CodeId")
    var codeId: Long = 0
    var priority = 0

    private var flags = 0
}
