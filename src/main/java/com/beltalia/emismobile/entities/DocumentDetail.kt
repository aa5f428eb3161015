/*
 * Holds one document entry filled from JSON by Gson, and offers it as display text (its term) and
 * as a shared-organisation item (its organisationId). Copies come from Object.clone through copy.
 * Equality skips any nullable field that is null on the receiving side and ignores displayName and
 * pageCount.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class DocumentDetail : Parcelable, IDisplayText, SharedOrgListener, Cloneable {

    @SerializedName("fileType")
    var fileType: String? = null
    @SerializedName("size")
    var size: Int = 0
    /**
     * Fields without SerializedName, like this one, are still written and read by Gson under their
     * field names, so they survive the parcel round trip.
     */
    var isDownloaded: Boolean = false
    @SerializedName("associatedText")
    var associatedText: String? = null
    @SerializedName("available")
    var available: Boolean = false
    /**
     * It has a getter but no backing field, so Gson neither writes nor reads it, and it always
     * mirrors available.
     */
    val isAvailable: Boolean get() = available
    @SerializedName("date")
    var date: String? = null
    @SerializedName("term")
    var term: String? = null
    @SerializedName("organisationId")
    var organisationId: String? = null
    @SerializedName("id")
    var id: String? = null
    var displayName: String? = null
    var version: Int = 0
    var sortOrder: Int = 0
    var isShared: Boolean = false
    @SerializedName("observationId")
    var observationId: Long? = null
    var pageCount: Int = 0

    /**
     * Returns the same shallow copy as copy(), typed as Any, so callers must cast.
     */
    public override fun clone(): Any {
        return copy()
    }

    override val organisationIdVal: String?
        get() = organisationId

    override val displayText: String?
        get() = term

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is DocumentDetail) {
            return false
        } else {

            // A null on this side skips the check. With all else equal, a receiver whose
            // associatedText is null matches an argument with "note", while the reverse call
            // returns false.
            if (associatedText != null && associatedText != (`object` as DocumentDetail).associatedText) {
                return false
            }

            if (date != null && date != (`object` as DocumentDetail).date) {
                return false
            }

            if (displayText != null && displayText != (`object` as IDisplayText).displayText) {
                return false
            }

            if (organisationIdVal != null && organisationIdVal != (`object` as SharedOrgListener).organisationIdVal) {
                return false
            }

            if (fileType != null && fileType != (`object` as DocumentDetail).fileType) {
                return false
            }

            if (id != null && id != (`object` as DocumentDetail).id) {
                return false
            }

            if (version != `object`.version) {
                return false
            }

            if (sortOrder != `object`.sortOrder) {
                return false
            }

            if (size != `object`.size) {
                return false
            }

            if (available != `object`.available) {
                return false
            }

            if (isShared != `object`.isShared) {
                return false
            }

            return if (observationId != null && observationId != `object`.observationId) {
                false
            } else isDownloaded == `object`.isDownloaded


        }
    }

    fun copy(): DocumentDetail {
        try {
            // Because the class implements Cloneable, Object.clone copies every field into a new
            // instance. The fields are strings, a boxed Long and primitives, so the copy shares no
            // mutable state.
            return super.clone() as DocumentDetail
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The whole entry crosses the parcel as its Gson JSON, so a restored screen keeps it.
        out.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DocumentDetail> = object : Parcelable.Creator<DocumentDetail> {
            override fun createFromParcel(`in`: Parcel): DocumentDetail {
                // Rebuilds the entry from the single JSON string that writeToParcel wrote; both
                // sides must stay one string each.
                return Gson().fromJson(`in`.readString(), DocumentDetail::class.java)
            }

            override fun newArray(size: Int): Array<DocumentDetail?> {
                return arrayOfNulls(size)
            }
        }
    }
}
