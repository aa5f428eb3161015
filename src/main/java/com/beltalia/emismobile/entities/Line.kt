/*
 * Models a line made of blocks, with order, indent, section id and an optional annotation image,
 * and Gson maps the JSON keys onto these fields. Its parcel form carries a single int marker, so
 * createFromParcel reads that int and returns a Line with default fields.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class  Line : Parcelable {

    @SerializedName("blocks") var blocks: List<Block>? = null
    var order: String? = null
    @SerializedName("indent") var indent: String? = null
    var sectionId: Int = 0

    @SerializedName("annotationImage") var annotationImage: AnnotationImage? = null

    /**
     * Compares section id, the blocks list element by element, indent and order; annotationImage
     * is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if(other is Line) {
            if(this.sectionId != other.sectionId) return false
            if(this.blocks != other.blocks) return false
            if(this.indent != other.indent) return false
            if(this.order != other.order) return false
            return true
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Line> = object : Parcelable.Creator<Line> {
            override fun createFromParcel(source: Parcel): Line {
                source.readInt()
                return Line()
            }

            override fun newArray(size: Int): Array<Line?> {
                return arrayOfNulls(size)
            }
        }
    }
}
