/*
 * Holds three fixed lists of type names. Each list is built on its first read and then reused.
 */
package com.beltalia.emismobile.resources

object TypeNameLists {
    /**
     * These are seventeen record type names, kept in the order written. The List type hides the
     * ArrayList's add and remove from Kotlin callers.
     */
    val recordTypes: List<String> by lazy {
        arrayListOf(
            "Alert",
            "Allergy",
            "DiaryEntry",
            "Document",
            "HealthStatus",
            "Immunisation",
            "Medication",
            "PatientAppointment",
            "PatientSmsDetails",
            "Referral",
            "Value",
            "CarePathway",
            "PatientWarning",
            "Consultation",
            "Problem",
            "SharedOrganisation",
            "PatientSchedule"
        )
    }

    /**
     * These are seventeen scheduling and organisation type names, built lazily like the record
     * list.
     */
    val schedulingTypes: List<String> by lazy {
        arrayListOf(
            "TaskType",
            "ConsultationType",
            "SystemRttStatus",
            "TemplateHeader",
            "SessionType",
            "OrganisationPerson",
            "Location",
            "SessionCategory",
            "SlotType",
            "SessionHolderFilter",
            "SessionHolder",
            "AppointmentBookingReason",
            "Service",
            "ScheduleTemplate",
            "CarePlanResources",
            "Teams",
            "Organisations"
        )
    }

    /**
     * These are the three dosage-related type names.
     */
    val dosageTypes: List<String> by lazy {
        arrayListOf(
            "Dosage",
            "PreparationKeyword",
            "Preparation"
        )
    }

}
