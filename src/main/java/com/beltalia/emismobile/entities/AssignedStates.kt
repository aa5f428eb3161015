/*
 * Pairs a state GUID with its display text and lets the pair travel through an Android Parcel.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AssignedStates(


        @SerializedName("stateGuid")
        val stateGuid: String,

        @SerializedName("displayText")
        val displayText: String
) : Parcelable{
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssignedStates> {
            override fun createFromParcel(source: Parcel): AssignedStates {
                // Reads the two strings in the order writeToParcel writes them; a null string
                // makes !! throw NullPointerException.
                return AssignedStates(source.readString()!!,
                    source.readString()!!)
            }
            override fun newArray(size: Int): Array<AssignedStates?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0;
    }

    /**
     * The write order must stay stateGuid then displayText to match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(stateGuid)
        dest.writeString(displayText)
    }
}
