/*
 * Stores the organisation configuration of the user held in UserSessionCache as a single
 * OrganisationConfiguration row keyed by UserId. saveOrgConfig looks for that row, updates it when
 * it exists and inserts it otherwise. buildOrgConfigValues supplies the column values for either
 * path. On a positive result the cached user gets the new config and is written back to the cache.
 * Without a cached user nothing is read or written and 0 is returned.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.Gson

class OrgConfigWriter : DatabaseAccessor(), OrgConfigStore {
    override fun saveOrgConfig(orgConfig: OrgConfig): Int {
        var insertId = 0

        val user = UserSessionCache.getUser()

        if (user != null) {
            // A positive id means this user already has a row and selects the update path; any
            // other value selects the insert path.
            insertId = findIdByColumns("OrgConfiguration","OrgConfigId", arrayOf("UserId"), arrayOf(user.userId.toString()))

            if (insertId > 0) {
                // Only a non-null result from updateRows replaces insertId, so when the update
                // gives null the method returns the id found above.
                updateRows("OrgConfiguration", buildOrgConfigValues(orgConfig, user.userId), "UserId = " + user.userId, null)?.let { insertId = it }
            } else {
                insertRow("OrgConfiguration", null, buildOrgConfigValues(orgConfig, user.userId))?.let { insertId = it }
            }

            // The cache is refreshed only on a positive result, so a write that yields no id
            // leaves the cached config as it was.
            if (insertId > 0) {
                user.orgConfig = orgConfig
                UserSessionCache.setUser(user)
            }
        }

        return insertId
    }

    /**
     * Nullable fields are put as they are and become NULL columns, while the fields followed by ?:
     * false are stored as false instead of NULL.
     */
    private fun buildOrgConfigValues(config: OrgConfig?, userId: Int): ContentValues {
        val userValues = ContentValues()

        userValues.put("OrganisationType", config?.organisationType)
        userValues.put("IsPatientAdminEnabled", config?.patientAdminEnabled)
        userValues.put("IsPatientServiceRestrictionEnabled", config?.patientServiceRestrictionEnabled)

        // The labels and consent reasons are put only when present, so on the update path a
        // missing list leaves the stored column unchanged rather than clearing it.
        if (config?.labels != null) {
            userValues.put("PatientServiceRestrictionOverrideReasons", config.labels.toString())
        }

        if (config?.consentReasons != null) {
            userValues.put("InactivePatientConsentReasonJson", config.consentReasons.toString())
        }

        // The referral rejection reasons are serialised with Gson, while the two lists above are
        // stored through their own toString.
        config?.referralRejectedReasons?.let { referralOptions ->
            userValues.put("ReferralRejectedReasonJson", Gson().toJson(referralOptions))
        }

        userValues.put("IsPatientAdminOutcomesPromptEnabled", config?.patientAdminOutcomesPromptEnabled
                ?: false)
        userValues.put("IsDataProvenanceEnabled", config?.dataProvenanceEnabled)
        userValues.put("IsDataProvenanceViewEnabled", config?.dataProvenanceViewEnabled ?: false)

        userValues.put("UserId", userId)
        userValues.put("InactivePatientRecordAccessGracePeriod", config?.inactivePatientRecordAccessGracePeriod)
        userValues.put("IsCarePlanEnabled", config?.carePlanEnabled ?: false)
        userValues.put("MKBVersion", config?.mkbVersion)
        userValues.put("EmisWebReleaseVersion", config?.emisWebReleaseVersion)
        userValues.put("IsDynamicTemplateEnabled", config?.dynamicTemplateEnabled ?: false)
        userValues.put("PhoneNumber", config?.phoneNumber)
        userValues.put("IsProfessionalContactsEnabled", config?.professionalContactsEnabled
                ?: false)

        userValues.put("IsS3DocumentStorageEnabled", config?.s3DocumentStorageEnabled ?: false)
        userValues.put("S3maximumDocumentSizeInMB", config?.s3MaximumDocumentSizeInMb)

        // DocumentStorePhase is written only while the annotation image download flag is on;
        // otherwise an update keeps whatever value was stored before.
        if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
            userValues.put("DocumentStorePhase", config?.documentStorePhase)
        }

        userValues.put("CanAssignToAnyService", config?.canAssignToAnyService)

        return userValues
    }
}
