/*
 * Enumerates the kinds of sync handler, each optionally carrying a readable progress message that
 * describes an upload, edit, download or cleanup step.
 */
package com.beltalia.emismobile.syncmanager.entities

/**
 * Enum constants are single shared instances, so assigning handlerMessage on one changes that
 * message everywhere the constant is used; it defaults to null.
 */
enum class HandlerType(var handlerMessage:String?=null) {
    /**
     * Declared without a message, so its handlerMessage starts as null, as do the last three
     * constants.
     */
    UserSessionHandler,
    PostConsentHandler("Upload consent data"),
    PostInactiveConsentHandler("Upload inactive consent data"),
    PostConsultationNewAPIHandler("Upload consultation data"),
    PostMedicationHandler("Uploading drugs"),
    PostTaskHandler("Upload tasks data"),
    EditConsultationAPIHandler("Edit consultation data"),
    PostChangeServiceHandler("Upload ChangeService data"),
    CreateScheduleHandler("Upload schedules data"),
    EditScheduleHandler("Edit schedules data"),
    CancelScheduleHandler("Cancel schedules data"),
    MedicationReferenceSyncHandler("Download medication data"),
    RoutineSyncHandler("Download application data"),
    ReferralSyncHandler("Download referral data"),
    TemplateSyncHandler("Download templates data"),
    AppointmentSyncHandler("Download appointments data"),
    PatientDataSyncHandler("Download patient data"),
    PatientAdminOutcomesSyncHandler("Download patient admin outcomes data"),
    PostPatientAdminOutcomeHandler("Upload patient admin outcomes data"),
    /**
     * Shares its message with PatientDataSyncHandler, so the message alone cannot tell these two
     * handlers apart.
     */
    PatientDataEditConsultationNewSyncHandler("Download patient data"),
    PostDeleteConsultationHandler("Upload delete consultation"),
    PostSlotStatusHandler("Upload slot status"),
    PostReferralStatusSyncHandler("Upload referral status"),
    CarePlanSyncHandler("Download careplan data"),
    CarePlanResourceSyncHandler("Download careplan resource data"),
    EditReferralHandler("Edit referrals data"),
    PostReferralHandler("Upload referrals data"),
    ReferralDetailsSyncHandler("Download referral detail data"),
    PostDeleteCarePlanHandler("Upload delete care plan"),
    PostEndCarePlanHandler("Upload end care plan"),
    /**
     * Shares "Upload care plan" with CarePlanHandler, just as the two photo handlers share
     * "Uploading photo".
     */
    EditOrAddCarePlanHandler("Upload care plan"),
    CarePlanHandler("Upload care plan"),
    CarePlanConfigSyncHandler("Download care plan configuration"),
    CarePlanGoalMasterDefinitionSyncHandler("Download care plan goal resource data"),
    PreSignedURLSyncHandler("Uploading photo"),
    UploadPhotoHandler("Uploading photo"),
    AnnotationsImageDownloadHandler("Downloading annotations"),
    CleanupHandler,
    DeleteDataHandler,
    DeletePatientDataHandler
}
