/*
 * Backs one list item that offers a single choice from a pick list. Tapping the value opens a
 * ComponentPickerDialog tagged "ItemPicker"; the chosen index comes back through onIndexSelected,
 * which builds a DateEntryField cell and shows it in the container. handleEvent restores a saved
 * ComponentEvent into a selected cell and a pending cell, where the pending cell comes from events
 * tagged with the secondary event type, and buildEvent turns both back into a ComponentEvent.
 * setDefinition has to run before bind, the click handlers and the event methods, because they all
 * read the component it stores.
 */
package com.beltalia.emismobile.templates.problem

import android.content.Context
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.IndexListener
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.dialogs.ComponentPickerDialog
import com.beltalia.emismobile.templates.format.ViewUtils
import com.beltalia.emismobile.templates.components.DateEntryField

/**
 * Listens for clicks on the value and help views, and acts as the IndexListener that the picker
 * dialog reports the chosen index to.
 */
class SingleSelectPickListViewHolder(private val view: View) : BaseComponentHolder(view), View.OnClickListener, IndexListener {

    private val context: Context = itemView.context
    /**
     * Stays null until setDefinition is called; every read uses a safe call, so an unset
     * definition leaves the views blank instead of throwing.
     */
    private var component: ComponentDefinition? = null

    private var container: LinearLayout? = null
    private var titleView: TextView? = null
    private var valueView: TextView? = null
    private var helpButton: ImageView? = null
    private var statusView: TextView? = null
    private var hintView: TextView? = null
    private var selectedCell: DateEntryField? = null
    /**
     * The value -1 means nothing is chosen, which onActivated and resetState set. This index is
     * passed to the dialog as the preselected row and is used to pick the label from textItems.
     */
    private var selectedIndex = 0
    /**
     * The pending cell and its index hold the secondary-typed entry that buildEvent emits beside,
     * or instead of, the selected cell.
     */
    private var pendingCell: DateEntryField? = null
    private var pendingIndex: Int = 0
    /**
     * Restored from the value and text11 of the events in handleEvent; the comment is written to
     * the selected cell's reference when the feature flag is on.
     */
    private var selectedValue: String? = null
    private var comment: String? = null

    /**
     * The casts throw if a layout id resolves to a different view type. Only the value and help
     * views get this holder as their click listener.
     */
    init {
        container = view.findViewById<View>(ResourceIds.ViewIds.itemContainer) as LinearLayout
        titleView = view.findViewById<View>(ResourceIds.ViewIds.itemTitle) as TextView
        valueView = view.findViewById<View>(ResourceIds.ViewIds.itemValue) as TextView
        valueView?.setOnClickListener(this)
        helpButton = view.findViewById<View>(ResourceIds.ViewIds.itemHelp) as ImageView
        helpButton?.setOnClickListener(this)
        statusView = view.findViewById<View>(ResourceIds.ViewIds.itemStatus) as TextView
        hintView = view.findViewById<View>(ResourceIds.ViewIds.itemHint) as TextView
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        component = definition
    }

    override fun bind() {
        val text = component?.text
        if (text != null) {
            if (component?.required == true) {
                titleView?.text = ViewUtils.createRequiredLabel(text)
            } else {
                titleView?.text = text
            }
        }
        val hintText = component?.tooltip
        if (TextUtils.isEmpty(hintText)) {
            hintView?.visibility = View.GONE
        } else {
            hintView?.visibility = View.VISIBLE
            hintView?.text = hintText
        }
        // The holder needs a FragmentActivity context. A dialog still shown under the "ItemPicker"
        // tag gets this holder as its listener again, but only when its formattedValue matches the
        // description exactly, case included. Two null values also count as equal.
        val fragment = (context as FragmentActivity).supportFragmentManager.findFragmentByTag("ItemPicker")
        if (fragment is ComponentPickerDialog) {
            val desc = component?.description
            if (desc.equals(fragment.formattedValue, false)) {
                fragment.setListener(this)
            }
        }
    }

    /**
     * Clears only the visible choice: pendingCell, selectedValue and comment survive, unlike in
     * resetState.
     */
    override fun onActivated() {
        container?.removeAllViews()
        valueView?.text = ""
        selectedCell = null
        selectedIndex = -1
        statusView?.visibility = View.GONE
    }

    private fun resetState() {
        selectedValue = null
        comment = null
        pendingCell = null
        pendingIndex = -1
        selectedCell = null
        selectedIndex = -1
    }

    override fun onClick(v: View) {
        ViewUtils.hideKeyboard(v, context)
        if (v.id == ResourceIds.ViewIds.itemValue) {
            // selectedIndex can be -1 here, which means the dialog opens with no choice marked.
            val dialog = ComponentPickerDialog.newInstance(component, selectedIndex, adapterPosition)
            dialog.setListener(this)
            dialog.show((context as FragmentActivity).supportFragmentManager, "ItemPicker")
        } else if (v.id == ResourceIds.ViewIds.itemHelp) {
            showHelpPopup(context, helpButton)
        }
    }

    /**
     * Any menu item clears the choice, and returning true marks the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }

    /**
     * The index is both the cell position and the key into textItems. For example, index 2 shows
     * the cell for position 2 labelled textItems[2]. Any earlier cell view is removed first.
     */
    override fun onIndexSelected(index: Int) {
        statusView?.visibility = View.GONE
        selectedIndex = index
        selectedCell = DateEntryField(context, selectedIndex, component, bindingAdapterPosition)
        container?.removeAllViews()
        container?.addView(selectedCell?.rootView)
        valueView?.text = component?.textItems?.get(selectedIndex)
    }

    override fun onDeactivated() {
        // The status view is hidden again by onActivated, onIndexSelected and buildEvent.
        statusView?.visibility = View.VISIBLE
    }

    override fun handleEvent(event: ComponentEvent?) {
        // Clears earlier state first, so a reused holder does not carry an old selection. A null
        // or empty event list falls through to onActivated.
        resetState()
        val events = event?.encounterEvents
        var i = 0
        if (events != null && events.size > 0) {
            selectedValue = events[i].value
            // Events tagged with the secondary type belong to the pending cell, the others to the selected cell
            val secondaryEvents = events.filter { it.eventType.equals(AppUtils.getStringResource(ResourceIds.StringIds.secondaryEventType), false) }
            val untypedEvents = events.filter { it.eventType.isNullOrEmpty() }
            // Events are paired with occurrences by list index, and an event without an occurrence
            // gets no cell. Secondary-typed cells become pending; every other cell becomes the
            // selected cell and is added to the container.
            if (secondaryEvents.isNotEmpty()) {
                var cell: DateEntryField?
                i = 0
                while (i < events.size) {
                    val item = events[i]
                    val occurrence = event?.occurrences?.get(i)
                    cell = if (occurrence != null) {
                        DateEntryField(context, occurrence, component, bindingAdapterPosition)
                    } else {
                        null
                    }
                    cell?.applyEvent(item)
                    if (selectedValue == null) {
                        selectedValue = item.value
                    }
                    if (comment == null) {
                        comment = item.text11
                    }
                    if (cell != null) {
                        if (item.eventType.equals(AppUtils.getStringResource(ResourceIds.StringIds.secondaryEventType), false)) {
                            pendingCell = cell
                            pendingIndex = cell.position
                        } else {
                            selectedCell = cell
                            selectedIndex = cell.position
                            container?.addView(cell.rootView)
                        }
                    }
                    i++
                }
                // i stays 1 only when selectedValue is non-empty and no event has an empty type.
                // In that case the rebuild below is skipped and onActivated clears the selected
                // cell while pendingCell is kept. For example, one secondary event with value "x"
                // restores as secondary-only, and buildEvent then marks the result
                // isSecondaryOnly.
                i = 1
                if (selectedValue.isNullOrEmpty() || secondaryEvents.isEmpty() || untypedEvents.isNotEmpty()) {
                    i = 0
                }

            } else {
                // With no secondary events, the first occurrence, or 0, sets both indexes, and the
                // pending cell is built from the first event. i always ends at 0, so this branch
                // always continues into the rebuild below.
                i = 1
                selectedIndex = event?.occurrences?.getOrNull(0) ?: 0
                if (event?.occurrences?.isNotEmpty() == true) {
                    i = 0
                }
                if (i == 0) {
                    pendingIndex = event?.occurrences?.get(0) ?: 0
                }
                val item = events[0]
                pendingCell = DateEntryField(context, selectedIndex, component, bindingAdapterPosition)
                selectedValue = item.value
                comment = item.text11
                pendingCell?.applyEvent(item)
                i = 0
            }

            // Fills any missing cell from the first event, shows the selected cell and its label,
            // and returns early so that onActivated does not wipe the restored state.
            if (i == 0) {
                if (pendingCell == null) {
                    pendingIndex = event?.occurrences?.get(0) ?: 0
                }
                val item = events[0]
                if (selectedCell == null) {
                    // selectedIndex is still -1 here only when no non-secondary cell was restored.
                    if (selectedIndex < 0) {
                        selectedIndex = event?.occurrences?.getOrNull(0) ?: 0
                    }
                    selectedCell = DateEntryField(context, selectedIndex, component, bindingAdapterPosition)
                    selectedValue = item.value
                    comment = item.text11
                    selectedCell?.applyEvent(item)
                }
                if (pendingCell == null) {
                    pendingCell = DateEntryField(context, selectedIndex, component, bindingAdapterPosition)
                    pendingCell?.applyEvent(item)
                }
                container?.removeAllViews()
                container?.addView(selectedCell?.rootView)
                valueView?.text = component?.textItems?.get(selectedIndex)
                return
            }
        }
        onActivated()
    }


    /**
     * Returns null only when nothing is selected, the component is explicitly not required and no
     * value is held. A null component goes on to build an event.
     */
    override fun buildEvent(reset: Boolean): ComponentEvent? {
        statusView?.visibility = View.GONE
        if (selectedCell == null) {
            if (component?.required == false) {
                if (selectedValue.isNullOrEmpty()) {
                    return null
                }
            }
        }
        val ret = ComponentEvent()
        // The event is valid when the selected cell reports valid or the component is optional,
        // and isComplete is always true.
        ret.isValid = selectedCell?.isValid() == true || component?.required == false
        ret.isComplete = true
        selectedCell?.let { selectedCell->
            if (UserFeatureFlags.isFeature23Enabled()) {
                selectedCell.buildEvent().hasDefault = component?.hasDefault == true
                selectedCell.buildEvent().helpText = component?.helpText
                selectedCell.buildEvent().altText = component?.altText
                selectedCell.buildEvent().placeholder = component?.placeholder
                component?.let {
                    selectedCell.buildEvent().readOnly = it.readOnly
                }
                selectedCell.buildEvent().minValue = component?.minValue
                selectedCell.buildEvent().maxValue = component?.maxValue
                selectedCell.buildEvent().text = component?.text
                selectedCell.buildEvent().groupName = component?.groupName
                selectedCell.buildEvent().term = component?.term
                selectedCell.reference = comment
            }
            // When the selected cell sits at pendingIndex, the value goes into its notes instead
            // of a separate secondary event.
            if (!selectedValue.isNullOrEmpty() && pendingCell != null) {
                if (selectedCell.position == pendingIndex) {
                    selectedCell.notes = selectedValue
                }
            }
            ret.encounterEvents = listOf(selectedCell.buildEvent())
            ret.occurrences = listOf(selectedIndex)
            // The secondary event is added only when the positions differ and a value exists,
            // which keeps occurrences parallel to encounterEvents. For example, selectedIndex 1
            // and pendingIndex 3 give occurrences [1, 3].
            if (pendingCell != null) {
                if (selectedCell.position != pendingIndex) {
                    if (!selectedValue.isNullOrEmpty()) {
                        pendingCell?.let { pendingCell ->
                            val event = pendingCell.buildEvent()
                            event.eventType = AppUtils.getStringResource(ResourceIds.StringIds.secondaryEventType)
                            ret.encounterEvents = ret.encounterEvents?.plus(event)
                            ret.occurrences = ret.occurrences?.plus(pendingIndex)
                        }
                    }
                }
            }
        }
        // With no selected cell, the pending cell alone is sent as a secondary-only event at
        // pendingIndex.
        if (selectedCell == null) {
            if (!selectedValue.isNullOrEmpty() && pendingCell != null) {
                pendingCell?.buildEvent()?.let { it ->
                    ret.isSecondaryOnly = true
                    it.eventType = AppUtils.getStringResource(ResourceIds.StringIds.secondaryEventType)
                    ret.encounterEvents = listOf(it)
                    ret.occurrences = listOf(pendingIndex)
                }
            }
        }
        // State is cleared only after ret is fully built, so the returned event keeps its
        // contents.
        if (reset) {
            resetState()
        }
        return ret
    }

    /**
     * Qualifier codes are ignored by this holder.
     */
    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {
        //do nothing
    }
}
