/*
 * Drives one row of a consultation template whose value is a coded entry: a tick box or a numeric
 * value, with optional free text, a review date and qualifier rows, plus a problem section
 * (status, significance, episode, duration, onset and end dates) for non-numeric problem
 * components when that feature flag is on. setDefinition stores the definition and finds matching
 * problem entries, bind wires the views that definition needs, then onActivated resets the row to
 * defaults or handleEvent restores it from a saved ComponentEvent. Listener callbacks keep shared
 * state in step as the user edits: the review date, the onset and end calendars, episodeId and
 * problemsEntryList. buildEvent reads that state back into a new ComponentEvent. setDefinition has
 * to run before bind, and bind before the tick box is first ticked, because the problem spinners
 * are only looked up in bind.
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
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Problem
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.CodedEntry
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.QualifierItems
import com.beltalia.emismobile.entities.templates.Uncoded
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.consultation.problems.ProblemQueries
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.adapter.ProblemDaysAdapter
import com.beltalia.emismobile.templates.adapter.ProblemEpisodeAdapter
import com.beltalia.emismobile.templates.adapter.ProblemSignificanceAdapter
import com.beltalia.emismobile.templates.adapter.ProblemStatusAdapter
import com.beltalia.emismobile.templates.customview.EmisTextView
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.format.DateFormatUtils
import com.beltalia.emismobile.templates.format.ViewUtils
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment
import com.beltalia.emismobile.templates.dialogs.QualifierPickerDialogFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The holder is its own listener for the review date picker, for clicks on the date, help,
 * qualifier and problem date views, for selections on all four problem spinners, for the tick box,
 * and for code history delivery. Its callbacks therefore branch on the view id or the adapter type
 * to tell their sources apart.
 */
class ProblemViewHolder (view: View) : BaseComponentHolder(view), DatePickerDialog.OnDateSetListener,
        View.OnClickListener,AdapterView.OnItemSelectedListener,CompoundButton.OnCheckedChangeListener,
        CodeHistoryListener {

    /**
     * Kept as the row root: it is cast to ViewGroup as the parent when qualifier rows are
     * inflated, and it takes focus in onDeactivated.
     */
    private val mView: View = view
    /**
     * Set once in init from itemView.context. Date and qualifier dialogs cast it to
     * FragmentActivity, so those paths need the row to live in a FragmentActivity.
     */
    private val mContext: Context
    private var mLabelTextView: TextView? = null
    private var startDateTextView: TextView? = null
    /**
     * For non-numeric codes its ticked state is the entry's value (see hasEntryValue). Numeric
     * codes force it ticked and hide it in bind.
     */
    private var mCheckBox: AppCompatCheckBox? = null
    private var numericValueLayout: LinearLayout? = null
    private var numericUnitTextView: TextView? = null
    private var helpImageMedium: ImageView? = null
    private var textValueLayout: LinearLayout? = null
    /**
     * Despite its name, init binds this to the required-field view. It is shown only when
     * onDeactivated finds the input invalid, and hidden again by onActivated, handleEvent and
     * buildEvent.
     */
    private var endDateTextView: TextView? = null
    private var noteTextView: TextView? = null
    private var numericValueEditText: EditText? = null
    private var textValueEditText: EditText? = null
    private var errorTextView: TextView? = null
    private var codeHistoryTextView: TextView? = null
    private var mQualifierButton: TextView? = null
    /**
     * The child rows of this layout are the only source of qualifier values.
     * collectQualifierValues reads them back by each row's root id.
     */
    private var mQualifiersLayout: LinearLayout? = null
    private var mComponentDef: ComponentDefinition? = null
    /**
     * Review date held as "yyyy-MM-dd HH:mm:ss" text. It is set together with problemReviewToday
     * in onActivated, onDateSet and handleEvent, and every problem lookup is made relative to it.
     */
    private var problemReviewDate: String? = null
    private var problemReviewToday: Calendar? = null
    /**
     * Non-null only when a saved encounter was restored by handleEvent. It is what separates
     * editing an existing episode from recording a new one in buildEvent and the spinner logic.
     */
    private var episodeId: String? = null
    private var encounterRef: String? = null
    /**
     * Calendar behind the problem end-date view. It is created lazily when first needed, and
     * replaced when a saved end date parses.
     */
    private var problemEndCal: Calendar? = null
    private var problemDateTextView: TextView? = null
    /**
     * Last set of qualifiers chosen in the picker. It is cleared before the picker opens, so the
     * dialog always starts with no preselection.
     */
    private var qualifierCodes: List<Any>? = null
    private var problemLayout: LinearLayout? = null
    /**
     * Calendar behind the onset date view. It stays null until handleEvent restores an onset or
     * setOnsetDateVisibility shows the onset row.
     */
    private var problemCal: Calendar? = null
    private var problemDateListener: DatePickerDialog.OnDateSetListener? = null
    private var problemDateTimeListener : DatePickerDialog.OnDateSetListener? = null
    /**
     * Problem entries that match this component's code, description id and current qualifiers. It
     * is recomputed whenever the qualifier rows change.
     */
    private var problemsEntryList: List<ProblemsEntry>? = null
    private var problemEntry: ProblemsEntry? = null
    /**
     * Display name of the episode choice from the restored problem. It is passed back when the
     * episode spinner is rebuilt so the saved choice can be reapplied.
     */
    private var episodeState: String? = null

    /**
     * Assigned in init only when the context is a BaseDrawerActivity. Otherwise it stays null and
     * every problem lookup receives null entries.
     */
    private var viewModel: AnnotationStoreViewModel? = null

    /**
     * Stores the definition before bind. When ProblemQueries says problems apply, it matches
     * entries on code id, the current qualifier rows (null if none exist yet) and description id,
     * and keeps the latest match in problemEntry.
     */
    override fun setDefinition(componentDefinition: ComponentDefinition?) {
        this.mComponentDef = componentDefinition
        if (ProblemQueries.shouldLoadProblems(mComponentDef)) {
            val codeId = mComponentDef?.code?.codeId
            val valueList = collectQualifierValues()
            val entries = viewModel?.getOrLoadProblemEntries()
            val descriptionId = mComponentDef?.code?.descriptionId
            problemsEntryList = ProblemQueries.findMatchingProblems(codeId, valueList, entries, descriptionId)
            problemEntry = ProblemQueries.findLatestProblem(problemsEntryList)
        }
    }

    override fun bind() {
        // The label starts empty. When the definition is mandatory it is replaced with the
        // required-marker version, and it is shared by the main label and the problem section
        // label.
        var labelText: CharSequence = ""
        val label = mComponentDef?.label
        if (label != null) {
            labelText = label
            if (mComponentDef?.mandatory == true)
                labelText = ViewUtils.createRequiredLabel(label)
        }
        if (UserFeatureFlags.isProblemEnabled()) {
            // Problem views are looked up only for non-numeric problem components while the
            // feature is on. In every other case these references keep their earlier value, and
            // the ?. calls on them elsewhere do nothing while they are null.
            if (ProblemQueries.isProblemComponent(mComponentDef) && mComponentDef?.code?.isNumeric == false) {
                problemFeatureLabel = mView.findViewById(R.id.problem_label_text_view)
                problemInfoTextView = mView.findViewById(R.id.problem_info_text_view)
                problemSectionLayout = mView.findViewById(R.id.problem_linear_layout)
                problemStatusSpinner = mView.findViewById(R.id.problem_status_spinner)
                problemSignificanceSpinner = mView.findViewById(R.id.problem_significance_spinner)
                problemEpisodeSpinner = mView.findViewById(R.id.problem_episode_spinner)
                numberOfDaysSpinner = mView.findViewById(R.id.problem_days_spinner)
                episodeLayout = mView.findViewById(R.id.problem_episode_layout)
                customDaysLayout = mView.findViewById(R.id.problem_custom_days_layout)
                endDateLayout = mView.findViewById(R.id.problem_end_date_layout)
                problemLayout = mView.findViewById(R.id.problem_onset_date_layout)
                problemDateTextView = mView.findViewById(R.id.problem_calander_text)
                problemDateTextView?.setOnClickListener(this)
                problemEndDateTextView = mView.findViewById(R.id.problem_date_text_view)
                problemEndDateTextView?.setOnClickListener(this)
                problemStartDateTextView = mView.findViewById(R.id.create_new_consultation_start_date_text_view)
                customDaysTextView = mView.findViewById(R.id.problem_custom_days_text_view)
                customDaysErrorTextView = mView.findViewById(R.id.problem_custom_days_error_text_view)
                significanceErrorTextView = mView.findViewById(R.id.problem_significance_error_text_view)
                episodeWarningTextView = mView.findViewById(R.id.problem_episode_warning_text_view)
                newEpisodeTextView = mView.findViewById(R.id.problem_new_episode_text_view)
                endEpisodeCheckBox = mView.findViewById(R.id.problem_end_episode_check_box)
                statusLabelTextView = mView.findViewById(R.id.problem_status_label)
                significanceLabelTextView = mView.findViewById(R.id.problem_significance_label)
                episodeLabelTextView = mView.findViewById(R.id.problem_episode_label)
                daysLabelTextView = mView.findViewById(R.id.problem_days_label)
                onsetLabelTextView = mView.findViewById(R.id.problem_onset_label)
                endDateLabelTextView = mView.findViewById(R.id.problem_end_date_label)
                problemStartDateTextView?.setOnClickListener(this)
                problemStatusSpinner?.onItemSelectedListener = this
                problemSignificanceSpinner?.onItemSelectedListener = this
                problemEpisodeSpinner?.onItemSelectedListener = this
                numberOfDaysSpinner?.onItemSelectedListener = this
                // The two date listeners are crossed with respect to their names:
                // problemDateListener feeds the end-date view (problem_date_text_view), and
                // problemDateTimeListener feeds the onset view (problem_calander_text), as onClick
                // shows.
                problemDateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    updateEndDate(year, monthOfYear, dayOfMonth) }
                problemDateTimeListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    updateOnsetDate(year, monthOfYear, dayOfMonth) }
                problemFeatureLabel?.text = labelText
            }
        }
        mLabelTextView?.text = labelText
        val note: CharSequence? = mComponentDef?.note
        if (TextUtils.isEmpty(note)) {
            noteTextView?.visibility = View.GONE
        } else {
            noteTextView?.visibility = View.VISIBLE
            noteTextView?.text = note
        }
        // The review date and text rows follow the definition's hasDate and hasText flags. bind
        // only sets visibility; the values are filled by onActivated or handleEvent.
        startDateTextView?.visibility = if (mComponentDef?.hasDate == true) View.VISIBLE else View.GONE
        textValueLayout?.visibility = if (mComponentDef?.hasText == true) View.VISIBLE else View.GONE
        val code = mComponentDef?.code
        // For numeric codes the typed number is the value, so the tick box is forced on and
        // hidden. This keeps onCheckedChanged's enabled state on for the text and date inputs.
        if (code != null && code.isNumeric) {
            numericValueLayout?.visibility = View.VISIBLE
            numericUnitTextView?.text = code.unit
            mCheckBox?.isChecked = true
            mCheckBox?.visibility = View.GONE
        } else {
            numericValueLayout?.visibility = View.GONE
            mCheckBox?.visibility = View.VISIBLE
        }
        if (mComponentDef?.hasDate == true) {
            // The "DatePicker" tag matches the one onClick uses, so a dialog recreated after
            // rotation is looked up here. It is rebound only when its guid matches this component.
            val fm = (mContext as FragmentActivity).supportFragmentManager
            val dateFragment = fm.findFragmentByTag("DatePicker")
            if (dateFragment != null && dateFragment is DatePickerFragment) {
                // Reattach a date picker that survived a configuration change to this component
                if (mComponentDef?.guid.equals(dateFragment.componentGuid, false)) {
                    dateFragment.dateSetListener = this
                }
            }
        }
        // Code history is hidden on every bind. setCodeHistory shows it again only when the map
        // holds this component's id.
        codeHistoryTextView?.visibility = View.GONE
    }

    /**
     * Resets the row to its defaults. It is used for fresh rows, for any menu item, and by
     * handleEvent when there is no saved event or the saved episode is resolved.
     */
    override fun onActivated() {
        val code = mComponentDef?.code
        // The review date becomes "now" for dated or problem components. It is stored in the
        // storage pattern and shown as "EEE, d MMM yyyy".
        if (mComponentDef?.hasDate == true || ProblemQueries.isProblemComponent(mComponentDef)) {
            problemReviewToday = Calendar.getInstance()
            problemReviewDate = DateFormatUtils.formatDate(problemReviewToday?.time, "yyyy-MM-dd HH:mm:ss")
            startDateTextView?.text = DateFormatUtils.convertDateFormat(problemReviewDate, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy")
        }
        if (mComponentDef?.hasText == true) textValueEditText?.setText(mComponentDef?.defaultText)
        numericValueEditText?.setText("")
        // Numeric codes stay ticked. Others take defaultChecked, and a change of state fires
        // onCheckedChanged, which enables inputs and fills the problem section.
        if (null != mCheckBox) {
            if (code != null && code.isNumeric)
                mCheckBox!!.isChecked = true
            else
                mCheckBox!!.isChecked = mComponentDef?.defaultChecked == true
        }
        endDateTextView?.visibility = View.GONE
        // Qualifier rows are dropped and the button is re-evaluated with fromEvent false, so it
        // shows only for numeric or default-checked codes.
        mQualifiersLayout?.removeAllViews()
        updateQualifierButton(code,false)
    }

    /**
     * Forgets the restored episode, so the next buildEvent treats the entry as new. It runs at the
     * start of handleEvent and after a buildEvent that asked for it.
     */
    private fun clearEpisodeState() {
        episodeId = null
        encounterRef = null
        episodeState = null
    }

    // The qualifiers button is shown only for complete input that is numeric, checked by default or restored
    private fun updateQualifierButton(code: Code?, fromEvent: Boolean) {
        if (UserFeatureFlags.isQualifiersEnabled() && isInputComplete(code)) {
            if ((code != null && code.isNumeric) || mComponentDef?.defaultChecked == true || fromEvent) {
                mQualifierButton?.visibility = View.VISIBLE
                return
            }
        }
        mQualifierButton?.visibility = View.GONE
    }

    /**
     * Looks up history by the component id. Only the first value of the list is shown. The view
     * becomes visible as soon as the key exists, even when the list is empty or its first value
     * has no value; in that case the text is not changed.
     */
    override fun setCodeHistory(codeHistoryMap: HashMap<String, ArrayList<CodeHistoryValue>>?) {
        val componentDefinition = mComponentDef
        if (componentDefinition == null || codeHistoryMap == null) return
        if (codeHistoryMap.containsKey(componentDefinition.id)) {
            codeHistoryTextView?.visibility = View.VISIBLE
            val codeHistoryValues = codeHistoryMap[componentDefinition.id]
            if (codeHistoryValues != null && !codeHistoryValues.isEmpty()) {
                val codeHistoryValue = codeHistoryMap[componentDefinition.id]?.get(0)
                if (codeHistoryValue?.value != null) {
                    codeHistoryTextView?.text = ViewUtils.formatCodeHistory(codeHistoryValue)
                }
            }
        }
    }

    override fun onCheckedChanged(checkBox: CompoundButton, isChecked: Boolean) {
        // Unticking disables every editable problem input along with the text and date views.
        // Ticking enables them again.
        textValueEditText?.isEnabled = isChecked
        startDateTextView?.isEnabled = isChecked
        problemSignificanceSpinner?.isEnabled = isChecked
        problemStatusSpinner?.isEnabled = isChecked
        problemEpisodeSpinner?.isEnabled = isChecked
        numberOfDaysSpinner?.isEnabled = isChecked
        customDaysTextView?.isEnabled = isChecked
        endEpisodeCheckBox?.isEnabled = isChecked
        problemEndDateTextView?.isEnabled = isChecked
        if (isChecked) {
            val code = mComponentDef?.code
            // Unlike updateQualifierButton, this shows the button for any complete input once
            // ticked, with no check of numeric, default-checked or restored state.
            if (UserFeatureFlags.isQualifiersEnabled() && isInputComplete(code)) {
                mQualifierButton?.visibility = View.VISIBLE
            } else {
                mQualifierButton?.visibility = View.GONE
            }
            if (UserFeatureFlags.isProblemEnabled()) {
                if (ProblemQueries.isProblemComponent(mComponentDef) && code?.isNumeric == false) {
                    problemSectionLayout?.visibility = View.VISIBLE
                    // Each tick rebuilds the status, significance, episode and days spinners.
                    // Significance is preselected from the matching problems at the review date,
                    // and the episode spinner uses the restored episodeId and episodeState.
                    setStatusSpinner(mContext, problemStatusSpinner)
                    setSignificanceSpinner(mContext, problemSignificanceSpinner)
                    ProblemQueries.setSignificanceSelection(problemsEntryList, problemReviewDate, problemSignificanceSpinner)
                    setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, episodeState)
                    setDaysRow(mContext, numberOfDaysSpinner)
                    setAnnotationVisible(true)
                    // Returning here keeps the section visible. Every ticked row that is not a
                    // non-numeric problem component falls through and hides it.
                    return
                }
            }
            problemSectionLayout?.visibility = View.GONE
        } else {
            // When unticked the section keeps its visibility and is only greyed out through the
            // colours below.
            setAnnotationVisible(false)
        }
    }


    /**
     * Ticked rows get the theme colour on labels and a second colour on values and hints. Unticked
     * rows get the plain label colour on both.
     */
    private fun setAnnotationVisible(isVisible: Boolean) {
        val annotationColor: Int
        val annotationHelpImageColor: Int
        if (isVisible) {
            annotationColor = R.color.refactor_color_theme
            annotationHelpImageColor = R.color.refactor_add_text_color
        } else {
            annotationHelpImageColor = R.color.color_text_label
            annotationColor = R.color.color_text_label
        }
        AppUtils.setTextViewColor(mContext, statusLabelTextView, annotationColor)
        AppUtils.setTextViewColor(mContext, significanceLabelTextView, annotationColor)
        AppUtils.setTextViewColor(mContext, episodeLabelTextView, annotationColor)
        AppUtils.setTextViewColor(mContext, daysLabelTextView, annotationColor)
        AppUtils.setTextViewColor(mContext, newEpisodeTextView, annotationHelpImageColor)
        AppUtils.setTextViewColor(mContext, problemEndDateTextView, annotationHelpImageColor)
        AppUtils.setTextViewColor(mContext, problemDateTextView, annotationHelpImageColor)
        AppUtils.setTextViewColor(mContext, episodeWarningTextView, annotationHelpImageColor)
        AppUtils.setTextViewColor(mContext, onsetLabelTextView, annotationHelpImageColor)
        AppUtils.setTextViewColor(mContext, endDateLabelTextView, annotationHelpImageColor)
        // The selected item of each spinner is shown by its first child view
        val statusChild = problemStatusSpinner?.getChildAt(0)
        if (statusChild != null) {
            // The cast assumes each spinner's selected view is a TextView. A spinner that has not
            // laid out a child yet is skipped.
            AppUtils.setTextViewColor(mContext, statusChild as TextView, annotationHelpImageColor)
        }
        val significanceChild = problemSignificanceSpinner?.getChildAt(0)
        if (significanceChild != null) {
            AppUtils.setTextViewColor(mContext, significanceChild as TextView, annotationHelpImageColor)
        }
        val episodeChild = problemEpisodeSpinner?.getChildAt(0)
        if (episodeChild != null) {
            AppUtils.setTextViewColor(mContext, episodeChild as TextView, annotationHelpImageColor)
        }
        val daysChild = numberOfDaysSpinner?.getChildAt(0)
        if (daysChild != null) {
            AppUtils.setTextViewColor(mContext, daysChild as TextView, annotationHelpImageColor)
        }
    }

    override fun onClick(v: View) {
        // The keyboard is hidden before any action, so an open edit text does not stay over a
        // dialog.
        ViewUtils.hideKeyboard(v, mContext)
        val id = v.id
        if (id == R.id.create_new_consultation_help_image_view) {
            showHelpPopup(mContext, helpImageMedium)
        } else if (id == R.id.create_new_consultation_date_text_view
                || id == R.id.create_new_consultation_start_date_text_view) {
            // The picker opens only once a review calendar exists, which onActivated or
            // handleEvent provides. The guid and adapter position let bind rebind the dialog after
            // recreation.
            problemReviewToday?.let {
                val dateFragment = DatePickerFragment.newInstance(mComponentDef?.guid, bindingAdapterPosition, it, null, Calendar.getInstance()
                )
                dateFragment.dateSetListener = this
                dateFragment.show((mContext as FragmentActivity).supportFragmentManager, "DatePicker")
            }
        } else if (id == R.id.create_new_consultation_qualifiers_button) {
            // Both the coded and uncoded lists must be non-null for anything to happen. For
            // example, 2 coded plus 0 uncoded gives 2 and opens the picker, while 1 coded plus 0
            // uncoded adds that single dropdown row directly.
            val qualifiers = mComponentDef?.code?.qualifiers
            val count = qualifiers?.coded?.size
            val reconds = qualifiers?.uncoded?.size
            if (qualifiers != null && count != null && reconds != null) {
                val numberOfQualifiers = count + reconds
                if (numberOfQualifiers > 1) {
                    val qualifierList = ArrayList<Any>()
                    qualifiers.coded?.let { qualifierList.addAll(it) }
                    qualifiers.uncoded?.let { qualifierList.addAll(it) }
                    // The picker is opened with no earlier selection. It reports back through
                    // setQualifierCodes because this holder is passed as its listener.
                    qualifierCodes = null
                    QualifierPickerDialogFragment.newInstance(
                        mComponentDef,
                        qualifierCodes,
                        qualifierList,
                        bindingAdapterPosition, this
                    ).show((mContext as FragmentActivity).supportFragmentManager, "ItemPicker")

                } else if (numberOfQualifiers == 1) {
                    if (qualifiers.coded != null && count == 1) {
                        val coded = qualifiers.coded?.get(count - 1)
                        if (coded != null) {
                            addCodedQualifier(coded, null, false)
                        }
                    } else if (qualifiers.uncoded != null && reconds == 1) {
                        val unCoded = qualifiers.uncoded?.get(reconds - 1)
                        // A single uncoded qualifier becomes a row by its dataType string. Numeric
                        // and Integer share the integer row, and any other type adds nothing.
                        if (unCoded != null && unCoded.dataType == "DateTime") {
                            addDateQualifierRow(unCoded.prompt, "")
                        } else if (unCoded != null && unCoded.dataType == "Text") {
                            addTextQualifierRow(unCoded.prompt, "")
                        } else if (unCoded != null && (unCoded.dataType == "Numeric" ||
                            unCoded.dataType == "Integer")) {
                            addIntegerQualifierRow(unCoded.prompt, "")
                        }
                    }
                }
            }
        } else if (id == R.id.problem_date_text_view) {
            // The end-date calendar is created on first use. The onset calendar is passed as it
            // is, which is null until handleEvent or setOnsetDateVisibility sets it.
            if (problemEndCal == null) problemEndCal = Calendar.getInstance()
            showDatePicker(problemEndCal, mContext, problemDateListener) }
        else if (id == R.id.problem_calander_text) {
            showDatePicker(problemCal, mContext, problemDateTimeListener)
        }
    }

    /**
     * Only year, month and day change, so the calendar keeps its time of day. Nothing happens when
     * the calendar has not been created.
     */
    private fun updateEndDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendarVal = problemEndCal
        if (calendarVal != null) {
            calendarVal.set(Calendar.YEAR, year)
            calendarVal.set(Calendar.MONTH, monthOfYear)
            calendarVal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            showEndDate(calendarVal.time)
        }
    }

    /**
     * Same as updateEndDate but for the onset calendar and view. A null problemCal ignores the
     * pick.
     */
    private fun updateOnsetDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendarVal = problemCal
        if (calendarVal != null) {
            calendarVal.set(Calendar.YEAR, year)
            calendarVal.set(Calendar.MONTH, monthOfYear)
            calendarVal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            showOnsetDate(calendarVal.time)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Any menu item resets the row to defaults through onActivated.
        onActivated()
        return true
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val reviewCalendar = problemReviewToday
        if (reviewCalendar != null) {
            // Calendar.set(year, month, day) takes the zero-based month the picker supplies and
            // keeps the time of day. The stored text is then rebuilt in the storage pattern.
            reviewCalendar.set(year, month, day)
            problemReviewDate = DateFormatUtils.formatDate(reviewCalendar.time, "yyyy-MM-dd HH:mm:ss")
            // The shown text is formatted here with a UK locale directly, while other paths go
            // through DateFormatUtils.
            val format = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
            startDateTextView?.text = format.format(reviewCalendar.time)
            if (UserFeatureFlags.isProblemEnabled() && ProblemQueries.isProblemComponent(mComponentDef) && mComponentDef?.code?.isNumeric == false) {
                // The episode spinner is rebuilt only while the problem section is visible. It is
                // given null as episodeState, so a restored episode choice is not reapplied after
                // the date changes.
                val visibility = problemSectionLayout?.visibility ?: return
                if (visibility == View.VISIBLE)
                    setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, null)
            }
        }
    }

    override fun onDeactivated() {
        // Taking focus on the root pulls it off any edit text before validation reads the inputs.
        mView.requestFocus()
        if (!isInputValid()) {
            endDateTextView?.visibility = View.VISIBLE
        }
        if (UserFeatureFlags.isProblemEnabled() && ProblemQueries.isProblemComponent(mComponentDef) && mComponentDef?.code?.isNumeric == false)
            // The problem checks run only to show their error views. Their result is not used
            // here.
            if (mCheckBox?.isChecked == true) handleSelectedBoolean(mComponentDef?.code?.isNumeric)
    }

    /**
     * Picker results are appended after any existing rows and never replace them. Coded qualifiers
     * get a dropdown only when they have more than one item, so those with zero or one item are
     * skipped.
     */
    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {
        this.qualifierCodes = qualifierCodes
        for (qualifierCode in qualifierCodes) {
            if (qualifierCode is Coded) {
                val items = qualifierCode.items
                if (items != null && items.size > 1) {
                    addCodedQualifier(qualifierCode, null, false)
                }
            } else if (qualifierCode is Uncoded) {
                val dataType = qualifierCode.dataType
                if (dataType == "Text") addTextQualifierRow(qualifierCode.prompt, "")
                if (dataType == "DateTime") addDateQualifierRow(qualifierCode.prompt, "")
                if (dataType == "Numeric" || dataType == "Integer") {
                    addIntegerQualifierRow(qualifierCode.prompt, "")
                }
            }
        }
    }

    private fun addCodedQualifier(coded: Coded, value: String?, isUpdating: Boolean) {
        var updating = isUpdating
        // The row is inflated against the root for layout params but not attached (attachToRoot
        // false). It is then added to the qualifier layout.
        val qualifierLayout = LayoutInflater.from(mContext).inflate(
            R.layout.layout_qualifier_simple_drop_down,
            (mView as ViewGroup),
            false
        )
        mQualifiersLayout?.addView(qualifierLayout)
        val qualifierSpinnerLocal: Spinner = qualifierLayout.findViewById(R.id.spinner_qualifier_simple_drop_down)
        val mLabelTextViewLocal = qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_drop_down_label)
        mLabelTextViewLocal.text = coded.definition?.term
        val cancel = qualifierLayout.findViewById<ImageView>(R.id.qualifier_simple_drop_down_cancel)
        // Removing the row also re-runs the problem match, because the qualifier set has changed.
        cancel.setOnClickListener { removeSpinnerRow(it) }

        // When a saved value is being restored, setSpinnerAdapter receives it so the spinner can
        // start on that value. updating then swallows the first selection callback that follows.
        setSpinnerAdapter(mContext, coded, qualifierSpinnerLocal, value)
        qualifierSpinnerLocal.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selection made while restoring a saved value does not refresh the problems
                if (updating) {
                    updating = false
                    return
                }
                refreshProblemEntries()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Assumes the cancel icon is a direct child of the row root, which is the view removed.
     */
    private fun removeSpinnerRow(cancel: View) {
        mQualifiersLayout?.removeView(cancel.parent as View)
        refreshProblemEntries()
    }

    /**
     * Re-matches problem entries against the current qualifier rows. It then reapplies the
     * significance preselection and rebuilds the episode spinner with a null episodeState. Unlike
     * setDefinition, it leaves problemEntry unchanged.
     */
    internal fun refreshProblemEntries() {
        if (ProblemQueries.shouldLoadProblems(mComponentDef)) {
            val codeId = mComponentDef?.code?.codeId
            val valueList = collectQualifierValues()
            val entries = viewModel?.getOrLoadProblemEntries()
            val descriptionId = mComponentDef?.code?.descriptionId
            problemsEntryList = ProblemQueries.findMatchingProblems(codeId, valueList, entries, descriptionId)
            ProblemQueries.setSignificanceSelection(problemsEntryList, problemReviewDate, problemSignificanceSpinner)
            setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, null)
        }
    }

    private fun addDateQualifierRow(prompt: String?, s1: String?) {
        val qualifierLayout = LayoutInflater.from(mContext).inflate(
            R.layout.layout_qualifier_simple_date_control,
            (mView as ViewGroup),
            false
        )
        mQualifiersLayout?.addView(qualifierLayout)
        qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_date_control_label).text = prompt
        // The value starts with the given text, which is empty for user-added rows and the saved
        // value for restored ones.
        qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_date_control_value).text = s1
        val cancel = qualifierLayout.findViewById<ImageView>(R.id.qualifier_simple_date_control_cancel)
        cancel.setOnClickListener { removeDateRow(it) }
        // The loop casts every row root to LinearLayout. For each date-control root it finds, it
        // sets the click listener on the new row's value view again; the last assignment wins.
        val childCount = mQualifiersLayout?.childCount
        if (childCount != null) {
            for (i in 0 until childCount) {
                val child = mQualifiersLayout?.getChildAt(i) as LinearLayout
                if (child.id == R.id.qualifier_simple_date_control) {
                    val dateControlValue = qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_date_control_value)
                    dateControlValue.setOnClickListener { openQualifierDatePicker(dateControlValue) }
                }
            }
        }
    }

    private fun removeDateRow(cancel: View) {
        mQualifiersLayout?.removeView(cancel.parent as View)
        refreshProblemEntries()
    }

    private fun openQualifierDatePicker(dateControlValue: TextView) {
        // The dialog always opens on today's date, not on the date already shown in the row.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(mContext, { _, selectedYear, selectedMonth, selectedDay ->
            val date = selectedDay.toString() + "-" + (selectedMonth + 1) + "-" + selectedYear
            dateControlValue.text = DateTimeUtils.convertDateFormat(date, "dd-MM-yyyy", "dd-MMM-yyyy")
            refreshProblemEntries()
        }, year, month, dayOfMonth).show()
    }

    private fun addTextQualifierRow(prompt: String?, s1: String?) {
        val qualifierLayout = LayoutInflater.from(mContext).inflate(
            R.layout.layout_qualifier_simple_text_control,
            (mView as ViewGroup),
            false
        )
        mQualifiersLayout?.addView(qualifierLayout)
        qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_text_control_label).text = prompt
        val errorView = qualifierLayout.findViewById<TextView>(R.id.create_new_consultation_error_text_view)
        val valueView = qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_text_control_value)
        // The text is set before the watcher is added, so restoring a value does not re-run the
        // qualifier button check.
        valueView.text = s1
        setTextColorFor(mContext, errorView, valueView, false)
        addTextWatcher(valueView)
        val cancel = qualifierLayout.findViewById<ImageView>(R.id.qualifier_simple_text_control_cancel)
        cancel.setOnClickListener { removeTextRow(it) }
    }

    private fun removeTextRow(cancel: View) {
        mQualifiersLayout?.removeView(cancel.parent as View)
        refreshProblemEntries()
    }

    /**
     * Only onTextChanged acts, and it only re-evaluates the qualifier button. Typing in a text or
     * integer qualifier does not re-run the problem match, unlike date, dropdown and removal
     * changes.
     */
    private fun addTextWatcher(p: TextView?) {
        p?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateQualifierButton(mComponentDef?.code,false)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun addIntegerQualifierRow(prompt: String?, s1: String?) {
        val qualifierLayout = LayoutInflater.from(mContext).inflate(
            R.layout.layout_qualifier_simple_integer_control,
            (mView as ViewGroup),
            false
        )
        mQualifiersLayout?.addView(qualifierLayout)
        qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_integer_control_label).text = prompt
        val errorView = qualifierLayout.findViewById<TextView>(R.id.create_new_consultation_error_text_view)
        val valueView = qualifierLayout.findViewById<TextView>(R.id.qualifier_simple_integer_control_value)
        setTextColorFor(mContext, errorView, valueView, true)
        // As in the text row, the value is set before the watcher is attached.
        valueView.text = s1
        addTextWatcher(valueView)
        val cancel = qualifierLayout.findViewById<ImageView>(R.id.qualifier_simple_integer_control_cancel)
        cancel.setOnClickListener { removeIntegerRow(it) }
    }

    private fun removeIntegerRow(cancel: View) {
        mQualifiersLayout?.removeView(cancel.parent as View)
        refreshProblemEntries()
    }

    /**
     * Rebuilds the row from a saved event. Only the first encounter event is read, and an event
     * with no encounters falls back to the defaults of onActivated.
     */
    override fun handleEvent(componentEvent: ComponentEvent?) {
        // Clearing first stops an episode from an earlier bind leaking into this one.
        clearEpisodeState()
        endDateTextView?.visibility = View.GONE
        val events = componentEvent?.encounterEvents
        if (events != null && events.size > 0) {
            episodeId = events[0].episodeId
            encounterRef = events[0].encounterRef
            val status = events[0].episodeStatus
            // The episode counts as resolved only when it has an id and its status matches the
            // resolved filter string exactly, with case sensitivity. A resolved episode restores
            // nothing and resets to defaults.
            val isResolved: Boolean =
                    !episodeId.isNullOrEmpty() && status.equals(AppUtils.getStringResource(R.string.refactor_resolved_problem_status_filter), false)
            if(!isResolved) {
                val encounterEvent = events[0]
                if (mComponentDef?.hasText == true) textValueEditText?.setText(encounterEvent.textValue)
                if (mComponentDef?.code?.isNumeric == true) {
                    numericValueEditText?.setText(encounterEvent.codedEntry?.numericValue?.value)
                }
                if (mComponentDef?.hasDate == true || ProblemQueries.isProblemComponent(mComponentDef))
                {
                    problemReviewDate = encounterEvent.date
                    // Both the text and the calendar form of the review date come from the saved
                    // date. If it does not parse, problemReviewToday becomes whatever parseDate
                    // returns, and onClick will not open the picker while that is null.
                    problemReviewToday = DateFormatUtils.parseDate(problemReviewDate, "yyyy-MM-dd HH:mm:ss")
                    startDateTextView?.text = DateFormatUtils.convertDateFormat(problemReviewDate, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy")
                }
                val codedEntry = encounterEvent.codedEntry
                if (codedEntry != null) {
                    if (UserFeatureFlags.isQualifiersEnabled()) {
                        // Existing rows are cleared before restoring, so restoring twice does not
                        // duplicate qualifiers.
                        mQualifiersLayout?.removeAllViews()
                        val values = codedEntry.qualifiers
                        val fromEvent = componentEvent?.hasValue == true
                        if (values != null) {
                            for (item in values) {
                                if (item?.dataType != null) {
                                    // Saved identifiers become the row prompts, mirroring
                                    // collectQualifierValues, which saves each prompt as the
                                    // identifier. Integer and Numeric both restore as integer
                                    // rows.
                                    when (item.dataType) {
                                        "Integer" -> {
                                            addIntegerQualifierRow(item.identifier, item.value)
                                        }
                                        "Spinner" -> {
                                            // A saved dropdown value is restored only when a coded
                                            // qualifier of the definition has the saved identifier
                                            // as its definition id. Unmatched values are dropped.
                                            mComponentDef?.code?.qualifiers?.coded?.forEach {
                                                if (it.definition?.id == item.identifier) {
                                                    addCodedQualifier(it, item.value, true)
                                                }
                                            }
                                        }
                                        "Numeric" -> {
                                            addIntegerQualifierRow(item.identifier, item.value)
                                        }
                                        "Text" -> {
                                            addTextQualifierRow(item.identifier, item.value)
                                        }
                                        "DateTime" -> {
                                            addDateQualifierRow(item.identifier, item.value)
                                        }
                                    }
                                }
                            }
                        }
                        updateQualifierButton(mComponentDef?.code, fromEvent)
                    }
                }
                // Setting the tick box fires onCheckedChanged only when its state changes. A newly
                // ticked row therefore has its spinners built before the selections below are
                // applied.
                mCheckBox?.isChecked = mComponentDef?.code?.isNumeric == true || componentEvent?.hasValue == true
                if (UserFeatureFlags.isProblemEnabled() && ProblemQueries.isProblemComponent(mComponentDef)
                        && mComponentDef?.code?.isNumeric == false && mCheckBox?.isChecked == true) {
                    problemSectionLayout?.visibility = View.VISIBLE
                    val codeId = mComponentDef?.code?.codeId
                    // The saved qualifiers are used for matching directly rather than the rebuilt
                    // rows. The unchecked cast expects an ArrayList or null.
                    val qualifiers = codedEntry?.qualifiers as ArrayList<QualifierIdentifierValue>?
                    val entries = viewModel?.getOrLoadProblemEntries()
                    val descriptionId = mComponentDef?.code?.descriptionId
                    problemsEntryList = ProblemQueries.findMatchingProblems(codeId, qualifiers, entries, descriptionId)
                    setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, episodeState)
                    if (codedEntry != null) {
                        val problem = codedEntry.problem
                        if (problem != null) {
                            // The enum ordinal is used as the spinner position, which relies on
                            // problemStatuses listing statuses in enum order.
                            val statusOrdinal = ProblemStatusEnum.fromApiLabel(problem.problemStatus).ordinal
                            problemStatusSpinner?.setSelection(statusOrdinal)
                            episodeState = problem.localEpisodeStatus
                            problemSignificanceSpinner?.setSelection(ProblemSignificanceEnum.fromApiLabel(problem.significance).ordinal)
                            // The last status position shows the end-date row in place of the
                            // episode row, the same split buildEvent makes.
                            if (statusOrdinal != problemStatuses.size - 1) {
                                endDateLayout?.visibility = View.GONE
                                episodeLayout?.visibility = View.VISIBLE
                                val episodeList = problemEpisodes
                                // The saved episode is found by display name. A value not in
                                // problemEpisodes gives -1 and leaves the spinner untouched.
                                val episodeSelectedPosition = episodeList.indexOf(ProblemEpisodeEnum.fromDisplayName(problem.localEpisodeStatus))
                                if (episodeSelectedPosition >= 0) problemEpisodeSpinner?.setSelection(episodeSelectedPosition)
                                // An ended episode is restored only for a new-episode choice whose
                                // coded entry is flagged as ended. In that case the end-episode
                                // box is ticked and the saved end date is shown.
                                if (episodeSelectedPosition >= 0
                                        && problemEpisodes[episodeSelectedPosition].displayName == ProblemEpisodeEnum.NEW_EPISODE.displayName
                                        && codedEntry.isEpisodeEnded == true) {
                                    endEpisodeCheckBox?.isChecked = true
                                    restoreEndDate(problem.onsetEndDateTime)
                                }
                                // With no custom flag saved, the mode is inferred from
                                // durationDays itself. With the flag true the custom row is used
                                // even when durationDays is null, which shows empty text.
                                if (codedEntry.isCustomDuration == null) {
                                    if (ProblemDaysEnum.fromApiLabel(problem.durationDays).displayName == ProblemDaysEnum.CUSTOM.displayName) {
                                        numberOfDaysSpinner?.setSelection(ProblemDaysEnum.CUSTOM.ordinal)
                                        customDaysTextView?.text = AppUtils.getDaysFromNow(problem.durationDays.toString())
                                    } else {
                                        numberOfDaysSpinner?.setSelection(ProblemDaysEnum.fromApiLabel(problem.durationDays).ordinal)
                                    }
                                } else if (codedEntry.isCustomDuration == true) {
                                    numberOfDaysSpinner?.setSelection(ProblemDaysEnum.CUSTOM.ordinal)
                                    customDaysTextView?.text = if (problem.durationDays != null) AppUtils.getDaysFromNow(problem.durationDays.toString()) else ""
                                } else {
                                    numberOfDaysSpinner?.setSelection(ProblemDaysEnum.fromApiLabel(problem.durationDays).ordinal)
                                }
                            } else {
                                restoreEndDate(problem.onsetEndDateTime)
                                endDateLayout?.visibility = View.VISIBLE
                                episodeLayout?.visibility = View.GONE
                            }
                            // The onset falls back to the review date, so a restored problem
                            // always shows an onset when either date parses.
                            val onsetDateTime = problem.onsetStartDateTime ?: problemReviewDate
                            if (onsetDateTime != null) {
                                val calendar = DateFormatUtils.parseDate(onsetDateTime, "yyyy-MM-dd HH:mm:ss")
                                if (calendar != null) {
                                    problemCal = calendar
                                    showOnsetDate(calendar.time)
                                }
                            }
                        }
                    }
                } else {
                    problemSectionLayout?.visibility = View.GONE
                }
                episodeId = encounterEvent.episodeId
                encounterRef = encounterEvent.encounterRef
            }else{
                onActivated()
            }
        } else{
            onActivated()
        }
    }

    /**
     * Makes sure an end calendar exists before parsing. A null or unparsable date keeps the
     * existing calendar and leaves the view text as it was.
     */
    private fun restoreEndDate(dateTime: String?) {
        if (problemEndCal == null) problemEndCal = Calendar.getInstance()
        if (dateTime != null) {
            val calendar = DateFormatUtils.parseDate(dateTime, "yyyy-MM-dd HH:mm:ss")
            if (calendar != null) {
                problemEndCal = calendar
                showEndDate(calendar.time)
            }
        }
    }

    /**
     * Collects the row's current state into a new event without changing the inputs. The exception
     * is replaceUnauthCodes, which clears the episode state afterwards.
     */
    override fun buildEvent(replaceUnauthCodes: Boolean): ComponentEvent {
        endDateTextView?.visibility = View.GONE
        val componentEvent = ComponentEvent()
        // Validity needs both the basic checks and the problem checks. The problem checks only run
        // when the basic ones pass, and they show their error views as a side effect.
        componentEvent.isValid = if (isInputValid()) handleSelectedBoolean(mComponentDef?.code?.isNumeric) else false
        componentEvent.hasValue = hasEntryValue()
        val eventEncounter = EncounterEvent()
        if (mComponentDef?.hasText == true) eventEncounter.textValue = textValueEditText?.text.toString()
        // Problem components carry the review date even without hasDate, as long as a review date
        // is set.
        if (mComponentDef?.hasDate == true) eventEncounter.date = problemReviewDate else if (problemReviewDate != null && ProblemQueries.isProblemComponent(mComponentDef))
            eventEncounter.date = problemReviewDate
        val codedEntry = CodedEntry()
        codedEntry.codeId = mComponentDef?.code?.codeId
        codedEntry.term = mComponentDef?.code?.term
        codedEntry.isProblem = ProblemQueries.isProblemComponent(mComponentDef)
        codedEntry.isNumeric = mComponentDef?.code?.isNumeric == true
        if (mComponentDef?.code?.isNumeric == true) {
            val numericValueStr = numericValueEditText?.text.toString()
            codedEntry.numericValue = CodedEntry.NumericValue(numericValueStr, mComponentDef?.code?.unit)
        }
        if (UserFeatureFlags.isCodeExtensionEnabled() && mComponentDef?.code?.descriptionId != null) {
            codedEntry.descriptionId = mComponentDef?.code?.descriptionId
        }
        if (UserFeatureFlags.isQualifiersEnabled()) {
            // Qualifiers are read from the rows, which gives null when there are none and a
            // possibly empty list when every row lacks a prompt or value.
            codedEntry.qualifiers = collectQualifierValues()
        }
        val problem = Problem()
        if (UserFeatureFlags.isProblemEnabled()) {
            if (ProblemQueries.isProblemComponent(mComponentDef) && mComponentDef?.code?.isNumeric == false) {
                val sectionCodeId = mComponentDef?.section?.codeId
                if (sectionCodeId != null) {
                    // The problem's code id comes from the section's code id, not from the
                    // component's own code.
                    problem.setCodeId(sectionCodeId.toLong())
                    // The problem, if any, that this episode matches at the review date. It drives
                    // the end date and guid choices below.
                    val problemsFound =
                            ProblemQueries.findProblemForEpisode(
                                    problemsEntryList,
                                    problemReviewDate,
                                    episodeId
                            )
                    if (problemStatusSpinner != null) {
                        val statusSelected = problemStatusSpinner!!.selectedItemPosition
                        if (statusSelected >= 0) {
                            problem.setProblemStatus(problemStatuses[statusSelected].apiLabel)
                            // Selecting the last status, the ended one, records an onset end date
                            // through setOnsetEndDate.
                            if (statusSelected == problemStatuses.size - 1) {
                                setOnsetEndDate(problem, problemsFound)
                            }
                        }
                    }
                    if (problemStatusSpinner != null) {
                        val statusSelected = problemStatusSpinner!!.selectedItemPosition
                        // Episode status is sent only for statuses other than the ended one. The
                        // API label is posted and the display name is kept locally for restoring.
                        if (statusSelected >= 0 && statusSelected != problemStatuses.size - 1) {
                            if (problemEpisodeSpinner != null) {
                                val episodeSelected = problemEpisodeSpinner!!.selectedItemPosition
                                if (episodeSelected >= 0) {
                                    val selectedEpisode = problemEpisodes[episodeSelected]
                                    problem.setEpisodeStatus(selectedEpisode.apiPostLabel)
                                    problem.setLocalEpisodeStatus(selectedEpisode.displayName)

                                    // setEndDate writes the onset start date, not an end date, and
                                    // only while the onset row is visible with text.
                                    setEndDate(problem)
                                } }
                        }
                    }

                    if (problemSignificanceSpinner != null) {
                        val selectedSignificance = problemSignificanceSpinner!!.selectedItemPosition
                        if (selectedSignificance >= 0)
                            problem.setSignificance(problemSignificances[selectedSignificance].apiLabel)
                    }

                    if (problemStatusSpinner != null) {
                        val statusSelected = problemStatusSpinner!!.selectedItemPosition
                        if (statusSelected >= 0 && statusSelected != problemStatuses.size - 1) {
                            if (numberOfDaysSpinner != null) {
                                val daysSelected = numberOfDaysSpinner!!.selectedItemPosition
                                if (daysSelected >= 0) {
                                    if (problemDays[daysSelected].displayName == ProblemDaysEnum.CUSTOM.displayName) {
                                        val custom = customDaysTextView?.text
                                        // A custom duration is parsed from the text view's digits.
                                        // The custom flag is saved either way, so restoring knows
                                        // which mode was used.
                                        if (!custom.isNullOrEmpty() && custom != "null") problem.setDurationDays(custom.toString().toInt())
                                        codedEntry.isCustomDuration = true
                                    } else{
                                        codedEntry.isCustomDuration = false
                                        problem.setDurationDays(problemDays[daysSelected].apiLabel)
                                    }
                                } } }
                    }
                    // Ticking the end-episode box flags the entry and records an end date, even
                    // for a status that is not ended.
                    if (endEpisodeCheckBox?.isChecked == true) {
                        codedEntry.isEpisodeEnded = true
                        setOnsetEndDate(problem, problemsFound)
                    }
                    // Called again for every problem, so the onset start date is written whenever
                    // the onset row is visible, whatever the status.
                    setEndDate(problem)
                    val activeFound = ProblemQueries.findActiveAt(problemsEntryList, problemReviewDate)
                    // Work out which existing problem episode this entry belongs to
                    var episodeGuid: String? = null
                    // For a new entry with the ended status, the problem active at the review date
                    // is taken first.
                    if(episodeId == null) {
                        if (problemStatusSpinner?.selectedItem == ProblemStatusEnum.PAST_ENDED_PROBLEM && activeFound != null) {
                            episodeGuid = activeFound.guid }
                    }
                    // A new episode points at the active problem only when this episode has a
                    // match and the active problem is a different one.
                    if(problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.NEW_EPISODE) {
                            if (problemsFound != null && activeFound?.guid != episodeId) episodeGuid = activeFound?.guid
                    }else if ((problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.REVIEW || problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.FLARE_UP) && problemsFound == null ) {
                        val previousProblem = ProblemQueries.findPreviousProblem(problemsEntryList, problemReviewDate, episodeId)
                        if (previousProblem != null) {
                            val reviewDate = DateFormatUtils.parseDate(problemReviewDate, "yyyy-MM-dd HH:mm:ss")
                            if (reviewDate != null) {
                                val reviewTime: Date? = reviewDate.time
                                if (reviewTime != null && reviewTime.compareTo(DateTimeUtils.parseDate(previousProblem.date, "dd-MMM-yyyy")) > 0) {
                                    episodeGuid = previousProblem.guid
                                }
                            }
                        }
                    }
                    // These branches decide last. For an existing episode, the ended status sends
                    // no guid, and a review or flare-up uses the episode's own problem when one is
                    // found. For a new entry, only review or flare-up can keep a guid; every other
                    // choice ends with null.
                    if (episodeId != null) {
                        if (problemStatusSpinner?.selectedItem != ProblemStatusEnum.PAST_ENDED_PROBLEM) {
                            if (problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.REVIEW
                                    || problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.FLARE_UP) {
                                val episodeProblem = ProblemQueries.findEpisodeProblem(problemsEntryList, problemReviewDate, episodeId)
                                if (episodeProblem != null) episodeGuid = episodeProblem.guid
                            }
                        } else {
                            episodeGuid = null
                        }
                    } else {
                        if (problemStatusSpinner?.selectedItem != ProblemStatusEnum.PAST_ENDED_PROBLEM) {
                            if (problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.REVIEW
                                    || problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.FLARE_UP) {
                                if (problemsFound != null) episodeGuid = problemsFound.guid
                            } else {
                                episodeGuid = null
                            }
                        } else {
                            episodeGuid = null
                        }
                    }
                    problem.setProblemGuid(episodeGuid)
                }
            }
        }
        codedEntry.problem = problem
        eventEncounter.codedEntry = codedEntry
        eventEncounter.section = mComponentDef?.section
        // With the link flag on, link details are copied only for linked definitions. With it off,
        // they are always copied.
        if (UserFeatureFlags.isComponentLinkEnabled()) {
            val definition = mComponentDef
            if (definition != null && definition.isLinked) eventEncounter.setLinkDetails(definition.linkId, definition.linkGuid, definition.linkType)
        } else {
            val definition = mComponentDef
            if (definition != null) eventEncounter.setLinkDetails(definition.linkId, definition.linkGuid, definition.linkType)
        }
        // The data item id and its fixed type are set together, and only when the id is non-empty.
        if (!TextUtils.isEmpty(mComponentDef?.dataItemId)) {
            eventEncounter.dataItemId = mComponentDef?.dataItemId
            eventEncounter.dataItemType = 1
        }
        // The extra page, section and template fields, plus the encounter reference, are only sent
        // while the problem feature is on.
        if (UserFeatureFlags.isProblemEnabled()) {
            eventEncounter.isLinked = mComponentDef?.isLinked == true
            eventEncounter.templateId = mComponentDef?.templateId
            eventEncounter.templateName = mComponentDef?.templateName
            eventEncounter.pageId = mComponentDef?.pageId
            mComponentDef?.let { eventEncounter.pageIndex = it.pageIndex }
            eventEncounter.sectionId = mComponentDef?.sectionId
            eventEncounter.sectionName = mComponentDef?.sectionName
            eventEncounter.componentLabel = mComponentDef?.label
            eventEncounter.componentType = mComponentDef?.componentType
            eventEncounter.linkGuid = mComponentDef?.linkGuid
            eventEncounter.encounterRef = encounterRef
        }
        eventEncounter.episodeId = episodeId
        // An existing episode without a value any more is marked as resolved
        if (!episodeId.isNullOrEmpty() && !hasEntryValue()) {
            eventEncounter.episodeStatus = AppUtils.getStringResource(R.string.refactor_resolved_problem_status_filter)
            componentEvent.episodeEnded = true
        }else if (!episodeId.isNullOrEmpty() && hasEntryValue()) {
            eventEncounter.episodeStatus = null
            componentEvent.episodeEnded = false
        }
        componentEvent.encounterEvents = listOf(eventEncounter)
        // After building with replaceUnauthCodes, the episode state is forgotten, so a later build
        // treats the entry as new.
        if (replaceUnauthCodes) clearEpisodeState()
        return componentEvent
    }

    /**
     * Converts the onset text from the display pattern dd-MMM-yyyy back to the storage pattern. An
     * empty text or a hidden onset row leaves the onset unset.
     */
    private fun setEndDate(problem: Problem) {
        val onsetText = problemDateTextView?.text
        if (!onsetText.isNullOrEmpty() && problemLayout?.visibility == View.VISIBLE) {
            problem.setOnsetStartDateTime(DateFormatUtils.convertDateFormat(problemDateTextView?.text?.toString(), "dd-MMM-yyyy", "yyyy-MM-dd HH:mm:ss"))
        }
    }

    /**
     * A mandatory flag that is null counts as mandatory. A numeric row needs non-empty text and
     * any other row needs the box ticked, and read-only rows are always invalid. For example, a
     * numeric row with mandatory null, text "12" and not read-only is valid.
     */
    private fun isInputValid(): Boolean {
        if (mComponentDef?.code?.isNumeric == true) {
            if (mComponentDef?.mandatory != false && numericValueEditText?.text.toString().isEmpty()) {
                return false
            }
            return !isReadOnly
        }
        if (mComponentDef?.mandatory != false && mCheckBox?.isChecked != true) {
            return false
        }
        return !isReadOnly
    }

    /**
     * Both error views are hidden first, so a passing check clears earlier errors. Only ticked
     * non-numeric problem components with the feature on are checked, and every other case returns
     * true.
     */
    private fun handleSelectedBoolean(isNumeric: Boolean?): Boolean {
        customDaysErrorTextView?.visibility = View.GONE
        significanceErrorTextView?.visibility = View.GONE

        if (isNumeric == false && ProblemQueries.isProblemComponent(mComponentDef) && UserFeatureFlags.isProblemEnabled()) {
            if (mCheckBox?.isChecked == true) {
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.shake)
                val status = problemStatusSpinner?.selectedItemPosition
                // Duration is checked only when the status is not the ended one and the days
                // spinner is on its custom entry.
                if (status != null && problemStatuses[status].displayName != ProblemStatusEnum.PAST_ENDED_PROBLEM.displayName) {
                    val numberOfDays = numberOfDaysSpinner?.selectedItemPosition
                    if (numberOfDays != null && numberOfDays >= 0 && problemDays[numberOfDays].displayName == ProblemDaysEnum.CUSTOM.displayName) {
                        val days = customDaysTextView?.text
                        if (days != null) {
                            // Empty text or exactly "0" gives the empty error. Other text is
                            // parsed, and 0 or more than 10000 gives the range error: "00" and
                            // "10001" fail, while "365" passes.
                            if (days.toString().isEmpty() || days == "0") {
                                customDaysTextView?.requestFocus()
                                customDaysTextView?.startAnimation(animation)
                                customDaysErrorTextView?.visibility = View.VISIBLE
                                customDaysErrorTextView?.text = AppUtils.getStringResource(R.string.problem_custom_days_empty_error)
                                customDaysErrorTextView?.startAnimation(animation)
                                return false
                            }
                            if (days.isNotEmpty()) {
                                val getDays = days.toString().toInt()
                                if (getDays == 0 || getDays > 10000) {
                                    customDaysTextView?.requestFocus()
                                    customDaysTextView?.startAnimation(animation)
                                    customDaysErrorTextView?.visibility = View.VISIBLE
                                    customDaysErrorTextView?.text = AppUtils.getStringResource(R.string.problem_custom_days_range_error)
                                    customDaysErrorTextView?.startAnimation(animation)
                                    return false
                                }
                            }
                        }
                    }
                }
                val significance = problemSignificanceSpinner?.selectedItemPosition
                // Significance fails only when position 0 is selected and it is the EMPTY entry.
                // The shake animation and focus go to the spinner.
                if (significance != null && significance == 0 && problemSignificances[significance].displayName == ProblemSignificanceEnum.EMPTY.displayName) {
                    significanceErrorTextView?.visibility = View.VISIBLE
                    significanceErrorTextView?.text = AppUtils.getStringResource(R.string.problem_significance_empty_error)
                    significanceErrorTextView?.startAnimation(animation)
                    problemSignificanceSpinner?.startAnimation(animation)
                    problemSignificanceSpinner?.requestFocus()
                    return false
                }
            }
        }
        return true
    }

    /**
     * The value test behind isValid, hasValue and the episode status: non-empty text for numeric
     * codes, and the tick box for all others.
     */
    private fun hasEntryValue(): Boolean {
        return if (mComponentDef?.code?.isNumeric == true) numericValueEditText?.text.toString().isNotEmpty() else mCheckBox != null && mCheckBox!!.isChecked
    }

    /**
     * Returns null when the layout has no rows, so callers can tell there are no qualifiers from
     * an empty result. Rows are recognised by their root id, and a row with an empty prompt or
     * value is left out.
     */
    private fun collectQualifierValues(): ArrayList<QualifierIdentifierValue>? {
        val qualifierCount = mQualifiersLayout?.childCount
        var qualifiers: ArrayList<QualifierIdentifierValue>? = null
        if (qualifierCount != null && qualifierCount > 0) {
            qualifiers = ArrayList<QualifierIdentifierValue>()

            for (i in 0 until qualifierCount) {
                val child = mQualifiersLayout?.getChildAt(i) ?: continue
                when (child.id) {
                    R.id.qualifier_simple_text_control -> {
                        val prompt = child.findViewById<TextView>(R.id.qualifier_simple_text_control_label)
                        val value = child.findViewById<EditText>(R.id.qualifier_simple_text_control_value)
                        val promptText = prompt.text.toString()
                        val valueText = value.text.toString()
                        if (promptText.isNotEmpty() && valueText.isNotEmpty()) {
                            qualifiers.add(QualifierIdentifierValue(promptText, valueText, "Text"))
                        }
                    }
                    R.id.qualifier_simple_integer_control -> {
                        val prompt = child.findViewById<TextView>(R.id.qualifier_simple_integer_control_label)
                        val value = child.findViewById<EditText>(R.id.qualifier_simple_integer_control_value)
                        val promptStr = prompt.text.toString()
                        val valueStr = value.text.toString()
                        if (promptStr.isNotEmpty() && valueStr.isNotEmpty()) {
                            qualifiers.add(QualifierIdentifierValue(promptStr, valueStr, "Integer"))
                        }
                    }
                    R.id.qualifier_simple_date_control -> {
                        val prompt = child.findViewById<TextView>(R.id.qualifier_simple_date_control_label)
                        val date = child.findViewById<EmisTextView>(R.id.qualifier_simple_date_control_value)
                        val promptText = prompt.text.toString()
                        val dateText = date.text.toString()
                        if (promptText.isNotEmpty() && dateText.isNotEmpty()) {
                            qualifiers.add(QualifierIdentifierValue(promptText, dateText, "DateTime"))

                        }
                    }
                    R.id.qualifier_simple_drop_down_control -> {
                        val spinner = child.findViewById<AppCompatSpinner>(R.id.spinner_qualifier_simple_drop_down)
                        // The cast expects the dropdown adapter to hold QualifierItems. Identifier
                        // and value come from the selected item rather than from the row label.
                        val itm = spinner.selectedItem as QualifierItems
                        val identifier = itm.identifier
                        val value = itm.value
                        if (!identifier.isNullOrEmpty() && !value.isNullOrEmpty()) {
                            qualifiers.add(QualifierIdentifierValue(identifier, value, "Spinner"))
                        }
                    }
                }
            }
        }
        return qualifiers
    }

    /**
     * Builds a QualifierIdentifierValue through its no-argument constructor and setters. The
     * prompt is stored as the identifier and datatype as the data type.
     */
    private fun QualifierIdentifierValue(promptText: String, valueText: String, datatype: String?): QualifierIdentifierValue {
        val qualifierValue = QualifierIdentifierValue()
        qualifierValue.setIdentifier(promptText)
        qualifierValue.setValue(valueText)
        qualifierValue.setDataType(datatype)
        return qualifierValue
    }

    /**
     * All four problem spinners share this handler, told apart by adapter type. Re-selecting the
     * position on the spinner that fired keeps its shown item in step.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = parent?.adapter
        if (adapter is ProblemStatusAdapter) {
            if (problemStatuses.isNotEmpty()) {
                problemStatusSpinner?.setSelection(position)
                val itemAtPosition = parent.getItemAtPosition(position)
                // Active and health administration behave the same way. They rebuild the episode
                // spinner, show the episode row and hide the end date, and show the onset row for
                // a review or flare-up when needsOnsetDate says so.
                if (itemAtPosition == ProblemStatusEnum.ACTIVE_PROBLEM) {
                    setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, episodeState)
                    setEpisodeLayoutVisibility(View.VISIBLE, View.GONE)
                    if (problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.REVIEW
                            || problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.FLARE_UP) {
                        updateOnsetDateVisibility()
                    }
                    return
                }
                if (itemAtPosition == ProblemStatusEnum.HEALTH_ADMINISTRATION) {
                    setEpisodeSpinnerFor(mContext, problemEpisodeSpinner, problemsEntryList, problemReviewDate, episodeId, episodeState)
                    setEpisodeLayoutVisibility(View.VISIBLE, View.GONE)
                    if (problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.REVIEW
                            || problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.FLARE_UP) {
                        updateOnsetDateVisibility()
                    }
                    return
                }
                // The ended status hides the episode and onset rows and prefills the end date. The
                // end-date row shows for new entries and stays hidden when an existing episode is
                // being edited, whether or not an active problem is found.
                if (itemAtPosition == ProblemStatusEnum.PAST_ENDED_PROBLEM) {
                    if (episodeId == null && ProblemQueries.findActiveAt(problemsEntryList, problemReviewDate) != null) {
                        setEpisodeLayoutVisibility(View.GONE, View.VISIBLE)
                        setOnsetDateVisibility(View.GONE)
                        fillEndDate(problemEndDateTextView)
                        return
                    }
                    setEpisodeLayoutVisibility(View.GONE, if (episodeId != null) View.GONE else View.VISIBLE)
                    setOnsetDateVisibility(View.GONE)
                    fillEndDate(problemEndDateTextView)
                    return
                }
                setEpisodeLayoutVisibility(View.VISIBLE, View.GONE)
            }
        } else if (adapter is ProblemSignificanceAdapter) {
            problemSignificanceSpinner?.setSelection(position)
        } else if (adapter is ProblemEpisodeAdapter) {
            // Every episode choice starts from a clean state, with the end-episode box, end date,
            // onset and warning rows hidden, and then shows what the choice needs.
            endEpisodeCheckBox?.visibility = View.GONE
            endDateLayout?.visibility = View.GONE
            problemLayout?.visibility = View.GONE
            episodeWarningTextView?.visibility = View.GONE
            problemEpisodeSpinner?.setSelection(position)
            val itemAtPosition = parent.getItemAtPosition(position)
            if (itemAtPosition == ProblemEpisodeEnum.NEW_EPISODE) {
                val problemsFound = ProblemQueries.findProblemForEpisode(problemsEntryList, problemReviewDate, episodeId)
                val activeFound = ProblemQueries.findActiveAt(problemsEntryList, problemReviewDate)
                // A new episode shows the end-episode option and the prefilled end date only when
                // this episode has a match. The message shows the date of the problem active at
                // the review date.
                if (problemsFound != null) {
                    newEpisodeTextView?.text = String.format(AppUtils.getStringResource(R.string.problem_new_episode_message), activeFound?.date)
                    fillEndDate(problemEndDateTextView)
                    endEpisodeCheckBox?.visibility = View.VISIBLE
                    endDateLayout?.visibility = View.VISIBLE
                }
            } else if (itemAtPosition == ProblemEpisodeEnum.REVIEW) {
                updateOnsetDateVisibility()
            } else if (itemAtPosition == ProblemEpisodeEnum.FLARE_UP) {
                updateOnsetDateVisibility()
            } else if (itemAtPosition != ProblemEpisodeEnum.END_EPISODE) {
                setOnsetDateVisibility(View.GONE)
            } else {
                // Choosing to end the episode switches the status spinner to the ended status by
                // ordinal, which in turn runs the status branch above.
                problemStatusSpinner?.setSelection(ProblemStatusEnum.PAST_ENDED_PROBLEM.ordinal)
            }
        } else if (adapter is ProblemDaysAdapter) {
            // The custom days row follows the position, which relies on the days adapter listing
            // entries in ProblemDaysEnum order.
            customDaysLayout?.visibility = if (position != ProblemDaysEnum.CUSTOM.ordinal) View.GONE else View.VISIBLE
            numberOfDaysSpinner?.setSelection(position, true)
        }
    }

    /**
     * needsOnsetDate decides from the matches, review date and episode, and is given the warning
     * view as well.
     */
    private fun updateOnsetDateVisibility() {
        setOnsetDateVisibility(
            if (ProblemQueries.needsOnsetDate(problemsEntryList, problemReviewDate, episodeId, episodeWarningTextView)) View.VISIBLE else View.GONE
        )
    }

    private fun setEpisodeLayoutVisibility(episodeVisibility: Int, endDateVisibility: Int) {
        episodeLayout?.visibility = episodeVisibility
        endDateLayout?.visibility = endDateVisibility
        // Showing the end-date row makes sure an end calendar exists through restoreEndDate.
        if (endDateVisibility == View.VISIBLE) {
            restoreEndDate("")
        }
    }

    /**
     * Showing the onset row fills today's date only when it is empty, so a restored onset is kept.
     * Hiding it clears the text, which stops setEndDate from sending an onset.
     */
    private fun setOnsetDateVisibility(visibility: Int) {
        problemLayout?.visibility = visibility
        if (visibility == View.VISIBLE) {
            if (problemCal == null) problemCal = Calendar.getInstance()
            if (problemDateTextView?.text.isNullOrEmpty()) {
                val time = problemCal?.time
                if (time != null) {
                    showOnsetDate(time)
                }
            }
        } else {
            problemDateTextView?.text = ""
        }
    }

    private fun fillEndDate(view: TextView?) {
        // The calendar is created first so the !! below always finds a value.
        if (problemEndCal == null) problemEndCal = Calendar.getInstance()
        showDate(problemEndCal!!, view)
    }

    /**
     * Uses dd-MMM-yyyy, the same display pattern the onset view uses and setEndDate parses back.
     */
    private fun showEndDate(time: Date) {
        problemEndDateTextView?.text = DateTimeUtils.formatDate(time, "dd-MMM-yyyy")
    }

    private fun showOnsetDate(time: Date) {
        problemDateTextView?.text = DateFormatUtils.formatDate(time, "dd-MMM-yyyy")
    }

    /**
     * For the ended status, a new entry gets the end calendar's date and an existing episode gets
     * null. Otherwise only a new episode with a matching problem gets an end date, and other cases
     * leave it untouched.
     */
    private fun setOnsetEndDate(
        problem: Problem,
        problemsFound: ProblemsEntry?
    ) {
        if (problemStatusSpinner?.selectedItem == ProblemStatusEnum.PAST_ENDED_PROBLEM) {
            if (episodeId == null && ProblemQueries.findActiveAt(problemsEntryList, problemReviewDate) != null) {
                problem.setOnsetEndDateTime(DateTimeUtils.formatDate(problemEndCal?.time, "yyyy-MM-dd HH:mm:ss"))
                return
            }
            problem.setOnsetEndDateTime(
                if (episodeId == null) DateTimeUtils.formatDate(problemEndCal?.time, "yyyy-MM-dd HH:mm:ss")
                else null
            )
            return
        }
        if (problemEpisodeSpinner?.selectedItem == ProblemEpisodeEnum.NEW_EPISODE && problemsFound != null) {
            problem.setOnsetEndDateTime(DateTimeUtils.formatDate(problemEndCal?.time, "yyyy-MM-dd HH:mm:ss"))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Looks up the views every component row has and registers this holder as their listener. The
     * qualifier button starts hidden until input makes it relevant.
     */
    init {
        mContext = itemView.context
        mLabelTextView = view.findViewById(R.id.create_new_consultation_label_text_view)
        mCheckBox = view.findViewById(R.id.create_new_consultation_check_box)
        mCheckBox?.setOnCheckedChangeListener(this)
        startDateTextView = view.findViewById(R.id.create_new_consultation_date_text_view)
        startDateTextView?.setOnClickListener(this)
        numericValueLayout = view.findViewById(R.id.create_new_consultation_numeric_value_layout)
        numericValueEditText = view.findViewById(R.id.create_new_consultation_numeric_value_edit_text)
        numericUnitTextView = view.findViewById(R.id.create_new_consultation_numeric_unit_text_view)
        textValueEditText = view.findViewById(R.id.create_new_consultation_text_value_edit_text)
        textValueLayout = view.findViewById(R.id.create_new_consultation_text_value_layout)
        helpImageMedium = view.findViewById(R.id.create_new_consultation_help_image_view)
        helpImageMedium?.setOnClickListener(this)
        codeHistoryTextView = view.findViewById(R.id.create_new_consultation_code_history_text_view)
        endDateTextView = view.findViewById(R.id.create_new_consultation_required_text_view)
        noteTextView = view.findViewById(R.id.create_new_consultation_note_text_view)
        errorTextView = view.findViewById(R.id.create_new_consultation_error_text_view)
        setEnabledWarning(mContext, errorTextView, textValueEditText, false)
        mQualifierButton = view.findViewById(R.id.create_new_consultation_qualifiers_button)
        mQualifierButton?.setOnClickListener(this)
        mQualifierButton?.visibility = View.GONE
        mQualifiersLayout = view.findViewById(R.id.create_new_consultation_qualifiers_linear_layout)

        // The view model is taken from the "Template" pager fragment's store. Every holder created
        // in that activity gets the same instance, so they share one set of problem entries.
        if (mContext is BaseDrawerActivity) {
            val mFragmentManager = mContext.supportFragmentManager
            val mTemplateFragment = mFragmentManager.findFragmentByTag("Template") as TemplatePagerFragment
            viewModel = ViewModelProvider(mTemplateFragment).get(AnnotationStoreViewModel::class.java)
        }
    }

}
