package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.ConsultationPagesDBEntity
import com.beltalia.emismobile.entities.consultation.Qualifier
import com.beltalia.emismobile.entities.consultation.Sections
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    companion object

    private fun applyEventTemplateJson(templates: List<FilledTemplate>,
                                       sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
                                       cursor: Cursor) {
        // Applies only when there are no sections and no template has an event yet. The stored
        // JSON goes to the first template, and an empty template list leaves it unused.
        if (sections.isEmpty() && templates.none { it.event != null }) {
            val text = cursor.getString(cursor.getColumnIndex("SingleEventTemplateJson"))
            if (!text.isNullOrEmpty()) {
                templates.firstOrNull()?.event = text
            }
        }
    }

    private fun buildProblemSections(pageList : MutableList<NewConsultationPostBody.Pages>, sectionList : ArrayList<NewConsultationPostBody.Pages.Sections>,
        problemSections : ArrayList<NewConsultationPostBody.Pages.Sections>, consultationId : Int, patientId: Int?) {

        if (sectionList.isNotEmpty()) {

            var existingPage : ConsultationPagesDBEntity? = null

            var query: String =
                    "Select * from ConsultationPages WHERE LocalConsultationId = ${consultationId}"
            var cursor = rawQuery(query, null)

            // Each row overwrites existingPage, so only the last row for this consultation is
            // used.
            if (cursor?.moveToFirst() == true) {
                while (!cursor.isAfterLast) {
                    // Read data from current row
                    existingPage = ConsultationPagesDBEntity()

                    existingPage.consultationPagesId =
                        cursor.getInt(cursor.getColumnIndex("ConsultationPagesId"))
                    existingPage.localConsultationId =
                        cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))
                    existingPage.consultationPagesJson =
                        cursor.getString(cursor.getColumnIndex("ConsultationPagesJson"))

                    // Move to the next row
                    cursor.moveToNext()
                }
            }
            // The cursor is closed before any JSON parsing.
            cursor?.close()

            var existingPages : List<ConsultationPages>? = null

            if (existingPage != null && existingPage.consultationPagesJson != null) {
                existingPages = JsonUtils.fromJson<ArrayList<ConsultationPages>>(
                    existingPage.consultationPagesJson!!,
                    object : TypeToken<ArrayList<ConsultationPages>>() {}.type
                )
            }

            var problemSectionAllPages : MutableList<Sections?> = mutableListOf()
            if (existingPages != null) {
                for (page in existingPages) {
                    // Pages with no problem section add null, so this list has one entry per
                    // stored page. It is therefore non-empty whenever any page was stored.
                    problemSectionAllPages.add(page?.sections?.firstOrNull { it.sectionType == ConsultationSectionTypeEnum.PROBLEM.value })
                }
            }

            if (problemSectionAllPages.isNotEmpty()) {
                // With no patient, problems stays null. With no logged-in user, it is an empty
                // list.
                val problems = if (patientId == null) null else {
                    val user = UserSessionCache.getUser()
                    AppUtils.removeListenersWithOrganisation(
                        if (user != null) readProblems(
                            rawQuery(
                                "Select pr.*,sr.DisplayName as SharedDisplayName from Problem pr left outer join SharedOrganisation sr on pr.OrganisationId=sr.Id and pr.PatientId=sr.PatientId and pr.UserId=sr.UserId where pr.PatientId=" + patientId + " and pr.UserId=" + user.userId + " order by datetime(pr.OrderDate) DESC,pr.Type DESC",
                                null
                            )
                        ) else ArrayList<ProblemsEntry>()
                    )
                }

                var problemSectionIndex = 0
                problemSectionAllPages.forEachIndexed { index, problemSection ->
                    val page = NewConsultationPostBody.Pages()

                    val sectionInPage =
                        sectionList.firstOrNull {
                            // Matches on the first event's problem guid only. get(0) throws on an
                            // empty events list. When both guids are null, they compare equal and
                            // the section matches.
                            it.events?.get(0)?.problem?.eventGuid == problemSection?.events?.get(
                                0
                            )?.problem?.eventGuid
                        }

                    if (sectionInPage != null) {
                        // Only the first page receives the shared problemSections list. Later
                        // pages each get their own list. problemSectionIndex always equals index
                        // here, so pages keep the stored page order.
                        if (problemSectionIndex == 0) addSectionToPage(
                            problemSections,
                            pageList,
                            page,
                            sectionInPage,
                            problemSectionIndex
                        )
                        else addSectionToPage(
                            arrayListOf(),
                            pageList,
                            page,
                            sectionInPage,
                            problemSectionIndex
                        )
                        // Marks the section as placed so the leftover pass below skips it.
                        sectionInPage.sectionAdded = true
                    } else {
                        val problem =
                            NewConsultationPostBody.Pages.Sections.SectionEvent.Problem()
                        val event =
                            problemSection?.events?.get(0)?.problem

                        event?.let {
                            // Episode status is only sent for problems that are not past or ended.
                            if (event.problemStatus != ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel)
                                problem.episodeStatus =
                                    ProblemEpisodeEnum.getPostLabelByGetLabel(event.episodeStatus)
                            problem.associatedText = event.associatedText
                            problem.componentIdentifier = event.componentIdentifier
                            problem.effectiveDateTime = event.effectiveDateTime
                            problem.codeId = event.codeId
                            problem.problemStatus = event.problemStatus
                            problem.significance = event.significance
                            problem.durationDays = event.durationDays
                            problem.qualifiers =
                                toQualifierValues(event.qualifiers)
                            problem.eventGuid = event.eventGuid

                            val qualifiers = problem.qualifiers
                            val codeId = event.codeId.toString()
                            // Null when no user session exists, so selectProblems then gets no
                            // concept id.
                            val code = UserSessionCache.getUser()?.let { user ->
                                readCode(
                                    rawQuery(
                                        "Select DISTINCT CodeId,Term,Unit,Numeric,SnomedConceptId from Code WHERE Cdb = " + user.cdb + " AND CodeId = '" + codeId + "'",
                                        null
                                    )
                                )
                            }

                            val matchingProblems = ProblemFilters.selectProblems(
                                event.codeId?.toString(),
                                qualifiers as ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?,
                                problems,
                                code?.snomedConceptId
                            )
                            val activeProblem = ProblemFilters.findActive(
                                matchingProblems,
                                event.effectiveDateTime,
                                event.eventGuid
                            )
                            val activeEpisode =
                                ProblemFilters.findActiveAt(matchingProblems, event.effectiveDateTime)

                            // A new episode links to the active episode's problem only when an
                            // active problem exists and that episode is not the event itself. A
                            // review or flare-up with no active problem links to a past problem.
                            // Every other case leaves it unlinked.
                            var problemGuid =
                                if (event.episodeStatus == ProblemEpisodeEnum.NEW_EPISODE.apiGetLabel) {
                                    if (activeProblem != null && activeEpisode?.problemGuid != event.eventGuid)
                                        activeEpisode?.problemGuid
                                    else null
                                } else if ((event.episodeStatus == ProblemEpisodeEnum.REVIEW.apiGetLabel
                                            || event.episodeStatus == ProblemEpisodeEnum.FLARE_UP.apiGetLabel)
                                    && activeProblem == null
                                ) {
                                    ProblemFilters.findPast(
                                        matchingProblems,
                                        event.effectiveDateTime,
                                        event.eventGuid
                                    )?.takeIf {
                                        // The event time is parsed as "yyyy-MM-dd HH:mm:ss" and
                                        // the onset as "dd-MMM-yyyy" in London time. The past
                                        // problem is kept only when the event is strictly later
                                        // than its onset. If the event time fails to parse, the
                                        // check is false and no guid is taken.
                                        DateTimeUtils.parseToCalendar(
                                            event.effectiveDateTime,
                                            "yyyy-MM-dd HH:mm:ss"
                                        )?.time?.let { time ->
                                            time.compareTo(
                                                DateTimeUtils.parseDateLondon(
                                                    it.onsetDate,
                                                    "dd-MMM-yyyy"
                                                )
                                            ) > 0
                                        } == true
                                    }?.problemGuid
                                } else null

                            // This runs only for events that have a guid. A past or ended problem
                            // always drops the link. For a review or flare-up, a match from
                            // findExcluding replaces the guid chosen above; with no match, the
                            // earlier guid stays.
                            if (event.eventGuid != null) {
                                if (event.problemStatus == ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel)
                                    problemGuid = null
                                else if (event.episodeStatus == ProblemEpisodeEnum.REVIEW.apiGetLabel
                                    || event.episodeStatus == ProblemEpisodeEnum.FLARE_UP.apiGetLabel
                                ) {
                                    val excludedProblem = ProblemFilters.findExcluding(
                                        matchingProblems,
                                        event.effectiveDateTime,
                                        event.eventGuid
                                    )
                                    if (excludedProblem != null) {
                                        problemGuid = excludedProblem.problemGuid
                                    }
                                }
                            }

                            problem.problemGuid = problemGuid
                        }

                        val sectionEvent =
                            NewConsultationPostBody.Pages.Sections.SectionEvent()
                        sectionEvent.problem = problem
                        val sectionEventList =
                            ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()
                        sectionEventList.add(sectionEvent)
                        val postSection = NewConsultationPostBody.Pages.Sections()
                        postSection.events = sectionEventList
                        postSection.sectionType = problemSection?.sectionType

                        if (problemSectionIndex == 0) addSectionToPage(
                            problemSections,
                            pageList,
                            page,
                            postSection,
                            problemSectionIndex
                        )
                        else addSectionToPage(
                            arrayListOf(),
                            pageList,
                            page,
                            postSection,
                            problemSectionIndex
                        )
                    }

                    problemSectionIndex += 1
                }

                // Sections not matched to any stored problem section are appended after the
                // problem pages, one page each.
                sectionList.filter { !it.sectionAdded }.forEach {
                    val page = NewConsultationPostBody.Pages()
                    if (pageList.isNotEmpty() && pageList[0].sections == null) {
                        page.sections = problemSections
                        pageList.add(0, page)
                    }

                    // A null index appends the page at the end.
                    addSectionToPage(arrayListOf(), pageList, page, it, null)
                }
            } else {
                //No problem section
                sectionList.forEachIndexed { index, section ->
                    val page = NewConsultationPostBody.Pages()
                    //For root page
                    if (index == 0) addSectionToPage(
                        problemSections,
                        pageList,
                        page,
                        section,
                        index
                    )
                    else addSectionToPage(arrayListOf(), pageList, page, section, index)
                    // Marked as placed, as in the matched-section path.
                    section.sectionAdded = true
                }
            }
        } else {
            //No sections, single page with the problem sections
            val page = NewConsultationPostBody.Pages()
            // With no sections, the result is a single page holding only the problem sections.
            page.sections = problemSections
            pageList.add(page)
        }
    }

    private fun addSectionToPage(
        page: ArrayList<NewConsultationPostBody.Pages.Sections>,
        pageList: MutableList<NewConsultationPostBody.Pages>,
        pagedItem: NewConsultationPostBody.Pages,
        section: NewConsultationPostBody.Pages.Sections,
        index: Int?
    ) {
        // The list passed in is mutated and then becomes the page's sections, so the caller's list
        // is shared with the page.
        page.add(section)
        pagedItem.sections = page
        if (index != null) {
            // This inserts at index and shifts later pages right. The index must not exceed the
            // list size, or add throws.
            pageList.add(index, pagedItem)
        } else {
            pageList.add(pagedItem)
        }
    }

    private fun toQualifierValues(qualifiers: ArrayList<Qualifier>?)
            : ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? {
        // Returns null, not an empty list, when qualifiers is null or empty. The list is created
        // on the first element.
        var result: ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? = null

        qualifiers?.forEach {
            val qualifier = NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue()
            qualifier.identifier = it.identifier
            qualifier.value = it.value
            if (result == null)
                result = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>()
            result?.add(qualifier)
        }

        return result
    }
    /**
     * An event with no text9 counts as complete. Otherwise both text9 and text11 must be
     * non-empty.
     */
    private fun isEventComplete(event: EncounterEvent): Boolean {
        return if (event.text9.isNullOrEmpty()) {
            true
        } else {
            !event.text9.isNullOrEmpty() && !event.text11.isNullOrEmpty()
        }
    }

    /**
     * Same rule as isEventComplete, except an event with no text9 falls back to flag instead of
     * true.
     */
    private fun isEventReady(event: EncounterEvent): Boolean {
        return if (event.text9.isNullOrEmpty()) {
            event.flag
        } else {
            !event.text9.isNullOrEmpty() && !event.text11.isNullOrEmpty()
        }
    }

    private fun findMatchingSectionEvent(sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
                                         event: EncounterEvent): NewConsultationPostBody.Pages.Sections.SectionEvent? {
        // With no text11, text1 is compared against sectionIdentifier; otherwise text11 is
        // compared against sectionEventGuid. The first match in section order wins, and null is
        // returned when nothing matches.
        if (event.text11.isNullOrEmpty()) {
            sections.forEach { section ->
                section.events?.forEach { sectionEvent ->
                    if (event.text1 == sectionEvent.sectionIdentifier) {
                        return sectionEvent
                    }
                }
            }
        } else if (!event.text11.isNullOrEmpty()) {
            sections.forEach { section ->
                section.events?.forEach { sectionEvent ->
                    if (event.text11 == sectionEvent.sectionEventGuid) {
                        return sectionEvent
                    }
                }
            }
        }
        return null
    }

}
