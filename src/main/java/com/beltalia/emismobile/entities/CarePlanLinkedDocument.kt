/*
 * Describes a document linked to a care plan, mapped from JSON through Gson, and implements
 * IDisplayText by returning documentTitle as displayText. It flattens to a Parcel in a fixed field
 * order that CREATOR reads back identically, with presence markers in front of the two nullable
 * numbers.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanLinkedDocument(
    @SerializedName("documentTitle")
    @JvmField var documentTitle: String? = null,

    @SerializedName("observationId")
    @JvmField var observationId: Long? = null,

    @SerializedName("documentGuid")
    @JvmField var documentGuid: String? = null,

    @SerializedName("documentDate")
    @JvmField var documentDate: String? = null,

    @JvmField var carePlanId: Int? = null
) : Parcelable, IDisplayText {
    // Always mirrors the document title; assignments are ignored.
    override var displayText: String?
        get() = documentTitle
        set(value) {}

    override fun describeContents() = 0

    /**
     * Writes the title, a marker and observationId, the GUID, the date, and then a marker and
     * carePlanId. A document with observationId null and carePlanId 3 writes the title, 0, the
     * GUID, the date, 1, 3.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(documentTitle)
        if (observationId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(observationId!!)
        }
        writeString(documentGuid)
        writeString(documentDate)
        if (carePlanId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(carePlanId!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanLinkedDocument> = object : Parcelable.Creator<CarePlanLinkedDocument> {
            // Reads in the same order as the writes. displayText is not a constructor property, so
            // it is neither parcelled nor part of the data class equals.
            override fun createFromParcel(parcel: Parcel): CarePlanLinkedDocument = CarePlanLinkedDocument(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
            override fun newArray(size: Int): Array<CarePlanLinkedDocument?> = arrayOfNulls(size)
        }
    }
}
