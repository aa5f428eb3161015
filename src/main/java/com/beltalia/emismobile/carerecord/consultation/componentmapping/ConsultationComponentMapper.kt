package com.beltalia.emismobile.carerecord.consultation.componentmapping

import android.text.TextUtils
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.annotation.AnnotationComponent
import com.beltalia.emismobile.entities.consultation.Observation
import com.beltalia.emismobile.entities.consultation.PickListModel
import com.beltalia.emismobile.entities.consultation.Qualifier
import com.beltalia.emismobile.entities.consultation.SectionEvent
import com.beltalia.emismobile.entities.templates.BloodPressure
import com.beltalia.emismobile.entities.templates.CodedEntry
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.ConsultationSection
import com.beltalia.emismobile.entities.templates.DiaryEntryCode
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.Qualifiers
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.templates.TemplateConstants
import com.beltalia.emismobile.templates.format.DateFormatUtils

/**
 * Holds no instance state; all behaviour lives in the companion below, so callers use the mappers
 * without creating an instance.
 */
class ConsultationComponentMapper {


    /**
     * Named companion, so members are reachable through the class name or through EventMappers;
     * its two fields are shared by every call in the process.
     */
    companion object EventMappers {

        /**
         * Created once when the companion is initialised; resolveProblemGuid reads the patient's
         * problems from this store.
         */
        private val cache: CareRecordStore = GsonProvider.create()

        // Problems of the current patient, loaded on first use.
        var problems: ArrayList<ProblemsEntry>? = null

        /**
         * Returns null and leaves componentEvent untouched when the section event has no
         * annotation; otherwise fills componentEvent with one EncounterEvent describing the
         * annotated image and returns that same instance.
         */
        fun mapAnnotation(sectionEvent: SectionEvent,
                          componentEvent: ComponentEvent,
                          definition: ComponentDefinition): ComponentEvent? {

            val annotation = sectionEvent.annotation

            if (annotation != null) {

                // Every mapper raises both flags on any component it fills; the pick-list and
                // text-list mappers do so only once a match is found.
                componentEvent.apply {
                    flag1 = true
                    flag2 = true
                }

                val encounterEvent = EncounterEvent()


                // Only the first associated text is kept, and only when the definition asks for a
                // text prompt; any later entries are dropped.
                if (definition.textPrompt && !annotation.associatedText.isNullOrEmpty()) {
                    encounterEvent.associatedText = annotation.associatedText!![0]
                }

                // Unlike the blood pressure and coded mappers, the time is set here without
                // checking includePrompt; formatDateTime gives null for a null input.
                encounterEvent.effectiveTime = formatDateTime(annotation.effectiveDateTime)
                encounterEvent.consultationSection = definition.consultationSection
                encounterEvent.text1 = definition.helpText


                // With Feature17 on, only definitions with hasDefault get flag and a section
                // parent; with it off, every event gets the section parent and flag keeps its
                // default.
                if (UserFeatureFlags.isFeature17Enabled()) {
                    if (definition.hasDefault) {
                        encounterEvent.flag = true
                        encounterEvent.setSectionParent(definition.code,
                                definition.term,
                                definition.sectionParentText)
                    }
                } else {
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }

                // Both name and label are derived from the image guid; label is the title of the
                // annotation that the store holds for that guid, and stays null when there is no
                // image or no stored annotation.
                val annotationComponent = AnnotationComponent().apply {
                    name = annotation.annotatedImage?.imageGuid
                    label = annotation.annotatedImage?.imageGuid?.let { GsonProvider.create().getAnnotation(it)?.title }
                    code = annotation.codeId?.toString()
                    term = annotation.originalTerm
                    annotations = annotation.annotatedImage?.annotations
                }

                encounterEvent.annotationComponent = annotationComponent

                // The template component guid is copied only when it is non-empty; unlike the
                // other mappers, no occurrence number is set on this path.
                if (!TextUtils.isEmpty(definition.componentGuid)) {
                    encounterEvent.templateComponentGuid = definition.componentGuid
                }

                // text9 and text11 take the annotation's event guid and section event guid, the
                // same two slots the other mappers fill from the observation, problem or diary.
                encounterEvent.text9 = annotation.eventGuid
                encounterEvent.text11 = annotation.sectionEventGuid
                encounterEvent.text7 = definition.groupName

                // The component's events are replaced by a single-element list, not appended to.
                componentEvent.encounterEvents = listOf(encounterEvent)

                return componentEvent
            }

            return null
        }

        /**
         * Always returns the filled component, even when no child observation matches; in that
         * case the BloodPressure holds only nulls.
         */
        fun mapBloodPressure(sectionEvent: SectionEvent,
                             componentEvent: ComponentEvent,
                             definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent()

            // The !! is reached only after isNullOrEmpty has shown that the list is present.
            if (definition.textPrompt && !sectionEvent.observation?.associatedText.isNullOrEmpty()) {
                encounterEvent.associatedText = sectionEvent.observation?.associatedText!![0]
            }

            // Effective time is set only when the definition includes a prompt; otherwise it keeps
            // EncounterEvent's default.
            if (definition.includePrompt) {
                encounterEvent.effectiveTime = formatDateTime(sectionEvent.observation?.effectiveDateTime)
            }

            val bloodPressure = BloodPressure()
            // Each child observation is compared with the definition's two codes. A child that
            // matches neither is ignored, and when several children match the same code the last
            // one wins. For example, children coded with the systolic and diastolic codes fill
            // both values, and their event guids go to secondaryText and tertiaryText.
            if (sectionEvent.observation != null && sectionEvent.observation!!.childObservations != null) {
                for (observation in sectionEvent.observation!!.childObservations!!) {
                    if (observation.observation?.codeId == definition.systolicCode) {
                        bloodPressure.systolicValue = observation.observation?.textValue
                        bloodPressure.systolicCode = definition.systolicCode
                        bloodPressure.secondaryText = observation.observation?.eventGuid
                    }

                    if (observation.observation?.codeId == definition.diastolicCode) {
                        bloodPressure.diastolicValue = observation.observation?.textValue
                        bloodPressure.diastolicCode = definition.diastolicCode
                        bloodPressure.tertiaryText = observation.observation?.eventGuid
                    }
                }
            }

            encounterEvent.bloodPressure = bloodPressure
            encounterEvent.consultationSection = definition.consultationSection

            // Unlike the annotation and coded mappers, this path never sets flag, even when
            // Feature17 is on and hasDefault is true.
            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            // Occurrence is fixed at 1 and is set only together with a non-empty component guid,
            // here and in the later mappers.
            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            // Only the parent observation's guid goes in text9; the child guids are stored inside
            // the BloodPressure.
            encounterEvent.text9 = sectionEvent.observation?.eventGuid
            encounterEvent.text7 = definition.groupName

            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }

        /**
         * Builds one coded entry from the definition's single codeDefinition. In a problem
         * section, problem data is read first and observation data is the fallback, and the
         * problem details plus any matched existing problem guid are attached.
         */
        fun mapCodedEntry(sectionEvent: SectionEvent,
                          componentEvent: ComponentEvent,
                          definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent()

            // isProblem depends only on the section term, not on definition.problem, so a
            // problem-flagged definition in another section still reads observation data.
            val isProblem = isProblemSection(definition)

            val associatedTexts = if (isProblem) {
                // Falls back to the observation's texts only when the problem or its list is null;
                // an empty list on the problem is kept and then yields no text.
                sectionEvent.problem?.associatedText ?: sectionEvent.observation?.associatedText
            } else {
                sectionEvent.observation?.associatedText
            }

            if (definition.textPrompt && !associatedTexts.isNullOrEmpty()) {
                encounterEvent.associatedText = associatedTexts[0]
            }

            // A problem definition always gets an effective time, even without includePrompt, and
            // resolveProblemGuid below compares against that time.
            if (definition.includePrompt || definition.problem) {
                val effectiveTime = if (isProblem) {
                    sectionEvent.problem?.effectiveDateTime ?: sectionEvent.observation?.effectiveDateTime
                } else {
                    sectionEvent.observation?.effectiveDateTime
                }
                encounterEvent.effectiveTime = formatDateTime(effectiveTime)
            }

            encounterEvent.text9 = if (isProblem) {
                sectionEvent.problem?.eventGuid ?: sectionEvent.observation?.eventGuid
            } else {
                sectionEvent.observation?.eventGuid
            }

            // Code and term come from the definition, not from the recorded event, which supplies
            // only the texts, time, guid, qualifiers and numeric value.
            val codedEntry = CodedEntry().apply {
                code = definition.codeDefinition?.code
                term = definition.codeDefinition?.term
                problem = definition.problem
            }

            // Qualifiers are built only when this flag is on; with it off,
            // qualifierIdentifierValues keeps CodedEntry's default, and that default is what
            // resolveProblemGuid receives.
            if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                val qualifiers = if (isProblem) {
                    sectionEvent.problem?.qualifiers ?: sectionEvent.observation?.qualifiers
                } else {
                    sectionEvent.observation?.qualifiers
                }
                codedEntry.qualifierIdentifierValues =
                        buildQualifiers(qualifiers, definition.codeDefinition?.qualifiers)
            }

            // Problem details are attached only when the section is a problem section and a
            // problem was recorded; a problem section that holds only an observation gets a plain
            // coded entry.
            if (isProblem) {
                val problemInfo = NewConsultationPostBody.Pages.Sections.SectionEvent.Problem()
                val problem = sectionEvent.problem
                if (problem != null) {
                    problemInfo.apply {
                        durationDays = problem.durationDays

                        // Past ended problems get no episodeStatus in the post body, but
                        // localEpisodeStatus is still filled from the same label.
                        if (problem.problemStatus != ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel) {
                            episodeStatus = ProblemEpisodeEnum.getPostLabelByGetLabel(problem.episodeStatus)
                        }

                        localEpisodeStatus = ProblemEpisodeEnum.getDisplayNameByGetLabel(problem.episodeStatus)
                        problemStatus = problem.problemStatus
                        significance = problem.significance
                        // problemStatus here is the value just copied onto problemInfo;
                        // buildQualifiers produces either an ArrayList or null, which matches the
                        // nullable cast.
                        problemGuid = resolveProblemGuid(
                                effectiveTime = encounterEvent.effectiveTime,
                                problemStatus = problemStatus,
                                episodeStatus = problem.episodeStatus,
                                eventGuid = encounterEvent.text9,
                                codeId = problem.codeId,
                                snomedConceptId = definition.codeDefinition?.snomedConceptId,
                                qualifierIdentifiers = codedEntry.qualifierIdentifierValues
                                        as ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?
                        )
                    }
                    codedEntry.problemInfo = problemInfo
                }
            }

            // A numeric code takes its value from the observation's textValue and its units from
            // the definition; a non-numeric code leaves numericValue unset.
            if (definition.codeDefinition?.numeric == true) {
                codedEntry.numericValue = CodedEntry.NumericValue(
                        sectionEvent.observation?.textValue,
                        definition.codeDefinition?.units
                )
            }

            // The SNOMED concept id is copied only under Feature11, and only when the definition
            // has one.
            if (UserFeatureFlags.isFeature11Enabled()) {
                definition.codeDefinition?.snomedConceptId?.let { conceptId ->
                    codedEntry.snomedConceptId = definition.codeDefinition?.snomedConceptId
                }
            }

            encounterEvent.codedEntry = codedEntry
            encounterEvent.consultationSection = definition.consultationSection
            encounterEvent.text1 = definition.helpText

            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            encounterEvent.text7 = definition.groupName

            // text11 always comes from the observation, even in a problem section whose other
            // guids came from the problem.
            encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid
            encounterEvent.text7 = definition.groupName

            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }

        // Finds the guid of an existing patient problem that this entry belongs to, if any.
        private fun resolveProblemGuid(
                effectiveTime: String?,
                problemStatus: String?,
                episodeStatus: String?,
                eventGuid: String?,
                codeId: Long?,
                snomedConceptId: String?,
                qualifierIdentifiers: ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?
        ): String? {

            // The shared list is loaded only when it is null or empty, from the store for the
            // patient in UserSessionCache and passed through AppUtils.buildColoredSpans; with no
            // patient it stays null. Once non-empty, it is reused by every later call and never
            // reloaded here.
            if (problems.isNullOrEmpty()) {
                problems = UserSessionCache.patient?.let {
                    AppUtils.buildColoredSpans(cache.getProblems(it.internalId))
                }
            }

            val problemQueries = ProblemFilters.ProblemQueries
            // Candidates come from selectProblems using the code id as a string, the qualifiers,
            // the loaded problems and the concept id; every later lookup reads only this result.
            val active = problemQueries.selectProblems(
                    codeId?.toString(),
                    qualifierIdentifiers,
                    problems,
                    snomedConceptId
            )

            // findActive also takes the event guid, while findActiveAt uses only the time; the
            // new-episode branch needs both results.
            val activeProblem = problemQueries.findActive(active, effectiveTime, eventGuid)
            val nestedProblem = problemQueries.findActiveAt(active, effectiveTime)

            // For a new episode, the result is null when findActive finds nothing or when the
            // problem active at that time already has this event's guid as its problem guid;
            // otherwise it is that problem's guid. Review and flare-up look for a past problem
            // only when no active one exists, and any other status gives null.
            var problemGuid = when (episodeStatus) {
                ProblemEpisodeEnum.NEW_EPISODE.apiGetLabel -> {
                    if (activeProblem == null || nestedProblem?.problemGuid == eventGuid) {
                        null
                    } else {
                        nestedProblem?.problemGuid
                    }
                }
                ProblemEpisodeEnum.REVIEW.apiGetLabel,
                ProblemEpisodeEnum.FLARE_UP.apiGetLabel -> {
                    // If there is no active problem, then it must be a past problem
                    if (activeProblem == null) {
                        val problem = problemQueries.findPast(active, effectiveTime, eventGuid)
                        if (problem != null) {
                            // The entry time, already put into the yyyy-MM-dd HH:mm:ss pattern by
                            // formatDateTime, is compared in milliseconds with the past problem's
                            // onset date read by parseDateLondon; only an entry strictly after the
                            // onset links to that problem. If problemDate or its time is null, the
                            // comparison counts as 0 and no guid is chosen.
                            val problemDate = DateFormatUtils.parseDate(effectiveTime, "yyyy-MM-dd HH:mm:ss")
                            if (problemDate?.time?.compareTo(DateTimeUtils.parseDateLondon(problem.onsetDate, "dd-MMM-yyyy")) ?: 0 > 0) {
                                problem.problemGuid
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                else -> null
            }

            // Applies only to entries that already have an event guid. Past ended problems return
            // null, which overrides the choice made above; review and flare-up entries switch to
            // the candidate from findExcluding whenever one is found.
            if (eventGuid != null) {
                // Ignore updating any coded entry for previous problems.
                if (problemStatus == ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel) {
                    return null
                }

                if (episodeStatus == ProblemEpisodeEnum.REVIEW.apiGetLabel
                        || episodeStatus == ProblemEpisodeEnum.FLARE_UP.apiGetLabel) {
                    val otherProblem = problemQueries.findExcluding(active, effectiveTime, eventGuid)
                    if (otherProblem != null) {
                        problemGuid = otherProblem.problemGuid
                    }
                }

            }

            return problemGuid
        }

        /**
         * Diary entries always get an effective time, and take their term and code from the
         * definition's codeDefinition.
         */
        fun mapDiary(sectionEvent: SectionEvent,
                     componentEvent: ComponentEvent,
                     definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent()

            if (definition.textPrompt && !sectionEvent.diary?.associatedText.isNullOrEmpty()) {
                encounterEvent.associatedText = sectionEvent.diary?.associatedText!![0]
            }

            encounterEvent.effectiveTime = formatDateTime(sectionEvent.diary?.effectiveDateTime)
            encounterEvent.diaryEntry = DiaryEntryCode().apply {
                term = definition.codeDefinition?.term
                code = definition.codeDefinition?.code
            }

            // A definition with no section is given a follow-up section built from
            // TemplateConstants. That section is written back to the definition, so later calls
            // with the same definition reuse it instead of building a new one.
            var consultationSection = definition.consultationSection

            if (consultationSection == null) {
                consultationSection = ConsultationSection().apply {
                    term = TemplateConstants.followUpLabel
                    code = TemplateConstants.templateCode
                }

                definition.consultationSection = consultationSection
            }

            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            encounterEvent.consultationSection = consultationSection

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            encounterEvent.text9 = sectionEvent.diary?.eventGuid
            encounterEvent.text7 = definition.groupName

            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }

        /**
         * Chooses the yes or the no code by comparing the recorded originalTerm with each item's
         * term. When neither matches, the event is still built and returned, but without a coded
         * entry.
         */
        fun mapYesNoItem(sectionEvent: SectionEvent,
                         componentEvent: ComponentEvent,
                         definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent()


            val isProblem = isProblemSection(definition)

            val associatedTexts = if (isProblem) {
                sectionEvent.problem?.associatedText ?: sectionEvent.observation?.associatedText
            } else {
                sectionEvent.observation?.associatedText
            }


            if (definition.textPrompt && !associatedTexts.isNullOrEmpty()) {
                encounterEvent.associatedText = associatedTexts[0]
            }

            if (definition.includePrompt || definition.problem) {
                val effectiveTime = if (isProblem) {
                    sectionEvent.problem?.effectiveDateTime ?: sectionEvent.observation?.effectiveDateTime
                } else {
                    sectionEvent.observation?.effectiveDateTime
                }
                encounterEvent.effectiveTime = formatDateTime(effectiveTime)
            }

            encounterEvent.text9 = if (isProblem) {
                sectionEvent.problem?.eventGuid ?: sectionEvent.observation?.eventGuid
            } else {
                sectionEvent.observation?.eventGuid
            }


            val originalTerm = if (isProblem) {
                sectionEvent.problem?.originalTerm ?: sectionEvent.observation?.originalTerm
            } else {
                sectionEvent.observation?.originalTerm
            }

            // The when compares by equality against the yes term first and the no term second, so
            // if both items share a term, the yes code is chosen.
            val code = when (originalTerm) {
                definition.yesItem?.codeDefinition?.term -> {
                    definition.yesItem?.codeDefinition
                }
                definition.noItem?.codeDefinition?.term -> {
                    definition.noItem?.codeDefinition
                }
                else -> {
                    null
                }
            }

            if (code != null) {

                val codedEntry = CodedEntry().apply {
                    this.code = code.code
                    term = code.term
                    problem = definition.problem
                }


                if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                    val qualifiers = if (isProblem) {
                        sectionEvent.problem?.qualifiers ?: sectionEvent.observation?.qualifiers
                    } else {
                        sectionEvent.observation?.qualifiers
                    }
                    // Qualifier data types are looked up in the chosen yes or no code, not in the
                    // definition's codeDefinition.
                    codedEntry.qualifierIdentifierValues = buildQualifiers(qualifiers, code.qualifiers)
                }


                if (isProblem) {
                    val problemInfo = NewConsultationPostBody.Pages.Sections.SectionEvent.Problem()
                    val problem = sectionEvent.problem
                    if (problem != null) {
                        problemInfo.apply {
                            durationDays = problem.durationDays

                            if (problem.problemStatus != ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel) {
                                episodeStatus = ProblemEpisodeEnum.getPostLabelByGetLabel(problem.episodeStatus)
                            }

                            localEpisodeStatus = ProblemEpisodeEnum.getDisplayNameByGetLabel(problem.episodeStatus)
                            problemStatus = problem.problemStatus
                            significance = problem.significance
                            problemGuid = resolveProblemGuid(
                                    effectiveTime = encounterEvent.effectiveTime,
                                    problemStatus = problemStatus,
                                    episodeStatus = problem.episodeStatus,
                                    eventGuid = encounterEvent.text9,
                                    codeId = problem.codeId,
                                    snomedConceptId = code.snomedConceptId,
                                    qualifierIdentifiers = codedEntry.qualifierIdentifierValues
                                            as ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?
                            )
                        }

                        codedEntry.problemInfo = problemInfo
                    }
                }

                // The numeric flag and units come from the chosen yes or no code, while the value
                // comes from the observation.
                if (code.numeric) {
                    val numericValue = CodedEntry.NumericValue(sectionEvent.observation?.textValue, code.units)
                    codedEntry.numericValue = numericValue
                }

                if (UserFeatureFlags.isFeature11Enabled()) {
                    code.snomedConceptId?.let { conceptId ->
                        codedEntry.snomedConceptId = code.snomedConceptId
                    }
                }

                encounterEvent.codedEntry = codedEntry
            }

            encounterEvent.consultationSection = definition.consultationSection
            encounterEvent.text1 = definition.helpText

            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            // text11 is set from the observation even when no coded entry was attached above.
            encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid
            encounterEvent.text7 = definition.groupName

            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }


        /**
         * Finds which of the definition's codes was recorded by comparing the recorded code id, as
         * a string, with each code's code. Returns null and leaves componentEvent untouched when
         * nothing matches or the definition has no codes. For example, a recorded codeId of 123
         * that matches the code "123" at position 2 makes 2 the single occurrence.
         */
        fun mapPickListCode(sectionEvent: SectionEvent,
                            componentEvent: ComponentEvent,
                            definition: ComponentDefinition): ComponentEvent? {

            // Unlike isProblemSection, this test uses definition.problem and also requires a
            // recorded problem.
            val isProblem = definition.problem && sectionEvent.problem != null

            val unitCode = if (isProblem) {
                sectionEvent.problem?.codeId?.toString()
            } else {
                sectionEvent.observation?.codeId?.toString()
            }

            val code = definition.codes?.firstOrNull { it.code == unitCode }
            // indexOf gives -1 when no code matched, and the check below treats that as no answer.
            val index = definition.codes?.indexOf(code)

            if (index != null && index >= 0) {

                componentEvent.apply {
                    flag1 = true
                    flag2 = true
                }

                // No pick-list models are passed, so createCodedEvent never drops this event as a
                // duplicate here.
                val encounterEvent = createCodedEvent(sectionEvent, definition, index, null)

                if (encounterEvent != null) {
                    // Overwrites the text9 that createCodedEvent set, choosing by this method's
                    // isProblem and with no fallback to the observation.
                    encounterEvent.text9 = if (isProblem) {
                        sectionEvent.problem?.eventGuid
                    } else {
                        sectionEvent.observation?.eventGuid
                    }

                    encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid
                    encounterEvent.text7 = definition.groupName

                    componentEvent.encounterEvents = listOf(encounterEvent)
                    // occurrences holds only the matched index of the code.
                    componentEvent.occurrences = listOf(index)
                }

                return componentEvent
            }

            return null
        }

        /**
         * Builds an uncoded entry whose term is the definition's label. The first associated text
         * goes into both extraText and associatedText; when there is no text or no text prompt,
         * both get an empty string.
         */
        fun mapFreeText(sectionEvent: SectionEvent,
                        componentEvent: ComponentEvent,
                        definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent().apply {
                consultationSection = definition.consultationSection
            }

            val associatedText = if (definition.textPrompt && !sectionEvent.observation?.associatedText.isNullOrEmpty()) {
                sectionEvent.observation?.associatedText!![0]
            } else {
                ""
            }

            encounterEvent.apply {
                extraText = associatedText
                this.associatedText = associatedText
                uncodedTerm = definition.label
                text1 = definition.helpText

                if (UserFeatureFlags.isFeature17Enabled()) {
                    if (definition.hasDefault) {
                        flag = true
                        setSectionParent(definition.code, definition.term, definition.sectionParentText)
                    }
                } else {
                    setSectionParent(definition.code, definition.term, definition.sectionParentText)
                }

                if (!TextUtils.isEmpty(definition.componentGuid)) {
                    templateComponentGuid = definition.componentGuid
                    templateComponentOccurrence = 1
                }

                text7 = definition.groupName
                text9 = sectionEvent.observation?.eventGuid
                text11 = sectionEvent.observation?.sectionEventGuid
            }
            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }


        /**
         * Returns null when the recorded originalTerm is not one of the definition's text items.
         * With includeLabel, every occurrence of the label followed by a space is removed first;
         * for example, label "Status" and term "Status Yes" give "Yes".
         */
        fun mapTextList(sectionEvent: SectionEvent,
                        componentEvent: ComponentEvent,
                        definition: ComponentDefinition): ComponentEvent? {

            val code = if (definition.includeLabel) {
                sectionEvent.observation?.originalTerm?.replace("${definition.label} ", "")
            } else {
                sectionEvent.observation?.originalTerm
            }

            val index = definition.textItems?.indexOf(code)

            if (index != null && index >= 0) {

                componentEvent.apply {
                    flag1 = true
                    flag2 = true
                }

                // createEvent rebuilds the term from the matched item, adding the label back when
                // includeLabel is set; with no pick-list models, it never returns null here.
                val encounterEvent = createEvent(sectionEvent.observation, definition, index, null)

                if (encounterEvent != null) {
                    encounterEvent.text9 = sectionEvent.observation?.eventGuid
                    encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid
                    encounterEvent.text7 = definition.groupName

                    componentEvent.encounterEvents = listOf(encounterEvent)
                    componentEvent.occurrences = listOf(index)
                }

                return componentEvent
            }

            return null
        }

        /**
         * Unlike the other mappers, this one copies the first associated text without checking
         * textPrompt, and never sets an effective time.
         */
        fun mapSimpleValue(sectionEvent: SectionEvent,
                           componentEvent: ComponentEvent,
                           definition: ComponentDefinition): ComponentEvent {

            componentEvent.apply {
                flag1 = true
                flag2 = true
            }

            val encounterEvent = EncounterEvent()

            if (!sectionEvent.observation?.associatedText.isNullOrEmpty()) {
                encounterEvent.associatedText = sectionEvent.observation?.associatedText!![0]
            }

            encounterEvent.uncodedTerm = definition.label
            encounterEvent.consultationSection = definition.consultationSection
            encounterEvent.text1 = definition.helpText


            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            encounterEvent.text9 = sectionEvent.observation?.eventGuid
            encounterEvent.text7 = definition.groupName
            encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid

            componentEvent.encounterEvents = listOf(encounterEvent)

            return componentEvent
        }

        /**
         * @return Null if the event already exists.
         */
        fun createEvent(observation: Observation?,
                        definition: ComponentDefinition,
                        index: Int,
                        pickListModels: ArrayList<PickListModel>?): EncounterEvent? {

            // Builds an uncoded event for textItems[index]; when the list is present, index must
            // be within it, because get throws otherwise.
            val encounterEvent = EncounterEvent()

            if (definition.includePrompt) {
                encounterEvent.effectiveTime = formatDateTime(observation?.effectiveDateTime)
            }

            // With includeLabel, the term is the label, a space and the item, so "Status" and
            // "Yes" give "Status Yes"; a missing item list leaves the label followed by a trailing
            // space.
            encounterEvent.uncodedTerm = if (definition.includeLabel) {
                "${definition.label} ${definition.textItems?.get(index) ?: ""}"
            } else {
                definition.textItems?.get(index)
            }

            // The duplicate check runs before the other fields are filled, and compares only
            // uncodedTerm with the events already held in pickListModels.
            if (containsEvent(pickListModels, encounterEvent)) {
                return null
            }

            encounterEvent.consultationSection = definition.consultationSection
            encounterEvent.associatedText = if (definition.textPrompt && !observation?.associatedText.isNullOrEmpty()) {
                observation?.associatedText!![0]
            } else {
                null
            }

            // An empty or missing associated text becomes a single space, so a returned event
            // never has an empty associatedText.
            if (TextUtils.isEmpty(encounterEvent.associatedText)) {
                encounterEvent.associatedText = " "
            }

            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            encounterEvent.text1 = definition.helpText
            encounterEvent.text9 = observation?.eventGuid
            encounterEvent.text11 = observation?.sectionEventGuid
            encounterEvent.text7 = definition.groupName

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            return encounterEvent
        }

        /**
         * @return Null if the event already exists
         */
        fun createCodedEvent(sectionEvent: SectionEvent,
                             definition: ComponentDefinition,
                             index: Int,
                             pickListModels: ArrayList<PickListModel>?): EncounterEvent? {

            // Builds a coded event for codes[index] and reads problem and observation data the
            // same way mapCodedEntry does; when the codes list is present, index must be within
            // it.
            val encounterEvent = EncounterEvent()
            val isProblem = isProblemSection(definition)


            val associatedTexts = if (isProblem) {
                sectionEvent.problem?.associatedText ?: sectionEvent.observation?.associatedText
            } else {
                sectionEvent.observation?.associatedText
            }

            if (definition.textPrompt && !associatedTexts.isNullOrEmpty()) {
                encounterEvent.associatedText = associatedTexts[0]
            }

            if (definition.includePrompt || definition.problem) {
                val effectiveTime = if (isProblem) {
                    sectionEvent.problem?.effectiveDateTime ?: sectionEvent.observation?.effectiveDateTime
                } else {
                    sectionEvent.observation?.effectiveDateTime
                }
                encounterEvent.effectiveTime = formatDateTime(effectiveTime)
            }

            encounterEvent.text9 = if (isProblem) {
                sectionEvent.problem?.eventGuid ?: sectionEvent.observation?.eventGuid
            } else {
                sectionEvent.observation?.eventGuid
            }

            val code = definition.codes?.get(index)

            // Only code, term and numeric are set before the duplicate check, which needs code and
            // term to match together; the problem flag and problem details are added only when the
            // entry is kept.
            val codedEntry = CodedEntry().apply {
                this.code = code?.code
                term = code?.term
                numeric = code?.numeric == true
            }

            if (containsCodedEntry(pickListModels, codedEntry)) {
                return null
            }

            codedEntry.problem = definition.problem

            if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                val qualifiers = if (isProblem) {
                    sectionEvent.problem?.qualifiers ?: sectionEvent.observation?.qualifiers
                } else {
                    sectionEvent.observation?.qualifiers
                }
                // Reads codes[index] again for its qualifiers; this is the same element as code
                // above.
                codedEntry.qualifierIdentifierValues = buildQualifiers(qualifiers, definition.codes?.get(index)?.qualifiers)
            }

            if (isProblem) {

                val problemInfo = NewConsultationPostBody.Pages.Sections.SectionEvent.Problem()
                val problem = sectionEvent.problem
                if (problem != null) {
                    problemInfo.apply {
                        durationDays = problem.durationDays

                        if (problem.problemStatus != ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel) {
                            episodeStatus = ProblemEpisodeEnum.getPostLabelByGetLabel(problem.episodeStatus)
                        }

                        localEpisodeStatus = ProblemEpisodeEnum.getDisplayNameByGetLabel(problem.episodeStatus)
                        problemStatus = problem.problemStatus
                        significance = problem.significance
                        problemGuid = resolveProblemGuid(
                                effectiveTime = encounterEvent.effectiveTime,
                                problemStatus = problemStatus,
                                episodeStatus = problem.episodeStatus,
                                eventGuid = encounterEvent.text9,
                                codeId = problem.codeId,
                                snomedConceptId = code?.snomedConceptId,
                                qualifierIdentifiers = codedEntry.qualifierIdentifierValues
                                        as ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?
                        )
                    }

                    codedEntry.problemInfo = problemInfo
                }
            }

            if (code?.numeric == true) {
                val numericValue = CodedEntry.NumericValue(sectionEvent.observation?.textValue, code.units)
                codedEntry.numericValue = numericValue
            }

            if (UserFeatureFlags.isFeature11Enabled()) {
                code?.snomedConceptId?.let { conceptId ->
                    codedEntry.snomedConceptId = code.snomedConceptId
                }
            }

            encounterEvent.codedEntry = codedEntry
            encounterEvent.consultationSection = definition.consultationSection
            encounterEvent.text1 = definition.helpText

            if (UserFeatureFlags.isFeature17Enabled()) {
                if (definition.hasDefault) {
                    encounterEvent.flag = true
                    encounterEvent.setSectionParent(definition.code,
                            definition.term,
                            definition.sectionParentText)
                }
            } else {
                encounterEvent.setSectionParent(definition.code,
                        definition.term,
                        definition.sectionParentText)
            }

            if (!TextUtils.isEmpty(definition.componentGuid)) {
                encounterEvent.templateComponentGuid = definition.componentGuid
                encounterEvent.templateComponentOccurrence = 1
            }

            encounterEvent.text7 = definition.groupName
            encounterEvent.text11 = sectionEvent.observation?.sectionEventGuid

            return encounterEvent
        }

        /**
         * Turns recorded qualifiers into post-body identifier values. Each value takes its data
         * type from the uncoded qualifier definition whose term equals its identifier, and
         * defaults to "Spinner" when none is found. Returns null, not an empty list, for a null or
         * empty input.
         */
        private fun buildQualifiers(qualifiers: ArrayList<Qualifier>?, uncoded: Qualifiers?)
                : ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? {

            var qualifierIdentifiers: ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? = null

            qualifiers?.forEach { qualifier ->
                val qualifierIdentifier = NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue()
                val definition = uncoded?.uncoded?.firstOrNull {
                    it.term == qualifier.identifier
                }

                qualifierIdentifier.value = qualifier.value
                qualifierIdentifier.identifier = qualifier.identifier
                qualifierIdentifier.dataType = if (definition != null) definition.dataType else "Spinner"

                // The list is created only when the first qualifier is added, which is why empty
                // input yields null.
                if (qualifierIdentifiers == null) {
                    qualifierIdentifiers = arrayListOf()
                }

                qualifierIdentifiers?.add(qualifierIdentifier)
            }

            return qualifierIdentifiers
        }

        /**
         * True only when some existing pick-list event has the same uncodedTerm; a null list or an
         * empty list means no duplicate, and two null terms count as equal.
         */
        private fun containsEvent(pickListModels: ArrayList<PickListModel>?, encounterEvent: EncounterEvent): Boolean {

            if (pickListModels != null) {

                val exists = pickListModels.any {
                    it.encounterEvent?.uncodedTerm == encounterEvent.uncodedTerm
                }

                if (exists) {
                    return true
                }
            }

            return false
        }

        /**
         * Code and term must both match; a model with no event or no coded entry matches only an
         * entry whose code and term are both null.
         */
        private fun containsCodedEntry(pickListModels: ArrayList<PickListModel>?, codedEntry: CodedEntry): Boolean {

            if (pickListModels != null) {
                val exists = pickListModels.any {
                    it.encounterEvent?.codedEntry?.code == codedEntry.code
                            && it.encounterEvent?.codedEntry?.term == codedEntry.term
                }

                if (exists) {
                    return true
                }
            }

            return false
        }

        /**
         * Converts the stored T-separated date-time into the space-separated pattern that
         * resolveProblemGuid later parses; a null input returns null without calling the
         * converter.
         */
        private fun formatDateTime(dateTime: String?): String? {

            if (dateTime != null) {
                return DateFormatUtils.convertDateFormat(dateTime, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
            }

            return null
        }

        /**
         * Compares codes, whereas mapYesNoItem compares terms. The problem's code is used only in
         * a problem section with a recorded problem, and the observation's code otherwise. A
         * missing code id becomes null and therefore matches an item whose code is also null.
         */
        fun matchesAnswer(definition: ComponentDefinition, sectionEvent: SectionEvent): Boolean {
            val isProblem = isProblemSection(definition)

            val code = if (isProblem && sectionEvent.problem != null) {
                sectionEvent.problem?.codeId
            } else {
                sectionEvent.observation?.codeId
            }

            return if (code?.toString() == definition.yesItem?.codeDefinition?.code || code?.toString() == definition.noItem?.codeDefinition?.code) {
                true
            } else {
                false
            }
        }

        /**
         * The term is lowercased with the invariant locale, so "Problem" and "PROBLEM" both count;
         * a null definition, section or term gives false.
         */
        private fun isProblemSection(definition: ComponentDefinition?): Boolean {
            val sectionTerm = definition?.consultationSection?.term?.lowercase()
            return sectionTerm == "problem"
        }
    }
}
