/*
 * Holds a person's membership of a team and moves it between Android components as a Parcelable.
 * equals and hashCode cover the same nine properties, so instances built from equal values match
 * in hash-based collections. writeToParcel and CREATOR.createFromParcel form one wire format:
 * strings are written directly, while the nullable Int and the three Booleans are preceded by a
 * presence int. Both methods must therefore keep the same field order. displayText serves the
 * IDisplayText interface from the display name.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class ResponsiblePersonTeam(
        var organisationPersonId: String?,
        var displayName: String?,
        var teamId: Int?,
        var teamOrganisationId: String?,
        var teamGuid: String?,
        var teamDescription: String?,
        var teamVirtual: Boolean?,
        var teamActive: Boolean?,
        var teamDeleted: Boolean?)
    : Parcelable, IDisplayText {

    /**
     * Falls back to an empty string, so IDisplayText callers never get null even when displayName
     * is missing.
     */
    override val displayText: String? get() {
        return displayName ?: ""
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponsiblePersonTeam) return false
        if (organisationPersonId != other.organisationPersonId) return false
        if (displayName != other.displayName) return false
        if (teamId != other.teamId) return false
        if (teamOrganisationId != other.teamOrganisationId) return false
        if (teamGuid != other.teamGuid) return false
        if (teamDescription != other.teamDescription) return false
        if (teamVirtual != other.teamVirtual) return false
        if (teamActive != other.teamActive) return false
        return if (teamDeleted != other.teamDeleted) false else true
    }

    /**
     * Starts from 0 and folds in each property with the factor 31; a null property adds 0 through
     * Kotlin's nullable hashCode, which agrees with equals treating two nulls as equal.
     */
    public override fun hashCode(): Int {
        var result = 0;
        result = 31 * result + organisationPersonId.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + teamId.hashCode()
        result = 31 * result + teamOrganisationId.hashCode()
        result = 31 * result + teamGuid.hashCode()
        result = 31 * result + teamDescription.hashCode()
        result = 31 * result + teamVirtual.hashCode()
        result = 31 * result + teamActive.hashCode()
        result = 31 * result + teamDeleted.hashCode()
        return result
    }

    public override fun toString(): String {
        return "ResponsiblePersonTeam(OrganisationPersonId=" + organisationPersonId + ", displayName=" + displayName + ", teamId=" + teamId + ", teamOrganisationId=" + teamOrganisationId + ", teamGuid=" + teamGuid + ", teamDescription=" + teamDescription + ", teamVirtual=" + teamVirtual + ", teamActive=" + teamActive + ", teamDeleted=" + teamDeleted + ")"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(organisationPersonId)
        out.writeString(displayName)
        // Nullable values are preceded by a presence flag (1 = present)
        if (teamId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(teamId!!)
        }

        out.writeString(teamOrganisationId)
        out.writeString(teamGuid)
        out.writeString(teamDescription)

        // Each Boolean goes out as a flag followed by 0 or 1 when present, so teamVirtual = false
        // writes 1 then 0; when it is null only the trailing writeInt(value) runs, emitting a
        // single 0 that the reader takes as the absent flag.
        var value = 0
        if (teamVirtual != null) {
            out.writeInt(1)
            value = if (teamVirtual!!) 1 else 0
        }

        out.writeInt(value)

        value = 0

        if (teamActive != null) {
            out.writeInt(1)
            value = if (teamActive!!) 1 else 0
        }

        out.writeInt(value)

        value = 0

        if (teamDeleted != null) {
            out.writeInt(1)
            value = if (teamDeleted!!) 1 else 0
        }

        out.writeInt(value)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponsiblePersonTeam> = object : Parcelable.Creator<ResponsiblePersonTeam> {
            override fun newArray(size: Int): Array<ResponsiblePersonTeam?> {
                return arrayOfNulls<ResponsiblePersonTeam>(size)
            }

            // Arguments are evaluated left to right, so the reads follow writeToParcel's order
            // exactly; for each nullable value the first readInt is the presence flag, and the
            // second is read only when that flag is non-zero.
            override fun createFromParcel(parcel: Parcel): ResponsiblePersonTeam {
                return ResponsiblePersonTeam(
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0
                )
            }
        }
    }
}
