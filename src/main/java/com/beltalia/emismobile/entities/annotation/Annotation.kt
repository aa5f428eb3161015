/*
 * Describes one drawn annotation as Gson sees it: a shape type, stacking order, pen and font
 * settings, a colour, start and end points, a point list and text items. Pen and font size arrive
 * as strings, while zOrder and typeEnum are nullable integers that stay null when missing.
 */
package com.beltalia.emismobile.entities.annotation

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Annotation : Parcelable {
    var shapeCollectionJson: String? = null

    @SerializedName("points")
    var points: ArrayList<Point>? = null

    @SerializedName("startPoint")
    var startPoint: Point? = null

    @SerializedName("endPoint")
    var endPoint: Point? = null

    @SerializedName("penSize")
    var penSize: String? = null

    @SerializedName("colour1")
    var colour1: String? = null

    @SerializedName("fontName")
    var fontName: String? = null

    @SerializedName("fontSize")
    var fontSize: String? = null

    @SerializedName("annotationType")
    var annotationType: String? = null

    @SerializedName("zOrder")
    var zOrder: Int? = null

    /**
     * A raw Int?; AnnotationTypeEnum.isValidType accepts such a value and returns false for null
     * and for any number outside 1 to 7.
     */
    @SerializedName("typeEnum")
    var typeEnum: Int? = null

    @SerializedName("textItems")
    var textItems: ArrayList<String?>? = null

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Annotation?> = object : Parcelable.Creator<Annotation?> {
            override fun createFromParcel(parcel: Parcel): Annotation? {
                parcel.readInt()
                return Annotation()
            }

            override fun newArray(size: Int): Array<Annotation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
