/*
 * Identifies a consultation section by code and term; Gson reads it from JSON and Android passes
 * it as a Parcelable. Equality and the hash both use these two fields. The parcel carries term
 * first and then code, so writeToParcel and CREATOR must keep that order.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ConsultationSection() : Parcelable {

    @SerializedName("term")
    var term: String? = null

    @SerializedName("code")
    var code: String? = null

    /**
     * Equal when code and term both match, with null matching null; a section is never equal to
     * null or to another type.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ConsultationSection) {
            return false
        }

        if (this.code != other.code) {
            return false
        }

        if (this.term != other.term) {
            return false
        }

        return true
    }

    /**
     * From code and term, as equals compares them, so equal sections share a hash.
     */
    override fun hashCode(): Int {
        return 31 * (code?.hashCode() ?: 0) + (term?.hashCode() ?: 0)
    }

    /**
     * Term is written before code; changing the order on one side only would swap the two values
     * when they are read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(term)
        dest.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConsultationSection> {
        // Reads term, then code, as writeToParcel wrote them.
        override fun createFromParcel(parcel: Parcel): ConsultationSection {
            return ConsultationSection().apply {
                term = parcel.readString()
                code = parcel.readString()
            }
        }

        override fun newArray(size: Int): Array<ConsultationSection?> {
            return arrayOfNulls(size)
        }
    }
}
