/*
 * Medication holds one medication entry that Gson fills from JSON through the SerializedName keys
 * and that Android passes between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel share one fixed field order, so any added, removed or reordered
 * property must change both in step. Nullable numbers and the childObservations list are written
 * with a 0/1 presence int in front, while strings and the string list rely on Parcel's own null
 * handling. equals, hashCode and toString are written out by hand over the same sixteen
 * constructor properties, private ones included.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The private properties can only be read inside this class, yet they still take part in JSON
 * binding, parcelling and equality.
 */
data class Medication (

    /** Dosage/direction for the medication*/
    @SerializedName("dosage") var dosage: String? = null,
    /** Text color of dosage*/
    @SerializedName("dosageTextColor") var dosageTextColor: String? = null,
    @SerializedName("quantityRepresentation") var quantityRepresentation: String? = null,
    /** Text color of quantityRepresentation*/
    @SerializedName("quantityRepresentationTextColor") var quantityRepresentationTextColor: String? = null,
    /** Date and time associated with this medication  */
    @SerializedName("effectiveDateTime") private var effectiveDateTime: String? = null,
    @SerializedName("childObservations") private var childObservations: ArrayList<SectionEvent>? = null,
    @SerializedName("associatedText") var associatedText: List<String>? = null,
    @SerializedName("componentIdentifier") var componentIdentifier: String? = null,
    @SerializedName("codeId") private var codeId: Long? = null,
    @SerializedName("originalTerm") var originalTerm: String? = null,
    /** GUID value associated with this medication object  */
    @SerializedName("eventGuid") private var eventGuid: String? = null,
    /** Text color of originalTerm**/
    @SerializedName("originalTermColor") var originalTermColor: String? = null,
    /** Text color of associatedText*/
    @SerializedName("associatedTextColor") var associatedTextColor: String? = null,
    /** Display date*/
    @SerializedName("displayDate") private var displayDate: String? = null,
    /** Format of effectiveDateTime*/
    @SerializedName("effectiveDateTimeFormat") private var effectiveDateTimeFormat: String? = null,
    @SerializedName("componentOccurence") private var componentOccurence: Int? = null
        ) : Parcelable {

    /**
     * The write order here is the only format the reader knows, because no field names or types
     * are stored, and a mismatch shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dosage)
        parcel.writeString(dosageTextColor)
        parcel.writeString(quantityRepresentation)
        parcel.writeString(quantityRepresentationTextColor)
        parcel.writeString(effectiveDateTime)
        // A null list is written as a single 0, and a non-null one as 1, its size, then each
        // element. For example, two events give 1, 2, the first event's fields, then the second's.
        // An empty list gives 1, 0 and comes back as an empty list, not null.
        if (childObservations == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(childObservations!!.size)
            for (event in childObservations!!) {
                // Each event writes its own fields inline with no class marker, so the reader must
                // rebuild it with SectionEvent.CREATOR directly.
                event.writeToParcel(parcel, flags)
            }
        }
        // Paired with createStringArrayList in the reader, so a list that is not null always comes
        // back as an ArrayList.
        parcel.writeStringList(associatedText)
        parcel.writeString(componentIdentifier)
        // Flag 0 means null; otherwise flag 1 is followed by the long value, and the reader treats
        // any non-zero flag as present.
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

    /**
     * 0 states that the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
        /**
         * Every one of the sixteen properties must match; the lists are compared with their own
         * equals, element by element and in order.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Medication) return false
            if (dosage != other.dosage) return false
            if (dosageTextColor != other.dosageTextColor) return false
            if (quantityRepresentation != other.quantityRepresentation) return false
            if (quantityRepresentationTextColor != other.quantityRepresentationTextColor) return false
            if (effectiveDateTime != other.effectiveDateTime) return false
            if (childObservations != other.childObservations) return false
            if (associatedText != other.associatedText) return false
            if (componentIdentifier != other.componentIdentifier) return false
            if (codeId != other.codeId) return false
            if (originalTerm != other.originalTerm) return false
            if (eventGuid != other.eventGuid) return false
            if (originalTermColor != other.originalTermColor) return false
            if (associatedTextColor != other.associatedTextColor) return false
            if (displayDate != other.displayDate) return false
            if (effectiveDateTimeFormat != other.effectiveDateTimeFormat) return false
            if (componentOccurence != other.componentOccurence) return false

            return true
        }

        /**
         * Each property's hash is folded in with a factor of 31, and null adds 0. If only dosage
         * is set, with hash h, the result is h times 31 to the 15th power, wrapped to Int range.
         * Objects that are equal therefore share a hash, because both methods use the same
         * properties.
         */
        override fun hashCode(): Int {
            var result = dosage?.hashCode() ?: 0
            result = 31 * result + (dosageTextColor?.hashCode() ?: 0)
            result = 31 * result + (quantityRepresentation?.hashCode() ?: 0)
            result = 31 * result + (quantityRepresentationTextColor?.hashCode() ?: 0)
            result = 31 * result + (effectiveDateTime?.hashCode() ?: 0)
            result = 31 * result + (childObservations?.hashCode() ?: 0)
            result = 31 * result + (associatedText?.hashCode() ?: 0)
            result = 31 * result + (componentIdentifier?.hashCode() ?: 0)
            result = 31 * result + (codeId?.hashCode() ?: 0)
            result = 31 * result + (originalTerm?.hashCode() ?: 0)
            result = 31 * result + (eventGuid?.hashCode() ?: 0)
            result = 31 * result + (originalTermColor?.hashCode() ?: 0)
            result = 31 * result + (associatedTextColor?.hashCode() ?: 0)
            result = 31 * result + (displayDate?.hashCode() ?: 0)
            result = 31 * result + (effectiveDateTimeFormat?.hashCode() ?: 0)
            result = 31 * result + (componentOccurence?.hashCode() ?: 0)
            return result
        }

        /**
         * Private fields are printed too, and null values show as the text null.
         */
        override fun toString(): String {
            return "Medication(dosage=$dosage, dosageTextColor=$dosageTextColor, quantityRepresentation=$quantityRepresentation, quantityRepresentationTextColor=$quantityRepresentationTextColor, effectiveDateTime=$effectiveDateTime, childObservations=$childObservations, associatedText=$associatedText, componentIdentifier=$componentIdentifier, codeId=$codeId, originalTerm=$originalTerm, eventGuid=$eventGuid, originalTermColor=$originalTermColor, associatedTextColor=$associatedTextColor, displayDate=$displayDate, effectiveDateTimeFormat=$effectiveDateTimeFormat, componentOccurence=$componentOccurence)"
        }

     companion object CREATOR : Parcelable.Creator<Medication> {
        /**
         * Each read mirrors the write at the same position in writeToParcel, so both methods must
         * stay in the same order.
         */
        override fun createFromParcel(parcel: Parcel): Medication {
            val dosage = parcel.readString()
            val dosageTextColor = parcel.readString()
            val quantityRepresentation = parcel.readString()
            val quantityRepresentationTextColor = parcel.readString()
            val effectiveDateTime = parcel.readString()

            var childObservations : ArrayList<SectionEvent>? = null
            // A non-zero flag means a list follows. The next int is both the element count and the
            // initial capacity, and each element is rebuilt in turn from the same parcel.
            if (parcel.readInt() != 0) {
                val strLength = parcel.readInt()
                childObservations = ArrayList<SectionEvent>(strLength)
                for(i in 0 until strLength) {
                    childObservations!!.add(SectionEvent.CREATOR.createFromParcel(parcel))
                }
            }

            // Gives back null when writeStringList wrote null, which keeps associatedText's null
            // case.
            val associatedText = parcel.createStringArrayList()
            val componentIdentifier = parcel.readString()
            val codeId = parcel.readInt().let { if (it == 0) null else parcel.readLong() }
            val originalTerm = parcel.readString()
            val eventGuid = parcel.readString()
            val originalTermColor = parcel.readString()
            val associatedTextColor = parcel.readString()
            val displayDate = parcel.readString()
            val effectiveDateTimeFormat = parcel.readString()
            // This is the last field read, matching the last write, so the parcel position ends
            // right after this object.
            val componentOccurence = parcel.readInt().let { if (it == 0) null else parcel.readInt() }

            return Medication(dosage, dosageTextColor, quantityRepresentation,
                    quantityRepresentationTextColor, effectiveDateTime, childObservations, associatedText, componentIdentifier,
                    codeId, originalTerm, eventGuid, originalTermColor, associatedTextColor, displayDate, effectiveDateTimeFormat,
                    componentOccurence)
        }

        /**
         * Required by Parcelable.Creator to build typed arrays; every slot starts out null.
         */
        override fun newArray(size: Int): Array<Medication?> = arrayOfNulls(size)
    }
}
