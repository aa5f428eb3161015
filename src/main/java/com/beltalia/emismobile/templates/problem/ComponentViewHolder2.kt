/*
 * Drives one problem-capable template row in a list. The user picks a code from a picker dialog,
 * the row builds a ProblemComponent entry for it, and optional qualifier rows and problem spinners
 * are added beneath. setDefinition supplies the ComponentDefinition and pre-filters problems, bind
 * fills the label and hint, and handleEvent restores a saved event either as a live editable entry
 * or as a hidden history entry. handleEvent, onIndexSelected and onActivated write shared mutable
 * state (entryView, historyEntryView, selectedIndex, entryIndex, encounterDate, encounterRef), and
 * buildEvent reads it, so buildEvent reflects whichever of those ran last. Each qualifier edit,
 * removal or date choice calls notifyEntryChanged so the entry view refreshes.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.Uncoded
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.IndexListener
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.adapter.ProblemDaysAdapter
import com.beltalia.emismobile.templates.adapter.ProblemEpisodeAdapter
import com.beltalia.emismobile.templates.adapter.ProblemSignificanceAdapter
import com.beltalia.emismobile.templates.adapter.ProblemStatusAdapter
import com.beltalia.emismobile.templates.adapter.QualifierSpinnerAdapter
import com.beltalia.emismobile.templates.components.ProblemComponent
import com.beltalia.emismobile.templates.dialogs.ComponentPickerDialog
import com.beltalia.emismobile.templates.dialogs.QualifierPickerDialogFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import com.beltalia.emismobile.templates.format.ViewUtils
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as its own click listener for the picker and clear buttons and its own selection listener
 * for the four problem spinners. It is also the listener handed to ComponentPickerDialog and the
 * code history target, so those call back into it.
 */
class ComponentViewHolder2(view: View) : BaseComponentHolder(view),
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    IndexListener,
    CodeHistoryListener {
    /**
     * Created on first use for the onset end date picker and then reused. handleEvent seeds it
     * from a saved onset end date, so later pickers receive that date.
     */
    private var calendar: java.util.Calendar? = null
    private var component: ComponentDefinition? = null
    private var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    /**
     * Encounter date of the restored event. A non-empty value with no live entry is what makes
     * buildEvent emit a history event instead of returning null.
     */
    private var encounterDate: String? = null
    private var encounterRef: String? = null
    private var entryContainer: LinearLayout? = null
    /**
     * Index of the code in the restored event. It is kept apart from selectedIndex so a history
     * event is written back with its original index; clearState resets it to -1.
     */
    private var entryIndex: Int = 0
    /**
     * Live editable entry for the selected code. Null means nothing is chosen yet, which
     * onDeactivated shows as an error and buildEvent treats as having no entry.
     */
    private var entryView: ProblemComponent? = null
    /**
     * Read-only copy built from the first restored event. buildEvent uses it only while there is
     * no live entry.
     */
    private var historyEntryView: ProblemComponent? = null
    /**
     * Qualifiers last delivered to setQualifierCodes. showQualifiers sets it back to null before
     * handing it to the picker dialog.
     */
    private var qualifierCodes: List<Any>? = null
    /**
     * Problem entries matching the component's code, as filtered by ProblemFilters.
     * onIndexSelected refines the list with the chosen code's values, and the episode spinner
     * adapter receives it.
     */
    private var problems: List<ProblemsEntry>? = null
    /**
     * Container inside the current entry view where qualifier rows are added. It is looked up
     * again whenever the entry view is rebuilt, because the old entry view is discarded.
     */
    private var qualifierContainer: LinearLayout? = null
    private var historyLabel: TextView? = null
    private val rootView: View = view
    private val context: Context = itemView.context
    private var labelView: TextView? = null
    private var pickerButton: TextView? = null
    private var clearButton: ImageView? = null
    /**
     * Position of the chosen code in component.codes, or -1 when none is chosen. It is also passed
     * to the picker dialog and written into the event indexes.
     */
    private var selectedIndex: Int = 0
    private var errorView: TextView? = null
    private var hintView: TextView? = null
    /**
     * Scoped to the fragment tagged "Template" rather than to this holder. It stays null when the
     * context is not a BaseDrawerActivity.
     */
    private var viewModel: AnnotationStoreViewModel? = null
    /**
     * Code history for this component's id, kept so that each newly built entry view can be given
     * it.
     */
    private var historyValues: List<CodeHistoryValue>? = null

    init {
        entryContainer = view.findViewById(R.id.component_entry_container)
        labelView = view.findViewById(R.id.component_label)
        pickerButton = view.findViewById(R.id.component_picker_button)
        // The buttons are optional in the layout, so listeners are attached only when the views
        // exist.
        if (pickerButton != null) {
            pickerButton!!.setOnClickListener(this)
        }
        clearButton = view.findViewById(R.id.component_clear_button)
        if (clearButton != null) {
            clearButton!!.setOnClickListener(this)
        }
        errorView = view.findViewById(R.id.component_error_text)
        hintView = view.findViewById(R.id.component_hint_text)
        // ViewModelProvider returns the same AnnotationStoreViewModel for the same owner, so every
        // holder under that pager fragment reads the same problem entries.
        if (context is BaseDrawerActivity) {
            val templateFragment = (context as BaseDrawerActivity).supportFragmentManager
                .findFragmentByTag("Template") as TemplatePagerFragment
            viewModel = ViewModelProvider(
                templateFragment as ViewModelStoreOwner
            )[AnnotationStoreViewModel::class.java]
        }
    }

    /**
     * Stores the definition and pre-filters problems by the component's code id alone. With no
     * code, or no viewModel, the filter receives null for that input. Call this before bind and
     * before any selection, since both read component.
     */
    override fun setDefinition(definition: ComponentDefinition?) {
        component = definition
        problems = ProblemFilters.findProblems(
            if (component != null && component!!.code != null) {
                component!!.code!!.codeId
            } else {
                null
            },
            null,
            viewModel?.getProblemEntries(),
            null
        )
    }

    /**
     * Fills only the label, the problem title and the hint from the definition, and reattaches a
     * picker that is still open. Entry state is restored separately through handleEvent.
     */
    override fun bind() {
        val name = component?.label

        if (name != null) {
            if (component?.mandatory == true) {
                labelView?.text = ViewUtils.createRequiredLabel(name)
            } else {
                labelView?.text = name
            }
        }
        // The problem title is set only for editable problem components with the feature on;
        // otherwise the title view is left as it is.
        if (component?.readOnly == false && UserFeatureFlags.isProblemsEnabled() && ProblemFilters.isProblemComponent(component)) {
            getProblemTitleView()?.text = name
        }
        val hint = component?.hint
        // A null or empty hint hides the view entirely instead of leaving blank space.
        if (TextUtils.isEmpty(hint)) {
            hintView?.setVisibility(View.GONE)
        } else {
            hintView?.setVisibility(View.VISIBLE)
            hintView?.text = hint
        }

        val fragment: Fragment? = (context as FragmentActivity).supportFragmentManager
            .findFragmentByTag("ItemPicker")
        if (fragment != null && fragment is ComponentPickerDialog) {
            val fragmentName = if (component != null) component!!.pickerKey else null
            val pickerFragment = fragment as ComponentPickerDialog
            // Re-attach to a picker that is still showing for this component
            if (fragmentName.equals(pickerFragment.getComponentKey(), false)) {
                pickerFragment.setListener(this)
            }
        }
    }

    /**
     * Resets the row to its empty state: no entry view, blank picker text, no selection and the
     * error hidden. It leaves encounterDate, encounterRef and historyEntryView alone, so a history
     * entry restored by handleEvent survives this reset and is still emitted by buildEvent.
     */
    override fun onActivated() {
        entryContainer?.removeAllViews()
        pickerButton?.text = ""
        entryView = null
        selectedIndex = -1
        errorView?.visibility = View.GONE
        if (UserFeatureFlags.isProblemsEnabled() && ProblemFilters.isProblemComponent(
                component
            ) && selectedIndex >= 0 && component?.codes?.get(selectedIndex)?.problemDisabled == false
        ) {
            getCustomDaysLayout()?.visibility = View.GONE
            setStatusAdapter(context, getStatusSpinner())
            setSignificanceAdapter(context, getSignificanceSpinner())
            setEpisodeAdapter(context, getEpisodeSpinner(), problems, null, null, null)
            setDaysAdapter(context, getDaysSpinner())
        }
    }

    /**
     * Drops every piece of per-entry state, history included, without touching the views.
     * handleEvent calls it first so nothing from a previously bound event carries into the new
     * one, and buildEvent calls it after a draft build.
     */
    private fun clearState() {
        encounterDate = null
        encounterRef = null
        historyEntryView = null
        entryIndex = -1
        entryView = null
        selectedIndex = -1
    }

    /**
     * If codeHistory or component is null, historyValues keeps its previous value. Pushing the
     * values to an existing entry view handles history that arrives after the entry was built;
     * onIndexSelected handles the reverse order.
     */
    override fun setCodeHistory(codeHistory: HashMap<String, ArrayList<CodeHistoryValue>>?) {
        if (codeHistory != null && component != null) {
            historyValues = codeHistory.get(component!!.id)
        }
        if (entryView != null) {
            entryView!!.setCodeHistory(historyValues)
        }
    }

    override fun onClick(view: View) {
        // The keyboard is hidden first so it does not stay over the dialog or date picker that
        // follows.
        ViewUtils.hideKeyboard(view, context)
        val id = view.id
        if (id == R.id.component_picker_button) {
            // The dialog receives the current selectedIndex and adapter position. The "ItemPicker"
            // tag is what bind later searches for to reattach this holder.
            val fragment = ComponentPickerDialog.newInstance(
                component,
                selectedIndex,
                this.bindingAdapterPosition
            )
            fragment.setListener(this)
            fragment.show(
                (context as FragmentActivity).supportFragmentManager,
                "ItemPicker"
            )
        } else if (id == R.id.component_clear_button) {
            removeRow(context, clearButton)
        } else if (id == R.id.problem_onset_end_date) {
            // Created only when missing, so a date restored in handleEvent is not replaced by a
            // fresh calendar.
            if (calendar == null) {
                calendar = java.util.Calendar.getInstance()
            }
            showDatePicker(calendar!!, context, dateSetListener)
        }
    }

    /**
     * A menu item click resets the row through onActivated and reports the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }

    /**
     * Called with the code position the picker returned. It builds a fresh ProblemComponent for
     * that code, replaces whatever entry the container held, and shows the code's term on the
     * picker button. It then looks up the history label and qualifier container inside the new
     * entry view. Problem spinners are wired only for editable problem components whose chosen
     * code is not problemDisabled; otherwise the problem layout is hidden.
     */
    override fun onIndexSelected(index: Int) {
        errorView?.visibility = View.GONE
        selectedIndex = index
        entryView = ProblemComponent(context, index, component, this.bindingAdapterPosition)
        entryView!!.setCodeHistory(historyValues)
        entryContainer?.removeAllViews()
        if (entryContainer != null && entryView != null) {
            entryContainer!!.addView(entryView!!.view)
        }
        // Expects index to lie within component.codes. With codes null, the term is null and the
        // picker text is cleared.
        val code: Code? =
            if (component?.codes != null)
                component!!.codes!!.get(selectedIndex)
            else
                null
        pickerButton?.text = code?.term
        historyLabel = if (entryContainer != null) {
            entryContainer!!.findViewById(R.id.templates_component_view_holder_history_label)
        } else {
            null
        }
        qualifierContainer = if (entryContainer != null) {
            entryContainer!!.findViewById(R.id.templates_component_view_holder_qualifier_added_list)
        } else {
            null
        }
        // The click listener captures this code, so a later tap on the label opens qualifiers for
        // the code chosen here.
        if (UserFeatureFlags.isQualifiersEnabled() && isQualifierHistoryShown(code)) {
            if (historyLabel != null) {
                historyLabel!!.visibility = View.VISIBLE
                historyLabel!!.setOnClickListener {
                    if (code != null) {
                        showQualifiers(code)
                    }
                }
            }
        } else {
            if (historyLabel != null) {
                historyLabel!!.visibility = View.GONE
            }
        }
        // code?.problemDisabled == false is false both when the flag is true and when it is null,
        // so a code without the flag gets no problem section.
        if (component?.readOnly == false && UserFeatureFlags.isProblemsEnabled() && ProblemFilters.isProblemComponent(
                component
            ) && code?.problemDisabled == false) {
            // Unlike setDefinition, this filter also passes the chosen code's values, which
            // narrows the list the episode spinner receives.
            problems = ProblemFilters.findProblems(
                code.codeId,
                null,
                viewModel?.getProblemEntries(),
                code.values
            )
            // The four spinners are looked up inside the newly added entry view. The setters must
            // run before the adapter calls, which read the spinners back through the getters.
            setProblemLayout(
                if (entryContainer != null)
                    entryContainer!!.findViewById(R.id.templates_problem_component_qualifier_base1)
                else
                    null
            )
            setStatusSpinner(if (entryContainer != null) entryContainer!!.findViewById(R.id.templates_problem_component_qualifier_1) else null)
            setSignificanceSpinner(if (entryContainer != null) entryContainer!!.findViewById(R.id.templates_problem_component_qualifier_2) else null)
            setEpisodeSpinner(if (entryContainer != null) entryContainer!!.findViewById(R.id.templates_problem_component_qualifier_3) else null)
            setDaysSpinner(if (entryContainer != null) entryContainer!!.findViewById(R.id.templates_problem_component_qualifier_4) else null)
            getProblemLayout()?.visibility = View.VISIBLE
            setStatusAdapter(context, getStatusSpinner())
            setSignificanceAdapter(context, getSignificanceSpinner())
            setEpisodeAdapter(context, getEpisodeSpinner(), problems, null, null, null)
            setDaysAdapter(context, getDaysSpinner())
        } else {
            getProblemLayout()?.visibility = View.GONE
        }
    }

    /**
     * Counts coded plus uncoded qualifiers on the code. With more than one, all of them go to a
     * QualifierPickerDialogFragment, coded ones first. With exactly one, a row is inflated
     * straight into qualifierContainer: 1 coded and 0 uncoded adds a spinner row, and 0 coded and
     * 1 uncoded of type "Text" adds a text row. A total of zero, or a single uncoded type other
     * than DateTime, Text, Integer or Numeric, adds nothing.
     */
    private fun showQualifiers(code: Code) {
        val qualifiers = code.qualifiers
        val codedSize = if (qualifiers?.coded != null) qualifiers.coded!!.size else 0
        val uncodedSize = if (qualifiers?.uncoded != null) qualifiers.uncoded!!.size else 0
        val totalSize = codedSize + uncodedSize
        // For example, 2 coded and 1 uncoded give totalSize 3, and the picker receives a list of 3
        // items.
        if (totalSize > 1) {
            val allQualifiers = ArrayList<Any>()
            if (qualifiers?.coded != null) {
                for (codedQulifier in qualifiers.coded!!) {
                    allQualifiers.add(codedQulifier)
                }
            }
            if (qualifiers?.uncoded != null) {
                for (uncoded in qualifiers.uncoded!!) {
                    allQualifiers.add(uncoded)
                }
            }
            qualifierCodes = null
            QualifierPickerDialogFragment.newInstance(
                component,
                qualifierCodes,
                allQualifiers,
                bindingAdapterPosition,
                this
            ).show(
                (context as FragmentActivity).supportFragmentManager,
                "ItemPicker"
            )
        } else if (totalSize == 1) {
            if (qualifiers?.coded != null && codedSize == 1) {
                val codedQualifier = qualifiers.coded?.get(codedSize - 1)
                val codedQualifierView = LayoutInflater.from(context)
                    .inflate(R.layout.templates_coded_qualifier_layout, rootView as ViewGroup?, false)
                qualifierContainer?.addView(codedQualifierView)
                val codedSpinner =
                    codedQualifierView.findViewById<Spinner>(R.id.templates_coded_qualifier_spinner)
                val qLabel =
                    codedQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_label)
                qLabel.text = codedQualifier?.definition?.term
                val removeIcon =
                    codedQualifierView.findViewById<ImageView>(R.id.templates_coded_qualifier_remove)
                // Removes the icon's parent view from the container, then refreshes the entry so
                // the removal is reflected.
                removeIcon.setOnClickListener { view ->
                    qualifierContainer?.removeView(view.parent as View)
                    notifyEntryChanged()
                }
                bindCodedSpinner(codedQualifier, codedSpinner)
                return
            }
            if (qualifiers?.uncoded != null && uncodedSize == 1) {
                val uncoded = qualifiers.uncoded?.get(uncodedSize - 1)
                // DateTime and Text are matched exactly, while Integer and Numeric are matched
                // ignoring case, so a type of "text" adds no row.
                if (uncoded?.type == "DateTime") {
                    val dateRowView =
                        LayoutInflater.from(context)
                            .inflate(R.layout.templates_date_qualifier_layout, rootView as ViewGroup?, false)
                    qualifierContainer?.addView(dateRowView)
                    val dateInfo = dateRowView.findViewById<TextView>(R.id.templates_date_qualifier_text_label)
                    dateInfo.text = uncoded.label
                    val dateRemove = dateRowView.findViewById<ImageView>(R.id.templates_date_qualifier_remove)
                    dateRemove.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                    val dateText = dateRowView.findViewById<TextView>(R.id.templates_date_qualifier_date_text)
                    dateText.setOnClickListener {
                        // Each tap opens the picker on today's date; the previously chosen value
                        // is not passed into the next picker.
                        val dateCalendar = java.util.Calendar.getInstance()
                        DatePickerDialog(
                            context, { _, year, month, day ->
                                val date = (day.toString() + "-" + (month + 1) + "-" + year)
                                dateText.text = (DateTimeUtils.reformatDate(
                                    date,
                                    "dd-MM-yyyy", "dd-MMM-yyyy"
                                ))
                                notifyEntryChanged()
                            }, dateCalendar.get(java.util.Calendar.YEAR),
                            dateCalendar.get(java.util.Calendar.MONTH),
                            dateCalendar.get(java.util.Calendar.DATE)
                        ).show()
                    }
                    return
                }
                if (uncoded?.type == "Text") {
                    val textQualifierView =
                        LayoutInflater.from(context)
                            .inflate(R.layout.templates_text_qualifier_layout, rootView as ViewGroup?, false)
                    qualifierContainer?.addView(textQualifierView)
                    val labelText = textQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_label)
                    val errorIndicator =
                        textQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_error)
                    val editText = textQualifierView.findViewById<TextView>(R.id.coded_qualifier_text)
                    // The last argument is false for free-text rows and true for the numeric rows
                    // below.
                    showTextError(
                        context,
                        errorIndicator,
                        editText,
                        false
                    )
                    labelText.text = uncoded.label
                    // With the watcher attached, every edit in the field refreshes the entry view.
                    addTextWatcher(editText)
                    val removeIcon2 = textQualifierView.findViewById<ImageView>(R.id.coded_qualifier_remove)
                    removeIcon2.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                    return
                }
                if (uncoded?.type.equals("Integer", ignoreCase = true) || uncoded?.type.equals(
                        "Numeric",
                        ignoreCase = true
                    )
                ) {
                    val numericQualifierView = LayoutInflater.from(context)
                        .inflate(R.layout.templates_numeric_qualifier_layout, rootView as ViewGroup?, false)
                    qualifierContainer?.addView(numericQualifierView)
                    val labelText4 =
                        numericQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_label_numeric)
                    val numericValue =
                        numericQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_numeric)
                    val numericError =
                        numericQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_error)
                    showTextError(context, numericError, numericValue, true)
                    labelText4.text = uncoded?.label
                    addTextWatcher(numericValue)
                    val removeIcon3 =
                        numericQualifierView.findViewById<ImageView>(R.id.templates_numeric_qualifier_remove)
                    removeIcon3.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                }
            }
        }
    }

    /**
     * Lets the base holder prepare the item list before the adapter is built. An adapter is set
     * only when items and definition are both non-null. The selection listener is attached
     * whenever a spinner exists, so each selection change refreshes the entry.
     */
    private fun bindCodedSpinner(
        qualifier: Coded?,
        spinner: Spinner?
    ) {
        var arrayAdapter: QualifierSpinnerAdapter? = null
        if (qualifier != null) {
            prepareQualifierItems(qualifier.items)
            val items = qualifier.items
            if (items != null) {
                val definition = qualifier.definition
                if (definition != null) {
                    arrayAdapter =
                        QualifierSpinnerAdapter(context, items, definition)
                }
            }
            if (arrayAdapter != null && spinner != null) {
                spinner.setAdapter(arrayAdapter)
            }
            if (spinner != null) {
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        notifyEntryChanged()
                    }
                }
            }
        }
    }

    /**
     * Single hook for every qualifier change; it does nothing until an entry view exists.
     */
    private fun notifyEntryChanged() {
        entryView?.refreshEntry()
    }

    /**
     * With no entry, it shows the error text whether or not the component is mandatory. With an
     * entry that is not complete, it asks the entry view to require a comment.
     */
    override fun onDeactivated() {
        if (entryView == null) {
            errorView?.visibility = View.VISIBLE
        } else {
            if (!isEntryComplete()) {
                entryView?.requireComment()
            }
            isEntryValid()
        }
    }

    /**
     * Remembers the list and appends one row per supported qualifier to qualifierContainer, after
     * any rows already there. A coded qualifier gets a row only when it has more than one item, so
     * one with a single item or none is skipped. An uncoded qualifier gets a text, numeric or date
     * row by type, with the same case rules as showQualifiers.
     */
    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {
        this.qualifierCodes = qualifierCodes
        for (qualifier in qualifierCodes) {
            if (qualifier is Coded) {
                if (qualifier.items != null && qualifier.items!!.size > 1) {
                    val codedQualifierView = LayoutInflater.from(context).inflate(
                        R.layout.templates_coded_qualifier_layout,
                        rootView as ViewGroup?, false
                    )
                    qualifierContainer?.addView(codedQualifierView)
                    val codedSpinner =
                        codedQualifierView.findViewById<Spinner>(R.id.templates_coded_qualifier_spinner)
                    val removeIcon =
                        codedQualifierView.findViewById<ImageView>(R.id.templates_coded_qualifier_remove)
                    removeIcon.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                    val qLabel =
                        codedQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_label)
                    qLabel.text = qualifier.definition?.term
                    bindCodedSpinner(qualifier, codedSpinner)
                }
            } else if (qualifier is Uncoded) {
                val type = qualifier.type
                if (type == "Text") {
                    val textQualifierView = LayoutInflater.from(context).inflate(
                        R.layout.templates_text_qualifier_layout,
                        rootView as ViewGroup?, false
                    )
                    qualifierContainer?.addView(textQualifierView)
                    val labelText =
                        textQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_label)
                    val errorIndicator =
                        textQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_error)
                    val editText =
                        textQualifierView.findViewById<TextView>(R.id.coded_qualifier_text)
                    showTextError(
                        context,
                        errorIndicator,
                        editText,
                        false
                    )
                    labelText.text = qualifier.label
                    addTextWatcher(editText)
                    val removeIcon2 =
                        textQualifierView.findViewById<ImageView>(R.id.coded_qualifier_remove)
                    removeIcon2.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                }
                if (type.equals("Numeric", ignoreCase = true) || type.equals("Integer", ignoreCase = true)) {
                    val numericQualifierView = LayoutInflater.from(context).inflate(
                        R.layout.templates_numeric_qualifier_layout,
                        rootView as ViewGroup?, false
                    )
                    qualifierContainer?.addView(numericQualifierView)
                    val labelText4 =
                        numericQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_label_numeric)
                    val numericValue =
                        numericQualifierView.findViewById<TextView>(R.id.coded_qualifier_text_numeric)
                    val numericError =
                        numericQualifierView.findViewById<TextView>(R.id.templates_text_qualifier_text_error)
                    showTextError(context, numericError, numericValue, true)
                    labelText4.text = qualifier.label
                    addTextWatcher(numericValue)
                    val removeIcon3 =
                        numericQualifierView.findViewById<ImageView>(R.id.templates_numeric_qualifier_remove)
                    removeIcon3.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                }
                if (type == "DateTime") {
                    val dateRowView = LayoutInflater.from(context).inflate(
                        R.layout.templates_date_qualifier_layout,
                        rootView as ViewGroup?, false
                    )
                    qualifierContainer?.addView(dateRowView)
                    val dateInfo =
                        dateRowView.findViewById<TextView>(R.id.templates_date_qualifier_text_label)
                    dateInfo.text = qualifier.label
                    val dateRemove =
                        dateRowView.findViewById<ImageView>(R.id.templates_date_qualifier_remove)
                    dateRemove.setOnClickListener { view ->
                        qualifierContainer?.removeView(view.parent as View)
                        notifyEntryChanged()
                    }
                    // Walks every child of the container. For each child whose id is the date row
                    // layout id, it sets the click listener on the date text of the row just
                    // added. Setting it again replaces the earlier listener, so the new row ends
                    // up with a single listener.
                    val count = qualifierContainer?.childCount
                    if (count != null && count > 0) {
                        for (i in 0 until count) {
                            val child = qualifierContainer?.getChildAt(i) as LinearLayout
                            if (child.id == R.id.templates_date_qualifier_layout) {
                                val dateText =
                                    dateRowView.findViewById<TextView>(R.id.templates_date_qualifier_date_text)
                                dateText.setOnClickListener { view ->
                                    val calendar = java.util.Calendar.getInstance()
                                    DatePickerDialog(
                                        context, { _, year, month, day ->
                                            val date = (day.toString() + "-" + (month + 1) + "-" + year)
                                            dateText.text = (DateTimeUtils.reformatDate(
                                                date,
                                                "dd-MM-yyyy", "dd-MMM-yyyy"
                                            ))
                                            notifyEntryChanged()
                                        }, calendar.get(java.util.Calendar.YEAR),
                                        calendar.get(java.util.Calendar.MONTH),
                                        calendar.get(java.util.Calendar.DATE)
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the row from a saved ComponentEvent, reading only the first encounter event and the
     * first index. The first event always becomes historyEntryView. If that event is not a history
     * marker, it also becomes the live entryView, with picker text, qualifier label and problem
     * spinners restored, and the method returns. A history marker, or a null or empty event, falls
     * through to onActivated, which empties the view but keeps the history state for buildEvent.
     */
    override fun handleEvent(event: ComponentEvent?) {
        clearState()
        val events = event?.events
        if (events != null && events.isNotEmpty()) {
            encounterDate = events.get(0).encounterDate
            if (event.indexes != null && !event.indexes!!.isEmpty()) {
                // A null first index becomes 0. With no indexes at all, selectedIndex stays at -1
                // from clearState.
                selectedIndex = event.indexes?.get(0) ?: 0
                entryIndex = event.indexes?.get(0) ?: 0
            }
            val savedAnnotation = events.get(0)
            val hIndex = selectedIndex
            historyEntryView = ProblemComponent(context, hIndex, component, this.bindingAdapterPosition)
            encounterDate = savedAnnotation.encounterDate
            encounterRef = savedAnnotation.encounterRef
            historyEntryView?.setEvent(savedAnnotation)
            val displayText = savedAnnotation.displayText
            // Entries marked as history are not restored into the editable entry view
            val isHistoryEntry = encounterDate != null && encounterDate!!.isNotEmpty() && displayText.equals(
                AppUtils.getString(
                    R.string.template_history_label
                ), false
            )
            if (!isHistoryEntry) {
                if (event.indexes != null && event.indexes!!.isNotEmpty()) {
                    selectedIndex = event.indexes?.get(0) ?: 0
                    entryIndex = event.indexes?.get(0) ?: 0
                }
                val nonHistoryAnnotation = events.get(0)
                val index = selectedIndex
                entryView = ProblemComponent(context, index, component, this.bindingAdapterPosition)
                encounterDate = nonHistoryAnnotation.encounterDate
                encounterRef = nonHistoryAnnotation.encounterRef
                entryView?.setEvent(nonHistoryAnnotation)
                if (historyEntryView == null) {
                    historyEntryView = ProblemComponent(context, selectedIndex, component, this.bindingAdapterPosition)
                    historyEntryView?.setEvent(nonHistoryAnnotation)
                }
                // The container is emptied first so the restored entry replaces any view left from
                // an earlier bind.
                entryContainer?.removeAllViews()
                if (entryContainer != null) {
                    entryContainer!!.addView(entryView?.view)
                }
                if (pickerButton != null) {
                    val selectedCode: Code? =
                        component?.codes?.get(selectedIndex)
                    pickerButton!!.text = selectedCode?.term
                }
                val notHistory = entryView?.code
                historyLabel = entryView?.view?.findViewById(R.id.templates_component_view_holder_history_label)
                // Unlike onIndexSelected, the qualifier container is looked up only when the label
                // is tapped, and the label is not hidden when this condition fails.
                if (UserFeatureFlags.isQualifiersEnabled() && isQualifierHistoryShown(notHistory)) {
                    if (historyLabel != null) {
                        historyLabel!!.visibility = View.VISIBLE
                        historyLabel!!.setOnClickListener {
                            qualifierContainer = entryView?.view?.findViewById(R.id.templates_component_view_holder_qualifier_added_list)
                            if (notHistory != null) {
                                showQualifiers(notHistory)
                            }
                        }
                    }
                }
                // The spinners are bound to views in the restored entry even when the problem
                // section is hidden further down.
                setProblemLayout(
                    if (entryView?.view != null)
                        entryView!!.view!!
                            .findViewById(R.id.templates_problem_component_qualifier_base1)
                    else
                        null
                )
                setStatusSpinner(
                    if (entryView?.view != null)
                        entryView!!.view!!
                            .findViewById(R.id.templates_problem_component_qualifier_1)
                    else
                        null
                )
                setSignificanceSpinner(
                    if (entryView?.view != null)
                        entryView!!.view!!
                            .findViewById(R.id.templates_problem_component_qualifier_2)
                    else
                        null
                )
                setEpisodeSpinner(
                    if (entryView?.view != null)
                        entryView!!.view!!
                            .findViewById(R.id.templates_problem_component_qualifier_3)
                    else
                        null
                )
                setDaysSpinner(
                    if (entryView?.view != null)
                        entryView!!.view!!
                            .findViewById(R.id.templates_problem_component_qualifier_4)
                    else
                        null
                )
                // Problem fields are restored only for an active coded entry; a null inactive flag
                // counts as not active.
                if (UserFeatureFlags.isProblemsEnabled() && ProblemFilters.isProblemComponent(
                        component
                    ) && savedAnnotation.codedEntry != null && savedAnnotation.codedEntry!!.inactive == false
                ) {
                    setStatusAdapter(context, getStatusSpinner())
                    setSignificanceAdapter(context, getSignificanceSpinner())
                    // Unlike onActivated, the episode adapter here also receives the saved code
                    // id, the encounter date and the local episode status.
                    setEpisodeAdapter(
                        context,
                        getEpisodeSpinner(),
                        problems,
                        savedAnnotation.codeId,
                        savedAnnotation.encounterDate,
                        if (savedAnnotation.codedEntry != null && savedAnnotation.codedEntry!!.problem != null)
                            savedAnnotation.codedEntry!!.problem!!.localEpisodeStatus
                        else
                            null
                    )
                    setDaysAdapter(context, getDaysSpinner())
                    getProblemLayout()?.visibility = View.VISIBLE
                    val problem = savedAnnotation.codedEntry?.problem
                    if (problem != null) {
                        // Saved API labels map to enum constants, and each constant's ordinal is
                        // used as the spinner position, so the enum order has to match the adapter
                        // order.
                        val statusOrdinal = ProblemStatusEnum.fromApiLabel(problem.problemStatus).ordinal
                        getStatusSpinner()?.setSelection(statusOrdinal)
                        getSignificanceSpinner()?.setSelection(
                            ProblemSignificanceEnum.fromApiLabel(problem.significance).ordinal
                        )
                        // The last status option is the one that asks for an end date
                        if (statusOrdinal != getStatusOptions().size - 1) {
                            getOnsetLayout()?.visibility = View.GONE
                            getEpisodeLayout()?.visibility = View.VISIBLE
                            getEpisodeSpinner()?.setSelection(
                                ProblemEpisodeEnum.fromDisplayName(
                                    problem.episodeStatus
                                ).ordinal
                            )
                            getDaysSpinner()?.setSelection(
                                ProblemDaysEnum.fromApiLabel(
                                    problem.durationDays
                                ).ordinal
                            )
                        } else {
                            // The stored end date text is shown as it is. It is also parsed with
                            // the yyyy-MM-dd HH:mm:ss pattern into the shared calendar that later
                            // date pickers receive.
                            if (problem.onsetEndDateTime != null) {
                                getEndDateView()?.text = problem.onsetEndDateTime
                                calendar = java.util.Calendar.getInstance()
                                calendar?.time = DateTimeUtils.parseDate(
                                    problem.onsetEndDateTime,
                                    "yyyy-MM-dd HH:mm:ss"
                                )
                            }
                            getOnsetLayout()?.visibility = View.VISIBLE
                            getEpisodeLayout()?.visibility = View.GONE
                        }
                    }
                    // Returning here keeps onActivated at the end from wiping the restored entry.
                    return
                }
                getProblemLayout()?.visibility = View.GONE
                return
            }
        }
        onActivated()
    }

    /**
     * Attaches a separate watcher to each field; the watcher only calls back into this holder.
     */
    private fun addTextWatcher(textView: TextView?) {
        if (textView != null) {
            textView.addTextChangedListener(TextChangeWatcher(textView, this))
        }
    }

    /**
     * With an entry, completeness comes from the entry view. Without one, the row counts as
     * complete only when mandatory is explicitly false, so a null component or a null mandatory
     * flag counts as incomplete.
     */
    private fun isEntryComplete(): Boolean {
        if (entryView != null) {
            return entryView?.isComplete == true
        }
        return component?.mandatory == false
    }

    /**
     * A missing entry is treated as valid, so an empty mandatory row fails only through
     * isEntryComplete.
     */
    private fun isEntryValid(): Boolean {
        return entryView == null || entryView?.isValid == true
    }

    /**
     * Returns null only for an optional row with no entry and no encounter date. Otherwise it
     * builds an active event whose validity comes from the two checks. A live entry is copied in,
     * along with the component's problem settings when the problems feature is on. With no live
     * entry but an encounter date and a history entry, a history event is built instead. Example:
     * mandatory false, no entry and encounterDate null give null, while mandatory true in the same
     * state gives an event with isValid false and no encounter events.
     */
    override fun buildEvent(isDraft: Boolean): ComponentEvent? {
        errorView?.visibility = View.GONE
        // mandatory == false is false for a null component, so a row with no definition never
        // takes this early return.
        if ((entryView == null && component?.mandatory == false) && (encounterDate == null || encounterDate!!.isEmpty())) {
            return null
        }
        val event = ComponentEvent()
        event.isValid = (isEntryComplete() && isEntryValid())
        event.isActive = true
        val entry = entryView
        if (entry != null) {
            if (UserFeatureFlags.isProblemsEnabled()) {
                // The problem settings are copied from the definition onto the entry's event on
                // every build, so definition changes show up in the next event.
                entry.getEvent().addProblem = component?.addProblem == true
                entry.getEvent().problemStatus = component?.problemStatus
                entry.getEvent().problemSignificance = component?.problemSignificance
                entry.getEvent().problemEpisode = component?.problemEpisode
                if (component != null) {
                    entry.getEvent().problemRequired = component!!.problemRequired
                }
                entry.getEvent().problemDuration = component?.problemDuration
                entry.getEvent().problemOnsetDate = component?.problemOnsetDate
                entry.getEvent().componentLabel = component?.label
                entry.getEvent().problemSection = component?.problemSection
                entry.getEvent().componentType = component?.componentType
                entry.getEvent().encounterRef = encounterRef
            }
            entry.encounterDate = encounterDate
            entry.encounterRef = encounterRef
            event.events = listOf(entry.getEvent())
            event.indexes = listOf(selectedIndex)
        }

        // Reached with content only when there is no live entry. The display text is overwritten
        // with the history label that handleEvent looks for on restore, and entryIndex keeps the
        // original index.
        if (entryView == null && !(encounterDate == null || encounterDate!!.isEmpty())) {
            val history = historyEntryView
            if (history != null) {
                val histAnnotation: EncounterEvent = history.getEvent()
                event.isHistory = true
                histAnnotation.displayText = AppUtils.getString(R.string.template_history_label)
                event.events = listOf(histAnnotation)
                event.indexes = listOf(entryIndex)
            }
        }

        // A draft build wipes the holder's state after the event is made. A second call without a
        // new handleEvent or selection then yields null for an optional row, or an invalid event
        // without entries for a mandatory one.
        if (isDraft) {
            clearState()
        }
        return event
    }

    /**
     * Shared handler for the four problem spinners; the type of the adapter shows which spinner
     * fired.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (parent?.getAdapter() is ProblemStatusAdapter) {
            // The last status option swaps the episode section for the onset section and opens a
            // date picker at once. For example, with three status options, position 2 does this,
            // while positions 0 and 1 bring back the episode section.
            if (getStatusOptions().isNotEmpty()) {
                getStatusSpinner()?.setSelection(position)
                if (position == getStatusOptions().size - 1) {
                    getEpisodeLayout()?.visibility = View.GONE
                    getOnsetLayout()?.visibility = View.VISIBLE
                    val onsetEndDateInput = getEndDateView()
                    if (calendar == null) {
                        calendar = java.util.Calendar.getInstance()
                    }
                    showDatePicker(calendar!!, onsetEndDateInput)
                } else {
                    getEpisodeLayout()?.visibility = View.VISIBLE
                    getOnsetLayout()?.visibility = View.GONE
                }
            }
        } else if (parent?.getAdapter() is ProblemSignificanceAdapter) {
            getSignificanceSpinner()?.setSelection(position)
        } else if (parent?.getAdapter() is ProblemEpisodeAdapter) {
            // Choosing an episode hides the separate episode text view.
            getEpisodeText()?.visibility = View.GONE
            getEpisodeSpinner()?.setSelection(position)
        } else if (parent?.getAdapter() is ProblemDaysAdapter) {
            val daysLayout = getCustomDaysLayout()
            // Only the CUSTOM days option shows the custom days layout; every other position hides
            // it.
            daysLayout?.visibility = if ((position == ProblemDaysEnum.CUSTOM.ordinal))
                View.VISIBLE
            else
                View.GONE
            getDaysSpinner()?.setSelection(position, true)
        }
    }

    /**
     * Nothing needs resetting when a spinner loses its selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Bridges edits in a qualifier text or numeric field to the holder's notifyEntryChanged.
     */
    private class TextChangeWatcher(
        private val textView: TextView,
        private val holder: ComponentViewHolder2
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Only react when the edited text belongs to the watched view
            val textHash = textView.text?.hashCode() ?: return
            // A field with no text object returns early. Otherwise the hash of the field's current
            // text is compared with the hash of the edited text, with a null edit counting as 0.
            // For the field's own Editable both come from the same object, so the hashes match and
            // the entry refreshes.
            if (textHash == (s?.hashCode() ?: 0)) {
                holder.notifyEntryChanged()
            }
        }
    }
}
