/*
 * Holds a consultation page: a list of Sections plus the same event fields that
 * ConsultationEventBase carries, parsed by Gson and passed between Android components as a
 * Parcelable. writeToParcel writes sections first and then the remaining fields in declaration
 * order. The Parcel constructor reads them back in that exact sequence, with an int flag of 0 or 1
 * ahead of each nullable list or number. The companion acts as the Parcelable CREATOR and also
 * offers a static copy helper callable from Java. Any change to the field set must be made in the
 * writer and the reader together.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Only sections is public. Outside Kotlin code cannot read the other fields directly, but the
 * companion can, because it sits inside the class.
 */
data class ConsultationPages(
    @SerializedName("sections") var sections: ArrayList<Sections>? = null,
    @SerializedName("effectiveDateTime") private var effectiveDateTime: String? = null,
    @SerializedName("childObservations") private var childObservations: ArrayList<SectionEvent>? = null,
    @SerializedName("associatedText") private var associatedText: List<String>? = null,
    @SerializedName("componentIdentifier") private var componentIdentifier: String? = null,
    @SerializedName("codeId") private var codeId: Long? = null,
    @SerializedName("originalTerm") private var originalTerm: String? = null,
    @SerializedName("eventGuid") private var eventGuid: String? = null,
    @SerializedName("originalTermColor") private var originalTermColor: String? = null,
    @SerializedName("associatedTextColor") private var associatedTextColor: String? = null,
    @SerializedName("displayDate") private var displayDate: String? = null,
    @SerializedName("effectiveDateTimeFormat") private var effectiveDateTimeFormat: String? = null,
    @SerializedName("componentOccurence") private var componentOccurence: Int? = null,
):Parcelable {
    /**
     * The read order mirrors writeToParcel: the sections block, effectiveDateTime, the
     * childObservations block, the string list, and so on. This positional read works because
     * Kotlin evaluates arguments left to right.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else ArrayList<Sections>().also { list ->
            val size = parcel.readInt()
            // For sections [a, b] the stream holds 1, then 2, then a's bytes and b's bytes, so
            // this loop runs twice.
            repeat(size) {
                list.add(Sections.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        if (parcel.readInt() == 0) null else ArrayList<SectionEvent>().also { list ->
            val size = parcel.readInt()
            repeat(size) {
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
        // Sections goes first because the constructor's first argument reads its flag. Moving it
        // would misalign every later field.
        if (sections == null) {
            parcel.writeInt(0) // Indicate null
        } else {
            parcel.writeInt(1) // Indicate not null
            parcel.writeInt(sections!!.size) // Write size of list
            for (section in sections!!) {
                section.writeToParcel(parcel, flags) // Write each Sections object
            }
        }

        parcel.writeString(effectiveDateTime)
        if (childObservations == null) {
            parcel.writeInt(0) // Indicate null
        } else {
            parcel.writeInt(1) // Indicate not null
            parcel.writeInt(childObservations!!.size) // Write size of list
            for (child in childObservations!!) {
                child.writeToParcel(
                    parcel, flags
                ) // Write each SectionEvent object
            }
        }
        // writeStringList handles null itself, so this list needs no flag. createStringArrayList
        // on the reading side returns null for it.
        parcel.writeStringList(associatedText)
        parcel.writeString(componentIdentifier)
        // A codeId of 7 writes 1 and then 7. A null writes only 0, and the reader then skips
        // readLong.
        if (codeId == null) {
            parcel.writeInt(0) // Indicate null
        } else {
            parcel.writeInt(1) // Indicate not null
            parcel.writeLong(codeId!!) // Write actual value
        }
        parcel.writeString(originalTerm)
        parcel.writeString(eventGuid)
        parcel.writeString(originalTermColor)
        parcel.writeString(associatedTextColor)
        parcel.writeString(displayDate)
        parcel.writeString(effectiveDateTimeFormat)
        if (componentOccurence == null) {
            parcel.writeInt(0) // Indicate null
        } else {
            parcel.writeInt(1) // Indicate not null
            parcel.writeInt(componentOccurence!!) // Write actual value
        }
    }

    override fun describeContents(): Int {
        return 0
    }
    companion object CREATOR : Parcelable.Creator<ConsultationPages> {
        override fun createFromParcel(parcel: Parcel): ConsultationPages {
            return ConsultationPages(parcel)
        }
        override fun newArray(size: Int): Array<ConsultationPages?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun copy(consultationPages:ConsultationPages): ConsultationPages =
            ConsultationPages(consultationPages.sections, consultationPages.effectiveDateTime, consultationPages.childObservations, consultationPages.associatedText, consultationPages.componentIdentifier, consultationPages.codeId, consultationPages.originalTerm, consultationPages.eventGuid, consultationPages.originalTermColor, consultationPages.associatedTextColor, consultationPages.displayDate, consultationPages.effectiveDateTimeFormat, consultationPages.componentOccurence)

    }
}
