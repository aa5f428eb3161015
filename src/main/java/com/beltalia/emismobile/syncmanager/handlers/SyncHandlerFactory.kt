/*
 * Turns a queued SyncTask into a new handler object chosen by the task's HandlerType. Each call
 * builds a fresh instance, and every constructor except UserSessionSyncHandler's receives the
 * whole task. A null type, or a type not listed in the when, gives null, so callers must handle a
 * missing handler. The factory sets neither a listener nor CommandSettings on the result, leaving
 * that wiring to the caller.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.careplan2.CarePlanConfigSyncHandler
import com.beltalia.emismobile.syncmanager.consultation.DeleteConsultationHandler
import com.beltalia.emismobile.syncmanager.consultation.EditConsultationSyncHandler
import com.beltalia.emismobile.syncmanager.consultation.PostConsultationSyncHandler
import com.beltalia.emismobile.syncmanager.consultation.photo.PhotoUploadSyncHandler
import com.beltalia.emismobile.syncmanager.consultation.photo.PreSignedUrlSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.referral.PostReferralSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.referral.ReferralEditSyncHandler

object SyncHandlerFactory {

    /**
     * No instance is cached, so two tasks of the same type always get separate handler objects
     * with separate command state.
     */
    fun createHandler(handlerDefinition: SyncTask): SyncHandler? {

        val handlerType = handlerDefinition.handlerType

        if (handlerType != null) {
            return when (handlerType) {
                // The session handler is built without the task, so nothing from the task reaches
                // it through its constructor.
                HandlerType.UserSessionHandler -> UserSessionSyncHandler()
                HandlerType.PostConsentHandler-> PostConsentSync(handlerDefinition)
                HandlerType.PostInactiveConsentHandler-> PostInactiveConsentHandler(handlerDefinition)
                HandlerType.PostMedicationHandler -> PostMedicationSyncHandler(handlerDefinition)
                HandlerType.PostTaskHandler -> PostTaskSyncHandler(handlerDefinition)
                HandlerType.PostConsultationNewAPIHandler -> PostConsultationSyncHandler(handlerDefinition)
                HandlerType.PostChangeServiceHandler -> ChangeServiceOutcomeSync(handlerDefinition)
                HandlerType.PostSlotStatusHandler -> PostSlotStatusTask(handlerDefinition)
                HandlerType.PostReferralStatusSyncHandler -> PostReferralStatusSync(handlerDefinition)
                HandlerType.EditOrAddCarePlanHandler -> EditOrAddCarePlanHandler(handlerDefinition)
                HandlerType.PostDeleteCarePlanHandler -> DeleteCarePlanSyncHandler(handlerDefinition)
                HandlerType.PostEndCarePlanHandler-> PostEndCarePlanSync(handlerDefinition)
                HandlerType.AppointmentSyncHandler -> AppointmentSyncHandler(handlerDefinition)
                HandlerType.CarePlanConfigSyncHandler-> CarePlanConfigSyncHandler(handlerDefinition)
                HandlerType.MedicationReferenceSyncHandler -> MedicationReferenceSyncHandler(handlerDefinition)
                HandlerType.RoutineSyncHandler-> RoutineSyncHandler(handlerDefinition)
                HandlerType.ReferralSyncHandler-> ReferralSyncHandler(handlerDefinition)
                HandlerType.TemplateSyncHandler-> TemplateSyncHandler(handlerDefinition)
                // PatientDataSyncHandler is the one patient download handler built
                // (PatientDataSyncHandler2, its ?version=2 near copy, stays out of the build).
                HandlerType.PatientDataSyncHandler -> PatientDataSyncHandler(handlerDefinition)
                // Edit-consultation downloads reuse the patient data handler, which receives this
                // task in place of a plain patient data task.
                HandlerType.PatientDataEditConsultationNewSyncHandler -> PatientDataSyncHandler(handlerDefinition)
                HandlerType.PatientAdminOutcomesSyncHandler -> PatientAdminOutcomesSyncHandler(handlerDefinition)
                HandlerType.CreateScheduleHandler-> CreateScheduleSyncHandler(handlerDefinition)
                HandlerType.EditScheduleHandler-> EditScheduleSync(handlerDefinition)
                HandlerType.CancelScheduleHandler-> CancelScheduleSyncHandler(handlerDefinition)
                HandlerType.PostPatientAdminOutcomeHandler-> DischargeOutcomeSyncHandler(handlerDefinition)
                HandlerType.CarePlanSyncHandler -> CarePlanSyncHandler(handlerDefinition)

                HandlerType.EditReferralHandler-> ReferralEditSyncHandler(handlerDefinition)
                HandlerType.PostReferralHandler-> PostReferralSyncHandler(handlerDefinition)
                // Referral details also go through the patient data handler, the third type mapped
                // to that one class.
                HandlerType.ReferralDetailsSyncHandler-> PatientDataSyncHandler(handlerDefinition)
                HandlerType.CarePlanResourceSyncHandler-> CarePlanResourceSyncHandler(handlerDefinition)
                HandlerType.CarePlanGoalMasterDefinitionSyncHandler-> CarePlanGoalSyncHandler(handlerDefinition)
                // Photo uploads use two separate task types, each mapped to its own handler, so
                // the factory itself does not link the pre-signed URL step to the upload step.
                HandlerType.PreSignedURLSyncHandler-> PreSignedUrlSyncHandler(handlerDefinition)
                HandlerType.UploadPhotoHandler-> PhotoUploadSyncHandler(handlerDefinition)
                HandlerType.AnnotationsImageDownloadHandler-> AnnotationImageDownloadHandler(handlerDefinition)
                HandlerType.PostDeleteConsultationHandler-> DeleteConsultationHandler(handlerDefinition)
                HandlerType.EditConsultationAPIHandler-> EditConsultationSyncHandler(handlerDefinition)
                else -> return null
            }
        } else {
            // Tasks whose handlerType is null give null rather than throwing.
            return null
        }


    }
}
