/*
 * Pairs an image identifier with its list of annotations from the annotation package, filled from
 * JSON by Gson and passed as a Parcelable. Only imageGuid and annotations go into the parcel. The
 * three styled fields are transient, so Gson skips them and writeToParcel omits them, leaving them
 * null on any copy that CREATOR rebuilds. The annotation list is framed by a presence flag and a
 * count, and the reader uses that count to know how many entries to read.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

data class AnnotatedImage(
        @SerializedName("imageGuid")
        var imageGuid: String? = null,
        @SerializedName("annotations")
        var annotations: ArrayList<com.beltalia.emismobile.entities.annotation.Annotation>? = null
) : Parcelable {

    /**
     * kotlin.jvm.Transient marks the backing field transient, and Gson's default settings exclude
     * transient fields.
     */
    @Transient
    var styledText: SpannableStringBuilder? = null

    @Transient
    var styledTitle: SpannableStringBuilder? = null

    @Transient
    var styledNote: SpannableStringBuilder? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imageGuid)
        // Copying the var into a local lets the null check smart-cast, so the loop needs no !!.
        val tmpAnnotations = this.annotations
        // A null list writes only 0. A list of two writes 1, then 2, then both annotations' own
        // data.
        if (tmpAnnotations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(tmpAnnotations.size)
            for (annotation in tmpAnnotations) {
                annotation.writeToParcel(dest, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnnotatedImage> = object : Parcelable.Creator<AnnotatedImage> {
            override fun createFromParcel(source: Parcel): AnnotatedImage {
                return AnnotatedImage(
                    imageGuid = source.readString(),
                    annotations = if (source.readInt() == 0) {
                        null
                    } else {
                        // Calls the annotation package's creator once per counted entry. The !!
                        // throws if that creator returns null.
                        val annotationsSize = source.readInt()
                        (0 until annotationsSize).mapTo(ArrayList()) { com.beltalia.emismobile.entities.annotation.Annotation.CREATOR.createFromParcel(source)!! }
                    }
                )
            }
            override fun newArray(size: Int): Array<AnnotatedImage?> = arrayOfNulls(size)
        }
    }

}
