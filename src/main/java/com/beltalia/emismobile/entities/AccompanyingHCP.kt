/*
 * Holds an id and name mapped by Gson from the keys "id" and "name", plus a selection flag. Gson
 * neither reads nor writes that flag because it is transient.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class AccompanyingHCP() : Parcelable {

    @SerializedName("id")
    var hcpId: String? = null

    @SerializedName("name")
    var hcpName: String? = null

    @Transient
    var selected = false

    /**
     * isSelected is only a view of selected, so both names change the same field. The JvmName
     * keeps the Java setter as setIsSelected.
     */
    @set:JvmName("setIsSelected")
    var isSelected: Boolean
        get() = selected
        set(value) { selected = value }
    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AccompanyingHCP> = object : Parcelable.Creator<AccompanyingHCP> {
            override fun createFromParcel(parcel: Parcel): AccompanyingHCP {
                val hcp = AccompanyingHCP()
                // Reading the int consumes the placeholder, and the returned object keeps every
                // default value.
                parcel.readInt()
                return hcp
            }

            override fun newArray(size: Int): Array<AccompanyingHCP?> {
                return arrayOfNulls(size)
            }
        }
    }
}
