/*
 * Gives the single-code row its own names for problem look-ups and passes each call straight to
 * ProblemFilters with unchanged arguments and results. Nothing here filters, sorts or caches; all
 * the behaviour sits in ProblemFilters.
 */
package com.beltalia.emismobile.framework.consultation.problems

import android.widget.Spinner
import android.widget.TextView
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.ComponentDefinition

/**
 * The problem look-ups of ProblemFilters under the names the single-code row uses for them.
 */
object ProblemQueries {
    /**
     * True exactly when ProblemFilters.isProblemNotRecorded is; a null definition is passed on as
     * it is.
     */
    fun shouldLoadProblems(definition: ComponentDefinition?): Boolean =
        ProblemFilters.isProblemNotRecorded(definition)

    fun isProblemComponent(definition: ComponentDefinition?): Boolean =
        ProblemFilters.isProblemComponent(definition)

    /**
     * Arguments keep their order, and a null result from selectProblems reaches the caller
     * unchanged.
     */
    fun findMatchingProblems(codeId: String?, qualifiers: ArrayList<QualifierIdentifierValue>?,
                             problems: ArrayList<ProblemsEntry>?, snomedConceptId: String?): List<ProblemsEntry>? =
        ProblemFilters.selectProblems(codeId, qualifiers, problems, snomedConceptId)

    /**
     * No sorting happens here; the entry is whatever findFirstUntyped picks.
     */
    fun findLatestProblem(problems: List<ProblemsEntry>?): ProblemsEntry? =
        ProblemFilters.findFirstUntyped(problems)

    fun findActiveAt(problems: List<ProblemsEntry>?, effectiveTime: String?): ProblemsEntry? =
        ProblemFilters.findActiveAt(problems, effectiveTime)

    /**
     * Unlike findActiveAt, this look-up also passes the guid, to ProblemFilters.findActive.
     */
    fun findEpisodeProblem(problems: List<ProblemsEntry>?, effectiveTime: String?, guid: String?): ProblemsEntry? =
        ProblemFilters.findActive(problems, effectiveTime, guid)

    /**
     * Makes the same findExcluding call as findProblemForEpisode below, so the two always return
     * the same entry.
     */
    fun findPreviousProblem(problems: List<ProblemsEntry>?, effectiveTime: String?, guid: String?): ProblemsEntry? =
        ProblemFilters.findExcluding(problems, effectiveTime, guid)

    fun findProblemForEpisode(problems: List<ProblemsEntry>?, effectiveTime: String?, guid: String?): ProblemsEntry? =
        ProblemFilters.findExcluding(problems, effectiveTime, guid)

    /**
     * The validation TextView is handed to validateDate together with the problems, time and guid.
     */
    fun needsOnsetDate(problems: List<ProblemsEntry>?, effectiveTime: String?, guid: String?, validation: TextView?): Boolean =
        ProblemFilters.validateDate(problems, effectiveTime, guid, validation)

    /**
     * Returns whatever selectSignificance returns; the type is inferred from that call.
     */
    fun setSignificanceSelection(problems: List<ProblemsEntry>?, effectiveTime: String?, spinner: Spinner?) =
        ProblemFilters.selectSignificance(problems, effectiveTime, spinner)
}
