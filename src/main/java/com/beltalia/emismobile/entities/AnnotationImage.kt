/*
 * Carries a list of annotations, an image guid and a code for one image. Parcelling reduces it to
 * a marker int, so createFromParcel returns an AnnotationImage with null annotations, guid and
 * code.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.beltalia.emismobile.entities.annotation.Annotation

class AnnotationImage() : Parcelable {
    /**
     * Both the list and its elements may be null.
     */
    var annotations: List<Annotation?>? = null
    var imageGuid: String? = null
    var code: String? = null
    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnnotationImage> = object : Parcelable.Creator<AnnotationImage> {
            override fun createFromParcel(parcel: Parcel): AnnotationImage {
                parcel.readInt()
                return AnnotationImage()
            }

            override fun newArray(size: Int): Array<AnnotationImage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
