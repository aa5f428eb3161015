/*
 * Describes a code with its term, units, concept id and qualifiers; Gson fills it from JSON and
 * Android passes it as a Parcelable. The term doubles as the display text. writeToParcel and
 * CREATOR must keep one field order: a marker int, then numeric, code, term, units, concept id,
 * qualifiers as a JSON string, and the future-date flag. Qualifiers have no parcel form of their
 * own, so they travel as Gson JSON and are parsed back on read.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.Gson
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
     * Compares numeric, code, term, concept id and units; qualifiers and allowFutureDate are not
     * compared, so codes that differ only in those are equal.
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
        // A marker is parcelled first, followed by the fields
        out.writeInt(1)
        // Booleans are written as 1 or 0; the reader treats any non-zero value as true.
        out.writeInt(if (numeric) 1 else 0)
        out.writeString(code)
        out.writeString(term)
        out.writeString(units)
        out.writeString(snomedConceptId)
        // A missing qualifiers value is written as a null string, so the reader can tell it apart
        // from an empty object.
        out.writeString(if (qualifiers == null) null else Gson().toJson(qualifiers))
        out.writeInt(if (allowFutureDate) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Code> = object : Parcelable.Creator<Code> {
            // Reads back the marker, then the fields in the order they were written.
            override fun createFromParcel(parcel: Parcel): Code {
                // The marker is read only to move past it; its value is not checked.
                parcel.readInt()
                val result = Code()
                result.numeric = parcel.readInt() != 0
                result.code = parcel.readString()
                result.term = parcel.readString()
                result.units = parcel.readString()
                result.snomedConceptId = parcel.readString()
                val qualifiersJson = parcel.readString()
                // Parses the JSON back into Qualifiers, or leaves the field null when a null
                // string was written.
                result.qualifiers = if (qualifiersJson == null) null else Gson().fromJson(qualifiersJson, Qualifiers::class.java)
                result.allowFutureDate = parcel.readInt() != 0
                return result
            }


            override fun newArray(size: Int): Array<Code?> {
                return arrayOfNulls(size)
            }
        }
    }
}
