/*
 * Runs the form that adds a medication to, or edits one in, the care record of the host activity's
 * slot. A LocalMedication in the arguments selects edit mode; otherwise a blank one is filled in
 * add mode. onCreateView binds the layout, onViewCreated wires the views to this fragment's
 * listeners, and onSaveInstanceState and onViewStateRestored share bundle keys. Picking a
 * preparation enables the dependent inputs, after which quantity and duration derive each other
 * through the dosage quantity factor. Done validates, checks warnings and saves through
 * CareRecordStore before popping the back stack; Back offers a discard dialog whose result can
 * also save.
 */
package com.beltalia.emismobile.carerecord.addmedication

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CareRecordSettingsBinding
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.adapters.DosageSearchAdapter
import com.beltalia.emismobile.carerecord.adapters.PreparationSearchAdapter
import com.beltalia.emismobile.carerecord.adapters.StringArrayAdapter
import com.beltalia.emismobile.carerecord.formatting.QuantityFormatter
import com.beltalia.emismobile.carerecord.inputfilters.IntRangeInputFilter
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.IssueMethodType
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.RxType
import com.beltalia.emismobile.entities.TriggerEvent
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileAutoCompleteTextView
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.android.material.snackbar.Snackbar
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The fragment itself is the listener for the interactive views on the form, so most callbacks
 * branch on the view id or the adapter type to tell their sources apart; Action supplies run(),
 * and DialogResultListener delivers the discard dialog's result to onResult.
 */
class AddMedicationFragment : Fragment(), AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener,
        Action, BaseDialogFragment.DialogResultListener {

    /**
     * The record being built or edited; onCreate replaces a null argument with a new
     * LocalMedication, so it is non-null from then on, and populateMedication and
     * persistMedication write the form values into it before saving.
     */
    private var localMedication: LocalMedication? = null
    /**
     * True when the fragment was opened with an existing medication; in that mode the drug name is
     * locked, unsaved-change detection compares against the stored values, and several getters
     * fall back to localMedication instead of the current dosage or preparation.
     */
    private var isUpdate: Boolean = false

    private var repository: CareRecordStore? = null
    /**
     * Dosage row last picked from the dosage suggestions; its quantity is the factor that turns
     * quantity into duration and back, and it is kept in the instance state.
     */
    private var dosage: Dosage? = null
    /**
     * Preparation row last picked from the drug suggestions; in add mode Done is refused unless
     * the drug name text equals its term exactly.
     */
    private var preparation: Preparation? = null
    private var rxType: RxType? = null
    private var issueMethod: IssueMethodType? = null
    private var issueMethodAdapter: StringArrayAdapter? = null
    private var preparationAdapter: PreparationSearchAdapter? = null
    private var dosageAdapter: DosageSearchAdapter? = null
    /**
     * Id of the date view that opened the picker, read by onDateSet to decide whether the picked
     * date goes to issueDate or reviewDate.
     */
    private var lastClickedId: Int = 0
    /**
     * Filled by the background thread started in onCreate or restored from instance state;
     * loadDosageAdapter only builds dosage suggestions when this list is non-empty at the moment
     * it runs.
     */
    private var dosages: ArrayList<Dosage>? = null
    /**
     * Created only by applyPrescriberSettings when the prescriber has reviews enabled, so it can
     * stay null and every use goes through a safe call.
     */
    private var reviewDate: Calendar? = null
    /**
     * Shared by the date picker, the issue method spinner and formatIssueDate; onItemSelected and
     * resetForm replace it with a fresh calendar set to now.
     */
    private var issueDate: Calendar? = null
    private var activity: CareRecordActivity? = null
    /**
     * Set when the discard dialog is shown and cleared only on an OK result; while set,
     * onFocusChange does not force the keyboard open.
     */
    private var discardPopupShown: Boolean = false
    /**
     * Watchers for quantity and duration are created once in onViewCreated but attached only while
     * their field has focus, through updateQuantityHint and updateDurationHint.
     */
    private var quantityWatcher: FieldTextWatcher? = null
    private var durationWatcher: FieldTextWatcher? = null
    /**
     * Copied from the prescriber settings; when true, Done rejects a visible but empty authorised
     * issue field and that field's label and hint are shown as required.
     */
    private var authorisedIssueRequired: Boolean = false
    private var authorisedIssueError: TextView? = null
    private var reviewDateError: TextView? = null
    /**
     * Assigned in onCreateView and read in onViewCreated; any access before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentAddMedicationBinding: CareRecordSettingsBinding

    companion object Factory {
        /**
         * Passing null opens the form in add mode; a non-null medication travels as a Parcelable
         * under the key that onCreate reads back, and its presence switches the fragment into edit
         * mode.
         */
        fun newInstance(localMedication: LocalMedication?): AddMedicationFragment {
            val fragment = AddMedicationFragment()
            val args = Bundle()
            args.putParcelable("localMedication", localMedication)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException when the host is not a CareRecordActivity; this
        // private field hides Fragment's activity property inside the class, which is why other
        // lines call getActivity() to reach the plain one.
        activity = context as CareRecordActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen view is tracked on every creation, including recreation after a configuration
        // change.
        getActivity()?.let { AnalyticsHelper.trackScreen(it, "Add Medication Screen") }

        // The store is used synchronously by the callbacks that follow, for warnings, dosages and
        // saves.
        repository = GsonProvider.create()
        activity?.invalidateOptionsMenu()
        // Dosages are read off the main thread; until the thread finishes, dosages stays null and
        // loadDosageAdapter attaches no dosage suggestions.
        Thread{
            repository?.let {
                dosages = it.getDosages()?.filterNotNullTo(ArrayList())
            }
        }.start()

        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // invoked, and neither the Done item nor the home button handling would reach this class.
        setHasOptionsMenu(true)

        issueDate = Calendar.getInstance()
        // For example, a default review period of 28 makes reviewDate the current moment plus 28
        // days.
        applyPrescriberSettings()

        // Reading the argument here, before onViewCreated runs, matters: checking the repeat radio
        // there can fire onCheckedChanged, whose edit-mode branch needs isUpdate and
        // localMedication already set.
        localMedication = requireArguments().getParcelable("localMedication")
        if (localMedication != null) {
            isUpdate = true
        } else {
            localMedication = LocalMedication()
        }

        // Only a fresh add raises the AddDrug warnings, so a recreated fragment does not show them
        // twice; isDone is still false here, so checkWarningsAndSave only shows warnings and never
        // saves from this call.
        if (savedInstanceState == null && !isUpdate) {
            activity?.slot?.let {
                checkWarningsAndSave(it.patientId, TriggerEvent.AddDrug)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(CareRecordResources.LayoutIds.fragment_add_medication, container, false)

        // Every bound view is required; a missing one fails with its resource name
        fun <T : View> requireBoundView(id: Int): T =
                rootView.findViewById<T>(id)
                        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        // Views are passed by position, so this order must match the parameters of
        // CareRecordSettingsBinding; onViewCreated reads them back through the binding's property
        // names, and a swap here hands a different view to that property.
        fragmentAddMedicationBinding = CareRecordSettingsBinding(
                rootView as LinearLayout,
                requireBoundView(CareRecordResources.ViewIds.add_drug_authorized_issue),
                requireBoundView(CareRecordResources.ViewIds.add_drug_authorized_issue_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_authorized_issue_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_authorized_issue_note),
                requireBoundView(CareRecordResources.ViewIds.add_drug_dosage_caption),
                requireBoundView(CareRecordResources.ViewIds.add_drug_dosage_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_dosage),
                requireBoundView(CareRecordResources.ViewIds.add_drug_dosage_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_duration),
                requireBoundView(CareRecordResources.ViewIds.add_drug_duration_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_duration_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_issue_date),
                requireBoundView(CareRecordResources.ViewIds.add_drug_issue_date_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_issue_method_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_secondary_switch),
                requireBoundView(CareRecordResources.ViewIds.add_drug_secondary_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_issue_method),
                requireBoundView(CareRecordResources.ViewIds.add_drug_issue_method_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_secondary_details_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_medication_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_name_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_name),
                requireBoundView(CareRecordResources.ViewIds.add_drug_name_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_primary_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_primary_switch),
                requireBoundView(CareRecordResources.ViewIds.add_drug_quantity_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_quantity),
                requireBoundView(CareRecordResources.ViewIds.add_drug_quantity_row),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_container),
                requireBoundView(CareRecordResources.ViewIds.add_drug_quantity_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_quantity_units),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_date),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_date_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_switch),
                requireBoundView(CareRecordResources.ViewIds.add_drug_repeat_details_layout),
                requireBoundView(CareRecordResources.ViewIds.add_drug_review_label),
                requireBoundView(CareRecordResources.ViewIds.add_drug_rx_type_repeat),
                requireBoundView(CareRecordResources.ViewIds.add_drug_rx_type_parent),
                requireBoundView(CareRecordResources.ViewIds.add_drug_rx_type_acute),
                requireBoundView(CareRecordResources.ViewIds.medication_title),
                requireBoundView(CareRecordResources.ViewIds.medication_subtitle),
                requireBoundView(CareRecordResources.ViewIds.error_authorized_issue_text),
                requireBoundView(CareRecordResources.ViewIds.error_dosage_text),
                requireBoundView(CareRecordResources.ViewIds.error_drug_name_text),
                requireBoundView(CareRecordResources.ViewIds.error_duration_text),
                requireBoundView(CareRecordResources.ViewIds.error_quantity_text),
                requireBoundView(CareRecordResources.ViewIds.error_review_date_text),
                requireBoundView(CareRecordResources.ViewIds.error_general_text))
        return fragmentAddMedicationBinding.rootLayout
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated, so the values restored here override the defaults set there,
        // such as the checked repeat radio and today's issue date text.
        if (savedInstanceState != null) {
            drugName?.dismissDropDown()
            // Each key read here matches one written in onSaveInstanceState; a key missing from
            // the bundle yields null or false.
            dosages = savedInstanceState.getParcelableArrayList("dosageList")
            reviewDate = savedInstanceState.getSerializable("reviewDateCalendar") as Calendar?
            issueDate = savedInstanceState.getSerializable("issueDateCalendar") as Calendar?
            dosage = savedInstanceState.getSerializable("dosage") as Dosage?
            preparation = savedInstanceState.getSerializable("preparation") as Preparation?

            issueDateText = savedInstanceState.getString("issueDate")
            isUpdate = savedInstanceState.getBoolean("update")
            isWarningShown = savedInstanceState.getBoolean("isWarningIsShownOnStart")
            discardPopupShown = savedInstanceState.getBoolean("isDiscardPopIsShown")
            isDone = savedInstanceState.getBoolean("isDone")

            // selectRxType compares the saved value with the radio button labels, so the saved rx
            // type value has to equal one of those labels to be restored.
            selectRxType(savedInstanceState.getString("rxType"))
            unitsView?.text = savedInstanceState.getString("units")

            // issueDateText is restored above before the spinner is re-selected, so when
            // onItemSelected runs for a dated method it parses the restored date rather than
            // today's.
            issueMethodAdapter?.let {
                val position = it.getPosition(savedInstanceState.getString("issueMethod"))
                issueMethodSpinner?.setSelection(position)
            }

            // A non-empty restored drug name means a drug had been chosen, so the dependent inputs
            // are enabled again; in edit mode the name stays unfocusable, as onViewCreated left
            // it.
            if (drugName?.text?.isNotEmpty() == true){
                if (isUpdate){
                    drugName?.isFocusable = false
                }
                setInputsEnabled(true)
            }
            updateFieldHints()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Drug name and dosage keep their FieldTextWatcher attached for the life of the view,
        // while quantity and duration only get theirs on focus.
        drugName = fragmentAddMedicationBinding.secondAutoComplete
        // Suggestions start from the first typed character.
        drugName?.setThreshold(1)
        drugName?.onItemClickListener = this
        drugName?.onFocusChangeListener = this
        drugName?.let { it.addTextChangedListener(FieldTextWatcher(it)) }

        drugNameLabel = fragmentAddMedicationBinding.tenthLabel
        drugNameLabel?.visibility = View.GONE

        dosageLabel = fragmentAddMedicationBinding.fourthLabel
        dosageLabel?.visibility = View.GONE
        dosageInput = fragmentAddMedicationBinding.firstAutoComplete
        dosageInput?.setThreshold(1)
        dosageInput?.onItemClickListener = this
        dosageInput?.onFocusChangeListener = this
        dosageInput?.let { it.addTextChangedListener(FieldTextWatcher(it)) }
        // Dosage text length is capped by the dosage_max_length integer resource.
        dosageInput?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(resources.getInteger(CareRecordResources.IntegerRes.dosage_max_length)))

        quantityLabel = fragmentAddMedicationBinding.eleventhLabel
        quantityInput = fragmentAddMedicationBinding.thirdEditText
        quantityInput?.onFocusChangeListener = this
        quantityInput?.let { quantityWatcher = FieldTextWatcher(it) }

        unitsView = fragmentAddMedicationBinding.twelfthLabel
        unitsView?.onFocusChangeListener = this

        durationLabel = fragmentAddMedicationBinding.fifthLabel
        durationInput = fragmentAddMedicationBinding.secondEditText
        durationInput?.onFocusChangeListener = this
        durationInput?.let { durationWatcher = FieldTextWatcher(it) }

        val radioGroup = fragmentAddMedicationBinding.radioGroup
        // One group listener covers both rx type radios; onCheckedChanged(RadioGroup, Int) maps
        // the checked id back to repeatRadio or acuteRadio.
        radioGroup.setOnCheckedChangeListener(this)

        acuteRadio = fragmentAddMedicationBinding.secondRadio
        repeatRadio = fragmentAddMedicationBinding.firstRadio

        authorisedIssueLayout = fragmentAddMedicationBinding.firstContainer
        authorisedIssueLabel = fragmentAddMedicationBinding.firstLabel
        authorisedIssueInput = fragmentAddMedicationBinding.firstEditText

        // Authorised issue input is limited by IntRangeInputFilter to the bounds in the
        // authorised_issue_min and authorised_issue_max resources.
        authorisedIssueInput?.let {
            val minAuthorisedIssue = resources.getInteger(CareRecordResources.IntegerRes.authorised_issue_min)
            val maxAuthorisedIssue = resources.getInteger(CareRecordResources.IntegerRes.authorised_issue_max)
            it.filters = arrayOf<InputFilter>(IntRangeInputFilter(minAuthorisedIssue, maxAuthorisedIssue))
        }
        authorisedIssueInput?.onFocusChangeListener = this

        repeatDetailsLayout = fragmentAddMedicationBinding.thirteenthContainer
        issueDateLayout = fragmentAddMedicationBinding.eleventhContainer
        issueDateLayout?.visibility = View.GONE
        issueDateSwitch = fragmentAddMedicationBinding.thirdSwitch
        issueDateSwitch?.setOnCheckedChangeListener(this)

        reviewDateView = fragmentAddMedicationBinding.thirteenthLabel
        reviewDateView?.setOnClickListener(this)

        primarySwitch = fragmentAddMedicationBinding.secondSwitch
        primarySwitch?.setOnCheckedChangeListener(this)

        secondarySwitch = fragmentAddMedicationBinding.firstSwitch
        secondarySwitch?.setOnCheckedChangeListener(this)

        reviewDateLayout = fragmentAddMedicationBinding.sixthContainer
        prescriberLayout = fragmentAddMedicationBinding.twelfthContainer

        issueMethodSpinner = fragmentAddMedicationBinding.firstSpinner
        issueMethodSpinner?.onItemSelectedListener = this

        // The spinner gets an adapter only when IssueMethodType.getValues returns a non-empty
        // list; otherwise issueMethodAdapter stays null and the restore and edit-mode selection
        // steps are skipped.
        val issueMethods = IssueMethodType.getValues()
        if (issueMethods != null && issueMethods.size > 0) {
            issueMethodAdapter = getActivity()?.let {
                StringArrayAdapter(it, CareRecordResources.LayoutIds.item_issue_method, issueMethods)
            }
            issueMethodSpinner?.adapter = issueMethodAdapter
        }

        issueMethodDateLayout = fragmentAddMedicationBinding.fourthContainer
        issueMethodDateLayout?.visibility = View.GONE

        issueDateView = fragmentAddMedicationBinding.sixthLabel
        issueDateView?.setOnClickListener(this)

        drugNameError = fragmentAddMedicationBinding.nineteenthLabel
        durationError = fragmentAddMedicationBinding.twentiethLabel
        dosageError = fragmentAddMedicationBinding.eighteenthLabel
        quantityError = fragmentAddMedicationBinding.twentyFirstLabel
        authorisedIssueError = fragmentAddMedicationBinding.seventeenthLabel
        reviewDateError = fragmentAddMedicationBinding.twentySecondLabel

        // Makes repeat the default rx type; if this changes the checked button, the group listener
        // shows the authorised issue and repeat detail layouts.
        repeatRadio?.isChecked = true
        // Starts as the current date in the display pattern shared with onItemSelected and
        // storedIssueDate.
        issueDateText = formatIssueDate()

        // Replaces any filters on the quantity field with one that allows at most three digits
        // after the decimal point.
        quantityInput?.filters = arrayOf<InputFilter>(DecimalPlacesFilter())

        // A prescriber with reviews disabled has the review section hidden; a null prescriber
        // leaves it visible.
        val prescriber = getPrescriber()
        if (prescriber != null && !prescriber.areReviewsEnabled) {
            prescriberLayout?.visibility = View.GONE
        }

        if (isUpdate) {
            AppUtils.setActionBarTitle(activity?.delegate?.supportActionBar, resources.getString(CareRecordResources.Strings.edit_medication_title))
        } else {
            AppUtils.setActionBarTitle(activity?.delegate?.supportActionBar, resources.getString(CareRecordResources.Strings.add_medication_title))
        }

        // Edit mode copies the stored medication into the form; the drug name is disabled and
        // unfocusable so the preparation cannot change, and its setText still fires its watcher,
        // which keeps the inputs enabled because the text is non-empty.
        if (isUpdate) {
            var quantity: Double? = localMedication?.quantity
            drugName?.setText(localMedication?.drugName)
            drugName?.isEnabled = false
            drugName?.isFocusable = false

            dosageInput?.setText(localMedication?.dosageText)

            // The 0.### pattern allows at most three decimals, the same count that
            // DecimalPlacesFilter lets the user type.
            quantityInput?.setText(quantity?.let { AppUtils.formatDecimal("0.###", it) })
            unitsView?.text = localMedication?.units
            durationInput?.setText(localMedication?.duration.toString())
            authorisedIssueInput?.setText(localMedication?.authorisedIssue.toString())
            secondarySwitch?.isChecked = localMedication?.secondaryFlag == true
            primarySwitch?.isChecked = localMedication?.primaryFlag == true

            // The stored issue method text is mapped to an IssueMethodType, and that type's value
            // is looked up in the adapter to pick the spinner row.
            issueMethodAdapter?.let {
                val type = IssueMethodType.fromText(localMedication?.issueMethod)
                val position = it.getPosition(type?.value)
                issueMethodSpinner?.setSelection(position)
            }

            // A stored yyyy-MM-dd issue date becomes the display pattern here; onItemSelected
            // later parses issueDateText back with that same pattern.
            if (localMedication?.issueDate != null && localMedication?.issueDate?.isNotEmpty() == true) {
                issueDateText = DateTimeUtils.reformatDate(localMedication?.issueDate, "yyyy-MM-dd", "EEE, d MMM yyyy")
            }

            // RxType.parse maps the stored code to a type whose value must equal a radio label for
            // selectRxType to check it.
            selectRxType(RxType.parse(localMedication?.rxType).value)

            // setInputsEnabled(true) also attaches the dosage suggestions; updateFieldHints then
            // shows the label above each prefilled field, since prefilled text arrives without any
            // focus change.
            setInputsEnabled(true)
            updateFieldHints()
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.setActionBarIcon(ActionBarIconType.Back)
        activity?.setToolbarVisible(true)
        activity?.setFabVisible(true)

        // A new preparation adapter is built and attached on every resume, so drug suggestions
        // exist only after the first onResume; onTextChanged filters through this adapter.
        activity?.let{
            preparationAdapter = PreparationSearchAdapter(it)
        }
        drugName?.setAdapter(preparationAdapter)

        focusDrugNameIfEmpty()
    }

    fun focusDrugNameIfEmpty() {
        if (isUpdate) return
        val len = drugName?.length() ?: return
        if (len == 0) {
            // Posting defers the focus request until the view is laid out; gaining focus then runs
            // onFocusChange, which can force the keyboard open.
            drugName?.post { drugName?.requestFocus() }
        }
    }

    /**
     * A null prescriber leaves authorisedIssueRequired and reviewDate untouched; resetForm calls
     * this again, so each reset gives reviewDate a new now-plus-period value.
     */
    private fun applyPrescriberSettings() {
        val prescriber = getPrescriber()
        if (prescriber != null) {
            val reviewsEnabled = prescriber.areReviewsEnabled
            authorisedIssueRequired = prescriber.areAuthorisedIssuesRequiredForRepeats

            val reviewInterval = prescriber.defaultReviewPeriodInDays
            if (reviewsEnabled) {
                reviewDate = Calendar.getInstance()
                reviewDate?.add(Calendar.DATE, reviewInterval)
            }
        }
    }

    /**
     * A fixed UK locale keeps day and month names independent of the device language; the same
     * pattern string is used wherever this class formats or reformats display dates.
     */
    private fun formatIssueDate(): String {
        return SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(issueDate?.time)
    }

    /**
     * Handles two kinds of click: the Done action view from the options menu, and the issue and
     * review date views, which open a date picker.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == CareRecordResources.ViewIds.action_done_text) {
            // Clearing focus first runs each field's lost-focus hint update before the values are
            // checked.
            clearInputFocus()
            AppUtils.hideKeyboardDelayed(view)
            val inputTerm = drugName?.text.toString()

            // In add mode the typed name must equal the picked preparation's term; never picking,
            // or editing after a pick, stops here with the invalid drug error. For example,
            // picking a term and then deleting one character fails this check.
            if (! isUpdate) {
                if (preparation == null || inputTerm != preparation?.term) {
                    drugNameError?.text = resources.getString(CareRecordResources.Strings.error_invalid_drug)
                    drugNameError?.visibility = View.VISIBLE
                    return
                }
            }

            var isValid: Boolean

            // Edit mode compares the name with the stored drug name instead, since no preparation
            // is picked there.
            val isTermValid = drugName?.text != null && drugName?.text!!.isNotEmpty() && inputTerm == if (isUpdate) localMedication?.drugName else preparation?.term

            // First tier: dosage, quantity and duration must be non-empty, and quantity and
            // duration must parse and be above zero; text that fails to parse counts as 0.0, so a
            // quantity of 0 makes the form invalid.
            isValid = isTermValid && dosageInput?.text != null && dosageInput?.text!!.isNotEmpty() && !TextUtils.isEmpty(quantityInput?.text) && !TextUtils.isEmpty(durationInput?.text) &&
                    (quantityInput?.text.toString().toDoubleOrNull() ?: 0.0) > 0 && (durationInput?.text.toString().toDoubleOrNull() ?: 0.0) > 0

            if (isValid) {
                // Second tier, reached only when the first passes: a visible, required authorised
                // issue field must not be empty, the review date must lie after now, and quantity
                // must not exceed 999.
                val isAuthorisedIssueValid: Boolean = !(authorisedIssueLayout?.visibility == View.VISIBLE && authorisedIssueRequired && authorisedIssueInput?.text?.length == 0)
                isValid = (isAuthorisedIssueValid && isReviewDateValid() && isQuantityUnderLimit(quantityInput?.text.toString()))

            }

            // On failure each failing field shows its own error; the dosage, quantity and duration
            // errors appear only for enabled fields.
            if (!isValid) {
                if (drugName?.text?.isEmpty() == true)  {
                    drugNameError?.text = resources.getString(CareRecordResources.Strings.error_drug_name)
                    drugNameError?.visibility = View.VISIBLE
                }

                if (dosageInput?.text?.isEmpty() == true && dosageInput?.isEnabled == true) {
                    dosageError?.visibility = View.VISIBLE
                    updateDosageHint(false)
                }

                if (quantityInput?.text?.isEmpty() == true && quantityInput?.isEnabled == true) {
                    showQuantityError(resources.getString(CareRecordResources.Strings.error_quantity))
                    updateQuantityHint(false)
                }

                if (durationInput?.text?.isEmpty() == true && durationInput?.isEnabled == true) {
                    durationError?.visibility = View.VISIBLE
                    durationError?.text = resources.getString(CareRecordResources.Strings.error_duration)
                    updateDurationHint(false)
                }

                if (authorisedIssueLayout?.visibility == View.VISIBLE && authorisedIssueRequired) {
                    val text = authorisedIssueInput?.text
                    // More than 50 characters is treated like an empty value; otherwise any
                    // earlier authorised issue error is hidden.
                    if (text?.isEmpty() == true || text != null && text.length > 50) {
                        authorisedIssueError?.visibility = View.VISIBLE
                        updateAuthorisedIssueHint(false)
                    } else {
                        authorisedIssueError?.visibility = View.GONE
                    }
                } else {
                    authorisedIssueError?.visibility = View.GONE
                }

                if (!isReviewDateValid()) {
                    reviewDateError?.visibility = View.VISIBLE
                }

                if (!isQuantityUnderLimit(quantityInput?.text.toString())){
                    showQuantityError(resources.getString(CareRecordResources.Strings.error_less_than_thousand))
                }
            } else {
                // isDone marks that the warnings check should end in a save; with no IssueDrug
                // warnings, checkWarningsAndSave calls saveAndClose straight away.
                isDone = true
                activity?.slot?.let {
                    checkWarningsAndSave(it.patientId, TriggerEvent.IssueDrug)
                }
            }
            return
        }

        // Date view path: the picker allows dates from now up to one year and one day ahead, and
        // starts from the calendar belonging to the clicked view.
        AppUtils.hideKeyboardDelayed(getView())

        reviewDateError?.visibility = View.GONE
        lastClickedId = v.id
        val endDate = Calendar.getInstance()
        endDate.add(Calendar.DATE, 1)
        endDate.add(Calendar.YEAR, 1)

        val startDate = Calendar.getInstance()

        val selectedDate: Calendar?

        selectedDate = if (lastClickedId == CareRecordResources.ViewIds.add_drug_issue_date) {
            issueDate
        } else {
            reviewDate
        }

        // No picker opens when the matching calendar is null, which is the case for the review
        // date when the prescriber has reviews disabled.
        selectedDate?.let {
            val fragment = DatePickerFragment.newInstance(it, startDate, endDate)
            fragment.show(childFragmentManager, "Add_Medication")
        }
    }

    /**
     * Matches by the radio buttons' visible text; a value equal to neither label leaves the
     * current choice as it is.
     */
    private fun selectRxType(rxType: String?) {
        if (repeatRadio?.text == rxType) {
            repeatRadio?.isChecked = true
        } else if (acuteRadio?.text == rxType) {
            acuteRadio?.isChecked = true
        }
    }

    /**
     * DatePicker months are zero-based like Calendar.MONTH, so the values are set unchanged.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // The issue date branch also refreshes issueDateText, so a later issue method change
        // reparses the picked date rather than an older one.
        if (lastClickedId == CareRecordResources.ViewIds.add_drug_issue_date) {
            issueDate?.let {
                it.set(Calendar.YEAR, year)
                it.set(Calendar.MONTH, month)
                it.set(Calendar.DATE, day)
                issueDateText = formatIssueDate()
                if (issueDateView != null) {
                    issueDateView?.text = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(issueDate?.time)
                }
            }
        }
        if (lastClickedId == CareRecordResources.ViewIds.add_drug_review_date) {
            reviewDate?.let{
                it.set(Calendar.YEAR, year)
                it.set(Calendar.MONTH, month)
                it.set(Calendar.DATE, day)
                reviewDateView?.text = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(it.time)
            }
        }
    }

    /**
     * The secondary switch hides the review date section while on; the review switch shows the
     * date row and fills it from reviewDate. primarySwitch has no branch here, as its state is
     * only read when saving.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val id = buttonView.id
        AppUtils.hideKeyboardDelayed(view)
        if (id == CareRecordResources.ViewIds.add_drug_secondary_switch) {
            if (isChecked) {
                reviewDateLayout?.visibility = View.GONE
            } else {
                reviewDateLayout?.visibility = View.VISIBLE
            }
        }

        if (id == CareRecordResources.ViewIds.add_drug_review_switch) {
            if (isChecked) {
                issueDateLayout?.visibility = View.VISIBLE
                if (reviewDateView != null) {
                    reviewDateView?.text = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(reviewDate?.time)
                }
            } else {
                issueDateLayout?.visibility = View.GONE
                // storedReviewDate is derived from this text, so clearing it takes the review date
                // out of the values that populateMedication and persistMedication write.
                reviewDateView?.text = ""
            }
        }
    }

    /**
     * Both autocomplete fields report item clicks here; the adapter type tells them apart, and the
     * picked row comes from that adapter's displayList at the clicked position.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = parent?.adapter
        if (adapter is PreparationSearchAdapter) {
            preparation = preparationAdapter?.displayList?.get(position)

            // The placeholder row whose term equals the no_matching_drugs string is not a real
            // preparation, so the text is cleared, which through the drug name watcher disables
            // and resets the form.
            if (preparation?.term == resources.getString(CareRecordResources.Strings.no_matching_drugs)) {
                drugName?.setText("")
                return
            }
            // The drug field's filters are replaced with a length filter of Int.MAX_VALUE before
            // the full term is written.
            drugName?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(Int.MAX_VALUE))
            drugName?.setText(preparation?.term)
            drugNameError?.visibility = View.GONE
            drugNameLabel?.visibility = View.VISIBLE
            drugNameLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_name)), TextView.BufferType.SPANNABLE)
            // A real pick enables the dependent inputs and attaches the dosage suggestions.
            setInputsEnabled(true)
        } else if (adapter is DosageSearchAdapter) {
            dosage = dosageAdapter?.displayList?.get(position)
            dosageInput?.setText(dosage?.text)
            dosageError?.visibility = View.GONE
            dosageLabel?.visibility = View.VISIBLE
            dosageLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_dosage)), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Any checked id other than repeatRadio's is treated as acute.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        val selection: AppCompatRadioButton? = if (repeatRadio?.id == checkedId) {
            repeatRadio
        } else {
            acuteRadio
        }

        // RxType.parse reads the label text of the checked button.
        rxType = RxType.parse(selection?.text.toString())

        if (rxType?.name.equals(RxType.REPEAT.name, ignoreCase = true)) {
            authorisedIssueLayout?.visibility = View.VISIBLE
            updateAuthorisedIssueHint(true)
            repeatDetailsLayout?.visibility = View.VISIBLE
            // In edit mode with a stored review date the review switch is turned on, which fills
            // the view from reviewDate, and the stored date then overwrites the text in display
            // form; the early return skips the trailing keyboard hide, already done just above.
            if (isUpdate) {
                if (localMedication?.reviewDate != null && localMedication?.reviewDate?.isNotEmpty() == true) {
                    reviewDate?.time = DateTimeUtils.parseDateLondon(localMedication?.reviewDate, "yyyy-MM-dd")
                    val date = DateTimeUtils.reformatDate(localMedication?.reviewDate, "yyyy-MM-dd", "EEE, d MMM yyyy")
                    issueDateSwitch?.isChecked = true
                    reviewDateView?.text = date
                    AppUtils.hideKeyboardDelayed(view)
                    return
                } else {
                    issueDateSwitch?.isChecked = false
                }
            }
        } else if (rxType?.name.equals(RxType.ACUTE.name, ignoreCase = true)) {
            // Switching to acute drops all repeat-only data: the error and labels are hidden, the
            // review switch goes off, and the authorised issue text is cleared so authorisedIssue
            // saves as 0.
            if (authorisedIssueError?.visibility == View.VISIBLE) {
                authorisedIssueError?.visibility = View.GONE
            }
            issueDateSwitch?.isChecked = false
            animateHint(authorisedIssueLabel, authorisedIssueInput, "", false)
            authorisedIssueLayout?.visibility = View.GONE
            repeatDetailsLayout?.visibility = View.GONE
            issueDateLayout?.visibility = View.GONE
            authorisedIssueInput?.setText(null)
        }
        AppUtils.hideKeyboardDelayed(view)
    }

    /**
     * The selected text is mapped to an IssueMethodType; handwritten and stored NHS printed script
     * carry no issue date, and every other method shows the issue date row.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = parent?.getItemAtPosition(position).toString()
        view?.let { it.findViewById<View>(CareRecordResources.ViewIds.issue_method_divider).visibility = View.GONE }

        issueMethod = IssueMethodType.fromText(selected)
        // Re-selection uses the enum ordinal, so the adapter's item order must match
        // IssueMethodType's declaration order for the spinner to stay on the row the user chose.
        issueMethod?.let { issueMethodSpinner?.setSelection(it.ordinal) }

        val isHandWritten = issueMethod?.name.equals(IssueMethodType.HANDWRITTEN.name, ignoreCase = true)
        val isStoredNhsPrinted = issueMethod?.name.equals(IssueMethodType.STORED_NHS_PRINTED_SCRIPT.name, ignoreCase = true)

        // These two methods clear the issue date view, so storedIssueDate is derived from empty
        // text, and issueDate is reset to now for the next time a dated method is chosen.
        if (isHandWritten || isStoredNhsPrinted) {
            issueMethodDateLayout?.visibility = View.GONE
            issueDateView?.text = ""
            issueDate = Calendar.getInstance()
        } else {
            issueMethodDateLayout?.visibility = View.VISIBLE
            // issueDateText is empty only when it was restored empty, for example after a state
            // save while an undated method was selected; it is then rebuilt from issueDate before
            // being parsed back.
            if (issueDateText?.isEmpty() == true) {
                issueDateText = formatIssueDate()
            }
            issueDate?.time = DateTimeUtils.parseDateLondon(issueDateText, "EEE, d MMM yyyy")
            issueDateView?.text = issueDateText
        }
    }


    override fun onNothingSelected(adapterView: AdapterView<*>?) {}

    /**
     * Shows the required-marked label for every field that already holds text; used after
     * edit-mode prefill and state restore, where text arrives without focus changes.
     */
    private fun updateFieldHints() {
        if (drugName?.text?.isNotEmpty() == true) {
            drugNameLabel?.visibility = View.VISIBLE
            drugNameLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_name)), TextView.BufferType.SPANNABLE)
        }
        if (dosageInput?.text?.isNotEmpty() == true) {
            dosageLabel?.visibility = View.VISIBLE
            dosageLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_dosage)), TextView.BufferType.SPANNABLE)
        }
        if (quantityInput?.text?.isNotEmpty() == true) {
            quantityLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_quantity)), TextView.BufferType.SPANNABLE)
            quantityLabel?.visibility = View.VISIBLE
        }
        if (durationInput?.text?.isNotEmpty() == true) {
            durationLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_duration)), TextView.BufferType.SPANNABLE)
            durationLabel?.visibility = View.VISIBLE
        }
        if (authorisedIssueInput?.text?.isNotEmpty() == true) {
            authorisedIssueLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_authorized_issue)), TextView.BufferType.SPANNABLE)
            authorisedIssueLabel?.visibility = View.VISIBLE
        }
    }

    /**
     * Every key written here is read back in onViewStateRestored; calendars, dosage and
     * preparation go in as Serializable, and the issue date is stored as the displayed text, so it
     * is empty when the selected issue method hides it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        rxType?.let { outState.putString("rxType", it.value) }
        issueMethod?.let {outState.putString("issueMethod", it.value)}
        outState.putString("issueDate", issueDateView?.text.toString())
        outState.putString("units", unitsView?.text.toString())
        outState.putSerializable("dosage", dosage)
        outState.putSerializable("preparation", preparation)
        outState.putSerializable("reviewDateCalendar", reviewDate)
        outState.putSerializable("issueDateCalendar", issueDate)
        outState.putBoolean("isWarningIsShownOnStart", isWarningShown)
        outState.putBoolean("isDiscardPopIsShown", discardPopupShown)
        outState.putBoolean("isDone", isDone)
        outState.putBoolean("update", isUpdate)
        outState.putParcelableArrayList("dosageList", dosages)
    }

    /**
     * The toolbar home button goes through the same discard check as run().
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            confirmDiscardOrExit()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clearing focus fires onFocusChange(false) for the focused field, which restores its hint
     * when empty and detaches an empty quantity or duration watcher.
     */
    fun clearInputFocus() {
        drugName?.clearFocus()
        dosageInput?.clearFocus()
        quantityInput?.clearFocus()
        durationInput?.clearFocus()
        authorisedIssueInput?.clearFocus()
    }

    /**
     * Checked only while the review switch is on; a review date on or before the current moment
     * fails. Picking today's date fails too, because the calendar keeps the time of day it was
     * created with, which has already passed.
     */
    private fun isReviewDateValid(): Boolean {
        if (issueDateSwitch?.isChecked == true) {
            if (DateTimeUtils.isOnOrBefore(reviewDate?.time, Calendar.getInstance().time)) {
                return false
            }
        }
        return true
    }

    /**
     * Copies the form into localMedication and saves it as not persisted; saveAndClose calls this
     * after a successful Done. Unlike persistMedication it sets preparationId in both modes and,
     * when AppUtils.isSessionIdAtLeast(8) holds, records the user's job category and service.
     */
    private fun populateMedication() {
        localMedication?.quantity = quantity
        localMedication?.duration = duration
        localMedication?.rxType = rxTypeCode
        localMedication?.authorisedIssue = authorisedIssue
        localMedication?.reviewDate = storedReviewDate
        localMedication?.primaryFlag = primarySwitch?.isChecked == true
        localMedication?.secondaryFlag = secondarySwitch?.isChecked == true
        localMedication?.issueMethod = issueMethodCode
        localMedication?.issueDate = storedIssueDate
        activity?.slot?.let {
            localMedication?.slotId = it.slotId
            localMedication?.patientId = it.patientId
        }
        localMedication?.drugName = drugName?.text.toString()
        localMedication?.dosageText = trimmedDosage
        localMedication?.dosageQuantity = quantityFactor
        localMedication?.units = unitsView?.text.toString()
        localMedication?.isPersisted = false
        localMedication?.preparationId = preparationId

        if (AppUtils.isSessionIdAtLeast(8)) {
            var jobCategory = UserSessionCache.getUser()?.session?.jobCategory
            var servicesProvided = UserSessionCache.getUser()?.services

            jobCategory?.let {
                localMedication?.jobCategoryId = it.id
                localMedication?.jobCategoryName = it.name
            }

            servicesProvided?.let {
                localMedication?.serviceId = it.id
                localMedication?.serviceName = it.name
            }
        }

        // Edit mode overwrites the stored row and then leaves edit mode; add mode copies the id
        // returned by saveMedication onto the record when one is returned.
        if (isUpdate) {
            localMedication?.let { repository?.saveMedication(it) }
            isUpdate = false
        } else {
            localMedication?.let {
                val lastInsertedId = repository?.saveMedication(it)
                if (lastInsertedId != null) {
                    it.localMedicationId = lastInsertedId
                }
            }
        }
    }

    /**
     * Preparation id to save: the picked preparation's id, else the stored one in edit mode, else
     * 0.
     */
    private val preparationId: Long
        get() {
            if (preparation != null) {
                return preparation!!.preparationId
            }
            return if (isUpdate && localMedication != null) {
                localMedication!!.preparationId
            } else 0
        }
    /**
     * Trims leading and trailing characters up to and including the space character, which covers
     * spaces, tabs and newlines.
     */
    private val trimmedDosage: String
        get() = dosageInput?.text.toString().trim { it <= ' ' }

    /**
     * Empty text gives 0; any other text must parse as a whole number, since Integer.valueOf
     * throws NumberFormatException otherwise.
     */
    private val duration: Int
        get() {
            val durationValue = durationInput?.text.toString()
            return if (durationValue.isEmpty()) 0 else Integer.valueOf(durationValue)
        }

    /**
     * Empty text gives 0.0; any other text is parsed as a Double, so 2.5 reads as 2.5.
     */
    private val quantity: Double
        get() {
            val quantityValue = quantityInput?.text.toString()
            return if (quantityValue.isEmpty()) 0.0 else java.lang.Double.valueOf(quantityValue)
        }

    /**
     * Falls back to REPEAT when no radio change has set rxType yet.
     */
    private val rxTypeCode: String?
        get() = (rxType ?: RxType.REPEAT).code

    private val authorisedIssue: Int
        get() {
            val issueValue = authorisedIssueInput?.text.toString()
            return if (issueValue.isEmpty()) 0 else Integer.valueOf(issueValue)
        }

    /**
     * Converts the displayed review date from the display pattern to yyyy-MM-dd, the same pattern
     * onCheckedChanged uses when it reads a stored review date back.
     */
    private val storedReviewDate: String
        get() {
            var date = DateTimeUtils.reformatDate(reviewDateView?.text.toString(), "EEE, d MMM yyyy", "yyyy-MM-dd")
            if (date.isNotEmpty()) {
                return date
            }
            return ""
        }

    /**
     * Falls back to HANDWRITTEN when no spinner selection has set issueMethod.
     */
    private val issueMethodCode: String?
        get() = (issueMethod ?: IssueMethodType.HANDWRITTEN).code

    /**
     * Same conversion as storedReviewDate, applied to the issue date view's text.
     */
    private val storedIssueDate: String
        get() {
            var date = DateTimeUtils.reformatDate(issueDateView?.text.toString(), "EEE, d MMM yyyy", "yyyy-MM-dd")
            if (date.isNotEmpty()) {
                return date
            }
            return ""
        }

    override fun onPause() {
        super.onPause()
        AppUtils.hideKeyboardDelayed(view)
    }

    /**
     * Hides the floating action button that onResume made visible.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.setFabVisible(false)
    }


    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Action callback; routes to the same discard-or-exit check as the toolbar home button.
     */
    override fun run() {
        confirmDiscardOrExit()
    }

    /**
     * Add mode counts any typed drug name as a change. Edit mode compares six values with the
     * stored record: review date, issue date, dosage text ignoring case, quantity, duration and
     * authorised issue; rx type, issue method and the two flags are not compared.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (!isUpdate) {
            return drugName?.text?.isNotEmpty() == true
        }

        return !(storedReviewDate.equals(localMedication?.reviewDate, ignoreCase = true) && storedIssueDate.equals(localMedication?.issueDate, ignoreCase = true) && trimmedDosage.equals(localMedication?.dosageText, ignoreCase = true) && quantity == localMedication?.quantity && localMedication?.duration == duration && localMedication?.authorisedIssue == authorisedIssue)
    }

    /**
     * With changes, a three-button discard dialog is shown under REQ_CODE_DISCARD and its outcome
     * arrives in onResult; without changes the host's back stack is popped at once.
     */
    private fun confirmDiscardOrExit() {
        AppUtils.hideKeyboardDelayed(getView())
        if (hasUnsavedChanges()) {
            AlertDialogFragment.newInstance(
                    getString(CareRecordResources.Strings.discard_dialog_title),
                    getString(CareRecordResources.Strings.discard_dialog_message),
                    resources.getString(CareRecordResources.Strings.discard_dialog_positive),
                    resources.getString(CareRecordResources.Strings.discard_dialog_neutral),
                    resources.getString(CareRecordResources.Strings.discard_dialog_negative),
                    RequestCode.REQ_CODE_DISCARD.value
            ).show(childFragmentManager, "DiscardPopup")
            discardPopupShown = true
        } else {
            activity?.run {
                supportFragmentManager?.popBackStack()
            }
        }
    }

    /**
     * Looks up patient warnings for one trigger event and shows them in a dialog; when there are
     * none and isDone is set, the form is saved and closed. With warnings nothing is saved here
     * and isDone keeps its value.
     */
    private fun checkWarningsAndSave(patientId: Int, triggerEvent: TriggerEvent) {
        // Retrieve warnings based on the event
        val inputParam = WarningInputParam()
        inputParam.triggerEvents = arrayOf(triggerEvent)
        inputParam.typeValue = patientId

        var warnings = repository?.getWarnings(inputParam)
        // When the activity is not showing shared data, the list passes through
        // AppUtils.removeListenersWithOrganisation before the emptiness check, so a list emptied
        // by that call counts as no warnings.
        if (activity?.showSharedData == false) {
            warnings = warnings?.let { AppUtils.removeListenersWithOrganisation(it) }
        }
        // Check if warnings exist
        if (warnings?.isNotEmpty() == true) {
            // The dialog is shown on the activity's fragment manager, not this fragment's child
            // manager; patientDetails has to be non-null here or the !! throws.
            val dialog = WarningsDialogFragment.newInstanceWithWarnings(warnings.filterNotNullTo(ArrayList()), activity?.patientDetails!!, false)
            // Show warning dialog
            activity?.supportFragmentManager?.let{fm ->
                dialog.show(fm, "Patient_Warning")
            }
            isWarningShown = true
        } else if (isDone) {
            isWarningShown = false
            saveAndClose()
        }
    }

    /**
     * Saves through populateMedication, marks the slot via updateSlotStatus, pops this fragment
     * and shows a short confirmation snackbar on the activity's main container; isDone is reset
     * last.
     */
    fun saveAndClose() {
        populateMedication()

        activity?.slot?.let {
            repository?.updateSlotStatus(it.patientId, it.slotId)
        }

        activity?.supportFragmentManager?.popBackStack()

        activity?.let {
            val successSnackBar = Snackbar.make(it.findViewById(CareRecordResources.ViewIds.main_container), it.getString(CareRecordResources.Strings.medication_saved), Snackbar.LENGTH_SHORT)
            successSnackBar.show()
        }
        isDone = false
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val id = view.id

        // Focus on any listening field forces the soft keyboard open unless a save, a warnings
        // dialog or the discard dialog is in progress; the label and hint of that field are then
        // updated.
        if (hasFocus && !isDone && !isWarningShown && !discardPopupShown) {
            val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
        }

        if (id == CareRecordResources.ViewIds.add_drug_name) {
            if (hasFocus) {
                drugNameLabel?.setText(AppUtils.markRequired(AppUtils.getStringResource(CareRecordResources.Strings.add_drug_name)), TextView.BufferType.SPANNABLE)
                animateHint(drugNameLabel, drugName, "", true)
            } else {
                if (drugName?.text?.isEmpty() == true) {
                    val hint = resources.getString(CareRecordResources.Strings.add_drug_name_hint)
                    animateHint(drugNameLabel, drugName, hint, false)
                }
            }
        } else if (id == CareRecordResources.ViewIds.add_drug_dosage) {
            updateDosageHint(hasFocus)
        } else if (id == CareRecordResources.ViewIds.add_drug_quantity_units || id == CareRecordResources.ViewIds.add_drug_quantity) {
            // The units view shares the quantity handler, so focusing it also makes quantity the
            // driving field.
            updateQuantityHint(hasFocus)
        } else if (id == CareRecordResources.ViewIds.add_drug_duration) {
            updateDurationHint(hasFocus)
        } else if (id == CareRecordResources.ViewIds.add_drug_authorized_issue) {
            updateAuthorisedIssueHint(hasFocus)
        }
    }

    /**
     * Focus shows the required label and clears the hint; losing focus with empty text hides the
     * label and restores the hint, while a non-empty field keeps its label.
     */
    private fun updateDosageHint(hasFocus: Boolean) {
        if (hasFocus) {
            dosageLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_dosage)), TextView.BufferType.SPANNABLE)
            animateHint(dosageLabel, dosageInput, "", true)
        } else {
            if (dosageInput?.text?.isEmpty() == true) {
                val hint = resources.getString(CareRecordResources.Strings.add_drug_dosage_hint)
                animateHint(dosageLabel, dosageInput, hint, false)
            }
        }
    }

    /**
     * Focus decides which of quantity and duration drives the other. The focused field gets its
     * watcher (once: a field focused again keeps the one it has) and the other field's watcher is
     * removed before any derived text is written.
     */
    private fun updateQuantityHint(hasFocus: Boolean) {
        if (hasFocus) {
            quantityInput?.removeTextChangedListener(quantityWatcher)
            quantityInput?.addTextChangedListener(quantityWatcher)
            durationInput?.removeTextChangedListener(durationWatcher)
            quantityLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_quantity)), TextView.BufferType.SPANNABLE)
            animateHint(quantityLabel, quantityInput, "", true)
        } else {
            if (quantityInput?.text?.isEmpty() == true) {
                quantityInput?.removeTextChangedListener(quantityWatcher)
                val hint = resources.getString(CareRecordResources.Strings.add_drug_quantity_hint)
                animateHint(quantityLabel, quantityInput, hint, false)
            }
        }
    }

    /**
     * Mirror of updateQuantityHint with the roles swapped: duration becomes the driving field and
     * quantity's watcher is removed.
     */
    private fun updateDurationHint(hasFocus: Boolean) {
        if (hasFocus) {
            durationInput?.removeTextChangedListener(durationWatcher)
            durationInput?.addTextChangedListener(durationWatcher)
            quantityInput?.removeTextChangedListener(quantityWatcher)
            durationLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_duration)), TextView.BufferType.SPANNABLE)
            animateHint(durationLabel, durationInput, "", true)
        } else {
            if (durationInput?.text?.isEmpty() == true) {
                durationInput?.removeTextChangedListener(durationWatcher)
                val hint = resources.getString(CareRecordResources.Strings.add_drug_duration_hint)
                animateHint(durationLabel, durationInput,  hint, false)
            }
        }
    }

    /**
     * The label is marked required only when the prescriber requires authorised issues, and in
     * that same case the empty hint switches to the mandatory string.
     */
    private fun updateAuthorisedIssueHint(hasFocus: Boolean) {
        if (hasFocus) {
            if (authorisedIssueRequired) {
                authorisedIssueLabel?.text = AppUtils.markRequired(getString(CareRecordResources.Strings.add_drug_authorized_issue))
            }
            animateHint(authorisedIssueLabel, authorisedIssueInput, "", true)
        } else {
            if (authorisedIssueInput?.text?.isEmpty() == true) {
                val hintResId = if (authorisedIssueRequired)
                    CareRecordResources.Strings.add_drug_authorized_issue_mandatory
                else
                    CareRecordResources.Strings.add_drug_authorized_issue
                val hint = resources.getString(hintResId)

                animateHint(authorisedIssueLabel, authorisedIssueInput, hint, false)
            }
        }
    }

    /**
     * Shows or hides the floating label above an input and sets the input's hint; callers pass an
     * empty hint when showing the label so the text does not appear twice.
     */
    private fun animateHint(labelView: TextView?, inputView: TextView?, hint: String, isVisible: Boolean) {
        // The scroll-up animation runs only when the label is not yet visible, so refocusing a
        // field whose label is already up does not replay it.
        if (isVisible && labelView?.visibility != View.VISIBLE) {
            labelView?.visibility = View.VISIBLE
            labelView?.startAnimation(AppUtils.loadScrollUpAnimation(activity))
        } else if (!isVisible) {
            labelView?.clearAnimation()
            labelView?.visibility = View.GONE
        }
        inputView?.hint = hint
    }

    /**
     * Enables or disables every input after the drug name. The hint colour is set to the enabled
     * colour in both cases; on disable, resetForm then applies the disabled colour and clears the
     * values.
     */
    private fun setInputsEnabled(isEnabled: Boolean) {
        dosageInput?.isEnabled = isEnabled
        activity?.let {activity->
            dosageInput?.setHintTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.hint_text_enabled))
        }
        // Dosage suggestions are attached here, so they appear only if dosages has been loaded by
        // the time a drug is picked.
        loadDosageAdapter()

        quantityInput?.isEnabled = isEnabled
        activity?.let { activity ->
            quantityInput?.setHintTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.hint_text_enabled))
        }

        durationInput?.isEnabled = isEnabled
        activity?.let { activity ->
            durationInput?.setHintTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.hint_text_enabled))
        }

        setRadioEnabled(acuteRadio, isEnabled)
        setRadioEnabled(repeatRadio, isEnabled)

        issueDateSwitch?.isEnabled = isEnabled

        primarySwitch?.isEnabled = isEnabled
        secondarySwitch?.isEnabled = isEnabled

        authorisedIssueInput?.isEnabled = isEnabled
        activity?.let { activity ->
            authorisedIssueInput?.setHintTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.hint_text_enabled))
        }

        if (!isEnabled) {
            resetForm()
        }
    }

    /**
     * Builds a new DosageSearchAdapter over the whole dosages list on each call; nothing is
     * attached when the list is null or empty.
     */
    private fun loadDosageAdapter() {
        if (dosages?.isNotEmpty() == true) {
            if (activity != null) {
                dosageAdapter = DosageSearchAdapter(activity!!, CareRecordResources.LayoutIds.item_dosage, dosages!!)
            }
            dosageInput?.setAdapter(dosageAdapter)
        }
    }

    /**
     * Returns the form to its add-mode defaults: dependent fields emptied with hints restored,
     * errors hidden, repeat selected, secondary switch on, first issue method selected, and dates
     * rebuilt from now and the prescriber settings.
     */
    private fun resetForm() {
        var hint = resources.getString(CareRecordResources.Strings.add_drug_dosage_hint)
        animateHint(dosageLabel, dosageInput, hint, false)
        hint = resources.getString(CareRecordResources.Strings.add_drug_quantity_hint)
        animateHint(quantityLabel, quantityInput, hint, false)
        hint = resources.getString(CareRecordResources.Strings.add_drug_duration_hint)
        animateHint(durationLabel, durationInput, hint, false)
        hint = resources.getString(CareRecordResources.Strings.add_drug_authorized_issue_mandatory)
        animateHint(authorisedIssueLabel, authorisedIssueInput, hint, false)

        // Clearing the dosage fires its watcher, which also clears quantity, units and duration.
        dosageInput?.setText("")
        activity?.let { act ->
            dosageInput?.setHintTextColor(ContextCompat.getColor(act, CareRecordResources.ColorResources.hint_text_disabled))
        }

        quantityInput?.setText("")
        activity?.let { act ->
            quantityInput?.setHintTextColor(ContextCompat.getColor(act, CareRecordResources.ColorResources.hint_text_disabled))
        }

        unitsView?.text = ""

        durationInput?.setText("")
        activity?.let { act ->
            durationInput?.setHintTextColor(ContextCompat.getColor(act, CareRecordResources.ColorResources.hint_text_disabled))
        }

        setRadioEnabled(acuteRadio, false)
        setRadioEnabled(repeatRadio, false)
        issueDateSwitch?.isChecked = false
        primarySwitch?.isChecked = false
        // If this changes the checked button, the rx type listener shows the authorised issue
        // layout, which is hidden again a few lines below.
        repeatRadio?.isChecked = true
        acuteRadio?.isChecked = false
        // When this turns the switch on, onCheckedChanged hides the review date layout.
        secondarySwitch?.isChecked = true
        issueMethodSpinner?.setSelection(0)
        authorisedIssueLayout?.visibility = View.GONE
        authorisedIssueInput?.setText("")

        drugNameError?.visibility = View.GONE
        dosageError?.visibility = View.GONE
        quantityError?.visibility = View.GONE
        durationError?.visibility = View.GONE
        authorisedIssueError?.visibility = View.GONE
        reviewDateError?.visibility = View.GONE

        // issueDate, reviewDate and issueDateText are rebuilt in this order, since formatIssueDate
        // reads the new issueDate.
        issueDate = Calendar.getInstance()
        applyPrescriberSettings()
        issueDateText = formatIssueDate()
    }

    /**
     * Disabled radios are drawn at half opacity.
     */
    private fun setRadioEnabled(radioButton: AppCompatRadioButton?, isEnabled: Boolean) {
        radioButton?.isEnabled = isEnabled
        if (isEnabled) {
            radioButton?.alpha = 1.0f
        } else {
            radioButton?.alpha = 0.5f
        }
    }

    /**
     * Quantities up to 1 keep the bare unit and larger ones get the units string resource
     * appended; for example 1 gives the unit alone and 1.5 gives the unit with that suffix.
     * validateField strips the same suffix from stored units in edit mode.
     */
    private fun formatUnits(quantity: Double, unit: String?): String? {
        if (quantity <= 1) {
            return unit
        }
        return unit + resources.getString(CareRecordResources.Strings.units)
    }

    /**
     * Empty, over-limit and malformed quantity errors share this one view, so the latest call
     * decides the message.
     */
    private fun showQuantityError(error: String?) {
        quantityError?.visibility = View.VISIBLE
        quantityError?.text = error
    }

    /**
     * Factor linking quantity and duration: the picked dosage's quantity, else in edit mode the
     * stored dosage quantity, else 0, which turns the derivation off.
     */
    private val quantityFactor: Float
        get() {
            if (dosage != null) {
                return dosage!!.quantity
            } else if (isUpdate) {
                if (localMedication != null) {
                    return localMedication!!.dosageQuantity
                }
            }
            return 0f
        }

    /**
     * Runs on every text change of a field whose watcher is attached, so only the focused one of
     * quantity and duration derives the other; writing the derived text does not loop back,
     * because the other field's watcher is detached at that moment.
     */
    private fun validateField(inputValue: String, id: Int) {
        val quantityFactor = quantityFactor
        var units: String? = ""

        // Units come from the picked preparation, or in edit mode from the stored units with the
        // units suffix removed, so formatUnits does not append it twice.
        if (preparation != null) {
            units = preparation?.unitOfMeasure
        } else if (isUpdate) {
            units = localMedication?.units?.replace(resources.getString(CareRecordResources.Strings.units), "")
        }

        if (id == CareRecordResources.ViewIds.add_drug_quantity) {
            try {
                if (inputValue.isNotEmpty()) {
                    // A valid quantity must match the pattern held in the duration_limits string
                    // resource and must not be the literal text 0.
                    if (Regex(resources.getString(CareRecordResources.Strings.duration_limits)).matches(inputValue) && inputValue != "0") {
                        if (!isQuantityUnderLimit(inputValue)) {
                            showQuantityError(resources.getString(CareRecordResources.Strings.error_less_than_thousand))
                        } else {
                            quantityError?.visibility = View.GONE

                            val quantity = inputValue.toDouble()
                            unitsView?.text = formatUnits(quantity, units)

                            if (quantityFactor > 0) {
                                // Going through the Float's string gives its short decimal form,
                                // so 0.1f becomes 0.1 instead of 0.10000000149011612 and the
                                // derived numbers carry no float noise.
                                val quantityFactorValue = quantityFactor.toString().toDouble()
                                durationLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_duration)), TextView.BufferType.SPANNABLE)
                                durationLabel?.visibility = View.VISIBLE
                                // Duration is written as QuantityFormatter.ceilingQuotient of
                                // quantity and factor; its label is shown here because the field
                                // is filled without gaining focus.
                                durationInput?.setText(QuantityFormatter.ceilingQuotient(quantity, quantityFactorValue))
                                durationError?.visibility = View.GONE
                            }
                        }
                    } else {
                        showQuantityError(resources.getString(CareRecordResources.Strings.error_invalid_number))
                    }
                }
            } catch (e: NumberFormatException) {
                AnalyticsHelper.logException(e)
            }

        }

        if (id == CareRecordResources.ViewIds.add_drug_duration) {
            try {
                if (inputValue.isNotEmpty()) {
                    val duration = inputValue.toDouble()

                    // Only the literal text 0 is rejected, and the method returns before touching
                    // quantity.
                    if (inputValue == "0") {
                        durationError?.visibility = View.VISIBLE
                        durationError?.text = resources.getString(CareRecordResources.Strings.error_invalid_number)
                        return
                    } else {
                        durationError?.visibility = View.GONE
                    }

                    // Units use the derived product, so duration 7 with factor 2 gives 14 and the
                    // suffixed unit; quantity then gets QuantityFormatter.formatProduct of the
                    // same two numbers.
                    if (quantityFactor > 0) {
                        val quantityFactorValue = quantityFactor.toString().toDouble()
                        unitsView?.text = formatUnits(duration * quantityFactorValue, units)
                        quantityLabel?.setText(AppUtils.markRequired(resources.getString(CareRecordResources.Strings.add_drug_quantity)), TextView.BufferType.SPANNABLE)
                        quantityLabel?.visibility = View.VISIBLE

                        quantityInput?.setText(QuantityFormatter.formatProduct(duration, quantityFactorValue))
                        quantityError?.visibility = View.GONE
                    }
                }
            } catch (e: NumberFormatException) {
                AnalyticsHelper.logException(e)
            }

        }
    }

    /**
     * Parses with DecimalFormat and fails only above 999, for example for 999.5 or 1000; empty or
     * unparsable text throws inside the try and counts as under the limit, leaving those cases to
     * other checks.
     */
    private fun isQuantityUnderLimit(inputValue: String): Boolean {
        try {
            val quantity : Float
            val df = DecimalFormat("#.#")
            df.roundingMode = RoundingMode.HALF_UP
            quantity = df.parse(inputValue).toFloat()
            if (! TextUtils.isEmpty(inputValue) && quantity > 999) {
                return false
            }
        } catch (e: Exception) {
            return true
        }

        return true
    }

    /**
     * Prescriber settings come from the cached user session; null when no user or session is
     * cached.
     */
    private fun getPrescriber(): UserSession.Prescriber? {
        return UserSessionCache.getUser()?.session?.prescriber
    }

    /**
     * Saves the current form as a persisted record and leaves the screen; reached from the discard
     * dialog result. Compared with populateMedication it marks the record persisted, sets
     * preparationId only in add mode, skips the slot status update and snackbar, and keeps
     * isUpdate unchanged.
     */
    fun persistMedication() {
        if (localMedication == null) {
            localMedication = LocalMedication()
        }

        localMedication?.quantity = quantity
        localMedication?.duration = duration
        localMedication?.rxType = rxTypeCode
        localMedication?.authorisedIssue = authorisedIssue
        localMedication?.reviewDate = storedReviewDate
        localMedication?.primaryFlag = primarySwitch?.isChecked == true
        localMedication?.secondaryFlag = secondarySwitch?.isChecked == true
        localMedication?.issueMethod = issueMethodCode
        localMedication?.issueDate = storedIssueDate
        activity?.slot?.let {
            localMedication?.slotId = it.slotId
            localMedication?.patientId = it.patientId
        }
        localMedication?.drugName = drugName?.text.toString()
        localMedication?.dosageText = trimmedDosage
        localMedication?.dosageQuantity = quantityFactor
        localMedication?.units = unitsView?.text.toString()
        localMedication?.isPersisted = true

        if (isUpdate) {
            localMedication?.let { repository?.saveMedication(it) }
        } else {
            localMedication?.let {
                it.preparationId = preparationId
                val lastInsertedId = repository?.saveMedication(it)
                if (lastInsertedId != null) {
                    it.localMedicationId = lastInsertedId
                }
            }
        }

        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Only the Done item stays visible; its action view is a TextView whose clicks go to onClick,
     * where the action_done_text id selects the save path. findItem results are used without null
     * checks, so the menu must contain all four items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        var item = menu.findItem(CareRecordResources.ViewIds.action_search)
        item.isVisible = false
        item = menu.findItem(CareRecordResources.ViewIds.action_refresh)
        item.isVisible = false
        item = menu.findItem(CareRecordResources.ViewIds.action_add)
        item.isVisible = false
        item = menu.findItem(CareRecordResources.ViewIds.action_done)
        item.isVisible = true
        val actionSave = item.actionView as TextView
        actionSave.text = activity?.getString(CareRecordResources.Strings.done)
        actionSave.setOnClickListener(this)
    }

    /**
     * One watcher class serves four fields, told apart by the id captured at construction; every
     * text change first goes through validateField, which acts only for the quantity and duration
     * ids.
     */
    private inner class FieldTextWatcher(currentEditText: TextView) : TextWatcher  {
        private var viewId: Int = currentEditText.id

        override fun toString(): String {
            return super.toString()
        }

        override fun afterTextChanged(editable: Editable) {
            validateField(editable.toString(), viewId)

            // Emptying the drug name disables and resets every dependent field.
            if (viewId == CareRecordResources.ViewIds.add_drug_name) {
                if (drugName?.text?.isEmpty() == true) {
                    setInputsEnabled(false)
                }
            }

            // Emptying the dosage clears quantity, units and duration and folds their labels back.
            if (viewId == CareRecordResources.ViewIds.add_drug_dosage) {
                if (editable.isEmpty()) {
                    quantityInput?.text?.clear()
                    unitsView?.text = ""
                    durationInput?.text?.clear()
                    updateDurationHint(false)
                    updateQuantityHint(false)
                }
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Each change to the drug name filters the preparation suggestions, once onResume has
         * created the adapter.
         */
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (viewId == CareRecordResources.ViewIds.add_drug_name) {
                if (preparationAdapter != null) {
                    preparationAdapter?.filter?.filter(charSequence.toString())
                }
            }
        }
    }

    /**
     * RESULT_OK clears the dialog flag and leaves without saving, and RESULT_FIRST_USER saves the
     * draft through persistMedication; any other result leaves the form open with
     * discardPopupShown still set.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            discardPopupShown = false
            if(resultCode == Activity.RESULT_OK) {
                activity?.supportFragmentManager?.popBackStack()
            }
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_FIRST_USER) {
            persistMedication()
        }
    }

    /**
     * Set by a valid Done press and cleared by saveAndClose; checkWarningsAndSave saves only while
     * it is set, and onFocusChange does not force the keyboard while it is set.
     */
    var isDone: Boolean = false
    /**
     * Set while a warnings dialog is up and kept across recreation; while set, focus changes do
     * not force the keyboard open.
     */
    var isWarningShown: Boolean = false

    /**
     * Limits quantity input to at most three digits after the decimal point by checking the
     * existing text with the new characters appended.
     */
    inner class DecimalPlacesFilter : InputFilter {

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {

            if (source !== "") {
                try {
                    val destWithSource = "" + dest + source
                    // Example: existing 1.23 plus typed 4 gives 1.234, three decimals, accepted;
                    // existing 1.234 plus typed 5 gives 1.2345, and the empty string returned
                    // rejects the input.
                    val textSplit = destWithSource.split("\\.".toRegex()).toTypedArray()
                    val decimals = textSplit[1]
                    if (decimals.length > 3) {
                        return ""
                    }
                } catch (ex: ArrayIndexOutOfBoundsException) {
                    // Text with no decimal point splits into one part, so reading the second part
                    // throws and the typed characters are accepted as they are.
                    return source
                }
            }
            // Null keeps the change as typed.
            return null
        }
    }

    /**
     * View references assigned in onViewCreated; all are nullable and read through safe calls.
     */
    private var drugNameLabel: TextView? = null
    private var drugName: EmisMobileAutoCompleteTextView? = null
    private var dosageLabel: TextView? = null
    private var dosageInput: EmisMobileAutoCompleteTextView? = null
    private var quantityLabel: TextView? = null
    private var quantityInput: EditText? = null
    private var unitsView: TextView? = null
    private var durationLabel: TextView? = null
    private var durationInput: EditText? = null
    private var acuteRadio: AppCompatRadioButton? = null
    private var repeatRadio: AppCompatRadioButton? = null
    private var authorisedIssueLayout: LinearLayout? = null
    private var authorisedIssueLabel: TextView? = null
    private var authorisedIssueInput: EditText? = null
    private var repeatDetailsLayout: LinearLayout? = null
    private var issueDateLayout: LinearLayout? = null
    private var primarySwitch: SwitchCompat? = null
    private var secondarySwitch: SwitchCompat? = null
    private var issueDateSwitch: SwitchCompat? = null
    private var reviewDateLayout: LinearLayout? = null
    private var prescriberLayout: LinearLayout? = null
    private var reviewDateView: TextView? = null

    private var issueMethodSpinner: Spinner? = null
    private var issueMethodDateLayout: LinearLayout? = null
    private var issueDateView: TextView? = null

    private var drugNameError: TextView? = null
    private var dosageError: TextView? = null
    private var quantityError: TextView? = null
    private var durationError: TextView? = null

    /**
     * Issue date in the display pattern; kept in step with issueDate by onDateSet and resetForm,
     * parsed back into issueDate by onItemSelected, and restored from the saved issue date text.
     */
    private var issueDateText: String? = ""
}
