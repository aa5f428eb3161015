/*
 * Describes a care pathway and its episode titles; Gson maps it from capitalised JSON keys, and it
 * can cross a Parcel in full. writeToParcel and CREATOR.createFromParcel share one fixed sequence:
 * the id, four strings, a nullable-boolean encoding, then a counted list of
 * OrganisationEpisodeTitle entries that that class writes inline. equals and hashCode cover all
 * seven constructor fields, and displayText exposes the DisplayText value.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrganisationCarePathway constructor(
        @SerializedName("Id") val pathwayId: Int,
        @SerializedName("Guid") val guid: String,
        @SerializedName("PathwayName") val pathwayName: String,
        @SerializedName("Status") private val status: String,
        @SerializedName("DisplayText") private val organisationCarePathwaysDisplayText: String,
        @SerializedName("IsDefault") private var isDefault: Boolean?,
        @SerializedName("OrganisationEpisodeTitles") val organisationEpisodeTitles: List<OrganisationEpisodeTitle>
    ) : Parcelable, IDisplayText {

    /**
     * Comes from the DisplayText key, not from pathwayName, so the two can differ.
     */
    override val displayText: String get() = organisationCarePathwaysDisplayText

    override fun describeContents(): Int = 0

    /**
     * Compares all seven fields. The episode-title lists compare by List equality, which calls
     * OrganisationEpisodeTitle.equals element by element and in order, so the same titles in a
     * different order make the pathways unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrganisationCarePathway) return false
        val that = other as OrganisationCarePathway?
        if (this.pathwayId != that!!.pathwayId) return false
        if (this.guid != that.guid) return false
        if (this.pathwayName != that.pathwayName) return false
        if (this.status != that.status) return false
        if (this.organisationCarePathwaysDisplayText != that.organisationCarePathwaysDisplayText) return false
        if (this.isDefault != that.isDefault) return false
        if (this.organisationEpisodeTitles != that.organisationEpisodeTitles) return false
        return true
    }

    /**
     * Folds the same seven fields that equals checks using the multiplier 31, so equal pathways
     * hash equal. A null isDefault contributes 0, while true contributes 1231 and false
     * contributes 1237.
     */
    override fun hashCode(): Int {
        var result = pathwayId.hashCode()
        result = 31 * result + guid.hashCode()
        result = 31 * result + pathwayName.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + organisationCarePathwaysDisplayText.hashCode()
        result = 31 * result + (isDefault?.hashCode() ?: 0)
        result = 31 * result + organisationEpisodeTitles.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrganisationCarePathway(id=$pathwayId, guid=$guid, pathwayName=$pathwayName, status=$status, organisationCarePathwaysDisplayText=$organisationCarePathwaysDisplayText, isDefault=$isDefault, organisationEpisodeTitles=$organisationEpisodeTitles)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.pathwayId)
        dest.writeString(this.guid)
        dest.writeString(this.pathwayName)
        dest.writeString(this.status)
        dest.writeString(this.organisationCarePathwaysDisplayText)
        // Presence flag, followed by the value only when present
        val isDefault = this.isDefault
        if (isDefault != null) {
            dest.writeInt(1)
            // For example, null writes [0], true writes [1, 1] and false writes [1, 0].
            dest.writeInt(if (isDefault) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        // The count goes first so the reader knows how many titles to read. Each title writes its
        // fields inline with no type header, which matches the direct
        // OrganisationEpisodeTitle.CREATOR call on the read side.
        dest.writeInt(this.organisationEpisodeTitles.size)
        for (item in this.organisationEpisodeTitles) {
            item.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<OrganisationCarePathway> = object : Parcelable.Creator<OrganisationCarePathway> {
            override fun createFromParcel(source: Parcel): OrganisationCarePathway {
                val pathwayId = source.readInt()
                // readString gives null only if a null was written; the writer puts these non-null
                // vals in the same order, so the !! holds as long as both sides stay in step.
                val guid = source.readString()!!
                val pathwayName = source.readString()!!
                val status = source.readString()!!
                val displayText = source.readString()!!
                // Reads the presence int first and reads a second int only when that first int is
                // non-zero. So [1, 0] gives false, [1, 1] gives true, and [0] gives null without
                // consuming anything more.
                val isDefault = if (source.readInt() == 0) null else source.readInt() != 0
                val size = source.readInt()
                // A count of zero gives an empty list, and the loop reads exactly size titles,
                // leaving the parcel positioned just after them.
                val organisationEpisodeTitles = ArrayList<OrganisationEpisodeTitle>(size)
                for (i in 0..<size) {
                    organisationEpisodeTitles.add(OrganisationEpisodeTitle.CREATOR.createFromParcel(source))
                }
                return OrganisationCarePathway(pathwayId, guid, pathwayName, status, displayText, isDefault, organisationEpisodeTitles)
            }

            override fun newArray(size: Int): Array<OrganisationCarePathway?> = arrayOfNulls(size)
        }
    }
}
