/*
 * Holds one consultation annotation, filled from JSON by Gson and passed between Android
 * components as a Parcelable. The nested AnnotatedImage and the list of SectionEvent use their own
 * writers and creators, so this layout also depends on theirs. Nullable non-string values get a
 * leading 0/1 flag. Strings are written directly, because Parcel strings can already carry null.
 * CREATOR reads everything back in the same order. sectionEventGuid is hidden from Gson but still
 * parcelled.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

data class Annotation(
        @SerializedName("annotatedImage")
        var annotatedImage: AnnotatedImage? = null,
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
        private var componentOccurence: Int? = null,
        @Transient
        var sectionEventGuid: String? = null

) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the contract that CREATOR below depends on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // annotatedImage is a var, so the compiler cannot smart-cast it after the null check; the
        // later write uses !! instead.
        if (annotatedImage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            annotatedImage!!.writeToParcel(dest, flags)
        }
        dest.writeString(effectiveDateTime)
        // Writes a flag, a count, then each event. For example, three observations write 1, 3 and
        // then three SectionEvent records.
        val tmpChildObservations = this.childObservations
        if (tmpChildObservations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(tmpChildObservations.size)
            for (sectionEvent in tmpChildObservations) {
                sectionEvent.writeToParcel(dest, flags)
            }
        }
        // writeStringList records a null list as length -1, which createStringArrayList turns back
        // into null, so no separate flag is needed.
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
        // The boxed Long needs a flag. For example, null writes 0 alone, while 42 writes 1 and
        // then the long 42.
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
        // Uses the same flag scheme as codeId, with the value written as an int.
        if (componentOccurence == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(componentOccurence!!)
        }
        // Gson skips this transient field, but the parcel keeps it, so it survives a transfer
        // between components without ever appearing in JSON.
        dest.writeString(sectionEventGuid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Annotation> = object : Parcelable.Creator<Annotation> {
            // The named arguments run in the order written, and that order matches the writer.
            // Moving an argument line would change the read sequence.
            override fun createFromParcel(source: Parcel): Annotation {
                return Annotation(
                        annotatedImage = if (source.readInt() == 0) null else AnnotatedImage.CREATOR.createFromParcel(source),
                        effectiveDateTime = source.readString(),
                        childObservations = if (source.readInt() == 0) {
                            null
                        } else {
                            // Calls SectionEvent's creator once per counted entry, so the count
                            // and the records must come from the matching writer.
                            val childObservationsSize = source.readInt()
                            (0 until childObservationsSize).mapTo(ArrayList()) { SectionEvent.CREATOR.createFromParcel(source) }
                        },
                        associatedText = source.createStringArrayList(),
                        componentIdentifier = source.readString(),
                        codeId = if (source.readInt() == 0) null else source.readLong(),
                        originalTerm = source.readString(),
                        eventGuid = source.readString(),
                        originalTermColor = source.readString(),
                        associatedTextColor = source.readString(),
                        displayDate = source.readString(),
                        effectiveDateTimeFormat = source.readString(),
                        componentOccurence = if (source.readInt() == 0) null else source.readInt(),
                        sectionEventGuid = source.readString()
                )
            }

            // Backs typed array creation for parcelled collections; every slot starts as null.
            override fun newArray(size: Int): Array<Annotation?> = arrayOfNulls(size)
        }
    }
}
