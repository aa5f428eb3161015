/*
 * Holds one care plan action as mapped from JSON by Gson, and lets Android pass it between
 * components inside a Parcel. writeToParcel writes every constructor property in declaration
 * order, and CREATOR.createFromParcel reads them back by position in that same order, so the two
 * sequences must always change together. Nullable numbers, nullable Booleans, lists and nested
 * objects are preceded by a 0/1 presence flag, while strings rely on Parcel's own null handling.
 * Nested types are written through their own writeToParcel and rebuilt through their own CREATOR.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.careplan.MeasuredCoded
import com.beltalia.emismobile.entities.templates.Code
import com.google.gson.annotations.SerializedName

data class CarePlanActions(
    @SerializedName("id")
    @JvmField var id: String? = null,
    @SerializedName("status")
    @JvmField var status: String? = null,
    @SerializedName("title")
    @JvmField var title: String? = null,
    @SerializedName("reason")
    @JvmField var reason: String? = null,
    @SerializedName("code")
    @JvmField var code: Long? = null,
    @SerializedName("term")
    @JvmField var term: String? = null,
    @SerializedName("isNumeric")
    @JvmField var numeric: Boolean = false,
    @SerializedName("dateCreated")
    @JvmField var dateCreated: String? = null,
    @SerializedName("addedByUserInRoleId")
    @JvmField var addedByUserInRoleId: Long? = null,
    @SerializedName("addedByUserDisplayedName")
    @JvmField var addedByUserDisplayedName: String? = null,
    @SerializedName("endDate")
    @JvmField var endDate: String? = null,
    @SerializedName("endedReasonDescription")
    @JvmField var endedReasonDescription: String? = null,
    @SerializedName("endedOutcomeDescription")
    @JvmField var endedOutcomeDescription: String? = null,
    @SerializedName("endedOtherOutcome")
    @JvmField var endedOtherOutcome: String? = null,
    @SerializedName("endedOtherReason")
    @JvmField var endedOtherReason: String? = null,
    @SerializedName("endedNotes")
    @JvmField var endedNotes: String? = null,
    @SerializedName("assignedTo")
    @JvmField var assignedTo: String? = null,
    @SerializedName("assignedToFreeText")
    @JvmField var assignedToFreeText: String? = null,
    @SerializedName("assignedToUserGuid")
    @JvmField var assignedToUserGuid: String? = null,
    @SerializedName("assignedToUserName")
    @JvmField var assignedToUserName: String? = null,
    @SerializedName("serviceId")
    @JvmField var serviceId: Long? = null,
    @SerializedName("serviceName")
    @JvmField var serviceName: String? = null,
    @SerializedName("organisationId")
    @JvmField var organisationId: Long? = null,
    @SerializedName("organisationName")
    @JvmField var organisationName: String? = null,
    @SerializedName("actionTemplateGuid")
    @JvmField var actionTemplateGuid: String? = null,
    @SerializedName("teamId")
    @JvmField var teamId: Long? = null,
    @SerializedName("teamName")
    @JvmField var teamName: String? = null,
    @SerializedName("measuredValue")
    @JvmField var measuredValue: Double? = null,
    @SerializedName("measuredValue2")
    @JvmField var measuredValue2: Double? = null,
    @SerializedName("measuredValueTargetDate")
    @JvmField var measuredValueTargetDate: String? = null,
    @SerializedName("units")
    @JvmField var units: String? = null,
    @SerializedName("actionReviewNotes")
    @JvmField var actionReviewNotes: List<CarePlanReviewNotes>? = null,
    @SerializedName("linkedDocuments")
    @JvmField var linkedDocuments: List<CarePlanLinkedDocument>? = null,
    @SerializedName("assignedToResponsiblePartyId")
    @JvmField var assignedToResponsiblePartyId: String? = null,
    @SerializedName("endedActionEntity")
    @JvmField var endedActionEntity: CarePlanEndEntity? = null,
    @SerializedName("addedByUserInRoleGuid")
    @JvmField var addedByUserInRoleGuid: String? = null,
    @SerializedName("organisationGuid")
    @JvmField var organisationGuid: String? = null,
    @SerializedName("serviceGuid")
    @JvmField var serviceGuid: String? = null,
    @SerializedName("teamGuid")
    @JvmField var teamGuid: String? = null,
    @SerializedName("assignedToTeamGuid")
    @JvmField var assignedToTeamGuid: String? = null,
    @SerializedName("assignedToServiceGuid")
    @JvmField var assignedToServiceGuid: String? = null,
    @SerializedName("assignedToServiceName")
    @JvmField var assignedToServiceName: String? = null,
    @SerializedName("assignedToTeamName")
    @JvmField var assignedToTeamName: String? = null,

    @JvmField var expanded: Boolean? = null,
    @JvmField var patientAssociate : PatientAssociates? = null,
    @JvmField var assignedServiceName: String? = null,
    @JvmField var assignedTeamName: String? = null,
    @JvmField var action: String? = null,
    @JvmField var measuredCoded : MeasuredCoded? = null,
    @Transient
    var isDrafted: Boolean? = false,
    @Transient
    var localCarePlanActionId: String? = null,
    @Transient
    var isCustomCodeSelected: Boolean? = false,
    @Transient
    var customCode : Code? = null
) : Parcelable {

    // Writes follow the constructor parameter order exactly, because createFromParcel passes its
    // reads positionally; adding, removing or reordering one write without the matching read
    // shifts every later field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(status)
        parcel.writeString(title)
        parcel.writeString(reason)
        // A nullable Long is written as a flag alone for null, or as flag 1 followed by the value;
        // for example, code 42 writes 1 then 42, and null writes only 0.
        if (code == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(code!!)
        }
        parcel.writeString(term)
        // numeric is non-nullable, so a bare 1 or 0 is enough and no presence flag is written.
        parcel.writeInt(if (numeric) 1 else 0)
        parcel.writeString(dateCreated)
        // Same flag-then-value layout as code; the reader checks the flag before it calls
        // readLong.
        if (addedByUserInRoleId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(addedByUserInRoleId!!)
        }
        parcel.writeString(addedByUserDisplayedName)
        parcel.writeString(endDate)
        parcel.writeString(endedReasonDescription)
        parcel.writeString(endedOutcomeDescription)
        parcel.writeString(endedOtherOutcome)
        parcel.writeString(endedOtherReason)
        parcel.writeString(endedNotes)
        parcel.writeString(assignedTo)
        parcel.writeString(assignedToFreeText)
        parcel.writeString(assignedToUserGuid)
        parcel.writeString(assignedToUserName)
        // serviceId, organisationId and teamId repeat the same nullable Long layout, each followed
        // by its matching name string.
        if (serviceId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(serviceId!!)
        }
        parcel.writeString(serviceName)
        if (organisationId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(organisationId!!)
        }
        parcel.writeString(organisationName)
        parcel.writeString(actionTemplateGuid)
        if (teamId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(teamId!!)
        }
        parcel.writeString(teamName)
        // Nullable Doubles use the same scheme, with writeDouble for the value.
        if (measuredValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(measuredValue!!)
        }
        if (measuredValue2 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(measuredValue2!!)
        }
        parcel.writeString(measuredValueTargetDate)
        parcel.writeString(units)
        // A list is written as a presence flag, then the element count, then each element in
        // order. Two notes write 1, 2, note one, note two. An empty list writes 1 then 0 and reads
        // back as an empty list, not null.
        if (actionReviewNotes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count must come before the elements because the reader uses it to size the
            // ArrayList and to decide how many elements to read.
            parcel.writeInt(actionReviewNotes!!.size)
            for (element in actionReviewNotes!!) {
                element.writeToParcel(parcel, flags)
            }
        }
        if (linkedDocuments == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(linkedDocuments!!.size)
            for (element in linkedDocuments!!) {
                element.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(assignedToResponsiblePartyId)
        // A nested object writes its own fields after the flag; the reader must use the matching
        // CREATOR, which has to consume exactly what this call writes.
        if (endedActionEntity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            endedActionEntity!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(addedByUserInRoleGuid)
        parcel.writeString(organisationGuid)
        parcel.writeString(serviceGuid)
        parcel.writeString(teamGuid)
        parcel.writeString(assignedToTeamGuid)
        parcel.writeString(assignedToServiceGuid)
        parcel.writeString(assignedToServiceName)
        parcel.writeString(assignedToTeamName)
        // For a nullable Boolean, the let block writes flag 1 itself and returns the value, which
        // becomes the second int; null skips the block and the elvis writes a single 0. So true
        // writes 1,1, false writes 1,0, and null writes 0.
        parcel.writeInt(expanded?.let {
            parcel.writeInt(1)
            if (it) 1 else 0
        } ?: 0)
        if (patientAssociate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            patientAssociate!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(assignedServiceName)
        parcel.writeString(assignedTeamName)
        parcel.writeString(action)
        if (measuredCoded == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            measuredCoded!!.writeToParcel(parcel, flags)
        }
        // isDrafted uses the same three-state encoding, so it survives parceling even though Gson
        // never serializes it.
        parcel.writeInt(isDrafted?.let {
            parcel.writeInt(1)
            if (it) 1 else 0
        } ?: 0)
        // localCarePlanActionId is transient for Gson but is still written here as an ordinary
        // string.
        parcel.writeString(localCarePlanActionId)
        parcel.writeInt(isCustomCodeSelected?.let {
            parcel.writeInt(1)
            if (it) 1 else 0
        } ?: 0)
        // customCode is the final field, so it must also stay the final read in createFromParcel.
        if (customCode == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            customCode!!.writeToParcel(parcel, flags)
        }
    }

    // Returns 0 because none of the written fields is a file descriptor or another special object
    // that Parcelable flags.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes a static CREATOR field on the class, which is the field
    // Android looks up to rebuild Parcelable objects.
    companion object CREATOR : Parcelable.Creator<CarePlanActions> {
        /**
         * Each argument is one read. Kotlin evaluates the arguments left to right, so every `if
         * (parcel.readInt() == 0)` consumes its presence flag before the value that follows. The
         * order of the arguments therefore has to mirror writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): CarePlanActions {
            return CarePlanActions(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else {
                    // The element count comes right after the presence flag, and it preallocates
                    // the list; a count of 0 yields an empty list.
                    val size = parcel.readInt()
                    val list = ArrayList<CarePlanReviewNotes>(size)
                    for (i in 0 until size) {
                        // Each element reads exactly its own data, so the loop leaves the parcel
                        // positioned at the next field of this object.
                        list.add(CarePlanReviewNotes.CREATOR.createFromParcel(parcel))
                    }
                    list
                },
                if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    val list = ArrayList<CarePlanLinkedDocument>(size)
                    for (i in 0 until size) {
                        // Linked documents use the same layout as the review notes: presence flag,
                        // count, then the elements in order.
                        list.add(CarePlanLinkedDocument.CREATOR.createFromParcel(parcel))
                    }
                    list
                },
                parcel.readString(),
                if (parcel.readInt() == 0) null else CarePlanEndEntity.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else PatientAssociates.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else MeasuredCoded.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else Code.CREATOR.createFromParcel(parcel)
            )
        }

        /**
         * Supplies an array of empty slots that Parcel fills when it reads typed arrays of this
         * class.
         */
        override fun newArray(size: Int): Array<CarePlanActions?> {
            return arrayOfNulls(size)
        }
    }
}
