/*
 * Describes one care plan field to display: its section, label, order, id, availability and
 * mandatory flags, and an optional nested child field. Gson fills it from JSON, and Parcelable
 * lets it cross Android component boundaries. writeToParcel writes the fields in a fixed order,
 * and the private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * Because both sides share only that order, adding or reordering a field means changing both sides
 * together.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanDisplayedField(@SerializedName("ChildDisplayedField") val childDisplayedField: ChildDisplayedField?,
                                  @SerializedName("DisplayOrder") private val displayOrder: Int,
                                  @SerializedName("DisplaySection") val displaySection: String,
                                  @SerializedName("DisplayValue") val displayValue: String,
                                  @SerializedName("DisplayedFieldId") private val displayedFieldId: Int,
                                  @SerializedName("HasChild") val hasChild: Boolean,
                                  @SerializedName("IsAvailable") val isAvailable: Boolean,
                                  @SerializedName("IsMandatory") private val isMandatory: Boolean)
    : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A leading flag of 1 means the child's own writeToParcel output follows; 0 means no child
        // bytes follow.
        when (childDisplayedField){
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                childDisplayedField.writeToParcel(out, flags)
            }
        }
        out.writeInt(displayOrder)
        out.writeString(displaySection)
        out.writeString(displayValue)
        out.writeInt(displayedFieldId)
        // Parcel has no boolean write here, so true is stored as 1 and false as 0; the reader
        // treats any non-zero value as true.
        out.writeInt(if(hasChild) 1 else 0)
        out.writeInt(if(isAvailable) 1 else 0)
        out.writeInt(if(isMandatory) 1 else 0)
    }

    /**
     * Reads mirror writeToParcel exactly. displaySection and displayValue must have been written
     * non-null, otherwise the !! throws while reading.
     */
    private constructor(parcel: Parcel) : this(childDisplayedField = when(parcel.readInt()){
                                                    0 -> null
                                                    else -> ChildDisplayedField.CREATOR.createFromParcel(parcel)
                                                }, displayOrder = parcel.readInt(),
                displaySection = parcel.readString()!!,
                displayValue = parcel.readString()!!,
                displayedFieldId = parcel.readInt(),
                hasChild = parcel.readInt() != 0,
                isAvailable = parcel.readInt() != 0,
                isMandatory = parcel.readInt() != 0)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanDisplayedField> = object : Parcelable.Creator<CarePlanDisplayedField> {
            override fun createFromParcel(parcel: Parcel): CarePlanDisplayedField {
                return CarePlanDisplayedField(
                        parcel)
            }

            override fun newArray(size: Int): Array<CarePlanDisplayedField?> {
                return arrayOfNulls(size)
            }
        }
    }
}
