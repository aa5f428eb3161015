/*
 * Keeps the consultation screen's values in a SavedStateHandle and turns recorded consultation
 * events into the answers of a template's components, returned as JSON. serializePages chooses the
 * consultation pages: those of newEditConsultation if set, otherwise the stored pages for a
 * category. getComponentEvents then walks every section and component of each template page and
 * offers each section event to each component. If the session user's dynamicTemplateEnabled flag
 * is true, an event is matched by componentGuid; otherwise it goes through a cascade of code, term
 * and component-type tests, and an EventMappers call builds the ComponentEvent. Results go into
 * one TreeMap per page, keyed by the shared componentIndex counter, while pickListsByCode gathers
 * multi-select picks; both are reset per page, and mapped events are flagged so that later
 * components skip them.
 */
package com.beltalia.emismobile.carerecord.consultation.viewmodel

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.componentmapping.ConsultationComponentMapper
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.Document
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.PickListModel
import com.beltalia.emismobile.entities.consultation.SectionEvent
import com.beltalia.emismobile.entities.enums.BloodPressureCodesEnum
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.ComponentType
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.PageDefinition
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TreeMap

/**
 * Every value except cameraPackageName and the mapping scratch fields lives in the
 * SavedStateHandle under a key equal to the property name, so it is restored along with the
 * handle.
 */
class ConsultationViewModel(@JvmField val state: SavedStateHandle) : ViewModel() {

    private val filledTemplates = MutableLiveData<ArrayList<FilledTemplate>>()

    /**
     * Nullable; when it is null, getConsultationPages passes a null JSON string on to JsonUtils
     * instead of failing here.
     */
    private var careRecordStore: CareRecordStore? = GsonProvider.create()

    /**
     * Like the properties below, this reads and writes the handle on every access; no copy is
     * cached in the ViewModel.
     */
    var currentAction: String?
        get() = state["currentAction"]
        set(value) {
            state["currentAction"] = value
        }

    /**
     * Values put into the handle must be types SavedStateHandle can save, which is why the lists
     * are declared as ArrayList.
     */
    var accompanyingHCP: ArrayList<AccompanyingHCP>?
        get() = state["accompanyingHCP"]
        set(value) {
            state["accompanyingHCP"] = value
        }

    /**
     * Null until something sets it, because the handle returns null for a key that was never
     * written.
     */
    var photoCount: Int?
        get() = state["photoCount"]
        set(value) {
            state["photoCount"] = value
        }

    var photoConsentValue: String?
        get() = state["photoConsentValue"]
        set(value) {
            state["photoConsentValue"] = value
        }

    /**
     * A plain field outside the saved state, so it is lost when the ViewModel is recreated;
     * PROBE_CAMERA_PACKAGE fills it.
     */
    var cameraPackageName: String? = null

    var localConsultationPhotoList: ArrayList<LocalConsultationPhoto>?
        get() = state["localConsultationPhotoList"]
        set(value) {
            state["localConsultationPhotoList"] = value
        }

    var localEditConsultationPhotoList: ArrayList<Document>?
        get() = state["localEditConsultationPhotoList"]
        set(value) {
            state["localEditConsultationPhotoList"] = value
        }

    /**
     * Write-only from this class: the key is set here, and no getter is declared beside it.
     */
    fun setCurrentDocumentGuid(value: String?) {
        state["currentDocumentGuid"] = value
    }

    /**
     * Read-only here. When present, serializePages maps its consultationPages and ignores the
     * stored pages for the category.
     */
    val newEditConsultation: NewEditConsultation?
        get() = state["newEditConsultation"]

    var filledTemplate: FilledTemplate?
        get() = state["filledTemplate"]
        set(value) {
            state["filledTemplate"] = value
        }

    var templateDetail: TemplateDetail?
        get() = state["templateDetail"]
        set(value) {
            state["templateDetail"] = value
        }

    /**
     * Nullable because the key stays empty until setFromNewEditConsultation is called, even though
     * the setter only accepts a non-null Boolean.
     */
    val fromNewEditConsultation: Boolean?
        get() = state["fromNewEditConsultation"]

    fun setFromNewEditConsultation(value: Boolean) {
        state["fromNewEditConsultation"] = value
    }

    /**
     * Holds the multi-select picks made so far, keyed by componentGuid, each entry pairing an
     * EncounterEvent with its option index. getComponentEvents sets it to null at the start of
     * each page, the record helpers create it lazily as a LinkedHashMap, and entries are only put
     * under non-null guids.
     */
    private var pickListsByCode: MutableMap<String?, ArrayList<PickListModel>>? = null

    /**
     * Serialize encounter events into component selections for a filled template.
     */
    fun serializePages(template: TemplateDetail?, categoryId: Int?, hasEncounterEvents: Boolean): String {
        // Holds one map per template page, in page order. TreeMap keeps each page's entries sorted
        // by component index in the JSON.
        val componentEvents = ArrayList<TreeMap<Int, ComponentEvent>>()
        // The cast requires the pages list to be an ArrayList or null; any other non-null List
        // type makes it throw ClassCastException.
        val pages = template?.templateDefinition?.pages as ArrayList<PageDefinition>?
        val consultationPages = newEditConsultation?.consultationPages
            ?: getConsultationPages(categoryId)?.map { page -> page?.let { it.copy() } }
        // If neither source yields pages, nothing is mapped, but each template page still adds an
        // empty map. For example, two pages give "[{},{}]".
        getComponentEvents(pages, consultationPages, componentEvents, template?.id, hasEncounterEvents)
        // Gson writes the Int keys of each TreeMap as JSON object names, so a page whose
        // components 1 and 4 were filled comes out as {"1":{…},"4":{…}}.
        return GsonBuilder().create().toJson(componentEvents, componentEvents.javaClass) ?: ""
    }

    /** Loads the stored consultation pages for the given id, if any. */
    private fun getConsultationPages(categoryId: Int?): ArrayList<ConsultationPages?>? {
        // Without a category there is nothing to look up, so the caller falls back to no
        // consultation pages.
        if (categoryId == null) {
            return null
        }
        // Stays null when the store is missing or holds no row for this category.
        val data = careRecordStore?.getConsultationPages(categoryId)
        // An anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal would lose when deserialising.
        val listType = object : TypeToken<ArrayList<ConsultationPages?>>() {}
        return JsonUtils.fromJson(data?.consultationPagesJson, listType.type)
    }

    /**
     * This is the slot that every mapping helper reads and writes in the current page's map. It is
     * only advanced by getComponentEvents, so the helpers must be called from inside its loop.
     */
    private var componentIndex = -1

    /**
     * Walks template components against mapped encounter events, recording the component index to
     * write into for each.
     */
    private fun getComponentEvents(pages: ArrayList<PageDefinition>?, consultationPages: List<ConsultationPages?>?, componentEvents: ArrayList<TreeMap<Int, ComponentEvent>>, templateId: String?, hasEncounterEvents: Boolean) {
        // Read once per run, so every component in this call uses the same path.
        val user = UserSessionCache.getUser()
        val multiEnabled = user?.orgConfig?.dynamicTemplateEnabled

        // Clears this shared mapper property before any page is mapped, so nothing carries over
        // from a previous run.
        ConsultationComponentMapper.problems = null

        // With null pages, componentEvents stays empty and serializePages returns "[]".
        if (pages != null) {
            for (definition in pages) {
                // Numbering restarts for every page. Sections and components share one counter:
                // section A takes 0, its components take 1 and 2, and section B takes 3 with its
                // component at 4. Section indices are therefore never used as keys.
                componentIndex = -1
                // Picks are collected per page, so options chosen on a previous page cannot leak
                // into this page's selections.
                pickListsByCode = null
                val components = TreeMap<Int, ComponentEvent>()

                // The section also gets its own increment, before its components are numbered.
                definition.sections?.forEach { section ->
                    componentIndex++
                    section.components?.forEach { component ->
                        component.hasDefault = section.areComponentsCreatedAsChildren
                        // Copies section-level values onto the component definition, which changes
                        // the template object passed in by the caller.
                        component.helpText = section.identifier
                        component.groupName = section.sectionParentText
                        // From this point, componentIndex is the key for this component, used by
                        // every helper called inside the loops below.
                        componentIndex++

                        consultationPages?.forEach { page ->
                            if (page != null) {
                                // Every event of every section on every consultation page is
                                // offered to this component. This costs components × events
                                // checks, and the order of pages and events decides which event
                                // wins a slot.
                                page.sections?.forEach { pageSection ->
                                    pageSection.events?.forEach { sectionEvent ->
                                        if (hasEncounterEvents && components[componentIndex] != null) {
                                            // This labelled return leaves only the innermost
                                            // events lambda, so it acts like continue. Once the
                                            // slot is filled, later events are skipped when the
                                            // caller says encounter events exist.
                                            return@forEach
                                        }
                                        // A mapped event is skipped unless it was mapped under a
                                        // different, non-null template and this component is
                                        // multi-select. For example, an event flagged for template
                                        // "T1" is offered again while mapping "T2", but only to
                                        // multi-select components.
                                        if (sectionEvent.isEventMapped && (sectionEvent.templateId == null || sectionEvent.templateId == templateId || !component.multiSelect)) {
                                            return@forEach
                                        }

                                        // Blood-pressure codes and events without children are
                                        // mapped as one event. Otherwise each child observation is
                                        // mapped on its own and the parent itself is not offered.
                                        if (BloodPressureCodesEnum.containsValue(sectionEvent.observation?.codeId) || sectionEvent.observation?.childObservations.isNullOrEmpty()) {
                                            getComponentEventByComponent(sectionEvent, components, component, multiEnabled, pageSection.sectionType, templateId)
                                        } else {
                                            sectionEvent.observation?.childObservations?.forEach { child ->
                                                if (child.annotation != null) {
                                                    // Each child is stamped with its parent's eventGuid,
                                                    // on its annotation if it has one, otherwise on its
                                                    // observation.
                                                    child.annotation?.sectionEventGuid = sectionEvent.observation?.eventGuid
                                                } else {
                                                    child.observation?.sectionEventGuid = sectionEvent.observation?.eventGuid
                                                }

                                                // The mapped flag is the child's own, but the
                                                // template test uses the parent's templateId.
                                                if (child.isEventMapped && (sectionEvent.templateId == null || sectionEvent.templateId == templateId || !component.multiSelect)
                                                ) {
                                                    // This returns from the childObservations lambda
                                                    // only, moving on to the next child.
                                                    return@forEach
                                                }
                                                getComponentEventByComponent(child, components, component, multiEnabled, pageSection.sectionType, templateId)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Added even when empty, so the JSON always has exactly one map per template page.
                componentEvents.add(components)
            }
        }
    }

    /** Dispatches a component to either the flat or dynamic-template mapping path. */
    private fun getComponentEventByComponent(sectionEvent: SectionEvent, components: TreeMap<Int, ComponentEvent>, component: ComponentDefinition, multiEnabled: Boolean?, section: String?, templateId: String?) {
        // A null flag, for example when there is no session user, takes the matching path just as
        // false does.
        if (multiEnabled == true) {
            getComponentEventByComponentWithMultiSelectEnabled(sectionEvent, components, component, section, templateId)
        } else {
            processEventsWithMultiSelectDisabled(sectionEvent, components, component, section, templateId)
        }
    }

    private fun getComponentEventByComponentWithMultiSelectEnabled(sectionEvent: SectionEvent, components: TreeMap<Int, ComponentEvent>, component: ComponentDefinition, section: String?, templateId: String?) {
        // This path is taken when any one of the four parts names this component. If componentGuid
        // is null, an event missing one of those parts also passes, because null equals null.
        if (sectionEvent.observation?.componentIdentifier == component.componentGuid || sectionEvent.followUp?.componentIdentifier == component.componentGuid || sectionEvent.problem?.componentIdentifier == component.componentGuid || sectionEvent.annotation?.componentIdentifier == component.componentGuid) {
            getComponentEventByComponentWithComponentIdentifier(sectionEvent, components, component, section, templateId)
        } else if (sectionEvent.observation?.componentIdentifier == null && sectionEvent.followUp?.componentIdentifier == null && sectionEvent.problem?.componentIdentifier == null && sectionEvent.annotation?.componentIdentifier == null) {
            processEventsWithMultiSelectDisabled(sectionEvent, components, component, section, templateId)
        }
    }

    /** Maps an event to the component by matching its codes or terms against the component. */
    private fun processEventsWithMultiSelectDisabled(sectionEvent: SectionEvent, components: TreeMap<Int, ComponentEvent>, component: ComponentDefinition, section: String?, templateId: String?) {
        // Only becomes true when this call stores something in the slot. It decides whether the
        // event is flagged at the end.
        var eventMapped = false
        // A single instance is handed to every builder in the cascade, and to the multi-select
        // branch, within this call.
        val filledComponentEvent = ComponentEvent()

        // Coded events go through the code-based cascade; events with no code on any of the four
        // parts are matched by text and label in the else branch.
        if (sectionEvent.observation?.codeId != null || sectionEvent.followUp?.codeId != null || sectionEvent.problem?.codeId != null || sectionEvent.annotation?.codeId != null) {
            // The cascade order is annotation, blood pressure, single code, diary, yes/no,
            // multi-select code pick, then single code pick. The first builder to return an event
            // while the slot is still empty wins. If the slot is already taken, nothing is stored
            // and the event stays unflagged for later components.
            var event = buildAnnotationEvent(sectionEvent, filledComponentEvent, component, section)

            if (event != null && components[componentIndex] == null) {
                eventMapped = true
                components[componentIndex] = event
            }

            if (!eventMapped) {
                event = buildBloodPressureEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }

            if (!eventMapped) {
                event = buildSingleCodeEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }

            if (!eventMapped) {
                event = buildDiaryEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }

            if (!eventMapped) {
                event = buildYesNoEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }

            if (!eventMapped) {
                // Called for its side effect even when the component is not a multi-select code
                // pick list; in that case it records nothing and returns false.
                val mapCodePickList = recordCodePickSelection(sectionEvent, component, section)
                // Unlike the single-value builders, this branch overwrites the slot without
                // checking it, because it rebuilds the whole selection list on each pick. For
                // example, with codes [A,B,C], events B and then C give selectedIndices [1] and
                // then [1,2].
                if (component.multiSelect && pickListsByCode?.get(component.componentGuid) != null && mapCodePickList) {
                    filledComponentEvent.multiSelect = true
                    filledComponentEvent.answered = true
                    val indices = ArrayList<Int>()
                    val events = ArrayList<EncounterEvent>()
                    // The LinkedHashMap and the ArrayList keep insertion order, so selectedIndices
                    // and encounterEvents stay aligned position by position.
                    pickListsByCode?.get(component.componentGuid)?.forEach { entry ->
                        indices.add(entry.selectionsId)
                        events.add(entry.encounterEvent)
                    }
                    filledComponentEvent.encounterEvents = events
                    filledComponentEvent.selectedIndices = indices
                    components[componentIndex] = filledComponentEvent
                    eventMapped = true
                }
            }

            if (!eventMapped) {
                event = buildCodePickEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }
        } else {
            // Uncoded events are tried in this order: SingleText, single text pick, multi-select
            // text pick, then FreeText.
            var event = buildSingleTextEvent(sectionEvent, filledComponentEvent, component, section)
            if (event != null && components[componentIndex] == null) {
                eventMapped = true
                components[componentIndex] = event
            }

            if (!eventMapped) {
                event = buildTextPickEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }

            if (!eventMapped) {
                // As in the coded branch, a successful pick replaces the slot with every pick
                // gathered so far for this component on this page.
                val mapTextPickList = recordTextPickSelection(sectionEvent, component, section)
                if (component.multiSelect && pickListsByCode?.get(component.componentGuid) != null && mapTextPickList) {
                    filledComponentEvent.multiSelect = true
                    filledComponentEvent.answered = true
                    val indices = ArrayList<Int>()
                    val events = ArrayList<EncounterEvent>()
                    pickListsByCode?.get(component.componentGuid)?.forEach { entry ->
                        indices.add(entry.selectionsId)
                        events.add(entry.encounterEvent)
                    }
                    filledComponentEvent.encounterEvents = events
                    filledComponentEvent.selectedIndices = indices
                    components[componentIndex] = filledComponentEvent
                    eventMapped = true
                }
            }

            if (!eventMapped) {
                event = buildFreeTextEvent(sectionEvent, filledComponentEvent, component, section)
                if (event != null && components[componentIndex] == null) {
                    eventMapped = true
                    components[componentIndex] = event
                }
            }
        }

        // Only a stored result flags the event, and the stamped templateId is what the skip rule
        // in getComponentEvents compares against later.
        if (eventMapped) {
            sectionEvent.isEventMapped = true
            sectionEvent.templateId = templateId
        }
    }

    /** Maps an event whose component identifier matches the component. */
    private fun getComponentEventByComponentWithComponentIdentifier(sectionEvent: SectionEvent, components: TreeMap<Int, ComponentEvent>, component: ComponentDefinition, section: String?, templateId: String?) {
        // One fresh instance per call, filled by whichever EventMappers call the branches below
        // make.
        val filledComponentEvent = ComponentEvent()

        // Uncoded events are matched only within the component's own consultation section, and
        // only by component type, because the identifier has already tied the event to this
        // component.
        if (sectionEvent.observation?.codeId == null && sectionEvent.followUp?.codeId == null && sectionEvent.problem?.codeId == null && sectionEvent.annotation?.codeId == null) {
            if (section == component.consultationSection?.term) {
                if (component.componentType == ComponentType.SingleText.name) {
                    val event = ConsultationComponentMapper.EventMappers.mapFreeText(sectionEvent, filledComponentEvent, component)
                    // The mapper result is stored without a null check; only an empty slot is
                    // written.
                    if (components[componentIndex] == null) {
                        components[componentIndex] = event
                        sectionEvent.isEventMapped = true
                        sectionEvent.templateId = templateId
                    }
                } else if (section == component.consultationSection?.term && component.componentType == ComponentType.TextPickList.name && !component.multiSelect) {
                    val event = ConsultationComponentMapper.EventMappers.mapTextList(sectionEvent, filledComponentEvent, component)
                    if (event != null) {
                        if (components[componentIndex] == null) {
                            components[componentIndex] = event
                            sectionEvent.isEventMapped = true
                            sectionEvent.templateId = templateId
                        }
                    }
                } else if (section == component.consultationSection?.term && component.componentType == ComponentType.TextPickList.name && component.multiSelect) {
                    // When the prompt is included, every occurrence of "label " is removed from
                    // the term. For example, label "Smoker" turns "Smoker Yes" into "Yes", which
                    // is index 1 of textItems ["No","Yes"].
                    var tempObserTerm: String? = sectionEvent.observation?.originalTerm
                    if (component.includePrompt == true) {
                        tempObserTerm = tempObserTerm?.replace(component.label.plus(" "), "")
                    }

                    val myIndex = component.textItems?.indexOf(tempObserTerm)
                    // indexOf returns -1 when the term is not one of the options, and then nothing
                    // is recorded.
                    if (myIndex != null && myIndex >= 0) {
                        val event = ConsultationComponentMapper.EventMappers.createEvent(sectionEvent.observation, component,
                            myIndex, pickListsByCode?.get(component.componentGuid))
                        if (event != null) {
                            if (pickListsByCode == null) {
                                pickListsByCode = LinkedHashMap()
                            }
                            val newPickList = pickListsByCode?.get(component.componentGuid) ?: ArrayList()
                            newPickList.add(PickListModel(event, myIndex))
                            val componentGuid = component.componentGuid
                            // With a null componentGuid nothing is put, so the lookup that follows
                            // finds no list and the slot is left untouched.
                            if (componentGuid != null) {
                                pickListsByCode?.put(componentGuid, newPickList)
                            }

                            // The whole accumulated list is written over the slot, so each new
                            // pick replaces the previous multi-select answer.
                            if (pickListsByCode?.get(component.componentGuid) != null) {
                                filledComponentEvent.multiSelect = true
                                filledComponentEvent.answered = true
                                val indices = ArrayList<Int>()
                                val events = ArrayList<EncounterEvent>()
                                pickListsByCode?.get(component.componentGuid)?.forEach { entry ->
                                    indices.add(entry.selectionsId)
                                    events.add(entry.encounterEvent)
                                }
                                filledComponentEvent.encounterEvents = events
                                filledComponentEvent.selectedIndices = indices
                                components[componentIndex] = filledComponentEvent
                            }
                        }
                    }
                } else if (section == component.consultationSection?.term && component.componentType == ComponentType.FreeText.name) {
                    val event = ConsultationComponentMapper.EventMappers.mapSimpleValue(sectionEvent, filledComponentEvent, component)
                    if (components[componentIndex] == null) {
                        components[componentIndex] = event
                        sectionEvent.isEventMapped = true
                        sectionEvent.templateId = templateId
                    }
                }
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.Annotation.name) {
            val event = ConsultationComponentMapper.EventMappers.mapAnnotation(sectionEvent, filledComponentEvent, component)
            if (event != null) {
                if (components[componentIndex] == null) {
                    components[componentIndex] = event
                    sectionEvent.isEventMapped = true
                    sectionEvent.templateId = templateId
                }
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.BloodPressure.name) {
            val event = ConsultationComponentMapper.EventMappers.mapBloodPressure(sectionEvent, filledComponentEvent, component)
            if (components[componentIndex] == null) {
                components[componentIndex] = event
                sectionEvent.isEventMapped = true
                sectionEvent.templateId = templateId
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.SingleCode.name) {
            val event = ConsultationComponentMapper.EventMappers.mapCodedEntry(sectionEvent, filledComponentEvent, component)
            if (components[componentIndex] == null) {
                components[componentIndex] = event
                sectionEvent.isEventMapped = true
                sectionEvent.templateId = templateId
            }
        } else if (section == "Follow up" && component.componentType == ComponentType.DiaryEntry.name) {
            val event = ConsultationComponentMapper.EventMappers.mapDiary(sectionEvent, filledComponentEvent, component)
            if (components[componentIndex] == null) {
                components[componentIndex] = event
                sectionEvent.isEventMapped = true
                sectionEvent.templateId = templateId
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.YesNoPrompt.name) {
            if (ConsultationComponentMapper.EventMappers.matchesAnswer(component, sectionEvent)) {
                val event = ConsultationComponentMapper.EventMappers.mapYesNoItem(sectionEvent, filledComponentEvent, component)
                if (components[componentIndex] == null) {
                    components[componentIndex] = event
                    sectionEvent.isEventMapped = true
                    sectionEvent.templateId = templateId
                }
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.CodePickList.name && component.multiSelect) {
            // The event's codeId is compared as a string with each option code; if none matches,
            // matchedCode is null and indexOf gives -1.
            val matchedCode = component.codes?.firstOrNull { it.code == sectionEvent.observation?.codeId?.toString() }
            val eventIndex = component.codes?.indexOf(matchedCode)
            if (eventIndex != null && eventIndex >= 0) {
                val event = ConsultationComponentMapper.EventMappers.createCodedEvent(sectionEvent, component, eventIndex, pickListsByCode?.get(component.componentGuid))

                if (event != null) {
                    if (pickListsByCode == null) {
                        pickListsByCode = LinkedHashMap()
                    }
                    val newPickList = pickListsByCode?.get(component.componentGuid) ?: ArrayList()
                    newPickList.add(PickListModel(event, eventIndex))
                    val componentGuid = component.componentGuid
                    if (componentGuid != null) {
                        pickListsByCode?.put(componentGuid, newPickList)
                    }
                    if (pickListsByCode?.get(component.componentGuid) != null) {
                        filledComponentEvent.multiSelect = true
                        filledComponentEvent.answered = true
                        val indices = ArrayList<Int>()
                        val events = ArrayList<EncounterEvent>()
                        pickListsByCode?.get(component.componentGuid)?.forEach { entry ->
                            indices.add(entry.selectionsId)
                            events.add(entry.encounterEvent)
                        }
                        filledComponentEvent.encounterEvents = events
                        filledComponentEvent.selectedIndices = indices
                        // Here the slot is overwritten whether or not it was empty, then the event
                        // is flagged with this template.
                        components[componentIndex] = filledComponentEvent
                        sectionEvent.isEventMapped = true
                        sectionEvent.templateId = templateId
                    }
                }
            }
        } else if (section == component.consultationSection?.term && component.componentType == ComponentType.CodePickList.name && !component.multiSelect) {
            // The mapper decides whether the code is one of the options and returns null if not,
            // which leaves the slot as it was.
            val event = ConsultationComponentMapper.EventMappers.mapPickListCode(sectionEvent, filledComponentEvent, component)
            if (event != null) {
                if (components[componentIndex] == null) {
                    components[componentIndex] = event
                    sectionEvent.isEventMapped = true
                    sectionEvent.templateId = templateId
                }
            }
        }
    }

    /** Multi-select code-picklist mapping; returns true when a pick-list entry was recorded. */
    private fun recordCodePickSelection(sectionEvent: SectionEvent, component: ComponentDefinition, section: String?): Boolean {
        // Returns true only if a pick was added under a non-null componentGuid. The caller reads
        // that list straight back to build the answer.
        var mapPickList = false
        // Needs an observation, so events that carry only a problem never become multi-select code
        // picks.
        if (section == component.consultationSection?.term && sectionEvent.observation != null && component.componentType == ComponentType.CodePickList.name && component.multiSelect) {
            val matchedCode = component.codes?.firstOrNull { it.code == sectionEvent.observation?.codeId?.toString() }
            val eventIndex = component.codes?.indexOf(matchedCode)
            if (eventIndex != null && eventIndex >= 0) {
                // The list gathered so far for this component is passed to the mapper together
                // with the option index.
                val event = ConsultationComponentMapper.EventMappers.createCodedEvent(sectionEvent, component, eventIndex, pickListsByCode?.get(component.componentGuid))

                if (event != null) {
                    // Created on the first pick of a page, after getComponentEvents has reset it
                    // to null.
                    if (pickListsByCode == null) {
                        pickListsByCode = LinkedHashMap()
                    }
                    val newPickList = pickListsByCode?.get(component.componentGuid) ?: ArrayList()
                    newPickList.add(PickListModel(event, eventIndex))
                    val componentGuid = component.componentGuid
                    if (componentGuid != null) {
                        pickListsByCode?.put(componentGuid, newPickList)
                        mapPickList = true
                    }
                }
            }
        }
        return mapPickList
    }

    /** Multi-select text-picklist mapping; returns true when a pick-list entry was recorded. */
    private fun recordTextPickSelection(sectionEvent: SectionEvent, component: ComponentDefinition, section: String?): Boolean {
        // Mirrors recordCodePickSelection for text options: the option is found by the
        // observation's originalTerm instead of its code.
        var mapTextPickList = false
        if (section == component.consultationSection?.term && sectionEvent.observation != null && component.componentType == ComponentType.TextPickList.name && component.multiSelect) {
            var tempObserTerm: String? = sectionEvent.observation?.originalTerm
            if (component.includePrompt == true) {
                // Removes every "label " occurrence so that a term written with its prompt in
                // front can still match a bare option text.
                tempObserTerm = tempObserTerm?.replace(component.label.plus(" "), "")
            }
            // If textItems is null or lacks the term, no pick is recorded and false is returned.
            val myIndex = component.textItems?.indexOf(tempObserTerm)
            if (myIndex != null && myIndex >= 0) {
                val event = ConsultationComponentMapper.EventMappers.createEvent(sectionEvent.observation, component,
                    myIndex, pickListsByCode?.get(component.componentGuid))
                if (event != null) {
                    if (pickListsByCode == null) {
                        pickListsByCode = LinkedHashMap()
                    }
                    val newPickList = pickListsByCode?.get(component.componentGuid) ?: ArrayList()
                    newPickList.add(PickListModel(event, myIndex))
                    val componentGuid = component.componentGuid
                    if (componentGuid != null) {
                        pickListsByCode?.put(componentGuid, newPickList)
                        mapTextPickList = true
                    }
                }
            }
        }
        return mapTextPickList
    }

    private fun buildAnnotationEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // The annotation's codeId must match the component's codeDefinition code as a string,
        // inside the component's own section.
        if (section == component.consultationSection?.term && sectionEvent.annotation?.codeId != null && sectionEvent.annotation?.codeId?.toString() == component.codeDefinition?.code && component.componentType == ComponentType.Annotation.name) {
            return ConsultationComponentMapper.EventMappers.mapAnnotation(sectionEvent, filledComponentEvent, component)
        }
        return null
    }

    private fun buildBloodPressureEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Matches any observation whose codeId is one of the BloodPressureCodesEnum values; the
        // component's own code is not compared.
        if (section == component.consultationSection?.term && sectionEvent.observation != null) {
            if (BloodPressureCodesEnum.containsValue(sectionEvent.observation?.codeId) && component.componentType == ComponentType.BloodPressure.name) {
                return ConsultationComponentMapper.EventMappers.mapBloodPressure(sectionEvent, filledComponentEvent, component)
            }
        }
        return null
    }

    private fun buildDiaryEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Diary entries are recognised only by the fixed section name and the follow-up code.
        if (section == "Follow up") {
            if (sectionEvent.followUp?.codeId?.toString() == component.codeDefinition?.code && component.componentType == ComponentType.DiaryEntry.name) {
                return ConsultationComponentMapper.EventMappers.mapDiary(sectionEvent, filledComponentEvent, component)
            }
        }
        return null
    }

    private fun buildYesNoEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Requires a coded observation or problem, and matchesAnswer must accept the pairing
        // before the yes/no mapping runs.
        if (section == component.consultationSection?.term) {
            if (sectionEvent.observation?.codeId != null || sectionEvent.problem?.codeId != null) {
                if (ConsultationComponentMapper.EventMappers.matchesAnswer(component, sectionEvent)) {
                    if (component.componentType == ComponentType.YesNoPrompt.name) {
                        return ConsultationComponentMapper.EventMappers.mapYesNoItem(sectionEvent, filledComponentEvent, component)
                    }
                }
            }
        }
        return null
    }

    private fun buildSingleCodeEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Either the observation's or the problem's code, as a string, may equal the component's
        // code.
        if (section == component.consultationSection?.term) {
            if (sectionEvent.observation?.codeId?.toString() == component.codeDefinition?.code ||
                sectionEvent.problem?.codeId?.toString() == component.codeDefinition?.code) {
                if (component.componentType == ComponentType.SingleCode.name) {
                    return ConsultationComponentMapper.EventMappers.mapCodedEntry(sectionEvent, filledComponentEvent, component)
                }
            }
        }
        return null
    }

    private fun buildCodePickEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Type and multi-select are the only checks here; mapPickListCode decides whether the
        // event's code is an option and may return null.
        if (section == component.consultationSection?.term && (sectionEvent.observation != null || sectionEvent.problem != null)) {
            if (component.componentType == ComponentType.CodePickList.name && !component.multiSelect) {
                return ConsultationComponentMapper.EventMappers.mapPickListCode(sectionEvent, filledComponentEvent, component)
            }
        }
        return null
    }

    private fun buildTextPickEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // Only an event with an observation can be a single-select text pick; the option match is
        // left to mapTextList.
        if (section == component.consultationSection?.term && sectionEvent.observation != null) {
            if (component.componentType == ComponentType.TextPickList.name && !component.multiSelect) {
                return ConsultationComponentMapper.EventMappers.mapTextList(sectionEvent, filledComponentEvent, component)
            }
        }
        return null
    }

    private fun buildSingleTextEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        if (section == component.consultationSection?.term) {
            // Passing false for ignoreCase makes this a case-sensitive comparison, so "smoker"
            // does not match the label "Smoker".
            if (sectionEvent.observation?.originalTerm != null && sectionEvent.observation?.originalTerm.equals(component.label, false)) {
                if (component.componentType == ComponentType.SingleText.name) {
                    return ConsultationComponentMapper.EventMappers.mapFreeText(sectionEvent, filledComponentEvent, component)
                }
            }
        }
        return null
    }

    private fun buildFreeTextEvent(
        sectionEvent: SectionEvent,
        filledComponentEvent: ComponentEvent,
        component: ComponentDefinition,
        section: String?
    ): ComponentEvent? {
        // The equality check here is case-sensitive as well, and a missing observation or term
        // never matches.
        if (section == component.consultationSection?.term && (sectionEvent.observation?.originalTerm?.equals(component.label) == true)) {
            if (component.componentType == ComponentType.FreeText.name) {
                return ConsultationComponentMapper.EventMappers.mapSimpleValue(sectionEvent, filledComponentEvent, component)
            }
        }
        return null
    }

    /** Probes which app on the system can launch the camera activity. */
    private suspend fun PROBE_CAMERA_PACKAGE(
        context: Context,
        activityContext: Context
    ) {
        // Resolution uses the context argument's package manager, while the candidate list comes
        // from the activity context's.
        val pm = context.packageManager
        val photoPickerIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With flags 0, queryIntentActivities returns every activity that can take the
        // image-capture intent.
        val camList = activityContext.packageManager.queryIntentActivities(photoPickerIntent, 0)
        // Reading camList[0] relies on the query list having at least one entry whenever
        // resolveActivity finds a handler. The stored processName is the package name unless that
        // activity declares its own process.
        if (photoPickerIntent.resolveActivity(pm) != null) {
            // At least one installed app handles this Intent.
            cameraPackageName = camList[0].activityInfo.processName
        }
    }

    companion object
}
