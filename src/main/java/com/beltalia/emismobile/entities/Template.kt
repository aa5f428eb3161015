/*
 * Holds a template's identifier, version, name and JSON body. Only id, version and name carry
 * SerializedName keys, so Gson matches templateId, cdb and jsonContent by their own names. Writing
 * to a Parcel keeps only a marker int, and CREATOR returns a new Template with default values.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Template : Parcelable {
    var templateId: Int = 0

    @SerializedName("identifier")
    var id: String? = null

    /// <summary>
    ///     Version of the template
    /// </summary>
    @SerializedName("version")
    var version: String? = null

    @SerializedName("name")
    var name: String? = null

    var cdb: Int = 0

    var jsonContent: String? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<Template> = object : Parcelable.Creator<Template> {
            override fun createFromParcel(parcel: Parcel): Template {
                parcel.readInt()
                return Template()
            }

            override fun newArray(size: Int): Array<Template?> = arrayOfNulls(size)
        }
    }
}
