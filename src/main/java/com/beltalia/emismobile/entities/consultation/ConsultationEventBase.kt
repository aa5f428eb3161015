/*
 * Holds one consultation event as Gson reads it and lets Android pass it between components as a
 * Parcelable. writeToParcel and the Parcel constructor share one fixed field order. Each nullable
 * list or number is preceded by an int flag, 0 for null and 1 for present. Any field that is
 * added, removed or reordered must be changed on both sides in the same way, or every later read
 * lands on the wrong bytes.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ConsultationEventBase(
    @SerializedName("effectiveDateTime") private var effectiveDateTime: String? = null,
    @SerializedName("childObservations") private var childObservations: ArrayList<SectionEvent>? = null,
    @SerializedName("associatedText") var associatedText: List<String>? = null,
    @SerializedName("componentIdentifier") var componentIdentifier: String? = null,
    @SerializedName("codeId") private var codeId: Long? = null,
    @SerializedName("originalTerm") var originalTerm: String? = null,
    @SerializedName("eventGuid") private var eventGuid: String? = null,
    @SerializedName("originalTermColor") var originalTermColor: String? = null,
    @SerializedName("associatedTextColor") var associatedTextColor: String? = null,
    @SerializedName("displayDate") private var displayDate: String? = null,
    @SerializedName("effectiveDateTimeFormat") private var effectiveDateTimeFormat: String? = null,
    @SerializedName("componentOccurence") private var componentOccurence: Int? = null,
) : Parcelable {


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Kotlin evaluates arguments
     * left to right, so the argument order is the read order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else ArrayList<SectionEvent>().also { list ->
            val size = parcel.readInt()
            // A flag of 1 with a size of 0 gives an empty list rather than null, so empty and null
            // come back as distinct values.
            repeat(size) {
                // Each SectionEvent must read back exactly the bytes its own writeToParcel wrote.
                // Any mismatch shifts every field after this list.
                list.add(SectionEvent.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.createStringArrayList(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(effectiveDateTime)

        // The constructor reads this flag first to decide whether a size and elements follow.
        if (childObservations == null) {
            parcel.writeInt(0) // Indicate null
        } else {
            parcel.writeInt(1) // Indicate not null
            parcel.writeInt(childObservations!!.size) // Write size of list
            for (sectionEvent in childObservations!!) {
                sectionEvent.writeToParcel(
                    parcel, flags
                ) // Write each SectionEvent
            }
        }

        parcel.writeStringList(associatedText)
        parcel.writeString(componentIdentifier)
        // A null Long cannot go through writeLong, so the flag lets the reader return null without
        // consuming a long. For example, codeId 42 writes 1 and then 42.
        if (codeId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(codeId!!)
        }
        parcel.writeString(originalTerm)
        parcel.writeString(eventGuid)
        parcel.writeString(originalTermColor)
        parcel.writeString(associatedTextColor)
        parcel.writeString(displayDate)
        parcel.writeString(effectiveDateTimeFormat)

        if (componentOccurence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(componentOccurence!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }




    /**
     * Named CREATOR so that it appears as the static CREATOR field that Parcelable requires.
     * createFromParcel delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ConsultationEventBase> {
        override fun createFromParcel(parcel: Parcel): ConsultationEventBase {
            return ConsultationEventBase(parcel)
        }

        override fun newArray(size: Int): Array<ConsultationEventBase?> {
            return arrayOfNulls(size)
        }
    }
}
