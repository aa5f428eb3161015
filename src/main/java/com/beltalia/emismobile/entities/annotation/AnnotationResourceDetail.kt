/*
 * Holds one selectable resource entry with an Id, a Title and an IsActive flag from JSON. It also
 * has sortOrder, selected and position, which have no JSON names of their own. It offers the title
 * as its IDisplayText display text.
 */
package com.beltalia.emismobile.entities.annotation

import android.os.Parcel
import android.os.Parcelable

import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.annotations.SerializedName

class AnnotationResourceDetail : Parcelable, IDisplayText {
    @JvmField
    var sortOrder: Int? = null

    @JvmField
    @SerializedName("Id")
    var id: String? = null

    @JvmField
    @SerializedName("Title")
    var title: String? = null
    /**
     * Returns title as it is, null included.
     */
    override val displayText: String? get() {
        return title
    }

    @JvmField
    @SerializedName("IsActive")
    var isActive = false

    /**
     * Defaults to false and is set apart from IsActive.
     */
    @JvmField
    var selected = false

    @JvmField
    var position: Int? = null

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnnotationResourceDetail?> = object : Parcelable.Creator<AnnotationResourceDetail?> {
            override fun createFromParcel(parcel: Parcel): AnnotationResourceDetail? {
                parcel.readInt()
                return AnnotationResourceDetail()
            }

            override fun newArray(size: Int): Array<AnnotationResourceDetail?> {
                return arrayOfNulls(size)
            }
        }
    }
}
