/*
 * Holds one person in the organisation, filled by Gson; sortOrder and internalCode have no
 * @SerializedName, so their field names serve as their JSON keys. The private displayName backs
 * both the explicit accessors and displayText. Parcelling writes only one marker int, so an
 * instance read back has null strings, zero numbers and a false isClinician.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrganisationPerson : Parcelable, IDisplayText {
    @SerializedName("Id")
    var personId: String? = null
    @SerializedName("DisplayName")
    private var displayName: String? = null
    var sortOrder: Int = 0
    private var internalCode: Int = 0
    @SerializedName(value = "UserId")
    var userId: Int = 0
    @SerializedName(value = "UserInRoleId")
    var userInRoleId: Int = 0
    @SerializedName("IsClinician")
    var isClinician: Boolean = false

    /**
     * Kotlin generates no accessors for a private property, so these hand-written getDisplayName
     * and setDisplayName do not clash with generated ones.
     */
    fun getDisplayName(): String? {
        return this.displayName
    }

    fun setDisplayName(displayName: String?) {
        this.displayName = displayName
    }

    override val displayText: String? get() {
        return this.displayName
    }

    /**
     * Has no identity shortcut, and a null or non-OrganisationPerson argument gives false. The
     * displayText comparison is in effect a comparison of displayName.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is OrganisationPerson) {
            if (this.sortOrder != other.sortOrder) return false
            if (this.personId != other.personId) return false
            if (this.displayText != other.displayText) return false
            if (this.internalCode != other.internalCode) return false
            if (this.userId != other.userId) return false
            if (this.userInRoleId != other.userInRoleId) return false
            if (this.isClinician != other.isClinician) return false
            return true
        }
        return false
    }

    /**
     * Takes the content hash of the same seven values that equals compares, so equal persons hash
     * equal; a null personId or displayText hashes as 0 inside the array.
     */
    override fun hashCode(): Int = arrayOf<Any?>(sortOrder, personId, displayText, internalCode, userId, userInRoleId, isClinician).contentHashCode()

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker is parcelled; no field values are carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrganisationPerson> = object : Parcelable.Creator<OrganisationPerson> {
            override fun createFromParcel(source: Parcel): OrganisationPerson {
                // Consumes the single int that writeToParcel wrote, so the parcel position stays
                // aligned.
                source.readInt()
                return OrganisationPerson()
            }
            override fun newArray(size: Int): Array<OrganisationPerson?> = arrayOfNulls(size)
        }
    }
}
