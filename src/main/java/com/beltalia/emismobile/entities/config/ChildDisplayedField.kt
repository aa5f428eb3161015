/*
 * Holds one displayed-field configuration entry that Gson fills from JSON through the
 * SerializedName keys and that Android can pass between components as a Parcelable. writeToParcel
 * and CREATOR are a matched pair: the reader takes values in exactly the order the writer puts
 * them in. Any field that is added, removed or reordered must therefore change both.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Only the nested ChildDisplayedFieldX is nullable in the parcel layout, so it alone gets a
 * presence marker.
 */
data class ChildDisplayedField(

        @SerializedName("ChildDisplayedField")
        val childDisplayedField: ChildDisplayedFieldX?,
        @SerializedName("DisplayOrder")
        private val displayOrder: Int,
        @SerializedName("DisplaySection")
        private val displaySection: String,
        @SerializedName("DisplayValue")
        val displayValue: String,
        @SerializedName("DisplayedFieldId")
        private val displayedFieldId: Int,
        @SerializedName("HasChild")
        val hasChild: Boolean,
        @SerializedName("IsAvailable")
        val isAvailable: Boolean,
        @SerializedName("IsMandatory")
        private val isMandatory: Boolean) : Parcelable {

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag tells the reader whether the child's seven values follow. For example, a null
        // child writes 0 and the next value is displayOrder.
        if (childDisplayedField == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            childDisplayedField.writeToParcel(dest, flags)
        }
        dest.writeInt(displayOrder)
        dest.writeString(displaySection)
        dest.writeString(displayValue)
        dest.writeInt(displayedFieldId)
        // Booleans are stored as 1 or 0 and read back as "nonzero means true".
        dest.writeInt(if (hasChild) 1 else 0)
        dest.writeInt(if (isAvailable) 1 else 0)
        dest.writeInt(if (isMandatory) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChildDisplayedField> = object : Parcelable.Creator<ChildDisplayedField> {
            // Kotlin evaluates the arguments left to right, so the reads happen in the same order
            // as the writes. ChildDisplayedFieldX's creator is called only when the flag is
            // nonzero.
            override fun createFromParcel(source: Parcel): ChildDisplayedField =
                    ChildDisplayedField (
                    if (source.readInt() == 0) null else ChildDisplayedFieldX.CREATOR.createFromParcel(source),
                    source.readInt(),                        source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0
            )

            override fun newArray(size: Int): Array<ChildDisplayedField?> = arrayOfNulls(size)
        }
    }
}
