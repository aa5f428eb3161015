/*
 * Holds one care episode as Gson reads it from JSON, filling each annotated property from the key
 * named in its @SerializedName. The rttStatus, previousRttStatus and validNextStatuses values are
 * CareEpisodeRttStatus objects. Because of that, comparing two episodes also relies on that
 * class's field-by-field equals. The class is Parcelable, and equals compares values rather than
 * identity.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CareEpisode : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("title")
    var title: String? = null

    // The schedule editor's placeholder episode sets its title under this name.
    var name: String?
        get() = title
        set(value) { title = value }

    @SerializedName("displayText")
    var displayText: String? = null

    @SerializedName("serviceId")
    var serviceId: String? = null

    @SerializedName("startDate")
    var startDate: String? = null

    @SerializedName("endDate")
    var endDate: String? = null

    @SerializedName("rttPeriodStartDate")
    var rttPeriodStartDate: String? = null

    @SerializedName("rttStatus")
    var rttStatus: CareEpisodeRttStatus? = null

    @SerializedName("contact")
    var contact: String? = null

    @SerializedName("subject")
    var subject: String? = null

    @SerializedName("previousRttStatus")
    var previousRttStatus: CareEpisodeRttStatus? = null

    @SerializedName("validNextStatuses")
    var validNextStatuses: List<CareEpisodeRttStatus>? = null

    var sortOrder = 0
    var revision = 0

    @SerializedName("elapsedTime")
    var elapsedTime: String? = null

    @SerializedName("currentState")
    var currentState: String? = null

    /**
     * Gson fills this from the JSON key isActive, and it stays false when that key is missing;
     * postAcceptanceActive below maps the same way from isPostAcceptanceActive.
     */
    @SerializedName("isActive")
    var active = false

    @SerializedName("isPostAcceptanceActive")
    var postAcceptanceActive = false

    @SerializedName("episodeId")
    var episodeId: Long? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }


    /**
     * Checks every stored property in turn and returns false at the first difference. name is not
     * checked on its own because it only reads and writes title. validNextStatuses uses List
     * equality, which compares elements in order with CareEpisodeRttStatus.equals, so the same
     * statuses in another order make two episodes unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is CareEpisode) {
            if (contact != other.contact) return false
            if (displayText != other.displayText) return false
            if (id != other.id) return false
            if (rttPeriodStartDate != other.rttPeriodStartDate) return false
            if (serviceId != other.serviceId) return false
            if (startDate != other.startDate) return false
            if (title != other.title) return false
            if (validNextStatuses != other.validNextStatuses) return false
            if (previousRttStatus != other.previousRttStatus) return false
            if (subject != other.subject) return false
            if (rttStatus != other.rttStatus) return false
            if (endDate != other.endDate) return false
            if (sortOrder != other.sortOrder) return false
            if (revision != other.revision) return false
            if (elapsedTime != other.elapsedTime ) return false
            if (currentState != other.currentState ) return false
            if (active != other.active) return false
            if (postAcceptanceActive != other.postAcceptanceActive) return false
            if (episodeId != other.episodeId) return false
            true
        } else false
    }

    companion object CREATOR : Parcelable.Creator<CareEpisode> {
        override fun createFromParcel(parcel: Parcel): CareEpisode {
            parcel.readInt()
            return CareEpisode()
        }


        override fun newArray(size: Int): Array<CareEpisode?> {
            return arrayOfNulls(size)
        }
    }

}
