/*
 * Holds one team that Gson maps from JSON, with every field nullable, and shows the team name as
 * its display text through IDisplayText. Parcelling writes a single marker int, and CREATOR
 * consumes it and returns a new empty Teams. No field values survive a Parcel round trip.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Teams : Parcelable, IDisplayText {
    @SerializedName("Id")
    var teamId: Int? = null

    @SerializedName("Name")
    var teamName: String? = null

    @SerializedName("OrganisationId")
    var organisationId: String? = null

    @SerializedName("Guid")
    var guid: String? = null

    @SerializedName("Description")
    var description: String? = null

    var displayOrder: Int? = null

    @SerializedName("Virtual")
    var isVirtual: Boolean? = false

    @SerializedName("Active")
    var isActive: Boolean? = false

    @SerializedName("Deleted")
    var isDeleted: Boolean? = false

    /**
     * This is null whenever teamName is null, so callers of displayText must handle null.
     */
    override val displayText: String?
        get() = teamName

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Teams> = object : Parcelable.Creator<Teams> {
            override fun createFromParcel(parcel: Parcel): Teams {
                parcel.readInt()
                return Teams()
            }

            override fun newArray(size: Int): Array<Teams?> = arrayOfNulls(size)
        }
    }
}
