/*
 * Lets the user enter free text for one template component, turns that text into a single-entry
 * ComponentEvent, and can restore the text from an earlier event. setDefinition must run before
 * bind and buildEvent, because the label, requiredness, codes and metadata are all read from the
 * stored definition. handleEvent loads value and valueCode from the event's first encounter event.
 * buildEvent copies them back out and compares value against the current text to decide whether
 * the entry was cleared. The clear button opens a popup menu, and clicking any item empties the
 * text while keeping value, which is how a clearing gets recorded.
 */
package com.beltalia.emismobile.templates.problem

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.format.ViewUtils

class EditableComponentHolder(view: View) : TemplateViewHolder(view), View.OnClickListener {

    private val rootView = view
    private val context: Context = itemView.context

    private val labelView = view.findViewById<View>(ResourceIds.ViewIds.componentLabel) as TextView
    private val inputView = view.findViewById<View>(ResourceIds.ViewIds.componentInput) as EditText
    private val clearButton = view.findViewById<View>(ResourceIds.ViewIds.componentClearButton) as ImageView
    private val messageView = view.findViewById<View>(ResourceIds.ViewIds.componentTooltip) as TextView
    private val helpView: TextView? = view.findViewById(ResourceIds.ViewIds.componentHelpText)
    private val notesView: TextView? = view.findViewById(ResourceIds.ViewIds.componentNotes)

    private var definition: ComponentDefinition? = null

    /**
     * Value and code from the last handled event. They persist while the text is edited and are
     * dropped only by resetState.
     */
    private var value: String? = null
    private var valueCode: String? = null

    init {
        clearButton.setOnClickListener(this)
        attachLengthWatcher(context, helpView, inputView, true)
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun buildEvent(reset: Boolean): ComponentEvent? {

        notesView?.visibility = View.GONE
        val length = inputView.text?.length

        // An optional field that is empty and had no earlier value builds no event. A null
        // definition never matches required == false, so it always falls through to build an
        // event.
        if (length == 0 && definition?.required == false && value.isNullOrEmpty()) {
            return null
        }

        val event = ComponentEvent()
        // A required field is valid only when visible is false and the text is non-empty. Any
        // other field is valid only when the definition is explicitly optional and visible is
        // false, so a null definition is invalid.
        event.isValid = if (definition?.required == true) !visible && (inputView.text?.length ?: 0) > 0 else definition?.required == false && !visible
        event.hasChanged = true

        val extraEvent = EncounterEvent()
        extraEvent.associatedText = inputView.text.toString()
        extraEvent.uncodedTerm = definition?.label
        extraEvent.consultationSection = definition?.consultationSection


        // With feature 17 on, the section parent is attached only to definitions that have a
        // default. With it off, it is attached to any non-null definition.
        if (UserFeatureFlags.isFeature17Enabled()) {
            if (definition?.hasDefault == true) {
                extraEvent.setSectionParent(definition?.code, definition?.term, definition?.sectionParentText)
            }
        } else {
            definition?.let { extraEvent.setSectionParent(it.code, it.term, it.sectionParentText) }
        }
        if (!TextUtils.isEmpty(definition?.componentGuid)) {
            extraEvent.templateComponentGuid = definition?.componentGuid
            extraEvent.templateComponentOccurrence = 1
        }
        extraEvent.value = value

        // A previously recorded value whose text has been emptied is marked as cleared
        when {
            !value.isNullOrEmpty() && inputView.text?.isEmpty() == true -> {
                extraEvent.valueStatus = AppUtils.getStringResource(ResourceIds.StringIds.clearedValueStatus)
                event.isCleared = true
            }
            // A value that still has text clears any cleared status. With no earlier value,
            // neither branch runs and valueStatus is left untouched.
            !value.isNullOrEmpty() && inputView.text?.isEmpty() == false -> {
                extraEvent.valueStatus = null
                event.isCleared = false
            }
        }

        // Feature 23 adds the definition's display metadata and the held valueCode. readOnly is
        // copied only when it is non-null.
        if(UserFeatureFlags.isFeature23Enabled()) {
            extraEvent.hasDefault = definition?.hasDefault == true
            extraEvent.helpText = definition?.helpText
            extraEvent.altText = definition?.altText
            extraEvent.placeholder = definition?.placeholder
            definition?.readOnly?.let { extraEvent.readOnly = it }
            extraEvent.minValue = definition?.minValue
            extraEvent.maxValue = definition?.maxValue
            extraEvent.label = definition?.label
            extraEvent.term = definition?.term
            extraEvent.groupName = definition?.groupName
            extraEvent.valueCode = valueCode
        }

        event.encounterEvents = listOf(extraEvent)

        // Resetting forgets the earlier value. After that, an emptied optional field builds no
        // event at all instead of a cleared one.
        if (reset) {
            resetState()
        }

        return event
    }

    override fun handleEvent(event: ComponentEvent?) {

        // Clears value and valueCode first, so nothing from an earlier event survives when this
        // one lacks them.
        resetState()

        notesView?.visibility = View.GONE
        val encounterEvent = event?.encounterEvents?.let { if (it.size > 0) it[0] else null }

        if (encounterEvent != null) {

            value = encounterEvent.value
            valueCode = encounterEvent.valueCode

            // A recorded value marked as cleared keeps value but empties the text. The next
            // buildEvent then sees a value with empty text and reports the entry as cleared again.
            if (!value.isNullOrEmpty() && encounterEvent.valueStatus?.contains(AppUtils.getStringResource(ResourceIds.StringIds.clearedValueStatus)) == true) {
                onActivated()
            } else {
                inputView.setText(encounterEvent.associatedText)
                value = encounterEvent.value
                valueCode = encounterEvent.valueCode
            }
        } else {
            // A null event, or one with no encounter events, starts the field empty.
            onActivated()
        }
    }

    override fun bind() {
        val label = definition?.label ?: ""
        val builder: SpannableString

        // Required labels get a red " *". For the label "Weight" (length 6), the span covers
        // indexes 6 to 8, which is exactly the appended space and asterisk.
        if (definition?.required ?: false) {
            builder = SpannableString("$label *")
            builder.setSpan(ForegroundColorSpan(Color.RED), label.length, label.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            builder = SpannableString(label)
        }

        builder.setSpan(ForegroundColorSpan(Color.RED), builder.length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        labelView.text = builder

        val tooltip = definition?.tooltip

        // The tooltip line is hidden when the definition has no tooltip text.
        if (TextUtils.isEmpty(tooltip)) {
            messageView.visibility = View.GONE

        } else {
            messageView.visibility = View.VISIBLE
            messageView.text = tooltip
        }
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any> ) { }

    /**
     * Empties the text but leaves value, so a later buildEvent marks an earlier value as cleared.
     */
    override fun onActivated() {
        inputView.setText("")
        notesView?.visibility = View.GONE
    }

    private fun resetState() {
        value = null
        valueCode = null
    }

    override fun onDeactivated() {
        notesView?.visibility = View.VISIBLE
    }

    /**
     * A tap on the clear button hides the keyboard and opens a popup menu anchored to that button.
     */
    override fun onClick(v: View) {
        ViewUtils.hideKeyboard(v, context)
        showPopupMenu(context, clearButton)
    }

    /**
     * Any menu item clears the input the same way onActivated does.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }
}
