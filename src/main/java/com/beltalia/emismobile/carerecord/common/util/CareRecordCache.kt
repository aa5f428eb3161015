/*
 * Keeps process-wide lists of care-record entries for a patient, one field per category, and loads
 * each list through GsonProvider.create() when a getter needs it. Problems, medications,
 * allergies, diary entries, consultations, edited consultations, referrals and documents are
 * loaded only while their field is null, so a later call gets the stored list whatever patientId
 * it passes, until a clear method resets the field. Schedules, health statuses, value entries,
 * immunisations and care plans are reloaded and overwritten on every call, and warnings are never
 * stored. Getters copy into a new list before optional removeListenersWithOrganisation filtering,
 * while the health status, value entry and immunisation getters also rewrite the loaded entries in
 * place.
 */
package com.beltalia.emismobile.carerecord.common.util

import android.text.TextUtils
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.componentmapping.ConsultationSectionBuilder
import com.beltalia.emismobile.carerecord.recurrence.RecurrenceCalculator
import com.beltalia.emismobile.entities.Alert
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.util.ArrayList
import java.util.Calendar

/**
 * A Kotlin object, so each field is one instance shared by all callers in the process; a field is
 * null until its first successful load and again after a clear.
 */
object CareRecordCache {
    private var medications: ArrayList<MedicationEntry>? = null
    private var problems: ArrayList<ProblemsEntry>? = null
    private var allergies: ArrayList<Allergy>? = null
    private var alerts: ArrayList<Alert>? = null
    private var warnings: ArrayList<Warning>? = null
    private var diaryEntries: ArrayList<DiaryEntry>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null
    private var consultations: ArrayList<Consultation>? = null
    private var newEditConsultations: ArrayList<NewEditConsultation>? = null
    private var healthStatuses: ArrayList<HealthStatus>? = null
    private var valueEntries: ArrayList<ValueEntry>? = null
    private var referrals: ArrayList<ReferralEntry>? = null
    private var immunisations: ArrayList<Immunisation>? = null
    private var documents: ArrayList<DocumentDetail>? = null
    private var carePlans: ArrayList<CarePlanBase>? = null

    @JvmStatic
    fun getProblems(patientId: Int, removeListeners: Boolean): List<ProblemsEntry> {
        // A new list, so adding to or removing from the returned list does not change the stored
        // list, though the entries themselves are the same objects.
        val result = ArrayList<ProblemsEntry>()
        // A null from the loader leaves the field null, so the next call tries the load again;
        // filterNotNullTo drops null elements before storing.
        if (problems == null) problems = GsonProvider.create().getProblems(patientId)?.filterNotNullTo(ArrayList())
        problems?.let { result.addAll(it) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getMedications(patientId: Int, removeListeners: Boolean): List<MedicationEntry> {
        val result = ArrayList<MedicationEntry>()
        if (medications == null) medications = GsonProvider.create().getMedications(patientId)?.filterNotNullTo(ArrayList())
        medications?.let { result.addAll(it) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getAllergies(patientId: Int, removeListeners: Boolean, force: Boolean): List<Allergy> {
        val result = ArrayList<Allergy>()
        // With force the list is always reloaded and replaces the stored one, even when the reload
        // returns null, which empties the cache for allergies.
        allergies = if (force) {
            GsonProvider.create().getAllergies(patientId)?.filterNotNullTo(ArrayList())
        } else {
            if (allergies == null) allergies = GsonProvider.create().getAllergies(patientId)?.filterNotNullTo(ArrayList())
            allergies
        }
        allergies?.let { result.addAll(it) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getWarnings(warningInputParam: WarningInputParam, removeListeners: Boolean): ArrayList<Warning> {
        val result = ArrayList<Warning>()
        // Warnings are always loaded fresh and not cached
        val loaded = GsonProvider.create().getWarnings(warningInputParam)
        // A null load gives an empty list rather than null.
        loaded?.let { result.addAll(it.filterNotNull()) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getDiaryEntries(patientId: Int, removeListeners: Boolean): ArrayList<DiaryEntry>? {
        val result = ArrayList<DiaryEntry>()
        if (diaryEntries == null) diaryEntries = GsonProvider.create().getDiaryEntries(patientId)?.filterNotNullTo(ArrayList())
        diaryEntries?.let { result.addAll(it) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getPatientSchedules(patientId: Int): List<PatientSchedule>? {
        // Reloaded on every call, so the stored field always holds the latest load and the
        // occurrence fields below are computed on fresh objects.
        patientSchedules = GsonProvider.create().getPatientSchedules(patientId)?.filterNotNullTo(ArrayList())
        // Occurrence dates and sorting are only worked out when AppUtils.getSessionId() is below
        // 2; otherwise the loaded list is returned unchanged.
        if (AppUtils.getSessionId() < 2) {
            patientSchedules?.forEach { schedule ->
                val immediateNext = RecurrenceCalculator.nextOccurrenceAfter(schedule, null)
                immediateNext?.let { schedule.lastAppointment = DateTimeUtils.formatDate(it.time, "dd-MMM-yyyy") }

                var next: Calendar? = null
                val pattern = schedule.recurrencePattern
                if (pattern != null) {
                    val now = RecurrenceCalculator.today()
                    val start = schedule.startDate?.let { RecurrenceCalculator.parseDate(it) }
                    // A missing start date counts as already started; otherwise today must be on
                    // or after the start.
                    val startsInsideRange = start == null || RecurrenceCalculator.compareDates(now, start) >= 0
                    if (startsInsideRange) {
                        val end = schedule.endDate
                        val endParsed = end?.let { RecurrenceCalculator.parseDate(it) }
                        // A missing end date counts as open-ended; otherwise today must be on or
                        // before the end.
                        val endsInsideRange = endParsed == null || RecurrenceCalculator.compareDates(now, endParsed) <= 0
                        if (endsInsideRange) {
                            next = RecurrenceCalculator.firstOccurrence(schedule)
                            val limit = RecurrenceCalculator.getOccurrenceLimit(pattern)
                            // Count starts at 1 because firstOccurrence is already the first
                            // occurrence; a limit of 0 means no cap on how many are stepped
                            // through.
                            var count = 1
                            // Step forward until the first occurrence that is not in the past
                            while (next != null &&
                                RecurrenceCalculator.compareDates(next, now) < 0 &&
                                (endParsed == null || RecurrenceCalculator.compareDates(next, endParsed) < 0) &&
                                (limit == 0 || count < limit)
                            ) {
                                // Example: a weekly pattern with limit 3 whose first occurrence
                                // was 20 days ago steps to 13 days ago (count 2), then 6 days ago
                                // (count 3), then stops at the limit with the date still in the
                                // past.
                                next = RecurrenceCalculator.advance(pattern, next)
                                count++
                            }
                            // Drops a result that is still in the past, as in the limit example,
                            // or that has passed the end date; a date equal to the end date is
                            // kept.
                            if (next != null && (RecurrenceCalculator.compareDates(next, now) < 0 ||
                                    (endParsed != null && RecurrenceCalculator.compareDates(next, endParsed) > 0))) next = null
                        }
                    }
                }
                // nextOccurrence is only overwritten when a date was found, so a schedule with no
                // upcoming occurrence keeps its loaded value.
                next?.let { schedule.nextOccurrence = DateTimeUtils.formatDate(it.time, "dd-MMM-yyyy") }
            }
            // Sorts the stored list in place, so the returned list is the same object as the
            // field.
            patientSchedules?.sortWith { s1, s2 -> compareSchedules(s1, s2) }
        }
        return patientSchedules
    }

    @JvmStatic
    fun getConsultations(patientId: Int, removeListeners: Boolean): List<Consultation> {
        val result = ArrayList<Consultation>()
        if (consultations == null) consultations = GsonProvider.create().getConsultations(patientId)?.filterNotNullTo(ArrayList())
        consultations?.let { result.addAll(it) }
        return if (removeListeners) AppUtils.removeListenersWithOrganisation(result) else result
    }

    @JvmStatic
    fun getAllConsultations(patientId: Int, removeListeners: Boolean): List<Consultation>? {
        // Uses both the consultation and document caches; a null document list is passed as empty.
        val mapped = ConsultationSectionBuilder.mapConsultations(
            getConsultations(patientId, removeListeners).toMutableList(),
            getDocuments(patientId, removeListeners) ?: ArrayList()
        )
        return mapped
    }

    @JvmStatic
    fun getNewEditConsultations(patientId: Int, removeListeners: Boolean): List<NewEditConsultation>? {
        var result = ArrayList<NewEditConsultation>()
        // Loaded through getEditedConsultations and then mapped against the same document cache as
        // getAllConsultations.
        if (newEditConsultations == null) newEditConsultations = GsonProvider.create().getEditedConsultations(patientId)?.filterNotNullTo(ArrayList())
        newEditConsultations?.let { result.addAll(it) }
        if (removeListeners) result = AppUtils.removeListenersWithOrganisation(result)
        return ConsultationSectionBuilder.mapNewEditConsultations(result, getDocuments(patientId, removeListeners) ?: ArrayList())
    }

    @JvmStatic
    fun getHealthStatuses(patientId: Int, removeListeners: Boolean): List<HealthStatus>? {
        healthStatuses = GsonProvider.create().getHealthStatuses(patientId)?.filterNotNullTo(ArrayList())
        // An explicit iterator is kept so iterator.remove() can drop the current parent while
        // Iterator.forEach is walking it.
        val iterator = healthStatuses?.iterator()
        iterator?.forEach { healthStatus ->
            var hasSiblingNull = false
            if (removeListeners) {
                val clean = ArrayList<HealthStatus>()
                val items = healthStatus.items
                if (items != null && items.isNotEmpty()) {
                    // Children with an organisationIdVal are left out of clean. Example: parent
                    // with organisation A and children [X with none, B with one, Y with none]
                    // takes X's date and value, and items becomes [Y].
                    items.forEach { item ->
                        if (TextUtils.isEmpty(item.organisationIdVal)) {
                            // The first entry without an organisation replaces the parent's own values
                            if (!TextUtils.isEmpty(healthStatus.organisationIdVal) && !hasSiblingNull) {
                                healthStatus.date = item.date
                                healthStatus.value = item.value
                                healthStatus.organisationId = null
                                healthStatus.label = null
                                hasSiblingNull = true
                            } else {
                                clean.add(item)
                            }
                        }
                    }
                    // Only replaced when the parent had children; a null or empty items list is
                    // left as it was.
                    healthStatus.items = clean
                }
                // Checked after the child loop, so a parent whose organisationIdVal is still
                // non-empty here is removed from both the returned list and the stored field.
                if (!TextUtils.isEmpty(healthStatus.organisationIdVal)) iterator.remove()
            }
        }
        return healthStatuses
    }

    @JvmStatic
    fun getValueEntries(patientId: Int, removeListeners: Boolean): ArrayList<ValueEntry>? {
        // Reloaded on every call and then rewritten in place by the same rule as health statuses,
        // copying date, term, abnormal and value from the first child without an organisation.
        valueEntries = GsonProvider.create().getValueEntries(patientId)?.filterNotNullTo(ArrayList())
        val iterator = valueEntries?.iterator()
        iterator?.forEach { valueEntry ->
            var hasSiblingNull = false
            if (removeListeners) {
                val clean = ArrayList<ValueEntry>()
                val children = valueEntry.children
                if (children != null && children.isNotEmpty()) {
                    children.forEach { item ->
                        if (TextUtils.isEmpty(item.organisationIdVal)) {
                            // The first entry without an organisation replaces the parent's own values
                            if (!TextUtils.isEmpty(valueEntry.organisationIdVal) && !hasSiblingNull) {
                                valueEntry.date = item.date
                                valueEntry.term = item.term
                                valueEntry.abnormal = item.abnormal
                                valueEntry.value = item.value
                                valueEntry.organisationId = null
                                valueEntry.notes = null
                                hasSiblingNull = true
                            } else {
                                clean.add(item)
                            }
                        }
                    }
                    valueEntry.children = clean
                }
                // Removes the parent from the stored list itself, since the iterator belongs to
                // valueEntries.
                if (!TextUtils.isEmpty(valueEntry.organisationIdVal)) iterator.remove()
            }
        }
        return valueEntries
    }

    @JvmStatic
    fun getReferrals(patientId: Int, removeListeners: Boolean): List<ReferralEntry>? {
        var result = ArrayList<ReferralEntry>()
        if (referrals == null) referrals = GsonProvider.create().getReferrals(patientId)?.filterNotNullTo(ArrayList())
        referrals?.let { result.addAll(it) }
        if (removeListeners) result = AppUtils.removeListenersWithOrganisation(result)
        return result
    }

    @JvmStatic
    fun getImmunisations(patientId: Int, removeListeners: Boolean): List<Immunisation>? {
        // Reloaded on every call and rewritten by the same child rule as health statuses and value
        // entries.
        immunisations = GsonProvider.create().getImmunisations(patientId)?.filterNotNullTo(ArrayList())
        val iterator = immunisations?.iterator()
        iterator?.forEach { immunisation ->
            var hasSiblingNull = false
            if (removeListeners) {
                val clean = ArrayList<Immunisation>()
                val items = immunisation.items
                if (items != null && items.size > 0) {
                    items.forEach { item ->
                        if (TextUtils.isEmpty(item?.organisationIdVal)) {
                            // The first entry without an organisation replaces the parent's own values
                            if (!TextUtils.isEmpty(immunisation.organisationIdVal) && !hasSiblingNull) {
                                immunisation.date = item?.date
                                immunisation.associatedText = item?.associatedText
                                immunisation.organisationId = null
                                immunisation.displayText = null
                                hasSiblingNull = true
                            } else {
                                clean.add(item)
                            }
                        }
                    }
                    immunisation.items = clean
                }
                if (!TextUtils.isEmpty(immunisation.organisationIdVal)) iterator.remove()
            }
        }
        return immunisations
    }

    @JvmStatic
    fun getDocuments(patientId: Int, removeListeners: Boolean): ArrayList<DocumentDetail>? {
        val result = ArrayList<DocumentDetail>()
        loadDocuments(patientId)?.let { result.addAll(it) }
        // This local shadows the documents field, so the field is untouched by the filtering.
        val documents = if (removeListeners) {
            AppUtils.removeListenersWithOrganisation(result)
        } else {
            result
        }
        return documents
    }

    @JvmStatic
    private fun loadDocuments(patientId: Int): ArrayList<DocumentDetail>? {
        // Lazy load shared by getDocuments, getAllConsultations and getNewEditConsultations, so
        // all three see one stored list until clearDocuments or clearAll.
        if (documents == null) {
            documents = GsonProvider.create().getDocuments(patientId)?.filterNotNullTo(ArrayList())
        }
        return documents
    }

    @JvmStatic
    fun getCarePlans(patientId: Int, removeListeners: Boolean): List<CarePlanBase>? {
        var result = ArrayList<CarePlanBase>()
        // Reloaded on every call, so clearCarePlans only resets the field.
        carePlans = GsonProvider.create().getCarePlans(patientId)?.filterNotNullTo(ArrayList())
        carePlans?.let { result.addAll(it) }
        if (removeListeners) result = AppUtils.removeListenersWithOrganisation(result)
        return result
    }

    @JvmStatic
    fun clearDocuments() {
        documents = null
    }

    @JvmStatic
    fun clearPatientSchedules() {
        patientSchedules = null
    }

    @JvmStatic
    fun clearCarePlans() {
        carePlans = null
    }

    /**
     * Resets every field, so every getter that loads while its field is null loads again on its
     * next call.
     */
    @JvmStatic
    fun clearAll() {
        problems = null
        medications = null
        allergies = null
        alerts = null
        warnings = null
        diaryEntries = null
        patientSchedules = null
        consultations = null
        newEditConsultations = null
        healthStatuses = null
        valueEntries = null
        referrals = null
        immunisations = null
        documents = null
        carePlans = null
    }

    @JvmStatic
    private fun compareSchedules(left: PatientSchedule?, right: PatientSchedule?): Int {
        val leftTime = left?.tempText3
        val rightTime = right?.tempText3
        // tempText3 decides first; if either side lacks it the two count as equal and the next
        // occurrence decides.
        val timeCompare = if (leftTime != null && rightTime != null) {
            leftTime.compareTo(rightTime)
        } else {
            0
        }
        if (timeCompare != 0) {
            return timeCompare
        }

        val leftDate = left?.nextOccurrence
        val rightDate = right?.nextOccurrence
        // Both dates are read back in the dd-MMM-yyyy form written by getPatientSchedules.
        val leftParsedDate = DateTimeUtils.parseDateLondon(leftDate, "dd-MMM-yyyy")
        val rightParsedDate = DateTimeUtils.parseDateLondon(rightDate, "dd-MMM-yyyy")
        return when {
            leftParsedDate == null && rightParsedDate == null -> 0
            // Schedules without a parsable next occurrence sort after dated ones. Example: equal
            // tempText3, left dated and right without a date gives -1, so left comes first.
            leftParsedDate == null -> 1
            rightParsedDate == null -> -1
            else -> leftParsedDate.compareTo(rightParsedDate)
        }
    }
}
