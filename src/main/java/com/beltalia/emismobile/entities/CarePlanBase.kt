/*
 * Holds one care plan record as mapped from JSON by Gson, where each SerializedName gives the JSON
 * key and unannotated fields are matched under their own field names. It exposes its organisation
 * id through the SharedOrgListener property and can be shallow-copied with clone. Its Parcelable
 * support is only nominal: writing stores a single marker int and reading returns a fresh empty
 * instance. As a result, no field values survive a trip through a Parcel or Bundle.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class CarePlanBase : Parcelable, SharedOrgListener, Cloneable {

    /**
     * Without a SerializedName, Gson reads and writes this under the key "action".
     */
    @JvmField var action: String? = null
    @SerializedName("carePlanMasterGuid")
    @JvmField var carePlanMasterGuid: String? = null
    @SerializedName("code")
    @JvmField var code: Long? = null
    @SerializedName("consentNotes")
    @JvmField var consentNotes: String? = null
    @SerializedName("contributingServices")
    @JvmField var contributingServices: List<CarePlanContributingServices>? = null
    @SerializedName("createdByUserInRoleDisplayName")
    @JvmField var createdByUserInRoleDisplayName: String? = null
    @SerializedName("createdByUserInRoleGuid")
    @JvmField var createdByUserInRoleGuid: String? = null
    @SerializedName("createdByUserInRoleId")
    @JvmField var createdByUserInRoleId: Long? = null
    @SerializedName("dateActivated")
    @JvmField var dateActivated: String? = null
    @SerializedName("dateCreated")
    @JvmField var dateCreated: String? = null
    @SerializedName("endDate")
    @JvmField var endDate: String? = null
    @SerializedName("endedCarePlanEntity")
    @JvmField var endedCarePlanEntity: CarePlanEndEntity? = null
    @SerializedName("endedNotes")
    @JvmField var endedNotes: String? = null
    @SerializedName("endedOtherOutcome")
    @JvmField var endedOtherOutcome: String? = null
    @SerializedName("endedOtherReason")
    @JvmField var endedOtherReason: String? = null
    @SerializedName("endedOutcomeDescription")
    @JvmField var endedOutcomeDescription: String? = null
    @SerializedName("endedReasonDescription")
    @JvmField var endedReasonDescription: String? = null

    @SerializedName("goals")
    @JvmField var goals: ArrayList<CarePlanGoals>? = null

    /**
     * The JSON key "id" maps onto guid, so the server's id lands here rather than in a field named
     * id.
     */
    @SerializedName("id")
    @JvmField var guid: String? = null
    /**
     * Gson sees this field and serialises it as "isNewCarePlanCreated"; newCarePlanCreated below
     * has no backing field of its own, so only this one reaches JSON.
     */
    @JvmField var isNewCarePlanCreated: Boolean = false
    /**
     * Alias whose getter and setter go straight to isNewCarePlanCreated, so both names always hold
     * the same value.
     */
    var newCarePlanCreated: Boolean
        get() = isNewCarePlanCreated
        set(value) { isNewCarePlanCreated = value }
    @SerializedName("lastModified")
    @JvmField var lastModified: String? = null
    @SerializedName("linkedDocuments")
    @JvmField var linkedDocuments: List<CarePlanLinkedDocument>? = null
    @SerializedName("linkedCareEpisode")
    @JvmField var linkedEpisode: CarePlanLinkedCareEpisode? = null
    @SerializedName("linkedProblems")
    @JvmField var linkedProblems: List<CarePlanLinkedProblem>? = null
    @SerializedName("name")
    @JvmField var name: String? = null
    @SerializedName("namedClinicianName")
    @JvmField var namedClinicianName: String? = null
    @SerializedName("namedClinicianUserInRoleGuid")
    @JvmField var namedClinicianUserInRoleGuid: String? = null
    @SerializedName("namedClinicianUserInRoleId")
    @JvmField var namedClinicianUserInRoleId: String? = null
    @SerializedName("namedPerson")
    @JvmField var namedPerson: String? = null

    /**
     * Holds a single id string despite the plural name, and is the value behind organisationIdVal.
     */
    @SerializedName("organisationId")
    @JvmField var organisationIds: String? = null

    /**
     * Setter counterpart of organisationIdVal, writing the same field that property reads.
     */
    fun setOrganisationIdVal(orgId: String?) {
        organisationIds = orgId
    }

    /**
     * SharedOrgListener view of organisationIds, which is null when the JSON had no
     * "organisationId".
     */
    override val organisationIdVal: String? get() {
        return organisationIds
    }

    @SerializedName("patientAgrees")
    @JvmField var patientAgrees: Boolean? = null
    /**
     * Kotlin's Transient marks the JVM field transient, and Gson skips such fields by default, so
     * this value is never read from or written to JSON.
     */
    @Transient
    public var patientGuid: String? = null
    @SerializedName("patientHasCapacityToConsent")
    @JvmField var patientHasCapacityToConsent: Boolean? = null
    @SerializedName("patientId")
    @JvmField var patientId: Long? = null
    @SerializedName("professionalContacts")
    @JvmField var professionalContacts: List<CarePlanProfessionalContact>? = null
    @SerializedName("reason")
    @JvmField var reason: String? = null
    @SerializedName("resourceOrNotes")
    @JvmField var resourceOrNotes: String? = null
    @SerializedName("responsiblePersonGuid")
    @JvmField var responsiblePersonGuid: String? = null
    @SerializedName("responsiblePersonId")
    @JvmField var responsiblePersonId: Long? = null
    @SerializedName("responsiblePersonName")
    @JvmField var responsiblePersonName: String? = null
    @SerializedName("responsibleServiceGuid")
    @JvmField var responsibleServiceGuid: String? = null
    @SerializedName("responsibleServiceId")
    @JvmField var responsibleServiceId: String? = null
    @SerializedName("responsibleServiceName")
    @JvmField var responsibleServiceName: String? = null
    @SerializedName("responsibleTeamGuid")
    @JvmField var responsibleTeamGuid: String? = null
    @SerializedName("responsibleTeamId")
    @JvmField var responsibleTeamId: Long? = null
    @SerializedName("responsibleTeamName")
    @JvmField var responsibleTeamName: String? = null
    @SerializedName("reviewDate")
    @JvmField var reviewDate: String? = null
    @SerializedName("reviewTime")
    @JvmField var reviewTime: String? = null
    /**
     * Not annotated, so Gson maps it under "sharedOrganisationName".
     */
    @JvmField var sharedOrganisationName: String? = null
    /**
     * Kept out of JSON in the same way as patientGuid.
     */
    @Transient
    public var slotId: Int? = null
    @SerializedName("status")
    @JvmField var status: String? = null
    /**
     * Distinct from status, and mapped by Gson under the key "statusid".
     */
    @JvmField var statusid: Long? = null
    @SerializedName("term")
    @JvmField var term: String? = null
    @SerializedName("updatedByUserDisplayName")
    @JvmField var updatedByUserDisplayName: String? = null
    @SerializedName("updatedByUserInRoleId")
    @JvmField var updatedByUserInRoleId: String? = null

    /**
     * Object.clone makes a shallow copy, so lists such as goals and nested objects such as
     * endedCarePlanEntity are shared with the original, and changes made through one are seen
     * through the other. The checked exception cannot arise while the class implements Cloneable;
     * wrapping it as unchecked means callers need not handle it.
     */
    public override fun clone(): CarePlanBase {
        try {
            return super.clone() as CarePlanBase
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker value is parcelled; the fields are not written.
    override fun writeToParcel(out: Parcel, flags: Int) {
        // This int is the only thing createFromParcel consumes, so reads and writes stay in step.
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanBase> = object : Parcelable.Creator<CarePlanBase> {
            override fun newArray(size: Int): Array<CarePlanBase?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): CarePlanBase {
                // Consumes the marker so the parcel position matches what writeToParcel wrote. It
                // then returns a blank object whose fields are all null or false, whatever the
                // sender held.
                parcel.readInt()
                return CarePlanBase()
            }
        }
    }
}
