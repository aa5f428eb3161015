/*
 * Models a referral entry that Gson reads from JSON and that is flattened into an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must stay in lockstep because values are written and
 * read by position, with no keys; reordering a field on one side alone misreads every later value.
 * Nullable numbers and the child list are preceded by an int presence flag, while strings and the
 * string list carry their own null marker. Child observations are SectionEvent objects that can
 * themselves hold a Referral, so the format nests recursively.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Referral(
    @SerializedName("referralText")
    var referralText: String? = null,
    @SerializedName("referralTextColor")
    var referralTextColor: String? = null,
    @SerializedName("effectiveDateTime")
    var effectiveDateTime: String? = null,
    @SerializedName("childObservations")
    var childObservations: ArrayList<SectionEvent>? = null,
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
    var effectiveDateTimeFormat: String? = null,
    @SerializedName("componentOccurence")
    var componentOccurence: Int? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(referralText)
        dest.writeString(referralTextColor)
        dest.writeString(effectiveDateTime)
        // A null list writes only 0, while an empty list writes 1 and then a size of 0, so the
        // reader can tell the two apart. For two events the stream holds 1, then 2, then both
        // SectionEvent bodies inline with no per-item flags.
        if (childObservations == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeInt(childObservations!!.size)
            for(entity in childObservations!!) {
                entity.writeToParcel(dest, flags)
            }
        }
        dest.writeStringList(associatedText)
        dest.writeString(componentIdentifier)
        // The presence flag comes first because writeLong cannot carry null: a codeId of 42 writes
        // 1 then 42, and null writes just 0.
        if (codeId == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeLong(codeId!!)
        }
        dest.writeString(originalTerm)
        dest.writeString(eventGuid)
        dest.writeString(originalTermColor)
        dest.writeString(associatedTextColor)
        dest.writeString(displayDate)
        dest.writeString(effectiveDateTimeFormat)
        if(componentOccurence == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeInt(componentOccurence!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Referral> {
        override fun createFromParcel(parcel: Parcel): Referral {
            val referralText = parcel.readString()
            val referralTextColor = parcel.readString()
            val effectiveDateTime = parcel.readString()
            // Reads the presence flag written for childObservations; any nonzero value means a
            // size and that many SectionEvent bodies follow.
            val intByte = parcel.readInt()
            var events: ArrayList<SectionEvent>? = null
            if (intByte != 0) {
                val eventSize = parcel.readInt()
                events = ArrayList(eventSize)
                for (i in 0 until eventSize) {
                    val event = SectionEvent.CREATOR.createFromParcel(parcel)
                    events.add(event)
                }
            }
            // Reads the list written by writeStringList, yielding null when the writer stored a
            // null list.
            val properties = parcel.createStringArrayList()
            val componentIdentifier = parcel.readString()
            // The flag is read first, and the long is consumed only when the flag is nonzero,
            // which keeps the later reads aligned.
            val codeId = if(parcel.readInt() == 0) null else parcel.readLong()
            val originalTerm = parcel.readString()
            val eventGuid = parcel.readString()
            val originalTermColor = parcel.readString()
            val associatedTextColor = parcel.readString()
            val displayDate = parcel.readString()
            val effectiveDateTimeFormat = parcel.readString()
            val componentOccurence = if(parcel.readInt() == 0) null else parcel.readInt()
            return Referral(referralText, referralTextColor, effectiveDateTime, events, properties, componentIdentifier, codeId, originalTerm, eventGuid, originalTermColor, associatedTextColor, displayDate, effectiveDateTimeFormat, componentOccurence)
        }

        override fun newArray(size: Int): Array<Referral?> {
            return arrayOfNulls(size)
        }
    }
}
