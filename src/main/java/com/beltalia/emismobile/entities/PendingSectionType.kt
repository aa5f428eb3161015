/*
 * Names the kinds of pending section, from consultations and tasks to care-plan and referral
 * changes.
 */
package com.beltalia.emismobile.entities

enum class PendingSectionType {
    Consultation,
    Task,
    Medication,
    Schedule,
    ChangeService,
    Discharge,
    RejectReferral,
    SlotStatus,
    ReferralStatus,
    SelfReferral,
    DeleteCarePlan,
    EndCarePlan,
    CarePlan,
    DeleteConsultation
}
