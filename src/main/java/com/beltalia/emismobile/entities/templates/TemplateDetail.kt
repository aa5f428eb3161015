/*
 * Holds a template's identifier, name, version and definition; identifier and template come from
 * JSON keys that differ from the field names. As a Parcelable, CREATOR reads back only the marker
 * and returns an empty instance, so a detail passed through a parcel arrives with all fields null.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TemplateDetail : Parcelable {

    @SerializedName("identifier")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("template")
    var templateDefinition: TemplateDefinition? = null

    @SerializedName("version")
    var version: String? = null

    constructor() {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a marker is parcelled; the fields are not written
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TemplateDetail> = object : Parcelable.Creator<TemplateDetail> {
            override fun createFromParcel(parcel: Parcel): TemplateDetail {
                // Skips the marker; nothing else is read, and the new instance keeps every
                // default.
                parcel.readInt()
                return TemplateDetail()
            }

            override fun newArray(size: Int): Array<TemplateDetail?> {
                return arrayOfNulls(size)
            }
        }
    }
}
