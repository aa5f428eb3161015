package com.beltalia.emismobile.syncmanager.database

import android.text.TextUtils
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.AnnotatedImage
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.ChildObservation
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Diary
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Observation
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Problem
import com.beltalia.emismobile.entities.NewConsultationPostBody.Resources
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.entities.enums.EpisodeStatus
import com.beltalia.emismobile.entities.enums.ProblemSignificance
import com.beltalia.emismobile.entities.enums.ProblemStatus
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.util.TreeMap
import net.sqlcipher.Cursor

// This file shows part 9 of 11 of the CarePlanSyncDao class. The part populates the
// NewConsultationPostBody from a consultation cursor: its filled templates, pages,
// sections, events and resources.
// Members used here, declared in other parts:
//   fun hasPendingRecords(patientId: Int): Boolean
//   fun readPhotoDocumentEvents(cursor: Cursor?): ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>
//   fun isNotEmptyIfRequired(required: Boolean, value: String?): Boolean
//   fun isNonBlank(value: String, required: Boolean): Boolean
//   fun applyEventTemplateJson(templates: List<FilledTemplate>, sections: ArrayList<NewConsultationPostBody.Pages.Sections>, cursor: Cursor)
//   fun buildObservationEvent(value: String?, effectiveTime: String, cursor: Cursor, isEdit: Boolean): NewConsultationPostBody.Pages.Sections.SectionEvent?
//   fun EncounterEvent.getEncounterEventFlag(): Boolean
//   fun findMatchingSectionEvent(sections: ArrayList<NewConsultationPostBody.Pages.Sections>, event: EncounterEvent): NewConsultationPostBody.Pages.Sections.SectionEvent?
//   fun EncounterEvent.isEventReady(): Boolean
//   fun EncounterEvent.isEventComplete(): Boolean
//   fun findSectionByType(sections: List<NewConsultationPostBody.Pages.Sections>, sectionType: String): NewConsultationPostBody.Pages.Sections?
//   fun buildProblemSections(pages: List<NewConsultationPostBody.Pages>, problemSections: ArrayList<NewConsultationPostBody.Pages.Sections>, otherSections: ArrayList<NewConsultationPostBody.Pages.Sections>, localConsultationId: Int, patientId: Int?)
//   fun addDocumentEvents(sections: ArrayList<NewConsultationPostBody.Pages.Sections>, cursor: Cursor)
//   fun rawQuery(sql: String, args: Array<String>?): Cursor?
open class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    companion object

    private fun populatePostBody(cursor: Cursor, postBody: NewConsultationPostBody) {

        val localConsultationId = cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))

        val localTemplateCursor = rawQuery(
            "Select * from FilledTemplate WHERE LocalConsultationId = $localConsultationId",
            null
        )
        // FilledTemplate fields carry other columns: title holds TemplateId, author holds the
        // TemplateToUpload JSON, summary holds TemplateVersion, organisationId holds
        // EditTemplateVersion. The loop below reads them under these names, so a mapping change
        // has to be made in both places.
        val filledTemplates: List<FilledTemplate>? =
            ArrayList<FilledTemplate>().apply {
                if (localTemplateCursor != null && localTemplateCursor.moveToFirst()) {
                    while (!localTemplateCursor.isAfterLast) {
                        this.add(
                            FilledTemplate().apply {
                                sequenceNumber =
                                    localTemplateCursor.getInt(localTemplateCursor.getColumnIndex("FilledTemplateId"))
                                templateType =
                                    localTemplateCursor.getInt(localTemplateCursor.getColumnIndex("LocalConsultationId"))
                                title =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateId"))
                                body =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateName"))
                                author =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateToUpload"))
                                summary =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateVersion"))
                                createdDate =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateResourceType"))
                                val flag = localTemplateCursor.getString(
                                    localTemplateCursor.getColumnIndex("IsEditedConsultation")
                                )
                                // Only the exact text "1" counts as set; null, empty or any other
                                // value gives false.
                                this.isArchived = !TextUtils.isEmpty(flag) && flag == "1"
                                organisationId =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("EditTemplateVersion"))
                            }
                        )
                        localTemplateCursor.moveToNext()
                    }
                }
            }
        // A missing cursor or an empty result leaves an empty list, so the template loop is
        // skipped and resources stays empty.
        localTemplateCursor?.close()

        val templates = filledTemplates
        val resources = ArrayList<Resources>()
        val pages = ArrayList<Pages>()
        val sections = ArrayList<Sections>()
        val defaultSections = ArrayList<Sections>()

        val effectiveTime = cursor.getString(cursor.getColumnIndex("EffectiveTime"))

        // Only the value 1 marks an edit.
        val isEdit = cursor.getInt(cursor.getColumnIndex("IsEditConsultation"))
        val editConsultation = isEdit == 1

        // styleId is changed only on an edit with a non-null, non-zero value; otherwise any value
        // postBody already has is kept.
        if (editConsultation) {
            if (!cursor.isNull(cursor.getColumnIndex("StyleId"))) {
                val styleId = cursor.getInt(cursor.getColumnIndex("StyleId"))
                if (styleId != 0) {
                    postBody.styleId = styleId
                }
            }
        }

        val photoConsentValue = cursor.getString(cursor.getColumnIndex("PhotoConsentValue"))
        // This is null when patientId is null, and the later "== true" checks treat that as false.
        val pendingRecord = postBody.patientId?.let { hasPendingRecords(it) }

        // The parse still runs, so malformed JSON in LinkedDocuments makes fromJson throw even
        // though the result is discarded.
        val notes = cursor.getString(cursor.getColumnIndex("Notes"))
        // The parsed linked documents are not used here.
        GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create().fromJson<ArrayList<Document>>(
            cursor.getString(cursor.getColumnIndex("LinkedDocuments")),
            object : TypeToken<ArrayList<Document>?>() {}.type
        )

        when {

            // On an edit an empty notes value can reach this branch, and it is then sent as a
            // delete below.
            notes != null && isNonBlank(notes, editConsultation) -> {

                val events: ArrayList<Sections.SectionEvent> = ArrayList()
                val observation: Observation? = SectionEvent.Observation().apply {
                    this.associatedText = ArrayList(listOf(notes))
                    this.codeId = 87901000000115L
                    this.effectiveDateTime = effectiveTime

                    // Send cleared quick notes as an explicit deletion.
                    if (editConsultation) {
                        eventGuid =
                            cursor.getString(cursor.getColumnIndex("QuickNotesEventGuid"))
                        if (notes.isEmpty()) {
                            action =
                                AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                        }
                    }
                }
                val sectionEvent: SectionEvent? = SectionEvent().apply {
                    this.observation = observation
                }
                // apply returns its receiver, so this !! never throws.
                events.add(sectionEvent!!)

                // The photo consent observation joins the notes in the same Comment section. This
                // needs phase two and either pending records or an edit that has consent text.
                if (
                    UserFeatureFlags.isPhaseTwoEnabled() &&
                    (pendingRecord == true ||
                            (editConsultation && photoConsentValue?.isNotEmpty() == true))
                ) {

                    if (isNotEmptyIfRequired(editConsultation, photoConsentValue)) {

                        buildObservationEvent(
                            photoConsentValue,
                            effectiveTime,
                            cursor,
                            editConsultation
                        )?.let { event -> events.add(event) }
                    }

                }

                // The Comment section is added first, so template events with a Comment term find
                // it through findSectionByType and join it.
                val defaultSection = Sections().apply {
                    this.events = ArrayList(events)
                    this.sectionType = "Comment"
                }
                defaultSections.add(defaultSection)
            }

            else -> if (UserFeatureFlags.isPhaseTwoEnabled() &&
                (pendingRecord == true ||
                        (editConsultation && photoConsentValue?.isNotEmpty() == true))) {

                if (isNotEmptyIfRequired(editConsultation, photoConsentValue)) {

                    val events: ArrayList<Sections.SectionEvent> = ArrayList()

                    // The Comment section is created only when buildObservationEvent returns an
                    // event; otherwise no default section exists yet.
                    buildObservationEvent(
                        photoConsentValue,
                        effectiveTime,
                        cursor,
                        editConsultation
                    )?.let { event ->
                        events.add(event)

                        Sections().apply {
                            this.events = ArrayList(events)
                            this.sectionType = "Comment"
                        }.let { sectionEvent ->
                            defaultSections.add(sectionEvent)
                        }
                    }
                }
            }
        }

        if (templates?.isNotEmpty() == true) {

            if (editConsultation) {
                // This runs before the loop so that events it adds to defaultSections are seen by
                // the findMatchingSectionEvent checks below.
                applyEventTemplateJson(templates, defaultSections, cursor)
            }

            // Both keep their value from one encounter event to the next.
            var codedEntryChild: ChildObservation? = null
            var sectionEvent: SectionEvent? = null

            for (template in templates) {

                // On an edit the version comes from EditTemplateVersion when that is non-empty,
                // otherwise from TemplateVersion. Example: "3" and "2" give 3 on an edit and 2
                // otherwise. Non-numeric text makes toInt throw.
                val resource: Resources? = Resources().apply {
                    this.resourceGuid = template.title
                    this.resourceType = "ClinicalTemplate"
                    if (editConsultation) {
                        val organisationId = template.organisationId
                        if (organisationId?.isNotEmpty() == true) {
                            version = organisationId.toInt()
                        } else {
                            version = template.summary?.toInt()
                        }
                    } else {
                        version = template.summary?.toInt()
                    }
                }
                resources.add(resource!!)

                val eventKeyArrayList: ArrayList<EncounterEvent?>? = ArrayList()

                // Flattens every ComponentEvent's encounterEvents in list order and then map key
                // order, since TreeMap iterates keys sorted. Null maps, values and lists are
                // skipped, and a null parse result leaves the list empty.
                JsonUtils.fromJson<List<TreeMap<String, ComponentEvent>?>>(
                    template.author,
                    object : TypeToken<ArrayList<TreeMap<String, ComponentEvent>?>?>() {}.type
                )?.forEach {
                    it?.values?.forEach {
                        it?.encounterEvents?.let { encounterEvents ->
                            eventKeyArrayList?.addAll(encounterEvents)
                        }
                    }
                }

                // This is string order with nulls first, so "10" sorts before "9".
                val sortedEventKeyArrayList = if (editConsultation)
                    eventKeyArrayList?.sortedBy { it?.text3 } else eventKeyArrayList

                for (eventKey in sortedEventKeyArrayList!!) {

                    if (eventKey == null || eventKey.consultationSection?.term == null) {
                        continue
                    }

                    val tempSection: ArrayList<SectionEvent> = ArrayList()

                    val term = eventKey.consultationSection?.term

                    val eventKeyAssociatedText = ArrayList(listOf(eventKey.associatedText))
                    // Precedence is blood pressure, then coded entry, then diary code. Non-numeric
                    // codes make toLong throw.
                    val codeId = when {
                        eventKey.bloodPressure != null -> "254063019".toLong()
                        eventKey.codedEntry?.code != null -> eventKey.codedEntry?.code?.toLong()
                        eventKey.diaryEntry?.code != null -> eventKey.diaryEntry?.code?.toLong()
                        else -> null
                    }

                    val childObservations: ArrayList<ChildObservation> = ArrayList()
                    val bloodPressure = eventKey.bloodPressure
                    // Blood pressure becomes two child observations, systolic then diastolic, both
                    // in mmHg. ChildObservation.numericValue uses toInt, so "120" gives 120 and
                    // "120.5" throws, while Observation uses BigDecimal. An empty value keeps its
                    // text and leaves the number null.
                    if (bloodPressure != null) {

                        val codedEntry = ChildObservation()
                        codedEntry.codeId = bloodPressure.systolicCode
                        codedEntry.numericUnits = "mmHg"
                        if (bloodPressure.systolicValue != null) {
                            codedEntry.numericValue =
                                if (bloodPressure.systolicValue?.isNotEmpty() == true)
                                    bloodPressure.systolicValue?.toInt() else null
                            codedEntry.textValue = bloodPressure.systolicValue
                        }

                        val systolicObservation = Observation().apply {
                            this.codeId = bloodPressure.systolicCode
                            this.abnormalValue = eventKey.getEncounterEventFlag()
                            this.textValue = bloodPressure.systolicValue
                            this.numericValue =
                                if (bloodPressure.systolicValue?.isNotEmpty() == true)
                                    bloodPressure.systolicValue?.let { BigDecimal(it) } else null
                            this.numericUnits = "mmHg"
                            if (eventKey.associatedText != null) {
                                this.associatedText = mutableListOf(eventKey.associatedText)
                            }
                            // The systolic observation takes secondaryText as its guid and the
                            // diastolic one takes tertiaryText.
                            this.eventGuid = bloodPressure.secondaryText

                            this.effectiveDateTime =
                                eventKey.effectiveTime ?: effectiveTime
                        }
                        codedEntry.observation = systolicObservation

                        childObservations.add(codedEntry)

                        // This assigns the outer variable, so the value survives into later
                        // events.
                        codedEntryChild = ChildObservation()
                        codedEntryChild.codeId = bloodPressure.diastolicCode
                        codedEntryChild.numericUnits = "mmHg"

                        if (bloodPressure.diastolicValue != null) {
                            codedEntryChild.numericValue =
                                if (bloodPressure.diastolicValue?.isNotEmpty() == true)
                                    bloodPressure.diastolicValue?.toInt() else null
                            codedEntryChild.textValue = bloodPressure.diastolicValue
                            codedEntryChild.eventGuid = bloodPressure.secondaryText
                        }

                        val diastolicObservation = Observation().apply {
                            this.codeId = bloodPressure.diastolicCode
                            this.abnormalValue = eventKey.getEncounterEventFlag()
                            this.textValue = bloodPressure.diastolicValue
                            this.numericValue =
                                if (bloodPressure.diastolicValue?.isNotEmpty() == true)
                                    bloodPressure.diastolicValue?.let { BigDecimal(it) } else null
                            this.numericUnits = "mmHg"
                            // Unlike the systolic observation, this list is always set and holds a
                            // single null when there is no associated text.
                            this.associatedText = mutableListOf(eventKey.associatedText)
                            this.eventGuid = bloodPressure.tertiaryText
                            this.effectiveDateTime =
                                eventKey.effectiveTime ?: effectiveTime
                        }
                        codedEntryChild.observation = diastolicObservation
                        childObservations.add(codedEntryChild)
                    }

                    when (ConsultationSectionTypeEnum.fromText(term)) {
                        ConsultationSectionTypeEnum.ALLERGY,
                        ConsultationSectionTypeEnum.COMMENT,
                        ConsultationSectionTypeEnum.HISTORY,
                        ConsultationSectionTypeEnum.EXAMINATION,
                        ConsultationSectionTypeEnum.SOCIAL,
                        ConsultationSectionTypeEnum.FAMILYHISTORY,
                        ConsultationSectionTypeEnum.ADDITIONAL,
                        ConsultationSectionTypeEnum.PROCEDURE,
                        ConsultationSectionTypeEnum.TESTREQUEST,
                        ConsultationSectionTypeEnum.RESULT,
                        ConsultationSectionTypeEnum.ASSESSMENT -> {
                            sectionEvent = SectionEvent()
                            if (eventKey.annotationComponent != null) {

                                val annotation = SectionEvent.Annotation().apply {
                                    annotatedImage = AnnotatedImage().apply {
                                        annotations = eventKey.annotationComponent?.annotations
                                        imageGuid = eventKey.annotationComponent?.name
                                        // shapeCollectionJson is cleared on every annotation so it
                                        // is not part of the upload.
                                        annotations?.forEach {
                                            it.shapeCollectionJson = null
                                        }
                                    }
                                    componentIdentifier = eventKey.templateComponentGuid
                                    effectiveDateTime = eventKey.effectiveTime
                                    this.codeId = eventKey.annotationComponent?.code?.toLong()
                                    if (eventKey.associatedText != null) {
                                        associatedText = ArrayList(listOf(eventKey.associatedText))
                                    }
                                    eventGuid = eventKey.text9
                                    action = eventKey.text10
                                }

                                // With feature 23 on and the event ready and complete, the
                                // annotation becomes a child of an observation, reusing a matching
                                // event from defaultSections when there is one. Otherwise it is
                                // attached to a fresh event directly.
                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    eventKey.isEventReady() && eventKey.isEventComplete()
                                ) {

                                    val observation = Observation()

                                    //if the event exists, add an observation to it
                                    val matchingEvent = findMatchingSectionEvent(defaultSections, eventKey)
                                    if (matchingEvent != null) {
                                        sectionEvent = matchingEvent
                                    }

                                    observation.effectiveDateTime = effectiveTime

                                    codedEntryChild = ChildObservation()

                                    // An empty text5 or "0" means free text, which is taken from
                                    // text6. Any other value is parsed as a code and must be
                                    // numeric.
                                    if (eventKey.text5.isNullOrEmpty() || eventKey.text5 == "0") {
                                        observation.associatedText = mutableListOf(eventKey.text6)
                                    } else {
                                        //this string value contains the code of the selected option
                                        observation.codeId = eventKey.text5!!.toLong()
                                    }

                                    if (eventKey.flag2) {
                                        observation.abnormalValue = false
                                        observation.textValue = ""
                                        observation.numericUnits = ""
                                    }

                                    codedEntryChild.textValue =
                                        eventKey.codedEntry?.numericValue?.value
                                    codedEntryChild.numericValue =
                                        eventKey.codedEntry?.numericValue?.value?.toInt()
                                    codedEntryChild.numericUnits =
                                        eventKey.codedEntry?.numericValue?.units
                                    codedEntryChild.annotation = annotation
                                    childObservations.add(codedEntryChild)
                                    // When the reused event has no child list, this new
                                    // observation replaces its observation. Otherwise only the
                                    // children are appended, and the code or text put on this
                                    // observation is dropped.
                                    if (sectionEvent.observation?.childObservations == null) {
                                        observation.childObservations = childObservations
                                        sectionEvent.observation = observation
                                    } else {
                                        sectionEvent.observation?.childObservations?.addAll(
                                            childObservations
                                        )
                                    }

                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    //only add sectionEvent to list if it doesn't exist
                                    if (findMatchingSectionEvent(defaultSections, eventKey) == null) {
                                        tempSection.add(sectionEvent)
                                    }

                                    // text11 fills the observation guid only when none is set yet,
                                    // so a guid from a reused event is kept.
                                    if (
                                        eventKey.text11?.isNotEmpty() == true &&
                                        sectionEvent.observation?.eventGuid.isNullOrEmpty()
                                    ) {
                                        sectionEvent.observation?.eventGuid =
                                            eventKey.text11
                                    }

                                    // Counts the children still live, meaning they have an
                                    // observation or annotation whose action is not the delete
                                    // action. Example: two children, both marked delete, gives an
                                    // empty list and the parent is sent as deleted; one live child
                                    // clears the parent action. With no child list, children is
                                    // null and the action is cleared.
                                    val children = sectionEvent.observation?.let { observeData ->
                                        observeData.childObservations?.filter {
                                            it.observation != null && it.observation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                                    || it.annotation != null && it.annotation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                        }
                                    }
                                    if (children?.isEmpty() == true) {
                                        sectionEvent.observation?.action =
                                            AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                                    } else {
                                        sectionEvent.observation?.action = null
                                    }
                                } else {
                                    sectionEvent.annotation = annotation
                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    tempSection.add(sectionEvent)
                                }
                            } else {
                                val observation = Observation()

                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    eventKey.isEventReady() && eventKey.isEventComplete()
                                ) {

                                    //if the event exists, add an observation to it
                                    val matchingEvent = findMatchingSectionEvent(defaultSections, eventKey)
                                    if (matchingEvent != null) {
                                        sectionEvent = matchingEvent
                                    }

                                    observation.effectiveDateTime = effectiveTime

                                    codedEntryChild = ChildObservation()
                                    val codedEntryAsso = Observation()

                                    if (eventKey.text5.isNullOrEmpty() || eventKey.text5 == "0") {
                                        observation.associatedText = mutableListOf(eventKey.text6)
                                    } else {
                                        observation.codeId = eventKey.text5!!.toLong()
                                    }

                                    if (eventKey.flag2) {
                                        observation.abnormalValue = false
                                        observation.textValue = ""
                                        observation.numericUnits = ""
                                    }

                                    codedEntryAsso.codeId = codeId
                                    codedEntryAsso.abnormalValue = eventKey.getEncounterEventFlag()
                                    codedEntryAsso.textValue =
                                        eventKey.codedEntry?.numericValue?.value
                                    // BigDecimal throws on non-numeric text; empty text leaves
                                    // numericValue null.
                                    if (codedEntryAsso.textValue?.isNotEmpty() == true) {
                                        codedEntryAsso.numericValue =
                                            BigDecimal(codedEntryAsso.textValue)
                                    }

                                    codedEntryAsso.numericUnits =
                                        eventKey.codedEntry?.numericValue?.units ?: ""

                                    codedEntryAsso.associatedText = mutableListOf(eventKey.associatedText)

                                    // term is sent only when there is no code or the code is zero.
                                    // toInt keeps the low 32 bits, so only those are compared.
                                    if (codeId == null || codeId.toInt() == 0)
                                        codedEntryAsso.term = eventKey.term

                                    codedEntryAsso.setComponentIdentifier(eventKey.templateComponentGuid)
                                    codedEntryAsso.setEffectiveDateTime(
                                        eventKey.effectiveTime ?: effectiveTime
                                    )

                                    codedEntryAsso.abnormalValue = eventKey.getEncounterEventFlag()

                                    codedEntryChild.observation = codedEntryAsso

                                    childObservations.add(codedEntryChild)

                                    // codedEntryAsso is already in childObservations, so setting
                                    // fields on it afterwards still reaches the post body.
                                    eventKey.codedEntry?.let {
                                        codedEntryAsso.qualifiers = it.qualifierIdentifierValues
                                    }

                                    if (sectionEvent.observation?.childObservations == null) {
                                        observation.childObservations = childObservations
                                        sectionEvent.observation = observation
                                    } else {
                                        sectionEvent.observation?.childObservations?.addAll(
                                            childObservations
                                        )
                                    }

                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    //only add sectionEvent to list if it doesn't exist
                                    if (findMatchingSectionEvent(defaultSections, eventKey) == null) {
                                        tempSection.add(sectionEvent)
                                    }
                                    codedEntryAsso.eventGuid = eventKey.text9
                                    codedEntryAsso.action = eventKey.text10

                                    if (
                                        eventKey.text11?.isNotEmpty() == true &&
                                        sectionEvent.observation?.eventGuid.isNullOrEmpty()
                                    ) {
                                        sectionEvent.observation?.eventGuid =
                                            eventKey.text11
                                    }

                                    // The parent event is marked deleted when none of its children remain.
                                    val children = sectionEvent.observation?.let { observeData ->
                                        observeData.childObservations?.filter {
                                            it.observation != null && it.observation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                                    || it.annotation != null && it.annotation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                        }
                                    }
                                    if (children?.isEmpty() == true) {
                                        sectionEvent.observation?.action =
                                            AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                                    } else {
                                        sectionEvent.observation?.action = null
                                    }
                                } else {

                                    observation.codeId = codeId
                                    observation.associatedText = eventKeyAssociatedText
                                    if (eventKey.codedEntry?.numericValue?.value != null) {
                                        observation.textValue =
                                            eventKey.codedEntry?.numericValue?.value
                                        if (eventKey.codedEntry?.numericValue?.value?.isNotEmpty() == true) {
                                            observation.numericValue =
                                                eventKey.codedEntry?.numericValue?.value?.let { BigDecimal(it) }
                                        }
                                        observation.numericUnits =
                                            eventKey.codedEntry?.numericValue?.units ?: ""
                                    }

                                    if (codeId == null || codeId.toInt() == 0)
                                        observation.term = eventKey.term

                                    observation.componentIdentifier = eventKey.templateComponentGuid
                                    observation.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime

                                    observation.abnormalValue = eventKey.getEncounterEventFlag()

                                    eventKey.codedEntry?.let {
                                        observation.qualifiers = it.qualifierIdentifierValues
                                    }

                                    // codedEntryChild is only non-null once this or any earlier
                                    // event has set it, so after one blood pressure or feature
                                    // path event every later plain observation gets
                                    // childObservations attached, possibly as an empty list.
                                    if (codedEntryChild != null) {
                                        observation.childObservations = childObservations
                                    }
                                    sectionEvent.observation = observation
                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    // eventGuid and action are set after the add; it is the same
                                    // object, so they are still sent.
                                    tempSection.add(sectionEvent)

                                    observation.eventGuid = eventKey.text9
                                    observation.action = eventKey.text10
                                }
                            }
                        }

                        ConsultationSectionTypeEnum.PROBLEM -> {

                            val problem = Problem()
                            with(problem) {

                                // The problemInfo path is used only with feature 23 on and flag1
                                // explicitly false; a null flag1 falls to the defaults. A null
                                // problemInfo leaves the problem empty apart from qualifiers,
                                // eventGuid and action.
                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    eventKey.codedEntry?.flag1 == false
                                ) {
                                    eventKey.codedEntry?.problemInfo?.let { problemInfo ->
                                        this.episodeStatus = problemInfo.episodeStatus
                                        this.associatedText = eventKeyAssociatedText
                                        this.componentIdentifier = eventKey.templateComponentGuid
                                        this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime
                                        this.codeId = codeId
                                        this.problemStatus = problemInfo.problemStatus
                                        this.significance = problemInfo.significance
                                        this.durationDays = problemInfo.durationDays
                                        this.onsetEndDateTime = problemInfo.onsetEndDateTime
                                        this.problemGuid = problemInfo.problemGuid
                                        this.onsetStartDateTime = problemInfo.onsetStartDateTime
                                    }
                                } else {
                                    // New problems default to a new episode, active and minor.
                                    this.episodeStatus = EpisodeStatus.NEWEPISODE.status
                                    this.associatedText = eventKeyAssociatedText
                                    this.componentIdentifier = eventKey.templateComponentGuid
                                    this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime
                                    this.codeId = codeId
                                    this.problemStatus = ProblemStatus.ACTIVE.status
                                    this.significance = ProblemSignificance.MINORPROBLEM.significance

                                    eventKey.codedEntry?.let {
                                        this.qualifiers = it.qualifierIdentifierValues
                                    }
                                }

                                // This applies on both paths, so qualifiers always come from
                                // codedEntry when it is present.
                                eventKey.codedEntry?.let {
                                    this.qualifiers = it.qualifierIdentifierValues
                                }

                                this.eventGuid = eventKey.text9
                                this.action = eventKey.text10

                            }

                            sectionEvent = SectionEvent()
                            sectionEvent.problem = problem

                            val problemEventsOfEachRow = ArrayList<SectionEvent>()
                            problemEventsOfEachRow.add(sectionEvent)
                            // Each problem event gets its own section in sections, not in
                            // defaultSections. The type is the term with whitespace removed, e.g.
                            // "Family History" becomes "FamilyHistory".
                            val problemSection = Sections().apply {
                                this.events = problemEventsOfEachRow
                                this.sectionType =
                                    term?.replace("\\s".toRegex(), "")
                            }

                            sections.add(problemSection)
                        }

                        ConsultationSectionTypeEnum.FOLLOWUP -> {
                            val diary = Diary()
                            with(diary) {

                                this.associatedText = ArrayList(eventKeyAssociatedText)
                                this.codeId = codeId
                                this.componentIdentifier = eventKey.templateComponentGuid
                                this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime

                                eventKey.codedEntry?.let {
                                    this.qualifiers = it.qualifierIdentifierValues
                                }

                                this.eventGuid = eventKey.text9
                                this.action = eventKey.text10

                            }

                            sectionEvent = SectionEvent()
                            sectionEvent.followUp = diary
                            tempSection.add(sectionEvent)
                        }

                        else -> {
                        }
                    }
                    // Uses the same whitespace-free form as the section types built here, so a
                    // term matches its earlier section.
                    val section = term?.let {
                        findSectionByType(defaultSections, it.replace("\\s".toRegex(), ""))
                    }

                    if (section != null) {
                        // When eventKey.flag is set, an event already matched in defaultSections
                        // is not added twice. Otherwise the event is always appended.
                        if (eventKey.flag) {
                            //don't add to the list if it already exists
                            if (findMatchingSectionEvent(defaultSections, eventKey) == null &&
                                sectionEvent != null
                            ) {
                                section.events?.add(sectionEvent)
                            }
                        } else {
                            sectionEvent?.let {
                                section.events?.add(it)
                            }
                        }
                    } else {
                        val sectionObject = Sections().apply {
                            this.events = ArrayList(tempSection)
                            this.sectionType =
                                term?.replace("\\s".toRegex(), "")
                        }
                        // Problem sections are kept out of defaultSections because their events
                        // are already in sections; for a problem, tempSection is empty anyway.
                        if (sectionObject.sectionType != ConsultationSectionTypeEnum.PROBLEM.value)
                            defaultSections.add(sectionObject)
                    }
                }
            }
        }

        // pages is empty until this call fills it from the problem sections and the other
        // sections.
        buildProblemSections(pages,
            sections,
            defaultSections, localConsultationId, postBody.patientId
        )

        // The photo document section is added only with phase two on, at least one page, a
        // non-null consent value and pending records. hasPendingRecords is queried again here.
        if (UserFeatureFlags.isPhaseTwoEnabled() &&
            pages.isNotEmpty() && (photoConsentValue != null)) {
            if (postBody.patientId?.let { hasPendingRecords(it) } == true) {
                // The section is added even without a session user; it then has no type and no
                // events.
                pages[0].sections?.add(Sections().apply {
                    val user = UserSessionCache.user
                    if (user != null) {
                        this.sectionType = ConsultationSectionTypeEnum.DOCUMENT.value
                        // This local cursor shadows the consultation cursor for the rest of the
                        // block. The consultation guid is bound as an argument, while patientId
                        // and userInRoleId are inlined as numbers.
                        val cursor = rawQuery(
                            "SELECT FileName, DocumentGuid, PreSignedDateTime, SizeInBytes FROM ConsultationPhoto WHERE ConsultationGuid=? AND PatientId=${postBody.patientId} AND UserRoleId=${user.userInRoleId}",
                            arrayOf(postBody.consultationGuid.toString())
                        )

                        this.events = readPhotoDocumentEvents(cursor)
                        cursor?.close()
                    }
                })
            }
        }

        if (editConsultation) {
            // A null guid leaves any existing editConsultationGuid in place.
            val value = cursor.getString(cursor.getColumnIndex("ConsultationGuid"))
            if (value != null) postBody.editConsultationGuid = value

            // pages[0] assumes buildProblemSections added at least one page; an empty list throws
            // here.
            pages[0].sections?.let {
                addDocumentEvents(it, cursor)
            }

            postBody.latestPatientAuditEntryId =
                cursor.getLong(cursor.getColumnIndex("LatestPatientAuditEntryId"))
        }

        postBody.pages = pages
        // Resources are built regardless, but they are sent only for patient version 2 or later;
        // older versions get null.
        if (AppUtils.getPatientVersion() >= 2) {
            postBody.resources = resources
        } else {
            postBody.resources = null
        }
    }

}
