/*
 * Binds one annotation template component to its row views: a label, optional note and date
 * prompts, and an annotation drawing view keyed by the component's identifier. setDefinition
 * stores the shared definition, bind sets its static parts, and onActivated or handleEvent fill
 * the row with defaults or a saved event. buildEvent reads the definition, the chosen date string
 * and the per-identifier annotation list back into a ComponentEvent. That list lives in an
 * AnnotationStoreViewModel scoped to the "Template" fragment, whose configuration map is observed
 * to rewrite the definition's code, image guid and name. eventText and eventStamp carry a loaded
 * event's identity into the next buildEvent.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.DatePicker
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationComponent
import com.beltalia.emismobile.entities.annotation.AnnotationConfigureData
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.binding.EditImageViews
import com.beltalia.emismobile.templates.customview.drawingView.AnnotationBaseView
import com.beltalia.emismobile.templates.dialogs.AnnotationConfigureFragment
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment
import com.beltalia.emismobile.templates.dialogs.EditImageFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.format.DateFormatUtils
import com.beltalia.emismobile.templates.format.ViewUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

/**
 * Acts as its own date-set and click listener, so the picker and the clickable views call straight
 * back into this holder's state.
 */
class AnnotationViewHolder(annotationLayoutBinding: EditImageViews):
    BaseComponentHolder(annotationLayoutBinding.rootLayout),DatePickerDialog.OnDateSetListener, View.OnClickListener {
    private val binding: EditImageViews = annotationLayoutBinding
    /**
     * A mutable object that the observer, handleEvent and the click handlers write into and
     * buildEvent reads from; while it is null most steps do nothing.
     */
    private var definition: ComponentDefinition? = null
    /**
     * Null until onActivated runs, or until a non-pending handleEvent runs with datePrompt set;
     * onClick and onDateSet do nothing while it is null.
     */
    private var calendar: Calendar? = null

    /**
     * Kept in yyyy-MM-dd HH:mm:ss form and copied into effectiveTime by buildEvent; a value from a
     * loaded event is taken as it stands.
     */
    private var dateString: String? = null
    /**
     * Together with eventStamp, this is cleared at the start of each handleEvent, and after
     * buildEvent when clear is true; a non-empty value marks a loaded event, which drives the
     * pending status in buildEvent.
     */
    private var eventText: String? = null
    private var eventStamp: String? = null
    private var context: Context? = null
    /**
     * Set only when the context is a BaseDrawerActivity; otherwise stored annotations and
     * configuration changes are ignored, and hasAnnotations returns false.
     */
    private var viewModel: AnnotationStoreViewModel? = null
    /**
     * Qualifier codes have no effect on this component.
     */
    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {

    }

    /**
     * Requires a fragment tagged "Template" in the activity's fragment manager when the context is
     * a BaseDrawerActivity, because the view model is taken from that fragment.
     */
    init {
        binding.subtitleText?.setOnClickListener(this)
        binding.endText?.setOnClickListener(this)
        binding.startText?.setOnClickListener(this)
        context = itemView.context
        context?.let { attachLengthWatcher(it, binding.statusText, binding.noteEdit, false) }
        if (context is BaseDrawerActivity) {
            val fm = (context as BaseDrawerActivity).supportFragmentManager
            val templateFrag = fm.findFragmentByTag("Template") as TemplatePagerFragment
            // Scoping the store to the template fragment lets holders created under it share one
            // map, keyed by component identifier.
            viewModel = ViewModelProvider(templateFrag).get(AnnotationStoreViewModel::class.java)
            val owner = templateFrag.viewLifecycleOwner
            owner.lifecycleScope.launch {
                // The observer is registered one second after creation on the template fragment's
                // view lifecycle. It reads whatever definition is set when data arrives. A map
                // with no entry for this identifier changes nothing.
                delay(1000)
                // Apply configuration data stored for this component
                viewModel?.annotationConfigData?.observe(owner, Observer { map ->
                    val configData = map?.get(definition?.identifier) as AnnotationConfigureData?
                    if (configData != null) {
                        // Writes into the same definition object that buildEvent later reads, so
                        // the configured code and image are what gets saved.
                        definition?.codeDefinition = configData.codeDefinition
                        definition?.imageGuid = configData.imageGuid
                        definition?.imageName = configData.imageName
                        // The view is redrawn and then given the new guid; a null guid keeps the
                        // previous image.
                        binding.annotationView?.invalidate()
                        configData.imageGuid?.let { binding.annotationView?.setImageGuid(it) }

                        binding.captionText?.text = definition?.imageName

                        definition?.identifier?.let { binding.annotationView?.setComponentId(it) }
                        binding.container?.let { layout ->
                            val annotationView = layout.findViewById<AnnotationBaseView>(ResourceIds.ViewIds.annotationId)
                            // Rebinds the drawing view to the container and hint after the image
                            // changes.
                            annotationView.bindViews(layout, binding.hintText)
                        }
                    }
                })
            }
        }

    }

    /**
     * Only stores the reference; nothing is redrawn until bind, onActivated or handleEvent runs.
     */
    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun bind() {
        // A null label leaves actionText as it is; a required label goes through
        // createRequiredLabel.
        definition?.label?.let {
            if (definition?.required == true) {
                binding.actionText?.text = ViewUtils.createRequiredLabel(it)
            } else {
                binding.actionText?.text = it
            }
        }
        // With a null definition, or with the flags false, the note and date prompts are hidden.
        binding.noteEdit?.visibility = if (definition?.textPrompt == true) View.VISIBLE else View.GONE
        binding.labelText?.visibility = if (definition?.textPrompt == true) View.VISIBLE else View.GONE
        binding.titleText?.visibility = if (definition?.datePrompt == true) View.VISIBLE else View.GONE
        binding.subtitleText?.visibility = if (definition?.datePrompt == true) View.VISIBLE else View.GONE
        // A null or empty tooltip hides detailText.
        definition?.tooltip.let {
            if (!TextUtils.isEmpty(it)) {
                binding.detailText?.visibility = View.VISIBLE
                binding.detailText?.text = it
            } else {
                binding.detailText?.visibility = View.GONE
            }
        }
        if (definition?.datePrompt == true) {
            context?.let { ctx ->
                val manager = (ctx as FragmentActivity).supportFragmentManager
                val frag = manager.findFragmentByTag("DatePicker")
                if (frag != null && frag is DatePickerFragment) {
                    // Reattach a date picker left open for this component
                    if (definition?.description.equals(frag.componentInternalId, false)) {
                        frag.listener = this
                    }
                }
            }
        }
    }

    /**
     * Resets the row to defaults: the note gets defaultText, the date becomes now, the image comes
     * from the definition, and the value summary is hidden. handleEvent also calls it for pending
     * or empty events.
     */
    override fun onActivated() {
        if (definition?.textPrompt == true) {
            binding.noteEdit?.isEnabled = true
            binding.noteEdit?.setText(Editable.Factory.getInstance().newEditable(definition?.defaultText))
        }

        // Stores the time of day too, such as 14:05:09, while the subtitle below shows only
        // weekday, day, month and year.
        calendar = Calendar.getInstance()
        dateString = DateFormatUtils.formatDate(calendar?.time, "yyyy-MM-dd HH:mm:ss")

        calendar?.time?.let {
            // Locale.UK keeps the day and month names in English whatever the device locale.
            val sdf = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
            binding.subtitleText?.text = sdf.format(it)
        }

        definition?.imageGuid?.let { binding.annotationView?.setImageGuid(it) }
        // The caption is updated only when the definition has an identifier.
        if (definition?.identifier != null) {
            definition?.identifier?.let { binding.annotationView?.setComponentId(it) }
            binding.captionText?.text = definition?.imageName
        }
        binding.container?.let { layout ->
            val annotationView = layout.findViewById<AnnotationBaseView>(ResourceIds.ViewIds.annotationId)
            annotationView.bindViews(layout, binding.hintText)
        }

        binding.valueText?.visibility = View.GONE

    }

    private fun clearEventFields() {
        eventText = null
        eventStamp = null
    }

    /**
     * Reads only the first encounter event; a null event or an empty list resets the row through
     * onActivated.
     */
    override fun handleEvent(event: ComponentEvent?) {
        clearEventFields()
        binding.valueText?.visibility = View.GONE
        val encounterEvents: List<EncounterEvent>? = event?.encounterEvents
        if (encounterEvents?.isNotEmpty() == true) {
            eventText = encounterEvents[0].eventText
            eventStamp = encounterEvents[0].eventStamp
            val eventStatus = encounterEvents[0].eventStatus

            // An event carrying the pending status falls back to the defaults
            val isPending = if (!eventText.isNullOrEmpty())
                eventStatus.equals(AppUtils.getStringResource(ResourceIds.StringIds.annotationPending), false)
            else false

            if (isPending) {
                return onActivated()
            }
            val ev = encounterEvents[0]
            if (definition?.textPrompt == true) {
                binding.noteEdit?.isEnabled = true
                ev.associatedText?.let {
                    binding.noteEdit?.setText(
                        Editable.Factory.getInstance().newEditable(
                            it
                        )
                    )
                }
            }

            // Taken even when datePrompt is false, so effectiveTime is sent back unchanged.
            dateString = ev.effectiveTime
            if (definition?.datePrompt == true) {
                calendar =
                    DateFormatUtils.parseDate(dateString, "yyyy-MM-dd HH:mm:ss")
                binding.subtitleText?.text = DateFormatUtils.convertDateFormat(
                    dateString,
                    "yyyy-MM-dd HH:mm:ss",
                    "EEE, d MMM yyyy"
                )
            }
            // When the event has no annotationComponent, both code and term on an existing
            // codeDefinition become null.
            definition?.codeDefinition?.code = ev.annotationComponent?.code
            definition?.codeDefinition?.term = ev.annotationComponent?.term
            if (ev.annotationComponent != null) {
                // The image and caption are replaced only when the saved component names an image.
                if (ev.annotationComponent?.name != null) {
                    binding.annotationView?.setImageGuid(ev.annotationComponent?.name!!)
                    definition?.imageName = ev.annotationComponent?.label
                    binding.captionText?.text = definition?.imageName
                    definition?.imageGuid = ev.annotationComponent?.name!!

                }
            }

            if (definition?.identifier != null) {
                if (definition?.identifier != null) {
                    definition?.identifier?.let { binding.annotationView?.setComponentId(it) }
                }
            }

            // A list already stored for this identifier, even an empty one, is kept over the
            // event's list. When there is no store map yet, a new map is handed to the view model
            // only if the event carries annotations.
            val annotations = viewModel?.getAnnotations()
            var localList: MutableMap<String?, ArrayList<Annotation>> =
                if (annotations != null) annotations else LinkedHashMap()
            if (localList.get(definition?.identifier) == null) {
                ev.annotationComponent?.annotations?.let {
                    localList.put(definition?.identifier, it)
                    viewModel?.setAnnotations(localList)
                }
            }

            binding.container?.let { layout ->
                val annotationView = layout.findViewById<AnnotationBaseView>(ResourceIds.ViewIds.annotationId)
                annotationView.bindViews(layout, binding.hintText)
            }

            eventText = ev.eventText
            eventStamp = ev.eventStamp
        } else {
            onActivated()
        }
    }

    /**
     * True only when the store holds a non-empty list under this identifier; a missing view model,
     * definition or entry gives false.
     */
    private fun hasAnnotations(): Boolean {
        return (viewModel?.getAnnotations()?.get(definition?.identifier)
            ?.let { it.size > 0 } == true)
    }

    /**
     * Builds a ComponentEvent holding a single EncounterEvent from the current views and store;
     * when clear is true, eventText and eventStamp are reset after use.
     */
    override fun buildEvent(clear: Boolean): ComponentEvent {
        binding.valueText?.visibility = View.GONE
        val dEvent = ComponentEvent()
        dEvent.hasAnnotations = hasAnnotations()
        // A component that is not required is valid. A required one needs at least one stored
        // annotation. A null definition, or a null required flag, counts as invalid.
        dEvent.isValid = if (definition?.required == false) {
            true
        } else {
            if (definition?.required == true) {
                (viewModel?.getAnnotations()?.get(definition?.identifier)
                    ?.let { it.size > 0 } == true)

            } else
                false
        }
        val event = EncounterEvent()
        if (definition?.textPrompt == true) {
            event.associatedText = binding.noteEdit?.text?.toString()
        }
        event.effectiveTime = dateString
        event.consultationSection = definition?.consultationSection
        // With the default-section flag on, the section parent is set only for definitions with
        // hasDefault; with it off, it is set for any non-null definition.
        if (UserFeatureFlags.isDefaultSectionEnabled()) {
            if (definition?.hasDefault == true) {
                event.setSectionParent(
                    definition?.code,
                    definition?.term,
                    definition?.sectionParentText
                )
            }
        } else {
            definition?.let {
                event.setSectionParent(
                    it.code,
                    it.term,
                    it.sectionParentText
                )
            }
        }
        val component = AnnotationComponent()
        component.name = definition?.imageGuid
        component.label = definition?.imageName

        component.code = definition?.codeDefinition?.code
        component.term = definition?.codeDefinition?.term
        // This is the stored list itself, or null when nothing is stored for this identifier.
        component.annotations = viewModel?.getAnnotations()?.get(definition?.identifier)
        event.annotationComponent = component

        if (!definition?.componentGuid.isNullOrEmpty()) {
            event.templateComponentGuid = definition?.componentGuid
        }
        if (UserFeatureFlags.isFeature23Enabled()) {
            event.hasDefault = definition?.hasDefault == true
            event.helpText = definition?.helpText
            event.altText = definition?.altText
            event.placeholder = definition?.placeholder
            definition?.let { event.readOnly = it.readOnly }
            event.minValue = definition?.minValue
            event.label = definition?.label
            event.maxValue = definition?.maxValue
            event.groupName = definition?.groupName
            event.term = definition?.term
            event.eventStamp = eventStamp
        }
        event.eventText = eventText
        // Reads the stamp back from the event, so with the flag above off the holder takes the
        // EncounterEvent's own value instead of the loaded stamp.
        eventStamp = event.eventStamp
        // Only loaded events get a status. For example, with eventText set and an empty stored
        // list, the status is pending and isPending is true; with one annotation, the status is
        // null and isPending is false. New components leave both untouched.
        if (!eventText.isNullOrEmpty() && !hasAnnotations()) {
            event.eventStatus = AppUtils.getStringResource(ResourceIds.StringIds.annotationPending)
            dEvent.isPending = true
        } else if (!eventText.isNullOrEmpty() && hasAnnotations()) {
            event.eventStatus = null
            dEvent.isPending = false
        }
        dEvent.encounterEvents = listOf(event)
        if (clear) {
            clearEventFields()
        }
        return dEvent
    }

    /**
     * The value summary is visible only while the component is inactive; every other path hides
     * it.
     */
    override fun onDeactivated() {
        binding.valueText?.visibility = View.VISIBLE
    }

    /**
     * Replaces only the year, the month (zero-based, as the picker gives it) and the day, so the
     * calendar's time of day stays in dateString.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        if (calendar != null) {
            calendar?.set(year, month, day)
            dateString =
                DateFormatUtils.formatDate(calendar?.time, "yyyy-MM-dd HH:mm:ss")
            calendar?.time?.let {
                val sdf = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
                binding.subtitleText?.text = sdf.format(it)
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == ResourceIds.ViewIds.dateText) {
            if (calendar != null) {
                // Seeded with the current calendar and keyed by the description; the "DatePicker"
                // tag is the one bind searches for to reattach this listener.
                val frag = DatePickerFragment.newInstance(
                    definition?.description,
                    bindingAdapterPosition, calendar!!,
                    null, Calendar.getInstance()
                )
                frag.listener = this
                if (context != null) {
                    frag.show(
                        (context as FragmentActivity).supportFragmentManager,
                        "DatePicker"
                    )
                }
            }
        } else if (v.id == ResourceIds.ViewIds.configureButton) {

            // Copies the current identifier, image and code choice into arguments for the
            // configure screen.
            val id = definition?.identifier
            val guid = definition?.imageGuid
            val imageName = definition?.imageName
            val codeDefinition = definition?.codeDefinition
            val args = Bundle()
            args.putString("componentId", id)
            args.putString("imageGuid", guid)
            args.putString("imageName", imageName)
            args.putParcelable("code", codeDefinition)
            val configureFragment = AnnotationConfigureFragment()
            configureFragment.arguments = args
            if (context != null && context is BaseDrawerActivity) {
                val fm = (context as BaseDrawerActivity).supportFragmentManager
                val pagerFrag = fm.findFragmentById(ResourceIds.ViewIds.fragmentContainer)
                if (pagerFrag != null && pagerFrag is TemplatePagerFragment) {
                    // The template fragment is hidden in its own transaction, which is not added
                    // to the back stack, before the configure screen is added to the same
                    // container; the screen shows it again when it closes.
                    fm.beginTransaction().hide(pagerFrag).commit()
                }

                // The screen is added rather than replaced and put on the back stack, so Back pops
                // it while the hidden template fragment is kept.
                fm.beginTransaction()
                    .add(
                        ResourceIds.ViewIds.fragmentContainer,
                        configureFragment,
                        "AnnotationConfigureFragment"
                    )
                    .addToBackStack("AnnotationConfigureFragment")
                    .commit()
            }
        } else if (v.id == ResourceIds.ViewIds.editImageButton) {
            // Hides the keyboard before the editor covers the row.
            AppUtils.hideKeyboardDelayed(v)

            // No editor is created when the definition has no image guid.
            val frag: Fragment? = definition?.imageGuid?.let {
                val fragment = EditImageFragment()
                val args = Bundle()
                args.putString("imageGuid", it)
                args.putString("componentId", definition?.identifier)
                fragment.arguments = args
                fragment
            }
            if (context != null && context is BaseDrawerActivity) {
                val fm = (context as BaseDrawerActivity).supportFragmentManager
                val pagerFrag = fm.findFragmentById(ResourceIds.ViewIds.fragmentContainer)
                // The template is hidden only when an editor will be added, so a missing guid
                // leaves the screen unchanged.
                if (frag != null && pagerFrag != null && pagerFrag is TemplatePagerFragment) {
                    fm.beginTransaction().hide(pagerFrag).commit()
                }
                if (frag != null) {
                    fm.beginTransaction()
                        .add(ResourceIds.ViewIds.fragmentContainer, frag, "EditImageFragment")
                        .addToBackStack("EditImageFragment")
                        .commit()
                }
            }
        }

    }
}
