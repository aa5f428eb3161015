package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.careplan.CarePlanProfessionalContact
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Care plan record mapped from JSON by Gson. Parcelling carries no field data; clone() keeps the
 * field values.
 */
class CarePlanBase : Parcelable, SharedOrgListener, Cloneable {

    public var action: String? = null
    @SerializedName("carePlanMasterGuid")
    public var carePlanMasterGuid: String? = null
    @SerializedName("code")
    public var code: Long? = null
    @SerializedName("consentNotes")
    public var consentNotes: String? = null
    @SerializedName("contributingServices")
    public var contributingServices: List<CarePlanContributingServices>? = null
    @SerializedName("createdByUserInRoleDisplayName")
    public var createdByUserInRoleDisplayName: String? = null
    @SerializedName("createdByUserInRoleGuid")
    public var createdByUserInRoleGuid: String? = null
    @SerializedName("createdByUserInRoleId")
    public var createdByUserInRoleId: Long? = null
    @SerializedName("dateActivated")
    public var dateActivated: String? = null
    @SerializedName("dateCreated")
    public var dateCreated: String? = null
    @SerializedName("endDate")
    public var endDate: String? = null
    @SerializedName("endedCarePlanEntity")
    public var endedCarePlanEntity: CarePlanEndEntity? = null
    @SerializedName("endedNotes")
    public var endedNotes: String? = null
    @SerializedName("endedOtherOutcome")
    public var endedOtherOutcome: String? = null
    @SerializedName("endedOtherReason")
    public var endedOtherReason: String? = null
    @SerializedName("endedOutcomeDescription")
    public var endedOutcomeDescription: String? = null
    @SerializedName("endedReasonDescription")
    public var endedReasonDescription: String? = null

    @SerializedName("goals")
    var goals: ArrayList<CarePlanGoals>? = null

    /**
     * The JSON key is "id", not "guid". The Kotlin name can change freely, but the annotation
     * value cannot.
     */
    @SerializedName("id")
    public var guid: String? = null
    public var isNewCarePlanCreated: Boolean = false
    @SerializedName("lastModified")
    public var lastModified: String? = null
    @SerializedName("linkedDocuments")
    public var linkedDocuments: List<CarePlanLinkedDocument>? = null
    @SerializedName("linkedCareEpisode")
    public var linkedEpisode: CarePlanLinkedCareEpisode? = null
    @SerializedName("linkedProblems")
    public var linkedProblems: List<CarePlanLinkedProblem>? = null
    @SerializedName("name")
    public var name: String? = null
    @SerializedName("namedClinicianName")
    public var namedClinicianName: String? = null
    @SerializedName("namedClinicianUserInRoleGuid")
    public var namedClinicianUserInRoleGuid: String? = null
    @SerializedName("namedClinicianUserInRoleId")
    public var namedClinicianUserInRoleId: String? = null
    @SerializedName("namedPerson")
    public var namedPerson: String? = null

    /**
     * The JSON key is the singular "organisationId" and holds one String. getOrganisationIdVal
     * exposes it to SharedOrgListener.
     */
    @SerializedName("organisationId")
    public var organisationIds: String? = null

    fun setOrganisationIdVal(orgId: String?) {
        organisationIds = orgId
    }

    override val organisationIdVal: String? get() {
        return organisationIds
    }

    @SerializedName("patientAgrees")
    public var patientAgrees: Boolean? = null
    /**
     * Transient, so Gson skips it both ways. It stays null after parsing and is never sent.
     */
    @Transient
    public var patientGuid: String? = null
    @SerializedName("patientHasCapacityToConsent")
    public var patientHasCapacityToConsent: Boolean? = null
    @SerializedName("patientId")
    public var patientId: Long? = null
    @SerializedName("professionalContacts")
    public var professionalContacts: List<CarePlanProfessionalContact>? = null
    @SerializedName("reason")
    public var reason: String? = null
    @SerializedName("resourceOrNotes")
    public var resourceOrNotes: String? = null
    @SerializedName("responsiblePersonGuid")
    public var responsiblePersonGuid: String? = null
    @SerializedName("responsiblePersonId")
    public var responsiblePersonId: Long? = null
    @SerializedName("responsiblePersonName")
    public var responsiblePersonName: String? = null
    @SerializedName("responsibleServiceGuid")
    public var responsibleServiceGuid: String? = null
    @SerializedName("responsibleServiceId")
    public var responsibleServiceId: String? = null
    @SerializedName("responsibleServiceName")
    public var responsibleServiceName: String? = null
    @SerializedName("responsibleTeamGuid")
    public var responsibleTeamGuid: String? = null
    @SerializedName("responsibleTeamId")
    public var responsibleTeamId: Long? = null
    @SerializedName("responsibleTeamName")
    public var responsibleTeamName: String? = null
    @SerializedName("reviewDate")
    public var reviewDate: String? = null
    @SerializedName("reviewTime")
    public var reviewTime: String? = null
    public var sharedOrganisationName: String? = null
    /**
     * Also transient, so Gson leaves it null after parsing and omits it when serialising.
     */
    @Transient
    public var slotId: Int? = null
    @SerializedName("status")
    public var status: String? = null
    public var statusid: Long? = null
    @SerializedName("term")
    public var term: String? = null
    @SerializedName("updatedByUserDisplayName")
    public var updatedByUserDisplayName: String? = null
    @SerializedName("updatedByUserInRoleId")
    public var updatedByUserInRoleId: String? = null

    /**
     * Shallow copy: lists such as goals and nested objects such as endedCarePlanEntity are shared
     * with the original, so mutating them affects both copies.
     */
    public override fun clone(): CarePlanBase {
        try {
            return super.clone() as CarePlanBase
        } catch (e: CloneNotSupportedException) {
            // Not expected, since the class implements Cloneable. Rethrown unchecked so callers
            // get a plain return type.
            throw RuntimeException(e)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker value is parcelled; the fields are not written.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanBase> = object : Parcelable.Creator<CarePlanBase> {
            override fun newArray(size: Int): Array<CarePlanBase?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): CarePlanBase {
                // Consumes the single marker int so the parcel stays aligned for what follows. The
                // returned object has every field at its default.
                parcel.readInt()
                return CarePlanBase()
            }
        }
    }
}
