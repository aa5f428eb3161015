/*
 * Describes one episode title under a care pathway; Gson maps it from capitalised JSON keys, and
 * displayText shows the title. It parcels all five fields in order. CREATOR reads them back, and
 * OrganisationCarePathway also calls it directly to read its inline list, so both layouts must
 * match exactly. equals and hashCode cover the same five fields.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrganisationEpisodeTitle constructor(
    @SerializedName("Id") val titleId: Int,
    @SerializedName("Guid") val guid: String,
    @SerializedName("Title") val title: String,
    @SerializedName("Status") private val status: String,
    @SerializedName("IsDefault") private var isDefault: Boolean?
) : Parcelable, IDisplayText {

    override val displayText: String get() = title

    override fun describeContents(): Int = 0

    /**
     * Compares all five fields, so two titles with the same id but a different status or isDefault
     * are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrganisationEpisodeTitle) return false
        val that = other as OrganisationEpisodeTitle?
        if (this.titleId != that!!.titleId) return false
        if (this.guid != that.guid) return false
        if (this.title != that.title) return false
        if (this.status != that.status) return false
        if (this.isDefault != that.isDefault) return false
        return true
    }

    /**
     * Folds the five fields that equals checks using the multiplier 31; a null isDefault
     * contributes 0, while true and false contribute 1231 and 1237.
     */
    override fun hashCode(): Int {
        var result = titleId.hashCode()
        result = 31 * result + guid.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (isDefault?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OrganisationEpisodeTitle(id=$titleId, guid=$guid, title=$title, status=$status, isDefault=$isDefault)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.titleId)
        dest.writeString(this.guid)
        dest.writeString(this.title)
        dest.writeString(this.status)
        // Presence flag, followed by the value only when present
        val isDefault = this.isDefault
        // Uses the same encoding as OrganisationCarePathway: null writes [0], true writes [1, 1]
        // and false writes [1, 0].
        if (isDefault != null) {
            dest.writeInt(1)
            dest.writeInt(if (isDefault) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrganisationEpisodeTitle> =
            object : Parcelable.Creator<OrganisationEpisodeTitle> {
                override fun createFromParcel(source: Parcel): OrganisationEpisodeTitle {
                    // Kotlin evaluates arguments in the order they are written at the call site,
                    // even when they are named, so these reads run in writeToParcel's order: id,
                    // guid, title, status, then the presence flag and the optional value.
                    // Reordering these arguments would shift every later read.
                    return OrganisationEpisodeTitle(
                        titleId = source.readInt(),
                        guid = source.readString()!!,
                        title = source.readString()!!,
                        status = source.readString()!!,
                        isDefault = if (source.readInt() == 0) null else source.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<OrganisationEpisodeTitle?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
