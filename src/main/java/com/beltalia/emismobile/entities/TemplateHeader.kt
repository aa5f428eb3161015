/*
 * Holds a template header that Gson maps from JSON, with its title serving as display text through
 * IDisplayText. headerId and version are private and are reached through explicit getter and
 * setter methods, while rank is private with no accessor. equals compares all seven fields.
 * Parcelling writes one marker int and CREATOR returns a fresh header, so no values travel through
 * a Parcel.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TemplateHeader : Parcelable, IDisplayText {
    @SerializedName("Id")
    private var headerId: String? = null

    @SerializedName("Version")
    private var version: Int = 0

    @SerializedName("Title")
    override var displayText: String? = null

    @SerializedName("Description")
    var description: String? = null

    var priority: Int = 0

    var isEnabled: Boolean = false

    private var rank: Int = 0

    /**
     * Accessor pair for the private headerId; because equals compares headerId, calling the setter
     * changes which headers count as equal.
     */
    fun getHeaderId(): String? = headerId

    fun setHeaderId(headerId: String?) {
        this.headerId = headerId
    }

    fun getVersion(): Int = version

    fun setVersion(version: Int) {
        this.version = version
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    /**
     * The order of checks does not affect the result: any single differing field, including the
     * private rank, makes two headers unequal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is TemplateHeader) {
            return false
        }
        if (this.description != obj.description) {
            return false
        }
        if (this.displayText != obj.displayText) {
            return false
        }
        if (this.headerId != obj.headerId) {
            return false
        }
        if (this.version != obj.version) {
            return false
        }
        if (this.priority != obj.priority) {
            return false
        }
        if (this.rank != obj.rank) {
            return false
        }
        if (this.isEnabled != obj.isEnabled) {
            return false
        }
        return true
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateHeader> = object : Parcelable.Creator<TemplateHeader> {
            override fun createFromParcel(parcel: Parcel): TemplateHeader {
                parcel.readInt()
                return TemplateHeader()
            }

            override fun newArray(size: Int): Array<TemplateHeader?> = arrayOfNulls(size)
        }
    }
}
