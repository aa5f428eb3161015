/*
 * Carries a referral service type through a Parcel: writeToParcel writes codeId, term and the flag
 * in that order, and CREATOR reads them back in the same order. displayText returns term for
 * pickers.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A referral service type (speciality): the referral reference data's serviceType list and the
 * service types of an OrganisationServiceType.
 */
class ServiceType(
    @SerializedName("codeId")
    var codeId: Long? = null,

    @SerializedName("term")
    var term: String? = null,

    @SerializedName("isExtraFlag")
    var isExtraFlag: Boolean = false
) : Parcelable, IDisplayText {
    override val displayText: String? get() = term

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue writes a type tag before the value, so a null codeId comes back as null from
        // readValue.
        dest.writeValue(codeId)
        dest.writeString(term)
        dest.writeInt(if (isExtraFlag) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceType> {
            // Kotlin evaluates these arguments left to right, which matches the write order; any
            // non-zero int gives true for isExtraFlag.
            override fun createFromParcel(source: Parcel) =
                ServiceType(source.readValue(Long::class.java.classLoader) as Long?, source.readString(), source.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<ServiceType>(size)
        }
    }
}
