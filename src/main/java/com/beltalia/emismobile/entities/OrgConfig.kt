/*
 * Holds one organisation's feature flags, reason lists and version details. Gson fills each field
 * from the JSON key named in its @SerializedName, and a field without one uses its own name as the
 * key. A second set of properties reads and writes some of the same flags under other names and
 * holds no state of its own. Parcelling writes only one marker int, so an instance read back from
 * a parcel starts from the defaults below.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrgConfig : Parcelable {
    @SerializedName("organisationType")
    var organisationType: String? = null
    @SerializedName("isPatientAdminEnabled")
    var patientAdminEnabled: Boolean = false
    @SerializedName("isPatientServiceRestrictionEnabled")
    var patientServiceRestrictionEnabled: Boolean = false
    @SerializedName("isDataProvenanceEnabled")
    var dataProvenanceEnabled: Boolean = false
    @SerializedName("isDataProvenanceViewEnabled")
    var dataProvenanceViewEnabled: Boolean = false
    @SerializedName("isPatientAdminOutcomesPromptEnabled")
    var patientAdminOutcomesPromptEnabled: Boolean = false
    @SerializedName("referralRejectedReasons")
    var referralRejectedReasons: Array<ReferralRejectedReasonItems>? = null
    @SerializedName("consentReasons")
    var consentReasons: com.google.gson.JsonArray? = null
    @SerializedName("patientServiceRestrictionOverrideReasons")
    private var patientServiceRestrictionOverrideReasons: com.google.gson.JsonArray? = null
    @SerializedName("inactivePatientRecordAccessGracePeriod")
    var inactivePatientRecordAccessGracePeriod: String? = null
    @SerializedName("isCarePlanEnabled")
    var carePlanEnabled: Boolean = false
    @SerializedName("mkbVersion")
    var mkbVersion: Int? = null
    @SerializedName("emisWebReleaseVersion")
    var emisWebReleaseVersion: String? = null
    @SerializedName("isDynamicTemplateEnabled")
    var dynamicTemplateEnabled: Boolean = false

    // The org config store's names for the same flags and its own columns.
    @set:JvmName("setIsCarePlanEnabled")
    var isCarePlanEnabled: Boolean
        get() = carePlanEnabled
        set(value) { carePlanEnabled = value }
    /**
     * The setter is renamed because the default setter for isDynamicTemplateEnabled would be
     * setDynamicTemplateEnabled(boolean), which is the same JVM signature as the setter for
     * dynamicTemplateEnabled. These alias properties are computed and have no backing field, so
     * Gson, which works on fields, ignores them. Only the annotated fields take part in JSON.
     */
    @set:JvmName("setIsDynamicTemplateEnabled")
    var isDynamicTemplateEnabled: Boolean
        get() = dynamicTemplateEnabled
        set(value) { dynamicTemplateEnabled = value }
    /**
     * Same rename for the same reason: the default setter would clash with
     * patientAdminOutcomesPromptEnabled's setter.
     */
    @set:JvmName("setIsPatientAdminOutcomesPromptEnabled")
    var isPatientAdminOutcomesPromptEnabled: Boolean
        get() = patientAdminOutcomesPromptEnabled
        set(value) { patientAdminOutcomesPromptEnabled = value }
    /**
     * Needs no rename, because setWebReleaseVersion already differs from setEmisWebReleaseVersion.
     */
    var webReleaseVersion: String?
        get() = emisWebReleaseVersion
        set(value) { emisWebReleaseVersion = value }
    var userId: Int = 0
    @SerializedName("phoneNumber")
    var phoneNumber: String? = null
    @SerializedName("isProfessionalContactsEnabled")
    var professionalContactsEnabled: Boolean = false
    @SerializedName("isS3DocumentStorageEnabled")
    var s3DocumentStorageEnabled: Boolean = false
    @SerializedName("s3maximumDocumentSizeInMB")
    var s3MaximumDocumentSizeInMb: Int? = null
    @SerializedName(value = "canAssignToAnyService")
    var canAssignToAnyService: Boolean = false
    @SerializedName(value = "documentStorePhase")
    var documentStorePhase: String? = null
    @Transient
    var labels: List<String>? = null
    @Transient
    var selectedIndex: Int = 0

    override fun describeContents(): Int = 0

    // Only a marker is parcelled; no field values are carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Exactly one int goes in, and createFromParcel reads exactly one back, which keeps the
        // parcel position aligned for any data that follows.
        dest.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<OrgConfig> = object : Parcelable.Creator<OrgConfig> {
            override fun createFromParcel(source: Parcel): OrgConfig {
                source.readInt()
                // Returns a fresh instance: every flag is false, the strings and arrays are null,
                // and userId and selectedIndex are 0.
                return OrgConfig()
            }
            override fun newArray(size: Int): Array<OrgConfig?> = arrayOfNulls(size)
        }
    }
}
