/*
 * Describes a care episode linked to a care plan and lets it pass between Android components as a
 * Parcelable, writing and reading its four properties in one shared order. carePlanId is marked
 * transient, so Gson skips it by default, yet it is still written to and read from the Parcel.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanLinkedCareEpisode(

    @SerializedName("episodeDescription")
    @JvmField var episodeDescription: String? = null,

    @SerializedName("episodeId")
    @JvmField var episodeId: Long? = null,

    @SerializedName("episodeGuid")
    @JvmField var episodeGuid: String? = null,

    @Transient
    val carePlanId: Int? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * episodeId gets a 0/1 presence marker followed by a long, while carePlanId gets one followed
     * by an int. For example, episodeId 42 writes 1 then 42L.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(episodeDescription)
        if (episodeId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(episodeId!!)
        }
        writeString(episodeGuid)
        if (carePlanId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(carePlanId!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanLinkedCareEpisode> = object : Parcelable.Creator<CarePlanLinkedCareEpisode> {
            // Reads mirror the writes: the marker int comes first, and only a non-zero marker
            // consumes the value that follows.
            override fun createFromParcel(parcel: Parcel): CarePlanLinkedCareEpisode = CarePlanLinkedCareEpisode(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
            override fun newArray(size: Int): Array<CarePlanLinkedCareEpisode?> = arrayOfNulls(size)
        }
    }
}
