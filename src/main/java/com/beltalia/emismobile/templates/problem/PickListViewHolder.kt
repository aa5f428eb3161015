/*
 * Shows a pick-list component whose entries are chosen in a code picker dialog, with each chosen
 * code shown as a DateEntryField row in a container. The picker reports additions and removals
 * through onOrderChanged, which keeps childIds, childViews and the container rows at matching
 * indices in ascending id order. handleEvent loads a saved ComponentEvent and sorts encounter
 * events whose text10 equals the default key into selectedViews and selectedIds, apart from the
 * picked rows. buildEvent turns the picked rows back into encounter events and adds any defaults
 * that were not picked, tagged with that key.
 */
package com.beltalia.emismobile.templates.problem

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
import com.beltalia.emismobile.templates.ComponentOrderListener
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.dialogs.CodePickerDialogFragment
import com.beltalia.emismobile.templates.format.ViewUtils
import com.beltalia.emismobile.templates.components.DateEntryField

/**
 * Acts as the click listener for the add text and the icon, and as the picker dialog's
 * ComponentOrderListener.
 */
class PickListViewHolder(itemView: View) : BaseComponentHolder(itemView), View.OnClickListener,
        ComponentOrderListener {

    private val rootView = itemView
    private val context = itemView.context
    private var childContainer: LinearLayout? = null
    private var nameText: TextView? = null
    private var countText: TextView? = null
    private var iconView: ImageView? = null
    private var emptyText: TextView? = null
    /**
     * Rows shown in the container; after onOrderChanged, index i matches childIds[i].
     */
    private var childViews: MutableList<DateEntryField>? = null
    private var childIds: MutableList<Int>? = null
    /**
     * Rows built from default-marked events; the default-marked rows are not added to the
     * container.
     */
    private var selectedViews: MutableList<DateEntryField>? = null
    private var selectedIds: MutableList<Int>? = null
    /**
     * text9 values of loaded events; buildEvent reads them to decide whether to emit defaults when
     * no rows are picked.
     */
    private var textValues: MutableList<String>? = null
    private var definition: ComponentDefinition? = null

    init {
        // Each non-null cast throws if the layout lacks the id, so the holder fails at
        // construction rather than later.
        childContainer = itemView.findViewById<View>(R.id.cc_container) as LinearLayout
        nameText = itemView.findViewById<View>(R.id.cc_name) as TextView
        countText = itemView.findViewById<View>(R.id.cc_count) as TextView
        iconView = itemView.findViewById<View>(R.id.cc_icon) as ImageView
        emptyText = itemView.findViewById<View>(R.id.cc_empty) as TextView
        val addText = itemView.findViewById<View>(R.id.cc_add) as TextView
        // descriptionText is not declared here and is assigned on the base holder.
        descriptionText = itemView.findViewById<View>(R.id.cc_description) as TextView

        addText.setOnClickListener(this)
        iconView?.setOnClickListener(this)
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun bind() {
        val text = definition?.label
        if (text != null) {
            if (definition?.required == true) {
                nameText!!.text = ViewUtils.createRequiredLabel(text)
            } else {
                nameText!!.text = text
            }
        }
        val description = definition?.tooltip
        if (TextUtils.isEmpty(description)) {
            descriptionText!!.visibility = View.GONE
        } else {
            descriptionText!!.visibility = View.VISIBLE
            descriptionText!!.text = description
        }
        // Reattach to a picker dialog that survived a configuration change
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        // The tag matches the one used in onClick, so a dialog restored by the fragment manager
        // can be found again.
        val fragment = fragmentManager.findFragmentByTag("ItemPicker")
        if (fragment is CodePickerDialogFragment) {
            val d = definition?.description
            // Only the holder whose definition description equals the dialog's component tag takes
            // over as listener, using a case-sensitive comparison.
            if (d.equals(fragment.getComponentTag(), false)) {
                fragment.setListener(this)
            }
        }
    }

    /**
     * Clears only the picked rows and childIds; selectedViews, selectedIds and textValues survive,
     * which buildEvent relies on to re-emit loaded defaults.
     */
    override fun onActivated() {
        childContainer!!.removeAllViews()
        countText!!.visibility = View.GONE
        if (childViews != null) {
            childViews!!.clear()
        }
        childIds = null
        emptyText!!.visibility = View.GONE
    }

    override fun onDeactivated() {
        if (childViews == null || childViews!!.isEmpty()) {
            emptyText!!.visibility = View.VISIBLE
        }
    }

    /**
     * Clears every list but not the container; handleEvent removes container views itself in the
     * branches that rebuild rows.
     */
    private fun resetLists() {
        selectedIds = null
        textValues = null
        if (selectedViews != null) {
            selectedViews!!.clear()
        }
        if (childViews != null) {
            childViews!!.clear()
        }
        childIds = null
    }

    override fun onClick(view: View) {
        ViewUtils.hideKeyboard(view, context)
        if (view.id == R.id.cc_add) {
            // The current childIds are passed so the picker opens with the existing picks.
            val dialog = CodePickerDialogFragment.CodePickerFactory.newInstance(definition, childIds, adapterPosition)
            dialog.setListener(this)
            dialog.show((context as FragmentActivity).supportFragmentManager, "ItemPicker")
        } else if (view.id == R.id.cc_icon) {
            showPopupMenu(context, iconView)
        }
    }

    /**
     * Any menu item clears the picks, and returning true marks the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }

    override fun onOrderChanged(itemsAdded: ArrayList<Int>, itemsRemoved: ArrayList<Int>?) {
        emptyText!!.visibility = View.GONE
        if (childIds == null) {
            childIds = ArrayList()
        }
        if (childViews == null) {
            childViews = ArrayList()
        }
        if (itemsRemoved != null) {
            // Removals run before additions, so a code both removed and added in one call ends up
            // present.
            childIds!!.removeAll(itemsRemoved)
        }
        if (itemsRemoved != null) {
            for (removedPosition in itemsRemoved) {
                val iterator = childViews!!.iterator()
                while (iterator.hasNext()) {
                    val holder = iterator.next()
                    // Rows are matched by the position they were created with, which is the picked
                    // id; every matching row is removed, including duplicates.
                    if (holder.position == removedPosition) {
                        iterator.remove()
                        childContainer!!.removeView(holder.rootView)
                    }
                }
            }
        }
        // Insert each new item so that the ids stay in ascending order
        for (newPosition in itemsAdded) {
            // newPosition becomes the row's position, which removal and buildEvent later match on.
            val newHolder = DateEntryField(context, newPosition, definition, bindingAdapterPosition)
            val size = childIds!!.size
            // Example: childIds [3,7,9] and new id 5; the first larger id is 7 at i=1, giving
            // [3,5,7,9]; a new 12 finds no larger id, so -1 becomes size 4; a second 7 goes before
            // 9, after the existing 7.
            var index = -1
            if (!childIds!!.isEmpty()) {
                var i = 0
                while (i < childIds!!.size) {
                    if (childIds!![i] > newPosition) {
                        index = i
                        break
                    }
                    i++
                }
            }
            if (index == -1) {
                index = size
            }
            childIds!!.add(index, newPosition)
            // Inserting at the same index in childIds, the container and childViews keeps all
            // three aligned.
            childContainer!!.addView(newHolder.rootView, index)
            childViews!!.add(index, newHolder)
        }
        updateCountText()
    }

    private fun updateCountText() {
        if (!childIds.isNullOrEmpty()) {
            countText!!.visibility = View.VISIBLE
            countText!!.text = String.format(context.getString(R.string.pick_list_count), childIds?.size)
        } else {
            countText!!.visibility = View.GONE
        }
    }

    override fun handleEvent(event: ComponentEvent?) {
        resetLists()

        // A null event or one without encounter events falls back to onActivated, clearing the
        // picked rows.
        if (event != null && !event.encounterEvents.isNullOrEmpty()) {
            // text10 is compared case-sensitively with the default key string resource.
            val defaults = event.encounterEvents!!.filter { it -> it.text10.equals(AppUtils.getStringResource(R.string.deskey_default), false) }
            var defaultsApplied = false

            // Events marked as defaults are kept apart from the picked items
            if (defaults.isNotEmpty()) {
                if (!event.occurrences.isNullOrEmpty()) {
                    childIds = ArrayList()
                    selectedIds = ArrayList()
                }

                childViews = ArrayList()
                selectedViews = ArrayList()
                childContainer!!.removeAllViews()
                textValues = ArrayList()

                val size = event.encounterEvents!!.size
                for (i in 0..size-1) {
                    val encounterEvent = event.encounterEvents!![i]
                    // occurrences[i] supplies the id for encounterEvents[i], so the two lists are
                    // paired by index.
                    val holder = event.occurrences?.get(i)?.let { DateEntryField(context, it, definition, bindingAdapterPosition) }
                    holder?.applyEvent(encounterEvent)
                    // text9 is collected for each event that has one, even when no row is built
                    // for it.
                    encounterEvent?.text9?.let { textValues!!.add(it) }
                    if (holder != null) {
                        if (encounterEvent.text10.equals(AppUtils.getStringResource(R.string.deskey_default), false)) {
                            selectedViews!!.add(holder)
                            selectedIds!!.add(holder.position)
                        } else {
                            childViews!!.add(holder)
                            childIds!!.add(holder.position)
                            childContainer!!.addView(holder.rootView)
                        }
                    }
                }
                // True only when loaded text exists and every built row is a default; for example,
                // two default events give 2 selected and 0 picked rows, so control goes to
                // onActivated below.
                defaultsApplied = !textValues.isNullOrEmpty() && !selectedViews.isNullOrEmpty() &&
                        childViews.isNullOrEmpty()
            }
            if (!defaultsApplied) {
                // Fills in only the lists the default pass left null or empty; with a mix of
                // picked and default events nothing is rebuilt here.
                if (childViews.isNullOrEmpty()) {
                    childViews = ArrayList()
                    childIds = ArrayList(event.occurrences.orEmpty())
                }
                if (selectedViews.isNullOrEmpty()) {
                    selectedViews = ArrayList()
                    selectedIds = ArrayList(event.occurrences.orEmpty())
                }
                if (textValues.isNullOrEmpty()) {
                    textValues = ArrayList()
                }
                val size = event.encounterEvents!!.size

                // Without separate defaults every event is both a picked item and a default
                if (childViews.isNullOrEmpty()) {
                    childContainer!!.removeAllViews()
                    for (i in 0..size - 1) {
                        val encounterEvent = event.encounterEvents!![i]
                        // getOrNull skips events beyond the id list; the same row object is added
                        // as both a picked row and a default, for example occurrences [4,6] giving
                        // childIds and selectedIds [4,6].
                        val holder = childIds?.getOrNull(i)?.let { DateEntryField(context, it, definition, bindingAdapterPosition) }
                        holder?.applyEvent(encounterEvent)
                        encounterEvent?.text9?.let { textValues!!.add(it) }
                        if (holder == null) continue
                        childContainer!!.addView(holder.rootView)
                        childViews!!.add(holder)
                        selectedViews!!.add(holder)
                    }
                }
                updateCountText()
            } else {
                onActivated()
            }
        } else {
            onActivated()
        }
    }

    override fun buildEvent(clear: Boolean): ComponentEvent? {
        emptyText!!.visibility = View.GONE
        // Returns null only when nothing is picked, no text was loaded and the definition says not
        // required; a null definition does not take this path.
        if (childViews.isNullOrEmpty() && definition?.required == false && textValues.isNullOrEmpty()) {
            return null
        }

        val event = ComponentEvent()
        var valid = false
        // Valid only if every row reports valid; the first invalid row stops the scan, and no rows
        // leaves it false.
        if (!childViews.isNullOrEmpty()) {
            var i = 0
            val size = childViews!!.size
            while (i < size) {
                val holder = childViews!![i]
                if (holder.isValid()) {
                    valid = true
                } else {
                    valid = false
                    break
                }
                i++
            }
        }
        // A non-required component is always valid, even with invalid or missing rows.
        if (!valid && definition?.required == false) {
            valid = true
        }

        event.isValid = valid
        event.flag1 = true
        if (childViews != null) {
            val encounterEvents:ArrayList<EncounterEvent> = ArrayList()
            // Fill missing notes and reference from the matching default entry
            for(i in childViews!!){
                // Matching is by position, and only the first matching default supplies missing
                // notes or reference.
                val defaults: List<DateEntryField>? = selectedViews?.filter { it.position==i.position }
                if(defaults!= null && !defaults.isNullOrEmpty()){
                    if(i.notes.isNullOrEmpty()){
                        i.notes = defaults[0].notes
                    }
                    if(i.reference.isNullOrEmpty()){
                        i.reference = defaults[0].reference
                    }
                }
            }
            for (i in childViews!!) {
                val encounterEvent = i.buildEvent()
                encounterEvents.add(encounterEvent)
            }
            // Defaults that were not picked are appended with the default marker
            val defaults: List<DateEntryField> = childViews!!.filter { i -> selectedViews?.any { j -> j.position ==i.position } == true }
            val selection: List<DateEntryField>? = selectedViews?.filter { j -> defaults.none { it.position == j.position } }
            val ids:ArrayList<Int> = ArrayList()
            if(selection != null) {
                for (i in selection!!) {
                    val encounterEvent = i.buildEvent()
                    encounterEvent.text10 = AppUtils.getStringResource(R.string.deskey_default)
                    encounterEvents.add(encounterEvent)
                    ids.add(i.position)
                }
            }

            event.encounterEvents = encounterEvents
            // If childIds is null here, as after onActivated, occurrences becomes null.
            event.occurrences = childIds?.plus(ids)
        }
        // With no picked rows but loaded text, this replaces whatever the block above set,
        // emitting only the defaults, each tagged with the default key, with flag3 and
        // selectedIds.
        if (childViews.isNullOrEmpty() && !textValues.isNullOrEmpty() && selectedViews != null) {
            val encounterEvents = ArrayList<EncounterEvent>()
            for (i in selectedViews!!) {
                val encounterEvent = i.buildEvent()
                encounterEvent.text10 = AppUtils.getStringResource(R.string.deskey_default)
                encounterEvents.add(encounterEvent)
            }
            event.flag3 = true
            event.encounterEvents = encounterEvents
            event.occurrences = selectedIds
        }
        unifyEventText(event)
        if (clear) {
            // Resetting clears the lists but leaves the container rows in place.
            resetLists()
        }
        return event
    }

    // Copies the first non-empty text11 onto every event
    private fun unifyEventText(event: ComponentEvent){
        // Example: text11 values null, "x", "y" all become "x"; if none is non-empty, nothing
        // changes.
        val defaultEvent = event.encounterEvents?.filter { i -> i.text11?.isNotEmpty() == true }

        if(defaultEvent?.isNotEmpty() == true) {
            val src = defaultEvent?.get(0)?.text11
            event.encounterEvents?.forEach({ event -> event.text11 = src })
        }
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {}
}
