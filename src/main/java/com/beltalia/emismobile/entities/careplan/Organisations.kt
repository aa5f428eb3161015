/*
 * Holds an organisation's GUID, display name, own id and parent id, filled by Gson from JSON, and
 * shown through IDisplayText as its display name. It can also be passed through an Android Parcel:
 * writeToParcel writes the four fields in a fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in the same order. The two nullable Long ids are each
 * written as a presence flag, followed by the value only when the flag is 1.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.annotations.SerializedName

data class Organisations(@SerializedName("Guid") var guid: String? = null,
                         @SerializedName("DisplayName") var displayName: String? = null,
                         @SerializedName("OrganisationId") var organisationId: Long? = null,
                         @SerializedName("ParentOrganisationId") var parentOrganisationId: Long? = null)
    : Parcelable, IDisplayText {

    override val displayText: String? get() {
        return displayName
    }

    /**
     * Reads must match writeToParcel field for field; a flag of 0 means no long follows, so the id
     * stays null.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(),
            when (parcel.readInt()) {
                0 -> null
                else -> parcel.readLong()
            },
            when (parcel.readInt()) {
                0 -> null
                else -> parcel.readLong()
            }){
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(guid)
        out.writeString(displayName)
        // For example, organisationId 42 writes 1 then 42, while null writes only 0, keeping the
        // reader aligned with the next field.
        when (organisationId){
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                out.writeLong(organisationId!!)
            }
        }
        when (parentOrganisationId){
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                out.writeLong(parentOrganisationId!!)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Organisations> = object : Parcelable.Creator<Organisations> {
            override fun createFromParcel(parcel: Parcel): Organisations {
                return Organisations(parcel)
            }

            override fun newArray(size: Int): Array<Organisations?> {
                return arrayOfNulls(size)
            }
        }
    }
}
