/*
 * Ties imageGuid and imageName to an optional Code and moves the three across Android parcels.
 * Equality and hashing both use all three fields, so instances that match on every field agree on
 * both. The parcel holds two strings, then a presence flag, then the Code's own parcel data only
 * when the flag is 1. createFromParcel must read in exactly that order.
 */
package com.beltalia.emismobile.entities.annotation

import android.os.Parcel
import android.os.Parcelable

import com.beltalia.emismobile.entities.templates.Code
import com.google.gson.annotations.SerializedName

class AnnotationConfigureData(@JvmField @field:SerializedName("imageGuid") var imageGuid: String? = null,
        @JvmField @field:SerializedName("imageName") var imageName: String? = null,
        @JvmField @field:SerializedName("codeDefinition") var codeDefinition: Code? = null) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnnotationConfigureData) return false
        if (imageGuid != other.imageGuid) return false
        if (imageName != other.imageName) return false
        return if (codeDefinition != other.codeDefinition) false else true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so an all-null instance hashes
        // to 0; with only imageGuid set, the result is that string's hash times 961.
        var result = imageGuid.hashCode()
        result = 31 * result + imageName.hashCode()
        result = 31 * result + codeDefinition.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnnotationConfigureData(imageGuid=" + imageGuid + ", imageName=" + imageName + ", code=" + codeDefinition + ")"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(imageGuid)
        out.writeString(imageName)
        // The 0 or 1 flag tells the reader whether Code data follows; without it a null Code could
        // not be told apart from whatever is written next.
        if (codeDefinition == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            codeDefinition!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnnotationConfigureData> = object : Parcelable.Creator<AnnotationConfigureData> {
            override fun newArray(size: Int): Array<AnnotationConfigureData?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(`in`: Parcel): AnnotationConfigureData {
                // Reads imageGuid, imageName and then the flag, in write order; a 0 flag yields a
                // null Code and reads nothing more.
                return AnnotationConfigureData(
                        `in`.readString(),
                        `in`.readString(),
                        if (`in`.readInt() == 0) null else Code.CREATOR.createFromParcel(`in`))
            }
        }
    }
}
