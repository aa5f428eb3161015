/*
 * Holds a filled template's title, body, author, dates, flags and stored event JSON, and
 * implements Parcelable by passing a placeholder int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class FilledTemplate : Parcelable {

    var sequenceNumber: Int = 0
    var templateType: Int = 0
    var title: String? = null
    var body: String? = null
    var author: String? = null
    var createdDate: String? = null
    var summary: String? = null
    var organisationId: String? = null
    var isComplete: Boolean = false
    var isArchived: Boolean = false
    /** The consultation's single stored template event JSON, read back for the upload. */
    var event: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the int 1 is written. No field crosses the parcel, so a restored template has default
     * values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilledTemplate> = object : Parcelable.Creator<FilledTemplate> {
            override fun createFromParcel(`in`: Parcel): FilledTemplate {
                // Reading the int back keeps the parcel's position matched to writeToParcel.
                `in`.readInt()
                return FilledTemplate()
            }

            override fun newArray(size: Int): Array<FilledTemplate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
