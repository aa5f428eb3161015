/*
 * Holds the server session of a signed-in user as Gson maps it from JSON, with the nested job
 * category, prescriber and schedule settings defined as inner classes. The services array is kept
 * as raw JSON in servicesJson. userServices has no annotation, so Gson fills it only from a key
 * that is literally named userServices. Equality compares identifiers, settings and nested
 * objects, with some strings compared ignoring case, and leaves out the derived and
 * consultation-default fields.
 */
package com.beltalia.emismobile.entities

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

class UserSession {
    @SerializedName("sessionId")
    var sessionId: String? = null

    @SerializedName("episodeManagementEnabled")
    var episodeManagementEnabled: Boolean = false
    /**
     * A second name for episodeManagementEnabled with no backing field of its own. Its setter is
     * renamed because the default Java setter name, setEpisodeManagementEnabled, would clash with
     * the setter of episodeManagementEnabled.
     */
    @set:JvmName("setIsEpisodeManagementEnabled")
    var isEpisodeManagementEnabled: Boolean
        get() = episodeManagementEnabled
        set(value) { episodeManagementEnabled = value }

    @SerializedName("emisMobileNativeReferenceNumber")
    var emisMobileNativeReferenceNumber: String? = null

    @SerializedName("userInRoleId")
    var userInRoleId: String? = null

    @SerializedName("prescriber")
    var prescriber: Prescriber? = null

    @SerializedName("schedules")
    var schedules: Schedules? = null

    @SerializedName("organisationRegion")
    var organisationRegion: String? = null

    @SerializedName("onVisitedConsultationMode")
    var onVisitedConsultationMode: String? = null

    @SerializedName("userDefaultConsultationStyle")
    var userDefaultConsultationStyle: String? = null

    @SerializedName("userDefaultConsultationStyleTemplate")
    var userDefaultConsultationStyleTemplate: String? = null

    @SerializedName("userDefaultConsultationStyleTemplateId")
    var userDefaultConsultationStyleTemplateId: String? = null

    @SerializedName("userDefaultConsultationStyleTemplateVersion")
    var userDefaultConsultationStyleTemplateVersion: String? = null

    /**
     * Kept as an untyped Gson JsonArray, so the services are not turned into UserServices objects
     * during deserialisation.
     */
    @SerializedName("services")
    var servicesJson: com.google.gson.JsonArray? = null

    var userServices: List<UserServices>? = null

    @SerializedName("jobCategory")
    var jobCategory: JobCategory? = null

    @SerializedName("terminology")
    var terminology: String? = null

    @SerializedName("showGoalsTabAsDefault")
    var showGoalsTabAsDefault: Boolean = false

    @SerializedName("passwordExpiryInDays")
    var passwordExpiryInDays: Int? = null

    /**
     * Parses the reference number string as an int. Null or empty gives 0 and "42" gives 42, while
     * non-numeric text such as "A1" makes Integer.parseInt throw NumberFormatException.
     */
    val nativeReferenceNumber: Int
        get() {
            val eminNumberString = emisMobileNativeReferenceNumber
            return if (eminNumberString != null && eminNumberString!!.length > 0) {
                Integer.parseInt(emisMobileNativeReferenceNumber!!)
            } else {
                0
            }
        }

    /**
     * Returns the same value as text, giving an empty string instead of null so that callers can
     * display it directly.
     */
    fun getNativeReferenceNumberText(): String =
        if (!TextUtils.isEmpty(emisMobileNativeReferenceNumber)) emisMobileNativeReferenceNumber!! else ""

    /**
     * sessionId, userInRoleId and terminology match ignoring case, with null equal to null. The
     * reference number, the flags and the nested objects use their own equality. The region,
     * consultation, services and template fields are not checked.
     */
    override fun equals(o: Any?): Boolean {
        if (o == null || o !is UserSession) {
            return false
        }
        if (!this.sessionId.equals(o.sessionId, ignoreCase = true)) {
            return false
        }

        if (this.emisMobileNativeReferenceNumber != o.emisMobileNativeReferenceNumber) {
            return false
        }
        if (this.episodeManagementEnabled != o.episodeManagementEnabled) {
            return false
        }
        if (!this.userInRoleId.equals(o.userInRoleId, ignoreCase = true)) {
            return false
        }
        if (this.prescriber != o.prescriber) {
            return false
        }
        if (this.schedules != o.schedules) {
            return false
        }
        if (this.jobCategory != o.jobCategory) {
            return false
        }
        if (!this.terminology.equals(o.terminology, ignoreCase = true)) {
            return false
        }
        if (this.showGoalsTabAsDefault != o.showGoalsTabAsDefault) {
            return false
        }
        return this.passwordExpiryInDays == o.passwordExpiryInDays
    }

    /**
     * Equal when id, name and code all match; UserSession.equals relies on this.
     */
    class JobCategory {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("id")
        var id: Int = 0

        @SerializedName("code")
        var code: String? = null

        override fun equals(obj: Any?): Boolean {
            if (obj == null || obj !is JobCategory) {
                return false
            }
            if (this.id != obj.id) {
                return false
            }
            if (this.name != obj.name) {
                return false
            }
            return this.code == obj.code
        }
    }

    /**
     * Prescribing settings that are equal only when all three settings match, which
     * UserSession.equals relies on.
     */
    class Prescriber {
        @SerializedName("areAuthorisedIssuesRequiredForRepeats")
        var areAuthorisedIssuesRequiredForRepeats: Boolean = false

        @SerializedName("areReviewsEnabled")
        var areReviewsEnabled: Boolean = false

        @SerializedName("defaultReviewPeriodInDays")
        var defaultReviewPeriodInDays: Int = 0

        override fun equals(obj: Any?): Boolean {
            if (obj == null || obj !is Prescriber) {
                return false
            }
            if (this.areAuthorisedIssuesRequiredForRepeats != obj.areAuthorisedIssuesRequiredForRepeats) {
                return false
            }
            if (this.areReviewsEnabled != obj.areReviewsEnabled) {
                return false
            }
            return this.defaultReviewPeriodInDays == obj.defaultReviewPeriodInDays
        }
    }

    /**
     * Rules for whether predicted durations are mandatory; two instances are equal when both flags
     * match.
     */
    class Schedules {
        @SerializedName("isPredictedVisitDurationMandatory")
        var isPredictedVisitDurationMandatory: Boolean = false

        @SerializedName("isPredictedTravelTimeMandatory")
        var isPredictedTravelTimeMandatory: Boolean = false

        override fun equals(obj: Any?): Boolean {
            if (obj == null || obj !is Schedules) {
                return false
            }
            if (this.isPredictedVisitDurationMandatory != obj.isPredictedVisitDurationMandatory) {
                return false
            }
            return this.isPredictedTravelTimeMandatory == obj.isPredictedTravelTimeMandatory
        }
    }
}
