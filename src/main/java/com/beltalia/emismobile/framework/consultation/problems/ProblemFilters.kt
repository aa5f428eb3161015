/*
 * Selects entries from a list of ProblemsEntry for consultation screens. selectProblems matches by
 * SNOMED concept or code and by qualifier values, and the find functions pick by category and
 * onset date against an effective time. validateDate and selectSignificance write those results
 * into Android views. Every function sits in the companion object, shares no state and returns
 * null when the list is null. Effective times are parsed with "yyyy-MM-dd HH:mm:ss" and onset
 * dates with "dd-MMM-yyyy".
 */
package com.beltalia.emismobile.framework.consultation.problems

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue
import com.beltalia.emismobile.entities.ProblemType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import java.util.Calendar

class ProblemFilters {
    companion object ProblemQueries {
        /**
         * Non-empty qualifiers restrict the search to entries that carry qualifiers; null or empty
         * qualifiers restrict it to entries with none, so the two result sets never overlap.
         */
        fun selectProblems(codeId:String?,qualifiers:ArrayList<QualifierIdentifierValue>?,problems:ArrayList<ProblemsEntry>?,snomedConceptId:String?):List<ProblemsEntry>?{
            return if (!qualifiers.isNullOrEmpty()) {
                val postcoordinated = filterByCode(snomedConceptId, problems, codeId, true)

                // Only qualifiers with this identifier take part in value matching; when none have
                // it, every qualified entry matching the code is returned unchanged.
                val laterality = qualifiers.filter { it.identifier == "1672061000006114" }
                if (laterality.isNotEmpty()) {
                    ProblemFilters.matchingQualifiers(postcoordinated, laterality)
                } else {
                    postcoordinated
                }
            } else {
                filterByCode(snomedConceptId, problems, codeId, false)
            }
        }
        private fun matchingQualifiers(
            postcoordinated: List<ProblemsEntry>?,
            matching: List<QualifierIdentifierValue>
        ): List<ProblemsEntry>? {
            if (postcoordinated == null) return null

            return postcoordinated.filter { problem ->
                val problemQualifiers = problem.qualifiers

                if (problemQualifiers.isNullOrEmpty()) return@filter false

                // The sizes must be equal, so an entry with one extra qualifier of any kind is
                // rejected even if the laterality values agree.
                if (matching.size != problemQualifiers.size) return@filter false

                valuesMatch(matching, problemQualifiers.toList())
            }
        }

        /**
         * Matches on snomedConceptId when scid is non-empty, otherwise on codeId, and keeps
         * entries whose qualifiers are present or absent according to isPostcoordinated.
         */
        private fun filterByCode(
            scid: String?,
            problems: ArrayList<ProblemsEntry>?,
            cid: String?,
            isPostcoordinated: Boolean
        ): List<ProblemsEntry>? {
            // Check if snomed is available, if so search based on that

            if (scid.isNullOrEmpty()){
                return if (isPostcoordinated) {
                    problems?.filter { it.codeId == cid && !it.qualifiers.isNullOrEmpty() }
                } else {
                    problems?.filter { it.codeId == cid && it.qualifiers.isNullOrEmpty() }
                }
            }else{
                var possibleProblems= if (isPostcoordinated) {
                    problems?.filter { it.snomedConceptId == scid && !it.qualifiers.isNullOrEmpty() }
                } else {
                    problems?.filter { it.snomedConceptId == scid && it.qualifiers.isNullOrEmpty() }
                }

                // Falls back to codeId when the SNOMED match finds nothing, so a concept id absent
                // from the list still finds entries by code.
                if(possibleProblems.isNullOrEmpty())
                {
                    possibleProblems= if (isPostcoordinated) {
                        problems?.filter { it.codeId == cid && !it.qualifiers.isNullOrEmpty() }
                    } else {
                        problems?.filter { it.codeId == cid && it.qualifiers.isNullOrEmpty() }
                    }
                }

                return possibleProblems
            }
        }
        fun findFirstUntyped(problems: List<ProblemsEntry>?): ProblemsEntry? {
            return problems?.firstOrNull { it.category == null }
        }
        /**
         * Returns null when effectiveTime is null or unparseable; otherwise returns the first
         * entry in list order, not the earliest one, whose onset is strictly before it.
         */
        fun findFirstDatedBefore(problems: List<ProblemsEntry>?,effectiveTime: String?): ProblemsEntry? {
            val date= effectiveTime ?: return null
            var startDate=DateTimeUtils.parseToCalendar(date, "yyyy-MM-dd HH:mm:ss")?.time ?: return null
            return problems?.firstOrNull { p->
                val currentDate=DateTimeUtils.parseDateLondon(p.onsetDate,"dd-MMM-yyyy")
                currentDate?.let {x-> startDate.after(x)} == true
            }
        }
        fun isProblemComponent(componentDefinition: ComponentDefinition?): Boolean {
            // Case-insensitive exact match, so a null section or term gives false.
            return componentDefinition?.consultationSection?.term?.lowercase() == "problem"
        }
        /** Return the most relevant *active* problem, excluding the problem with the given guid */
        fun findActive(problems: List<ProblemsEntry>?,effectiveTime: String?,guid:String?): ProblemsEntry? {
            val activeProblems = problems?.filter {
                it.category == ProblemType.ACTIVE.value || it.category == ProblemType.HEALTH_ADMIN.value
            }
            return ProblemFilters.findExcluding(activeProblems, effectiveTime,guid)
        }

        /** Return the most relevant *past* problem, excluding the problem with the given guid */
        fun findPast(problems: List<ProblemsEntry>?,effectiveTime: String?,guid: String?): ProblemsEntry? {
            val pastProblem = problems?.filter {
                it.category == ProblemType.MINORPAST.value || it.category == ProblemType.SIGNIFICANTPAST.value
            }
            return ProblemFilters.findExcluding(pastProblem, effectiveTime,guid)
        }

        /**
         * Return the problem with the latest onset date on or before the given date
         * (now when the date can't be parsed), excluding the problem with the given guid
         */
        fun findExcluding(problems: List<ProblemsEntry>?,effectiveTime: String?,guid:String?): ProblemsEntry? {
            // Filter out the problem with the given guid
            val filteredProblems = problems?.filter {
                it.problemGuid != guid
            }
            // Sorts newest onset first; with compareByDescending, unparseable onsets become null
            // and end up last.
            val byDate = filteredProblems?.sortedWith(compareByDescending { problem: ProblemsEntry ->
                DateTimeUtils.parseDateOrNull(problem.onsetDate, "dd-MMM-yyyy")
            })

            // An unparseable effectiveTime falls back to the current time, so entries are then
            // checked against now.
            var fromDate: Calendar = DateTimeUtils.parseToCalendar(effectiveTime, "yyyy-MM-dd HH:mm:ss") ?: java.util.Calendar.getInstance()
            val till = fromDate?.time ?: return null
            // For example, with onsets on days 10 and 3 and an effective day of 5, the sort gives
            // 10 then 3; day 10 is after the limit, so day 3 is returned.
            return byDate?.firstOrNull { problem ->
                val pd = DateTimeUtils.parseDateLondon(problem.onsetDate, "dd-MMM-yyyy")
                pd != null && pd <= till
            }
        }
        /** Return the problem with the latest onset date on or before the given date (now when the date can't be parsed) */
        private fun findLatestOnOrBefore(problems: List<ProblemsEntry>?,effectiveTime: String?): ProblemsEntry? {
            var fromDate: Calendar = DateTimeUtils.parseToCalendar(effectiveTime, "yyyy-MM-dd HH:mm:ss") ?: java.util.Calendar.getInstance()
            val till = fromDate?.time ?: return null
            return problems
                ?.sortedByDescending { p ->
                    DateTimeUtils.parseDateOrNull(p.onsetDate, "dd-MMM-yyyy")
                }?.firstOrNull { p->
                    val pd = DateTimeUtils.parseDateLondon(p.onsetDate, "dd-MMM-yyyy")
                    pd != null && pd <= till
                }
        }
        /**
         * Returns false when an active or health-admin entry has an onset on or before
         * effectiveTime. Returns true when there is neither such an entry nor a past one. The
         * entry with the given guid is ignored in both checks.
         */
        fun validateDate(
            problems:List<ProblemsEntry>?,
            effectiveTime: String?,
            guid: String?,
            problemValidation: TextView?
        ):Boolean{
            val activeProblem=findActive(problems, effectiveTime, guid)
            val pastProblem=findPast(problems, effectiveTime, guid)

            if (activeProblem!=null){return false}
            if (pastProblem==null){return true}

            // An unparseable effectiveTime fails validation here, although findActive and findPast
            // used the current time for it.
            var fromDate: Calendar = DateTimeUtils.parseToCalendar(effectiveTime, "yyyy-MM-dd HH:mm:ss") ?: return false
            val till = fromDate?.time ?: return false

            val pd = DateTimeUtils.parseDateLondon(pastProblem!!.onsetDate, "dd-MMM-yyyy")

            if (till.before(pd)){return true}

            // Show the past problem's onset date as the validation message
            problemValidation?.text=String.format(
                AppUtils.getStringResource(ResourceIds.CommonStrings.problemOnsetDateMessage),
                pastProblem.onsetDate
            )
            problemValidation?.visibility = View.VISIBLE

            return false
        }
        /**
         * Unlike findActive, no guid is excluded, so the entry being edited can set its own
         * significance.
         */
        fun selectSignificance(problems:List<ProblemsEntry>?,effectiveTime: String?,spinnerSignificance: Spinner?)
        {
            val activeProblem=findActiveAt(problems,effectiveTime)
            // When no active entry is found, fromDisplayName receives null and its result picks
            // the spinner position by enum ordinal, so the enum order must match the spinner
            // items.
            spinnerSignificance?.setSelection(ProblemSignificanceEnum.fromDisplayName(activeProblem?.type).ordinal)
        }
        fun findActiveAt(problems: List<ProblemsEntry>?,effectiveTime: String?):ProblemsEntry?
        {
            val active= problems?.filter{
                it.category == ProblemType.ACTIVE.value ||
                    it.category == ProblemType.HEALTH_ADMIN.value
            }

            return findLatestOnOrBefore(active,effectiveTime)
        }
        fun isProblemNotRecorded(componentDefinition: ComponentDefinition?):Boolean
        {
            // numeric must be exactly false; a null codeDefinition or numeric makes this return
            // false, as does a disabled feature flag.
            if (!UserFeatureFlags.isFeature23Enabled() ||
                !ProblemQueries.isProblemComponent(componentDefinition) ||
                componentDefinition?.codeDefinition?.numeric!=false){return false}
            return true
        }

        /**
         * Compares only the values, sorted, so order doesn't matter but duplicates do; identifiers
         * are not compared, and two null lists count as equal.
         */
        private fun valuesMatch(
            left: List<QualifierIdentifierValue>?,
            right: List<QualifierIdentifierValue>?
        ): Boolean {
            val l = left?.map { it.value }?.toList()?.sortedBy { it }
            val r = right?.map { it.value }?.toList()?.sortedBy { it }
            return l == r
        }
    }
}
