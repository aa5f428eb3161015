/*
 * Wraps one consultation entry that may carry any combination of eight nested record types, each
 * filled by Gson from its own JSON key, plus two fields that Gson skips. writeToParcel emits, for
 * each nested record in declaration order, an int presence flag followed by that record's own
 * parcel body, then the mapped flag and the template id. createFromParcel consumes the same
 * sequence through each type's CREATOR. Bodies carry no length prefix, so the reader stays aligned
 * only if each nested type's read consumes exactly what its write produced.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SectionEvent(
    @SerializedName("document")
    var document: Document? = null,
    @SerializedName("followUp")
    var followUp: Diary? = null,
    @SerializedName("observation")
    var observation: Observation? = null,
    @SerializedName("referral")
    var referral: Referral? = null,
    @SerializedName("medication")
    var medication: Medication? = null,
    @SerializedName("problem")
    var problem: Problem? = null,
    @SerializedName("annotation")
    var annotation: Annotation? = null,
    @SerializedName("event")
    var event: ConsultationEventBase? = null,

    @Transient
    var isEventMapped: Boolean = false,
    @Transient
    var templateId: String? = null
) : Parcelable {
    // The consultation mapper reads the follow-up diary entry under this name.
    var diary: Diary?
        get() = followUp
        set(value) { followUp = value }

    /**
     * Gson leaves transient fields out of JSON handling by default, but they are still written
     * here, so isEventMapped and templateId survive a parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (document == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            document!!.writeToParcel(dest, flags)
        }

        if (followUp == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            followUp!!.writeToParcel(dest, flags)
        }

        if (observation == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            observation!!.writeToParcel(dest, flags)
        }

        if (referral == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            referral!!.writeToParcel(dest, flags)
        }

        if (medication == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            medication!!.writeToParcel(dest, flags)
        }

        if (problem == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            problem!!.writeToParcel(dest, flags)
        }

        if (annotation == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            annotation!!.writeToParcel(dest, flags)
        }

        if (event == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            event!!.writeToParcel(dest, flags)
        }
        // The boolean is stored as an int, 1 for true and 0 for false, and is read back as true
        // for any nonzero value.
        dest.writeInt(if (isEventMapped) 1 else 0)
        dest.writeString(templateId)
    }

    /**
     * Returns 0, reporting no file descriptors or other special objects in the parcel.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SectionEvent> {
        override fun createFromParcel(parcel: Parcel): SectionEvent {
            // Each line reads its presence flag before the body, and the lines must run in the
            // same order as the blocks in writeToParcel; swapping two would hand one type's bytes
            // to another type's reader.
            val document = if(parcel.readInt() == 0) null else Document.CREATOR.createFromParcel(parcel)
            val followUp: Diary? = if(parcel.readInt() == 0) null else Diary.CREATOR.createFromParcel(parcel)
            val observation: Observation? = if(parcel.readInt() == 0) null else Observation.CREATOR.createFromParcel(parcel)
            val referral: Referral? = if(parcel.readInt() == 0) null else Referral.CREATOR.createFromParcel(parcel)
            val medication: Medication? = if(parcel.readInt() == 0) null else Medication.CREATOR.createFromParcel(parcel)
            val problem: Problem? = if(parcel.readInt() == 0) null else Problem.CREATOR.createFromParcel(parcel)
            val annotation: Annotation? = if(parcel.readInt() == 0) null else Annotation.CREATOR.createFromParcel(parcel)
            val consultationEventBase: ConsultationEventBase? = if(parcel.readInt() == 0) null else ConsultationEventBase.CREATOR.createFromParcel(parcel)
            val eventMapped: Boolean = parcel.readInt()  != 0
            val templateId: String? = parcel.readString()

            return SectionEvent(document, followUp, observation, referral, medication, problem, annotation, consultationEventBase,eventMapped,templateId)
        }

        override fun newArray(size: Int): Array<SectionEvent?> {
            return arrayOfNulls(size)
        }
    }
}
