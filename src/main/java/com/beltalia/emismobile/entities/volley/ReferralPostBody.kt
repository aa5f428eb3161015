/*
 * Holds one referral as an immutable data class whose properties make up a request body. The five
 * @Transient properties (localReferralId, referralGuidId, patientId, slotId, patientGuid) travel
 * with it but have transient backing fields on the JVM, so serializers that honour that modifier
 * leave them out.
 */
package com.beltalia.emismobile.entities.volley

/**
 * Properties typed with ? may be null; the rest, such as linkedProblems, comment and ubrn, must be
 * given non-null at construction. The generated equals, hashCode and copy cover every property,
 * transient ones included.
 */
data class ReferralPostBody(
        @Transient val localReferralId: Int,
        @Transient val referralGuidId: String,
        val AppointmentPreferences: AppointmentPreferences?,
        val ClinicalDate: String?,
        val ReferralReasons: List<ReferralReason>?,
        val assignedService: AssignedService?,
        val carePathwayId: Int?,
        val carePathwayName: String?,
        val clinicalTerm: String?,
        val codeId: Long?,
        val comment: String,
        val episodeTitle: String?,
        val episodeTitleId: Int?,
        val linkedProblems: List<LinkedProblem>,
        val modeType: String,
        val nhs: Boolean, //Presume not null
        val referralDirection: String,
        val referralMadeDate: String, //Presume not null
        val referralMode: Int, //Presume not null - The ReferralMode of the referral
        val referralReceivedDate: String, //Presume not null
        val referralTargetService: ReferralTargetService, //Presume not null
        val rttMeasurementTypeId: Long?,
        val rttPeriodStatusCodeId: Long?,
        val serviceTypeId: Long?,
        val transport: String,
        val transportId: Long,
        val ubrn: String,
        val urgency: String,
        val urgencyId: Int,
        @Transient val patientId: Int,
        @Transient val slotId: Int,
        @Transient val patientGuid: String)
