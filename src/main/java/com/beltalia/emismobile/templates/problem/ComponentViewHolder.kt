/*
 * Shows one template component as a list of chosen codes, each drawn by a ProblemComponent child
 * in a container and kept in ascending id order. A code picker dialog calls back onOrderChanged
 * with ids to add and remove. handleEvent rebuilds the children from a saved ComponentEvent and
 * splits pick-list-sourced events from selected ones. buildEvent turns the children back into
 * encounter events, appends unselected pick-list items and copies the first note to every event.
 * Qualifier rows (spinner, text, numeric, date) go into the child container held in lastRow or in
 * the companion's qualifierContainer. setDefinition must come before bind, onClick and
 * handleEvent, since they read the definition.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.Uncoded
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ComponentOrderListener
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.ResourceIds.StringIds
import com.beltalia.emismobile.templates.ResourceIds.ViewIds
import com.beltalia.emismobile.templates.adapter.QualifierSpinnerAdapter
import com.beltalia.emismobile.templates.components.ProblemComponent
import com.beltalia.emismobile.templates.dialogs.CodePickerDialogFragment
import com.beltalia.emismobile.templates.dialogs.QualifierPickerDialogFragment
import com.beltalia.emismobile.templates.format.ViewUtils
import java.util.Calendar

/**
 * Represents a vertical component which contains items to be picked.
 *
 */
class ComponentViewHolder(view: View) : BaseComponentHolder(view),
  View.OnClickListener,
  ComponentOrderListener,
  CodeHistoryListener {

  private val itemContainer: LinearLayout? = view.findViewById(ViewIds.selected_items_container)
  private val nameView: TextView? = view.findViewById(ViewIds.component_label)
  private val countView: TextView?
  private val pickerButton: ImageView?
  private val emptyMessageView: TextView? = view.findViewById(ViewIds.empty_message)
  private val hintView: TextView? = view.findViewById(ViewIds.tooltip_text)
  private var definition: ComponentDefinition? = null
  /**
   * onOrderChanged inserts ids at the first index holding a larger id, so one index addresses this
   * list, childViews and the container's child views alike.
   */
  private var selectedIds: ArrayList<Int>? = null
  /**
   * Children loaded from events tagged with the pick-list source. buildEvent sends back the ones
   * not selected.
   */
  private var pickListViews: MutableList<ProblemComponent>? = null
  private var pickListIds: MutableList<Int>? = null
  /**
   * The text9 values of the loaded events. A non-empty list lets buildEvent emit a pick-list-only
   * event when nothing is selected.
   */
  private var itemValues: MutableList<String>? = null
  private var childViews: ArrayList<ProblemComponent>? = null
  private var qualifierCodes: ArrayList<Any>? = null
  /**
   * Entries for this definition's identifier, handed to every child through watchDateList.
   */
  private var codeHistory: ArrayList<CodeHistoryValue>? = null
  private val rootView : View = view
  private val context: Context = itemView.context
  /**
   * The qualifier container of the child whose qualifier link was last tapped. The add*Row and
   * on*RowRemove methods all act on it.
   */
  private var lastRow :LinearLayout? = null
  /**
   * Overwritten for each child that is built, so it refers only to the last one.
   */
  private var infoLink : TextView? =  null

  init {
    // The layout must contain pick_button: the type is non-null, so a missing view would throw
    // here.
    val button = view.findViewById<TextView>(ViewIds.pick_button)
    button.setOnClickListener(this)
    countView = view.findViewById<View>(ViewIds.pick_count) as TextView?
    pickerButton = view.findViewById<View>(ViewIds.menu_button) as ImageView?
    pickerButton?.setOnClickListener(this)
  }

  override fun setDefinition(definition: ComponentDefinition?) {
    this.definition = definition
  }

  override fun bind() {
    // The local copy lets the smart cast hold inside the let block below.
    val definition = definition

    // Set the label text.
    definition?.label?.let { label ->
      if (definition.required) {
        nameView?.text = ViewUtils.createRequiredLabel(label)
      } else {
        nameView?.text = label
      }
    }

    // Bind tooltip.
    val hintText = definition?.tooltip
    if (TextUtils.isEmpty(hintText)) {
      hintView?.visibility = View.GONE
    } else {
      hintView?.visibility = View.VISIBLE
      hintView?.text = hintText
    }

    // Rebind listener to FragmentDialog if required.
    val manager = (context as FragmentActivity).supportFragmentManager
    // A code picker that was open can be restored while this holder is a new object. Matching the
    // definition's description against the dialog's component tag reattaches only the holder it
    // belongs to.
    val fragment = manager.findFragmentByTag("ItemPicker")
    if (fragment != null && fragment is CodePickerDialogFragment) {
      val codePicker = fragment
      if (definition?.description == codePicker.getComponentTag())
        codePicker.setListener(this)
    }
  }

  /**
   * Clears the shown selection and children but leaves pickListViews, pickListIds and itemValues,
   * which buildEvent may still need.
   */
  override fun onActivated() {
    itemContainer?.removeAllViews()
    countView?.visibility = View.GONE
    childViews?.clear()
    selectedIds = null
    emptyMessageView?.visibility = View.GONE
  }

  /**
   * Drops the loaded state but leaves the child views in the container. handleEvent calls it
   * first, and buildEvent calls it when reset is true.
   */
  private fun resetLists() {
    pickListViews?.clear()
    itemValues = null
    pickListIds = null
    childViews?.clear()
    selectedIds = null
  }

  override fun setCodeHistory(values: HashMap<String, ArrayList<CodeHistoryValue>>?) {
    // With null values the previous codeHistory stays and is sent to the children again. A missing
    // identifier sets it to null.
    if (values != null) {
      definition?.let { codeHistory = values[it.identifier] }
    }
    childViews?.forEach {
      it.watchDateList(codeHistory)
    }
  }

  override fun onClick(view: View) {
    ViewUtils.hideKeyboard(view, context)
    if (view.id == ViewIds.pick_button) {
      // Show picker dialog.
      val itemPicker = CodePickerDialogFragment.newInstance(definition, selectedIds, adapterPosition)
      itemPicker.setListener(this)
      itemPicker.show((context as FragmentActivity).supportFragmentManager, "ItemPicker")
    } else if (view.id == ViewIds.menu_button) {
      // Show pop up menu.
      showPopupMenu(context, pickerButton)
    }
  }

  /**
   * Any menu item clears the selection. Returning true marks the click as handled.
   */
  override fun onMenuItemClick(item: MenuItem): Boolean {
    onActivated()
    return true
  }

  /**
   * Removals run before additions. For example, with selectedIds [2, 5, 9], adding 7 finds the
   * first larger id at index 2 and gives [2, 5, 7, 9]. Adding 12 finds none (-1), so it goes at
   * the end, index 3.
   */
  override fun onOrderChanged(codeIdsToAdd: ArrayList<Int>, codeIdsToRemove: ArrayList<Int>?) {
    // Remove items by position.
    emptyMessageView?.visibility = View.GONE
    if (selectedIds == null) {
      selectedIds = ArrayList()
    }
    if (childViews == null) {
      childViews = ArrayList()
    }
    // removeAll drops every copy of each id, and the loop removes each child whose position equals
    // it, both from the list and from the container.
    codeIdsToRemove?.let { itemIds ->
      selectedIds?.removeAll(itemIds)
      for (itemId in itemIds) {
        val iterator = childViews?.iterator()
        if (iterator != null) {
          while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.position == itemId) {
              iterator.remove()
              itemContainer?.removeView(item.view)
            }
          }
        }
      }
    }
    // Add items by position.
    for (addedId in codeIdsToAdd) {
      val child = ProblemComponent(context, addedId, definition, bindingAdapterPosition)
      child.watchDateList(codeHistory)
      // Find insert position.
      val insertIndex = selectedIds?.size
      val index = selectedIds?.indexOfFirst { it > addedId } ?: -1
      // selectedIds was made non-null above, so insertIndex is set here and -1 always turns into
      // an append.
      val insertPosition = if (index == -1 && insertIndex != null) insertIndex else index
      selectedIds?.add(insertPosition, addedId) // Update the id list.
      itemContainer?.addView(child.view, insertPosition) // Update the view.

      infoLink = child.view.findViewById(ViewIds.qualifier_link)
      val codeItem = definition?.codes?.get(addedId)

      // The link shows only when the feature flag is on and the code has qualifiers. A tap passes
      // the link view, so onCodeClick can find the qualifier container of this child.
      if (UserFeatureFlags.isAnnotationImageDownloadEnabled() && hasQualifiers(codeItem)) {
        infoLink?.visibility = View.VISIBLE
        infoLink?.setOnClickListener {
          onCodeClick(codeItem, it)
        }
      } else {
        infoLink?.visibility = View.GONE
      }
      childViews?.add(insertPosition, child) // Put the ProblemComponent in the list.
    }
    updateCountLabel()
  }

  private fun updateCountLabel() {
    val ids = selectedIds
    if (ids != null && ids.isNotEmpty()) {
      countView?.visibility = View.VISIBLE
      // The count format string gets the number of selected ids. An empty or null list hides the
      // label instead.
      countView?.text = String.format(context.getString(StringIds.pick_list_count), selectedIds?.size)
    } else {
      countView?.visibility = View.GONE
    }
  }

  /**
   * When children exist, each one's requireComment is called. With none, the empty message is
   * shown instead.
   */
  override fun onDeactivated() {
    if (childViews != null && childViews!!.isNotEmpty()) {
      childViews!!.forEach { it.requireComment() }
    } else {
      emptyMessageView?.visibility = View.VISIBLE
    }
  }

  /**
   * Builds one row per entry into the shared qualifierContainer. A Coded entry gets a spinner row
   * only when it has more than one item. An Uncoded entry gets a row by dataType: "Text" and
   * "DateTime" must match exactly, while "Numeric" and "Integer" ignore case. Any other type gets
   * no row.
   */
  override fun setQualifierCodes(codes: ArrayList<Any>) {
    qualifierCodes = codes
    for (itemTag in codes) {
      if (itemTag is Coded) {
        val items = itemTag.items
        if (items != null && items.size > 1) {
          // attachToRoot is false: rootView only supplies layout params, and the row is added to
          // qualifierContainer by hand.
          val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.coded_qualifier_row,rootView as ViewGroup?,false)
          qualifierContainer?.addView(rowView)
          val spinner = rowView.findViewById<Spinner>(ViewIds.qualifier_spinner)
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.coded_remove_button)
          removeBtn.setOnClickListener {
            onCodedRowRemove(it)
          }
          val qualifierTitle = rowView.findViewById<TextView>(ViewIds.coded_title)
          qualifierTitle.text = itemTag.codeDefinition?.term

          prepareQualifierItems(itemTag.items)
          // The adapter stays null when items or codeDefinition is null, and the spinner is then
          // left with no adapter.
          val adapter =
            itemTag.items?.let { qualifierItems ->
              itemTag.codeDefinition?.let {
                QualifierSpinnerAdapter(context, qualifierItems,
                  it
                )
              }
            }
          spinner.adapter = adapter
          spinner.onItemSelectedListener = SpinnerSelectionListener()
        }
        // Skips the Uncoded check, since an entry cannot be both.
        continue
      }
      if (itemTag is Uncoded) {
        val dataType = itemTag.dataType
        val indexText = itemTag.term
        if (dataType == "Text") {
          val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.text_qualifier_row,rootView as ViewGroup?,false)
          qualifierContainer?.addView(rowView)
          val title = rowView.findViewById<TextView>(ViewIds.text_title)
          title.text = indexText
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.text_remove_button)
          removeBtn.setOnClickListener {
            removeQualifierRow(it)
          }
        }

        if(dataType.equals("Numeric",true) || dataType.equals("Integer",true)){
          val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.numeric_qualifier_row,rootView as ViewGroup?,false)
          qualifierContainer?.addView(rowView)
          val title = rowView.findViewById<TextView>(ViewIds.numeric_title)
          title.text = indexText
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.numeric_remove_button)
          removeBtn.setOnClickListener {
            removeNumericRow(it)
          }
        }

        if(dataType == "DateTime"){
          val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.date_qualifier_row,rootView as ViewGroup?,false)
          qualifierContainer?.addView(rowView)
          val title = rowView.findViewById<TextView>(ViewIds.date_title)
          title.text = indexText
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.date_remove_button)
          removeBtn.setOnClickListener {
            removeDateRow(it)
          }

          // Every child of lastRow is cast to LinearLayout. The date click listener is bound only
          // when lastRow holds a date_row child. Binding again just replaces the listener.
          lastRow?.childCount?.let { count ->
            for(i in 0 until count){
              val rowChild = lastRow?.getChildAt(i) as LinearLayout
              if(rowChild.id == ViewIds.date_row){
                val dateText = rowView.findViewById<TextView>(ViewIds.date_value)

                dateText.setOnClickListener{
                  onDateRowClick(dateText,context)
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * A null event returns right after resetLists, so the views already in the container stay.
   * Events whose text10 equals the pick-list source string count as pick-list items.
   */
  override fun handleEvent(event: ComponentEvent?) {
    resetLists()
    if (event == null) {
      return
    }

    // Populate the item container using the contained items.
    val encounterEvents = event.encounterEvents
    if (encounterEvents != null && encounterEvents.size > 0) {
      // Find sourced items if present
      val pickEvents = encounterEvents.filter { it.text10 == AppUtils.getStringResource(StringIds.pick_list_source) }
      var onlyPickListItems = false
      if (pickEvents.isNotEmpty()) {
        // The id lists exist only when occurrences is non-empty. Otherwise no children are built,
        // because each id is read as null.
        if (!event.occurrences.isNullOrEmpty()) {
          selectedIds = ArrayList()
          pickListIds = ArrayList()
        }
        childViews = ArrayList()
        pickListViews = ArrayList()
        itemContainer?.removeAllViews()
        itemValues = ArrayList()
        for (i in encounterEvents.indices) {
          val iEvent = encounterEvents[i]
          // Ids pair with events by index, so when occurrences is not null it needs at least one
          // entry per event, or get throws.
          val itemId = event.occurrences?.get(i)
          var child: ProblemComponent? = null
          if (itemId != null) {
            // Build the component for this item.
            child = ProblemComponent(context, itemId, definition, bindingAdapterPosition)
          }
          child?.setEvent(iEvent)
          val value = iEvent.text9
          if (value != null) {
            itemValues?.add(value)
          }
          if (child != null) {
            // Add the view for this item.
            if (iEvent.text10 == AppUtils.getStringResource(StringIds.pick_list_source)) {
              pickListViews?.add(child)
              pickListIds?.add(child.position)
            } else {
              childViews?.add(child)
              selectedIds?.add(child.position)
              itemContainer?.addView(child.view)
            }
          }
        }
        // True when text values were read, pick-list children exist and nothing was selected. The
        // block below is then skipped and onActivated clears the view, but the pick-list state is
        // kept for buildEvent.
        onlyPickListItems = !itemValues.isNullOrEmpty() && !pickListViews.isNullOrEmpty() && childViews.isNullOrEmpty()
      }

      // Reached when no event came from the pick list or some were selected. If children were
      // already built above, only the count is refreshed.
      if (!onlyPickListItems) {
        if (childViews.isNullOrEmpty()) {
          childViews = ArrayList()
          // Without pick-list events the ids are the occurrences as given. For example, [4, 7]
          // with two events builds children at positions 4 and 7.
          selectedIds = ArrayList(event.occurrences.orEmpty())
        }
        if (pickListViews.isNullOrEmpty()) {
          pickListViews = ArrayList()
          pickListIds = ArrayList(event.occurrences.orEmpty())
        }
        if (itemValues.isNullOrEmpty()) {
          itemValues = ArrayList()
        }
        val size = encounterEvents.size
        if (childViews.isNullOrEmpty()) {
          itemContainer?.removeAllViews()
          for (i in 0 until size) {
            val iEvent = encounterEvents[i]
            // This also reads ids by event index. An event past the end of selectedIds gets no
            // child.
            val itemId = selectedIds?.getOrNull(i)
            val child = if (itemId != null) ProblemComponent(context, itemId, definition, adapterPosition) else null
            child?.setEvent(iEvent)
            val value = iEvent.text9
            if (value != null) {
              itemValues?.add(value)
            }
            child?.view?.let { itemContainer?.addView(it) }
            if (child != null) {
              childViews?.add(child)
              // The same child object goes into both lists, so buildEvent later finds every pick
              // item already picked.
              pickListViews?.add(child)
            }
            infoLink = child?.view?.findViewById<TextView>(ViewIds.qualifier_link)
            val code = child?.code
            if (code != null) {
              if (UserFeatureFlags.isAnnotationImageDownloadEnabled() && hasQualifiers(code)) {
                infoLink?.visibility = View.VISIBLE
                infoLink?.setOnClickListener {
                  val layout = child?.view?.findViewById<LinearLayout>(ViewIds.qualifier_container)
                  // lastRow is set before the qualifiers are shown, since the rows added for a
                  // single qualifier go into it.
                  lastRow = layout
                  showCodeQualifiers(code, layout)
                }
              }
            }
          }
        }
        updateCountLabel()
        return
      }
    }
    // Reached when there are no encounter events or only pick-list items.
    onActivated()
  }

  /**
   * Does nothing on selection. The chosen item stays in the spinner itself.
   */
  class SpinnerSelectionListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // Listener required for adapter but nothing to do here.

    }

    override fun onNothingSelected(parentView: AdapterView<*>?) {
      // Required by adapter listener.
    }
  }

  /**
   * Returns null only when nothing is selected, the definition is present and not required, and
   * there are no item values. With no children, the event is valid only when the definition is
   * present and not required. changed is always true.
   */
  override fun buildEvent(reset: Boolean): ComponentEvent? {
    emptyMessageView?.visibility = View.GONE
    if (childViews.isNullOrEmpty()) {
      if (definition?.required == false && itemValues.isNullOrEmpty()) {
        return null
      }
    }
    val event = ComponentEvent()
    event.valid = if (childViews?.isNotEmpty() == true) {
      childViews?.all { it.isValid() } ?: true
    } else {
      definition?.required == false
    }
    event.changed = true
    childViews?.let { children ->
      val encounterEvents = ArrayList<EncounterEvent>()
      // Take missing texts from the matching pick list item.
      for (child in children) {
        // A selected child takes its comment (associated text) from the pick list item at the
        // same position when its own is empty.
        val matches = pickListViews?.filter { it.position == child.position }
        if (!matches.isNullOrEmpty()) {
          if (child.associatedText.isNullOrEmpty()) {
            child.associatedText = matches[0].associatedText
          }
        }
      }
      children.forEach {
        encounterEvents.add(it.buildEvent())
      }
      // Pick list items that are not selected are sent as pick list events.
      val pickedChildren = children.filter { child -> pickListViews?.any { child.position == it.position } == true }
      val remainingPickItems = pickListViews?.minus(pickedChildren)
      val pickListPositions = ArrayList<Int>()
      remainingPickItems?.forEach {
        val pickEvent = it.buildEvent()
        pickEvent.text10 = AppUtils.getStringResource(StringIds.pick_list_source)
        encounterEvents.add(pickEvent)
        pickListPositions.add(it.position)
      }
      event.encounterEvents = encounterEvents
      // Ids follow the event order: selected ids first, then the remaining pick positions. For
      // example, [3, 8] with a remaining pick at 5 gives [3, 8, 5].
      event.occurrences = selectedIds?.plus(pickListPositions)
    }
    // This replaces anything set above with the pick-list items alone and their stored ids.
    if (childViews.isNullOrEmpty() && !itemValues.isNullOrEmpty()) {
      pickListViews?.let { views ->
        val pickEvents = ArrayList<EncounterEvent>()
        for (child in views) {
          val currentEvent = child.buildEvent()
          currentEvent.text10 = AppUtils.getStringResource(StringIds.pick_list_source)
          pickEvents.add(currentEvent)
        }
        event.pickListOnly = true
        event.encounterEvents = pickEvents
        event.occurrences = pickListIds
      }
    }
    propagateNote(event)
    if (reset) resetLists()
    return event
  }

  /**
   * Copies the first non-empty text11 to every event. For example, notes "", "a", "b" all become
   * "a".
   */
  private fun propagateNote(event: ComponentEvent) {
    val texts = event.encounterEvents?.filter { !it.text11.isNullOrEmpty() }
    if (texts != null && texts.isNotEmpty()) {
      val text = texts[0].text11
      event.encounterEvents?.forEach { it.text11 = text }
    }
  }

  /**
   * Two or more qualifiers open the qualifier picker with coded ones first, then uncoded. Exactly
   * one adds its row straight into lastRow with an empty value. Zero adds nothing.
   */
  private fun showCodeQualifiers(code: Code,view: LinearLayout?){
    val qual = code.qualifiers
    val codedCount = qual?.coded?.size ?: 0
    val uncodedCount = qual?.uncoded?.size ?: 0
    val total = codedCount + uncodedCount
    if (total > 1) {
      val aggregateQualifications = ArrayList<Any>()
      qual?.coded?.forEach{
        aggregateQualifications.add(it)
      }
      qual?.uncoded?.forEach{
        aggregateQualifications.add(it)
      }

      // The picker gets null as the current codes. The container is stored in the shared field, so
      // rows that setQualifierCodes builds land in this child.
      qualifierCodes = null
      qualifierContainer = view
      val qualPicker =
        QualifierPickerDialogFragment.newInstance(definition,qualifierCodes,aggregateQualifications,bindingAdapterPosition, this)
      qualPicker.show((context as FragmentActivity).supportFragmentManager,
        "ItemPicker")

    } else if(total == 1) {
      if(qual?.coded != null && codedCount == 1){

        // With a count of 1, this reads index 0.
        val coded = qual.coded?.get(codedCount - 1)
        if (coded != null) {
          addCodedRow(coded,"")
        }

      } else if(qual?.uncoded != null && uncodedCount == 1){
        // Add a single uncoded row.
        val item = qual.uncoded?.get(uncodedCount - 1)
        if(item?.dataType == "DateTime"){
          addDateRow(item?.term,"")
        }
        else if(item?.dataType == "Text"){

          val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.text_qualifier_row,rootView as ViewGroup?,false)
          lastRow?.addView(rowView)
          val title = rowView.findViewById<TextView>(ViewIds.text_title)
          title.text = item?.term
          val error = rowView.findViewById<TextView>(ViewIds.qualifier_error)
          val textValue = rowView.findViewById<TextView>(ViewIds.text_value)
          textValue.text = ""
          showErrorLayout(context,error,textValue,false)
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.text_remove_button)
          removeBtn.setOnClickListener {
            onUncodedRowRemove(it)
          }

        } else if(item?.dataType.equals("Integer", ignoreCase = true)){
          addNumericRow(item?.term,"")
        } else if(item?.dataType.equals("Numeric",true)){
          addNumericRow(item?.term,"")
        }
      }
    }
  }

  /**
   * The button's parent is the row, and it is removed from whatever container holds it, not only
   * from lastRow.
   */
  private fun removeNumericRow(view: View?) {
    // The parent of the remove button is the row that gets removed from the container holding it.
    val row = view!!.parent as View
    (row.parent as? ViewGroup)?.removeView(row)
  }

  private fun removeQualifierRow(view: View?) {
    val row = view!!.parent as View
    (row.parent as? ViewGroup)?.removeView(row)
  }

  private fun removeDateRow(view: View?) {
    val row = view!!.parent as View
    (row.parent as? ViewGroup)?.removeView(row)
  }

  /**
   * indexText is handed to bindQualifierSpinner with the item. The remove listener is bound only
   * when lastRow holds a coded_row child.
   */
  private fun addCodedRow(item: Coded, indexText: String?) {
    val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.coded_qualifier_row,rootView as ViewGroup?,false)
    lastRow?.addView(rowView)
    val spinner = rowView.findViewById<Spinner>(ViewIds.qualifier_spinner)
    val qualifierTitle = rowView.findViewById<TextView>(ViewIds.coded_title)
    qualifierTitle.text = item.codeDefinition?.term

    bindQualifierSpinner(context, item, spinner, indexText)

    lastRow?.childCount?.let { count ->
      for(i in 0 until count){
        val rowChild = lastRow?.getChildAt(i) as LinearLayout
        if(rowChild.id == ViewIds.coded_row){
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.coded_remove_button)
          removeBtn.setOnClickListener{
            onCodedRowRemove(it)
          }
        }
      }
    }

  }
  /**
   * The date click and remove listeners are bound only when lastRow holds a date_row child.
   */
  private fun addDateRow(title:String?,date: String?,){
    val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.date_qualifier_row,rootView as ViewGroup?,false)
    lastRow?.addView(rowView)

    val qualifierTitle = rowView.findViewById<TextView>(ViewIds.date_title)
    qualifierTitle.text = title
    val cDate = rowView.findViewById<TextView>(ViewIds.date_value)
    cDate.text = date

    lastRow?.childCount?.let { count ->
      for(i in 0 until count){
        val rowChild = lastRow?.getChildAt(i) as LinearLayout
        if(rowChild.id == ViewIds.date_row){
          cDate.setOnClickListener{
            onDateRowClick(cDate,context)
          }
          val removeBtn = rowView.findViewById<ImageView>(ViewIds.date_remove_button)
          removeBtn.setOnClickListener{
            onDateRowRemove(it)
          }
        }
      }
    }
  }

  private fun addNumericRow(title: String?, value: String?) {
    val rowView = LayoutInflater.from(context).inflate(ResourceIds.Layout2.numeric_qualifier_row,rootView as ViewGroup?,false)
    lastRow?.addView(rowView)
    val qualifierTitle = rowView.findViewById<TextView>(ViewIds.numeric_title)
    qualifierTitle.text = title

    val textValue = rowView.findViewById<TextView>(ViewIds.numeric_value)

    val qualifierError = rowView.findViewById<TextView>(ViewIds.qualifier_error)
    // The error layout is set up before the value text is set.
    showErrorLayout(context, qualifierError, textValue, true)

    textValue.text = value

    val removeBtn = rowView.findViewById<ImageView>(ViewIds.numeric_remove_button)
    removeBtn.setOnClickListener {
      onNumericRowRemove(it)
    }
  }

  /**
   * Removes the row from lastRow as it stands when the button is tapped. The remove*Row variants
   * use the row's own parent instead.
   */
  private fun onNumericRowRemove(it: View) {
    lastRow?.removeView(it.parent as View)
  }

  private fun onUncodedRowRemove(view:View) {
    lastRow?.removeView(view.parent as View)
  }

  private fun onCodedRowRemove(view: View) {
    lastRow?.removeView(view.parent as View)
  }

  private fun onDateRowRemove(it: View) {
    lastRow?.removeView(it.parent as View)
  }

  private fun onDateRowClick(dateControl: TextView,context: Context?) {
    showDatePicker(dateControl, context)
  }

  /**
   * Searches the link's parent for the qualifier container. lastRow is set even when data is null.
   */
  private fun onCodeClick(data: Code?,view: View){
    val layout = (view.parent as View).findViewById<LinearLayout>(ViewIds.qualifier_container)
    lastRow = layout
    if (data != null) {
      showCodeQualifiers(data, layout)
    }
  }

  /**
   * The dialog opens at today's date from the default Calendar. A null context shows nothing.
   */
  private fun showDatePicker(dateControl: TextView,context: Context?){
    val calendar = Calendar.getInstance()
    val year = calendar[Calendar.YEAR]
    val month = calendar[Calendar.MONTH]
    val day = calendar[Calendar.DAY_OF_MONTH]
    val listener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
      onDatePicked(dateControl, view, year, monthOfYear, dayOfMonth)
    }
    if(context != null){
      DatePickerDialog(context,
        listener, year, month, day).show()
    }

  }

  private fun onDatePicked(dateControl: TextView,view: DatePicker,year: Int,monthOfYear: Int,dayOfMonth: Int){
    // monthOfYear counts from zero, hence the +1. The day-month-year string is then reformatted
    // from dd-MM-yyyy to dd-MMM-yyyy.
    val dateString = "$dayOfMonth-${monthOfYear + 1}-$year"
    dateControl.text = DateTimeUtils.reformatDate(dateString,"dd-MM-yyyy","dd-MMM-yyyy")

  }

  /**
   * The field lives in the companion, so every holder shares it, and the last assignment from any
   * holder decides where setQualifierCodes adds rows.
   */
  companion object ViewHolderCompanion{
    private var qualifierContainer: LinearLayout? = null
   }
}
