/*
 * Turns a patient JSON payload into PatientDetails and writes it into the clinical record store
 * one section at a time. syncPatient parses the payload into the patient field, deletes the
 * patient's files and computes the consent flag. It then calls one private helper per section in a
 * fixed order, with base details first. The helpers copy the patient's internalId onto child rows,
 * each through whatever field that entity uses, and they read it from the patient field rather
 * than from their argument, so they rely on syncPatient having set it first. Referral details are
 * handed on to RecordSync, and @Synchronized keeps calls on one instance from interleaving over
 * the shared patient field.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.Alert
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CarePathway
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

class PatientSync {

    /**
     * Set by syncPatient and read by the save helpers; it becomes null when the payload parses to
     * null.
     */
    var patient: PatientDetails? = null
    /**
     * Created once with the instance and used for every write of every sync.
     */
    private val syncStore = SyncDataAccessProvider.createClinicalRecordStore()

    @Synchronized
    fun syncPatient(patientData: String?) {
        // A null payload returns at once and leaves any patient from an earlier call in the field.
        if (patientData == null) return
        // If parsing yields null, patient?.let skips every step below.
        patient = JsonUtils.fromJson(patientData, PatientDetailsType().type)
        patient?.let { p ->
            val ids = listOf(p.internalId)
            // Files for this patient's internalId are deleted before any record is saved.
            PatientFileCleaner.deletePatientFiles(ids)
            // This runs before saveBaseDetails, so the patient row stores the computed consent flag.
            p.inactivePatientAccessConsentRequired = AppUtils.isExceedingDaysThreshold(p.caseloadPatientStatusDate, p.inactivePatientAccessConsentRequired)
            saveBaseDetails(p)
            saveProblems(p)
            saveSharedOrganisations(p.sharingOrganisations)
            saveConsultations(p)
            saveCarePathways(p.carePathways)
            saveAppointmentInformation(p)
            saveDiaryEntries(p.diaryEntries)
            saveImmunisations(p.immunisations)
            saveMedication(p)
            saveReferrals(p)
            saveDocuments(p.documents)
            saveAllergies(p.allergies)
            saveHealthStatuses(p)
            saveValueEntries(p.values)
            saveAlerts(p.alerts)
            saveWarnings(p.warnings)
            savePatientSchedules(p.patientSchedules)
        }
    }

    private fun saveBaseDetails(p: PatientDetails) {
        syncStore.savePatient(p)
    }

    private fun saveProblems(p: PatientDetails) {
        // Active, minor past and significant past problems are merged into one list in that order,
        // and a null group is skipped.
        val problems = p.problems ?: return
        val entries = mutableListOf<ProblemsEntry>()
        problems.getActive()?.let { entries.addAll(it) }
        problems.getMinorPast()?.let { entries.addAll(it) }
        problems.getSignificantPast()?.let { entries.addAll(it) }
        // Health administration problems join the list only when AppUtils.isSessionIdAtLeast(2) is
        // true.
        if (AppUtils.isSessionIdAtLeast(2)) {
            problems.getHealthAdministration()?.let { entries.addAll(it) }
        }
        // If every group is null or empty, the store is not called.
        if (entries.size > 0) {
            if (patient != null) {
                syncStore.saveProblems(patient!!.internalId, entries)
            }
        }
    }

    private fun saveConsultations(p: PatientDetails) {
        val encounters = p.encounters ?: return
        // Feature 23 chooses the schema: when it is disabled, encounters are parsed as
        // Consultation; when it is enabled, they are parsed as NewEditConsultation. In both cases
        // encounters is turned back into text with toString() and parsed again, and the raw
        // encounters are passed to the store together with the parsed list.
        if (!UserFeatureFlags.isFeature23Enabled()) {
            val consultations: List<Consultation>? = JsonUtils.fromJson(encounters.toString(), ConsultationListType().type)
            // A null or empty parse result writes nothing.
            if (consultations != null && consultations.isNotEmpty()) {
                syncStore.updateConsultations(p.internalId, encounters, consultations)
            }
        } else if (UserFeatureFlags.isFeature23Enabled()) {
            val newConsultations: List<NewEditConsultation>? = JsonUtils.fromJson(encounters.toString(), NewEditConsultationListType().type)
            if (newConsultations != null && newConsultations.isNotEmpty()) {
                syncStore.updateNewConsultations(p.internalId, encounters, newConsultations)
            }
        }

    }

    private fun saveCarePathways(pathways: List<CarePathway>?) {
        pathways?.let {
            for (pathway: CarePathway in it) {
                // The patient's internalId goes into position before each pathway is saved.
                patient?.let { pathway.position = it.internalId }
                syncStore.saveCarePathway(pathway)
                // The id read straight after saveCarePathway goes into revision of every care
                // episode of this pathway. Reading it before any episode is inserted keeps the
                // episodes on their own pathway.
                val insertedId = syncStore.getLastInsertedId("CarePathway")
                val episodes = pathway.careEpisodes
                episodes?.forEach { it.revision = insertedId }
                if (episodes != null && episodes.isNotEmpty()) {
                    for (episode in episodes) {
                        syncStore.saveCareEpisode(episode)
                        // Likewise, the id read after each saveCareEpisode goes into rank of that
                        // episode's validNextStatuses before they are saved together.
                        val episodeId = syncStore.getLastInsertedId("CareEpisode")
                        val rttStatuses = episode.validNextStatuses
                        rttStatuses?.forEach { it.rank = episodeId }
                        if (rttStatuses != null && rttStatuses.isNotEmpty()) {
                            syncStore.saveCareEpisodeRttStatuses(rttStatuses)
                        }
                    }
                }
            }
        }
    }

    private fun saveAppointmentInformation(p: PatientDetails) {
        val info = p.appointmentInformation ?: return
        val smsDetails = info.smsDetails
        // SMS details are saved separately from the appointment lists, with the patient's
        // internalId in index.
        if (smsDetails != null) {
            if (patient != null) {
                smsDetails.index = patient!!.internalId
            }
            syncStore.saveSmsDetails(smsDetails)
        }
        // Cancelled, future and past appointments go into one list in that order for a single
        // store call, and null groups are skipped.
        val appointments = mutableListOf<AppointmentInformation>()
        info.getCancelledAppointments()?.let { appointments.addAll(it) }
        info.getFutureAppointments()?.let { appointments.addAll(it) }
        info.getPastAppointments()?.let { appointments.addAll(it) }
        saveAppointments(appointments)
    }

    private fun saveAppointments(appointments: List<AppointmentInformation>) {
        // An empty combined list makes no store call.
        if (appointments.isEmpty()) return
        for (appt: AppointmentInformation in appointments) {
            if (patient != null) {
                appt.sessionId = patient!!.internalId
            }
        }
        syncStore.saveAppointments(appointments)
    }

    private fun saveDiaryEntries(entries: List<DiaryEntry>?) {
        // Each diary entry gets the patient's internalId in type, and then the whole list is saved
        // in one call.
        if (entries != null && !entries.isEmpty()) {
            entries.forEach { e ->
                patient?.let {
                    e.type = it.internalId
                }
            }
            syncStore.saveDiaryEntries(entries)
        }
    }

    private fun saveImmunisations(entries: List<Immunisation>?) {
        // The same pattern as diary entries, with internalId written into version.
        if (entries != null && !entries.isEmpty()) {
            entries.forEach { e ->
                patient?.let {
                    e.version = it.internalId
                }
            }
            syncStore.saveImmunisations(entries)
        }
    }

    private fun saveMedication(p: PatientDetails) {
        val medication = p.medication ?: return
        val entries = mutableListOf<MedicationEntry>()
        // Acute, repeat and repeat-dispensing entries are merged in that order. saveMedications
        // then writes internalId into issueCount and saves them all together.
        medication.acuteEntries?.let { entries.addAll(it) }
        medication.repeatEntries?.let { entries.addAll(it) }
        medication.repeatDispensingEntries?.let { entries.addAll(it) }
        saveMedications(entries)
    }

    private fun saveMedications(entries: List<MedicationEntry>) {
        if (entries.isEmpty()) return
        entries.forEach { m ->
            patient?.let {
                m.issueCount = it.internalId
            }
        }
        syncStore.saveMedicationEntries(entries)
    }

    private fun saveReferrals(p: PatientDetails) {
        val referrals = p.referrals ?: return
        val entries = mutableListOf<ReferralEntry>()
        // Inbound referrals come before outbound ones in the combined list.
        referrals.inbound?.let { entries.addAll(it) }
        referrals.outbound?.let { entries.addAll(it) }
        saveReferralEntries(entries)
    }

    private fun saveReferralEntries(entries: List<ReferralEntry>) {
        // An empty list returns here, so replaceReferralDetails is not called for this patient.
        if (entries.isEmpty()) return
        for (e: ReferralEntry in entries) {
            patient?.let { e.patientId = it.internalId }
            // patientGuid takes the patient's id, while patientId takes internalId.
            e.patientGuid = patient?.id
        }
        syncStore.saveReferralEntries(entries)
        // Each referral's detail (self referral, status, guid) replaces the patient's ReferralDetail rows, where the referrals are read with it.
        patient?.let { RecordSync().syncRecord(it.internalId, JsonUtils.toJson(entries.mapNotNull { e -> e.referralDetail })) }
    }

    private fun saveDocuments(entries: List<DocumentDetail>?) {
        if (entries != null && !entries.isEmpty()) {
            for (e: DocumentDetail in entries) {
                patient?.let { e.sortOrder = it.internalId }
            }
            syncStore.saveDocuments(entries)
        }
    }

    private fun saveAllergies(entries: List<Allergy>?) {
        if (entries != null && !entries.isEmpty()) {
            for (e: Allergy in entries) {
                patient?.let { e.codeId = it.internalId }
            }
            syncStore.saveAllergies(entries)
        }
    }

    private fun saveSharedOrganisations(sharingOrganisations: List<SharedOrganisation>?) {
        if (sharingOrganisations != null && !sharingOrganisations.isEmpty()) {
            for (org: SharedOrganisation in sharingOrganisations) {
                patient?.let { org.sortOrder = it.internalId }
                // Organisations are saved with one store call per item, each after its sortOrder
                // is set.
                syncStore.saveSharedOrganisation(org)
            }
        }
    }

    /**
     * The previous history is matched by term and organisation, not by list position. A status
     * with no previous status of the same term and organisation keeps its own history.
     */
    private fun saveHealthStatuses(p: PatientDetails) {
        // The lambda parameter named patient shadows the field, so this block reads only the
        // argument p.
        p.let { patient ->
            val previousStatusByGuid = patient.healthStatuses
            patient.summary?.statuses?.let { statuses ->
                if (statuses.isNotEmpty()) {
                    statuses.forEach { status: HealthStatus ->
                        patient.internalId.let { status.version = it }
                        // When several previous statuses share the term and organisation,
                        // firstOrNull takes the history of the first one in list order.
                        previousStatusByGuid?.firstOrNull { it.term == status.term && it.organisationId == status.organisationId }?.let {
                            status.history = it.history
                        }
                    }
                    // What gets saved is the summary statuses, not healthStatuses, and a null or
                    // empty summary list saves nothing.
                    syncStore.saveHealthStatuses(statuses)
                }
            }
        }
    }

    private fun saveValueEntries(entries: List<ValueEntry>?) {
        if (entries != null && !entries.isEmpty()) {
            for (e: ValueEntry in entries) {
                patient?.let { e.priority = it.internalId }
            }
            syncStore.saveValueEntries(entries)
        }
    }

    private fun saveAlerts(entries: List<Alert>?) {
        if (entries != null && !entries.isEmpty()) {
            for (e: Alert in entries) {
                patient?.let { e.severity = it.internalId }
            }
            syncStore.saveAlerts(entries)
        }
    }

    private fun saveWarnings(entries: List<Warning>?) {
        // If saveWarning returns null, or the warning has no triggers, the loop moves on to the
        // next warning. Each trigger is stored against the id that the save returned.
        entries?.let { warnings ->
            for (warning: Warning in warnings) {
                patient?.let { warning.level = it.internalId }
                val patientId =
                    syncStore.saveWarning(warning)?.toInt() ?: continue
                val warningTriggers = warning.triggers ?: continue
                // Each trigger string gets its own save call, so a repeated trigger is saved once
                // per occurrence.
                for (trigger: String in warningTriggers) {
                    syncStore.saveWarningTrigger(patientId, trigger)
                }
            }
        }
    }

    private fun savePatientSchedules(patientSchedules: List<PatientSchedule>?) {
        // A null or empty schedule list makes no store call.
        patientSchedules?.takeIf { it.isNotEmpty() }?.let {
            for (ps: PatientSchedule in it) {
                patient?.let { patient ->
                    ps.tempInt1 = patient.internalId
                }

                // tempText1 holds the recurrence pattern as text, and a null pattern is stored as
                // an empty string rather than null.
                if (ps.recurrencePatternJson != null) {
                    ps.tempText1 = ps.recurrencePatternJson.toString()
                } else {
                    ps.tempText1 = ""
                }
            }
            syncStore.savePatientSchedules(it)
        }
    }

    /**
     * These TypeToken subclasses let Gson keep the generic types, which are erased at run time,
     * when it parses into them.
     */
    class PatientDetailsType : TypeToken<PatientDetails?>()

    class ConsultationListType : TypeToken<List<Consultation?>?>()

    class NewEditConsultationListType : TypeToken<List<NewEditConsultation?>?>()

}
