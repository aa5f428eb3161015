/*
 * Describes a run of text with a color and a style read from JSON, plus start and end indices that
 * are private to the class.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Block : Parcelable {

    /**
     * Public and nullable; text and color are the only fields that other code can read or set.
     */
    @SerializedName("text")
    var text: String? = null

    @SerializedName("color")
    var color: String? = null

    private var startIndex: Int = 0
    private  var endIndex: Int = 0

    @SerializedName("style")
    private var style: String? = null

    /**
     * Two blocks are equal when color, style, text and both indices match. Strings compare with
     * ==, so case matters and two nulls match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Block) {
            if (this.color != other.color) {
                return false
            }
            if (this.style != other.style) {
                return false
            }
            if (this.text != other.text) {
                return false
            }
            if (this.endIndex != other.endIndex) {
                return false
            }
            if (this.startIndex != other.startIndex) {
                return false
            }
            return true
        }
        return false
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Block> = object : Parcelable.Creator<Block> {
            override fun createFromParcel(`in`: Parcel): Block {
                `in`.readInt()
                return Block()
            }

            override fun newArray(size: Int): Array<Block?> {
                return arrayOfNulls(size)
            }
        }
    }
}
