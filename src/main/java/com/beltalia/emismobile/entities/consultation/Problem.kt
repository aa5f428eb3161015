/*
 * Holds one consultation problem, which Gson fills from JSON by the SerializedName keys and which
 * Android can carry in a Parcel. Serialization is positional, so writeToParcel and
 * CREATOR.createFromParcel must list the fields in identical order. Nullable Ints and Longs are
 * preceded by a 0/1 presence int. childObservations and qualifiers are sent as a presence int, an
 * element count and each element written by its own writeToParcel, and they are rebuilt through
 * the matching SectionEvent or Qualifier creator. The layout resembles the observation's but
 * starts with durationDays and has no trailing event guid, so the two parcel forms cannot be
 * swapped.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode, toString and copy include the private childObservations,
 * effectiveDateTimeFormat and componentOccurence, even though outside code cannot read them
 * directly.
 */
data class Problem(
        @SerializedName("durationDays") var durationDays: Int? = null,
        @SerializedName("episodeStatus") var episodeStatus: String? = null,
        @SerializedName("episodeStatusStyle") var episodeStatusStyle: String? = null,
        @SerializedName("problemStatus") var problemStatus: String? = null,
        @SerializedName("significance") var significance: String? = null,
        @SerializedName("originalTermStyle") var originalTermStyle: String? = null,
        @SerializedName("effectiveDateTime") var effectiveDateTime: String? = null,
        @SerializedName("childObservations") private var childObservations: ArrayList<SectionEvent>? = null,
        @SerializedName("associatedText") var associatedText: List<String>? = null,

        @SerializedName("componentIdentifier") var componentIdentifier: String? = null,
        @SerializedName("codeId") var codeId: Long? = null,
        @SerializedName("originalTerm") var originalTerm: String? = null,
        @SerializedName("eventGuid") var eventGuid: String? = null,
        @SerializedName("originalTermColor") var originalTermColor: String? = null,
        @SerializedName("associatedTextColor") var associatedTextColor: String? = null,
        @SerializedName("displayDate") var displayDate: String? = null,
        @SerializedName("effectiveDateTimeFormat") private var effectiveDateTimeFormat: String? = null,
        @SerializedName("componentOccurence") private var componentOccurence: Int? = null,
        @SerializedName("qualifiers") var qualifiers: ArrayList<Qualifier>? = null,
        @SerializedName("qualifierText") var qualifierText: String? = null,
        @SerializedName("qualifierTextColor") var qualifierTextColor: String? = null


) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Problem> = object : Parcelable.Creator<Problem> {
            // Mirrors writeToParcel step by step; each read consumes exactly what the matching
            // write produced, so changing one side alone corrupts every later field.
            override fun createFromParcel(source: Parcel): Problem {
                // A 0 means durationDays was null and no value follows; otherwise the next int is
                // the day count, so the ints 1,7 give 7 days.
                val containsdurationDaysValue = source.readInt()
                val containsdurationDaysObject = containsdurationDaysValue != 0
                val durationDays = if (containsdurationDaysObject) source.readInt() else null
                val episodeStatus = source.readString()
                val episodeStatusStyle = source.readString()
                val problemStatus = source.readString()
                val significance = source.readString()
                val originalTermStyle = source.readString()
                val effectiveDateTime = source.readString()

                // Zero stands for a null list; otherwise a count and that many SectionEvent
                // payloads follow, and a count of 0 yields an empty ArrayList rather than null.
                val containschildObservations = source.readInt()
                val childObservations = if (containschildObservations == 0) null else {
                    val count = source.readInt()
                    val childObservations = ArrayList<SectionEvent>(count)
                    if (count > 0) {
                        for (i in 0 until count) {
                            // Relies on SectionEvent's creator reading exactly its own written
                            // bytes, or the following associatedText read starts at the wrong
                            // place.
                            val childObservationsItem = SectionEvent.CREATOR.createFromParcel(source)
                            childObservations.add(childObservationsItem)
                        }
                    }
                    childObservations
                }
                // A null list written by writeStringList comes back as null here, not as an empty
                // list.
                val associatedText = source.createStringArrayList()
                val componentIdentifier = source.readString()
                val containscodeIdValue = source.readInt()
                val containscodeIdObject = containscodeIdValue != 0
                // The Long is read only when its presence flag was non-zero, matching the
                // conditional writeLong.
                val codeId = if (containscodeIdObject) source.readLong() else null
                val originalTerm = source.readString()
                val eventGuid = source.readString()
                val originalTermColor = source.readString()
                val associatedTextColor = source.readString()
                val displayDate = source.readString()
                val effectiveDateTimeFormat = source.readString()

                val containscomponentOccurenceValue = source.readInt()
                val containscomponentOccurenceObject = containscomponentOccurenceValue != 0
                val componentOccurence = if (containscomponentOccurenceObject) source.readInt() else null
                val containsqualifiers = source.readInt()
                // Uses the same presence-count-elements layout as childObservations, with
                // Qualifier's creator reading each entry.
                val qualifiers = if (containsqualifiers == 0) null else {
                    val count = source.readInt()
                    val qualifiers = ArrayList<Qualifier>(count)
                    if (count > 0) {
                        for (i in 0 until count) {
                            val qualifiersItem = Qualifier.CREATOR.createFromParcel(source)
                            qualifiers.add(qualifiersItem)
                        }
                    }
                    qualifiers
                }
                val qualifierText = source.readString()
                val qualifierTextColor = source.readString()
                // The constructor takes these positionally, so the argument order must stay
                // aligned with the parameter list.
                return Problem(durationDays, episodeStatus, episodeStatusStyle, problemStatus, significance, originalTermStyle, effectiveDateTime, childObservations, associatedText, componentIdentifier, codeId, originalTerm, eventGuid, originalTermColor, associatedTextColor, displayDate, effectiveDateTimeFormat, componentOccurence, qualifiers, qualifierText, qualifierTextColor)
            }

            // Supplies a null-filled array of the requested size for Parcel's array unflattening.
            override fun newArray(size: Int): Array<Problem?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Emits fields in the order createFromParcel expects, putting a presence marker before each
    // nullable number and list so that null survives the round trip.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // True only when durationDays is non-null; a value of 7 writes the ints 1 and 7, while
        // null writes a single 0.
        val somedurationDays = durationDays?.let { true } ?: false
        dest.writeInt(if (somedurationDays) 1 else 0)
        if (somedurationDays) {
            dest.writeInt(durationDays!!)
        }
        dest.writeString(episodeStatus)
        dest.writeString(episodeStatusStyle)
        dest.writeString(problemStatus)
        dest.writeString(significance)
        dest.writeString(originalTermStyle)
        dest.writeString(effectiveDateTime)
        // A local copy of the mutable property lets the compiler treat it as non-null inside the
        // else branch.
        val childObservations = this.childObservations
        if (childObservations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size is written first so that the reader knows how many SectionEvent payloads to
            // consume.
            dest.writeInt(childObservations.size)
            for (i in childObservations) {
                i.writeToParcel(dest, flags)
            }
        }
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
        // The check is repeated and !! is used because codeId is a var property that Kotlin will
        // not smart-cast.
        dest.writeInt(if (codeId == null) 0 else 1)
        if (codeId != null) {
            dest.writeLong(codeId!!)
        }
        dest.writeString(originalTerm)
        dest.writeString(eventGuid)
        dest.writeString(originalTermColor)
        dest.writeString(associatedTextColor)
        dest.writeString(displayDate)
        dest.writeString(effectiveDateTimeFormat)
        val somecomponentOccurence = componentOccurence?.let { true } ?: false
        dest.writeInt(if (somecomponentOccurence) 1 else 0)
        if (somecomponentOccurence) {
            dest.writeInt(componentOccurence!!)
        }

        // Same layout as childObservations; an empty qualifiers list writes 1 then 0 and reads
        // back as empty, not null.
        val qualifiers = this.qualifiers
        if (qualifiers == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(qualifiers.size)
            for (i in qualifiers) {
                i.writeToParcel(dest, flags)
            }
        }
        dest.writeString(qualifierText)
        dest.writeString(qualifierTextColor)
    }

    // Returns 0 because no file descriptors are written.
    override fun describeContents(): Int {
        return 0
    }
}
