/*
 * Lists picker kinds as bare constants; their names feed valueOf and their order fixes ordinal, so
 * renaming or reordering changes both.
 */
package com.beltalia.emismobile.entities

enum class ItemPickerType       {ConsultationType,TaskType,OrganisationPerson,TemplateHeader,CustomSchedules,
    ReferralTarget,AssignedService,ServiceType,ClinicalTerm,ReferralReasons,InitialRTTPeriodCode,CarePathways,EpisodeTitles,Cdbs,ResponsibleService,CarePlanOutcome,
    CarePlanReasons,ResponsiblePersonTeam,ContributingService,TargetServices,TargetTeams,PatientAssociate,Organisations,
    Code, MasterCarePlans,CarePlanMasterGoalDefinition,PatientProfessionalContact,AnnotationImage}
