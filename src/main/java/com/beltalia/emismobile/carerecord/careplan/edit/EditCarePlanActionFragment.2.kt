package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.view.CarePlanUtils
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.adapter.GenericSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

/**
 * Edit form for a single care plan action. This fragment is itself the listener for clicks, text
 * changes, spinner selection, date and time pickers and dialog results.
 */
class EditCarePlanActionFragment :
    Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener, AdapterView.OnItemSelectedListener,
    CarePlanEndListener,
    Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {
    /**
     * These lateinit properties must be assigned before onViewCreated; reading any of them earlier
     * throws.
     */
    private lateinit var editCarePlanActionBinding: LargeFormViews

    private lateinit var carePlanViewModel: CarePlanViewModel
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel

    private var carePlanAction: CarePlanActions? = null

    private lateinit var careRecordActivity: CareRecordActivity

    private lateinit var assignedToSpinner: AppCompatSpinner

    private lateinit var editActionMeasuredTargetDate: TextView

    private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
    private lateinit var addReviewNotesDescription: EmisMobileTextInputEditText

    private var isReview = false
    private var hasChanges = false

    private lateinit var endCarePlanItemBinding: DetailRowBinding

    private var dateCreatedCalendar: Calendar? = null

    private lateinit var organisationPerson: OrganisationPerson

    private var service: Service? = null

    private lateinit var carePlanActionViewModel: CarePlanActionViewModel

    private var reviewNotes: List<CarePlanReviewNotes>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu action is added in onPrepareOptionsMenu, and only for actions that have not
        // ended.
        setHasOptionsMenu(true)
        careRecordActivity.setFabVisible(true)

        // The shared CarePlanViewModel is scoped to the activity. A detached fragment throws
        // instead of continuing.
        activity?.let {
            carePlanViewModel = ViewModelProvider(it)[CarePlanViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        // EditCarePlanViewModel is scoped to the fragment tagged "care_plan_pager_edit", so this
        // screen shares state with it. If that fragment is not found, this throws.
        val selectedFragment1 =
            careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit")
        selectedFragment1?.let {
            val factory = SavedStateViewModelFactory(
                careRecordActivity.application,
                it
            )
            editCarePlanViewModel =
                ViewModelProvider(it, factory)[EditCarePlanViewModel::class.java]
        } ?: throw Exception(careRecordActivity.getString(R.string.invalid_edit_fragment))

        // This view model is scoped to this fragment with a SavedStateViewModelFactory, so its
        // selected code, documents and notes persist across recreation.
        carePlanActionViewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(careRecordActivity.application, this)
        ).get(CarePlanActionViewModel::class.java)

        editCarePlanViewModel.editCarePlanAction?.let {
            carePlanAction = it
        }

        isReview = editCarePlanViewModel.selectedCarePlanMenuOption == ResourceConstants.reviewLabel

        // dateCreated is parsed as midnight London time and kept as a UK calendar. It stays null
        // for a new action or one with no creation date.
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

        editCarePlanViewModel.currentClinician?.let {
            organisationPerson = it
        }
        service = editCarePlanViewModel.currentUserService

        editCarePlanViewModel.carePlanTitle?.let {
            editCarePlanActionBinding.frameworkText43.setText(it)
        }

        // Required labels get the ended marker colour when the action has ended, and the normal
        // required marker otherwise.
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

        // These lateinit views must be assigned before any listener setup or population below
        // reads them.
        editActionReviewNotesBinding = editCarePlanActionBinding.addReviewNotesLayoutContainer
        endCarePlanItemBinding = editCarePlanActionBinding.endedLayoutContainer
        assignedToSpinner = editCarePlanActionBinding.editActionAssignedTo
        editActionMeasuredTargetDate = editCarePlanActionBinding.editActionTvMeasuredTargetDate
        addReviewNotesDescription = editActionReviewNotesBinding.addReviewNotesDescription

        //region Listeners

        editCarePlanActionBinding.layout8.setOnClickListener(this)
        editCarePlanActionBinding.layout14.setOnClickListener(this)
        editCarePlanActionBinding.layout15.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText29.setOnClickListener(this)
        editActionMeasuredTargetDate.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText34.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText2.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText7.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText6.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText5.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText40.setOnClickListener(this)
        editActionReviewNotesBinding.titleText.setOnClickListener(this)
        editActionReviewNotesBinding.amountText.setOnClickListener(this)
        editActionReviewNotesBinding.subtitleText.setOnClickListener(this)
        editActionReviewNotesBinding.timeText.setOnClickListener(this)
        editCarePlanActionBinding.frameworkText1.setOnClickListener(this)

        // With feature 18 off, the compound drawables are cleared (resource id 0 means none) and
        // no click listener is set, so the field neither looks nor acts tappable.
        if (UserFeatureFlags.isFeature18EnabledChecked()) {
            editCarePlanActionBinding.layout13.setOnClickListener(this)
            editCarePlanActionBinding.frameworkText17.setOnClickListener(this)
        } else {
            editCarePlanActionBinding.frameworkText17.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (UserFeatureFlags.isFeature20Enabled()) {
            editCarePlanActionBinding.frameworkText35.setOnClickListener(this)
        }

        //region update textAppearance
        if (UserFeatureFlags.isFeature20Enabled()) {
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

        // Every input below reports to this fragment's TextWatcher methods.
        editCarePlanActionBinding.textInput4.addTextChangedListener(this)
        editCarePlanActionBinding.textInput2.addTextChangedListener(this)
        editCarePlanActionBinding.editText2.addTextChangedListener(this)
        editCarePlanActionBinding.editText1.addTextChangedListener(this)
        editCarePlanActionBinding.editText4.addTextChangedListener(this)
        editCarePlanActionBinding.editText3.addTextChangedListener(this)
        editCarePlanActionBinding.frameworkEditText2.addTextChangedListener(this)
        editCarePlanActionBinding.frameworkEditText1.addTextChangedListener(this)
        addReviewNotesDescription.addTextChangedListener(this)

        // INVISIBLE rather than GONE keeps the layout space when not reviewing.
        editCarePlanActionBinding.frameworkText46.visibility = if (isReview) View.VISIBLE else View.INVISIBLE
        editCarePlanActionBinding.frameworkText46.setOnClickListener(this)
        //endregion

        applyConfiguredFields()

        //region init Adapter and data-update

        val displayTexts =
            if (UserFeatureFlags.isFeature18EnabledChecked()) CarePlanActionEnum.getDisplayTexts()
            else CarePlanActionEnum.getAssignableDisplayTexts()

        val adapter =
            GenericSpinnerAdapter(
                careRecordActivity, displayTexts,
                isActionEnded()
            )

        assignedToSpinner.adapter = adapter

        carePlanAction?.let { action ->

            UserSessionCache.getPatient()?.let {
                // The code is only submitted when a patient is held in the session cache.
                submitAction(
                    it.internalId,
                    careRecordActivity,
                    action.code.toString()
                )
            }

            editCarePlanActionBinding.frameworkText15.text = action.title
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
            numericValue?.let { numeric ->
                editCarePlanActionBinding.layout11.visibility =
                    View.VISIBLE
                // The blood pressure layout takes precedence over the plain numeric one. Target
                // fields are first filled from measuredValue and measuredValue2, then overwritten
                // by measuredCoded when it is present.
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
                    editCarePlanActionBinding.frameworkText3.visibility = View.VISIBLE
                    editCarePlanActionBinding.layout12.visibility = View.VISIBLE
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

                    // The same units text is shown beside both numeric fields.
                    if (!action.units.isNullOrEmpty()) {
                        Editable.Factory.getInstance().newEditable(
                            AppUtils.getValidString2(action.units)
                        )
                            .let {
                                editCarePlanActionBinding.frameworkText38.text = it
                                editCarePlanActionBinding.frameworkText9.text = it
                            }
                    }
                } else if (!numeric) {
                    editCarePlanActionBinding.layout11.visibility = View.GONE
                }
            }

            // A template whose name is empty shows frameworkText30 in place of frameworkText29. An
            // action with no template guid always shows frameworkText29.
            if (!action.actionTemplateGuid.isNullOrEmpty()) {
                val actionTemplateGuid = action.actionTemplateGuid!!
                careRecordActivity.getSlotId()
                val template = editCarePlanViewModel.store.getTemplateDetail(actionTemplateGuid)

                if (template.name.isNullOrEmpty()) {
                    editCarePlanActionBinding.frameworkText30.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText29.visibility = View.GONE
                } else {
                    editCarePlanActionBinding.frameworkText30.visibility = View.GONE
                    editCarePlanActionBinding.frameworkText29.visibility = View.VISIBLE
                    editCarePlanActionBinding.frameworkText29.text = template.name
                }
            } else {
                editCarePlanActionBinding.frameworkText29.visibility = View.VISIBLE
            }

            // This runs after the numeric layout visibilities have been settled above.
            showValueEntry()

            val assignedTo = action.assignedTo
            // When feature 18 is off and the action is assigned to a user, the spinner is swapped
            // for a read-only text field holding the user's name. Every other case uses the
            // spinner.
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
                setTextColors(R.style.DisabledTextAppearance)
            } else {
                setAssignedToVisibility(View.GONE, View.VISIBLE)
                // An api value with no index leaves the spinner on its current selection, and
                // populateAssignedTo then works from that item.
                CarePlanActionEnum.getIndexByApiValue(assignedTo)?.let { assignedToSpinner.setSelection(it) }
                populateAssignedTo(assignedToSpinner.selectedItem.toString(), action)
            }
        }

        val codeAction = carePlanAction
        var selectedCode = Code()

        // A code already held in the view model takes priority over the action's code, so a code
        // chosen on this screen survives recreation. When the action's code is used it is written
        // back to the view model, and later passes take this first branch.
        if (carePlanActionViewModel.selectedActionCode != null &&
            !carePlanActionViewModel.selectedActionCode?.term.isNullOrEmpty()
        ) {
            setPanelVisibility(View.VISIBLE, View.GONE)
            editCarePlanActionBinding.frameworkText44.text = carePlanActionViewModel.selectedActionCode?.term
            carePlanActionViewModel.selectedActionCode?.let {
                showCodeDetails(it)
            }
        } else if (codeAction != null && !codeAction.term.isNullOrEmpty()) {
            setPanelVisibility(View.VISIBLE, View.GONE)
            // A custom code is used whole; otherwise a Code is built from the action's term, code
            // and numeric flag.
            if (codeAction.customCode != null) {
                selectedCode = codeAction.customCode!!
            } else {
                selectedCode.term = codeAction.term
                selectedCode.code = codeAction.code.toString()
                selectedCode.numeric = codeAction.numeric
            }
            carePlanActionViewModel.selectedActionCode = selectedCode
            editCarePlanActionBinding.frameworkText44.text = selectedCode.term
            carePlanActionViewModel.selectedActionCode?.let {
                showCodeDetails(it)
            }
        } else {
            // With no code term from either source, the panel visibility is flipped the other way.
            setPanelVisibility(View.GONE, View.VISIBLE)
        }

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

        carePlanAction?.organisationName?.let {
            editCarePlanActionBinding.frameworkText42.text = it
        }

        // A new action with no creation date shows today's date at midnight.
        editCarePlanActionBinding.dateCreatedText.text = DateTimeUtils.reformatDate(
            carePlanAction?.dateCreated ?: DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00"),
            "yyyy-MM-dd'T'00:00:00",
            "dd-MMM-yyyy"
        )

        // This runs after the measured section is filled, so for a numeric action with a target
        // date it replaces the target date taken from measuredCoded and blanks frameworkText34. It
        // reads the action's own numeric flag, not the customCode one used for new actions.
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

        val linkedDocumentsAction = carePlanAction
        // Documents already chosen in the view model win. Otherwise the action's documents are
        // matched against the patient's documents and stored in the view model, but this pass
        // still displays the action's own unmatched list.
        val linkedDocuments =
            if (carePlanActionViewModel.selectedActionLinkedDocuments != null) {
                CarePlanListUtils.toLinkedDocuments(carePlanActionViewModel.selectedActionLinkedDocuments)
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
        updateLinkedDocuments(linkedDocuments)

        if (isReview) {
            editActionReviewNotesBinding.footerContainer.visibility = View.VISIBLE
            editActionReviewNotesBinding.infoContainer.visibility =
                if (editCarePlanViewModel.addReviewButtonClicked ?: hasChanges) View.VISIBLE else View.GONE
            editActionReviewNotesBinding.countText.text = organisationPerson.displayName
            service?.let { editActionReviewNotesBinding.dateText.text = it.displayText }

            editActionReviewNotesBinding.noteText.visibility = View.GONE

            // Notes kept in saved state under "selectedActionReviewNotes" take priority over the
            // action's notes, so notes edited here survive recreation.
            reviewNotes =
                carePlanActionViewModel.state.a<MutableList<CarePlanReviewNotes>>("selectedActionReviewNotes")
                    ?: carePlanAction?.actionReviewNotes

            setupReviewNotesList()
            // The empty-notes text is shown only when there are no notes at all, null or empty.
            editActionReviewNotesBinding.noteText.visibility =
                if (reviewNotes.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        // Ended styling applies only when endedActionEntity is present. The review button loses
        // its click listener, and the whole view is then disabled recursively, so nothing on an
        // ended action can be edited.
        if (isActionEnded()) {
            carePlanAction?.endedActionEntity?.let { endedActionEntity ->
                endCarePlanItemBinding.containerPanel.visibility = View.VISIBLE
                endCarePlanItemBinding.secondLabel.text = getString(
                    R.string.ended_label_format,
                    resources.getString(R.string.action_label)
                )

                // Free-text "other" outcome and reason take priority over the coded descriptions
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
                    editCarePlanActionBinding.frameworkText46,
                    R.style.EndedTextAppearance
                )
                editCarePlanActionBinding.frameworkText46.setOnClickListener(null)
                editCarePlanActionBinding.frameworkText2.visibility = View.INVISIBLE
                editCarePlanActionBinding.frameworkText46.visibility = View.INVISIBLE
                editActionReviewNotesBinding.titleText.visibility = View.GONE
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

                onDisplayItemSelected(id)
                applyTextAppearance(id)
                setTextColors(id)
                getView()?.let {
                    setViewEnabledRecursive(it, false)
                }
            }
        }

        // With no added-by name on the action, the current clinician is shown. organisationPerson
        // is only set when currentClinician is non-null, so reading it here, or in review mode,
        // otherwise throws.
        editCarePlanActionBinding.addedByText.text = carePlanAction?.addedByUserDisplayedName
            ?: organisationPerson.displayName

        //endregion

        setupMenu()

        reportScreenName()

        // This runs last, after the spinner selection has been restored.
        bindSpinnerListener()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Ended actions get no menu action, matching the read-only form.
        if (!isActionEnded()) {
            AppUtils.setupMenuAction(menu, this, resources.getString(R.string.menu_action_label))
        }
    }

    companion object
}
