/*
 * Holds one service a user belongs to, as Gson maps it from JSON, and shows its name as display
 * text. Unlike the marker-only entities alongside it, it parcels all five fields. writeToParcel
 * writes them in a fixed order and CREATOR reads them back in that same order. Any added field
 * must therefore go at the same position in both methods.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class UserServices : Parcelable, IDisplayText {
    @SerializedName("guid")
    var guid: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("isInboundReferral")
    var isInboundReferral: Boolean = false

    @SerializedName("displayName")
    var displayName: String? = null

    override val displayText: String?
        get() = name

    /**
     * Reference equality returns early; otherwise all five fields must match, and a null string
     * equals only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is UserServices) {
            return false
        }

        if (id != other.id) {
            return false
        }
        if (guid != other.guid) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (isInboundReferral != other.isInboundReferral) {
            return false
        }
        return displayName == other.displayName
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(guid)
        out.writeString(name)
        out.writeInt(id)
        // The boolean travels as 1 for true and 0 for false, and the reader treats any non-zero
        // int as true.
        out.writeInt(if (isInboundReferral) 1 else 0)
        out.writeString(displayName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserServices> = object : Parcelable.Creator<UserServices> {
            // Reads in the order writeToParcel writes.
            override fun createFromParcel(parcel: Parcel): UserServices {
                return UserServices().apply {
                    guid = parcel.readString()
                    name = parcel.readString()
                    id = parcel.readInt()
                    isInboundReferral = parcel.readInt() != 0
                    displayName = parcel.readString()
                }
            }

            override fun newArray(size: Int): Array<UserServices?> = arrayOfNulls(size)
        }
    }
}
