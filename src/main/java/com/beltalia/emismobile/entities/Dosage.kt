package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Holds a dosage's text, frequency, duration and quantity, exposes the text as display text, and
 * can be both parcelled and Java-serialized. Equality compares frequency, duration, text and
 * quantity.
 */
class Dosage : Parcelable, IDisplayText, Serializable {
    @SerializedName("text")
    var text: String? = null
    var frequency: Int = 0
    private var duration: Int = 0
    @SerializedName("quantity")
    var quantity: Float = 0.toFloat()

    override val displayText: String?
        get() = text

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is Dosage) {
            return false
        } else {

            if (frequency != `object`.frequency) {
                return false
            }

            if (duration != `object`.duration) {
                return false
            }

            if (displayText != `object`.displayText) {
                return false
            }

            // The Float values compare by IEEE rules here, so 0.0f and -0.0f count as equal.
            return if (quantity != `object`.quantity) {
                false
            } else true


        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The parcel carries only the int 1. The creator reads it back and returns a Dosage with
     * default values, so text, frequency and quantity are not carried.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Dosage> = object : Parcelable.Creator<Dosage> {
            override fun createFromParcel(`in`: Parcel): Dosage {
                `in`.readInt()
                return Dosage()
            }

            override fun newArray(size: Int): Array<Dosage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
