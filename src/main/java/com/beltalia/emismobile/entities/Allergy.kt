/*
 * Gson model of an allergy entry whose date, term, associated text and organisation id come from
 * named JSON keys. allergyId, codeId and comment carry no SerializedName, so Gson maps them by
 * field name. organisationIdVal returns the public organisationId, so SharedOrgListener callers
 * see the same value.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Allergy() : Parcelable, SharedOrgListener {
    /**
     * Both ids remain 0 until assigned.
     */
    var allergyId = 0
    var codeId = 0
    @SerializedName("date")
    var date: String? = null
    @SerializedName("term")
    var term: String? = null
    @SerializedName("associatedText")
    var associatedText: String? = null
    @SerializedName("organisationId")
    var organisationId: String? = null
    var comment: String? = null
    override val organisationIdVal: String?
        get() = organisationId

    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Allergy> = object : Parcelable.Creator<Allergy> {
            override fun createFromParcel(parcel: Parcel): Allergy {
                val alert = Allergy()
                parcel.readInt()
                return alert
            }

            override fun newArray(size: Int): Array<Allergy?> {
                return arrayOfNulls(size)
            }
        }
    }
}
