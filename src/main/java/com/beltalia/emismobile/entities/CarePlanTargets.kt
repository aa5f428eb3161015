/*
 * Holds one care plan target as Gson reads it from JSON and lets it be passed between Android
 * components as a Parcelable. Fields marked @Transient are skipped by Gson but are still written
 * to the parcel, so local state such as expansion, draft status and a custom code survives a
 * parcel round trip. writeToParcel writes every field in constructor order, and CREATOR reads them
 * back by position in that same order. Any field that is added, removed or reordered must change
 * in the constructor, writeToParcel and createFromParcel together, or every later value is read
 * from the wrong bytes.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.careplan.MeasuredCoded
import com.beltalia.emismobile.entities.templates.Code
import com.google.gson.annotations.SerializedName

/**
 * Constructor parameter order is the parcel order, because createFromParcel passes its reads to
 * this constructor by position. The defaults of false for numeric and isDrafted and true for
 * expanded apply only when no value is given; a parcel that carries null for them restores null.
 */
data class CarePlanTargets(

        @SerializedName("id") @JvmField var id: String? = null,
        @SerializedName("status") @JvmField var status: String? = null,
        @SerializedName("title") @JvmField var title: String? = null,
        @SerializedName("reason") @JvmField var reason: String? = null,
        @SerializedName("code") @JvmField var code: Long? = null,
        @SerializedName("term") @JvmField var term: String? = null,
        @SerializedName("isNumeric") @JvmField var numeric: Boolean? = false,
        @SerializedName("dateCreated") @JvmField var dateCreated: String? = null,
        @SerializedName("addedByUserInRoleId") @JvmField var addedByUserInRoleId: Long? = null,
        @SerializedName("addedByUserDisplayedName") @JvmField var addedByUserDisplayedName: String? = null,
        @SerializedName("serviceId") @JvmField var serviceId: Long? = null,
        @SerializedName("serviceName") @JvmField var serviceName: String? = null,
        @SerializedName("organisationId") @JvmField var organisationId: Long? = null,
        @SerializedName("organisationName") @JvmField var organisationName: String? = null,
        @SerializedName("teamId") @JvmField var teamId: Long? = null,
        @SerializedName("teamName") @JvmField var teamName: String? = null,
        @SerializedName("endDate") @JvmField var endDate: String? = null,
        @SerializedName("endedOutcomeDescription") @JvmField var endedOutcomeDescription: String? = null,
        @SerializedName("endedOtherOutcome") @JvmField var endedOtherOutcome: String? = null,
        @SerializedName("endedReasonDescription") @JvmField var endedReasonDescription: String? = null,
        @SerializedName("endedOtherReason") @JvmField var endedOtherReason: String? = null,
        @SerializedName("endedNotes") @JvmField var endedNotes: String? = null,
        @SerializedName("measuredValue") @JvmField var measuredValue: Double? = null,
        @SerializedName("measuredValue2") @JvmField var measuredValue2: Double? = null,
        @SerializedName("units") @JvmField var units: String? = null,
        @SerializedName("measuredValueTargetDate") @JvmField var measuredValueTargetDate: String? = null,
        @SerializedName("targetReviewNotes") @JvmField var targetReviewNotes: List<CarePlanReviewNotes>? = null,
        @SerializedName("linkedDocuments") @JvmField var linkedDocuments: List<CarePlanLinkedDocument>? = null,
        @SerializedName("endedTargetEntity") @JvmField var endedTargetEntity: CarePlanEndEntity? = null,
        @SerializedName("addedByUserInRoleGuid") @JvmField var addedByUserInRoleGuid: String? = null,
        @SerializedName("organisationGuid") @JvmField var organisationGuid: String? = null,
        @SerializedName("serviceGuid") @JvmField var serviceGuid: String? = null,
        @SerializedName("teamGuid") @JvmField var teamGuid: String? = null,
        @SerializedName("measuredCoded") @JvmField var measuredCoded: MeasuredCoded? = null,


        @Transient var expanded: Boolean? = true,
        @JvmField var action: String? = null,
        @Transient var patientId: Long? = null,
        @Transient var isDrafted: Boolean? = false,
        @Transient var localTargetId: String? = null,
        @Transient var customCode: Code? = null

        ) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanTargets> = object : Parcelable.Creator<CarePlanTargets> {
            // Reads the values back in exactly the order writeToParcel wrote them. If code was
            // null, only a 0 was written for it, so the next read is the term string.
            override fun createFromParcel(parcel: Parcel): CarePlanTargets = with(parcel) {
                CarePlanTargets(
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        when (readInt()) {
                            // Each nullable number is preceded by a presence int. For code = 42,
                            // the writer emits 1 and then 42L; here a 1 selects readLong, which
                            // returns 42, and a 0 returns null without reading further.
                            0 -> null
                            else -> readLong()
                        },
                        readString(),
                        when (readInt()) {
                            // A Boolean takes two ints, a presence flag and then 1 or 0. For
                            // numeric = true, the values are 1, 1, and readInt() != 0 turns the
                            // second int back into true.
                            0 -> null
                            else -> readInt() != 0
                        },
                        readString(),
                        when (readInt()) {
                            0 -> null
                            else -> readLong()
                        },
                        readString(),
                        when (readInt()) {
                            0 -> null
                            else -> readLong()
                        },
                        readString(),
                        when (readInt()) {
                            0 -> null
                            else -> readLong()
                        },
                        readString(),
                        when (readInt()) {
                            0 -> null
                            else -> readLong()
                        },
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        when (readInt()) {
                            // A Double uses the same presence-flag pattern; a flag of 0 means no
                            // double follows in the parcel.
                            0 -> null
                            else -> readDouble()
                        },
                        when (readInt()) {
                            0 -> null
                            else -> readDouble()
                        },
                        readString(),
                        readString(),
                        when (readInt()) {
                            // A list field is a presence flag, then a size, then the items. An
                            // empty list is written as 1, 0 and comes back as an empty list, not
                            // null.
                            0 -> null
                            else -> {
                                // Items are written back to back after the count, without per-item markers
                                val size = readInt()
                                // The list is presized with the count that writeToParcel stored
                                // before the items.
                                val notes = ArrayList<CarePlanReviewNotes>(size)
                                for (index in 0 until size) {
                                    // Each item's CREATOR reads from the shared parcel, so it must
                                    // consume exactly what that item's writeToParcel wrote, or
                                    // every field after this list is misaligned.
                                    notes.add(CarePlanReviewNotes.CREATOR.createFromParcel(parcel))
                                }
                                notes
                            }
                        },
                        when (readInt()) {
                            0 -> null
                            else -> {
                                val size = readInt()
                                val documents = ArrayList<CarePlanLinkedDocument>(size)
                                for (index in 0 until size) {
                                    // Reads linked documents under the same rule as the review
                                    // notes: each item must consume exactly its own bytes.
                                    documents.add(CarePlanLinkedDocument.CREATOR.createFromParcel(parcel))
                                }
                                documents
                            }
                        },
                        when (readInt()) {
                            // The nested end entity is present only when the flag is nonzero, and
                            // its own CREATOR reads its fields in place.
                            0 -> null
                            else -> CarePlanEndEntity.CREATOR.createFromParcel(parcel)
                        },
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        when (readInt()) {
                            // Decodes measuredCoded, the last JSON-backed field; the values that
                            // follow are the local fields expanded, action, patientId, isDrafted,
                            // localTargetId and customCode.
                            0 -> null
                            else -> MeasuredCoded.CREATOR.createFromParcel(parcel)
                        },
                        when (readInt()) {
                            // Decodes expanded, which restores null if it was null when written,
                            // even though its constructor default is true.
                            0 -> null
                            else -> readInt() != 0
                        },
                        readString(),
                        when (readInt()) {
                            0 -> null
                            else -> readLong()
                        },
                        when (readInt()) {
                            0 -> null
                            else -> readInt() != 0
                        },
                        readString(),
                        when (readInt()) {
                            // Decodes customCode, the last value in the parcel; nothing may be
                            // read after it.
                            0 -> null
                            else -> Code.CREATOR.createFromParcel(parcel)
                        }
                )
            }

            // Returns an array of nulls of the requested size, as the Parcelable.Creator contract
            // expects.
            override fun newArray(size: Int): Array<CarePlanTargets?> = arrayOfNulls(size)
        }
    }

    // Returns 0, so this object reports no special contents such as file descriptors.
    override fun describeContents(): Int = 0

    // Writes in constructor order, so it must stay in step with createFromParcel. Strings go
    // through writeString directly, while the other nullable values get a 0/1 flag first.
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(id)
        writeString(status)
        writeString(title)
        writeString(reason)
        when (code) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // The !! is needed because a mutable var property cannot be smart-cast after the
                // null check in the when.
                writeLong(code!!)
            }
        }
        writeString(term)
        when (numeric) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // The Boolean is stored as an int, 1 for true and 0 for false, after the presence
                // flag.
                writeInt(if (numeric!!) 1 else 0)
            }
        }
        writeString(dateCreated)
        when (addedByUserInRoleId) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeLong(addedByUserInRoleId!!)
            }
        }
        writeString(addedByUserDisplayedName)
        when (serviceId) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeLong(serviceId!!)
            }
        }
        writeString(serviceName)
        when (organisationId) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeLong(organisationId!!)
            }
        }
        writeString(organisationName)
        when (teamId) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeLong(teamId!!)
            }
        }
        writeString(teamName)
        writeString(endDate)
        writeString(endedOutcomeDescription)
        writeString(endedOtherOutcome)
        writeString(endedReasonDescription)
        writeString(endedOtherReason)
        writeString(endedNotes)
        when (measuredValue) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeDouble(measuredValue!!)
            }
        }
        when (measuredValue2) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeDouble(measuredValue2!!)
            }
        }
        writeString(units)
        writeString(measuredValueTargetDate)
        when (targetReviewNotes) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // The count is written before the items so the reader knows how many items to
                // decode and can size its list.
                writeInt(targetReviewNotes!!.size)
                targetReviewNotes!!.forEach {
                    // The parcel and flags are passed through, so each note appends its own fields
                    // right after the previous note.
                    it.writeToParcel(this, flags)
                }
            }
        }
        when (linkedDocuments) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeInt(linkedDocuments!!.size)
                linkedDocuments!!.forEach {
                    // Linked documents are written back to back after their count, just like the
                    // review notes.
                    it.writeToParcel(this, flags)
                }
            }
        }
        when (endedTargetEntity) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // The end entity writes its own fields inline after the flag; the reader decodes
                // them with CarePlanEndEntity.CREATOR.
                endedTargetEntity!!.writeToParcel(this, flags)
            }
        }
        writeString(addedByUserInRoleGuid)
        writeString(organisationGuid)
        writeString(serviceGuid)
        writeString(teamGuid)
        when (measuredCoded) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // measuredCoded is written inline after its flag and is read back with
                // MeasuredCoded.CREATOR.
                measuredCoded!!.writeToParcel(this, flags)
            }
        }
        // The transient fields begin here; they are parcelled even though Gson ignores them.
        when (expanded) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeInt(if (expanded!!) 1 else 0)
            }
        }
        writeString(action)
        when (patientId) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeLong(patientId!!)
            }
        }
        // isDrafted uses the same two-int Boolean encoding as numeric and expanded.
        when (isDrafted) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeInt(if (isDrafted!!) 1 else 0)
            }
        }
        writeString(localTargetId)
        when (customCode) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                // customCode is written last and must remain the final read in createFromParcel.
                customCode!!.writeToParcel(this, flags)
            }
        }
    }
}
