package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.annotations.SerializedName

class Code : Parcelable, IDisplayText {

    @SerializedName("numeric")
    @JvmField var numeric = false

    @SerializedName("code")
    @JvmField var code: String? = null

    @SerializedName("term")
    @JvmField var term: String? = null

    @SerializedName("units")
    @JvmField var units: String? = null

    @SerializedName("snomedConceptId")
    @JvmField var snomedConceptId: String? = null

    @SerializedName("qualifiers")
    @JvmField var qualifiers: Qualifiers? = null

    @SerializedName("allowFutureDate")
    @JvmField var allowFutureDate: Boolean = false

    override val displayText: String?
        get() = term

    constructor() {
    }

    /**
     * Equality compares numeric, code, term, SNOMED concept id and units; qualifiers and
     * allowFutureDate are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Code) return false

        if (numeric != other.numeric) return false
        if (code != other.code) return false
        if (term != other.term) return false
        if (snomedConceptId != other.snomedConceptId) return false
        if (units != other.units) return false

        return true
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a marker is parcelled; the fields are not written
        out.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Code> = object : Parcelable.Creator<Code> {
            // Reads back only the marker, so a recreated Code always has default fields: numeric
            // and allowFutureDate false, every other field null.
            override fun createFromParcel(parcel: Parcel): Code {
                parcel.readInt()
                return Code()
            }


            override fun newArray(size: Int): Array<Code?> {
                return arrayOfNulls(size)
            }
        }
    }
}
