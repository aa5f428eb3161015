/*
 * Holds one patient's full record as Gson maps it from JSON: demographics, contact and
 * registration data, and clinical lists, plus client-side flags. Alias properties give other names
 * to several stored fields without adding storage. equals and hashCode work over a chosen set of
 * identity, contact and status fields rather than the clinical lists. The object passes between
 * Android components by writing itself to a Parcel as a single Gson JSON string and reading the
 * same string back.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

class PatientDetails : Parcelable {

    @SerializedName("alerts")
    var alerts: List<Alert>? = null

    @SerializedName("birthDate")
    var birthDate: String? = null

    @SerializedName("homePhone")
    var homePhone: String? = null

    @SerializedName("primaryEmailAddress")
    var primaryEmailAddress: String? = null

    @SerializedName("age")
    var age: String? = null

    @SerializedName("version")
    var version: String? = null

    @SerializedName("warnings")
    var warnings: List<Warning>? = null

    @SerializedName("patientResult")
    var patientResult: ArrayList<PatientSearchAddedDetails>? = null

    @SerializedName("patientSchedules")
    var patientSchedules: List<PatientSchedule>? = null

    @SerializedName("accessInstructions")
    var accessInstructions: String? = null

    @SerializedName("patientStatus")
    var patientStatus: String? = null

    @SerializedName("caseloadPatientStatusDate")
    var caseloadPatientStatusDate: String? = null

    @SerializedName("patientProfessionalContacts")
    var patientProfessionalContacts: ArrayList<PatientProfessionalContact>? = null

    /**
     * Kept as a raw Gson JsonArray rather than a typed list, so its elements stay unparsed JSON
     * trees inside this object. The same holds for encounters.
     */
    @SerializedName("patientAssociates")
    var patientAssociates: JsonArray? = null

    @SerializedName("inactivePatientAccessConsentRequired")
    var inactivePatientAccessConsentRequired: Boolean = false

    @SerializedName("mainLanguage")
    var mainLanguage: MainLanguage? = null

    @SerializedName("interpreterRequired")
    var interpreterRequired: String? = null

    @SerializedName("dateOfDeath")
    var dateOfDeath: String? = null

    var isRegistered: Boolean = false

    var isDeleted: Boolean = false

    var registrationStatus: String? = null

    var statusDescription: String? = null

    var isTemporary: Boolean = false

    var slot: Slot? = null

    var sortKey: String? = null

    var searchKey: String? = null

    @SerializedName("name")
    var name: String? = null

    var location: LatLng? = null

    @SerializedName("matchPatientCount")
    var matchPatientCount: Int = 0

    var displayName: String? = null

    @SerializedName("patientRegisteredOrganisation")
    var patientRegisteredOrganisation: String? = null

    @SerializedName("patientRegisteredOrgTelephoneNumber")
    var patientRegisteredOrgTelephoneNumber: String? = null

    @SerializedName("internalId")
    var internalId: Int = 0

    @SerializedName("encounters")
    var encounters: JsonArray? = null

    @SerializedName("carePathways")
    var carePathways: List<CarePathway>? = null

    @SerializedName("diaryEntries")
    var diaryEntries: List<DiaryEntry>? = null

    @SerializedName("appointmentInformation")
    var appointmentInformation: Appointment? = null

    @SerializedName("immunisations")
    var immunisations: List<Immunisation>? = null

    @SerializedName("usualGP")
    var usualGP: String? = null

    @SerializedName("medication")
    var medication: Medication? = null

    @SerializedName("primaryIdentifierType")
    var primaryIdentifierType: String? = null

    @SerializedName("primaryIdentifier")
    var primaryIdentifier: String? = null

    @SerializedName("localOrganisation")
    var localOrganisation: LocalOrganisation? = null

    @SerializedName("sharingOrganisations")
    var sharingOrganisations: List<SharedOrganisation>? = null

    @SerializedName("id")
    var id: String? = null

    @SerializedName("address")
    var address: String? = null

    @SerializedName("referrals")
    var referrals: Referral? = null

    @SerializedName("problems")
    var problems: Problems? = null

    @SerializedName("gender")
    var gender: String? = null

    @SerializedName("documents")
    var documents: List<DocumentDetail>? = null

    @SerializedName("postcode")
    var postcode: String? = null

    @SerializedName("allergies")
    var allergies: List<Allergy>? = null

    @SerializedName("mobilePhone")
    var mobilePhone: String? = null

    @SerializedName("workPhone")
    var workPhone: String? = null

    @SerializedName("summary")
    var summary: Summary? = null

    @SerializedName("values")
    var values: List<ValueEntry>? = null

    @SerializedName("healthStatuses")
    var healthStatuses: List<HealthStatus>? = null

    // Set by the screens and the patient store.
    var isSharedRecord: Boolean = false
    /**
     * These client-side values, like isSharedRecord above, are outside equals and hashCode, so
     * changing them never alters a record's equality or its hash.
     */
    var consentStatus: String? = null
    var organisationGuid: String? = null
    var restrictedFlag: String? = null
    // The slot's reference, or "" when the patient has no slot.
    var slotReference: Any? = null
    // The outcome of a patient download: whether the patient was found, and why not.
    var isFound: Boolean = false
    var statusMessage: String? = null

    // Other names the screens read for the same values.
    var patientId: Int
        get() = internalId
        set(value) { internalId = value }
    /**
     * Like patientId, these accessors have no backing field, so Gson neither writes nor reads them
     * and the JSON carries only the underlying names. Note that phoneNumber reads homePhone, not
     * workPhone.
     */
    var dateOfBirth: String?
        get() = birthDate
        set(value) { birthDate = value }
    var deathDate: String?
        get() = dateOfDeath
        set(value) { dateOfDeath = value }
    var mobileNumber: String?
        get() = mobilePhone
        set(value) { mobilePhone = value }
    var phoneNumber: String?
        get() = homePhone
        set(value) { homePhone = value }
    var postCode: String?
        get() = postcode
        set(value) { postcode = value }
    /**
     * Read-only view that returns the same list object as sharingOrganisations. It has no setter.
     */
    val sharedOrganisations: List<SharedOrganisation>? get() = sharingOrganisations

    /**
     * The Kotlin getter for this property is getInactivePatientAccessConsentRequired(). This
     * method adds an is-prefixed name for the same flag.
     */
    fun isInactivePatientAccessConsentRequired(): Boolean = inactivePatientAccessConsentRequired

    /**
     * Compares identity, contact, registration and status fields with ==. Clinical data such as
     * allergies, problems, medication, encounters and the schedule lists is not compared, and
     * neither are internalId, workPhone and primaryEmailAddress. Two records that differ only in
     * those fields are therefore equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is PatientDetails) {
            if (this.id != other.id) return false
            if (this.address != other.address) return false
            if (this.birthDate != other.birthDate) return false
            if (this.gender != other.gender) return false
            if (this.homePhone != other.homePhone) return false
            if (this.localOrganisation != other.localOrganisation) return false
            if (this.mobilePhone != other.mobilePhone) return false
            if (this.name != other.name) return false
            if (this.postcode != other.postcode) return false
            if (this.primaryIdentifier != other.primaryIdentifier) return false
            if (this.usualGP != other.usualGP) return false
            if (this.age != other.age) return false
            if (this.version != other.version) return false
            if (this.isRegistered != other.isRegistered) return false
            if (this.isDeleted != other.isDeleted) return false
            if (this.accessInstructions != other.accessInstructions) return false
            // This check runs only when this record's value is non-null. If this.statusDescription
            // is null and the other's holds text, the line is skipped and the records may still be
            // equal. patientStatus on the next line follows the same rule.
            if (this.statusDescription != null && this.statusDescription != other.statusDescription) return false
            if (this.patientStatus != null && this.patientStatus != other.patientStatus) return false
            if (this.inactivePatientAccessConsentRequired != other.inactivePatientAccessConsentRequired) return false
            if (this.primaryIdentifierType != other.primaryIdentifierType) return false
            if (this.isTemporary != other.isTemporary) return false
            if (this.dateOfDeath != other.dateOfDeath) return false
            if (this.caseloadPatientStatusDate != other.caseloadPatientStatusDate) return false
            if (this.matchPatientCount != other.matchPatientCount) return false
            if (this.patientProfessionalContacts != other.patientProfessionalContacts) return false
            if (this.displayName != other.displayName) return false
            if (this.patientRegisteredOrganisation != other.patientRegisteredOrganisation) return false
            if (this.patientRegisteredOrgTelephoneNumber != other.patientRegisteredOrgTelephoneNumber) return false

            return true
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // Only fields that equals compares strictly, leaving out those that may match anything
        // (statusDescription, patientStatus) or rest on other classes (localOrganisation,
        // patientProfessionalContacts).
        return listOf(
            id, address, birthDate, gender, homePhone, mobilePhone, name, postcode,
            primaryIdentifier, usualGP, age, version, isRegistered, isDeleted, accessInstructions,
            inactivePatientAccessConsentRequired, primaryIdentifierType, isTemporary, dateOfDeath,
            caseloadPatientStatusDate, matchPatientCount, displayName, patientRegisteredOrganisation,
            patientRegisteredOrgTelephoneNumber
        ).hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The whole record crosses the parcel as its Gson JSON, so every field, lists included, comes
     * back when an activity hands the patient on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Gson writes fields by reflection. Properties with only custom accessors, such as
        // patientId or dateOfBirth, add no keys, and the static CREATOR field is skipped as
        // statics are by default.
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientDetails> = object : Parcelable.Creator<PatientDetails> {
            // Reads back the single string that writeToParcel wrote. By default Gson omits null
            // fields when writing and, on reading, builds the object through the no-argument
            // constructor. An omitted field therefore comes back with its initializer value, which
            // for every nullable field here is null.
            override fun createFromParcel(`in`: Parcel): PatientDetails {
                return Gson().fromJson(`in`.readString(), PatientDetails::class.java)
            }

            override fun newArray(size: Int): Array<PatientDetails?> {
                return arrayOfNulls(size)
            }
        }
    }
}
