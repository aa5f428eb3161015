/*
 * Holds one immunisation record read by Gson and exposes its organisation id through
 * SharedOrgListener. Parcelling goes through Gson in both directions: writeToParcel turns every
 * non-transient field into one string, and the creator parses that string back. Both sides
 * therefore depend on the same Gson field mapping.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class  Immunisation : Parcelable, SharedOrgListener {

    override val organisationIdVal: String? get() {
        return organisationId
    }

    var recordId: Int = 0
    var version: Int = 0
    @SerializedName("date") var date: String? = null
    @SerializedName("term") var term: String? = null
    @SerializedName("associatedText") var associatedText: String? = null
    @SerializedName("history") var history : com.google.gson.JsonArray? = null
    @SerializedName("organisationId") var organisationId: String? = null
    var items: List<Immunisation>? = null
    var displayText: String? = null

    /**
     * Compares version, date, term, associated text and organisation id; recordId, history, items
     * and displayText are ignored, so two records with different ids can be equal.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Immunisation -> {
                if (version != other.version) false
                else if (date != other.date) false
                else if (term != other.term) false
                else if (associatedText != other.associatedText) false
                else if(organisationIdVal != other.organisationIdVal) false
                else true
            }
            else            -> false
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The whole entry crosses the parcel as its Gson JSON, so a restored screen keeps it.
        dest.writeString(Gson().toJson(this))
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Immunisation> = object : Parcelable.Creator<Immunisation> {
            override fun createFromParcel(source: Parcel): Immunisation {
                // Reads the single string written by writeToParcel; nested items and history come
                // back through the same JSON.
                return Gson().fromJson(source.readString(), Immunisation::class.java)
            }

            override fun newArray(size: Int): Array<Immunisation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
