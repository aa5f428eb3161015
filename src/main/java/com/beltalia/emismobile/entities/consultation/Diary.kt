/*
 * Holds one consultation diary entry that Gson fills from the JSON keys named in each
 * @SerializedName, and lets it pass between Android components as a Parcelable. writeToParcel
 * writes the fields in declaration order, and the Parcel constructor, reached through CREATOR,
 * reads them back in exactly that order. Any field that is added, removed or reordered must
 * therefore change in both places. Before each nullable number and before the child list comes an
 * int flag: 0 for null, 1 for present.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Diary constructor(
        @SerializedName("pretext")
        var pretext: String? = null,
        @SerializedName("effectiveDateTime")
        var effectiveDateTime: String? = null,
        @SerializedName("childObservations")
        private var childObservations: ArrayList<SectionEvent>? = null,
        @SerializedName("associatedText")
        var associatedText: List<String>? = null,
        @SerializedName("componentIdentifier")
        var componentIdentifier: String? = null,
        @SerializedName("codeId")
        var codeId: Long? = null,
        @SerializedName("originalTerm")
        var originalTerm: String? = null,
        @SerializedName("eventGuid")
        var eventGuid: String? = null,
        @SerializedName("originalTermColor")
        var originalTermColor: String? = null,
        @SerializedName("associatedTextColor")
        var associatedTextColor: String? = null,
        @SerializedName("displayDate")
        var displayDate: String? = null,
        @SerializedName("effectiveDateTimeFormat")
        private var effectiveDateTimeFormat: String? = null,
        @SerializedName("componentOccurence")
        private var componentOccurence: Int? = null
): Parcelable {
    /**
     * Rebuilds a Diary from a Parcel written by writeToParcel; each argument consumes the next
     * value in the stream, so the order of the arguments is the wire format.
     */
    constructor(source: Parcel): this(
            source.readString(),
            source.readString(),
            source.run {
                // Reads the presence flag, then the count, then that many SectionEvent records; a
                // flag of 0 gives null rather than an empty list, so null and empty stay distinct
                // after the round trip.
                readInt().let { nullability ->
                    if (nullability == 0) {
                        null
                    } else {
                        val size = readInt()
                        ArrayList<SectionEvent>(size).apply {
                            // The entries carry no per-item length, so each read relies on
                            // SectionEvent consuming exactly what its own writeToParcel wrote.
                            for (i in 0 until size) { add(SectionEvent.CREATOR.createFromParcel(source)) }
                        }
                    }
                }
            },
            source.createStringArrayList(),
            source.readString(),
            source.run { readInt().let { nullability ->
                if (nullability == 0) null else readLong()
            } },
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.run { readInt().let { nullability ->
                if (nullability == 0) null else readInt()
            } }
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pretext)
        dest.writeString(effectiveDateTime)
        if (childObservations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // For a list of three events this writes 1, then 3, then the three event payloads in
            // list order.
            dest.writeInt(childObservations!!.size)
            for (event in childObservations!!) {
                event.writeToParcel(dest, flags)
            }
        }
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
        // Example: codeId 42 is written as int 1 followed by long 42, while null is a single int
        // 0, matching the readInt check in the constructor.
        if (codeId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(codeId!!)
        }
        dest.writeString(originalTerm)
        dest.writeString(eventGuid)
        dest.writeString(originalTermColor)
        dest.writeString(associatedTextColor)
        dest.writeString(displayDate)
        dest.writeString(effectiveDateTimeFormat)
        if (componentOccurence == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(componentOccurence!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Diary> = object : Parcelable.Creator<Diary> {
            // Android calls this to recreate instances; it delegates to the Parcel constructor.
            override fun createFromParcel(source: Parcel): Diary = Diary(source)
            override fun newArray(size: Int): Array<Diary?> = arrayOfNulls(size)
        }
    }
}
