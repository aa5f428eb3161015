/*
 * Holds one consultation document that Gson fills from the JSON keys in each @SerializedName, and
 * carries it between Android components as a Parcelable. The last two fields, isEdited and action,
 * are marked @Transient, so Gson's default exclusion of transient fields keeps them out of JSON.
 * writeToParcel and the Parcel constructor still carry them. Both methods follow the same field
 * order, with an int flag of 0 or 1 before each nullable number and before the child list, so the
 * reader and the writer must change together.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Document constructor(
        @SerializedName("documentSizeInBytes")
        var documentSizeInBytes: Long? = null,
        @SerializedName("department")
        private var department: String? = null,
        @SerializedName("documentGuid")
        var documentGuid: String? = null,
        @SerializedName("person")
        private var person: String? = null,
        @SerializedName("fileName")
        var fileName: String? = null,
        @SerializedName("effectiveDateTime")
        var effectiveDateTime: String? = null,
        @SerializedName("childObservations")
        private var childObservations: ArrayList<SectionEvent>? = null,
        @SerializedName("associatedText")
        var associatedText: List<String>? = null,
        @SerializedName("componentIdentifier")
        private var componentIdentifier: String? = null,
        @SerializedName("codeId")
        var codeId: Long? = null,
        @SerializedName("originalTerm")
        private var originalTerm: String? = null,
        @SerializedName("eventGuid")
        var eventGuid: String? = null,
        @SerializedName("originalTermColor")
        private var originalTermColor: String? = null,
        @SerializedName("associatedTextColor")
        private var associatedTextColor: String? = null,
        @SerializedName("displayDate")
        private var displayDate: String? = null,
        @SerializedName("effectiveDateTimeFormat")
        private var effectiveDateTimeFormat: String? = null,
        @SerializedName("componentOccurence")
        private var componentOccurence: Int? = null,
        @Transient var isEdited: Boolean = false,
        @Transient var action: String? = null
): Parcelable {
    // Rebuilds a Document from a Parcel written by writeToParcel; the arguments mirror the write
    // order, starting with the flagged documentSizeInBytes and ending with isEdited and action.
    constructor(source: Parcel): this(
            source.run { readInt().let { nullability ->
                if (nullability == 0) null else readLong()
            } },
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.run { readInt().let { nullability ->
                if (nullability == 0) {
                    null
                } else {
                    // Reached only when the flag is nonzero; the count then fixes how many
                    // SectionEvent records are read, each by SectionEvent's own reader.
                    val size = readInt()
                    ArrayList<SectionEvent>(size).apply {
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
            } },
            source.run { readInt() != 0 },
            source.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null size writes only int 0; a size of 2048 writes int 1 followed by long 2048, which
        // the first constructor argument reads back.
        if (documentSizeInBytes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(documentSizeInBytes!!)
        }
        dest.writeString(department)
        dest.writeString(documentGuid)
        dest.writeString(person)
        dest.writeString(fileName)
        dest.writeString(effectiveDateTime)
        if (childObservations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(childObservations!!.size)
            for (event in childObservations!!) {
                event.writeToParcel(dest, flags)
            }
        }
        // writeStringList records null separately from an empty list, and createStringArrayList in
        // the constructor restores it as null.
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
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
        // The Boolean is stored as an int, and the constructor treats any nonzero value as true,
        // so isEdited survives the round trip even though it never appears in JSON.
        dest.writeInt((if (isEdited) 1 else 0))
        // action is written last, so it must stay the final value the constructor reads.
        dest.writeString(action)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = object : Parcelable.Creator<Document> {
            // Android calls this to recreate instances; it delegates to the Parcel constructor.
            override fun createFromParcel(source: Parcel): Document = Document(source)
            override fun newArray(size: Int): Array<Document?> = arrayOfNulls(size)
        }
    }
}
