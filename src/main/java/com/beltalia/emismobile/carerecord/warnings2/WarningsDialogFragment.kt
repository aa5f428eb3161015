/*
 * Shows a patient's warnings either as a standalone dialog or inside a demographic tab, and lets
 * the user switch shared-data consent on or off. onCreate reads the arguments set by the two
 * factory methods and fetches the stored consent. onViewCreated then picks views for the chosen
 * layout, sizes the window and fills the list through refreshWarnings, and onResume repeats that
 * load each time. Warnings come from the argument bundle when one was passed, and otherwise from
 * CareRecordCache, queried with a flag that depends on whether consent is recorded. Switch changes
 * write the consent sync flag through the store, then ask the activity's tagged demographic dialog
 * or warnings fragment to reload warnings and allergies.
 */
package com.beltalia.emismobile.carerecord.warnings2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consent.ConsentReasonDialogFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.demographics.PatientWarningsDialogFragment
import com.beltalia.emismobile.carerecord.warnings.WarningsAdapter
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.TriggerEvent
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.appinfo.ConsentListener
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.sql.Timestamp
import java.util.Calendar

/**
 * Listens for its own close-label clicks and shared-data switch changes, and onViewCreated also
 * makes it the dialog's dismiss listener.
 */
class WarningsDialogFragment : BaseDialogFragment(),
    View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Stays null until onViewCreated or onResume assigns it; while null, refreshWarnings returns
     * at once and leaves the adapter and empty view as they are.
     */
    private var warnings: ArrayList<Warning>? = null
    /**
     * Set in onAttach; window sizing, dismiss wiring and adapter creation are all skipped while it
     * is null.
     */
    private var host: BaseDrawerActivity? = null
    /**
     * Chooses the layout, the view ids, the window sizing path and the larger trigger-event set
     * used for cache queries.
     */
    private var demographicTabEnabled: Boolean = false
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var patientDetails: PatientDetails? = null
    private var fragmentArguments: Bundle? = null
    private var sharedDataSwitch: Switch? = null
    private var sharedDataLayout: LinearLayout? = null
    private var statusText: TextView? = null
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * Cached consent row, overwritten by onCreate, loadWarnings, loadWarningsFor and
     * updateConsentState, so it holds whatever the last of those read; the switch handler branches
     * on it being null and on isRecorded.
     */
    private var patientConsent: PatientConsent? = null
    /**
     * Only newInstanceWithWarnings puts this key; newInstance leaves it false.
     */
    private var showSharedDataToggle = false
    private var slot: Slot? = null
    private var consentRepository: CareRecordStore? = null
    /**
     * True when the store reports at least one record for the patient; it is computed once in
     * onCreate and decides whether a missing consent leads to a reason prompt or to a direct save.
     */
    private var hasExistingConsent = false
    /**
     * Passed on to ConsentReasonDialogFragment, and in the dialog layout it can make the
     * shared-data row visible.
     */
    private var fromAppointmentsWarning: Boolean = false
    /**
     * Set only when the attaching activity implements ConsentListener; it is told about consents
     * created in the switch handler.
     */
    private var consentListener: ConsentListener? = null

    /**
     * All arguments are read and the store is queried before any view exists, so onViewCreated can
     * set the switch from patientConsent; missing boolean keys default to false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragmentArguments = arguments
        patientDetails = fragmentArguments?.getParcelable(KEY_PATIENT_DETAILS)
        demographicTabEnabled = fragmentArguments?.getBoolean(KEY_IS_DEMOGRAPHIC_WARNING_TAB_ENABLED) ?: false
        showSharedDataToggle = fragmentArguments?.getBoolean(KEY_SHOW_SHARED_DATA_TOGGLE) ?: false
        fromAppointmentsWarning = fragmentArguments?.getBoolean(KEY_IS_FROM_APPOINTMENTS_WARNING) ?: false

        slot = patientDetails?.slot

        // With no patient details the consent stays null and hasExistingConsent stays false, since
        // the let block below is skipped.
        consentRepository = GsonProvider.create()
        patientDetails?.let { patient ->
            patientConsent = consentRepository?.getPatientConsent(patient.internalId)
            // The elvis turns a null store into a count of 0, which makes hasExistingConsent
            // false.
            hasExistingConsent = (consentRepository?.getRecordCount(patient.internalId) ?: 0) > 0
        }
    }

    /**
     * The two layouts carry different view ids, so the lookups in onViewCreated must follow this
     * same flag.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            if (demographicTabEnabled) R.layout.fragment_demographic_warnings else R.layout.dialog_warnings,
            container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A list passed through newInstanceWithWarnings wins; otherwise it is loaded from the
        // cache, and that load returns null when there are no patient details.
        warnings = fragmentArguments?.getParcelableArrayList(KEY_WARNINGS)

        if (warnings == null) {
            warnings = loadWarnings()
        }

        if (demographicTabEnabled) {
            recyclerView = view.findViewById(R.id.demographic_warnings_list)
            emptyView = view.findViewById(R.id.demographic_warnings_empty)

            sharedDataSwitch = view.findViewById(R.id.shared_data_switch)
            sharedDataLayout = view.findViewById(R.id.shared_data_layout)
            statusText = view.findViewById(R.id.shared_data_status)

            // The listener is detached while the initial state is set, so restoring the switch
            // does not run onCheckedChanged and write consent.
            sharedDataSwitch?.setOnCheckedChangeListener(null)
            // An absent consent leaves the switch off; only a row with isRecorded true turns it
            // on.
            sharedDataSwitch?.isChecked = (patientConsent?.isRecorded ?: false)
            sharedDataSwitch?.setOnCheckedChangeListener(this)

            // The shared data switch is shown only when a warning comes from an organisation.
            if (hasOrganisationWarnings()) {
                // hasOrganisationWarnings runs its own cache query with loadWarningsFor, separate
                // from the list shown, and also refreshes patientConsent as it does so.
                sharedDataLayout?.visibility = View.VISIBLE
            }
        } else {
            // Only the dialog layout has a close label; the demographic layout has no such
            // handler.
            view.findViewById<TextView>(R.id.warnings_close)?.setOnClickListener(this)

            recyclerView = view.findViewById(R.id.warnings_list)
            emptyView = view.findViewById(R.id.warnings_empty)

            sharedDataSwitch = view.findViewById(R.id.shared_data_switch)
            sharedDataLayout = view.findViewById(R.id.shared_data_layout)
            statusText = view.findViewById(R.id.shared_data_status)

            sharedDataSwitch?.setOnCheckedChangeListener(null)
            sharedDataSwitch?.isChecked = patientConsent?.isRecorded == true
            sharedDataSwitch?.setOnCheckedChangeListener(this)

            // Here the row needs an organisation warning plus either the toggle flag from
            // newInstanceWithWarnings or the appointments flag from newInstance.
            if (hasOrganisationWarnings() && showSharedDataToggle) {
                sharedDataLayout?.visibility = View.VISIBLE
            }

            // Also shown when opened from the appointments warning, as long as a warning comes from an organisation.
            if (hasOrganisationWarnings() && fromAppointmentsWarning) {
                sharedDataLayout?.visibility = View.VISIBLE
            }
        }

        // Window sizing needs the activity's resources and metrics, so none of this block runs
        // when host is null.
        host?.run {
            // Tablets use the helper's dialog width, and phones start from the full screen width
            // in pixels.
            val width = if (AppUtils.isTablet())
                AppUtils.getDialogWidth(this)
            else
                this.resources.displayMetrics.widthPixels

            val height = AppUtils.getDialogHeight(this)

            dialog?.run {
                // Demographic mode and tablets let the helpers size the window. Phones scale both
                // sides by factor and divisor resource integers in integer arithmetic, for example
                // a height of 1000 with factor 4 and divisor 5 gives 1000 * 4 / 5 = 800.
                if (demographicTabEnabled || AppUtils.isTablet()) {
                    AppUtils.setWindowWidth(view, window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
                    AppUtils.setWindowHeight(view, window, height)
                } else {
                    // Multiplying before dividing keeps the fraction; dividing 4 / 5 first in
                    // integers would give 0.
                    val dialogHeight = height * resources.getInteger(R.integer.warnings_dialog_height_factor) / resources.getInteger(R.integer.warnings_dialog_height_divisor)
                    val dialogWidth = width * resources.getInteger(R.integer.warnings_dialog_width_factor) / resources.getInteger(R.integer.warnings_dialog_width_divisor)

                    window?.setLayout(dialogWidth, dialogHeight)
                }
            }

            dialog?.run {
                // Taps outside the window do not close the dialog.
                setCanceledOnTouchOutside(false)
                // Sends dismissal to this fragment's onDismiss, which forwards it to a
                // CareRecordActivity host.
                this.setOnDismissListener(this@WarningsDialogFragment)
            }
        }

        refreshWarnings()
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, and shows the empty
     * view only for an empty list. With no patient details the adapter is left unchanged, while
     * with no host it is set to null.
     */
    private fun refreshWarnings() {
        val warnings = this.warnings ?: return

        patientDetails?.let { patientDetails ->
            recyclerView?.apply {
                adapter = host?.let {
                    WarningsAdapter(
                        it as Activity,
                        warnings,
                        patientDetails.internalId
                    )
                }
            }
        }

        if (warnings.isNotEmpty()) {
            emptyView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.VISIBLE
        }
    }

    /**
     * The list is reloaded on every resume, so the adapter built in onViewCreated is replaced
     * straight away on first show.
     */
    override fun onResume() {
        super.onResume()

        warnings = fragmentArguments?.getParcelableArrayList(KEY_WARNINGS)

        if (warnings == null) {
            warnings = loadWarnings()
        }

        refreshWarnings()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The unchecked cast throws ClassCastException for any other activity type, so attaching
        // to a BaseDrawerActivity is a precondition.
        host = context as BaseDrawerActivity

        // Optional: without it, the consent flows below fall back to showing dialogs directly or
        // to local saving.
        if (context is CareRecordActivity) {
            careRecordActivity = context
        }

        if (context is ConsentListener) {
            this.consentListener = context
        }
    }

    /**
     * Saves nothing of its own; on recreation all state is rebuilt from the arguments and the
     * store.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.warnings_close -> dismiss()
        }
    }

    /**
     * The dismissal is forwarded only to a CareRecordActivity host; other hosts are not told.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        val host = this.host
        if (host is CareRecordActivity) {
            host.onDismiss(dialog)
        }
    }

    /**
     * Uses the narrower trigger set from createWarningParam and refreshes patientConsent first. It
     * passes true to the cache unless the consent is recorded, so the result changes once the
     * switch handler saves consent and reloadWarnings runs.
     */
    private fun loadWarnings(): ArrayList<Warning>? {
        val patientDetails = this.patientDetails ?: return null

        val warningInputParam = createWarningParam()
        warningInputParam.typeValue = patientDetails.internalId
        patientConsent = consentRepository?.getPatientConsent(patientDetails.internalId)

        return CareRecordCache.getWarnings(warningInputParam, patientConsent?.isRecorded != true)
    }

    /**
     * Switching on a row that exists but is not recorded sets the sync flag, while a missing row
     * either prompts for a reason or saves a new consent with reason Other. Switching off clears
     * the flag only for a recorded row. After a write, the demographic dialog found by tag reloads
     * its tabs if present; otherwise the activity or updateFragments takes over.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            statusText?.text = getString(R.string.shared_data_on)

            val consent: PatientConsent? = patientConsent

            // A row that is already recorded makes switching on change nothing but the status
            // text.
            if (consent != null) {
                if (!consent.isRecorded) {
                    updateConsentState(true)
                    // The elvis runs updateFragments only when careRecordActivity is null, because
                    // run here ends in an if/else whose Unit value is never null.
                    careRecordActivity?.run {
                        // The nullable cast yields null when no fragment has the tag, but throws
                        // if the tag belongs to a fragment of another type.
                        val warningsDialogFragment = supportFragmentManager?.findFragmentByTag(TAG_DEMOGRAPHIC_DIALOG_FRAGMENT) as PatientWarningsDialogFragment?

                        if (warningsDialogFragment != null) {
                            CareRecordActivity.isInForeground = true
                            val warningsFragment = warningsDialogFragment.findWarningsFragment()

                            if (warningsFragment != null) {
                                warningsFragment.reloadWarnings()
                            } else {
                                // When the demographic dialog has no nested warnings fragment,
                                // this fragment reloads its own list instead.
                                this@WarningsDialogFragment.reloadWarnings()
                            }

                            warningsDialogFragment.updateWarningsTabTitle()
                            val allergiesFragment = warningsDialogFragment.findAllergiesFragment()

                            if (allergiesFragment != null) {
                                allergiesFragment.loadAllergies()
                                warningsDialogFragment.updateAllergiesTabTitle()
                            }
                        } else {
                            onConsentSaved()
                        }
                    } ?: updateFragments(isChecked)
                }
            } else {
                // hasExistingConsent is not refreshed here; it still reflects the record count
                // read in onCreate.
                if (hasExistingConsent) {
                    careRecordActivity?.run {
                        showPatientConsentPopup()
                    } ?: run {
                        // Outside CareRecordActivity the reason dialog is shown directly on the
                        // host's fragment manager, with the slot, patient and appointments flag
                        // passed through.
                        val consentDialog = ConsentReasonDialogFragment.newInstance(
                            false, slot, patientDetails, fromAppointmentsWarning
                        ) as DialogFragment
                        host?.supportFragmentManager?.let { fm -> consentDialog.show(fm, TAG_PATIENT_CONSENT_POPUP) }
                    }
                } else {
                    // No consent has been recorded for this patient yet.
                    careRecordActivity?.run {
                        val patientWarningsDialogFragment =
                            supportFragmentManager?.findFragmentByTag(
                                TAG_DEMOGRAPHIC_DIALOG_FRAGMENT
                            ) as PatientWarningsDialogFragment?

                        if (patientWarningsDialogFragment != null) {
                            CareRecordActivity.isInForeground = true
                            // saveConsent gets true here and false in the else branch, matching
                            // whether the demographic dialog was found.
                            saveConsent(true)

                            //Reloading warning list
                            patientWarningsDialogFragment.findWarningsFragment()?.reloadWarnings()

                            //Reloading allergies list in patient dialog fragment
                            patientWarningsDialogFragment.findAllergiesFragment()?.loadAllergies()

                            patientWarningsDialogFragment.updateWarningsTabTitle()
                            patientWarningsDialogFragment.updateAllergiesTabTitle()
                        } else {
                            saveConsent(false)
                        }
                    } ?: run {
                        // Creating a consent for this patient with the reason Other.
                        val patientConsent = PatientConsent()
                        patientDetails?.run { patientConsent.consentStatus = internalId }
                        slot?.run { patientConsent.consentScope = slotId }
                        patientConsent.consentSource = getString(R.string.consent_source_warnings)
                        patientConsent.consentNotes = ConsentReason.Other.name
                        // The creation time is formatted with a 24-hour pattern that includes
                        // seconds.
                        val creationTimeInMillis = Calendar.getInstance().timeInMillis
                        patientConsent.consentReference = DateTimeUtils.formatDate(
                            Timestamp(creationTimeInMillis),
                            "yyyy-MM-dd HH:mm:ss"
                        ) // Creation date and time of the consent.

                        // The row is saved before the sync flag is set, because updateConsentState
                        // re-reads it from the store.
                        consentRepository?.savePatientConsent(patientConsent)

                        val patientWarningsDialogFragment = careRecordActivity?.supportFragmentManager?.findFragmentByTag(TAG_DEMOGRAPHIC_DIALOG_FRAGMENT) as PatientWarningsDialogFragment?
                        val warningsFragment = careRecordActivity?.supportFragmentManager?.findFragmentByTag(TAG_PATIENT_WARNING) as WarningsDialogFragment?

                        if (patientWarningsDialogFragment != null && warningsFragment != null) {

                            //Reloading warning list
                            patientWarningsDialogFragment.findWarningsFragment()?.reloadWarnings()

                            //Reloading warnings and allergies in patient dialog fragment
                            if(patientWarningsDialogFragment.findWarningsFragment() != null) {
                                closeDemographicDialog(patientWarningsDialogFragment)
                            }

                            patientWarningsDialogFragment.findWarningsFragment()?.setSharedDataChecked(true)
                            reloadWarnings()
                            // valueOf maps the stored enum name back to Other; it would throw only
                            // for a name that is not a ConsentReason constant.
                            patientDetails?.let { details ->
                                patientConsent.consentNotes?.let { reason ->
                                    consentListener?.onConsentSelected(ConsentReason.valueOf(reason), details, false)
                                }
                            }
                        } else if (patientWarningsDialogFragment != null && warningsFragment == null) {
                            //Reloading warnings and allergies in patient dialog fragment
                            if(patientWarningsDialogFragment.findWarningsFragment() != null) {
                                closeDemographicDialog(patientWarningsDialogFragment)
                            }

                            patientDetails?.let { details ->
                                patientConsent.consentNotes?.let { reason ->
                                    consentListener?.onConsentSelected(ConsentReason.valueOf(reason), details, false)
                                }
                            }
                        } else if (patientWarningsDialogFragment == null) {
                            // The last listener argument is true only on this branch, where no
                            // demographic dialog was found.
                            patientDetails?.let { details ->
                                patientConsent.consentNotes?.let { reason ->
                                    consentListener?.onConsentSelected(ConsentReason.valueOf(reason), details, true)
                                }
                            }
                        }
                        // Sets the sync flag on the row just saved, then refreshes any related
                        // screens.
                        updateConsentState(true)
                        updateFragments(isChecked)
                    }
                }
            }
        } else {
            // Switching off writes only for a recorded row; a missing row or one not yet recorded
            // changes only the label.
            statusText?.text = getString(R.string.shared_data_off)
            val consent = patientConsent
            if (consent?.isRecorded == true) {
                updateConsentState(false)
                careRecordActivity?.run {
                    val patientWarningsDialogFragment = supportFragmentManager?.findFragmentByTag(TAG_DEMOGRAPHIC_DIALOG_FRAGMENT) as PatientWarningsDialogFragment?
                    if (patientWarningsDialogFragment != null) {
                        CareRecordActivity.isInForeground = true
                        patientWarningsDialogFragment.findWarningsFragment()?.reloadWarnings()
                        patientWarningsDialogFragment.updateWarningsTabTitle()

                        val allergiesFragment = patientWarningsDialogFragment.findAllergiesFragment()

                        if (allergiesFragment != null) {
                            allergiesFragment.loadAllergies()
                            patientWarningsDialogFragment.updateAllergiesTabTitle()
                        }
                    } else {
                        onConsentSaved()
                    }
                } ?: updateFragments(isChecked)
            }
        }
    }

    /**
     * Unlike setSharedDataChecked, this keeps the listener attached, so unchecking a switch that
     * was on runs onCheckedChanged with false and can clear the sync flag.
     */
    fun uncheckSharedData() {
        sharedDataSwitch?.isChecked = false
    }

    /**
     * Updates the sync flag of the patient's consent as per user input.
     */
    private fun updateConsentState(syncFlag: Boolean) {
        // The row is re-read first so the flag is written against the stored consent. Without
        // patient details the cached row is used, and with no row nothing is written.
        val patientCareDetails = this.patientDetails

        if (patientCareDetails != null) {
            patientConsent = consentRepository?.getPatientConsent(patientCareDetails.internalId)
        }

        //Updating the sync flag based on the user input
        val consent = patientConsent

        if (consent != null) {
            // The store is addressed by the row's consentStatus, which the creation path fills
            // with the patient's internalId.
            consentRepository?.setSyncFlag(syncFlag, consent.consentStatus)
        }
    }

    /**
     * Public so that other fragments can refresh this list. It replaces any list that came from
     * the arguments until the next onResume reads them again.
     */
    fun reloadWarnings() {
        warnings = loadWarnings()
        refreshWarnings()
    }

    /**
     * Sets the shared data switch status depending upon the boolean value passed.
     */
    fun setSharedDataChecked(isSet: Boolean) {
        statusText?.text = getString(if (isSet) R.string.shared_data_on else R.string.shared_data_off)
        // The listener is detached around the change, so syncing the switch from outside does not
        // re-enter onCheckedChanged and write consent again.
        sharedDataSwitch?.setOnCheckedChangeListener(null)
        sharedDataSwitch?.isChecked = isSet
        sharedDataSwitch?.setOnCheckedChangeListener(this)
    }

    /**
     * Refreshes related screens found by tag. If both are present, it reloads this list, refreshes
     * the demographic tabs and syncs that dialog's nested switch. If only the demographic dialog
     * is present, only its tabs are refreshed; if only the tagged warnings fragment is present,
     * only this list is reloaded.
     */
    private fun updateFragments(isChecked: Boolean) {
        val patientWarningsDialogFragment =
            (careRecordActivity?.supportFragmentManager?.findFragmentByTag(
                TAG_DEMOGRAPHIC_DIALOG_FRAGMENT
            ) as PatientWarningsDialogFragment?)
        val warningsFragment =
            careRecordActivity?.supportFragmentManager?.findFragmentByTag(TAG_PATIENT_WARNING) as WarningsDialogFragment?

        if (patientWarningsDialogFragment != null && warningsFragment != null) {
            // This reloads the current instance, not the fragment found under TAG_PATIENT_WARNING.
            reloadWarnings()
            closeDemographicDialog(patientWarningsDialogFragment)
            patientWarningsDialogFragment.findWarningsFragment()?.setSharedDataChecked(isChecked)
        } else if (patientWarningsDialogFragment != null && warningsFragment == null) {
            closeDemographicDialog(patientWarningsDialogFragment)
        } else if (patientWarningsDialogFragment == null && warningsFragment != null) {
            reloadWarnings()
        }
    }

    /**
     * Queries through loadWarningsFor, whose trigger set and cache flag differ from those behind
     * the shown list. For example, a warning with an empty organisationIdVal does not count, while
     * one with any non-empty value does.
     */
    private fun hasOrganisationWarnings(): Boolean {
        val patient = this.patientDetails ?: return false
        val warnings = this.loadWarningsFor(patient) ?: return false

        return warnings.any { warning ->
            warning?.organisationIdVal != null && warning?.organisationIdVal?.isNotEmpty() == true
        }
    }

    /**
     * Has the side effect of overwriting patientConsent, which hasOrganisationWarnings therefore
     * refreshes whenever it is checked.
     */
    private fun loadWarningsFor(patientDetails: PatientDetails): List<Warning?>? {
        val warningInputParam = WarningInputParam()
        warningInputParam.triggerEvents = if (demographicTabEnabled) {
            arrayOf(
                TriggerEvent.SwapPatient,
                TriggerEvent.LoadMedicalRecord,
                TriggerEvent.BookAppointment,
                TriggerEvent.ArrivePatient,
                TriggerEvent.AddConsultation,
                TriggerEvent.AddDrug,
                TriggerEvent.IssueDrug,
                TriggerEvent.ViewLabReportInWorkflowManager
            )
        } else {
            // In the dialog layout this adds ArrivePatient to the two events createWarningParam
            // uses.
            arrayOf(TriggerEvent.SwapPatient, TriggerEvent.LoadMedicalRecord, TriggerEvent.ArrivePatient)
        }

        warningInputParam.typeValue = patientDetails.internalId
        this.patientConsent = consentRepository?.getPatientConsent(patientDetails.internalId)

        return CareRecordCache.getWarnings(warningInputParam, false)
    }

    /**
     * typeValue is left unset here and the caller must fill it. Demographic mode lists eight
     * trigger events, otherwise two.
     */
    private fun createWarningParam(): WarningInputParam {
        val warningInputParam = WarningInputParam()
        warningInputParam.triggerEvents = if (demographicTabEnabled) {
            arrayOf(TriggerEvent.SwapPatient, TriggerEvent.LoadMedicalRecord, TriggerEvent.BookAppointment,
                TriggerEvent.ArrivePatient, TriggerEvent.AddConsultation, TriggerEvent.AddDrug,
                TriggerEvent.IssueDrug, TriggerEvent.ViewLabReportInWorkflowManager)
        } else {
            arrayOf(TriggerEvent.SwapPatient, TriggerEvent.LoadMedicalRecord)
        }

        return warningInputParam
    }

    /**
     * The tags must match the ones the activity uses when adding these fragments, or every lookup
     * returns null and the refresh branches are skipped.
     */
    companion object {
        private const val KEY_WARNINGS = "warnings"
        private const val KEY_PATIENT_DETAILS = "patientDetails"
        private const val KEY_IS_DEMOGRAPHIC_WARNING_TAB_ENABLED = "isDemographicWarningTabEnabled"
        private const val KEY_SHOW_SHARED_DATA_TOGGLE = "showSharedDataToggle"
        private const val KEY_IS_FROM_APPOINTMENTS_WARNING = "isFromAppointmentsWarning"

        private const val TAG_DEMOGRAPHIC_DIALOG_FRAGMENT = "DemographicDialogFragment"
        private const val TAG_PATIENT_WARNING = "Patient_Warning"
        private const val TAG_PATIENT_CONSENT_POPUP = "PatientConsentPopup"

        /**
         * Dismisses nothing itself. It reloads the nested warnings fragment if present and
         * refreshes the warnings tab title, then reloads allergies and their title only when that
         * tab exists.
         */
        fun closeDemographicDialog(demographicDialogFragment: PatientWarningsDialogFragment) {
            val warningsFragment = demographicDialogFragment.findWarningsFragment()

            if (warningsFragment != null) {
                warningsFragment.reloadWarnings()
            }

            demographicDialogFragment.updateWarningsTabTitle()
            val allergiesFragment = demographicDialogFragment.findAllergiesFragment()

            if (allergiesFragment != null) {
                allergiesFragment.loadAllergies()
                demographicDialogFragment.updateAllergiesTabTitle()
            }
        }

        /**
         * Leaves out the warning list, so warnings always come from the cache, and leaves
         * showSharedDataToggle false.
         */
        fun newInstance(patientDetails: PatientDetails, isDemographicWarningTabEnabled: Boolean, fromAppointmentsWarning: Boolean) =
                WarningsDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_PATIENT_DETAILS, patientDetails)
                putBoolean(KEY_IS_DEMOGRAPHIC_WARNING_TAB_ENABLED, isDemographicWarningTabEnabled)
                putBoolean(KEY_IS_FROM_APPOINTMENTS_WARNING, fromAppointmentsWarning)
            }
        }

        /**
         * onViewCreated and every onResume use the list passed here instead of the cache. The
         * demographic and appointments flags default to false, so the plain dialog layout is used.
         */
        fun newInstanceWithWarnings(warnings: ArrayList<Warning>, patientDetails: PatientDetails, showSharedDataToggle: Boolean) =
                WarningsDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(KEY_WARNINGS, warnings)
                putParcelable(KEY_PATIENT_DETAILS, patientDetails)
                putBoolean(KEY_SHOW_SHARED_DATA_TOGGLE, showSharedDataToggle)
            }
        }
    }
}
