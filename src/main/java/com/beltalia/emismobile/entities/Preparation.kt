/*
 * Holds a preparation read from JSON through Gson field names, shows its term as display text, and
 * treats two preparations as equal when their terms match regardless of case. It passes between
 * components as a Parcelable that carries only a marker int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Preparation : Parcelable, IDisplayText, Serializable {

    @SerializedName("id")
    var preparationId = 0L

    @SerializedName("term")
    var term: String? = null

    @SerializedName("unitOfMeasure")
    var unitOfMeasure: String? = null

    var index: Int = 0

    override val displayText: String?
        get() = term

    /**
     * Two preparations are equal when their display texts match, ignoring case.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is Preparation) {
            return false
        }

        // Comparison ignores case, so "Tablet" equals "TABLET". When both terms are null, the
        // nullable equals extension returns true, and a null term never matches a non-null one.
        return displayText?.toLowerCase().equals((obj as IDisplayText).displayText, ignoreCase = true)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Preparation> = object : Parcelable.Creator<Preparation> {
            override fun newArray(size: Int): Array<Preparation?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): Preparation {
                val p = Preparation()
                parcel.readInt()
                return p
            }
        }
    }
}
