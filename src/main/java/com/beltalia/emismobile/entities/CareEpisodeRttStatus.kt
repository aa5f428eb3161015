/*
 * Holds one RTT status entry of a care episode. The clock state, term and numeric code come from
 * JSON. Rank and level have no @SerializedName, so Gson matches them by their own names. equals
 * compares all five values, which lets CareEpisode compare its status fields and lists element by
 * element.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CareEpisodeRttStatus : Parcelable {

    @SerializedName("rttClockState")
    var rttClockState: String? = null

    @SerializedName("term")
    var term: String? = null

    /**
     * Stays 0 when the JSON has no code key.
     */
    @SerializedName("code")
    var code: Long = 0

    var rank: Int = 0
    var level: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }


    override fun equals(other: Any?): Boolean {
        return if (other is CareEpisodeRttStatus) {
            if (code != other.code) return false;
            if (rttClockState != other.rttClockState) return false;
            if (term != other.term) return false;
            if (level != other.level) return false;
            if (rank != other.rank) return false;
            true
        } else false
    }

    companion object CREATOR : Parcelable.Creator<CareEpisodeRttStatus> {
        override fun createFromParcel(parcel: Parcel): CareEpisodeRttStatus {
            parcel.readInt()
            return CareEpisodeRttStatus()
        }


        override fun newArray(size: Int): Array<CareEpisodeRttStatus?> {
            return arrayOfNulls(size)
        }
    }
}
