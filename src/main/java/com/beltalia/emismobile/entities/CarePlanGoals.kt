/*
 * Holds one care plan goal as Gson fills it from JSON, using the keys given in @SerializedName,
 * and lets it travel between Android components as a Parcelable. writeToParcel flattens every
 * field in a fixed order, and CREATOR.createFromParcel reads them back by position into the
 * constructor in that same order. Any field added, removed or moved must therefore change in the
 * constructor, the writer and the reader together. Nested review notes, linked documents,
 * problems, targets, actions and the end entity are written and read by their own writeToParcel
 * and CREATOR.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanGoals (
        @JvmField var carePlanId: String? = null,
        @JvmField var patientId: Long? = null,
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
        @SerializedName("dateCreated")
        @JvmField var dateCreated: String? = null,
        @SerializedName("addedByUserInRoleId")
        @JvmField var addedByUserInRoleId: Long? = null,
        @SerializedName("addedByUserDisplayedName")
        @JvmField var addedByUserDisplayedName: String? = null,
        @SerializedName("cliniciansPriority")
        @JvmField var cliniciansPriority: String? = null,
        @SerializedName("reviewDate")
        @JvmField var reviewDate: String? = null,
        @SerializedName("organisationName")
        @JvmField var organisationName: String? = null,
        @SerializedName("serviceName")
        @JvmField var serviceName: String? = null,
        @SerializedName("patientAgrees")
        @JvmField var patientAgrees: Boolean? = null,
        @SerializedName("teamName")
        @JvmField var teamName: String? = null,
        @SerializedName("endDate")
        @JvmField var endDate: String? = null,
        @SerializedName("endedOutcomeDescription")
        @JvmField var endedOutcomeDescription: String? = null,
        @SerializedName("endedOtherOutcome")
        @JvmField var endedOtherOutcome: String? = null,
        @SerializedName("endedReasonDescription")
        @JvmField var endedReasonDescription: String? = null,
        @SerializedName("endedOtherReason")
        @JvmField var endedOtherReason: String? = null,
        @SerializedName("endedNotes")
        @JvmField var endedNotes: String? = null,
       @SerializedName("goalReviewNotes")
       @JvmField var goalReviewNotes: List<CarePlanReviewNotes>? = null,
       @SerializedName("linkedDocuments")
       @JvmField var goalsLinkedDocs: List<CarePlanLinkedDocument>? = null,
       @SerializedName("linkedProblems")
       @JvmField var goalsLinkedProblems: List<CarePlanLinkedProblem>? = null,
       @SerializedName("targets")
       @JvmField var targets: ArrayList<CarePlanTargets>? = null,
       @SerializedName("actions")
       @JvmField var actions: ArrayList<CarePlanActions>? = null,
       @SerializedName("endedGoalEntity")
       @JvmField var endedGoalEntity: CarePlanEndEntity? = null,
       @SerializedName("addedByUserInRoleGuid")
      @JvmField var addedByUserInRoleGuid: String? = null,
       @SerializedName("organisationGuid")
       @JvmField var organisationGuid: String? = null,
       @SerializedName("organisationId")
       @JvmField var organisationId: Long? = null,
       @SerializedName("serviceGuid")
       @JvmField var serviceGuid: String? = null,
       @SerializedName("serviceId")
       @JvmField var serviceId: Long? = null,
       @SerializedName("teamGuid")
       @JvmField var teamGuid: String? = null,
       @SerializedName("teamId")
       @JvmField var teamId: Long? = null,
       @JvmField var expanded: Boolean = true,
       @JvmField var action: String? = null,
       @Transient
       var isDrafted: Boolean = false,
       @Transient
       var blankGoalId: String? = null
) : Parcelable {

       // Android finds the reader through the static field named CREATOR, which naming the
       // companion object CREATOR provides.
       companion object CREATOR: Parcelable.Creator<CarePlanGoals> {
              override fun createFromParcel(parcel: Parcel): CarePlanGoals {
                     // Arguments are positional and must follow the constructor order exactly,
                     // which is also the write order. For example, patientId 42 is written as 1
                     // then 42, so the flag read as 1 leads to readLong returning 42. A null is
                     // written as a single 0 and read back as null. Lists are always rebuilt as
                     // ArrayList whatever List type was written. An empty list arrives as flag 1
                     // and size 0, so it stays empty rather than becoming null.
                     return CarePlanGoals(
                             parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readInt() != 0
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else ArrayList<CarePlanReviewNotes>().apply { repeat(parcel.readInt()) {add(CarePlanReviewNotes.CREATOR.createFromParcel(parcel) )}}
                             ,if (parcel.readInt() == 0) null else ArrayList<CarePlanLinkedDocument>().apply { repeat(parcel.readInt()) {add(CarePlanLinkedDocument.CREATOR.createFromParcel(parcel) )}}
                             ,if (parcel.readInt() == 0) null else ArrayList<CarePlanLinkedProblem>().apply { repeat(parcel.readInt()) {add(CarePlanLinkedProblem.CREATOR.createFromParcel(parcel) )}}
                             ,if (parcel.readInt() == 0) null else ArrayList<CarePlanTargets>().apply { repeat(parcel.readInt()) {add(CarePlanTargets.CREATOR.createFromParcel(parcel) )}}
                             ,if (parcel.readInt() == 0) null else ArrayList<CarePlanActions>().apply { repeat(parcel.readInt()) {add(CarePlanActions.CREATOR.createFromParcel(parcel) )}}
                             ,if (parcel.readInt() == 0) null else CarePlanEndEntity.CREATOR.createFromParcel(parcel)
                             ,parcel.readString()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readString()
                             ,if (parcel.readInt() == 0) null else parcel.readLong()
                             ,parcel.readInt() != 0
                             ,parcel.readString()
                             ,parcel.readInt() != 0
                             ,parcel.readString()
                     )
              }
              /**
               * Required by Parcelable.Creator for typed array unmarshalling. The slots start as
               * null and are filled by the caller.
               */
              override fun newArray(size: Int): Array<CarePlanGoals?> {
                     return arrayOfNulls(size)
              }
       }

       // Nullable numbers, booleans, lists and entities are preceded by a 0/1 presence flag
       override fun writeToParcel(parcel: Parcel, flags: Int) {
              // Each write here pairs with the read in the same position in createFromParcel. A
              // mismatch shifts every later read and gives wrong values or a failed read.
              with(parcel){
                    writeString(carePlanId)
                    // Example: patientId = 7 writes the ints and longs 1, 7, while null writes
                    // just 0, so the reader consumes one or two values to match.
                    patientId?.let { writeInt(1); writeLong(it) } ?: writeInt(0)
                    writeString(id)
                    writeString(status)
                    writeString(title)
                    writeString(reason)
                    code?.let { writeInt(1); writeLong(it) } ?: writeInt(0)
                    writeString(term)
                    writeString(dateCreated)
                    addedByUserInRoleId?.let { writeInt(1);writeLong(it) } ?: writeInt(0)
                    writeString(addedByUserDisplayedName)
                    writeString(cliniciansPriority)
                    writeString(reviewDate)
                    writeString(organisationName)
                    writeString(serviceName)
                    // A nullable Boolean takes two ints: the presence flag, then 1 or 0. For
                    // example, false is written as 1, 0 and read back as false, not null.
                    patientAgrees?.let { writeInt(1);writeInt(if(it) 1 else 0) } ?: writeInt(0)
                    writeString(teamName)
                    writeString(endDate)
                    writeString(endedOutcomeDescription)
                    writeString(endedOtherOutcome)
                    writeString(endedReasonDescription)
                    writeString(endedOtherReason)
                    writeString(endedNotes)
                    // Each list is written as presence flag, element count, then each element in
                    // turn. The reader repeats the element CREATOR that many times, so the count
                    // must come before the elements.
                    goalReviewNotes?.let { writeInt(1); writeInt(it.size); it.forEach { x -> x.writeToParcel(this,flags) } } ?: writeInt(0)
                    goalsLinkedDocs?.let { writeInt(1); writeInt(it.size); it.forEach { x -> x.writeToParcel(this,flags) } } ?: writeInt(0)
                    goalsLinkedProblems?.let { writeInt(1); writeInt(it.size); it.forEach { x -> x.writeToParcel(this,flags) } } ?: writeInt(0)
                    targets?.let { writeInt(1); writeInt(it.size); it.forEach { x -> x.writeToParcel(this,flags) } } ?: writeInt(0)
                    actions?.let { writeInt(1); writeInt(it.size); it.forEach { x -> x.writeToParcel(this,flags) } } ?: writeInt(0)
                    // A single nested entity has a presence flag but no count. The reader calls
                    // CarePlanEndEntity.CREATOR once when the flag is 1.
                    endedGoalEntity?.let { writeInt(1); it.writeToParcel(this,flags)} ?: writeInt(0)
                    writeString(addedByUserInRoleGuid)
                    writeString(organisationGuid)
                    // organisationId, serviceId and teamId use the same flag-then-long pattern as
                    // patientId, each read back with readLong only when its flag is nonzero.
                    organisationId?.let { writeInt(1); writeLong(it)} ?: writeInt(0)
                    writeString(serviceGuid)
                    serviceId?.let { writeInt(1); writeLong(it)} ?: writeInt(0)
                    writeString(teamGuid)
                    teamId?.let { writeInt(1); writeLong(it)} ?: writeInt(0)
                    // expanded is non-null, so it has no presence flag. It is one int that the
                    // reader turns back into a Boolean with readInt() != 0.
                    writeInt(if(expanded) 1 else 0)
                    writeString(action)
                    // isDrafted is skipped by Gson but still parcelled here, so a drafted state
                    // survives passing the goal between screens.
                    writeInt(if(isDrafted) 1 else 0)
                    // blankGoalId is the last value in the parcel, matching the final readString
                    // in createFromParcel.
                    writeString(blankGoalId)
              }
       }

       // Zero reports no special contents such as file descriptors among the values written
       // directly by this class.
       override fun describeContents(): Int {
              return 0
       }
}
