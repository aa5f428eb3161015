/*
 * Represents an integer x, y position that Gson maps by those names and that parcels as two ints.
 * Equality and hashing both use x and y, so equal points hash alike and can key hash sets and
 * maps.
 */
package com.beltalia.emismobile.entities.annotation

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Point(@JvmField @field:SerializedName("x")
            var x: Int,
        @JvmField @field:SerializedName("y") var y: Int) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false
        if (x != other.x) return false
        return if (y != other.y) false else true
    }

    override fun hashCode(): Int {
        // Example: Point(2, 3) hashes to 31 * 2 + 3 = 65.
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "Point(x=" + x + ", y=" + y + ")"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // x is written before y, and createFromParcel reads them back in that order.
        out.writeInt(x)
        out.writeInt(y)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point?> = object : Parcelable.Creator<Point?> {
            override fun newArray(size: Int): Array<Point?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(`in`: Parcel): Point {
                return Point(
                        `in`.readInt(),
                        `in`.readInt())
            }
        }
    }
}
