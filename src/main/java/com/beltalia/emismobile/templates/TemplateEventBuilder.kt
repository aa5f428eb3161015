package com.beltalia.emismobile.templates

import android.text.TextUtils
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodedEntry
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.ComponentType
import com.beltalia.emismobile.entities.templates.ConsultationSection
import com.beltalia.emismobile.entities.templates.DiaryEntryCode
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.TemplateDefinition
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.adapter.PageComponentAdapter
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import com.beltalia.emismobile.templates.format.DateFormatUtils
import java.util.Date
import java.util.TreeMap
import java.util.UUID

object TemplateEventBuilder {

    /**
     * Populates the index and component definition lists of a TemplateDataFragment
     * from a template definition
     *
     * @param templateDefinition TemplateDefinition object with the data
     * @param templateDataFragment Template fragment to populate
     */
    fun populateFragment(templateDefinition: TemplateDefinition, templateDataFragment: TemplateDataFragment) {
        // These lists run in parallel. For each page, entry i of the index list is the view type
        // for entry i of the definition list.
        val indexList = ArrayList<ArrayList<Int>>()
        val componentList = ArrayList<ArrayList<ComponentDefinition>>()

        // Loop through the pages, if it exists, constructing the option index and component definition array lists
        templateDefinition.pages?.forEach { page ->
            val pageIndexes = ArrayList<Int>()
            val pageDefinitions = ArrayList<ComponentDefinition>()

            // Each section adds a header with view type 0, then one entry per component, so both
            // page lists always have the same length.
            page?.sections?.forEach { section ->
                pageIndexes.add(0)

                // Header entry for the section, paired with the 0 index added above
                val headerDefinition = ComponentDefinition()
                // The header carries only the title and tooltip and is not passed through the view
                // type mapper.
                headerDefinition.label = section.title
                headerDefinition.extraText = section.tooltip
                pageDefinitions.add(headerDefinition)

                // Each component gets a new random UUID as its description on every call, so two
                // populations of the same template give different descriptions.
                section?.components?.let { components ->
                    components.forEach { def ->
                        def.description = UUID.randomUUID().toString()
                        // Section values overwrite whatever the component already held in these
                        // fields.
                        def.sectionParentText = section.sectionParentText
                        def.code = section.code
                        def.term = section.term
                        def.numeric = section.numeric
                        def.units = section.units
                        def.hasDefault = section.areComponentsCreatedAsChildren
                        def.helpText = section.identifier
                        def.altText = section.title
                        def.placeholder = section.term

                        def.groupName = section.sectionParentText


                        // Determine the component type
                        pageIndexes.add(PageComponentAdapter.ComponentTypeMapper.viewTypeFor(def))

                        pageDefinitions.add(def)
                    }
                }
            }

            // A page with no sections still adds an empty pair of lists, so list positions stay
            // aligned with the template's page order.
            indexList.add(pageIndexes)
            componentList.add(pageDefinitions)
        }

        // Replaces any previous lists on the fragment rather than merging into them.
        templateDataFragment.optionIndexes = indexList
        templateDataFragment.componentGroups = componentList
    }


    /**
     * Constructs a map from component identifiers to the codes of each component that are flagged as numeric.
     *
     * @param templateDetail Template detail holding the definition
     * @return map of component identifiers to their codes, empty if no such codes exist
     */
    fun buildCodeMap(templateDetail: TemplateDetail?): HashMap<String, ArrayList<Code>> {
        // Keys are component identifiers. Values hold only numeric codes, except for blood
        // pressure, which always gets its fixed code.
        val codesByIdentifier = HashMap<String, ArrayList<Code>>()

        // Retrieve definitions
        templateDetail?.templateDefinition?.let { definition ->
            definition.pages?.forEach { page ->
                page.sections?.forEach { section ->
                    section.components?.forEach { component ->
                        val identifier = component?.identifier ?: return@forEach
                        // If the identifier is not mapped yet
                        if (!codesByIdentifier.containsKey(identifier)) {
                            // A repeated identifier is looked at again only if the earlier
                            // components added nothing for it. The first one that adds an entry
                            // wins.
                            component?.componentType?.also {
                                // valueOf throws IllegalArgumentException when componentType names
                                // no ComponentType constant, which aborts the whole build.
                                when (ComponentType.valueOf(it)) {
                                    ComponentType.BloodPressure -> {
                                        val bloodPressureCode = Code()
                                        // Fixed code pair, added without any numeric check.
                                        bloodPressureCode.code = "254063019"
                                        bloodPressureCode.snomedConceptId = "163020007"
                                        codesByIdentifier[identifier] = arrayListOf<Code>(bloodPressureCode)
                                    }

                                    ComponentType.SingleCode -> {
                                        // Has a code definition that is numeric
                                        component.codeDefinition?.let { code ->
                                            if (code.numeric) {
                                                // A non-numeric single code leaves the identifier
                                                // unmapped.
                                                codesByIdentifier[identifier] = arrayListOf<Code>(code)
                                            }
                                        }
                                    }

                                    ComponentType.YesNoPrompt -> {
                                        val numericCodes = ArrayList<Code>()
                                        // Add the yes and no codes that are numeric
                                        component.yesItem?.codeDefinition?.let { codeResponse ->
                                            if (codeResponse.numeric) {
                                                // The yes code goes in before the no code, so a list
                                                // with both keeps that order.
                                                numericCodes.add(codeResponse)
                                            }
                                        }

                                        component.noItem?.codeDefinition?.let { codeResponse ->
                                            if (codeResponse.numeric) {
                                                numericCodes.add(codeResponse)
                                            }
                                        }

                                        // At least one code was added to mapping
                                        if (numericCodes.size > 0) {
                                            // The map never holds an empty list, so containsKey
                                            // means at least one code.
                                            codesByIdentifier[identifier] = numericCodes
                                        }
                                    }

                                    ComponentType.CodePickList -> {
                                        val numericCodes = ArrayList<Code>()
                                        // Numeric codes keep their pick-list order.
                                        component.codes?.forEach { codeResponse ->
                                            if (codeResponse.numeric) {
                                                numericCodes.add(codeResponse)
                                            }
                                        }

                                        // At least one code was added to mapping
                                        if (numericCodes.size > 0) {
                                            codesByIdentifier[identifier] = numericCodes
                                        }

                                    }

                                    else -> {
                                        // No codes are collected for other component types
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return codesByIdentifier
    }


    /**
     * Clears all unsaved events from the dataset
     *
     * @param pageEventList List of event maps. Each map is the event data for a page
     * @param componentDefinitions List of the component definitions for each page
     */
    fun clearUnsavedEvents(pageEventList: ArrayList<TreeMap<Int, ComponentEvent?>?>, componentDefinitions: ArrayList<ArrayList<ComponentDefinition>>) {
        // componentDefinitions needs at least as many pages as pageEventList, or the indexing
        // below throws IndexOutOfBoundsException.
        val numPages = pageEventList.size
        for (pageIndex in 0 until numPages) {
            val pageEventData = pageEventList[pageIndex]
            val components = componentDefinitions[pageIndex]
            pageEventData?.let {
                val componentCount = components.size
                // Only keys 0 until the page's component count are visited. A missing key gives
                // null and is skipped.
                for (index in 0 until componentCount) {
                    val event = pageEventData[index]
                    event?.let {
                        // Drop the data of events that were neither saved nor persisted
                        if (!event.saved && !event.persisted) {
                            // The event stays in the map; only its data is removed.
                            event.encounterEvents = null
                            event.occurrences = null
                        }
                    }
                }
            }
        }
    }


    /**
     * Determines if an event should be shown
     *
     * @param type The type associated with the potential event
     * @param definition The definition that was used to create it
     *
     * @return true if it should be shown, false if not
     */
    fun shouldShowEvent(type: Int?, definition: ComponentDefinition?): Boolean {
        // Types 0, 1, 6 and 12 always show. The other listed types return false when definition is
        // null. Unlisted types never show.
        when (type) {
            0, 1 -> {
                return true
            }
            2 -> {
                definition?.apply {
                    return !required
                }
            }
            3 -> {
                definition?.apply {
                    // A default-checked component with a code shows only when that code is not
                    // numeric. This matches createEvent type 3, which builds no event for a
                    // numeric code.
                    if (defaultChecked && codeDefinition != null) {
                        return codeDefinition?.numeric == false
                    }
                    return !required
                }
            }
            4 -> {
                definition?.apply {
                    // Shown when optional or checked by default.
                    return !required || defaultChecked
                }
            }
            5,
            7,
            8,
            9,
            10 -> {
                definition?.apply {
                    return !required
                }
            }
            6,
            12 -> {
                return true
            }
            13 -> {
                definition?.apply {
                    return !required
                }
            }
        }

        return false
    }


    /**
     * Creates a component event from the data provided
     *
     * @param type The definition type to create
     * @param def The definition that was used to create it
     *
     */
    fun createEvent(type: Int?, def: ComponentDefinition?): ComponentEvent? {
        // For types 1 to 4, a null def gives a ComponentEvent with no encounter events. Every
        // other type returns null.
        when (type) {
            1 -> {
                // TextUtils.isEmpty treats null as empty, so a missing default text also produces
                // no event.
                if (def != null && TextUtils.isEmpty(def.defaultText)) {
                    return null
                }

                // Create our event
                return ComponentEvent().apply {
                    def?.let {
                        // Use our event to create the encounter event
                        EncounterEvent().apply {
                            associatedText = it.defaultText
                            uncodedTerm = it.label
                            consultationSection = it.consultationSection

                            // Only apply section parent to the event when feature 17 is off or hasDefault is set
                            if(!UserFeatureFlags.isFeature17Enabled() || it.hasDefault) {
                                setSectionParent(it.code, it.term, it.sectionParentText)
                            }

                            applyNote(it, this)

                            // Add it to our array
                            encounterEvents = listOf<EncounterEvent>(this)
                        }
                    }
                }
            }
            2 -> {
                // Type 2 only records components checked by default.
                if (def != null && !def.defaultChecked) {
                    return null
                }

                // Create our event
                return ComponentEvent().apply {
                    def?.let {
                        // Use our event to create the encounter event
                        EncounterEvent().apply {
                            consultationSection = it.consultationSection
                            // Without a text prompt the text is an empty string, not null. With
                            // label "Smoker" and default "yes" it becomes "Smoker yes".
                            associatedText = if (it.textPrompt) it.label + " " + it.defaultText else ""
                            uncodedTerm = it.label

                            applyNote(it, this)

                            // Add it to our array and return
                            encounterEvents = listOf<EncounterEvent>(this)
                        }
                    }
                }
            }
            3 -> {
                // Returns null when not checked by default or when the code is numeric.
                def?.takeIf { !it.defaultChecked || it.codeDefinition?.numeric == true }?.let {
                    return null
                }

                // Create our event
                return ComponentEvent().apply {
                    def?.let {
                        // Use our event to create the encounter event
                        EncounterEvent().apply {
                            if (it.textPrompt) {
                                associatedText = it.defaultText
                            }

                            if (it.datePrompt) {
                                // Uses the device clock at creation time.
                                effectiveTime = DateFormatUtils.formatDate(Date(), "yyyy-MM-dd HH:mm:ss")
                            }

                            // Create a coded entry and add it to the event
                            codedEntry = CodedEntry().apply {
                                code = it.codeDefinition?.code
                                term = it.codeDefinition?.term
                                problem = it.problem

                                // The SNOMED concept id is copied only when feature 11 is on and
                                // an id is present.
                                if (UserFeatureFlags.isFeature11Enabled() && it.codeDefinition?.snomedConceptId != null) {
                                    snomedConceptId = it.codeDefinition?.snomedConceptId
                                }
                            }

                            consultationSection = it.consultationSection

                            applyNote(it, this)

                            // Add it to our array
                            encounterEvents = listOf<EncounterEvent>(this)
                        }
                    }
                }
            }
            4 -> {
                if (def != null && !def.defaultChecked) {
                    return null
                }

                // Create our event
                return ComponentEvent().apply {
                    def?.let {
                        // Use our event to create the encounter event
                        EncounterEvent().apply {
                            if (it.textPrompt) {
                                associatedText = it.defaultText
                            }

                            // Always stamped with the current time
                            effectiveTime = DateFormatUtils.formatDate(Date(), "yyyy-MM-dd HH:mm:ss")

                            // Create a diary entry code and add it to the event
                            var entry = DiaryEntryCode()
                            entry.term = it.codeDefinition?.term
                            entry.code = it.codeDefinition?.code
                            if (!TextUtils.isEmpty(it.codeDefinition?.snomedConceptId)) {
                                // A non-empty SNOMED concept id replaces the code in the diary
                                // entry.
                                entry.code = it.codeDefinition?.snomedConceptId
                            }
                            diaryEntry = entry

                            // Use the component's section if available, otherwise assign a follow-up section to the component
                            consultationSection = it.consultationSection ?: run {
                                // The follow-up section is also written back onto def, so later
                                // calls with the same definition reuse it instead of building
                                // another.
                                it.consultationSection = ConsultationSection().apply {
                                    term = TemplateConstants.followUpLabel
                                    code = TemplateConstants.templateCode
                                }
                                it.consultationSection
                            }

                            applyNote(it, this)

                            // Add it to our array
                            encounterEvents = listOf<EncounterEvent>(this)
                        }
                    }
                }
            }
            else -> {
                // No event is created for other types
            }
        }

        return null
    }

    /**
     * Applies the note to an encounter event if it is supported
     * @param definition ComponentDefinition
     * @param event Target event
     */
    private fun applyNote(definition: ComponentDefinition, event: EncounterEvent)
    {
        // A blank or null guid leaves the event without a template component link. When a link is
        // set, the occurrence is always 1.
        if (!TextUtils.isEmpty(definition.componentGuid))
        {
            event.templateComponentGuid = definition.componentGuid
            event.templateComponentOccurrence = 1
        }
    }
}
