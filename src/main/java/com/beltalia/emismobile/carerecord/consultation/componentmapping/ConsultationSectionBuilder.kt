/*
 * Turns consultation entities into the styled text models a screen displays. mapConsultations
 * walks each consultation's pages and sections, joins each section's lines into coloured Spannable
 * text and gathers annotation images. mapNewEditConsultations instead turns each section's events
 * into per-event titles, body texts and annotation images through buildSectionEventUI. Both write
 * their result back onto the consultation objects they are given and return the same list, and
 * both attach linked image documents found by matching GUIDs against the supplied document list.
 * Colours are hex strings parsed with Color.parseColor, falling back to a default colour resource;
 * two further helpers test a clock time against London time and a timestamp against today.
 */
package com.beltalia.emismobile.carerecord.consultation.componentmapping

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Line
import com.beltalia.emismobile.entities.Page
import com.beltalia.emismobile.entities.Section
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.entities.consultation.Annotation
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.SectionEvent
import com.beltalia.emismobile.entities.consultation.Sections
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel.ConsultationSectionUI
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps no state of its own; every function works only on locals and its arguments, so calls do
 * not affect each other.
 */
object ConsultationSectionBuilder {

    /**
     * Fills sectionModels on each Consultation in place and returns the same list instance.
     * Sections come out in page order, skipping null sections and any whose lines are null. A
     * section titled with the linked-documents heading is dropped; when the consultation has
     * linkedDocumentGuids, one linked-documents model is appended last instead, even if no
     * document matches.
     */
    @JvmStatic
    fun mapConsultations(consultationList: MutableList<Consultation>,
                         documentDetailList: MutableList<DocumentDetail>): MutableList<Consultation> {
        // Declared outside the loop but reassigned before each read, so no value carries over
        // between consultations.
        var linkedDocument: ArrayList<DocumentDetail>? = null
        var mText: SpannableStringBuilder? = null
        var prevHeader: String? = null
        consultationList.forEach { consultation ->
            val consultationSectionUIModelList = ArrayList<ConsultationSectionUIModel>()
            val pages = consultation.pages
            if (!pages.isNullOrEmpty()) {
                for (page: Page? in pages) {
                    val sections = page?.sections
                    if (!sections.isNullOrEmpty()) {
                        // Reset for each page, so heading de-duplication only compares sections on
                        // the same page.
                        prevHeader = null
                        for (section: Section? in sections) {
                            if (section?.lines == null) {
                                continue
                            }
                            val uiModel = ConsultationSectionUIModel()
                            var header: String? = section.title
                            // A title equal to the last non-empty title is blanked so a run of
                            // same-titled sections shows one heading: History, History, Exam
                            // become History, blank, Exam. Blanked titles never update prevHeader,
                            // so three History sections in a row become History, blank, blank.
                            if (!prevHeader.isNullOrEmpty()) {
                                if (prevHeader == header) {
                                    header = ""
                                }
                            }
                            uiModel.heading = header
                            // Compared with the localised heading resource, so the skip needs the
                            // title to match that text exactly.
                            if (header == AppUtils.getStringResource(Strings.linked_documents_heading)) {
                                // DO NOT ADD LINKED DOCUMENT SECTION HERE
                            } else {
                                if (!header.isNullOrEmpty()) {
                                    prevHeader = header
                                }
                                // Each kept section carries its text, its source Section and its
                                // annotation images; collectAnnotationImages also sets a code on
                                // each image object.
                                mText = buildSectionText(section)
                                uiModel.text = mText
                                uiModel.section = section
                                uiModel.annotationImages = collectAnnotationImages(section)

                                consultationSectionUIModelList.add(uiModel)
                            }
                        }
                    }
                }
            }
            // Added after all pages, so linked documents are always the final model; a non-null
            // but empty GUID list still adds the model, with an empty document list.
            if (consultation.linkedDocumentGuids != null) {
                linkedDocument = findDocumentDetails(consultation
                        .linkedDocumentGuids, documentDetailList)
                val uiModel = ConsultationSectionUIModel()
                uiModel.heading = AppUtils.getStringResource(Strings.linked_documents_heading)
                uiModel.documents = linkedDocument
                consultationSectionUIModelList.add(uiModel)
            }
            // Replaces any earlier sectionModels, so calling this again rebuilds the list rather
            // than adding to it.
            consultation.sectionModels = consultationSectionUIModelList
        }
        return consultationList
    }


    /**
     * Fills sectionUIModels on each NewEditConsultation in place and returns the same list. Unlike
     * mapConsultations, headings are the raw sectionType with no de-duplication. Linked documents
     * are placed at the position of the section whose type equals the linked-documents heading
     * rather than appended, so with no such section, or one whose events are null, no documents
     * are shown.
     */
    @JvmStatic
    fun mapNewEditConsultations(consultationList: MutableList<NewEditConsultation>,
                                documentDetailList: MutableList<DocumentDetail>): MutableList<NewEditConsultation> {
        consultationList.forEach { consultation ->
            val consultationSectionUIModelList = ArrayList<ConsultationSectionUIModel>()
            val pages = consultation.consultationPages
            if (!pages.isNullOrEmpty()) {
                for (page: ConsultationPages? in pages) {
                    val sections = page?.sections
                    if (sections.isNullOrEmpty()) {
                        continue
                    }
                    for (section: Sections? in sections) {
                        // Sections with null events are skipped entirely, including a
                        // linked-documents section.
                        if (section?.events == null) {
                            continue
                        }
                        val uiModel = ConsultationSectionUIModel()
                        val header: String? = section.sectionType
                        uiModel.heading = section.sectionType
                        if (header == AppUtils.getStringResource(Strings.linked_documents_heading)) {
                            if (consultation.linkedDocumentGuids != null) {
                                val linkedDocument = findDocumentDetails(consultation.linkedDocumentGuids, documentDetailList)
                                // uiModel was just created, so this reads whatever
                                // ConsultationSectionUIModel starts uiSections as; the documents
                                // go onto its last entry if one exists, otherwise into a new
                                // single-entry list.
                                val uiList = uiModel.uiSections
                                if (!uiList.isNullOrEmpty()) {
                                    uiList.last().documentDetails = linkedDocument
                                } else {
                                    val documentUIList = ArrayList<ConsultationSectionUIModel.ConsultationSectionUI>()
                                    val documentUI = ConsultationSectionUIModel.ConsultationSectionUI()
                                    documentUI.documentDetails = linkedDocument
                                    documentUIList.add(documentUI)
                                    uiModel.uiSections = documentUIList
                                }
                            }
                        } else {
                            if (!header.isNullOrEmpty()) {
                            }
                            // Every other section gets one UI entry per event, in event order.
                            uiModel.uiSections = buildEventUIs(section.events)
                        }
                        // The source Sections object is kept on both kinds of model.
                        uiModel.sectionGroup = section

                        consultationSectionUIModelList.add(uiModel)
                    }
                }
            }
            consultation.sectionUIModels = consultationSectionUIModelList
        }
        return consultationList
    }

    /**
     * Returns the details whose id equals one of docIds and whose fileType EncryptedDocumentStore
     * treats as an image; other file types are dropped. Order follows docIds, a GUID repeated in
     * docIds or a detail repeated in the list adds it again, and null docIds gives an empty list.
     * Each id scans the whole detail list, so the cost is ids times details.
     */
    private fun findDocumentDetails(
        docIds: List<String>?,
        documentDetailList: MutableList<DocumentDetail>
    ): ArrayList<DocumentDetail> {
        val linkedDocument = ArrayList<DocumentDetail>()
        docIds?.forEach { docId ->
            documentDetailList.forEach { detail ->
                if (docId == detail.id) {
                    if (EncryptedDocumentStore.isImageFileType(detail.fileType)) {
                        linkedDocument.add(detail)
                    }
                }
            }
        }
        return linkedDocument
    }

    /**
     * Returns the annotation images of the section's non-null lines, in line order. Each image
     * object is modified in place: its code becomes the text of the line's first block, or null
     * when blocks is null or that block is null.
     */
    private fun collectAnnotationImages(section: Section): ArrayList<AnnotationImage> {
        var annotationImageList = ArrayList<AnnotationImage>()
        section.lines?.forEach { line ->
            if (line != null) {
                line.annotationImage?.let { annotation ->
                    annotation.code = line.blocks?.let { it[0]?.text }
                    annotationImageList.add(annotation)
                }
            }
        }
        return annotationImageList
    }

    /**
     * Joins the rendered lines with newline characters and adds none after the last, so three
     * lines give two breaks; null lines give an empty builder.
     */
    private fun buildSectionText(section: Section): SpannableStringBuilder {
        val stringBuilder = SpannableStringBuilder()
        val lines = section.lines
        lines?.let {
            for (index in it.indices) {
                stringBuilder.append(buildLineText(it[index]))
                if (index != it.size - 1) {
                    stringBuilder.append("\n")
                }
            }
        }
        return stringBuilder
    }

    /**
     * Null text yields an empty builder; otherwise the result is the text plus a trailing space,
     * coloured over the text only when color is non-null.
     */
    private fun buildColoredText(text: String?, color: String?): SpannableStringBuilder {
        return SpannableStringBuilder().apply {
            text?.let {
                val line = createColoredSpannable(text, parseColorOrNull(color))
                append(line)
            }
        }
    }

    /**
     * Maps each event to one ConsultationSectionUI in the same order; null input gives an empty
     * list.
     */
    private fun buildEventUIs(sections: MutableList<SectionEvent>?): MutableList<ConsultationSectionUI> {
        val eventList = ArrayList<ConsultationSectionUI>()
        if (sections != null) {
            for (i in sections.indices) {
                val event = sections[i]
                val eventUI = buildSectionEventUI(event)
                eventList.add(eventUI)
            }
        }
        return eventList
    }

    /**
     * Builds one event's UI. The title is assembled in a fixed order from whichever parts are
     * present: referral, problem, medication, diary, event and then observation, so an event
     * carrying several gets them all in that order. An annotation never touches the title and goes
     * into annotatedImages instead, while child observations of an observation become bodyTexts
     * and annotationOverlays.
     */
    private fun buildSectionEventUI(sectionEvent: SectionEvent): ConsultationSectionUI {
        val titlePrefix = SpannableStringBuilder()
        val annotatedImages = ArrayList<AnnotatedImage>()
        val mSectionEventUI = ConsultationSectionUI()

        // The AnnotatedImage from the entity is modified in place, gaining styledText from
        // originalTerm and styledTitle from the date and associated texts; an annotation without
        // an image adds nothing.
        sectionEvent.annotation?.let { eventAnnotation ->
            val styledTitle = SpannableStringBuilder()
            eventAnnotation.annotatedImage?.let { annotatedImage ->
                eventAnnotation.originalTerm?.let {
                    val annotationStyledText = buildColoredText(eventAnnotation.originalTerm,
                            eventAnnotation.originalTermColor)
                    annotatedImage.styledText = annotationStyledText
                }
                eventAnnotation.displayDate?.let {
                    if (styledTitle.isNotEmpty()) {
                        styledTitle.append(" ")
                    }
                    if (it.isNotEmpty()) {
                        val datetime = it
                        styledTitle.append("(")
                        styledTitle.append(truncateText(datetime))
                        styledTitle.append(")")
                    }
                }
                // Separates the bracketed date from the associated texts, each of which also ends
                // in a space from createColoredSpannable.
                if (styledTitle.isNotEmpty()) {
                    styledTitle.append(" ")
                }
                eventAnnotation.associatedText?.forEach {
                    styledTitle.append(buildColoredText(it, eventAnnotation.associatedTextColor))
                }
                annotatedImage.styledTitle = styledTitle
                annotatedImages.add(annotatedImage)
            }
            if (annotatedImages.isNotEmpty()) {
                mSectionEventUI.annotatedImages = annotatedImages
            }
        }

        // Referral part: term, a space, then referralText in its own colour; the space is skipped
        // while the title is still empty, so referralText can start the title.
        sectionEvent.referral?.let { referral ->
            titlePrefix.append("${AppUtils.nullToEmpty(referral.originalTerm)}")
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            referral.referralText?.let {
                titlePrefix.append(createColoredSpannable(it, parseColorOrNull(referral.referralTextColor)))
            }
        }

        // The term takes originalTermStyle and originalTermColor, or the default colour. The
        // episode status is put into the episode_status_format resource via String.format, then
        // gets its style and the default colour.
        sectionEvent.problem?.let { problem ->
            titlePrefix.append(createStyledSpannable(AppUtils.nullToEmpty(problem.originalTerm),
                    problem.originalTermColor, problem.originalTermStyle))
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            problem.episodeStatus?.let {
                if (it.isNotEmpty()) {
                    val episodeStatus = String.format(AppUtils.getStringResource(Strings.episode_status_format), problem.episodeStatus)
                    titlePrefix.append(createStyledSpannable(episodeStatus , null, problem.episodeStatusStyle))
                }
            }
            // A non-null date always adds a trailing space, even when the date is empty and
            // nothing is bracketed.
            problem.displayDate?.let {
                if (it.isNotEmpty()) {
                    titlePrefix.append("(${truncateText(it)})")
                }
                titlePrefix.append(" ")
            }
            problem.qualifierText?.let {
                titlePrefix.append(createColoredSpannable(problem.qualifierText,
                        parseColorOrNull(problem.qualifierTextColor)))
            }
            // Associated texts with no colour use the default colour, whereas the qualifier above
            // stays uncoloured when its colour is null.
            problem.associatedText?.forEach {
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                        parseColorOrNull(resolveTextOrDefault(problem.associatedTextColor))))
            }
        }

        // Term, dosage and quantity each carry their own colour; dosage and quantity are added
        // only when non-empty, and quantity gets an extra separating space first.
        sectionEvent.medication?.let { medication ->
            titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(medication.originalTerm),
                    parseColorOrNull(medication.originalTermColor)))
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            if (medication.dosage?.isNotEmpty() == true) {
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(medication.dosage), parseColorOrNull(medication.dosageTextColor)))
            }
            if (medication.quantityRepresentation?.isNotEmpty() == true) {
                if (titlePrefix.isNotEmpty()) { titlePrefix.append(" ") }
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(medication.quantityRepresentation),
                        parseColorOrNull(medication.quantityRepresentationTextColor)))
            }
            medication.associatedText?.forEach {
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                        parseColorOrNull(resolveTextOrDefault(medication.associatedTextColor))))
            }
        }

        // pretext goes in as plain text before the coloured term; the date follows in parentheses,
        // and each associated text is followed by a space.
        sectionEvent.diary?.let { diary ->
            titlePrefix.append(diary.pretext)
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(diary.originalTerm),
                    parseColorOrNull(resolveTextOrDefault(diary.originalTermColor))))
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            diary.displayDate?.let {
                if (it.isNotEmpty()) {
                    titlePrefix.append("(")
                    titlePrefix.append(truncateText(it))
                    titlePrefix.append(")")
                }
            }
            if (titlePrefix.isNotEmpty()) {
                titlePrefix.append(" ")
            }
            diary.associatedText?.forEach {
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                        parseColorOrNull(resolveTextOrDefault(diary.associatedTextColor))))
                if (titlePrefix.isNotEmpty()) {
                    titlePrefix.append(" ")
                }
            }
        }

        // Event part: the coloured term, then each associated text, with spaces between and after
        // them.
        sectionEvent.event?.let { event ->
            titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(event.originalTerm),
                    parseColorOrNull(resolveTextOrDefault(event.originalTermColor))))
            if (titlePrefix.isNotEmpty())titlePrefix.append(" ")
            event.associatedText?.forEach {
                titlePrefix.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                        parseColorOrNull(resolveTextOrDefault(event.associatedTextColor))))
                if (titlePrefix.isNotEmpty())titlePrefix.append(" ")
            }
        }

        // Built in its own builder and appended to the title after every other part. Its order is
        // term, date, blood-pressure reading, qualifier, value with units, then associated texts.
        sectionEvent.observation?.let { observation ->
            val binding = ArrayList<SpannableStringBuilder>()
            val stringBuilder = SpannableStringBuilder()

            if (!observation.originalTerm.isNullOrEmpty()) {
                stringBuilder.append("${AppUtils.nullToEmpty(observation.originalTerm)} ")
            }
            observation.displayDate?.let {
                if (it.isNotEmpty()) {
                    stringBuilder.append("(${truncateText(it)})")
                }
                stringBuilder.append(" ")
            }

            // Blood pressure is shown as "systolic/diastolic units" built from the child observations
            var sysTerm: CharSequence = ""
            var diaTerm: CharSequence = ""
            // Only applies when the parent's codeId is a blood-pressure code according to
            // AppUtils. A child whose term contains sys (checked first, ignoring case) supplies
            // the systolic part and one containing dia the diastolic, and a later matching child
            // overwrites an earlier one. For values 120 and 80 with units mmHg, the trailing
            // spaces added by createColoredSpannable give 120/ 80 mmHg followed by a space.
            if(!observation.childObservations.isNullOrEmpty()) {
                observation.childObservations?.forEach { sectionEvent ->
                    if(AppUtils.isBloodPressureCode(observation.codeId)) {
                        if (sectionEvent.observation?.originalTerm?.lowercase()?.contains("sys") == true) {
                            sysTerm = createColoredSpannable("${AppUtils.nullToEmpty(sectionEvent.observation?.textValue)}/",
                                    parseColorOrNull(sectionEvent.observation?.textValueColor))
                        } else if (sectionEvent.observation?.originalTerm?.lowercase()?.contains("dia") == true) {
                            diaTerm = createColoredSpannable("${AppUtils.nullToEmpty(sectionEvent.observation?.textValue)} ${AppUtils
                                    .nullToEmpty(sectionEvent.observation?.numericUnits)}",
                                    parseColorOrNull(sectionEvent.observation?.textValueColor))
                        }
                    }
                }
            }
            // Both halves are needed; with only one of them, no reading is shown.
            if (!sysTerm.isNullOrEmpty() && !diaTerm.isNullOrEmpty()) {
                stringBuilder.append(sysTerm)
                stringBuilder.append(diaTerm)
            }

            observation.qualifierText?.let {
                stringBuilder.append(createColoredSpannable(observation.qualifierText,
                        parseColorOrNull(observation.qualifierTextColor)))
            }
            // With textValueColor set, the value and units are coloured together; otherwise both
            // are appended uncoloured.
            observation.textValue?.let {
                val textValue = observation.textValue.toString()
                if (observation.textValueColor != null) {
                    stringBuilder.append(createColoredSpannable("$textValue ${AppUtils.nullToEmpty(observation.numericUnits)}",
                            parseColorOrNull(observation.textValueColor)))
                } else {
                    stringBuilder.append("$textValue " + AppUtils.nullToEmpty(observation.numericUnits))
                }
            }
            observation.associatedText?.forEach {
                stringBuilder.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                        parseColorOrNull(observation.associatedTextColor)))
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
            }
            // Adds one body text per child, in order. For blood-pressure parents each child's
            // builder stays empty, so bodyTexts holds empty entries. bodyTexts is given the same
            // list on every pass and ends up holding all of them, while an empty childObservations
            // list leaves it unset.
            observation.childObservations?.let {
                val annotationImages = ArrayList<AnnotatedImage>()
                it.forEach {
                    val titleBuilder = SpannableStringBuilder()
                    val bindingBuilder = SpannableStringBuilder()

                    if (!AppUtils.isBloodPressureCode(observation.codeId)) {
                        // Annotation
                        it.annotation?.let { annotation: Annotation ->
                            annotation.annotatedImage?.let { event ->
                                annotation.originalTerm?.let {
                                    // Puts a space before the term, which top-level annotations do
                                    // not get.
                                    event.styledText = buildColoredText(" $it", annotation.originalTermColor)
                                }
                                annotation.displayDate?.let {
                                    if (titleBuilder.isNotEmpty()) {
                                        titleBuilder.append(" ")
                                    }
                                    if (it.isNotEmpty()) {
                                        val datetime = it
                                        titleBuilder.append("(")
                                        titleBuilder.append(truncateText(datetime))
                                        titleBuilder.append(")")
                                    }
                                }
                                if (titleBuilder.isNotEmpty()) {
                                    titleBuilder.append(" ")
                                }
                                annotation.associatedText?.forEach {
                                    titleBuilder.append(buildColoredText(it, annotation.associatedTextColor))
                                }
                                event.styledTitle = titleBuilder
                                annotationImages.add(event)
                            }
                        }
                        // Observation
                        it.observation?.let { childObservation ->
                            if (!childObservation.originalTerm.isNullOrEmpty()) {
                                bindingBuilder.append("${AppUtils.nullToEmpty(childObservation.originalTerm)}")
                                if (bindingBuilder.isNotEmpty()) {
                                    bindingBuilder.append(" ")
                                }
                            }
                            childObservation.textValue?.let {
                                bindingBuilder.append(createColoredSpannable(AppUtils.nullToEmpty("$it " + AppUtils.nullToEmpty(childObservation.numericUnits)),
                                        parseColorOrNull(childObservation.textValueColor)))
                                if (bindingBuilder.isNotEmpty()) {
                                    bindingBuilder.append(" ")
                                }
                            }
                            childObservation.displayDate?.let {
                                if (it.isNotEmpty()) {
                                    bindingBuilder.append("(${truncateText(it)})")
                                }
                                if (bindingBuilder.isNotEmpty()) {
                                    bindingBuilder.append(" ")
                                }
                            }
                            childObservation.qualifierText?.let {
                                bindingBuilder.append(createColoredSpannable(it,
                                        parseColorOrNull(childObservation.qualifierTextColor)))
                                if (bindingBuilder.isNotEmpty()) {
                                    bindingBuilder.append(" ")
                                }
                            }
                            childObservation.associatedText?.forEach {
                                bindingBuilder.append(" ")
                                bindingBuilder.append(createColoredSpannable(AppUtils.nullToEmpty(it),
                                        parseColorOrNull(childObservation.associatedTextColor)))
                            }
                        }

                    }

                    binding.add(bindingBuilder)
                    mSectionEventUI.bodyTexts = binding
                }
                if (annotationImages.isNotEmpty()) {
                    mSectionEventUI.annotationOverlays = annotationImages
                }
            }
            titlePrefix.append(stringBuilder)
        }
        // Always set, and empty when the event has none of the title parts.
        mSectionEventUI.title = titlePrefix

        return mSectionEventUI
    }

    /**
     * Renders one line's blocks, each coloured with its own colour or the default colour resource
     * and followed by a space from createColoredSpannable. indent is compared with the string
     * true, and when set, two spaces go before every block, not only the first. A null block
     * renders as empty text. Color.parseColor throws IllegalArgumentException for a colour string
     * it cannot parse.
     */
    private fun buildLineText(line: Line?): SpannableStringBuilder {
        val text = SpannableStringBuilder()
        val isIndent = line?.indent == "true"
        line?.blocks?.forEach { block ->
            val blockText = block?.text ?: ""
            val color = if (block?.color != null) block.color else
                EMISMobileApplication.getInstance()?.getString(Strings.default_text_color)
           if (isIndent) {
               text.append("  ")
           }
            text.append(createColoredSpannable(blockText,
                    android.graphics.Color.parseColor(color)))
        }
        return text
    }

    /**
     * Returns the given colour string, or the default text colour resource when it is null; the
     * result is null only when there is no application instance.
     */
    private fun resolveTextOrDefault(colorValue: String?): String? {
        return colorValue ?: EMISMobileApplication.getInstance()?.getString(Strings.default_text_color)
    }


    /**
     * Always adds a space after the text, and a null text renders as the word null through the
     * string template. The colour span covers only the original text and leaves the trailing space
     * uncoloured, so text ab gives ab plus a space with colour on indices 0 to 2; a null colour or
     * text adds no span.
     */
    private fun createColoredSpannable(text: String?, color: Int?): Spannable {
        var line: Spannable = SpannableString("$text ")
        line = SpannableString(line)
        color?.let {
            text?.let {
                line.setSpan(ForegroundColorSpan(color), 0, text.length, 0)
            }
        }
        return line
    }

    /**
     * Null gives null; any other string goes to Color.parseColor, which throws for a format it
     * cannot read.
     */
    private fun parseColorOrNull(colorValue: String?): Int? {
        return colorValue?.let { android.graphics.Color.parseColor(colorValue) }
    }

    /**
     * Works like createColoredSpannable, but the colour falls back to the default colour, and
     * style adds italic or bold only when it exactly equals italic or bold. Spans cover the text
     * but not the trailing space, and a null text gets no spans.
     */
    private fun createStyledSpannable(text: String?, color: String?, style: String?): Spannable {
        val colorValue = resolveTextOrDefault(color)
        var line: Spannable = SpannableString("$text ")
        line = SpannableString(line)
        text?.let {
            val length = it.length
            colorValue?.let {
                line.setSpan(ForegroundColorSpan(android.graphics.Color.parseColor(colorValue)), 0, length, 0)
            }
            style?.let {
                when (style) {
                    "italic" -> line.setSpan(StyleSpan(Typeface.ITALIC), 0, length, 0)
                    "bold" -> line.setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                }
            }
        }
        return line
    }

    // Strings longer than 17 characters lose their last three characters
    private fun truncateText(text: String?): String {
        // Null gives an empty string; a 20-character string returns its first 17 characters, and
        // one of exactly 17 is returned unchanged.
        return when {
            text == null -> ""
            text.length > 17 -> {
                text.substring(0, text.length - 3)
            }
            else -> text
        }
    }

    /**
     * Reads the first two colon-separated parts of timeString as hour and minute, which must parse
     * as integers. It returns true when that time is later than the current clock time in
     * Europe/London, or when timeString is null or empty. At 14:30 London time, 14:31 and 15:00
     * give true, while 14:30 and 09:15 give false.
     */
    @JvmStatic
    fun isTimeBeforeNowUk(timeString: CharSequence?): Boolean {
        return timeString?.let {
            if (timeString.isNotEmpty()) {
                val time: List<String> = timeString.split(":")
                val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.UK)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)
                val hourSet = time[0].toInt()
                val minuteSet = time[1].toInt()
                return@let ((hourSet > currentHour) || ((hourSet == currentHour) && (minuteSet > currentMinute)))
            } else {
                return@let true
            }
        } ?: true
    }
    
    /**
     * Null gives false; otherwise DateUtils.isToday checks the timestamp against the current day
     * in the device's time zone.
     */
    @JvmStatic
    fun isDateToday(timeMillis: Long?): Boolean {
        return if (timeMillis != null) {
            DateUtils.isToday(timeMillis)
        } else {
            false
        }
    }
}
