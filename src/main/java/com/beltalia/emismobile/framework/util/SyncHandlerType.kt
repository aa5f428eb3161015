/*
 * Lists the synchronization handler kinds, each carrying a handlerName string. No two constants
 * share a handlerName, but the names follow no fixed pattern from the constant names, so neither
 * can be computed from the other. A lookup by handlerName has to compare that property on each
 * entry.
 */
package com.beltalia.emismobile.framework.util

/**
 * Synchronization handler types
 */

enum class SyncHandlerType (val handlerName:String){

    /**
     * Ordinals and the order of values() follow this listing, so inserting or reordering entries
     * changes both.
     */
    TASK_SYNC_HANDLER("PostTaskHandler"),
    MEDICATION_SYNC_HANDLER("PostMedicationHandler"),
    CONSULTATION_SYNC_HANDLER("PostConsultationHandler"),
    NEW_CONSULTATION_SYNC_HANDLER("PostConsultationNewAPIHandler"),
    CONSENT_SYNC_HANDLER("PostConsentHandler"),
    INACTIVE_CONSENT_SYNC_HANDLER("PostInactiveConsentHandler"),
    EDIT_CONSULTATION_HANDLER("EditConsultationAPIHandler"),
    POST_PATIENT_ADMIN_OUTCOMES_HANDLER("PostPatientAdminOutcomeHandler"),
    POST_CHANGE_SERVICE_HANDLER("PostChangeServiceHandler"),
    SCHEDULE_SYNC_HANDLER("CreateScheduleHandler"),
    EDIT_SCHEDULE_SYNC_HANDLER("EditScheduleHandler"),
    CANCEL_SCHEDULE_SYNC_HANDLER("CancelScheduleHandler"),
    POST_REFERRAL_STATUS_SYNC_HANDLER("PostReferralStatusSyncHandler"),
    CARE_PLAN_CONFIG_SYNC_HANDLER("CarePlanConfigSyncHandler"),
    MEDICATION_REFERENCE_HANDLER("MedicationReferenceSyncHandler"),
    ROUTINE_SYNC_HANDLER("RoutineSyncHandler"),
    REFERRAL_SYNC_HANDLER("ReferralSyncHandler"),
    TEMPLATE_SYNC_HANDLER("TemplateSyncHandler"),
    APPOINTMENT_SYNC_HANDLER("AppointmentSyncHandler"),
    PATIENT_DATA_SYNC_HANDLER("PatientDataSyncHandler"),
    PATIENT_DATA_EDIT_CONSULTATION_NEW_SYNC_HANDLER("PatientDataEditConsultationNewSyncHandler"),
    PATIENT_ADMIN_OUTCOMES_SYNC_HANDLER("PatientAdminOutcomesSyncHandler"),
    SLOT_STATUS_SYNC_HANDLER("PostSlotStatusHandler"),
    CARE_PLAN_SYNC_HANDLER("CarePlanSyncHandler"),
    POST_REFERRAL_HANDLER("PostReferralHandler"),
    EDIT_REFERRAL_HANDLER("EditReferralHandler"),
    REFERRAL_DETAILS_SYNC_HANDLER("ReferralDetailsSyncHandler"),
    CARE_PLAN_RESOURCE_SYNC_HANDLER("CarePlanResourceSyncHandler"),
    POST_DELETE_CARE_PLAN_HANDLER("PostDeleteCarePlanHandler"),
    POST_END_CARE_PLAN_HANDLER("PostEndCarePlanHandler"),
    EDIT_OR_ADD_CARE_PLAN_HANDLER("EditOrAddCarePlanHandler"),
    CARE_PLAN_GOAL_MASTER_DEFINITION_SYNC_HANDLER("CarePlanGoalMasterDefinitionSyncHandler"),
    POST_DELETE_CONSULTATION_HANDLER("PostDeleteConsultationHandler"),
    PRE_SIGNED_URL_SYNC_HANDLER("PreSignedURLSyncHandler"),
    UPLOAD_PHOTO_HANDLER("UploadPhotoHandler"),
    /**
     * This constant's name mixes case and its handler name says "Annotations"; valueOf needs the
     * constant name exactly as written.
     */
    ANNOTATION_IMAGE_DOWNLOAD_Handler("AnnotationsImageDownloadHandler"),
    /**
     * This semicolon is required because the enum body declares a companion object after the
     * entries.
     */
    ;

    /**
     * The companion is empty and adds no lookup, so only valueOf by constant name and values() are
     * available.
     */
    companion object {

    }

}
