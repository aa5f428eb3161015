/*
 * Holds one consultation observation, which Gson fills from JSON by the SerializedName keys and
 * which Android can flatten into a Parcel to pass between components. A Parcel stores no field
 * names, so writeToParcel and CREATOR.createFromParcel must walk the fields in exactly the same
 * order. Each nullable number or flag goes as a 0/1 presence int followed by its value when
 * present. Each nested list goes as a presence int, a count and then every element in its own
 * parcel form. sectionEventGuid is the only field that travels through the parcel alone, and it is
 * written and read last.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Because this is a data class, equals, hashCode, toString and copy cover the private properties
 * too, so two observations that differ only in indent or defaultRange are unequal; Gson sets
 * private fields by reflection just like public ones.
 */
data class Observation(
        @SerializedName("abnormalValue") private var abnormalValue: Boolean? = null,
        @SerializedName("numericValue") private var numericValue: BigDecimal? = null,
        @SerializedName("numericUnits") var numericUnits: String? = null,
        @SerializedName("textValue") var textValue: String? = null,
        @SerializedName("defaultRange") private var defaultRange: String? = null,
        @SerializedName("indent") private var indent: Boolean? = null,
        @SerializedName("textValueColor") var textValueColor: String? = null,
        @SerializedName("effectiveDateTime") var effectiveDateTime: String? = null,
        @SerializedName("childObservations") var childObservations: ArrayList<SectionEvent>? = null,
        @SerializedName("associatedText") var associatedText: List<String>? = null,
        @SerializedName("componentIdentifier") var componentIdentifier: String? = null,

        @SerializedName("codeId") var codeId: Long? = null,
        @SerializedName("originalTerm") var originalTerm: String? = null,
        @SerializedName("eventGuid") var eventGuid: String? = null,
        @SerializedName("originalTermColor") private var originalTermColor: String? = null,
        @SerializedName("associatedTextColor") var associatedTextColor: String? = null,
        @SerializedName("displayDate") var displayDate: String? = null,
        @SerializedName("effectiveDateTimeFormat") private var effectiveDateTimeFormat: String? = null,
        @SerializedName("componentOccurence") private var componentOccurence: Int? = null,
        @SerializedName("qualifiers") var qualifiers: ArrayList<Qualifier>? = null,
        @SerializedName("qualifierText") var qualifierText: String? = null,
        @SerializedName("qualifierTextColor") var qualifierTextColor: String? = null,

        // Not part of the JSON; only carried through the parcel
        @Transient var sectionEventGuid: String? = null

) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Observation> = object : Parcelable.Creator<Observation> {
            // Reads values in the same sequence writeToParcel emits them; a field added or moved
            // on only one side shifts every later read onto the wrong bytes.
            override fun createFromParcel(source: Parcel): Observation {
                // Despite the local names, this is the presence flag for abnormalValue: 0 means
                // null with nothing more to read, and non-zero means a second int follows holding
                // the Boolean, so the ints 1,0 give false.
                val containnumericValueValue = source.readInt()
                val containnumericValueObject = containnumericValueValue != 0
                val numericValue = if (containnumericValueObject) (source.readInt() != 0) else null
                // writeSerializable accepts null, so the cast is to the nullable BigDecimal and a
                // missing numericValue comes back as null.
                val somenumericValue = source.readSerializable() as BigDecimal?
                val numericUnits = source.readString()
                val textValue = source.readString()
                val defaultRange = source.readString()

                val containsindentValue = source.readInt()
                val containsindentObject = containsindentValue != 0
                val indent = if (containsindentObject) (source.readInt() != 0) else null
                val textValueColor = source.readString()

                val effectiveDateTime = source.readString()
                // A 0 here means the list was null; otherwise a count and that many SectionEvent
                // payloads follow, so an empty list (ints 1,0) comes back as an empty ArrayList,
                // not null.
                val containchildObservations = source.readInt()
                val childObservations = if (containchildObservations == 0) null else {
                    val count = source.readInt()
                    val childObservations = ArrayList<SectionEvent>(count)
                    if (count > 0) {
                        for (i in 0 until count) {

                            // SectionEvent's creator must consume exactly the bytes its
                            // writeToParcel produced, or the fields read after this list are
                            // misaligned.
                            val childObservationsItem = SectionEvent.CREATOR.createFromParcel(source)
                            childObservations.add(childObservationsItem)
                        }
                    }
                    childObservations
                }
                // createStringArrayList returns null when writeStringList was given null, so null
                // and empty associatedText stay distinct.
                val associatedText = source.createStringArrayList()
                val componentIdentifier = source.readString()
                val containscodeIdValue = source.readInt()
                val containscodeIdObject = containscodeIdValue != 0
                // The value is read with readLong to match writeLong; reading an int here would
                // leave four bytes behind and shift everything after it.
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
                val sectionEventGuid = source.readString()
                // Arguments are positional, so this order must follow the constructor's parameter
                // order: the first local is the abnormalValue Boolean and the second is the
                // BigDecimal numeric value.
                return Observation(numericValue, somenumericValue, numericUnits, textValue, defaultRange, indent, textValueColor, effectiveDateTime, childObservations, associatedText, componentIdentifier, codeId, originalTerm, eventGuid, originalTermColor, associatedTextColor, displayDate, effectiveDateTimeFormat, componentOccurence, qualifiers, qualifierText, qualifierTextColor, sectionEventGuid)
            }

            // Returns an array of nulls of the requested size, which Parcel uses when it
            // unflattens arrays of observations.
            override fun newArray(size: Int): Array<Observation?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Writes every field in the fixed order that createFromParcel reads them, with a presence
    // marker in front of each nullable primitive and list.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The expression is true exactly when abnormalValue is non-null: true writes 1,1; false
        // writes 1,0; null writes only 0.
        val someabnormalValue = abnormalValue?.let { true } ?: false
        dest.writeInt(if (someabnormalValue) 1 else 0)
        if (someabnormalValue) {
            dest.writeInt(if (abnormalValue!!) 1 else 0)
        }
        dest.writeSerializable(numericValue)
        dest.writeString(numericUnits)
        dest.writeString(textValue)
        dest.writeString(defaultRange)

        val someindent = indent?.let { true } ?: false
        dest.writeInt(if (someindent) 1 else 0)
        if (someindent) {
            dest.writeInt(if (indent!!) 1 else 0)
        }
        dest.writeString(textValueColor)

        dest.writeString(effectiveDateTime)
        // Copying the mutable property into a local lets Kotlin smart-cast it to non-null for size
        // and iteration.
        val childObservations = this.childObservations
        if (childObservations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The count goes before the elements so that the reader can presize the list and knows
            // how many SectionEvent payloads to consume.
            dest.writeInt(childObservations.size)
            for (i in childObservations) {
                i.writeToParcel(dest, flags)
            }
        }
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
        // codeId is a var property, so Kotlin cannot smart-cast it after the null check, and the
        // following line needs the !! assertion; the value 42 writes the int 1 and then the long
        // 42.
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
        // Written last to match the final read in createFromParcel; Gson skips this field because
        // it is transient.
        dest.writeString(sectionEventGuid)
    }

    // Returns 0 because the class flattens no file descriptors.
    override fun describeContents(): Int {
        return 0
    }
}
