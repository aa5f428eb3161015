/*
 * Groups a section type label with its list of SectionEvent entries for Gson deserialization and
 * Android Parcel transfer, writing the events as a presence flag, a count and then each event's
 * body in sequence.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Sections(
    @SerializedName("sectionType")
    var sectionType: String? = null,
    @SerializedName("events")
    var events: ArrayList<SectionEvent>? = null
): Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sectionType)
        // A null list writes 0 alone, while a non-null list writes 1 and its size, so an empty
        // list is restored as empty rather than null.
        if (events == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeInt(events!!.size)
            for(entity in events!!) {
                entity.writeToParcel(dest, flags)
            }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Sections> {
        override fun createFromParcel(parcel: Parcel): Sections {
            val sectionType = parcel.readString()
            val intByte = parcel.readInt()
            var events: ArrayList<SectionEvent>? = null
            if (intByte != 0) {
                val eventSize = parcel.readInt()
                // The list is presized to the count read from the parcel, and the loop then
                // consumes exactly that many event bodies.
                events = ArrayList(eventSize)
                for (i in 0 until eventSize) {
                    val event = SectionEvent.CREATOR.createFromParcel(parcel)
                    events.add(event)
                }
            }
            return Sections(sectionType, events)
        }

        override fun newArray(size: Int): Array<Sections?> {
            return arrayOfNulls(size)
        }
    }
}
