/*
 * Holds one diary entry mapped from JSON by Gson and exposes its organisation id through
 * SharedOrgListener. Equality compares associatedText, date, term, organisation id, status and
 * type, but not sequenceNumber or description, so entries that differ only in those two are equal.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DiaryEntry : Parcelable, SharedOrgListener  {

    /**
     * Fields without SerializedName are still mapped by Gson under their own names by default.
     */
    var sequenceNumber: Int = 0
    @SerializedName("associatedText")
    var associatedText: String? = null
    @SerializedName("date")
    var date: String? = null
    var type: Int = 0
    @SerializedName("term")
    var term: String? = null
    @SerializedName("organisationId")
    var organisationId: String? = null
    var description: String? = null
    var status: String? = null

    override val organisationIdVal: String?
        get() = organisationId

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is DiaryEntry) {
            return false
        } else {
            if (associatedText != (`object` as DiaryEntry).associatedText) {
                return false
            }

            if (date != (`object` as DiaryEntry).date) {
                return false
            }

            if (term != (`object` as DiaryEntry).term) {
                return false
            }


            if (organisationIdVal != (`object` as DiaryEntry).organisationIdVal) {
                return false
            }

            if (status != (`object` as DiaryEntry).status) {
                return false
            }

            return if (type != (`object` as DiaryEntry).type) {
                false
            } else true


        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the int 1 is written, so no field crosses the parcel and a restored entry has default
     * values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiaryEntry> = object : Parcelable.Creator<DiaryEntry> {
            override fun createFromParcel(`in`: Parcel): DiaryEntry {
                // Reading the int keeps the parcel position in step with the write, so anything
                // read after this entry starts in the right place.
                `in`.readInt()
                return DiaryEntry()
            }

            override fun newArray(size: Int): Array<DiaryEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
