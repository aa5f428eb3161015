/*
 * Shows a dialog where a patient's consent reason is picked from a spinner, with optional
 * additional info, and saves the decision as a PatientConsent through the GsonProvider data
 * source. The isInactivePatientConsentReasonAvailable argument picks one of two modes. In the
 * normal mode the dialog lists the shared organisations, pre-fills from getPatientConsent and
 * keeps the choice as a ConsentReason enum. In the inactive mode it pre-fills from
 * getLatestPatientConsent, loads reasons from the user's org config and keeps the choice as plain
 * text. Arguments go from newInstance to onCreate, onCreateView loads data and fills the spinner,
 * touch and selection events set the choice, and onClick validates it before submitConsent saves
 * it and refreshes the warning dialogs found by fragment tag.
 */
package com.beltalia.emismobile.carerecord.consent

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consentreason.adapter.ConsentReasonSpinnerAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.demographics.PatientWarningsDialogFragment
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.appinfo.ConsentListener
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import java.sql.Timestamp
import java.util.Calendar

/**
 * Displays Consent Reason(s) and records patients' decision on data sharing.
 *
 */
class ConsentReasonDialogFragment : BaseDialogFragment(), OnClickListener, OnTouchListener,
    AdapterView.OnItemSelectedListener {
    /**
     * The host activity, set in onAttach; the cast there throws ClassCastException unless the host
     * is a BaseDrawerActivity.
     */
    private var listener: BaseDrawerActivity? = null
    private var slot: Slot? = null
    private var patientDetails: PatientDetails? = null

    private var additionalInfoLabel: TextView? = null
    private var additionalInfoInput: EditText? = null
    private var reasonSpinner: AppCompatSpinner? = null
    private var errorView: TextView? = null

    /**
     * The choice in the normal mode, and in the inactive mode when the patient does not require
     * inactive access consent; submitConsent saves its enum name as consent notes.
     */
    private var selectedReason: ConsentReason? = null
    /**
     * The choice as display text, used when the patient requires inactive access consent and the
     * inactive flag is set.
     */
    private var selectedReasonText: String? = null
    private var existingConsent: PatientConsent? = null
    private var reasonAdapter: ConsentReasonSpinnerAdapter? = null
    /**
     * Set only by a touch on the spinner or by restored state; Save refuses to proceed while it is
     * false, and it also drives the adapter's read-only flag.
     */
    private var itemSelected = false
    private var inactiveReasonAvailable = false
    /**
     * Built only in the normal mode, holding each organisation name once.
     */
    private var sharedOrganisations: java.util.ArrayList<String>? = null
    /**
     * Loaded only in the inactive mode; used to pre-fill the spinner when there is no existing
     * consent.
     */
    private var inactiveConsent: PatientConsent? = null
    private var isFromAppointmentWarning = false
    /**
     * Stays null unless the host activity implements ConsentListener, in which case the
     * onConsentSelected calls in submitConsent do nothing.
     */
    private var callback: ConsentListener? = null

    companion object Factory
    {
        // Packs the arguments under the keys that onCreate reads back; slot and patientDetails may
        // be null, and onCreateView then falls back to the other one for the patient id.
        fun newInstance(isInactivePatientConsentReasonAvailable : Boolean,
                        slot: Slot?, patientDetails: PatientDetails?, isFromAppointmentScreenWarning : Boolean): ConsentReasonDialogFragment
        {
            val args = Bundle()
            args.putBoolean("isInactivePatientConsentReasonAvailable", isInactivePatientConsentReasonAvailable)
            args.putParcelable("slot", slot)
            args.putParcelable("patientDetails", patientDetails)
            args.putBoolean("isFromAppointmentScreenWarning", isFromAppointmentScreenWarning)

            val fragment = ConsentReasonDialogFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Sets callbacks.
     *
     * @param context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host of another type makes this cast throw, so the dialog must be shown from a
        // BaseDrawerActivity.
        listener = context as BaseDrawerActivity?
        if (context is ConsentListener)
            callback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag is reset on every creation; after a configuration change onViewStateRestored
        // sets it again from the saved bundle.
        itemSelected = false
        slot = requireArguments().getParcelable("slot")
        patientDetails = requireArguments().getParcelable("patientDetails")

        inactiveReasonAvailable =  requireArguments().getBoolean("isInactivePatientConsentReasonAvailable")
        isFromAppointmentWarning =  requireArguments().getBoolean("isFromAppointmentScreenWarning")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The slot's patient id wins whenever a slot was passed; with no slot, patientDetails
        // supplies it, and with neither the id is null and no consent is loaded.
        val patientId = if (slot == null) patientDetails?.patientId else slot?.patientId

        //Inactive patient consent reasons not available: list the shared organisations
        if(!inactiveReasonAvailable)
        {
            sharedOrganisations = java.util.ArrayList<String>()
            // Names that are null are skipped, and distinct keeps the order of first appearance,
            // so ["A", "B", "A"] becomes ["A", "B"].
            patientDetails?.sharedOrganisations?.forEach{ organisation -> organisation.organisationName?.let { sharedOrganisations?.add(it) } }
            sharedOrganisations?.let { sharedOrganisations = java.util.ArrayList(it.distinct()) }

            //Check if patient consent exists and if so auto-populate it
            existingConsent = if (patientId == null) { null } else { GsonProvider.create().getPatientConsent(patientId) }
        }
        else //Inactive patient consent reasons available: load the latest consent
        {
            inactiveConsent = if (patientId == null) { null } else { GsonProvider.create().getLatestPatientConsent(patientId) }
        }

        //Inflate layout
        val view = inflater.inflate(R.layout.dialog_consent_reason, container, false)

        // Only the section for the current mode is made visible: the organisation list in the
        // normal mode, the inactive consent title and message in the inactive mode.
        if (!inactiveReasonAvailable)
        {
            view.findViewById<View>(R.id.shared_organisations_title)!!.visibility = VISIBLE
            val organisationListPicker = view.findViewById<ListView>(R.id.lv_shared_organisations)
            organisationListPicker.visibility = VISIBLE

            // The list adapter is built only while the fragment has a context; otherwise the list
            // stays visible but empty.
            if (sharedOrganisations != null && context != null) {
                val ad:ArrayAdapter<String> = ArrayAdapter(
                    context!!, R.layout.item_shared_organisation, R.id.tv_shared_organisation_name, sharedOrganisations!!
                )
                organisationListPicker.adapter = ad
            }
        }
        else
        {
            view.findViewById<View>(R.id.inactive_consent_title)!!.visibility = VISIBLE
            view.findViewById<View>(R.id.inactive_consent_message)!!.visibility = VISIBLE
        }


        //Connect callbacks
        view.findViewById<View>(R.id.btn_consent_save)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.btn_consent_cancel)!!.setOnClickListener(this)

        //Connect additional info fields
        additionalInfoLabel = view.findViewById(R.id.tv_additional_info_label)
        // The label text gets passed through AppUtils.markRequired.
        if (additionalInfoLabel != null)
        {
            val labelResId = R.string.consent_reason_addition_info_hint
            val label = getString(labelResId)
            additionalInfoLabel?.text = AppUtils.markRequired(label)
        }
        additionalInfoInput = view.findViewById(R.id.et_additional_info)
        errorView = view.findViewById(R.id.tv_consent_error)

        //Connect reason spinner and load its values
        reasonSpinner = view.findViewById(R.id.spinner_consent_reason)
        reasonSpinner?.onItemSelectedListener = this
        reasonSpinner?.setOnTouchListener(this)
        // This runs after additionalInfoInput is assigned, because applyConsent can write the
        // stored consent source into that field.
        setUpReasonSpinner()

        //Return inflated view
        return view
    }

    /**
     * Set Consent spinner options.
     */
    private fun setUpReasonSpinner()
    {
        // In the inactive mode the options come from the user's org config, and each JSON element
        // is converted to a string with its double quotes removed, so a JSON string "Other"
        // becomes Other. Without a config, and always in the normal mode, ConsentReason.getData()
        // supplies the options.
        val spinnerOptions = java.util.ArrayList<String>()

        if (inactiveReasonAvailable) {
            val currentUser: User? = UserSessionCache.getUser()
            val userConfig = currentUser?.orgConfig

            if (userConfig != null) {
                userConfig.consentReasons?.forEach { consentJson ->
                    spinnerOptions.add(
                        consentJson.toString().replace("\"", "")
                    )
                }
            }
            else
                spinnerOptions.addAll(ConsentReason.getData())
        }
        else
            spinnerOptions.addAll(ConsentReason.getData())

        // The adapter is built from a copy of the options and is null when the fragment has no
        // activity. Its read-only flag starts as itemSelected, which is false on first creation.
        spinnerOptions.let { options ->
            reasonAdapter = activity?.let { ConsentReasonSpinnerAdapter(it, java.util.ArrayList(options)) }
            reasonAdapter?.isReadOnly = itemSelected

            // An existing consent wins over the inactive consent, and the inactive consent is used
            // only in the inactive mode; with neither, the adapter gets the generic placeholder
            // text with its shown flag turned off.
            when {
                existingConsent != null -> {
                    applyConsent(existingConsent!!)
                }
                inactiveConsent != null && inactiveReasonAvailable -> {
                    applyConsent(inactiveConsent!!)
                }
                else -> {
                    reasonAdapter?.placeholderText = resources.getString(R.string.consent_reason_placeholder)
                    reasonAdapter?.isPlaceholderShown = false
                }
            }

            reasonSpinner?.adapter = reasonAdapter
        }
    }

    /**
     * Shows a stored consent as the spinner's placeholder. When the patient requires inactive
     * access consent in the inactive mode, the notes are kept as text. Notes equal to "Inactive
     * patient NOT Accessed", ignoring case, are what a cancel writes; they leave the generic
     * placeholder hidden. In every other case the notes must be a ConsentReason constant name, as
     * submitConsent writes them, otherwise valueOf throws. The stored source then fills the
     * additional info field.
     */
    private fun applyConsent(existingConsent: PatientConsent) {
        reasonAdapter?.isPlaceholderShown = true

        if (patientDetails?.inactivePatientAccessConsentRequired == true && inactiveReasonAvailable)
        {
            selectedReasonText = existingConsent.consentNotes
            val isConsentNotAccessed = "Inactive patient NOT Accessed".equals(existingConsent.consentNotes, true)
            reasonAdapter?.placeholderText = if (!isConsentNotAccessed) { existingConsent.consentNotes } else { resources.getString(R.string.consent_reason_placeholder) }
            reasonAdapter?.isPlaceholderShown = !isConsentNotAccessed
        }
        else
        {
            existingConsent.consentNotes?.let { consentNotes ->
                val reason = ConsentReason.valueOf(consentNotes)
                selectedReason = reason
                reasonAdapter?.placeholderText = reason.displayText
            }
        }

        existingConsent.consentSource?.let { additionalInfoInput?.setText(it) }
    }

    /**
     * This runs after onCreateView, so the adapter already exists. The enum key is checked first
     * and the text key only in the inactive mode, matching what onSaveInstanceState wrote, and the
     * spinner is moved to the row whose text matches.
     */
    override  fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ConsentReason")) {
                selectedReason = savedInstanceState.getSerializable("ConsentReason") as ConsentReason?
                if (reasonAdapter != null && selectedReason != null) {
                    reasonSpinner?.setSelection(
                        reasonAdapter!!.getPosition(selectedReason!!.displayText)
                    )
                }
            }
            else if (inactiveReasonAvailable && savedInstanceState.containsKey("selectedInactiveConsentReasonText"))
            {
                selectedReasonText = savedInstanceState.getString("selectedInactiveConsentReasonText")
                if (reasonAdapter != null)
                    reasonSpinner?.setSelection(reasonAdapter!!.getPosition(selectedReasonText))
            }

            additionalInfoInput?.setText(savedInstanceState.getString("additionalInfo"))

            // Restoring the flag also restores the read-only state of the adapter, so a reason
            // that was touched before rotation needs no new touch before Save.
            itemSelected = savedInstanceState.getBoolean("isItemSelected")
            reasonAdapter?.isReadOnly = itemSelected
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tablets use the dialog width from AppUtils, while phones use the full screen width; the
        // same value is passed as both width arguments.
        activity?.let { it ->
            val width = if (AppUtils.isTablet()) AppUtils.getDialogWidth(it) else it.resources.displayMetrics.widthPixels
            val height = AppUtils.getDialogHeight(it)

            AppUtils.setWindowWidth(view, dialog?.window, width, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }

        // A touch outside the dialog does not close it, so only the Save and Cancel buttons can
        // close it.
        dialog?.setCanceledOnTouchOutside(false)
        if (activity is CareRecordActivity)
            dialog?.setOnDismissListener(activity as CareRecordActivity?)
    }

    /**
     * Handles button clicks.
     * @param v
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Save needs the choice field for the current mode and itemSelected. For example, an
            // existing consent pre-fills selectedReason, but without a touch on the spinner
            // itemSelected stays false and the required error is shown.
            R.id.btn_consent_save -> {
                //If invalid entry then show error
                if ((inactiveReasonAvailable && selectedReasonText == null)
                    || (!inactiveReasonAvailable && selectedReason == null)
                    || !itemSelected) {
                    errorView?.text = getString(R.string.consent_reason_required_error)
                    errorView?.visibility = VISIBLE
                    return
                }
                else if ((selectedReason != null && selectedReason === ConsentReason.Other)
                    || (selectedReasonText != null && selectedReasonText.equals(ConsentReason.Other.displayText)))
                {
                    //Check if additional info is required
                    if (TextUtils.isEmpty(additionalInfoInput?.getText().toString()))
                    {
                        errorView?.text = getString(R.string.consent_reason_additional_info_required_error)
                        errorView?.visibility = VISIBLE
                        return
                    }
                }

                //Submit entry
                errorView?.visibility = GONE
                dismiss()
                // false means the consent is recorded with the reason that was chosen, not as the
                // not-accessed case.
                submitConsent(false)
            }
            // The two warning dialogs are looked up by their fragment tags and may be absent, so
            // each use of them is null-safe.
            R.id.btn_consent_cancel -> {
                val demographicDialogFragment = activity?.supportFragmentManager?.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment?
                val warningPopup = activity?.supportFragmentManager?.findFragmentByTag("Patient_Warning") as WarningsDialogFragment?

                if(patientDetails?.inactivePatientAccessConsentRequired == true && inactiveReasonAvailable) {
                    // With inactive access consent required and a session id of at least 10,
                    // Cancel still saves a consent: passing true makes submitConsent write
                    // "Inactive patient NOT Accessed" as the notes. It then closes this dialog and
                    // both warning dialogs.
                    if(AppUtils.isSessionIdAtLeast(10)) {
                        submitConsent(true)
                        dismiss()
                        demographicDialogFragment?.dismiss()
                        warningPopup?.dismiss()
                        return
                    }
                }

                // Otherwise Cancel saves nothing: from the appointment warning it refreshes the
                // warnings tab and unchecks shared data, and from elsewhere it asks a
                // CareRecordActivity host to refresh its dialogs.
                if(isFromAppointmentWarning) {
                    dismiss()
                    demographicDialogFragment?.refreshWarningsTab()
                    warningPopup?.uncheckSharedData()
                } else  {
                    if (activity is CareRecordActivity) {
                        (activity as CareRecordActivity).refreshDialogs()
                    }
                    dismiss()
                }
            }
        }
    }

    /**
     * Save the consent information.
     * @param consentGranted
     */
    private fun submitConsent(consentGranted: Boolean)
    {
        // Builds and saves the consent record. The patient id goes into consentStatus and the slot
        // id into consentScope, and setSyncFlag below is keyed on consentStatus.
        val consent = PatientConsent()
        patientDetails?.let { consent.consentStatus = it.patientId }
        slot?.let { consent.consentScope = it.slotId }

        // Additional info is stored as the source only when the reason was chosen, not on the
        // not-accessed cancel path.
        if (!consentGranted) consent.consentSource = additionalInfoInput?.getText().toString()
        val isInactiveConsent = patientDetails?.inactivePatientAccessConsentRequired == true && inactiveReasonAvailable

        // In the inactive access case the notes are the typed text when Other is chosen, the fixed
        // "Inactive patient NOT Accessed" on cancel, or the chosen text otherwise. In all other
        // cases they are the enum name, which is what applyConsent turns back with valueOf.
        var consentReason = if (isInactiveConsent)
        {
            if(selectedReasonText == ConsentReason.Other.displayText && !consentGranted)
                additionalInfoInput?.getText().toString()
            else if (consentGranted) "Inactive patient NOT Accessed" else selectedReasonText
        }
        else
        {
            selectedReason?.name
        }

        consent.consentNotes = consentReason
        consent.isGranted = consentGranted
        // The current time, formatted as "yyyy-MM-dd HH:mm:ss", is stored in consentReference.
        consent.consentReference = DateTimeUtils.formatDate(Timestamp(Calendar.getInstance().timeInMillis),"yyyy-MM-dd HH:mm:ss")
        consent.isActive = isInactiveConsent

        val dataSource = GsonProvider.create()
        dataSource.savePatientConsent(consent)

        // In the normal mode under a CareRecordActivity, the patient is flagged for sync. With no
        // demographic dialog open, the host is told through the callback; otherwise that dialog's
        // warnings tab is reloaded, and so is its allergies tab when one exists.
        if(!inactiveReasonAvailable && activity is CareRecordActivity)
        {
            dataSource.setSyncFlag(true, consent.consentStatus)

            val demographicDialogFragment = listener?.getSupportFragmentManager()?.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment?
            if(demographicDialogFragment == null && selectedReason != null && patientDetails != null )
            {
                callback?.onConsentSelected(selectedReason!!, patientDetails!!, false)
            }
            else
            {
                demographicDialogFragment?.findWarningsFragment()?.reloadWarnings()
                demographicDialogFragment?.updateWarningsTabTitle()

                if (demographicDialogFragment?.findAllergiesFragment() != null)
                {
                    demographicDialogFragment?.findAllergiesFragment()?.loadAllergies()
                    demographicDialogFragment?.updateAllergiesTabTitle()
                }

                CareRecordActivity.isInForeground = true
            }
        }

        if(inactiveReasonAvailable)
            // In the inactive mode the host is told of the slot update, with the granted flag
            // taken from the cancel path.
            listener?.onSlotUpdated(consentGranted, slot)

        // This block can run in addition to the one above when the host is a CareRecordActivity.
        // Which of its three cases applies depends on which warning dialogs are open, and only the
        // case with no demographic dialog passes true as the last callback argument.
        if (!inactiveReasonAvailable && isFromAppointmentWarning)
        {
            dataSource.setSyncFlag(true, consent.consentStatus)
            val demographicDialog = activity?.supportFragmentManager?.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment?
            val patientWarningDialogFragment = activity?.supportFragmentManager?.findFragmentByTag("Patient_Warning") as WarningsDialogFragment?

            if (demographicDialog != null && patientWarningDialogFragment != null) {
                demographicDialog.findWarningsFragment()?.reloadWarnings()
                if(demographicDialog.findWarningsFragment() != null) {
                    WarningsDialogFragment.closeDemographicDialog(demographicDialog)
                }

                demographicDialog.findWarningsFragment()?.setSharedDataChecked(true)
                patientWarningDialogFragment.reloadWarnings()
                if (selectedReason != null && patientDetails != null){
                    callback?.onConsentSelected(
                        selectedReason!!,
                        patientDetails!!,
                        false
                    )
                }
            } else if(demographicDialog != null && patientWarningDialogFragment == null) {
                if(demographicDialog.findWarningsFragment() != null)
                    WarningsDialogFragment.closeDemographicDialog(  demographicDialog)

                if (selectedReason != null && patientDetails != null) {
                    callback?.onConsentSelected(
                        selectedReason!!,
                        patientDetails!!,
                        false
                    )
                }
            } else if(demographicDialog == null ) {
                if (selectedReason != null && patientDetails != null) {
                    callback?.onConsentSelected(
                        selectedReason!!,
                        patientDetails!!,
                        true
                    )
                }
            }
        }
    }

    /**
     * Save instance of dialog fragment.
     * @param outState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The saved key follows the same mode test as onItemSelected, so onViewStateRestored finds
        // the text under its key or the enum under "ConsentReason".
        if (patientDetails?.inactivePatientAccessConsentRequired == true && inactiveReasonAvailable)
            outState.putString("selectedInactiveConsentReasonText", selectedReasonText)
        else if(selectedReason != null)
            outState.putSerializable("ConsentReason", selectedReason)

        outState.putString("additionalInfo", additionalInfoInput?.getText().toString())
        outState.putBoolean("isItemSelected", itemSelected)
        outState.putBoolean("isPatientConsent", existingConsent != null)
    }


    /**
     * Handles spinner clicks.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any new row hides the current error. With a null row view nothing else changes, and the
        // row view must be a TextView for the cast to work.
        errorView?.visibility = GONE

        if (view != null)
        {
            val selectedString = (view as TextView).text.toString()

            if (patientDetails?.inactivePatientAccessConsentRequired == true && inactiveReasonAvailable)
                selectedReasonText = selectedString
            else
                selectedReason = ConsentReason.fromString(selectedString)

            // Other turns the additional info field on, focuses it and opens the keyboard. Any
            // other reason empties the field and turns it off, so text typed for Other is dropped
            // when the user moves to another reason.
            if (selectedReason != null && selectedReason === ConsentReason.Other || (selectedReasonText != null && selectedReasonText.equals(ConsentReason.Other.displayText)))
            {
                AppUtils.toggleKeyboard(activity)
                additionalInfoLabel?.visibility = VISIBLE
                additionalInfoInput?.isEnabled = true
                additionalInfoInput?.isFocusableInTouchMode = true
                additionalInfoInput?.requestFocus()

                if(activity != null)
                    additionalInfoInput?.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_edittext)
            }
            else
            {
                AppUtils.hideKeyboardDelayed(additionalInfoInput)
                additionalInfoInput?.setText("")
                additionalInfoInput?.clearFocus()
                additionalInfoLabel?.visibility = GONE
                additionalInfoInput?.isEnabled = false

                if(activity != null)
                    additionalInfoInput?.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_edittext_disabled)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    /**
     * Sets status for click on view.
     * @param v
     * @param event
     */

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == R.id.spinner_consent_reason)
        {
            // Every touch event on the spinner, not only a completed pick, marks the reason as
            // chosen and presets the row the spinner is on (Given when none); a row the user then
            // picks overwrites this through onItemSelected.
            itemSelected = true
            errorView?.visibility = GONE
            val shownReason = reasonSpinner?.selectedItem as String?
            selectedReason = ConsentReason.fromString(shownReason) ?: ConsentReason.Given
            selectedReasonText = shownReason ?: ConsentReason.Given.displayText
            reasonAdapter?.isReadOnly = itemSelected
            reasonAdapter?.notifyDataSetChanged()
        }

        // Returning false leaves the event unconsumed, so the spinner still handles the touch and
        // opens its list of reasons.
        return false
    }
}
