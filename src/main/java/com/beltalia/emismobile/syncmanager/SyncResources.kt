// Resource ids of the sync messages and timeouts (res/values/strings_sync.xml).
package com.beltalia.emismobile.syncmanager

import com.beltalia.emismobile.framework.R

/**
 * Holds sync-related resource ids in three nested objects, split by resource kind. SyncMessages
 * and Strings hold R.string ids, and SyncIntegers holds R.integer ids. Every id resolves against
 * the framework module's R imported above, so each named resource must exist there for this file
 * to compile.
 */
object SyncResources {
    object SyncMessages {
        /**
         * Upper-case names match their resource names as they stand. RETRYATTEMPT here and
         * retryAttempt below point at two distinct resources, so editing one text leaves the other
         * unchanged.
         */
        @JvmField val CANCELLEDSCHEDULESYNCSCHEDULEERROR = R.string.sync_msg_CANCELLEDSCHEDULESYNCSCHEDULEERROR
        @JvmField val PATIENT_SYNC_FAILED = R.string.sync_msg_PATIENT_SYNC_FAILED
        @JvmField val RETRYATTEMPT = R.string.sync_msg_RETRYATTEMPT
        @JvmField val SYNCCAREPLANGOALMASTERDEFINITIONFAILURE = R.string.sync_msg_SYNCCAREPLANGOALMASTERDEFINITIONFAILURE
        /**
         * The field name differs from the resource: deleteCarePlanSyncFailed reads sync_msg_U. A
         * search by either name alone will not find the other.
         */
        @JvmField val deleteCarePlanSyncFailed = R.string.sync_msg_U
        /**
         * Another renamed entry: hasBeenDeletedText points at sync_msg_a.
         */
        @JvmField val hasBeenDeletedText = R.string.sync_msg_a
        @JvmField val appointmentSessionName = R.string.sync_msg_appointmentSessionName
        @JvmField val appointmentSessionTypeLabel = R.string.sync_msg_appointmentSessionTypeLabel
        @JvmField val appointmentSyncFailed = R.string.sync_msg_appointmentSyncFailed
        @JvmField val appointmentSyncRetry = R.string.sync_msg_appointmentSyncRetry
        @JvmField val bookAppointmentFailed = R.string.sync_msg_bookAppointmentFailed
        @JvmField val bookAssessmentFailed = R.string.sync_msg_bookAssessmentFailed
        @JvmField val carePlanResourceSyncError = R.string.sync_msg_carePlanResourceSyncError
        @JvmField val carePlanSyncError = R.string.sync_msg_carePlanSyncError
        @JvmField val changeServiceFailed = R.string.sync_msg_changeServiceFailed
        @JvmField val changeServiceRetry = R.string.sync_msg_changeServiceRetry
        @JvmField val consentErrorMessageText = R.string.sync_msg_consentErrorMessageText
        @JvmField val createScheduleErrorPrefix = R.string.sync_msg_createScheduleErrorPrefix
        @JvmField val deactivateAction = R.string.sync_msg_deactivateAction
        @JvmField val deleteAction = R.string.sync_msg_deleteAction
        @JvmField val deleteConsultationFailed = R.string.sync_msg_deleteConsultationFailed
        @JvmField val dischargeOutcomeRequestError = R.string.sync_msg_dischargeOutcomeRequestError
        @JvmField val documentErrorPrefix = R.string.sync_msg_documentErrorPrefix
        @JvmField val editConsultationSyncError = R.string.sync_msg_editConsultationSyncError
        @JvmField val editReferralSync = R.string.sync_msg_editReferralSync
        @JvmField val errorMessagePrefix = R.string.sync_msg_errorMessagePrefix
        @JvmField val errorMessageReplacement = R.string.sync_msg_errorMessageReplacement
        @JvmField val errorMessageSuffix = R.string.sync_msg_errorMessageSuffix
        /**
         * carePlanAlreadyDeleted reads sync_msg_f, and carePlanText below reads sync_msg_h. Both
         * field names differ from their resource names.
         */
        @JvmField val carePlanAlreadyDeleted = R.string.sync_msg_f
        @JvmField val firstErrorKeyword = R.string.sync_msg_firstErrorKeyword
        @JvmField val firstErrorReplacement = R.string.sync_msg_firstErrorReplacement
        @JvmField val genericErrorMatch = R.string.sync_msg_genericErrorMatch
        @JvmField val genericErrorMatchExact = R.string.sync_msg_genericErrorMatchExact
        @JvmField val genericErrorMatchSecondary = R.string.sync_msg_genericErrorMatchSecondary
        @JvmField val genericErrorText = R.string.sync_msg_genericErrorText
        @JvmField val carePlanText = R.string.sync_msg_h
        @JvmField val imageDownloadFailedPrefix = R.string.sync_msg_imageDownloadFailedPrefix
        @JvmField val invalidPatientData = R.string.sync_msg_invalidPatientData
        @JvmField val invalidPatientMessage = R.string.sync_msg_invalidPatientMessage
        @JvmField val knownSyncError = R.string.sync_msg_knownSyncError
        @JvmField val medicalReferenceSyncTimeKey = R.string.sync_msg_medicalReferenceSyncTimeKey
        @JvmField val medicationReferenceSyncFailed = R.string.sync_msg_medicationReferenceSyncFailed
        @JvmField val offlineMessage = R.string.sync_msg_offlineMessage
        @JvmField val overwrittenChangesMessage = R.string.sync_msg_overwrittenChangesMessage
        @JvmField val patientAdminOutcomesSyncFailed = R.string.sync_msg_patientAdminOutcomesSyncFailed
        @JvmField val patientDataSyncError = R.string.sync_msg_patientDataSyncError
        @JvmField val patientSearchAddress = R.string.sync_msg_patientSearchAddress
        @JvmField val patientSearchError = R.string.sync_msg_patientSearchError
        @JvmField val postConsentFailedMessage = R.string.sync_msg_postConsentFailedMessage
        @JvmField val postConsentPrefixMessage = R.string.sync_msg_postConsentPrefixMessage
        @JvmField val postReferralFailed = R.string.sync_msg_postReferralFailed
        @JvmField val postReferralStatusError = R.string.sync_msg_postReferralStatusError
        @JvmField val preSignedUrlFailed = R.string.sync_msg_preSignedUrlFailed
        @JvmField val preSignedUrlRequest = R.string.sync_msg_preSignedUrlRequest
        @JvmField val referralSyncFailed = R.string.sync_msg_referralSyncFailed
        @JvmField val reserveAppointmentFailed = R.string.sync_msg_reserveAppointmentFailed
        /**
         * retryAttempt, retryAttemptLabel, retryAttemptMessage, retryAttemptPrefix,
         * syncRetryAttempt and sync_retry_attempt each point at their own resource, as do
         * syncErrorPrefix and sync_error_prefix. Picking the wrong one of a similar pair changes
         * the text shown without any compile error.
         */
        @JvmField val retryAttempt = R.string.sync_msg_retryAttempt
        @JvmField val retryAttemptLabel = R.string.sync_msg_retryAttemptLabel
        @JvmField val retryAttemptMessage = R.string.sync_msg_retryAttemptMessage
        @JvmField val retryAttemptPrefix = R.string.sync_msg_retryAttemptPrefix
        @JvmField val retryMessage = R.string.sync_msg_retryMessage
        @JvmField val retryingPrefix = R.string.sync_msg_retryingPrefix
        @JvmField val routineSyncFailed = R.string.sync_msg_routineSyncFailed
        @JvmField val searchAppointmentFailed = R.string.sync_msg_searchAppointmentFailed
        @JvmField val secondErrorKeyword = R.string.sync_msg_secondErrorKeyword
        @JvmField val secondErrorReplacement = R.string.sync_msg_secondErrorReplacement
        @JvmField val specificErrorMatch = R.string.sync_msg_specificErrorMatch
        @JvmField val specificErrorText = R.string.sync_msg_specificErrorText
        @JvmField val syncError = R.string.sync_msg_syncError
        @JvmField val syncErrorMessage = R.string.sync_msg_syncErrorMessage
        @JvmField val syncErrorPrefix = R.string.sync_msg_syncErrorPrefix
        @JvmField val syncFailed = R.string.sync_msg_syncFailed
        @JvmField val syncFailedMessage = R.string.sync_msg_syncFailedMessage
        @JvmField val syncPreferenceName = R.string.sync_msg_syncPreferenceName
        @JvmField val syncRetryAttempt = R.string.sync_msg_syncRetryAttempt
        @JvmField val syncSource = R.string.sync_msg_syncSource
        @JvmField val sync_error_prefix = R.string.sync_msg_sync_error_prefix
        @JvmField val sync_retry_attempt = R.string.sync_msg_sync_retry_attempt
        /**
         * deleteCarePlanRetryAttempt reads sync_msg_u. That is a distinct R field from sync_msg_U,
         * which sits behind deleteCarePlanSyncFailed.
         */
        @JvmField val deleteCarePlanRetryAttempt = R.string.sync_msg_u
        @JvmField val unscheduleMessage = R.string.sync_msg_unscheduleMessage
        @JvmField val userSessionSyncFailed = R.string.sync_msg_userSessionSyncFailed
    }

    /**
     * Holds a single id that shares the sync_msg_ prefix but sits outside SyncMessages, so callers
     * reach it as SyncResources.Strings.syncWarningMessage.
     */
    object Strings {
        @JvmField val syncWarningMessage = R.string.sync_msg_syncWarningMessage
    }

    /**
     * These are ids of R.integer resources, not the numbers themselves. Each must still be
     * resolved through Resources to get its value.
     */
    object SyncIntegers {
        /**
         * CANCELLEDSCHEDULESYNC is an integer resource, separate from the string
         * CANCELLEDSCHEDULESYNCSCHEDULEERROR in SyncMessages.
         */
        @JvmField val CANCELLEDSCHEDULESYNC = R.integer.sync_int_CANCELLEDSCHEDULESYNC
        @JvmField val syncPostConsentTimeout = R.integer.sync_int_syncPostConsentTimeout
        /**
         * syncTimeout, syncTimeoutRes, sync_timeout and timeoutSeconds are four distinct
         * resources. Each can hold its own value, so changing one timeout does not carry over to
         * the others.
         */
        @JvmField val syncTimeout = R.integer.sync_int_syncTimeout
        @JvmField val syncTimeoutRes = R.integer.sync_int_syncTimeoutRes
        @JvmField val sync_timeout = R.integer.sync_int_sync_timeout
        @JvmField val timeoutSeconds = R.integer.sync_int_timeoutSeconds
    }
}
