/*
 * Wraps a CareEpisode with the date label, location and list state needed to show it as a
 * selectable item, and builds display strings from those parts.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class CareEpisodeWrapper : Parcelable, IDisplayText {

    var episode: CareEpisode? = null
    /**
     * Read-only alias of episode; changes go through episode.
     */
    val careEpisode: CareEpisode? get() = episode
    var dateLabel: String? = null
    var location: String? = null
    var selected: Boolean = false
    var visible: Boolean = false
    var position: Int = 0
    var key: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    /**
     * Builds "title on date (location)". The "title on " part is dropped when there is no episode
     * or title, and the bracketed part is dropped when location is null. For example, title
     * Review, dateLabel Mon 3rd and location Ward 3 give Review on Mon 3rd (Ward 3).
     */
    override val displayText: String get() {
        var summary = ""

        if (episode != null) {
            if (episode!!.title != null) {
                summary = episode!!.title + " on "
            }
        }

        summary += dateLabel

        if (location != null) {
            summary += " ($location)"
        }

        return summary

    }


    /**
     * key is not compared, so two wrappers that differ only in key are equal; episode is compared
     * with CareEpisode.equals.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is CareEpisodeWrapper) {
            if (episode != other.episode) return false;
            if (dateLabel != other.dateLabel) return false;
            if (location != other.location) return false;
            if (selected != other.selected) return false;
            if (visible != other.visible) return false;
            if (position != other.position) return false;

            true
        } else false
    }

    /**
     * Returns an empty string unless both the episode and its displayText are set. Otherwise, for
     * example, displayText Clinic, location Ward 3 and title Review give Clinic at Ward 3
     * (Review).
     */
    fun getSummary(): String {
        var summary = ""

        if (episode != null && episode!!.displayText != null) {
            summary = episode!!.displayText + " at " + location + " (" + episode!!.title + ")"
        }

        return summary
    }

    companion object CREATOR : Parcelable.Creator<CareEpisodeWrapper> {
        override fun createFromParcel(parcel: Parcel): CareEpisodeWrapper {
            parcel.readInt()
            return CareEpisodeWrapper()
        }


        override fun newArray(size: Int): Array<CareEpisodeWrapper?> {
            return arrayOfNulls(size)
        }
    }

}
