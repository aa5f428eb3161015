/*
 * Holds a clinical code with its term and lets lists display it through IDisplayText, with term as
 * the displayed text. It is sent through a Parcel as an optional codeId (flag then long), then
 * term, then legacyCode, and createFromParcel reads them back in that order.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ClinicalTerm (
    @SerializedName("codeId")
    val codeId:Long?,

    @SerializedName("term")
    val term:String,

    @SerializedName("legacyCode")
    private val legacyCode:String?

):Parcelable, IDisplayText
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        if(codeId==null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // Here codeId is a val, so the null check smart-casts it with no !! needed.
            parcel.writeLong(codeId)
        }

        parcel.writeString(term)
        parcel.writeString(legacyCode)
    }

    override val displayText: String get() {
        return term
    }

    companion object CREATOR : Parcelable.Creator<ClinicalTerm> {
        override fun createFromParcel(parcel: Parcel): ClinicalTerm {
            // The !! relies on the writer having stored a non-null term and throws if the parcel
            // holds null in that slot.
            return ClinicalTerm(
                if(parcel.readInt()==0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ClinicalTerm?> {
            return arrayOfNulls(size)
        }

    }
}
