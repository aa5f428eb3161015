/*
 * Holds the nested child entry of a displayed-field configuration, filled from JSON by Gson and
 * made Parcelable so that ChildDisplayedField can embed it. It writes seven values with no leading
 * presence flag, because the parent writes that flag itself. This writer and CREATOR must stay in
 * step with each other and with the order in which the parent calls them.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChildDisplayedFieldX(
        @SerializedName("DisplayOrder")
        private val displayOrder: Int,
        @SerializedName("DisplaySection")
        private val displaySection: String,
        @SerializedName("DisplayValue")
        val displayValue: String,
        @SerializedName("DisplayedFieldId")
        private val displayedFieldId: Int,
        @SerializedName("HasChild")
        private val hasChild: Boolean,
        @SerializedName("IsAvailable")
        val isAvailable: Boolean,
        @SerializedName("IsMandatory")
        private val isMandatory: Boolean) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes fields in constructor order: the two strings go between the first two ints, and the
     * three booleans are encoded as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(displayOrder)
        dest.writeString(displaySection)
        dest.writeString(displayValue)
        dest.writeInt(displayedFieldId)
        dest.writeInt(if (hasChild) 1 else 0)
        dest.writeInt(if (isAvailable) 1 else 0)
        dest.writeInt(if (isMandatory) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChildDisplayedFieldX> = object : Parcelable.Creator<ChildDisplayedFieldX> {
            // Reads in constructor order. The !! on each string throws NullPointerException if the
            // parcel holds a null string at that position.
            override fun createFromParcel(source: Parcel): ChildDisplayedFieldX =
                    ChildDisplayedFieldX(
                            source.readInt(),
                            source.readString()!!,
                            source.readString()!!,
                            source.readInt(),
                            source.readInt() != 0,
                            source.readInt() != 0,
                            source.readInt() != 0
                    )

            // Backs typed array creation for parcelled collections; every slot starts as null.
            override fun newArray(size: Int): Array<ChildDisplayedFieldX?> = arrayOfNulls(size)
        }
    }
}
