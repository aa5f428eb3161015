/*
 * Edits or creates one care plan action inside the care plan held by a shared edit view model.
 * onViewCreated finds the action, fills the form from it and wires every clickable view, text
 * field and spinner back to this fragment. Each click records clickedViewId before opening a
 * picker, so the later result in onDisplayItemSelected or onDateSet can be routed to the field
 * that asked for it. Picks made in this screen are kept in a per-fragment view model's saved state
 * until saveCarePlanAction validates the form and copies everything into the action found in the
 * local plan. It then stores the plan and pops this screen. Deleting, discarding and ending go
 * through alert or end dialogs whose answers come back in onResult or onCarePlanEnded.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.TimePickerFragment
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.binding.EditCarePlanActionFragmentBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.view.CarePlanUtils
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.adapter.GenericSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.callbacks.ItemPickerListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.common.listener.DisplayItemSelectedListener
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.common.viewmodel.CommonViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.documents.DocumentsDialogFragment
import com.beltalia.emismobile.carerecord.history.view.ValueHistoryFragment
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanEndEntity
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanLinkedDocument
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.careplan.MeasuredCoded
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.config.CarePlanDisplayedField
import com.beltalia.emismobile.entities.enums.BloodPressureCodesEnum
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.entities.enums.CarePlanConfigEnum
import com.beltalia.emismobile.entities.enums.EndCarePlanEnum
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.components.TextInputActionListener
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import java.util.UUID
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.ViewStyles
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * One fragment is the listener for date and time pickers, text watchers, clicks, spinner
 * selection, item pickers, alert dialog results and the end dialog. Each callback therefore works
 * out which field it belongs to from clickedViewId, the view id, the type of the chosen item or
 * the text object passed in.
 */
class EditCarePlanActionFragment : Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    OnCarePlanChildEndListener,
    Consumer<IDisplayText>,
    Action,
    BaseDialogFragment.DialogResultListener,
    DisplayItemSelectedListener,
    ItemPickerListener<IDisplayText>,
    TextInputActionListener {

    companion object {
        /**
         * Tag for the alert dialog. showDialog looks this tag up first, so a dialog that is still
         * showing, for example after recreation, is reused and given this fragment as listener
         * instead of being shown twice.
         */
        private const val CARE_PLAN_FRAGMENT_ID = "Care_Plan_Fragment"

        /**
         * Writes the calendar's date in the "dd-MMM-yyyy" form, which is the same pattern the save
         * path parses back when it converts the displayed dates into stored ones.
         */
        private fun setDateText(tv: TextView, calendar: Calendar) {
            tv.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
        }
        /**
         * Decides whether a code gets the paired systolic and diastolic fields instead of the
         * single numeric value fields. A null code is passed straight to containsValue.
         */
        private fun isBloodPressureCode(code: Long?) : Boolean {

            return BloodPressureCodesEnum.containsValue(code)
        }
    }

    private lateinit var carePlanViewModel: CarePlanViewModel
    /**
     * Built directly on first use rather than through ViewModelProvider, so no lifecycle owner
     * retains it. It is only used to look up a team or a person by guid when the assignee is
     * restored.
     */
    private val commonViewModel: CommonViewModel by lazy { CommonViewModel() }
    /**
     * Scoped to the pager fragment tagged "care_plan_pager_edit", so it is shared with the other
     * editors of the same plan. It holds the local plan, the ids of the goal and action being
     * edited, the edited flag, the add-review flag and the loaded value entry.
     */
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    /**
     * Scoped to this fragment with a saved-state factory. Its state keeps the code, service, team,
     * template, organisation, assignee, linked-document and review-note choices made on this
     * screen until save writes them into the action.
     */
    private lateinit var carePlanActionViewModel: ActionViewModel
    /**
     * The action being edited, or null when a new action is added. On save it is replaced by the
     * matching instance inside the local plan, so the edits land in the plan that is stored.
     */
    private var carePlanAction: CarePlanActions? = null
    private lateinit var careRecordActivity: CareRecordActivity
    /**
     * Id of the last clicked view, set first thing in onClick. Picker and date results read it to
     * pick their target, so a result is always routed by the most recent click.
     */
    private var clickedViewId: Int? = null
    /**
     * Last date built in onDateSet. Only that call reads it.
     */
    private var selectedDate: Calendar? = null
    private lateinit var editCarePlanActionBinding: EditCarePlanActionFragmentBinding
    private lateinit var assignedToSpinner: AppCompatSpinner
    private lateinit var editActionMeasuredTargetDate: TextView
    private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
    private lateinit var endCarePlanItemBinding: DetailRowBinding
    private lateinit var actionDetailsBinding: DetailRowBinding
    private var reviewNotesAdapter: CarePlanReviewAdapter? = null
    private lateinit var addReviewNotesDescription: EmisMobileTextInputEditText
    /**
     * Set when the add-review-note button is pressed. It tells saveCarePlanAction to rebuild the
     * action's review notes from the adapter list and any text still typed.
     */
    private var addReviewNotes: Boolean = false
    /**
     * True when the plan's selected menu option is the review label. It turns on the review notes
     * footer and the complete button.
     */
    private var isReview = false
    /**
     * Set together with addReviewNotes by the add-note button. validateInput checks review notes
     * only when it is true. onViewCreated falls back to it when the shared add-review flag is
     * null.
     */
    private var hasChanges = false
    /**
     * The action's creation date. It is the earliest date the review-note date picker allows, and
     * it is passed to the review notes adapter. Picking a new created date replaces it.
     */
    private var dateCreatedCalendar: Calendar? = null
    /**
     * Current clinician, used as the review-note author and as the added-by name. It is lateinit,
     * so getCurrentClinician must return a value, or the first of those reads throws.
     */
    private lateinit var organisationPerson: OrganisationPerson
    /**
     * Current user's service. When present, its name and organisation id are copied into each new
     * review note.
     */
    private var service: Service? = null
    /**
     * Notes shown in the review list. They come from saved state or the action and grow in place
     * when a note is added. The code casts this list to ArrayList, so the runtime list must be
     * one.
     */
    private var reviewNotes: List<CarePlanReviewNotes>? =null
    /**
     * Date and time stamped on the next review note. onDateSet changes only its year, month and
     * day, and onTimeSet changes only its hour and minute, so the two pickers can be used in
     * either order.
     */
    private var reviewNotesDateCalendar: Calendar = Calendar.getInstance()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, or this cast throws ClassCastException. All later
        // activity access, such as resources, fragments and the keyboard, goes through this field.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // View binding for the whole form. It is created before onViewCreated, which reads every
        // field through it.
        editCarePlanActionBinding = EditCarePlanActionFragmentBinding.inflate(inflater, container, false)
        return editCarePlanActionBinding.root
    }

    // Picker dialogs hand their choice here.
    override fun accept(t: IDisplayText) {
        // Takes the same path as DisplayItemSelectedListener, so a choice behaves the same
        // whichever interface the picker calls.
        onDisplayItemSelected(t)
    }

    /**
     * Applies a choice from any picker. setBusy marks the goal items edited before anything else,
     * even when no branch matches. Service and Teams choices are split by clickedViewId: a layout
     * id sets the action's own service or team, a value id sets the assignee. The other types fill
     * their field whichever view was clicked.
     */
    override fun onDisplayItemSelected(choice: Any?) {
        // A non-null choice that does not implement IDisplayText throws ClassCastException here.
        val displayItem = choice as IDisplayText?
        AppUtils.hideKeyboardDelayed(view)
        setBusy()

        // A service picked from the responsible-service layout becomes the action's own service,
        // stored in the action view model's state. One picked from the value row becomes the
        // assigned-to service.
        if (displayItem is Service) {
            if (clickedViewId != null && clickedViewId!!.equals(R.id.responsible_service_layout)) {
                val serviceItem = displayItem
                serviceItem?.let {
                    editCarePlanActionBinding.actionServiceText.setText(it.displayText)
                    carePlanActionViewModel.state.set("selectedActionService", it)
                }
                return
            }
            if (clickedViewId != null && clickedViewId!!.equals(R.id.responsible_service_value)) {
                // setService puts the name in the assignee row and records it as the assigned-to
                // service that save reads.
                setService(displayItem)
                return
            }
        } else if (displayItem is Teams) {
            // Teams follow the same split as Service: target_team_layout fills the action field,
            // target_team_value goes to setTeams, anything else is ignored.
            if (clickedViewId != null && clickedViewId!!.equals(R.id.target_team_layout)) {
                val teamsItem = displayItem
                teamsItem?.let {
                    editCarePlanActionBinding.actionTeamText.setText(it.displayText)
                    carePlanActionViewModel.state.set("selectedActionTeam", it)

                }
                return
            }
            if (clickedViewId != null && clickedViewId!!.equals(R.id.target_team_value)) {
                setTeams(displayItem)
                return
            }
        } else if (displayItem is TemplateHeader) {
            // A template header always fills the template field and is stored in state for save to
            // copy its header id.
            val templateHeader: TemplateHeader = displayItem
            templateHeader?.let {
                editCarePlanActionBinding.actionTemplateText.setText(it.displayText)
                carePlanActionViewModel.state.set("selectedActionTemplate", it)
            }
            return
        } else if (displayItem is PatientAssociates) {
            // A patient associate becomes the family-relationship assignee.
            setPatient(displayItem)
            return
        } else if (displayItem is Organisations) {
            // Organisations are shown by displayName and stored for save to copy their id, guid
            // and name.
            val organisationItem: Organisations = displayItem
            organisationItem?.let {
                editCarePlanActionBinding.actionOrganisationText.setText(it.displayName)
                carePlanActionViewModel.state.set("selectedOrganisation", it)
            }
            return
        } else if (displayItem is OrganisationPerson) {
            // A person becomes the assigned-to user.
            setAssignedPerson(displayItem)
            return
        } else if (displayItem is Code) {
            // Picking a code whose code value is null or empty changes nothing beyond setBusy.
            val code: Code = displayItem
            code?.let {
                // The old measured inputs are cleared and their extra rows hidden first, so values
                // typed for the previous code do not carry over to the new one.
                if (!it.code.isNullOrEmpty()) {
                    // Clear previous values
                    editCarePlanActionBinding.valueInput.text?.clear()
                    editCarePlanActionBinding.valueUnitText.text = ""
                    editCarePlanActionBinding.secondValueInput.text?.clear()
                    editCarePlanActionBinding.secondValueUnitText.text = ""

                    editCarePlanActionBinding.pairOneFirstInput.text?.clear()
                    editCarePlanActionBinding.pairOneSecondInput.text?.clear()
                    editCarePlanActionBinding.pairOneLayout.visibility = View.GONE

                    editCarePlanActionBinding.pairTwoFirstInput.text?.clear()
                    editCarePlanActionBinding.pairTwoSecondInput.text?.clear()
                    editCarePlanActionBinding.pairTwoLayout.visibility = View.GONE

                    editCarePlanActionBinding.extraValueText.text = ""
                    editCarePlanActionBinding.extraValueLayout.visibility = View.GONE

                    editCarePlanActionBinding.secondExtraValueText.text = ""
                    editCarePlanActionBinding.secondExtraValueLayout.visibility = View.GONE

                    // The primary panel is shown once a code is chosen, in place of the empty-code
                    // panel.
                    setPanelVisibility(View.VISIBLE, View.GONE)

                    editCarePlanActionBinding.actionCodeText.setText(code.displayText)
                    // term is set from displayText before the code is stored, because save copies
                    // term into the action and the code field shows the same text.
                    code.term = code.displayText
                    carePlanActionViewModel.setSelectedActionCode(code)
                    // Reloads the value entry for this patient and the new code. Without a patient
                    // in the session, the previous entry stays and showValueEntry displays that
                    // one.
                    UserSessionCache.patient?.let { patient ->
                        submitAction(
                            patient.internalId,
                            this.careRecordActivity, code.code
                        )
                    }
                    showValueEntry()
                    // showCodeData picks the blood pressure rows, the single value rows or no
                    // value rows for the new code.
                    showCodeData(code)
                }
            }

        }
    }

    /**
     * Builds the form. The view models and carePlanAction must be in place first, because
     * isActionEnded, filterList and the field filling all read carePlanAction. Text watchers are
     * attached before the fields are filled, so filled text also passes through onTextChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets onPrepareOptionsMenu add the save action to the toolbar.
        setHasOptionsMenu(true)
        careRecordActivity.setFabHidden(false)

        // If the activity is null the let is skipped and the elvis throws. When the activity is
        // present the let returns Unit, so nothing is thrown.
        activity?.let {
            carePlanViewModel = ViewModelProvider(it)[CarePlanViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        // The pager fragment owns the shared edit view model. Without it this screen cannot reach
        // the plan, so an exception with the invalid-edit message is thrown.
        val pagerFragment =
            careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit")
        pagerFragment?.let {
            val factory = SavedStateViewModelFactory(
                careRecordActivity.application,
                it
            )
            editCarePlanViewModel =
                ViewModelProvider(it, factory)[EditCarePlanViewModel::class.java]
        } ?: throw Exception(careRecordActivity.getString(R.string.invalid_edit_fragment))

        // Owned by this fragment, so the choices kept here are dropped when the editor is popped.
        carePlanActionViewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(careRecordActivity.application, this)
        ).get(ActionViewModel::class.java)

        // A null result leaves carePlanAction null, which the rest of the code treats as adding a
        // new action.
        editCarePlanViewModel.getEditCarePlanAction()?.let {
            carePlanAction = it
        }

        // Review mode is derived from the menu option chosen for the whole plan, not from the
        // action.
        isReview = editCarePlanViewModel.getSelectedCarePlanMenuOption() == ResourceConstants.reviewLabel

        // Stored creation dates carry a literal midnight time, so the parse pattern hard-codes it.
        // The London-parsed date is converted to a UK calendar that later bounds the review-note
        // date picker.
        carePlanAction?.let { action ->
            action.dateCreated?.let { dateCreated ->
                dateCreatedCalendar = DateTimeUtils.toUkCalendar(
                    DateTimeUtils.parseDateLondon(
                        dateCreated,
                        "yyyy-MM-dd'T'00:00:00"
                    )
                )
            }
        }

        // Leaves organisationPerson uninitialised when no clinician is returned; see the field for
        // what that means.
        editCarePlanViewModel.getCurrentClinician()?.let {
            organisationPerson = it
        }
        service = editCarePlanViewModel.getCurrentUserService()

        // The care plan title is shown in frameworkText43.
        editCarePlanViewModel.getCarePlanTitle()?.let {
            editCarePlanActionBinding.frameworkText43.setText(it)
        }

        // Labels frameworkText33 and frameworkText13 get the required marker. On an ended action
        // the marker uses the ended colour instead of the default.
        editCarePlanActionBinding.frameworkText33.text.toString().let {
            editCarePlanActionBinding.frameworkText33.text =
                if (isActionEnded()) AppUtils.markRequiredWithColor(
                    it,
                    ContextCompat.getColor(careRecordActivity, R.color.required_marker_ended)
                )
                else AppUtils.markRequired(it)
        }
        editCarePlanActionBinding.frameworkText13.text.toString().let {
            editCarePlanActionBinding.frameworkText13.text =
                if (isActionEnded()) AppUtils.markRequiredWithColor(
                    it,
                    ContextCompat.getColor(careRecordActivity, R.color.required_marker_ended)
                )
                else AppUtils.markRequired(it)
        }

        // Sub-bindings and views are cached here because the click, validation and save code uses
        // them throughout.
        editActionReviewNotesBinding = editCarePlanActionBinding.addReviewNotesLayoutContainer
        endCarePlanItemBinding = editCarePlanActionBinding.endedLayoutContainer
        assignedToSpinner = editCarePlanActionBinding.editActionAssignedTo
        editActionMeasuredTargetDate = editCarePlanActionBinding.editActionTvMeasuredTargetDate
        addReviewNotesDescription = editActionReviewNotesBinding.inputEdit

        //region Listeners

        editCarePlanActionBinding.layout8.setOnClickListener(this)
        // Every one of these views goes to onClick, which switches on the view id.
        editCarePlanActionBinding.layout14.setOnClickListener(this)
        editCarePlanActionBinding.layout15.setOnClickListener(this)
        editCarePlanActionBinding.editActionServiceContainer.setOnClickListener(this)
        editCarePlanActionBinding.editActionTeamContainer.setOnClickListener(this)
        editCarePlanActionBinding.editActionDateCreatedContainer.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText29.setOnClickListener(this)
        editActionMeasuredTargetDate.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText34.setOnClickListener(this)
        editCarePlanActionBinding.deleteAction.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText7.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText6.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText5.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText40.setOnClickListener(this)
        editActionReviewNotesBinding.titleText.setOnClickListener(this)
        editActionReviewNotesBinding.amountText.setOnClickListener(this)
        editActionReviewNotesBinding.subtitleText.setOnClickListener(this)
        editActionReviewNotesBinding.timeText.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText1.setOnClickListener(this)

        // Feature 18 makes layout13 and frameworkText17 clickable. Without it, frameworkText17
        // loses its compound drawables and gets no click listener.
        if (UserFeatureFlags.isFeature18EnabledChecked()) {
            editCarePlanActionBinding.layout13.setOnClickListener(this)
            editCarePlanActionBinding.frameworkText17.setOnClickListener(this)
        } else {
            editCarePlanActionBinding.frameworkText17.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Feature 20 makes frameworkText35 clickable.
        if (UserFeatureFlags.isFeature20Enabled()) {
            editCarePlanActionBinding.frameworkText35.setOnClickListener(this)
        }

        //region update textAppearance
        if (UserFeatureFlags.isFeature20Enabled()) {
            // Feature 20 gives the code field's texts the value and label styles. Otherwise they
            // get the basic and disabled styles.
            editCarePlanActionBinding.frameworkText44.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.ValueTextAppearance
                )
            }
            editCarePlanActionBinding.frameworkText45.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.LabelTextAppearance
                )
            }
        } else {
            editCarePlanActionBinding.frameworkText44.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.ValueTextAppearanceBasic
                )
            }
            editCarePlanActionBinding.frameworkText45.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.DisabledTextAppearance
                )
            }
        }
        //endregion update textAppearance

        assignedToSpinner.onItemSelectedListener = this

        // onTextChanged matches each of these fields back by its text and hides that field's
        // warning label.
        editCarePlanActionBinding.textInput4.addTextChangedListener(this)
        editCarePlanActionBinding.textInput2.addTextChangedListener(this)
        editCarePlanActionBinding.editText2.addTextChangedListener(this)
        editCarePlanActionBinding.editText1.addTextChangedListener(this)
        editCarePlanActionBinding.editText4.addTextChangedListener(this)
        editCarePlanActionBinding.editText3.addTextChangedListener(this)
        editCarePlanActionBinding.frameworkEditText2.addTextChangedListener(this)
        editCarePlanActionBinding.frameworkEditText1.addTextChangedListener(this)
        addReviewNotesDescription.addTextChangedListener(this)

        // INVISIBLE rather than GONE keeps the button's space in the layout outside review mode.
        // It is hidden again for ended actions further down.
        editCarePlanActionBinding.completeAction.visibility = if (isReview) View.VISIBLE else View.INVISIBLE
        editCarePlanActionBinding.completeAction.setOnClickListener(this)
        //endregion

        filterList()

        //region init Adapter and data-update

        val displayTexts =
            if (UserFeatureFlags.isFeature18EnabledChecked()) CarePlanActionEnum.getDisplayTexts()
            else CarePlanActionEnum.getAssignableDisplayTexts()

        // With feature 18 the spinner lists every assignee type, otherwise only the assignable
        // ones. The ended flag is passed to the adapter as well.
        val adapter =
            GenericSpinnerAdapter(
                careRecordActivity, displayTexts,
                isActionEnded()
            )

        assignedToSpinner.adapter = adapter

        // Everything in this block fills the form from an existing action and is skipped when
        // adding a new one.
        carePlanAction?.let { action ->

            UserSessionCache.patient?.let {
                // Loads the value entry for the action's stored code so that showValueEntry
                // further down has something to display.
                submitAction(
                    it.internalId,
                    careRecordActivity,
                    action.code.toString()
                )
            }

            editCarePlanActionBinding.frameworkText15.text = action.title
            // textInput4 is the editable title that run() and the duplicate check compare against.
            // frameworkText15 shows the title as text.
            editCarePlanActionBinding.textInput4.text = action.title?.let { AppUtils.toEditable(it) }
            action.reason?.let {
                editCarePlanActionBinding.textInput3.text = Editable.Factory.getInstance().newEditable(it)
            }
            editCarePlanActionBinding.frameworkText25.text = action.serviceName
            editCarePlanActionBinding.frameworkText27.text = action.teamName
            action.numeric

            // New actions take the numeric flag from their custom code
            val numericValue =
                if (action.id == null) action.customCode?.numeric else action.numeric
            // A null numeric flag skips all measured fields. True shows layout11 with either the
            // blood pressure rows or the single value rows. False hides layout11.
            numericValue?.let { numeric ->
                editCarePlanActionBinding.layout11.visibility =
                    View.VISIBLE
                // For blood pressure, editText2 and editText1 first get measuredValue and
                // measuredValue2. When measuredCoded exists, its target values replace them, and
                // editText4 and editText3 get its new values.
                if (isBloodPressureCode(action.code)) {
                    editCarePlanActionBinding.layout2.visibility = View.VISIBLE
                    editCarePlanActionBinding.layout4.visibility = View.VISIBLE

                    editCarePlanActionBinding.editText2.text =
                        CarePlanUtils.formatNumber(action.measuredValue).let {
                            AppUtils.toEditable(
                                it
                            )
                        }
                    editCarePlanActionBinding.editText1.text =
                        CarePlanUtils.formatNumber(action.measuredValue2).let {
                            AppUtils.toEditable(
                                it
                            )
                        }

                    editActionMeasuredTargetDate.text =
                        AppUtils
                            .toEditable(
                                DateTimeUtils.reformatDate(
                                    action.measuredValueTargetDate,
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    "dd-MMM-yyyy"
                                )
                            )

                    action.measuredCoded?.let {
                        // The stored numbers go through formatNumber before being shown, and run()
                        // parses the texts back with parseNumber to detect changes.
                        editCarePlanActionBinding.editText4.text =
                            CarePlanUtils.formatNumber(it.systolicNewValue)
                                .let { AppUtils.toEditable(it) }
                        editCarePlanActionBinding.editText3.text =
                            CarePlanUtils.formatNumber(it.diastolicNewValue)
                                .let { AppUtils.toEditable(it) }
                        editCarePlanActionBinding.editText2.text =
                            CarePlanUtils.formatNumber(it.systolicTargetValue)
                                .let { AppUtils.toEditable(it) }
                        editCarePlanActionBinding.editText1.text =
                            CarePlanUtils.formatNumber(it.diastolicTargetValue)
                                .let { AppUtils.toEditable(it) }
                        // frameworkText34 shows the new-value date. Validation and
                        // createMeasuredCoded both read this field.
                        editCarePlanActionBinding.frameworkText34.text =
                            DateTimeUtils
                                .reformatDate(
                                    it.newValueDate,
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    "dd-MMM-yyyy"
                                )
                                .let { AppUtils.toEditable(it) }

                        editActionMeasuredTargetDate.text = DateTimeUtils
                            .reformatDate(
                                it.targetDate,
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "dd-MMM-yyyy"
                            )
                            .let { AppUtils.toEditable(it) }
                    }

                } else if (numeric && !isBloodPressureCode(action.code)) {
                    // Non blood pressure numeric actions show the single target and new value
                    // rows.
                    editCarePlanActionBinding.frameworkText3.visibility = View.VISIBLE
                    editCarePlanActionBinding.layout12.visibility = View.VISIBLE
                    // frameworkEditText2 starts with measuredValue. When measuredCoded exists, its
                    // targetValue replaces it and frameworkEditText1 gets its newValue.
                    editCarePlanActionBinding.frameworkEditText2.text =
                        CarePlanUtils.formatNumber(action.measuredValue).let {
                            AppUtils.toEditable(
                                it
                            )
                        }
                    if (action.measuredValueTargetDate.isNullOrEmpty()) {

                        editActionMeasuredTargetDate.text = DateTimeUtils
                            .reformatDate(
                                action.measuredValueTargetDate,
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "dd-MMM-yyyy"
                            )
                            .let { AppUtils.toEditable(it) }
                    }


                    action.measuredCoded?.let {

                        editCarePlanActionBinding.frameworkEditText1.text =
                            CarePlanUtils.formatNumber(it.newValue)
                        .let { AppUtils.toEditable(it) }

                        editCarePlanActionBinding.frameworkText34.text =
                            DateTimeUtils
                                .reformatDate(
                                    it.newValueDate,
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    "dd-MMM-yyyy"
                                )
                                .let { AppUtils.toEditable(it) }
                        editCarePlanActionBinding.frameworkEditText2.text =
                            CarePlanUtils.formatNumber(it.targetValue)
                                .let { AppUtils.toEditable(it) }

                        editActionMeasuredTargetDate.text = DateTimeUtils
                            .reformatDate(
                                it.targetDate,
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "dd-MMM-yyyy"
                            )
                            .let { AppUtils.toEditable(it) }
                    }

                    // When the action has units, they are shown in both unit labels.
                    if (!action.units.isNullOrEmpty()) {
                        Editable.Factory.getInstance().newEditable(
                            AppUtils.nullToEmpty(action.units)
                        )
                            .let {
                                editCarePlanActionBinding.frameworkText38.text = it
                                editCarePlanActionBinding.frameworkText9.text = it
                            }
                    }
                } else if (!numeric) {
                    editCarePlanActionBinding.layout11.visibility = View.GONE
                }
                Unit
            }

            // When the stored template has no name, frameworkText30 is shown instead of
            // frameworkText29. Otherwise frameworkText29 shows the name.
            if (!action.actionTemplateGuid.isNullOrEmpty()) {
                val actionTemplateGuid = action.actionTemplateGuid!!
                careRecordActivity.slotId
                // The template detail is looked up in the store by the action's template guid.
                val template = editCarePlanViewModel.store.getTemplateDetail(actionTemplateGuid)

                if (template?.name.isNullOrEmpty()) {
                    editCarePlanActionBinding.frameworkText30.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText29.visibility = View.GONE
                } else {
                    editCarePlanActionBinding.frameworkText30.visibility = View.GONE
                    editCarePlanActionBinding.frameworkText29.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText29.text = template?.name
                }
            } else {
                // Without a template guid, frameworkText29 stays visible with its layout text.
                editCarePlanActionBinding.frameworkText29.visibility = View.VISIBLE
            }

            // Shows the value entry loaded above, or hides its row when none was found.
            showValueEntry()

            val assignedTo = action.assignedTo
            // With feature 18 off and the action assigned to a user, a read-only text with the
            // user's name replaces the spinner, and the measured fields are greyed.
            if (!UserFeatureFlags.isFeature18EnabledChecked() && (assignedTo == CarePlanActionEnum.USER.apiValue)) {
                setAssignedToVisibility(View.VISIBLE, View.GONE)
                editCarePlanActionBinding.frameworkText4.visibility = View.VISIBLE
                editCarePlanActionBinding.assignedToText.text = assignedTo
                action.assignedToUserName?.let {
                    editCarePlanActionBinding
                        .frameworkText4
                        .text = Editable.Factory.getInstance()
                        .newEditable(it)
                }
                editCarePlanActionBinding.frameworkText4.isEnabled = false
                setMeasuredFieldsTextColor(CareRecordResources.ColorResources.disabledText)
            } else {
                setAssignedToVisibility(View.GONE, View.VISIBLE)
                // The spinner index comes from the stored api value, and an unknown value leaves
                // the default selection. populateAssignedTo then fills the rows for whatever item
                // is displayed.
                CarePlanActionEnum.getIndexByApiValue(assignedTo)?.let { assignedToSpinner.setSelection(it) }
                populateAssignedTo(assignedToSpinner.selectedItem.toString(), action)
            }
        }

        // Copied into a local so the null check below allows smart casts.
        val codeAction = carePlanAction
        var selectedCode = Code()

        // A code chosen earlier on this screen, kept in saved state, wins over the action's stored
        // code. Next comes the action's customCode, or a Code built from its term, code and
        // numeric flag. With neither, the secondary panel is shown. Example: after the screen is
        // recreated following a code pick, the picked code is shown, not the stored one.
        if (carePlanActionViewModel.getSelectedActionCode() != null &&
            !carePlanActionViewModel.getSelectedActionCode()?.term.isNullOrEmpty()
        ) {
            setPanelVisibility(View.VISIBLE, View.GONE)
            editCarePlanActionBinding.frameworkText44.text = carePlanActionViewModel.getSelectedActionCode()?.term
            carePlanActionViewModel.getSelectedActionCode()?.let {
                showCodeData(it)
            }
        } else if (codeAction != null && !codeAction.term.isNullOrEmpty()) {
            setPanelVisibility(View.VISIBLE, View.GONE)
            if (codeAction.customCode != null) {
                selectedCode = codeAction.customCode!!
            } else {
                selectedCode.term = codeAction.term
                selectedCode.code = codeAction.code.toString()
                selectedCode.numeric = codeAction.numeric
            }
            carePlanActionViewModel.setSelectedActionCode(selectedCode)
            editCarePlanActionBinding.frameworkText44.text = selectedCode.term
            carePlanActionViewModel.getSelectedActionCode()?.let {
                showCodeData(it)
            }
        } else {
            setPanelVisibility(View.GONE, View.VISIBLE)
        }

        // Feature 18 restyles the organisation label and value and gives the value a hint.
        if (UserFeatureFlags.isFeature18EnabledChecked()) {
            editCarePlanActionBinding.frameworkText14.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.LabelTextAppearance
                )
            }
            editCarePlanActionBinding.frameworkText42.let {
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    it,
                    R.style.ValueTextAppearance
                )
            }
            editCarePlanActionBinding.frameworkText42.hint =
                AppUtils.getStringResource(R.string.organisation_hint)
        }

        // Fills the organisation name when the action has one.
        carePlanAction?.organisationName?.let {
            editCarePlanActionBinding.frameworkText42.text = it
        }

        // New actions default to today's date. The reformat turns the stored pattern into the
        // display form.
        editCarePlanActionBinding.dateCreatedText.text = DateTimeUtils.reformatDate(
            carePlanAction?.dateCreated ?: DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00"),
            "yyyy-MM-dd'T'00:00:00",
            "dd-MMM-yyyy"
        )

        // This runs after the measured fields were filled. For a numeric action with a target
        // date, the target date text is set again and the new-value date in frameworkText34 is
        // cleared, including one written from measuredCoded above.
        carePlanAction?.numeric?.let { numeric ->
            if (numeric) {
                if (carePlanAction?.measuredValueTargetDate.isNullOrEmpty().not()) {
                    editActionMeasuredTargetDate.text =
                        DateTimeUtils.reformatDate(
                            carePlanAction?.measuredValueTargetDate, "yyyy-MM-dd'T'HH:mm:ss",
                            "dd-MMM-yyyy"
                        )

                    editCarePlanActionBinding.frameworkText34.text = ""
                }
            }
        }

        // A selection already kept in the view model wins. Otherwise the action's documents are
        // used, and when patient documents are available they are matched to seed the selection,
        // so the documents dialog and save both see them.
        val linkedDocumentsAction = carePlanAction
        val linkedDocuments =
            if (carePlanActionViewModel.getSelectedActionLinkedDocuments() != null) {
                CarePlanListUtils.toLinkedDocuments(carePlanActionViewModel.getSelectedActionLinkedDocuments())
            } else {
                linkedDocumentsAction?.linkedDocuments?.let { actionDocuments ->
                    careRecordActivity.patientDetails?.let { patient ->
                        editCarePlanViewModel.getDocuments(patient.internalId)
                    }?.let { documents ->
                        carePlanActionViewModel.setSelectedActionLinkedDocuments(
                            CarePlanListUtils.matchDocuments(actionDocuments, documents)
                        )
                    }
                }
                linkedDocumentsAction?.linkedDocuments
            }
        // updateLinkedDocuments only checks this list for emptiness. The display text comes from
        // the view model's selection.
        updateLinkedDocuments(linkedDocuments)

        // Review mode shows the footer for adding notes.
        if (isReview) {
            editActionReviewNotesBinding.footerContainer.visibility = View.VISIBLE
            // When the shared add-review flag is null, hasChanges decides, and hasChanges is false
            // on a freshly created view.
            editActionReviewNotesBinding.infoContainer.visibility =
                if (editCarePlanViewModel.getAddReviewButtonClicked() ?: hasChanges) View.VISIBLE else View.GONE
            // The pending note's author and service labels show the current clinician and service.
            editActionReviewNotesBinding.countText.text = organisationPerson.getDisplayName()
            service?.let { editActionReviewNotesBinding.dateText.text = it.displayText }

            editActionReviewNotesBinding.noteText.visibility = View.GONE

            // Notes added earlier on this screen and kept in saved state win over the action's
            // stored notes.
            reviewNotes =
                carePlanActionViewModel.state.get<MutableList<CarePlanReviewNotes>>("selectedActionReviewNotes")
                    ?: carePlanAction?.actionReviewNotes

            setupReviewNotesList()
            // noteText is shown only when there are no review notes to list.
            editActionReviewNotesBinding.noteText.visibility =
                if (reviewNotes.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        // An action counts as ended only when its ended entity has an outcome id. Ended actions
        // show the ended summary and become read-only.
        if (isActionEnded()) {
            carePlanAction?.endedActionEntity?.let { endedActionEntity ->
                endCarePlanItemBinding.containerPanel.visibility = View.VISIBLE
                endCarePlanItemBinding.secondLabel.text = getString(
                    R.string.ended_label_format,
                    resources.getString(R.string.action_label)
                )

                // The free-text "other" outcome and reason win over the coded descriptions
                // whenever they are non-empty.
                endCarePlanItemBinding.fourthLabel.text =
                    if (endedActionEntity.otherOutcome.isNullOrEmpty())
                        endedActionEntity.outcomeDescription
                    else endedActionEntity.otherOutcome

                endCarePlanItemBinding.fifthLabel.text =
                    if (endedActionEntity.otherReason.isNullOrEmpty())
                        endedActionEntity.reasonDescription
                    else endedActionEntity.otherReason

                endCarePlanItemBinding.thirdLabel.text = endedActionEntity.notes
                endCarePlanItemBinding.firstLabel.text =
                    DateTimeUtils.reformatDate(
                        endedActionEntity.endedDateTime,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "dd-MMM-yyyy"
                    ).let { AppUtils.toEditable(it) }
                AppUtils.setTextAppearanceCompat(
                    careRecordActivity,
                    editCarePlanActionBinding.completeAction,
                    R.style.EndedTextAppearance
                )
                // The complete click is removed and both delete and complete are hidden, so an
                // ended action cannot be ended or deleted again from here.
                editCarePlanActionBinding.completeAction.setOnClickListener(null)
                editCarePlanActionBinding.deleteAction.visibility = View.INVISIBLE
                editCarePlanActionBinding.completeAction.visibility = View.INVISIBLE
                editActionReviewNotesBinding.titleText.visibility = View.GONE
                // All action labels get the disabled appearance.
                val id = R.style.DisabledTextAppearance
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText33, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText16, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText17, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.dateCreatedText, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText25, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText27, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText29, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText30, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText13, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText26, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText28, id)
                AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.frameworkText31, id)

                setActionFieldsTextColor(CareRecordResources.ColorResources.disabledText)
                setMeasuredFieldsTextColor(CareRecordResources.ColorResources.disabledText)
                // Disables every view under the root except alwaysEnabledView and its subtree.
                getView()?.let {
                    setViewAndChildrenEnabled(it, false)
                }
            }
        }

        // New actions show the current clinician as added-by, the same name save stores for them.
        editCarePlanActionBinding.addedByText.text = carePlanAction?.addedByUserDisplayedName
            ?: organisationPerson.getDisplayName()

        //endregion

        activity?.invalidateOptionsMenu()

        // Reports the add or edit screen name depending on whether an action was loaded.
        reportScreen()

        // Sets the same spinner listener again after the fields are filled.
        bindSpinnerListener()
    }

    /**
     * The save action is offered only while the action is not ended.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (!isActionEnded()) {
            AppUtils.setupMenuAction(menu, this, resources.getString(R.string.menu_action_label))
        }
    }

    /**
     * Central click handler. clickedViewId is stored before dispatch because later picker and date
     * callbacks depend on it. The keyboard is hidden and input focus cleared before any dialog
     * opens.
     */
    override fun onClick(view: View?) {
        clickedViewId = view?.id
        hideKeyboard()

        when (clickedViewId) {
            // Asks for confirmation with the action's title. The answer arrives in onResult under
            // the delete request code.
            R.id.delete_action -> {
                val title = AppUtils.getStringResource(R.string.delete_action_title)
                val message = getString(R.string.delete_action_body, carePlanAction?.title)

                val positive = AppUtils.getStringResource(R.string.delete)
                val negative = AppUtils.getStringResource(R.string.cancel)

                showDialog(title, message, positive, negative, RequestCode.REQ_CODE_DELETE_ACTION.value)
            }
            // Add-note button. Typed text becomes a note with the current author, service and
            // reviewNotesDateCalendar, is appended, saved in state and the list is rebuilt. Empty
            // input shows the statusText warning instead. Either way the button stops being
            // clickable until onTextChanged sees new text, and the input is cleared.
            R.id.subtitleText -> {
                hasChanges = true

                editCarePlanViewModel.setAddReviewButtonClicked(true)
                addReviewNotes = true

                val person = organisationPerson
                val currentService = service

                // The first note added creates the list.
                if (reviewNotes == null) {
                    reviewNotes = mutableListOf()
                }

                val reviewNotesValue = CarePlanReviewNotes()

                // A note is built only from non-empty text, so pressing the button with an empty
                // box adds nothing.
                if (!editActionReviewNotesBinding.inputEdit.text.isNullOrEmpty()) {
                    fillReviewNote(reviewNotesValue, person, currentService)
                    (reviewNotes as ArrayList<CarePlanReviewNotes>).add(reviewNotesValue)

                    carePlanActionViewModel.state.set("selectedActionReviewNotes", reviewNotes)

                    setupReviewNotesList()
                    editActionReviewNotesBinding.noteText.visibility = View.GONE

                } else {
                    editActionReviewNotesBinding.statusText.visibility = View.VISIBLE
                }

                editActionReviewNotesBinding.subtitleText.isClickable = false
                editActionReviewNotesBinding.infoContainer.visibility = View.VISIBLE


                clearReviewNotesDescription()

                val notePerson = organisationPerson
                val noteService = service

                editActionReviewNotesBinding.countText.text = notePerson.getDisplayName()

                if (noteService != null) {
                    editActionReviewNotesBinding.dateText.text = noteService.displayText
                }

                // The date and time labels for the next note are reset to the current moment.
                var currentTime = Calendar.getInstance().time
                editActionReviewNotesBinding.titleText.text = DateTimeUtils.formatDate(currentTime, "dd-MMM-yyyy")

                currentTime = Calendar.getInstance().time
                editActionReviewNotesBinding.timeText.text = DateTimeUtils.formatDate(currentTime, "HH:mm")
            }
            // Review-note date can range from the action's creation date up to today. When the
            // creation date is null there is no lower bound.
            R.id.titleText -> {
                val maxDate = Calendar.getInstance()
                showDatePicker(Calendar.getInstance(), dateCreatedCalendar, maxDate)
            }
            // The time picker starts at the current time. Its result arrives in onTimeSet.
            R.id.timeText -> {
                val currentTime = Calendar.getInstance()
                TimePickerFragment.newInstance(currentTime).show(childFragmentManager, "TimePicker")
            }
            // Cancels the pending note: clears the text, hides the input area and makes the add
            // button clickable again.
            R.id.amountText -> {
                clearReviewNotesDescription()

                editActionReviewNotesBinding.subtitleText.isClickable = true
                editActionReviewNotesBinding.infoContainer.visibility = View.GONE
            }

            R.id.complete_action ->// Without the care plan's resource definition, warn before going on
            {
                // Runs only when the form is valid. When the local plan has a master guid whose
                // resource definition is found, the end dialog opens directly.
                if (validateInput()) {
                    val localDocument = editCarePlanViewModel.getLocalEditCarePlan()

                    val masterId = localDocument?.carePlanMasterGuid
                    var isUpdateDocument = false

                    if (!masterId.isNullOrEmpty()) {
                        val definitionsXml = editCarePlanViewModel.getCarePlanResourceDefinition(masterId)
                        if (definitionsXml != null) {
                            isUpdateDocument = true
                        }
                    }

                    if (isUpdateDocument) {
                        showNotesDialog()
                    } else {
                        val safetountryMessage = careRecordActivity.getString(R.string.care_plan_resource_error_title)
                        // The "yes, continue" text goes into the positive-text slot and "no,
                        // cancel" into the negative slot, whatever the variable names say.
                        // onResult opens the end dialog on RESULT_OK for this request code.
                        val messageDialog = this.getString(R.string.care_plan_resource_warning_msg, resources.getString(R.string.action_lower))
                        val negative = careRecordActivity.getString(R.string.yes_continue)
                        val positive = careRecordActivity.getString(R.string.no_cancel)

                        showDialog(safetountryMessage, messageDialog, negative, positive, RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value)
                    }
                }
            }
            // The organisation picker's result comes back as an Organisations item in
            // onDisplayItemSelected.
            R.id.organisations_layout -> {
                val organisations = editCarePlanViewModel.getOrganisations()
                showEditActionPicker(organisations as ArrayList<out Parcelable>, ItemPickerType.Organisations)
            }
            // Codes are offered only while a patient is in the session.
            R.id.code_layout -> {
                val patient = UserSessionCache.patient
                if (patient != null) {
                    val codes = editCarePlanViewModel.getCodes()
                    showEditActionPicker(codes as ArrayList<out Parcelable>, ItemPickerType.Code)
                }
            }
            R.id.organisation_person_layout -> {
                // The person list comes from the action view model's initial state.
                val persons = carePlanActionViewModel.initialState.getPersons()
                showEditActionPicker(persons as ArrayList<out Parcelable>, ItemPickerType.OrganisationPerson)
            }
            // Opens the documents dialog with the patient's documents marked against the current
            // selection, and a copy of the selection. Without patient documents, nothing opens.
            R.id.linked_documents_layout -> {
                val patient = careRecordActivity.patientDetails

                val patientDocuments = patient?.let { editCarePlanViewModel.getDocuments(it.internalId) }
                if (patientDocuments != null) {
                    val documents = carePlanActionViewModel.getSelectedActionLinkedDocuments()
                    // markSelected is given the patient's documents and the ones already linked;
                    // its result fills the unlinked list.
                    val unLinkedDocuments = ArrayList(CarePlanListUtils.markSelected(patientDocuments, documents))
                    val linkedDocuments = documents?.let { ArrayList(it) }
                    DocumentsDialogFragment.newInstance<DocumentDetail, DocumentDetail>(unLinkedDocuments, linkedDocuments ?: ArrayList()).show(childFragmentManager, "TimePicker")
                }
            }
            // Saving from the menu validates first and saves as a non-draft with no end entity.
            ResourceIds.ViewIds.menuAction -> {
                careRecordActivity.hideKeyboard(view)

                if (validateInput()) {
                    saveCarePlanAction(false, null)
                }
            }
            // The associates picker opens only when the patient's associates JSON is present.
            R.id.patient_associate_layout -> {
                val patientAssociates = patientAssociates
                if (patientAssociates != null) {
                    showConsultationTypePicker(patientAssociates as ArrayList<out Parcelable>, ItemPickerType.PatientAssociate)
                }
            }
            // Both the layout and value ids open the same team picker. clickedViewId later tells
            // onDisplayItemSelected which field receives the choice.
            R.id.target_team_layout -> {
                val mTeams = editCarePlanViewModel.getTeams()
                showEditActionPicker(mTeams as ArrayList<out Parcelable>, ItemPickerType.TargetTeams)
            }
            // Same split for services: the layout id sets the action's own service, the value id
            // sets the assignee.
            R.id.responsible_service_layout -> {
                val mService = editCarePlanViewModel.getServices()
                showEditActionPicker(mService as ArrayList<out Parcelable>, ItemPickerType.ResponsibleService)
            }
            // Starts at the earlier pick kept in state or at today. The date may not be later than
            // today, and there is no earlier limit.
            R.id.measured_new_value_date -> {
                val maxDate = Calendar.getInstance()

                val newValueDateCal = editCarePlanViewModel.state.get<Calendar>("selectedActionMeasuredNewValueDate_Calendar") ?: Calendar.getInstance()

                showDatePicker(newValueDateCal, null, maxDate)
            }
            // The calendar named maxDate is passed as the minimum, so the target date cannot be
            // before today and has no upper limit.
            R.id.measured_target_date -> {
                val maxDate = Calendar.getInstance()
                val targetDateCal = editCarePlanViewModel.state.get<Calendar>("selectedActionMeasuredTargetDate") ?: Calendar.getInstance()

                showDatePicker(targetDateCal, maxDate, null)
            }
            R.id.template_layout -> {
                val templateHeaders = editCarePlanViewModel.store.getTemplateHeaders()
                showConsultationTypePicker(templateHeaders as ArrayList<out Parcelable>, ItemPickerType.TemplateHeader)
            }
            R.id.target_team_value -> {
                val mTeams = editCarePlanViewModel.getTeams()
                showEditActionPicker(mTeams as ArrayList<out Parcelable>, ItemPickerType.TargetTeams)
            }
            R.id.responsible_service_value -> {
                val mService = editCarePlanViewModel.getServices()
                showEditActionPicker(mService as ArrayList<out Parcelable>, ItemPickerType.ResponsibleService)
            }
            // Creation date may not be later than today. The picker starts at the earlier pick
            // kept in state or at today.
            R.id.date_created -> {
                val maxDate = Calendar.getInstance()

                val dateCreatedCal = editCarePlanViewModel.state.get<Calendar>("selectedActionDateCreatedCalendar") ?: Calendar.getInstance()

                showDatePicker(dateCreatedCal, null, maxDate)
            }
            // Value history opens only when a value entry is loaded. It is added to the back stack
            // over this screen.
            R.id.value_history -> {
                val selectedValueEntry = editCarePlanViewModel.getLoadedValueEntry()
                if (selectedValueEntry != null) {
                    val fragment = ValueHistoryFragment.ValueHistoryFactory.newInstance(selectedValueEntry)
                    careRecordActivity.showFragment(R.id.fragment_container, fragment, "CareRecordHistory", true)
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Mark the form busy only when the selection differs from the current assignee
        val currentValue = carePlanAction?.assignedTo

        // Spinner positions map to api values. Example: for an action assigned to a team, choosing
        // Team again does not mark the form edited, while choosing Carer does.
        if (currentValue != CarePlanActionEnum.getApiValueByIndex(position)) {
            setBusy()
        }

        AppUtils.hideKeyboardDelayed(view)

        //clear focus
        clearFocus()

        // The keyboard and focus work above still happens when no parent is given.
        if (parent == null) {
            return
        }

        when (parent.id) {

            // Each assignee type clears the inputs belonging to other types and shows only its own
            // rows. In setFieldVisibilities, 0 is View.VISIBLE and 8 is View.GONE, in the order
            // note group, team, service, patient, divider, goal title, notes row and person.
            CareRecordResources.ViewIds.ecpa_edit_action_assigned_to_spinner -> {

                val spinnerValue = parent.getItemAtPosition(position).toString()

                when (spinnerValue) {


                    // Not assigned hides every row and clears both free-text inputs.
                    CarePlanActionEnum.NOT_ASSIGNED.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    // Carer shows only the note group and keeps textInput1.
                    CarePlanActionEnum.CARER.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        setFieldVisibilities(0, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    // Family relationship clears every selected text except frameworkText5.
                    CarePlanActionEnum.FAMILY_RELATIONSHIP.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        // When associates exist, the patient row and divider are shown. Otherwise
                        // the goal title text is shown in their place.
                        if (!patientAssociates.isNullOrEmpty()) {
                            setFieldVisibilities(8, 8, 8, 0, 0, 8, 8, 8)
                            return
                        } else {
                            setFieldVisibilities(8, 8, 8, 8, 8, 0, 8, 8)
                            return
                        }
                    }

                    // Other shows only the notes row and keeps textInput2.
                    CarePlanActionEnum.OTHER.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput1.text?.clear()
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 0, 8)
                        return
                    }

                    // Patient needs no extra detail, so every row is hidden.
                    CarePlanActionEnum.PATIENT.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    // Service shows its selection row with the divider.
                    CarePlanActionEnum.SERVICE.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        setFieldVisibilities(8, 8, 0, 8, 0, 8, 8, 8)
                        return
                    }

                    // Team shows its selection row with the divider.
                    CarePlanActionEnum.TEAM.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        setFieldVisibilities(8, 0, 8, 8, 0, 8, 8, 8)
                        return
                    }

                    // User shows the person row with the divider.
                    CarePlanActionEnum.USER.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""

                        setFieldVisibilities(8, 8, 8, 8, 0, 8, 8, 0)
                        return
                    }
                }
            }
        }
    }

    /**
     * Blanks the four selected-value texts shared by the assignee types.
     */
    private fun clearInputFields() {

        editCarePlanActionBinding.frameworkText5.text = ""
        editCarePlanActionBinding.frameworkText6.text = ""
        editCarePlanActionBinding.frameworkText7.text = ""
        editCarePlanActionBinding.frameworkText9.text = ""
    }

    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {

        // Hours and Mins limiting for current date and current time
        val currentTime = Calendar.getInstance()
        val hours = currentTime.get(Calendar.HOUR_OF_DAY)
        val mins = currentTime.get(Calendar.MINUTE)
        // A time later than now is rejected when the review-note date is today: totalText is shown
        // and the time stays unchanged. Example: at 14:05, picking 14:06 is rejected while 14:05
        // or 13:59 is accepted. Any time is accepted for an earlier date.
        if (DateUtils.isToday(reviewNotesDateCalendar.getTime().time) && (hourOfDay > hours || (hourOfDay == hours && minute > mins))) {
            editActionReviewNotesBinding.totalText.visibility = View.VISIBLE
            return
        }

        // apply changes the same calendar instance, keeping the date chosen in onDateSet.
        reviewNotesDateCalendar = reviewNotesDateCalendar.apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
        editActionReviewNotesBinding.totalText.visibility = View.GONE
        // Zero-padded, so hour 9 and minute 5 show as "09:05".
        editActionReviewNotesBinding.timeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
    }

    /**
     * Decides whether leaving needs a discard prompt. isEdited starts true and stays true when
     * goal items were marked edited by setBusy, or when the title or reason differs from the
     * action. Only when both match does it take the measured-value comparison, which is false for
     * non-numeric actions. Example: unchanged title and reason on a non-numeric action with no
     * picks closes straight away.
     */
    override fun run() {
        hideKeyboard()
        var isEdited = true
        val isactionEnded = isActionEnded()
        if(editCarePlanViewModel.getGoalItemsEdited() != true) {
            // For a new action carePlanAction is null, so this comparison is false and the prompt
            // is shown.
            if (carePlanAction?.title == editCarePlanActionBinding.textInput4.text.toString()) {
                if (AppUtils.getValidString(carePlanAction?.reason) == editCarePlanActionBinding.textInput3.text.toString()) {
                    var isValueChanged = false
                    if (carePlanAction != null && carePlanAction!!.numeric) {
                        // With coded values, any of the four blood pressure fields differing from
                        // them counts as a change. Without them, the legacy measured values are
                        // compared, and any text in the new-value fields counts.
                        if (isBloodPressureCode(carePlanAction?.code)) {
                            if (carePlanAction!!.measuredCoded != null) {
                                if (carePlanAction!!.measuredCoded?.systolicTargetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText2.text.toString())
                                    || carePlanAction!!.measuredCoded?.diastolicTargetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText1.text.toString())
                                    || carePlanAction!!.measuredCoded?.systolicNewValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText4.text.toString())
                                    || carePlanAction!!.measuredCoded?.diastolicNewValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText3.text.toString())
                                ) {
                                    isValueChanged = true
                                }
                            } else {
                                if (carePlanAction!!.measuredValue != null && carePlanAction!!.measuredValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText2.text.toString()))
                                    isValueChanged = true
                                if (carePlanAction!!.measuredValue == null && AppUtils.isNotEmpty(editCarePlanActionBinding.editText2.text.toString())) isValueChanged = true
                                if (carePlanAction!!.measuredValue2 != null && carePlanAction!!.measuredValue2 != CarePlanUtils.parseNumber(editCarePlanActionBinding.editText1.text.toString())) isValueChanged =
                                    true
                                if (carePlanAction!!.measuredValue2 == null && AppUtils.isNotEmpty(editCarePlanActionBinding.editText1.text.toString())) isValueChanged =
                                    true
                                if (AppUtils.isNotEmpty(editCarePlanActionBinding.editText4.text.toString()) || AppUtils.isNotEmpty(editCarePlanActionBinding.editText3.text.toString()))
                                    isValueChanged = true
                            }
                        }else{
                            // Single-value codes follow the same pattern with the target and new
                            // value fields.
                            if (carePlanAction!!.measuredCoded != null) {
                                if (carePlanAction!!.measuredCoded?.targetValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText2.text.toString())
                                    || carePlanAction!!.measuredCoded?.newValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText1.text.toString())
                                ) {
                                    isValueChanged = true
                                }
                            } else {
                                if (carePlanAction!!.measuredValue != null && carePlanAction!!.measuredValue != CarePlanUtils.parseNumber(editCarePlanActionBinding.frameworkEditText2.text.toString()))
                                    isValueChanged = true
                                if (carePlanAction!!.measuredValue == null && AppUtils.isNotEmpty(editCarePlanActionBinding.frameworkEditText2.text.toString())) isValueChanged = true
                                if (AppUtils.isNotEmpty(editCarePlanActionBinding.frameworkEditText1.text.toString())) isValueChanged = true
                            }
                        }
                    }
                        // Only reached when title and reason both match, so the measured
                        // comparison decides alone.
                        if (isValueChanged) isEdited = true
                        else isEdited = false
                }
            }
        }

        // Ended actions never prompt, since their fields cannot be changed.
        if (isEdited && !isactionEnded) {
            val alertDialog = AlertDialogFragment.newInstance(
                getString(R.string.discard_popup_title),
                getString(R.string.discard_popup_message),
                resources.getString(R.string.discard_popup_positive),
                resources.getString(R.string.discard_popup_negative),
                resources.getString(R.string.discard_popup_neutral),
                RequestCode.REQ_CODE_DISCARD.value
            )
            // The answer comes back to onResult under the discard request code.
            alertDialog.show(childFragmentManager, "DiscardPopup")
        } else {
            closeEditor()
        }
    }

    // Hides the warning label that belongs to the field whose text changed.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The changed field is found by comparing the hash code of each watched field's text with
        // s. The first match hides its warning and stops. Review-note input instead re-enables the
        // add button and hides its warning.
        if(editCarePlanActionBinding.textInput4.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText32.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.textInput2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText10.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText1.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText4.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.editText3.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.frameworkEditText2.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.frameworkText11.visibility = View.GONE
            return
        }
        if(editCarePlanActionBinding.frameworkEditText1.text.hashCode() == s.hashCode()) {
            editCarePlanActionBinding.text4.visibility = View.GONE
            return
        }
        if(addReviewNotesDescription.text.hashCode() == s.hashCode()) {
            editActionReviewNotesBinding.subtitleText.setBackground(careRecordActivity.let { ContextCompat.getDrawable(it, R.drawable.review_notes_button_enabled) })
            editActionReviewNotesBinding.subtitleText.setClickable(true)
            editActionReviewNotesBinding.statusText.visibility = View.GONE
        }
    }

    /**
     * Dispatches dialog results by request code and result code. Combinations not listed are
     * ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Delete confirmed. An action that has never been saved, labelled new, is removed from its
        // goal's list. A saved one stays in the plan with the delete label, undrafted and with its
        // optional fields cleared. The editor closes either way.
        if (requestCode == RequestCode.REQ_CODE_DELETE_ACTION.value && resultCode == Activity.RESULT_OK) {
            if (isAdded) {
                val carePlanBase = editCarePlanViewModel.getLocalEditCarePlan()
                val carePlanActions = findAction(carePlanBase)

                if (carePlanActions != null) {
                    val action = carePlanActions.action

                    if (action == ResourceConstants.newLabel) {
                        val goalId = editCarePlanViewModel.getEditCarePlanGoal()
                        val blankGoalId = editCarePlanViewModel.getAddCarePlanGoal()

                        // Goals match on the edited goal id or on the blank goal id of a newly
                        // added goal, as in findAction.
                        if (carePlanBase != null && !(goalId.isNullOrEmpty() && blankGoalId.isNullOrEmpty())) {
                            val matchingGoals = carePlanBase.goals?.filter { it.id == goalId || it.blankGoalId == blankGoalId }
                            matchingGoals?.get(0)?.actions?.remove(carePlanActions)
                        }
                        editCarePlanViewModel.setLocalEditCarePlan(carePlanBase)
                    } else {
                        carePlanActions.action = ResourceConstants.deleteLabel
                        carePlanActions.isDrafted = false
                        clearOptionalFields(carePlanActions)
                        editCarePlanViewModel.setLocalEditCarePlan(carePlanBase)
                    }
                }
                // Marks the goal items as modified and saved.
                editCarePlanViewModel.markOriginalGoalItemsModifiedAndSaved()
            }
            // Closes even when the fragment is no longer added and the plan was left unchanged.
            closeEditor()
        } else if (requestCode == RequestCode.REQ_CODE_LINKED_DOCUMENTS.value
            && resultCode == Activity.RESULT_OK
        ) {
            // Each selected document is copied and flagged as downloaded. A missing or empty list
            // sets the selection to empty, and the detail is marked edited.
            if (data != null) {
                val bundle = data.extras
                val linkedDocuments = bundle?.getParcelableArrayList<DocumentDetail>("selectedDocuments")
                val list: MutableList<DocumentDetail> = ArrayList()

                if (linkedDocuments != null && linkedDocuments.isNotEmpty()) {
                    for (documents in linkedDocuments) {
                        val myDoc = documents.copy()
                        myDoc.isDownloaded = true
                        list.add(myDoc)
                    }
                }
                carePlanActionViewModel.setSelectedActionLinkedDocuments(list)
                editCarePlanActionBinding.editActionLinkedDocumentsValue.text =
                    CarePlanListUtils.buildDisplayText(list).trim()
                editCarePlanViewModel.markCarePlanDetailEdited()
            }
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            // Exit without saving the draft
            closeEditor()
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value
            && resultCode == Activity.RESULT_FIRST_USER
        ) {
            // Save the action as a draft
            saveCarePlanAction(true, null)
        } else if (requestCode == RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value
            && resultCode == Activity.RESULT_OK
        ) {
            // Reach here after warning dialogue is confirmed
            showNotesDialog()
        }
    }

    /**
     * Routes a picked date by clickedViewId. Each branch writes the formatted text and, except the
     * review-note date, stores the calendar in the edit view model's state, where onClick reads it
     * as the next picker's start date. setBusy marks the form edited even for an unmatched id.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        setBusy()
        selectedDate = CarePlanUtils.createCalendar(year, month, dayOfMonth)
        when (clickedViewId) {
            R.id.date_created -> {
                if (selectedDate != null) {
                    // Updating dateCreatedCalendar moves the review-note picker's minimum date
                    // along with it.
                    dateCreatedCalendar = selectedDate
                    setDateText(editCarePlanActionBinding.editActionDateCreatedValue, selectedDate!!)
                    editCarePlanViewModel.state["selectedActionDateCreatedCalendar"] = selectedDate
                }
                editCarePlanActionBinding.editActionDateCreatedError.visibility = View.GONE
            }

            // A picked target date also clears its error and resets its divider colour.
            R.id.measured_target_date -> if (selectedDate != null) {
                setDateText(editActionMeasuredTargetDate, selectedDate!!)
                editCarePlanViewModel.state["selectedActionMeasuredTargetDate"] = selectedDate
                editCarePlanActionBinding.editActionMeasuredTargetDateError.visibility = View.GONE
                ViewStyles.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                    R.color.divider,
                    careRecordActivity
                )
            }

            R.id.measured_new_value_date -> {
                if (selectedDate != null) {
                    setDateText(editCarePlanActionBinding.editActionTvMeasuredNewDate, selectedDate!!)
                    editCarePlanViewModel.state["selectedActionMeasuredNewValueDate_Calendar"] = selectedDate
                }
                editCarePlanActionBinding.editActionMeasuredNewDateError.visibility = View.GONE
                ViewStyles.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                    R.color.divider,
                    careRecordActivity
                )
            }

            // Only the date part of the review-note calendar changes. The hour and minute set in
            // onTimeSet are kept.
            R.id.titleText -> {
                reviewNotesDateCalendar[Calendar.YEAR] = year
                reviewNotesDateCalendar[Calendar.MONTH] = month
                reviewNotesDateCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                setDateText(editActionReviewNotesBinding.titleText, reviewNotesDateCalendar)
            }

            else -> return
        }
    }

    /**
     * Parsed again from the JSON text on every read, so each access builds a new list. It is null
     * when there is no patient or no associates field.
     */
    private val patientAssociates: List<PatientAssociates>?
        get() {
            var accountAssociates: List<PatientAssociates>? = null

            if (UserSessionCache.patient?.patientAssociates != null) {
                accountAssociates =
                    JsonUtils.fromJson(
                        UserSessionCache.patient?.patientAssociates.toString(),
                        object : TypeToken<List<PatientAssociates?>?>() {}.type
                    )
            }
            return accountAssociates
        }

    /**
     * Title for the plan's menu option. An unknown option gives an empty title.
     */
    private fun updateTitle() {
        val title = when (editCarePlanViewModel.getSelectedCarePlanMenuOption()) {
            ResourceConstants.newLabel -> resources.getString(R.string.new_care_plan_title)
            ResourceConstants.editLabel -> resources.getString(R.string.edit_care_plan_title)
            ResourceConstants.activateLabel -> resources.getString(R.string.activate_care_plan)
            ResourceConstants.reviewLabel -> resources.getString(R.string.review_care_plan_title)
            else -> ""
        }

        AppUtils.setActionBarTitle(careRecordActivity.delegate.supportActionBar, title)
    }

    /**
     * Primary and secondary code panels are toggled together. Callers pass opposite values.
     */
    private fun setPanelVisibility(panel1Visibility: Int, panel2Visibility: Int) {
        editCarePlanActionBinding.editActionPrimaryPanel.visibility = panel1Visibility
        editCarePlanActionBinding.editActionSecondaryPanel.visibility = panel2Visibility
    }

    /**
     * The documents argument is only checked for emptiness. When it is empty and either the
     * patient has no documents or feature 20 is off, a greyed "no linked documents" text without
     * drawable is shown. A null patient document list does not trigger that text.
     */
    private fun updateLinkedDocuments(documents: List<CarePlanLinkedDocument>?)
    {
        var linkedDocuments: ArrayList<DocumentDetail>? = null
        careRecordActivity.patientDetails?.let {
            linkedDocuments = editCarePlanViewModel.getDocuments(it.internalId)
        }

        val selectedDocuments = carePlanActionViewModel.getSelectedActionLinkedDocuments()
        if (selectedDocuments != null) {
            editCarePlanActionBinding.documentsText.text = CarePlanListUtils.buildDisplayText(selectedDocuments).trim()
        }

        if (documents == null || documents.isEmpty()) {
            if (linkedDocuments?.isEmpty() == true || !UserFeatureFlags.isFeature20Enabled()) {
                editCarePlanActionBinding.documentsText.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.disabledText))
                editCarePlanActionBinding.documentsText.text = getString(CareRecordResources.Strings.noLinkedDocuments)
                editCarePlanActionBinding.documentsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
        // The attach button uses the active colour only with feature 20.
        val attachmentNeededColorId = if (UserFeatureFlags.isFeature20Enabled()) CareRecordResources.ColorResources.activeText else CareRecordResources.ColorResources.disabledText
        editCarePlanActionBinding.attachDocumentButton.setTextColor(ContextCompat.getColor(careRecordActivity, attachmentNeededColorId))
    }

    /**
     * Switches between the read-only assignee text and the spinner.
     */
    private fun setAssignedToVisibility(textVisibility: Int, spinnerVisibility: Int) {
        editCarePlanActionBinding.assignedToText.visibility = textVisibility
        assignedToSpinner.visibility = spinnerVisibility
    }

    /**
     * Restores the assignee rows when loading, keyed on the spinner's displayed text. Carer and
     * Other restore free text. Family relationship selects the associate whose id equals
     * assignedToResponsiblePartyId as an Int. Service takes the first service with a matching
     * guid. Team and User look up by guid.
     */
    private fun populateAssignedTo(item: String, selectedAction: CarePlanActions) {
        when (item) {
            CarePlanActionEnum.CARER.displayText -> {
                if (selectedAction.assignedToFreeText != null) {
                    editCarePlanActionBinding.carerText.text =
                        Editable.Factory
                            .getInstance()
                            .newEditable(selectedAction.assignedToFreeText)
                }
                setFieldVisibilities(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE)
            }

            CarePlanActionEnum.FAMILY_RELATIONSHIP.displayText -> {
                // A null or empty associates list shows the goal title text instead of the patient
                // row.
                if (patientAssociates?.isEmpty() != false) {
                    setFieldVisibilities(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE
                    )
                } else {
                    setFieldVisibilities(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE
                    )
                    // Every associate with a matching id is applied in turn, so the last match is
                    // the one left selected.
                    patientAssociates?.forEach { associates ->
                        if (associates?.patientAssociateId == selectedAction.assignedToResponsiblePartyId?.toInt()) {
                            setPatient(associates)
                        }
                    }
                }
            }
            CarePlanActionEnum.OTHER.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,View.VISIBLE, View.GONE)
                if(selectedAction.assignedToFreeText != null)
                {
                    editCarePlanActionBinding.otherText.text = Editable.Factory
                        .getInstance()
                        .newEditable(selectedAction.assignedToFreeText)
                }
            }

            CarePlanActionEnum.PATIENT.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,  View.GONE, View.GONE, View.GONE)
            }

            CarePlanActionEnum.SERVICE.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)

                // Only the first matching service is selected
                for (service in editCarePlanViewModel.getServices()) {
                    if (service.id == selectedAction.assignedToServiceGuid) {
                        setService(service)
                        break
                    }
                }
            }

            CarePlanActionEnum.TEAM.displayText -> {
                setFieldVisibilities(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)

                selectedAction.assignedToTeamGuid?.let {
                    setTeams(commonViewModel.getTeam(it))
                }
            }

            CarePlanActionEnum.USER.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE,  View.VISIBLE, View.GONE, View.GONE, View.VISIBLE)

                selectedAction.assignedToUserGuid?.let {
                    setAssignedPerson(commonViewModel.getPersonByCode(it))
                }
            }
        }
    }

    /**
     * A new adapter is built on every call with the current list, creation date and ended flag.
     * Nothing happens while reviewNotes is null.
     */
    private fun setupReviewNotesList() {
        reviewNotes?.let {
            reviewNotesAdapter = CarePlanReviewAdapter(
                dateCreatedCalendar,
                it as ArrayList<CarePlanReviewNotes>,
                careRecordActivity,
                this,
                isActionEnded()
            )
            editCarePlanActionBinding.editReviewNotesLayout.itemList.adapter = reviewNotesAdapter
        }
    }

    private fun clearReviewNotesDescription() {
        addReviewNotesDescription.text?.clear()
    }

    /**
     * Fills a note from the input text and reviewNotesDateCalendar, formatted with a UK locale
     * pattern, plus the author. The service's name and organisation id are added only when a
     * service is given.
     */
    private fun fillReviewNote(reviewNote: CarePlanReviewNotes, assignedPerson: OrganisationPerson, assignedService: Service?) {
        reviewNote.reviewNote = editActionReviewNotesBinding.inputEdit.text.toString()
        reviewNote.reviewNoteDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(reviewNotesDateCalendar.time)
        reviewNote.reviewNoteAddedByUserDisplayName = assignedPerson.getDisplayName()
        reviewNote.reviewNoteAddedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
        assignedService?.let {
            reviewNote.reviewNoteOrganisationDisplayName = it.displayText
            reviewNote.reviewNoteOrganisationId = it.organisationId?.toLong()
        }
    }

    /**
     * Earlier warnings are hidden first, then the first failing check stops validation. The order
     * is title, creation date, Other free text, blood pressure for blood pressure codes,
     * measurements, and review notes only after the add button was pressed.
     */
    private fun validateInput(): Boolean {
        hideLayouts()
        if (!validateTitle()) return false
        if (!validateDateCreated()) return false
        if (!validateAssignedToOther()) return false
        // validateBloodPressure2 checks the editText2/editText1 pair before validateBloodPressure
        // checks the editText4/editText3 pair.
        if (isBloodPressureCode(carePlanActionViewModel.getSelectedActionCode()?.code?.toLong())) {
            if (!validateBloodPressure2()) return false
            if (!validateBloodPressure()) return false
        }
        if(!validateMeasurements()) return false
        if (this.hasChanges) if (!validateReviewNotes()) return false
        return true
    }

    /**
     * Fails when the note input area is open but empty, or when any listed note has empty text, in
     * which case the list scrolls to that note.
     */
    private fun validateReviewNotes(): Boolean {
        if (editActionReviewNotesBinding.infoContainer.visibility == View.VISIBLE) {
            if (addReviewNotesDescription.text?.isEmpty() != false) {
                editActionReviewNotesBinding.statusText.visibility = View.VISIBLE
                editActionReviewNotesBinding.statusText.requestFocus()
                ViewStyles.startErrorAnimation(editActionReviewNotesBinding.statusText, careRecordActivity)
                return false
            }
        }
        reviewNotesAdapter?.reviewNotes?.forEachIndexed { i, it ->
            if (it.reviewNote?.isEmpty() == true) {
                editActionReviewNotesBinding.itemList.scrollToPosition(i)
                return false
            }
        }
        return true
    }

    /**
     * Checks pairs against their dates. For blood pressure codes, filling frameworkText34 requires
     * both editText2 and editText1, both of those filled require the target date, filling
     * frameworkText34 also requires editText4 and editText3, and both of those filled require
     * frameworkText34. Example: "140" and "90" with no target date fail on the target date.
     */
    private fun validateMeasurements(): Boolean {
        // Get user input for the range
        val diastolicText = editCarePlanActionBinding.editText2.text.toString()
        val systolicText = editCarePlanActionBinding.editText1.text.toString()
        val systolicTargetTxt = editCarePlanActionBinding.editText4.text.toString()
        val diastolicTargetTxt = editCarePlanActionBinding.editText3.text.toString()

        // The check uses the code chosen on this screen or restored from the action, not the
        // action's stored code.
        val actionCode = carePlanActionViewModel.getSelectedActionCode()?.code?.toLong()

        if (isBloodPressureCode(actionCode)) {
            // Once the new date is set, both values of each pair must be entered
            if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && diastolicText.isEmpty() ||
                !editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && systolicText.isEmpty()) {
                context?.let {
                    showError(
                        editCarePlanActionBinding.editActionBpError,
                        it.getString(R.string.bp_error_both_values_must_be_entered)
                    )
                }
                return false
            }
            if (diastolicText.isNotEmpty() && systolicText.isNotEmpty() && editActionMeasuredTargetDate.text.isNullOrEmpty()) {
                showErrorWithDivider(
                    editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                    editCarePlanActionBinding.editActionMeasuredTargetDateError
                )
                return false
            }
            if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && systolicTargetTxt.isEmpty() ||
                !editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && diastolicTargetTxt.isEmpty()) {
                context?.let {
                    showError(
                        editCarePlanActionBinding.editActionNewBpError,
                        it.getString(R.string.bp_error_both_values_must_be_entered)
                    )
                }
                return false
            }
            if (systolicTargetTxt.isNotEmpty() && diastolicTargetTxt.isNotEmpty() &&
                editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty()) {
                showErrorWithDivider(
                    editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                    editCarePlanActionBinding.editActionMeasuredNewDateError
                )
                return false
            }
            // Blood pressure codes skip the single-value checks below.
            return true
        } else if (!editActionMeasuredTargetDate.text.isNullOrEmpty() && editCarePlanActionBinding.editActionTvMeasuredTargetValue.text.isEmpty()) {
            context?.let {
                showError(
                    editCarePlanActionBinding.editActionBpError,
                    it.getString(R.string.provide_value_error_message)
                )
            }
            return false
        } else if (!editCarePlanActionBinding.editActionTvMeasuredTargetValue.text.isNullOrEmpty() && editActionMeasuredTargetDate.text.isNullOrEmpty()) {
            showErrorWithDivider(
                editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                editCarePlanActionBinding.editActionMeasuredTargetDateError
            )
            return false
        } else if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && editCarePlanActionBinding.actionTvMeasuredNewValue.text.isEmpty()) {
            context?.let {
                showError(
                    editCarePlanActionBinding.editActionNewBpError,
                    it.getString(R.string.provide_value_error_message)
                )
            }
            return false
        } else if (!editCarePlanActionBinding.actionTvMeasuredNewValue.text.isNullOrEmpty() && editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty()) {
            showErrorWithDivider(
                editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                editCarePlanActionBinding.editActionMeasuredNewDateError
            )
            return false
        }
        return true
    }

    /**
     * Shows the message in the given label, focuses it and animates it.
     */
    private fun showError(textView: TextView, errorMessage: String) {
        textView.apply {
            visibility = View.VISIBLE
            text = errorMessage
            requestFocus()
        }
        ViewStyles.startErrorAnimation(textView, careRecordActivity)
    }

    /**
     * Colours the divider with the error colour, then shows, focuses and animates the existing
     * error label.
     */
    private fun showErrorWithDivider(divider: View, errorText: TextView) {
        ViewStyles.setViewBackgroundColor(
            divider,
            R.color.error_color,
            careRecordActivity
        )

        errorText.apply {
            visibility = View.VISIBLE
            requestFocus()
        }

        ViewStyles.startErrorAnimation(errorText, careRecordActivity)
    }

    /**
     * New-value pair, editText4 as systolic and editText3 as diastolic. The error label is made
     * visible up front, and its text is set only on failure. Example with a limit of 300: 120/130
     * fails the range check, 320/80 fails the systolic limit, both empty passes.
     */
    private fun validateBloodPressure(): Boolean {
        editCarePlanActionBinding.frameworkText1.requestFocus()
        editCarePlanActionBinding.editActionNewBpError.visibility = View.VISIBLE
        // Get user input for the range
        val systolicText = editCarePlanActionBinding.editText4.text.toString()
        val diastolicText = editCarePlanActionBinding.editText3.text.toString()

        return when {
            // If only one of the values is entered, show the error message
            systolicText.isEmpty() && diastolicText.isNotEmpty() || systolicText.isNotEmpty() && diastolicText.isEmpty() -> {
                editCarePlanActionBinding.editActionNewBpError.text =
                    context?.getString(R.string.bp_error_both_values_must_be_entered)
                false // Validation failed
            }

            // If neither are empty, check for logical correctness
            systolicText.isNotEmpty() && diastolicText.isNotEmpty() -> {
                val systolic = systolicText.toDouble()
                val diastolic = diastolicText.toDouble()

                // Limit comes from bp_max_value, or 300 when there is no context.
                val maximumSystolic =
                    context?.resources?.getInteger(R.integer.bp_max_value) ?: 300

                when {
                    diastolic >= systolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text = String.format(
                                it.getString(R.string.bp_error_range),
                                editCarePlanActionBinding.editText4.text,
                                editCarePlanActionBinding.editText3.text
                            )
                        }
                        return false // Validation failed
                    }

                    systolic > maximumSystolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text =
                                it.getString(R.string.bp_error_systolic_max, maximumSystolic)
                        }
                        return false // Validation failed
                    }

                    diastolic > maximumSystolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text =
                                it.getString(R.string.bp_error_diastolic_max, maximumSystolic)
                        }
                        return false // Validation failed
                    }

                    // All conditions passed, validation successful
                    else -> return true
                }
            }

            else -> true
        }
    }

    /**
     * validate the bloodpressure
     */
    private fun validateBloodPressure2(): Boolean {
        // Target pair, editText2 as systolic and editText1 as diastolic, using the
        // max_blood_pressure resource, or 300 without context. The same limit applies to both
        // values, and frameworkText11 is made visible before checking.
        editCarePlanActionBinding.layout2.requestFocus()
        editCarePlanActionBinding.frameworkText11.visibility = View.VISIBLE

        val bloodPressureSystolic = editCarePlanActionBinding.editText2.text.toString()
        val bloodPressureDiastolic = editCarePlanActionBinding.editText1.text.toString()

        if (bloodPressureSystolic.isEmpty() && bloodPressureDiastolic.length > 0 ||
                bloodPressureSystolic.length > 0 && bloodPressureDiastolic.isEmpty()) {
            editCarePlanActionBinding.frameworkText11.setText(
                    context?.getString(R.string.bp_error_missing_value))
            return false
        } else if (bloodPressureSystolic.length > 0 && bloodPressureDiastolic.length > 0) {

            val systolicValue = bloodPressureSystolic.toDouble()
            val diastolicValue = bloodPressureDiastolic.toDouble()
            val systolicMetricValue =
                    context?.resources?.getInteger(R.integer.max_blood_pressure) ?: 300
            val diastolicMetricValue = systolicMetricValue

            if (diastolicValue >= systolicValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            String.format(it.getString(R.string.bp_error_range),
                                    editCarePlanActionBinding.editText2.text,
                                    editCarePlanActionBinding.editText1.text))
                }
                return false
            } else if (systolicValue > systolicMetricValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            it.getString(R.string.bp_error_systolic_max,
                                    systolicMetricValue))
                }
                return false
            } else if (diastolicValue > diastolicMetricValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            it.getString(R.string.bp_error_diastolic_max,
                                    diastolicMetricValue))
                }
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Choosing Other requires its free text. An empty one tints the field and shows, focuses and
     * animates its error.
     */
    private fun validateAssignedToOther(): Boolean {
        if (assignedToSpinner.selectedItem.toString() == CarePlanActionEnum.OTHER.displayText) {
            return if (editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text.isNullOrEmpty()) {
                ViewStyles.tintTextViewBackground(editCarePlanActionBinding.editActionAssignedValueOtherFreeText,
                        R.color.validation_error, careRecordActivity)
                editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError.visibility = View.VISIBLE
                editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError.requestFocus()
                ViewStyles
                        .startErrorAnimation(editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError, careRecordActivity)

                false
            } else {
                true
            }
        }
        return true
    }

    /**
     * frameworkText14 holds the displayed creation date. An empty one marks the divider and shows
     * its error.
     */
    private fun validateDateCreated(): Boolean {

        if (editCarePlanActionBinding.frameworkText14.text.isNullOrEmpty()) {

            ViewStyles.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionDateCreatedDivider,
                    R.color.validation_error,
                    careRecordActivity)
            editCarePlanActionBinding.editActionDateCreatedError.visibility = View.VISIBLE
            editCarePlanActionBinding.editActionDateCreatedError.requestFocus()
            ViewStyles
                    .startErrorAnimation(editCarePlanActionBinding.editActionDateCreatedError, careRecordActivity)
            return false
        } else {
            return true
        }
    }

    /**
     * Fails on an empty title or on a title already used by another action of the same goal. The
     * duplicate case swaps in its own error text.
     */
    private fun validateTitle(): Boolean {
        if (editCarePlanActionBinding.editActionTitleVal.text.isNullOrEmpty()) {
            ViewStyles.tintTextViewBackground(editCarePlanActionBinding.editActionTitleVal,
                    R.color.validation_error, careRecordActivity)
            editCarePlanActionBinding.editActionTitleError.visibility = View.VISIBLE
            editCarePlanActionBinding.editActionTitleError.requestFocus()
            ViewStyles
                    .startErrorAnimation(editCarePlanActionBinding.editActionTitleError, careRecordActivity)
            return false
        } else if (hasDuplicateTitle()) {
            ViewStyles.tintTextViewBackground(editCarePlanActionBinding.editActionTitleVal,
                    R.color.validation_error, careRecordActivity)
            editCarePlanActionBinding.editActionTitleError.visibility = View.VISIBLE
            editCarePlanActionBinding.editActionTitleError.text =
                    resources.getString(R.string.duplicate_action_title)
            editCarePlanActionBinding.editActionTitleError.requestFocus()
            ViewStyles
                    .startErrorAnimation(editCarePlanActionBinding.editActionTitleError, careRecordActivity)
            return false
        } else {
            return true
        }
    }

    /**
     * Checks whether another action of the edited goal already uses the entered title.
     */
    private fun hasDuplicateTitle(): Boolean {
        val currentCarePlan = editCarePlanViewModel.getLocalEditCarePlan()
        val title = editCarePlanActionBinding.editActionTitleVal.text?.toString()
        // The id falls back to the local id so that actions not yet saved are recognised as the
        // one being edited.
        var id = carePlanAction?.id
        if (id == null) {
            id = carePlanAction?.localCarePlanActionId
        }
        var carePlanActions = arrayListOf<CarePlanActions>()
        currentCarePlan?.goals?.let { goals ->
            for (goal in goals) {
                if (goal.id == editCarePlanViewModel.getEditCarePlanGoal() ||
                        goal.blankGoalId == editCarePlanViewModel.getAddCarePlanGoal()) {
                    // Without any id, a new action, every action of the goal is checked for the
                    // title ignoring case, except one whose title exactly equals the edited
                    // action's title. Example: the goal has "Walk daily" and the user types "walk
                    // daily" for a new action, so it is a duplicate. Only the first matching goal
                    // is checked.
                    if (id == null) {
                        goal.actions?.let { actions ->
                            actions.forEach {
                                if (it.title.equals(title, true) && it.title != carePlanAction?.title) {
                                    return true
                                }
                            }
                            return false
                        }
                    } else {
                        goal.actions?.let {
                            it.forEach {
                                // Elvis binds tighter than !=, so id is compared with the other
                                // action's id, or its local id when it has none.
                                if (id != it.id ?: it.localCarePlanActionId) {
                                    carePlanActions.add(it)
                                }
                            }
                        }
                        if (carePlanActions.isNotEmpty()) {
                            carePlanActions.forEach {
                                if (it.title.equals(title, true))
                                    return true
                            }
                        }
                        return false
                    }
                }
            }
        }
        return false
    }

    /**
     * Saves the form into the care plan action and closes the editor
     *
     * @param drafting - Flag if the action is saved as a draft
     * @param carePlanEndEntity - Entity used to end the care plan action.
     */
    private fun saveCarePlanAction(drafting: Boolean, carePlanEndEntity: CarePlanEndEntity?) {
        // Reads the local plan once. The action is edited inside it and the same plan is stored
        // back at the end.
        val localCarePlanBase = editCarePlanViewModel.getLocalEditCarePlan()

        //Find the current care plan action
        if (carePlanAction == null) {
            carePlanAction = CarePlanActions()
        } else {
            // If findAction matches nothing, carePlanAction becomes null, the update block is
            // skipped, and the plan is still stored and the editor closed.
            carePlanAction = findAction(localCarePlanBase)
        }

        carePlanAction?.apply {

            // set the title
            title = editCarePlanActionBinding.editActionTitle.text.toString()

            //set the reason for the care plan action
            if (editCarePlanActionBinding.editActionReason.text.isNullOrEmpty().not())
                // Reason is overwritten only when non-empty, so clearing the field keeps the old
                // reason.
                reason = editCarePlanActionBinding.editActionReason.text.toString()

            // set the selected date
            dateCreated = DateTimeUtils.reformatDate(
                editCarePlanActionBinding.editActionDate.text.toString(),
                "dd-MMM-yyyy",
                "yyyy-MM-dd'T'00:00:00"
            )

            //Clear all the relative fields for assigned to relationship
            clearAssignedFields(this)

            //Set the assigned to value of the action
            updateAssignedTo(this)

            //Set the code by using the selected value
            val selectedActionCode = carePlanActionViewModel.getSelectedActionCode()

            // Without a chosen code, the action keeps its stored code, term and custom code.
            if (selectedActionCode != null) {
                code = selectedActionCode.code?.toLong()
                term = selectedActionCode.term
                customCode = carePlanActionViewModel.getSelectedActionCode()
            }

            //Create the measured coded value
            measuredCoded = createMeasuredCoded()

            //if adding review notes then attach review notes
            if (addReviewNotes) {
                attachReviewNotes(this)
            }
            // An end entity marks the action as ended only when it has no action label yet. An
            // action labelled new or otherwise keeps its label.
            if (carePlanEndEntity != null) {
                // If action is end then set action as End.
                if (action == null) action = ResourceConstants.endLabel
                endedActionEntity = carePlanEndEntity
            }
            // The action's own service, template, organisation and team change only when chosen on
            // this screen.
            carePlanActionViewModel.getSelectedActionService()?.also {
                serviceId = it.organisationId?.toLong()
                serviceName = it.name
                serviceGuid = it.id
            }

            carePlanActionViewModel.getSelectedActionTemplate()?.also {
                actionTemplateGuid = it.getHeaderId()
            }

            carePlanActionViewModel.getSelectedOrganisation()?.also {
                organisationId = it.organisationId
                organisationGuid = it.guid
                organisationName = it.displayName
            }

            carePlanActionViewModel.getSelectedActionTeam()?.also {
                teamId = it.teamId?.toLong()
                teamGuid = it.guid
                teamName = it.teamName
            }

            // register assigned to team
            carePlanActionViewModel.getSelectedAssignedToTeam()?.also {
                // Each assignee block overwrites assignedToResponsiblePartyId, so when several
                // were chosen during the session, the last one in the order team, service,
                // associate, user wins. Example: a team then a service leaves the service's
                // organisation id.
                assignedToResponsiblePartyId = it.teamId.toString()
                assignedToTeamName = it.teamName
                assignedToTeamGuid = it.guid
            }

            // register assigned to service
            carePlanActionViewModel.getSelectedAssignedToService()?.also {
                assignedToResponsiblePartyId = it.organisationId
                assignedToServiceGuid = it.id
                assignedToServiceName = it.displayName
            }

            // register assigned to patient associate
            carePlanActionViewModel.getSelectedPatientAssociate()?.also {
                assignedToResponsiblePartyId = it.patientAssociateId.toString()
            }

            // User assignees are copied only when assign-to-user is enabled.
            if (UserFeatureFlags.isAssignToUserEnabled()) {
                // register assigned to user
                carePlanActionViewModel.getSelectedAssignedToUser()?.also {
                    assignedToUserGuid = it.personId
                    assignedToUserName = it.getDisplayName()
                    assignedToResponsiblePartyId = it.userInRoleId.toString()
                }
            }

            // Runs last and nulls the legacy measured values. Measured data is carried by
            // measuredCoded.
            clearOptionalFields(this)

            //Set if the action as been saved
            isDrafted = drafting
        }

        // saving linked documents
        carePlanActionViewModel.getSelectedActionLinkedDocuments()?.also {
            // Linked documents are replaced only when the view model holds a selection.
            carePlanAction?.also { cpa ->
                cpa.linkedDocuments = CarePlanListUtils.toLinkedDocuments(it)
            }
        }

        // For new Action, add details for New Action.
        if (carePlanAction?.id == null && carePlanAction?.localCarePlanActionId == null) {
            // Only an action with neither a server id nor a local id counts as new. It gets a
            // random local id, which findAction and the duplicate check rely on later, plus
            // added-by details and the new label, and is appended to its goal. A locally saved
            // action already has a local id and is not added twice.
            carePlanAction?.localCarePlanActionId = UUID.randomUUID().toString()
            carePlanAction?.addedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
            carePlanAction?.addedByUserDisplayedName = organisationPerson.getDisplayName()
            carePlanAction?.addedByUserInRoleGuid = UserSessionCache.getUser()?.session?.userInRoleId
            carePlanAction?.action = ResourceConstants.newLabel

            // add this new CarePlanAction to the selected CarePlanGoals in the CarePlanBase in EditCarePlanViewModel
            addActionToGoal(carePlanAction, localCarePlanBase)
        }
        // The plan is stored whether the action is new or edited, then marked modified and the
        // editor closed.
        editCarePlanViewModel.setLocalEditCarePlan(localCarePlanBase)

        editCarePlanViewModel.markOriginalGoalItemsModifiedAndSaved()
        closeEditor()
    }

    /**
     * Adds a new action to the goal being edited or added.
     */
    private fun addActionToGoal(
        carePlanAction: CarePlanActions?,
        carePlanBase: CarePlanBase?
    ) {
        val editCarePlanGoal: String? = editCarePlanViewModel.getEditCarePlanGoal()
        val addCarePlanGoal: String? = editCarePlanViewModel.getAddCarePlanGoal()
        if (carePlanBase != null && (editCarePlanGoal != null || addCarePlanGoal != null)) {
            // A goal matches on its id for an edited goal or on blankGoalId for a newly added one.
            // With no match nothing is added.
            val selectedCarePlanGoal = carePlanBase.goals?.filter { goal: CarePlanGoals ->
                goal.id == editCarePlanGoal || goal.blankGoalId == addCarePlanGoal
            }?.firstOrNull()

            carePlanAction?.also {
                // A null or empty actions list is replaced with a new ArrayList before the action
                // is added.
                if (selectedCarePlanGoal?.actions.isNullOrEmpty()) {
                    selectedCarePlanGoal?.actions = ArrayList()
                }
                selectedCarePlanGoal?.actions?.add(it)
            }
        }
    }

    /**
     * Helper method to attach review to to care plan action
     */
    private fun attachReviewNotes(carePlanActions: CarePlanActions) {
        // Uses the adapter's list, or a new empty list when there is no adapter.
        val reviewNotesList = if (reviewNotesAdapter != null) reviewNotesAdapter?.reviewNotes else ArrayList<CarePlanReviewNotes>()

        // Text typed without pressing the add button still becomes a note on save.
        if (addReviewNotesDescription.text.isNullOrEmpty().not()) {
            //Create the new review note to be added
            val carePlanReviewNotes = CarePlanReviewNotes()
            fillReviewNote(carePlanReviewNotes, organisationPerson, service)
            reviewNotesList?.add(carePlanReviewNotes)
        }

        // Update the care plan action with all review notes
        carePlanActions.actionReviewNotes = reviewNotesList
    }

    /**
     * Method to update the assignned to relationship
     */
    private fun updateAssignedTo(carePlanActions: CarePlanActions) {
        // Skipped only when the stored assignee is a user and assign-to-user is off. In that case
        // assignedTo and the user fields, which clearAssignedFields leaves alone, stay as they
        // were.
        if (carePlanAction?.assignedTo != null && carePlanAction?.assignedTo != CarePlanActionEnum.USER.apiValue ||
            carePlanAction?.assignedTo == null || UserFeatureFlags.isAssignToUserEnabled()
        ) {
            carePlanActions.assignedTo =
                CarePlanActionEnum.getApiValueByIndex(assignedToSpinner.selectedItemPosition)
            // Set the specific assigned to binding object when the assigned value is set
            if (editCarePlanActionBinding.editActionAssignedValueOtherFreeText.visibility == View.VISIBLE &&
                editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text != null)
                carePlanActions.assignedToFreeText =
                    editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text.toString()
            // Carer text is written after Other text, so Carer wins when both inputs are visible.
            if (editCarePlanActionBinding.editActionAssignedValueCarerFreeText.visibility == View.VISIBLE &&
                editCarePlanActionBinding.editActionAssignedValueCarerFreeText.text != null)
                carePlanActions.assignedToFreeText =
                    editCarePlanActionBinding.editActionAssignedValueCarerFreeText.text.toString()
        }
    }

    /**
     * Clear all the assigned too fields if not used for teams, services or patient associate relationship
     */
    private fun clearAssignedFields(carePlanActions: CarePlanActions) {
        // Wipes every assignee detail before the current choice is written back, so details of a
        // previous assignee type do not survive.
        carePlanActions.assignedToFreeText = null
        carePlanActions.assignedToServiceName = null
        carePlanActions.assignedToServiceGuid = null
        carePlanActions.assignedToResponsiblePartyId = null
        carePlanActions.assignedToTeamName = null
        carePlanActions.assignedToTeamGuid = null
        // User fields are cleared only when assign-to-user is on, matching the condition in
        // updateAssignedTo.
        if (UserFeatureFlags.isAssignToUserEnabled()) {
            carePlanActions.assignedToUserGuid = null
            carePlanActions.assignedToUserName = null
        }
    }

    /**
     * Clear all optional fields
     */
    private fun clearOptionalFields(carePlanActions: CarePlanActions) {
        // Also used on deletion to strip the action down before it is stored with the delete
        // label.
        carePlanActions.expanded = null
        carePlanActions.assignedToTeamName = null
        carePlanActions.patientAssociate = null
        carePlanActions.assignedToServiceName = null
        carePlanActions.measuredValue = null
        carePlanActions.measuredValue2 = null
        carePlanActions.measuredValueTargetDate = null
    }

    /**
     * Show the consultation type picker
     *
     * @param templateList - List of the items to be selected.
     * @param pickerType The type of picker being launched
     */
    private fun showConsultationTypePicker(
        templateList: ArrayList<out Parcelable>,
        pickerType: ItemPickerType
    ) {
        // Single-select picker without a preselection. This fragment is the listener, so the
        // choice reaches onDisplayItemSelected through it.
        val fragment = ItemPickerDialog.newSingleSelectInstance(
            templateList,
            null,
            pickerType
        )
        fragment.listener = this
        fragment.show(childFragmentManager, "Consultation_Type")
    }

    /**
     * Show edit action picker
     *
     * @param templateList  List of items which can be selected
     * @param editActionCode  The type of picker being launched
     */
    private fun showEditActionPicker(
        templateList: ArrayList<out Parcelable>,
        editActionCode: ItemPickerType
    ) {
        // Clinical term picker without a preselection, with this fragment as listener. It is used
        // for codes, organisations, persons, teams and services.
        val fragment = ClinicalTermItemPickerFragment.newInstance(
            templateList,
            null,
            editActionCode
        )
        fragment.listener = this
        fragment.show(childFragmentManager, "edit_action")
    }

    /**
     * Show DatePickerFragment for the selected target date
     *
     * @param customDate     custom date if it is defined
     * @param minimumDate    Minimum date for the DatePickerFragment,
     * @param maximumDate    Maximum date for the DatePickerFragment
     */
    private fun showDatePicker(
        customDate: Calendar,
        minimumDate: Calendar?,
        maximumDate: Calendar?
    ) {
        // Either bound may be null for no limit. The picked date returns to onDateSet.
        val newDatePicker = DatePickerFragment.newInstance(
            customDate,
            minimumDate,
            maximumDate
        )
        newDatePicker.show(childFragmentManager, "DatePicker")
    }

    /**
     * Hides the keyboard for the root view and clears focus from the text inputs.
     */
    private fun hideKeyboard() {
        careRecordActivity.hideKeyboard(view)
        clearFocus()
    }

    /**
     * Clears focus from four text input layouts so no field keeps editing focus when a dialog
     * opens.
     */
    private fun clearFocus() {
        editCarePlanActionBinding.materialTextInput4.clearFocus()
        editCarePlanActionBinding.materialTextInput3.clearFocus()
        editCarePlanActionBinding.tilEditNotes.clearFocus()
        editCarePlanActionBinding.tilEditTitle.clearFocus()
    }

    /**
     * A null team is ignored. The chosen team becomes the assigned-to team that save reads.
     */
    private fun setTeams(team: Teams?) {
        if(team != null) {
            editCarePlanActionBinding.carePlanActionTeamsSelectText.text = team.displayText
            carePlanActionViewModel.setSelectedAssignedToTeam(team)
        }
    }

    /**
     * A null service is ignored. The chosen service becomes the assigned-to service.
     */
    private fun setService(service: Service?) {
        if(service != null) {
            editCarePlanActionBinding.carePlanActionServiceSelectText.text = service.displayText
            carePlanActionViewModel.setSelectedAssignedToService(service)
        }
    }

    /**
     * A null person is ignored. The chosen person becomes the assigned-to user, copied on save
     * only with assign-to-user enabled.
     */
    private fun setAssignedPerson(person: OrganisationPerson?) {
        if(person != null) {
            editCarePlanActionBinding.editCarePlanAssignedPersonSelectText.text = person.displayText
            carePlanActionViewModel.setSelectedAssignedToUser(person)
        }
    }

    // Looks up the action being edited inside the goal that is being edited or newly added.
    private fun findAction(plan: CarePlanBase? ): CarePlanActions? {
        // The value compared with action ids is whatever getEditCarePlanActionPosition returns.
        val currentGoalId = editCarePlanViewModel.getEditCarePlanGoal()
        val addNewGoalId = editCarePlanViewModel.getAddCarePlanGoal()
        val currentActionId = editCarePlanViewModel.getEditCarePlanActionPosition()
        if (plan != null && (currentGoalId != null || addNewGoalId != null)) {
            val goal = plan.goals?.filter { goal ->
                (goal.id != null && goal.id == currentGoalId) || (goal.blankGoalId != null && goal.blankGoalId == addNewGoalId )
            }?.firstOrNull()
            if (goal != null && currentActionId != null)
            {
                // Goals match on server id or on blankGoalId, and actions on id or
                // localCarePlanActionId, so items not yet saved can still be found. No match gives
                // null.
                goal.actions?.filter { action -> action.id == currentActionId || action.localCarePlanActionId == currentActionId }?.firstOrNull()?.also { action ->
                    return action
                }
            }
        }
        return null
    }

    /**
     * Shown as "name - relationship". A null associate is ignored.
     */
    private fun setPatient(patient: PatientAssociates? ) {
        if (patient != null) {
            val text = patient.displayName + " - " + patient.relationshipToPatient
            editCarePlanActionBinding.editCarePlanPatientSelectedText.text = text
            carePlanActionViewModel.setSelectedPatientAssociate(patient)
        }
    }

    /**
     * Takes View visibility constants in the order of its parameters.
     */
    private fun setFieldVisibilities(
        noteGroup: Int,
        rowTeam: Int,
        rowService: Int,
        rowPatient: Int,
        rowDivider: Int,
        goalTitle: Int,
        rowNotes: Int,
        rowPerson: Int
    ) {
        editCarePlanActionBinding.actionNoteGroup.visibility = noteGroup
        editCarePlanActionBinding.carePlanActionTeamsSelectText.visibility = rowTeam
        editCarePlanActionBinding.carePlanActionServiceSelectText.visibility = rowService
        editCarePlanActionBinding.editCarePlanPatientSelectedText.visibility = rowPatient
        editCarePlanActionBinding.carePlanEditActionDividerView.visibility = rowDivider
        editCarePlanActionBinding.editCarePlanTv.visibility = goalTitle
        editCarePlanActionBinding.actionNotesRow.visibility = rowNotes
        // The clear-dropdown link is always hidden, whatever is passed.
        editCarePlanActionBinding.tvEditCarePlanLinkClearDropDown.visibility = View.GONE
        editCarePlanActionBinding.editCarePlanAssignedPersonSelectText.visibility = rowPerson
    }

    /**
     * Leaves the screen: resets the add-review flag, scrolls the activity to the top, pops the
     * back stack and resets the edited flag.
     */
    private fun closeEditor() {
        editCarePlanViewModel.setAddReviewButtonClicked(false)
        careRecordActivity.scrollToTop()
        careRecordActivity.supportFragmentManager.popBackStack()
        // The edited flag becomes null rather than false, and run() treats null as not edited.
        clearSaveState()
    }

    private fun showDialog(title: String, infoText: String, positiveText: String, negativeText: String?, requestCode: Int) {
        // An existing dialog with this tag is rewired to this fragment and kept. Only when none
        // exists is a new, non-cancelable one shown, so a second request while one is open is
        // dropped.
        var dialog = childFragmentManager.findFragmentByTag(CARE_PLAN_FRAGMENT_ID)
            .also { fragment ->
                if (fragment != null) {
                    (fragment as AlertDialogFragment).listener = this
                }
            } as AlertDialogFragment?
        if (dialog == null) {
            dialog = AlertDialogFragment.newInstance(title, infoText, positiveText, null, negativeText, requestCode)
            dialog.show(childFragmentManager, CARE_PLAN_FRAGMENT_ID)
            dialog.isCancelable = false
            dialog.listener = this
        }
    }

    /**
     * Stores the value entry found for the patient index, the activity's editable flag and the
     * given code text. showValueEntry and the value history click read it back.
     */
    private fun submitAction(index : Int, activity: CareRecordActivity, prevTitle: String?) {
        editCarePlanViewModel.setLoadedValueEntry(CarePlanUtils.findValueEntry(index, activity.isEditable, prevTitle))
    }

    /**
     * With children, a fixed label is shown, and only when the list is not empty. Otherwise the
     * row shows the prefix, value, units and date, for example a value of 7.5 with units "mmol/L"
     * reads " <prefix> 7.5 mmol/L (<date>)". With no entry the row is hidden.
     */
    private fun showValueEntry() {
        val valueEntry = editCarePlanViewModel.getLoadedValueEntry()
        if (valueEntry != null) {
            if (valueEntry.children != null) {
                editCarePlanActionBinding.tvEditCarePlanGoalValue.text = resources.getString(CareRecordResources.Strings.valueEntryChildren)
                editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = if (valueEntry.children!!.isNotEmpty()) { View.VISIBLE } else View.GONE
            } else {
                editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = View.VISIBLE
                editCarePlanActionBinding.tvEditCarePlanGoalValue.setOnClickListener(null)
                var string = " " + resources.getString(CareRecordResources.Strings.valueEntryPrefix)+ " "
                string += valueEntry.value.toString() + " " + valueEntry.units + " (" + valueEntry.date+ ")"
                editCarePlanActionBinding.tvEditCarePlanGoalValue.text = string
            }
        } else {
            editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = View.GONE
        }
    }

    /**
     * Marks the goal items edited, which makes run() prompt before discarding.
     */
    private fun setBusy() {
        editCarePlanViewModel.setGoalItemsEdited(true)
    }

    /**
     * Asks the edit pager fragment to submit the plan. The cast is to a non-null type, so it
     * throws when no fragment with that tag exists or it has another type.
     */
    fun refreshEditPager(){
        val fragment = careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit") as EditCarePlanPagerFragment
        fragment.submitCarePlan()
    }

    private fun clearSaveState() {
        editCarePlanViewModel.setGoalItemsEdited(null)
    }

    /**
     * Attaches this fragment as the spinner's selection listener.
     */
    private fun bindSpinnerListener() {
        assignedToSpinner.onItemSelectedListener = this
    }

    /**
     * Both the ended entity and its outcome id must be present.
     */
    private fun isActionEnded(): Boolean {
        carePlanAction?.let { action ->
            return action.endedActionEntity != null && action.endedActionEntity!!.outcomeId != null
        }
        return false
    }

    /**
     * Applies the given style resource to the edit texts of two text input layouts.
     */
    private fun setFontSize(size: Int) {
        AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.materialTextInput4.editText, size)
        AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.materialTextInput3.editText, size)
    }

    // Measured fields are only recoloured for numeric actions
    private fun setMeasuredFieldsTextColor(color: Int) {
        if (carePlanAction?.numeric == true) {
            // The measured title keeps the default text colour, while every other measured label
            // and field takes the given colour.
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredTitleText, CareRecordResources.color.defaultText)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkEditText2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel3, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel4, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel5, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel6, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel7, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkEditText1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel8, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText3, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText4, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel9, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel10, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel11, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkText34, color)
        }
    }

    /**
     * Recolours the seven action field labels.
     */
    private fun setActionFieldsTextColor(color: Int) {
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText1, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText2, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText3, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText4, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText5, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText6, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText7, color)
    }

    // Recursively enables or disables a view and its children, skipping the always-enabled view
    private fun setViewAndChildrenEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            // An exception is logged and stops the remaining children of that group, which keep
            // their current state.
            try {
                for (child in (0 until view.childCount).map { view.getChildAt(it) }) {
                    if (child != editCarePlanActionBinding.alwaysEnabledView) {
                        setViewAndChildrenEnabled(child, enabled)
                    }
                }
                return
            } catch (e: Exception) {
                e.printStackTrace()
                AnalyticsHelper.logException(e)
                return
            }
        }
    }

    /**
     * Opens the end dialog for an action with its title and creation date, taken from the action
     * or, for a new action, from the form. Its result comes back in onCarePlanEnded.
     */
    private fun showNotesDialog() {
        val endCarePlanDialog = EndCarePlanDialog.newInstance(
            EndCarePlanEnum.ACTION.displayText,
            if (carePlanAction != null) {
                carePlanAction?.title!!
            } else {
                editCarePlanActionBinding.textInput4.text.toString()
            },
            if (carePlanAction != null) {
                carePlanAction?.dateCreated
            } else {
                DateTimeUtils.reformatDate(editCarePlanActionBinding.frameworkText14.text.toString(), "dd-MMM-yyyy", "yyyy-MM-dd'T'HH:mm:ss")
            }
        )
        endCarePlanDialog.setOnCarePlanChildEndListener(this)
        endCarePlanDialog.show(childFragmentManager, "Appointment_Notes")
    }

    /**
     * Saves as a non-draft with the end entity attached. saveCarePlanAction sets the end label
     * only when the action had no label.
     */
    override fun onCarePlanEnded(carePlanEndEntity: CarePlanEndEntity?) {
        saveCarePlanAction(false, carePlanEndEntity)
    }

    /* ===== Measured coded value builder ===== */

    private fun createMeasuredCoded(): MeasuredCoded? {
        // Builds measured data from the form using the chosen code, or the action's numeric flag
        // when no code is chosen. For blood pressure, editText3, editText1, editText4 and
        // editText2 fill temperature, bloodOxygenBpr, bpDiastol and bpSystol. For other numeric
        // codes, frameworkEditText2 fills rate and frameworkEditText1 fills numericValue. Example:
        // "6.5" and an empty field give rate 6.5 and numericValue null.
        val isNumericCoded = carePlanActionViewModel.getSelectedActionCode()?.numeric ?: carePlanAction?.numeric
        val isBloodPressure = isBloodPressureCode(carePlanActionViewModel.getSelectedActionCode()?.code?.toLong())
        var numericValue: Double? = null
        var bpDiastol: Double? = null
        var bpSystol: Double? = null
        var rate: Double? = null
        var ecg: Double? = null
        var bloodOxygenBpr: Double? = null
        var temperature: Double? = null
        if (isBloodPressure) {
            temperature = if (editCarePlanActionBinding.editText3.text?.isNotEmpty() == true) editCarePlanActionBinding.editText3.text.toString()
                .toDouble() else null
            bloodOxygenBpr = if (editCarePlanActionBinding.editText1.text?.isNotEmpty() == true) editCarePlanActionBinding.editText1.text.toString()
                .toDouble() else null
            bpDiastol = if (editCarePlanActionBinding.editText4.text?.isNotEmpty() == true) editCarePlanActionBinding.editText4.text.toString()
                .toDouble() else null
            bpSystol = if (editCarePlanActionBinding.editText2.text?.isNotEmpty() == true) editCarePlanActionBinding.editText2.text.toString()
                .toDouble() else null
        } else if (isNumericCoded == true) {
            rate =
                if (editCarePlanActionBinding.frameworkEditText2.text?.isNotEmpty() == true) editCarePlanActionBinding.frameworkEditText2.text.toString()
                    .toDouble() else null
            numericValue =
                if (editCarePlanActionBinding.frameworkEditText1.text?.isNotEmpty() == true) editCarePlanActionBinding.frameworkEditText1.text.toString()
                    .toDouble() else null
        }
        // Both display dates are converted back to the stored pattern with a time part.
        val effectiveDate = DateTimeUtils.reformatDate(
            editCarePlanActionBinding.frameworkText34.text.toString(),
            "dd-MMM-yyyy",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        val targetDate = DateTimeUtils.reformatDate(
            editActionMeasuredTargetDate.text.toString(),
            "dd-MMM-yyyy",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        // Null when the numeric flag is unknown, or when the code is neither numeric nor blood
        // pressure.
        return if (isNumericCoded != null && (isNumericCoded || isBloodPressure))
            MeasuredCoded(
                temperature,
                bloodOxygenBpr,
                numericValue,
                effectiveDate,
                bpDiastol,
                bpSystol,
                targetDate,
                rate
            )
        else null
    }

    /**
     * Hides the warning labels that onTextChanged also hides, so each validation starts clean.
     */
    private fun hideLayouts() {
        editCarePlanActionBinding.text4.visibility = View.GONE
        editCarePlanActionBinding.frameworkText10.visibility = View.GONE
        editCarePlanActionBinding.frameworkText11.visibility = View.GONE
        editCarePlanActionBinding.frameworkText32.visibility = View.GONE
    }

    /**
     * Applies the care plan configuration to this screen. Only fields in the actions section are
     * considered, and each one hides its container only when it is unavailable and the action has
     * no value for it. Without a configuration every container keeps its layout visibility.
     */
    private fun filterList() {
        val carePlanConfig = UserSessionCache.carePlanConfig
        if (carePlanConfig != null) {
            val carePlanDisplayedFields = carePlanConfig.carePlanDisplayedFields
            val updateList: MutableList<CarePlanDisplayedField> = mutableListOf()
            for (carePlanDisplayedField in carePlanDisplayedFields) {
                if (carePlanDisplayedField.displaySection == ResourceConstants.actionsLabel) {
                    updateList.add(carePlanDisplayedField)
                }
            }
            for (carePlanDisplayedField in updateList) {
                when (carePlanDisplayedField.displayValue) {
                    CarePlanConfigEnum.ACTION_TITLE.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.title.isNullOrEmpty(), editCarePlanActionBinding.editActionTitleContainer)
                    CarePlanConfigEnum.DESCRIPTION.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.reason.isNullOrEmpty(), editCarePlanActionBinding.editActionDescriptionContainer)
                    CarePlanConfigEnum.CODE.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.term.isNullOrEmpty(), editCarePlanActionBinding.editActionCodeContainer)
                    CarePlanConfigEnum.LINKED_DOCUMENTS.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.linkedDocuments.isNullOrEmpty(), editCarePlanActionBinding.editActionLinkedDocumentsContainer)
                    CarePlanConfigEnum.DATE_CREATED.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.dateCreated.isNullOrEmpty(), editCarePlanActionBinding.editActionDateCreatedContainer)
                    // Added-by passes null as value, so it is hidden whenever the configuration
                    // marks it unavailable.
                    CarePlanConfigEnum.ADDED_BY.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, null, editCarePlanActionBinding.editActionAddedByContainer)
                    CarePlanConfigEnum.ORGANISATION.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.organisationGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionOrganisationContainer)
                    CarePlanConfigEnum.SERVICE.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.serviceGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionServiceContainer)
                    CarePlanConfigEnum.TEAM.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.teamGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionTeamContainer)
                    // For a new action carePlanAction is null, and null differs from the
                    // not-assigned api value, so the assigned-to container always stays visible.
                    CarePlanConfigEnum.ASSIGNED_TO.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, carePlanAction?.assignedTo != CarePlanActionEnum.NOT_ASSIGNED.apiValue, editCarePlanActionBinding.editActionAssignedToContainer)
                    CarePlanConfigEnum.ACTION_TEMPLATE.apiValue -> setContainerVisibility(carePlanDisplayedField.isAvailable, !carePlanAction?.actionTemplateGuid.isNullOrEmpty(), editCarePlanActionBinding.editActionTemplateContainer)
                }
            }
        }
    }

    /**
     * Sets the visibility of the current display container.
     *
     * @param isAvailable Whether the field is available in the care plan configuration or not.
     * @param hasValue to check if the fields has value or not.
     * @param view current display container.
     */
    private fun setContainerVisibility(isAvailable: Boolean, hasValue: Boolean?, view: View) {
        // Hidden only when unavailable and the value is not true. Example: an unavailable team
        // field on an action with a team guid is still shown.
        if (!isAvailable && hasValue != true) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the value fields for the code based on its type.
     *
     * @param data the code to show on the layout.
     */
    private fun showCodeData(data: Code) {
        // BP codes show layout2 and layout4 and hide the single-value rows. Other numeric codes do
        // the reverse and show the units. Non-numeric codes hide layout11.
        editCarePlanActionBinding.layout11.visibility = View.VISIBLE
        val isBloodPressure = isBloodPressureCode(data.code?.toLong())
        when {
            isBloodPressure -> {
                editCarePlanActionBinding.layout2.visibility = View.VISIBLE
                editCarePlanActionBinding.layout4.visibility = View.VISIBLE
                editCarePlanActionBinding.layout3.visibility = View.GONE
                editCarePlanActionBinding.layout12.visibility = View.GONE
            }
            data.numeric && !isBloodPressure -> {
                editCarePlanActionBinding.layout3.visibility = View.VISIBLE
                editCarePlanActionBinding.layout12.visibility = View.VISIBLE
                editCarePlanActionBinding.layout2.visibility = View.GONE
                editCarePlanActionBinding.layout4.visibility = View.GONE
                // Units are shown only when the code has them.
                if (!data.units.isNullOrEmpty()) {
                    val editable: Editable = Editable.Factory.getInstance().newEditable(AppUtils.nullToEmpty(data.units))
                    editCarePlanActionBinding.frameworkText38.text = editable
                    editCarePlanActionBinding.frameworkText38.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText1.text = editable
                    editCarePlanActionBinding.frameworkText1.visibility = View.VISIBLE
                }
            }
            !data.numeric -> {
                editCarePlanActionBinding.layout11.visibility = View.GONE
            }
        }
    }

    /**
     * Reports the screen name to analytics.
     */
    private fun reportScreen() {
        // Screen name depends on whether an action was loaded at the start.
        val screenName = if (carePlanAction == null) "Care Plan Add Action Screen" else " Care Plan Edit Action Screen"
        AnalyticsHelper.trackScreen(careRecordActivity, screenName)
    }

    /**
     * TextWatcher requires this callback. Only onTextChanged does any work.
     */
    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * Also required by TextWatcher. It has no work to do.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Required by the spinner listener. Nothing changes when the selection is cleared.
     */
    override fun onNothingSelected(viw: AdapterView<*>?) {

    }

}
