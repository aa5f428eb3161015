/*
 * Shows one editable template component made of a checkbox, an optional free-text input, a hint, a
 * status line and a menu icon, and converts it to and from a ComponentEvent. setDefinition stores
 * the definition that bind, onActivated and buildEvent all read, so it must be called before them.
 * handleEvent restores the controls and the first encounter event's ingredient and organism codes
 * from a saved event. buildEvent packs the controls, the definition and those codes back into a
 * new event.
 */
package com.beltalia.emismobile.templates.problem

import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ResourceIds.StringIds
import com.beltalia.emismobile.templates.ResourceIds.ViewIds
import com.beltalia.emismobile.templates.format.ViewUtils

class EditableComponentViewHolder(private val view: View): TemplateViewHolder(view), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    private val context = itemView.context
    private var definition: ComponentDefinition? = null
    /**
     * encounterId holds the ingredientCode and encounterRef the organismCode of the first
     * encounter event given to handleEvent; buildEvent copies both into its output, and
     * clearEncounterState resets both.
     */
    private var encounterId: String? = null
    private var encounterRef: String? = null

    private var labelView: TextView? = view.findViewById(ViewIds.componentLabel)
    private var inputField: EditText? = view.findViewById(ViewIds.componentInput)
    private var iconView: ImageView? = view.findViewById(ViewIds.componentMenu)
    private var checkBox: AppCompatCheckBox? = view.findViewById(ViewIds.componentCheckbox)
    private var hintView: TextView? = view.findViewById(ViewIds.componentHint)
    private var statusView: TextView? = view.findViewById(ViewIds.componentStatus)
    private var captionView: TextView? = view.findViewById(ViewIds.componentCaption)

    /**
     * The holder is its own listener for icon clicks and checkbox changes.
     */
    init {
        iconView?.setOnClickListener(this)
        checkBox?.setOnCheckedChangeListener(this)
        attachLengthWatcher(context, captionView, inputField, false)
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>){
        //does nothing
    }

    /**
     * A null label leaves the previous text in place; a null or empty tooltip hides the hint; a
     * null definition hides the input.
     */
    override fun bind() {
        val label: String? = definition?.label
        if (label != null) {
            if(definition?.required == true){
                labelView?.text = ViewUtils.createRequiredLabel(label)
            }else{
                labelView?.text = label
            }
        }

        val hintText = definition?.tooltip
        if (TextUtils.isEmpty(hintText)) {
            hintView?.visibility = View.GONE
        } else {
            hintView?.visibility = View.VISIBLE
            hintView?.text = hintText
        }

        inputField?.visibility = if (definition?.textPrompt == true) View.VISIBLE else View.GONE
    }

    /**
     * Resets controls to the definition's defaults; the checkbox becomes unchecked when the
     * definition is null. The text is only overwritten for text prompts.
     */
    override fun onActivated() {
        checkBox?.isChecked = definition?.defaultChecked == true

        if (definition?.textPrompt == true) {
            inputField?.setText(definition?.defaultText)
        }

        statusView?.visibility = View.GONE
    }

    private fun clearEncounterState() {
        encounterId = null
        encounterRef = null
    }

    /**
     * The input is editable only while the box is checked, and checking it hides the status line
     * that onDeactivated shows.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        inputField?.isEnabled = isChecked

        if (isChecked) {
            if (statusView?.visibility == View.VISIBLE) {
                statusView?.visibility = View.GONE
            }
        }
    }

    /**
     * The keyboard is hidden for any click, but only the menu icon opens the popup.
     */
    override fun onClick(view: View) {
        ViewUtils.hideKeyboard(view, context)

        if (view.id == ViewIds.componentMenu) {
            showPopupMenu(context, iconView)
        }
    }

    /**
     * Every menu item does the same thing, a reset to defaults; true marks the click handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }

    override fun onDeactivated() {
        statusView?.visibility = View.VISIBLE
        statusView?.text = context?.getString(StringIds.deactivatedStatus)
    }

    /**
     * Clearing first stops codes from an earlier event surviving into this one.
     */
    override fun handleEvent(event: ComponentEvent?) {
        clearEncounterState()

        val encounterEvents = event?.encounterEvents

        if (encounterEvents != null && encounterEvents.isNotEmpty()) {
            encounterId = encounterEvents[0].ingredientCode
            encounterRef = encounterEvents[0].organismCode
        }

        // Restoring text only applies to text prompts. When the codes exist and uncodedReaction
        // contains the marker string, substance is false and the fields are reset to defaults
        // instead, yet the stored codes remain.
        if (definition?.textPrompt == true && encounterEvents != null && encounterEvents.isNotEmpty()) {
            encounterId = encounterEvents[0].ingredientCode
            encounterRef = encounterEvents[0].organismCode

            val firstEvent = encounterEvents[0]
            val status = firstEvent.uncodedReaction
            val substance = encounterId.isNullOrEmpty()
                    || status?.contains(AppUtils.getStringResource(StringIds.uncodedReactionMarker)) != true
            if (substance) {
                if (firstEvent.extraText != null) {
                    inputField?.setText(firstEvent.extraText)
                }
                encounterId = firstEvent.ingredientCode
                encounterRef = firstEvent.organismCode

            } else {
                onActivated()
            }
        } else {
            onActivated()
        }

        // Applied last so the saved checked state overrides the default that onActivated set; a
        // null event keeps the default.
        if (event != null) {
            checkBox?.isChecked = event.checked
        }

    }


    /**
     * Returns null only for a non-required, default-unchecked, unchecked component with empty
     * input and no stored encounterId; a null definition never takes this path.
     */
    override fun buildEvent(clearState: Boolean): ComponentEvent? {
        if (definition?.required == false) {

            if (definition?.defaultChecked == false && checkBox?.isChecked == false) {

                // no field checked
                if (inputField?.text?.length == 0 && encounterId.isNullOrEmpty()) {
                    return null
                }
            }
        }

        val event = ComponentEvent()
        // Valid when checked or not required, and the checkbox is not gone. Example: required true
        // and unchecked gives isValid false.
        val unknownTerm = if (checkBox?.isChecked == true) {
            true
        } else definition?.required != true

        event.isValid = unknownTerm && checkBox?.visibility != View.GONE
        event.checked = isChecked()
        val eventData = EncounterEvent()

        // section
        eventData.consultationSection = definition?.consultationSection

        // comment
        var associated: String? = definition?.label
        // extraText is the typed text for text prompts and the label otherwise.
        if (definition?.textPrompt == true) {
            associated = inputField?.text.toString()
        }
        eventData.extraText = associated

        val termText = inputField?.text.toString()

        // Empty input is stored as a single space rather than an empty string.
        eventData.associatedText = if (TextUtils.isEmpty(termText)) " " else termText
        eventData.uncodedTerm = definition?.label
        
        // With the flag on, the section parent is set only for definitions with hasDefault; with
        // it off, for any non-null definition.
        if (UserFeatureFlags.isDefaultOnlySectionParentEnabled()) {
            val definition = this.definition
            
            if (definition != null && definition.hasDefault) {
                eventData.setSectionParent(definition.code, definition.term,
                    definition.sectionParentText)
            }
        }else{
            val definition = this.definition
            
            if (definition != null) {
                eventData.setSectionParent(definition.code, definition.term,
                    definition.sectionParentText)
            }
        }

        // component template guid
        if (!TextUtils.isEmpty(definition?.componentGuid)) {
            eventData.templateComponentGuid = definition?.componentGuid
            eventData.templateComponentOccurrence = 1
        }

        // The extra definition attributes are copied only when this feature flag is on.
        if(UserFeatureFlags.isFeature23Enabled()){
            eventData.hasDefault = definition?.hasDefault == true
            eventData.helpText = definition?.helpText
            eventData.altText = definition?.altText
            eventData.placeholder = definition?.placeholder
            definition?.let { eventData.readOnly = it.readOnly }
            eventData.minValue = definition?.minValue
            eventData.maxValue = definition?.maxValue
            eventData.label = definition?.label
            eventData.groupName = definition?.groupName
            
            eventData.term = definition?.term
        }

        // With a stored code, unchecked adds the marker and sets uncodedReactionSet, while checked
        // clears both; with no code neither is touched.
        if (!encounterId.isNullOrEmpty() && !isChecked()) {

            event.uncodedReactionSet = true
            eventData.uncodedReaction = AppUtils.getStringResource(StringIds.uncodedReactionMarker)


        } else if (!encounterId.isNullOrEmpty() && isChecked()) {
            
            eventData.uncodedReaction = null
            event.uncodedReactionSet = false

        }

        eventData.ingredientCode = encounterId
        eventData.organismCode = encounterRef

        event.encounterEvents = listOf(eventData)

        // Clearing after the copy means a later buildEvent carries no codes until handleEvent
        // supplies them again.
        if (clearState) {
            clearEncounterState()
        }

        return event
    }

    /**
     * Treats a missing checkbox as unchecked.
     */
    private fun isChecked(): Boolean {
        return checkBox?.isChecked == true
    }

}
