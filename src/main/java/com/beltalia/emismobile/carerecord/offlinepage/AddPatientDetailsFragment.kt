/*
 * Shows a form for entering or editing an offline patient's details and, once confirmed, saves the
 * patient, an ad hoc appointment session and a slot through named commands before moving on.
 * onViewCreated reads the arguments and binds the views. It then either builds a fresh
 * PatientDetails with a random UUID and a negative internal id, or fills the form from the one
 * passed in, which switches on edit mode. The done action in the options menu leads to onClick,
 * which validates the form, copies the fields into patientDetails, runs the commands, hands the
 * patient and slot to CareRecordActivity, and then opens a consultation or referral page or
 * leaves. Text watchers and the spinner listener hide error labels as the user edits, while run
 * and onResult handle leaving an unsaved form through a discard dialog.
 */
package com.beltalia.emismobile.carerecord.offlinepage

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.GenericSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.offline.consultation.ConsultationPageFactory
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.enums.OfflinePageEnum
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisEditText
import com.beltalia.emismobile.framework.view.EmisTextInputEditText
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Listens to its own views: date picks come back through onDateSet, text edits through the
 * TextWatcher methods, taps through onClick and spinner choices through onItemSelected, while run
 * and onResult take part in leaving the screen.
 */
class AddPatientDetailsFragment : Fragment(), DatePickerDialog.OnDateSetListener, TextWatcher,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener, Action, BaseDialogFragment.DialogResultListener {

    /**
     * Null only until onViewCreated, which either reads it from the arguments or creates a new
     * one; after that, every save writes into this same object.
     */
    private var patientDetails: PatientDetails? = null
    private var nameField: EmisEditText? = null
    private var phoneField: EmisEditText? = null
    private var dateOfBirthView: EmisTextView? = null
    private var genderSpinner: AppCompatSpinner? = null
    private var addressField: EmisTextInputEditText? = null
    private var postcodeField: EmisEditText? = null
    private var emailField: EmisEditText? = null
    private var postcodeError: TextView? = null
    private lateinit var genderAdapter: GenericSpinnerAdapter
    private lateinit var genderList: List<String>
    /**
     * Negative id between -10 and -9909, given only to a newly created patient; it stays null in
     * edit mode.
     */
    private var temporaryId: Int? = null
    /**
     * Created in onCreate at the current time and updated by each onDateSet, so the picker reopens
     * on the last date chosen.
     */
    private var calendar: Calendar? = null
    private var genderError: TextView? = null
    /**
     * Reset to true at the start of each done click and cleared by showError or by a short
     * postcode; the save runs only while it stays true.
     */
    private var valid = true
    /**
     * Set when a PatientDetails argument was passed. It picks the done label, saveSlot instead of
     * AddSlotCommand, and navigateBack instead of finishing when leaving.
     */
    private var isEditMode: Boolean = false
    private lateinit var careRecordActivity: CareRecordActivity
    private var nameLabel: TextView? = null
    private var dateOfBirthLabel: TextView? = null
    private var dateOfBirthErrorLabel: TextView? = null
    private var nameError: TextView? = null
    private var offlinePage: String? = null
    private var dateOfBirthError: TextView? = null
    private var headerLabel: TextView? = null
    /**
     * Last spinner value reported by onItemSelected; it is written into the patient's gender on
     * save.
     */
    private var selectedGender: String? = null
    /**
     * Read from the isFromPatientSearch argument; when true, leaving finishes the activity instead
     * of popping the back stack.
     */
    private var fromPatientSearch: Boolean = false
    /**
     * Assigned only during a successful done click, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var slot: Slot
    private var slotSaver: CareRecordStore? = null

    companion object {
        /**
         * Packs offlinePage and patientDetails into the arguments read back in onViewCreated;
         * isFromPatientSearch isn't put here, so Bundle.getBoolean yields false for fragments
         * built this way.
         */
        fun newInstance(
            offlinePage: String?,
            patientDetails: PatientDetails?
        ): AddPatientDetailsFragment {
            val addPatientDetailsFragment = AddPatientDetailsFragment()
            val bundle = Bundle()
            bundle.putString("offlinePage", offlinePage)
            bundle.putParcelable("patientDetails", patientDetails)
            addPatientDetailsFragment.arguments = bundle
            return addPatientDetailsFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_patient_details_layout, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is any other activity; every later call on
        // careRecordActivity relies on this cast.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slotSaver = GsonProvider.create()
        calendar = Calendar.getInstance()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Arguments are read here rather than in onCreate; requireArguments throws
        // IllegalStateException if the fragment was created without a bundle.
        offlinePage = requireArguments().getString("offlinePage")
        patientDetails = requireArguments().getParcelable("patientDetails")
        fromPatientSearch = requireArguments().getBoolean("isFromPatientSearch")
        careRecordActivity.setNavigationIcon(ActionBarIconType.Back)
        val actionBar = careRecordActivity.supportActionBar
        // A passed-in patient titles the screen cr_add_patient, and a blank form titles it
        // cr_unregistered_patient.
        val actionBarTitle = if (patientDetails != null) R.string.cr_add_patient else R.string.cr_unregistered_patient
        AppUtils.setActionBarTitle(actionBar, AppUtils.getStringResource(actionBarTitle))
        careRecordActivity.isHomeEnabled = true
        nameField = this.view?.findViewById(R.id.name_edit_text)
        nameField?.addTextChangedListener(this)
        phoneField = this.view?.findViewById(R.id.phone_edit_text)
        phoneField?.addTextChangedListener(this)
        dateOfBirthView = this.view?.findViewById(R.id.dob_text_view)
        dateOfBirthView?.setOnClickListener(this)
        genderSpinner = this.view?.findViewById(R.id.gender_spinner)
        genderSpinner?.onItemSelectedListener = this
        addressField = this.view?.findViewById(R.id.address_edit_text)
        postcodeField = this.view?.findViewById(R.id.postal_code_edit_text)
        postcodeField?.addTextChangedListener(this)
        emailField = this.view?.findViewById(R.id.email_edit_text)
        postcodeError = this.view?.findViewById(R.id.postal_code_error_text_view)
        genderError = this.view?.findViewById(R.id.gender_error_text_view)
        nameLabel = this.view?.findViewById(R.id.name_text_view)
        nameLabel?.setText(AppUtils.markRequired(careRecordActivity.getString(R.string.cr_pat_name)))
        dateOfBirthLabel = this.view?.findViewById(R.id.dob_label)
        dateOfBirthLabel?.setText(AppUtils.markRequired(careRecordActivity.getString(R.string.cr_date_of_birth)))
        dateOfBirthErrorLabel = this.view?.findViewById(R.id.dob_text_view_error_label)
        nameError = this.view?.findViewById(R.id.name_error_label)
        dateOfBirthError = this.view?.findViewById(R.id.DOB_error_label)
        headerLabel = this.view?.findViewById(R.id.change_patient_NHS_number)
        headerLabel?.setText(AppUtils.getIdentifierLabelForRegion())
        // The adapter is built from this list, and edit mode looks up the stored gender in it with
        // getPosition to choose the initial selection.
        genderList = ConsultationPageFactory.genderOptions()
        genderAdapter = GenericSpinnerAdapter(careRecordActivity, genderList, false)
        genderSpinner?.adapter = genderAdapter

        if (patientDetails == null) {
            // nextInt(9900) returns 0 to 9899, so after adding 10 and negating, the id falls
            // between -10 (for 0) and -9909 (for 9899).
            temporaryId = -(SecureRandom().nextInt(9900) + 10)
            // The UUID becomes the patient's id and the negative number its internalId, which
            // later seeds the slot ids and the patient the activity loads.
            var patientId = UUID.randomUUID().toString()
            patientDetails = PatientDetails()
            patientDetails?.id = patientId
            temporaryId?.let { patientDetails?.internalId = it }
        }

        else {
            isEditMode = true
            // Fills the form from the stored patient; birthDate is stored as yyyy-MM-dd'T'HH:mm:ss
            // and shown reformatted, so 1990-01-05T00:00:00 appears as Fri, 5 Jan 1990.
            nameField?.setText(patientDetails!!.name)
            phoneField?.setText(patientDetails!!.primaryIdentifier)
            dateOfBirthView?.setText(
                DateTimeUtils.reformatDate(
                    patientDetails!!.birthDate,
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "EEE, d MMM yyyy"
                )
            )

            genderSpinner?.setSelection(genderAdapter.getPosition(patientDetails!!.gender))
            addressField?.setText(patientDetails!!.address)
            postcodeField?.setText(patientDetails!!.postcode)
            emailField?.setText(patientDetails!!.mobilePhone)
        }

        // Runs after the edit-mode fill, so a date restored from onSaveInstanceState replaces the
        // stored birth date after recreation.
        if (savedInstanceState != null) {
            dateOfBirthView?.setText(savedInstanceState.getString("dateOfBirth"))
        }

    }

    override fun onResume() {
        super.onResume()
        careRecordActivity.setHeaderExpanded(true)
        careRecordActivity.setWarningVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Home pops the back stack and then also removes any fragment tagged Add_Patient_Details;
        // every item, handled or not, returns true.
        when (item.itemId) {
            android.R.id.home -> {
                if (isAdded) {
                    careRecordActivity.supportFragmentManager.popBackStack()
                    val manager = fragmentManager
                    if (manager != null && manager.findFragmentByTag("Add_Patient_Details") != null) {
                        val fragmentTransaction = manager.beginTransaction()
                        val detailsFragment = manager.findFragmentByTag("Add_Patient_Details")!!
                        val removal = fragmentTransaction.remove(detailsFragment)
                        removal.commit()
                    }
                }
                return true
            }
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides each other action so only the done item shows; its label reads cr_action_done in
        // edit mode and cr_add otherwise, and taps on it reach onClick.
        menu.findItem(R.id.action_alert).isVisible = false
        menu.findItem(R.id.action_patient_details).isVisible = false
        menu.findItem(R.id.action_close).isVisible = false
        menu.findItem(R.id.action_add).isVisible = false
        menu.findItem(R.id.action_save).isVisible = false
        menu.findItem(R.id.action_view_add_to_emr).isVisible = false
        menu.findItem(R.id.action_done).isVisible = true

        val doneTitleText = menu.findItem(R.id.action_done).actionView as TextView
        val doneText = if (isEditMode) R.string.cr_action_done else R.string.cr_add
        doneTitleText.text = AppUtils.getStringResource(doneText)
        doneTitleText.setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the shown birth date text is put into the bundle, under the key onViewCreated reads
        // back.
        outState.putString(
            "dateOfBirth",
            dateOfBirthView?.text.toString()
        );
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // The keyboard is hidden for every click, whichever view sent it.
        AppUtils.hideKeyboardFromActivity(activity)
        when (id) {
            R.id.dob_text_view -> {
                AppUtils.hideKeyboardDelayed(v)
                nameField?.clearFocus()
                addressField?.clearFocus()
                genderSpinner?.clearFocus()
                phoneField?.clearFocus()
                postcodeField?.clearFocus()
                emailField?.clearFocus()
                // The picker starts at calendar's date and receives the current date as its third
                // argument; the chosen date comes back through onDateSet.
                val currentDate = Calendar.getInstance()
                calendar?.let { DatePickerFragment.newInstance(it, null, currentDate) }
                    ?.show(childFragmentManager, "DatePicker")
            }
            R.id.action_done_text -> {

                // Each check below reveals its label through showError, which clears valid, so
                // every failing field is flagged in one pass instead of stopping at the first.
                valid = true

                if (nameField?.text.isNullOrEmpty())
                    showError(nameError)
                // An empty phone passes; a non-empty phone shorter than 10 characters, for example
                // 9 digits, fails and reveals the label held in dateOfBirthError, which
                // onTextChanged hides again once the phone text changes.
                if (phoneField?.text?.isNotEmpty() == true) {
                    if (phoneField?.length()!! < 10)
                        showError(dateOfBirthError)
                }
                if (dateOfBirthView?.text.isNullOrEmpty())
                    showError(dateOfBirthErrorLabel)
                // An empty postcode passes, and one of 1 to 6 characters fails, so a 7-character
                // value such as AB1 2CD, counting the space, is accepted.
                if (postcodeField?.text?.isNotEmpty() == true) {
                    if (postcodeField?.length()!! < 7) {
                        showError(postcodeError)
                        valid = false
                    }
                }
                if (valid) {
                    AppUtils.hideKeyboardDelayed(v)
                    patientDetails?.name = nameField?.text?.toString()
                    patientDetails?.address = addressField?.text?.toString()
                    patientDetails?.primaryIdentifier = phoneField?.text?.toString()
                    patientDetails?.birthDate =
                        DateTimeUtils.reformatDate(
                            dateOfBirthView?.text?.toString(), "EEE, d MMM yyyy",
                            "yyyy-MM-dd'T'HH:mm:ss"
                        )
                    // The not-disclosed option is saved as an empty string; any other choice is
                    // stored as the spinner showed it.
                    patientDetails?.gender =
                        if (selectedGender == careRecordActivity.getString(R.string.cr_genderIsNotDisclosed))
                            ""
                        else selectedGender
                    patientDetails?.postcode = postcodeField?.text?.toString()
                    patientDetails?.mobilePhone = emailField?.text?.toString()
                    // The patient is saved first through AddPatientDetailsCommand, then the
                    // activity is given the same object before the session and slot are built.
                    val patientDetailsCommand = CommandContext<PatientDetails>()
                    patientDetails?.let { patientDetailsCommand.output = it }
                    CommandRunner.execute(
                        "com.beltalia.emismobile.syncmanager.commandlist.AddPatientDetailsCommand",
                        patientDetailsCommand
                    )
                    careRecordActivity.patientDetails = patientDetails
                    val userId = UserSessionCache.getUser()?.userId
                    val appointmentSession = AppointmentSession()
                    appointmentSession.sessionTypeId =
                        AppUtils.getStringResource(R.string.cr_ad_hoc_session_type_id)
                    appointmentSession.name = AppUtils.getStringResource(R.string.cr_ad_hoc_session)
                    if (userId != null) {
                        // With userId 42, the session gets durationMinutes -42 and maxSlots 42;
                        // with no signed-in user, both keep their defaults.
                        appointmentSession.durationMinutes = userId * -1
                        appointmentSession.maxSlots = userId
                    }

                    val appointmentSessionCommand = CommandContext<AppointmentSession>()
                    appointmentSessionCommand.output = appointmentSession
                    val output = CommandRunner.execute(
                        "com.beltalia.emismobile.syncmanager.commandlist.AddAppointmentSessionCommand",
                        appointmentSessionCommand
                    )
                    // The command's result value is taken as the session id and stored in
                    // slot.duration; the cast throws if the value isn't an Int.
                    val sessionId = output.value as Int

                    slot = Slot()
                    patientDetails?.let {
                        // slotId is the patient's internalId times ResourceConstants.invalidIndex,
                        // and patientId is the internalId itself, so both follow from the id made
                        // in onViewCreated or read from the passed patient.
                        slot.slotId = it.internalId * ResourceConstants.invalidIndex
                        slot.patientId = it.internalId
                    }
                    slot.patientName = nameField?.text.toString()
                    slot.patientNumber = ""
                    slot.duration = sessionId
                    slot.careEpisodeId = ResourceConstants.sentinelText
                    // Start time is now, formatted in the UK locale with the same pattern used for
                    // stored birth dates.
                    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK)
                    slot.startDateTime = df.format(Date())
                    slot.version = ResourceConstants.invalidIndex

                    val outCntxt = CommandContext<Slot>()
                    outCntxt.output = slot
                    // A new patient's slot goes through AddSlotCommand; in edit mode, the slot is
                    // written with saveSlot on the store made in onCreate.
                    if (!isEditMode)
                        CommandRunner.execute(
                            "com.beltalia.emismobile.syncmanager.commandlist.AddSlotCommand",
                            outCntxt
                        )
                    else
                        slotSaver?.saveSlot(slot)

                    // The activity is handed the slot and loads the patient by internalId before
                    // its header is refreshed, so the next page sees the saved data.
                    careRecordActivity.slot = slot
                    patientDetails?.let {
                        careRecordActivity.loadPatient(it.internalId)
                        careRecordActivity.populateHeader()
                    }
                    // With an offlinePage argument, the matching consultation or referral page is
                    // shown under the tag Offline_Page_Fragment, and any other value does nothing
                    // further; without one, the screen closes.
                    if (!offlinePage.isNullOrEmpty()) {
                        when (offlinePage) {
                            OfflinePageEnum.CONSULTATION.value -> {
                                val consultationPage =
                                    patientDetails?.let {
                                        OfflinePageFragment.newConsultationInstance(
                                            it.internalId,
                                            null,
                                            false
                                        )
                                    }
                                if (consultationPage != null)
                                    careRecordActivity.showFragment(
                                        R.id.fragment_container,
                                        consultationPage,
                                        "Offline_Page_Fragment",
                                        true
                                    )
                            }

                            OfflinePageEnum.REFERRAL.value -> {
                                val referralPage =
                                    patientDetails?.let {
                                        OfflinePageFragment.newReferralInstance(
                                            it.internalId,
                                            null,
                                            false
                                        )
                                    }
                                if (referralPage != null)
                                    careRecordActivity.showFragment(
                                        R.id.fragment_container,
                                        referralPage,
                                        "Offline_Page_Fragment",
                                        true
                                    )

                            }

                        }
                    } else {
                        if (fromPatientSearch) {
                            careRecordActivity.finish()

                        } else
                            navigateBack()
                    }

                }
            }
        }
    }

    /**
     * Shows the label, shakes it with R.anim.error_shake and marks the form invalid; a null label
     * still clears valid.
     */
    private fun showError(view: TextView?) {
        view?.visibility = View.VISIBLE
        val errorAnimation = AnimationUtils.loadAnimation(careRecordActivity, R.anim.error_shake)
        view?.startAnimation(errorAnimation)
        valid = false
    }

    /**
     * Finishes the activity when opened from patient search; otherwise it removes the fragment
     * tagged Add_Patient_Details, if present, and then pops the back stack.
     */
    private fun navigateBack() {
        if (fromPatientSearch) {
            careRecordActivity.finish()
            return
        }
        val manager = activity?.supportFragmentManager
        if (manager != null && manager.findFragmentByTag("Add_Patient_Details") != null) {
            val fragmentTransaction = manager.beginTransaction()
            val detailsFragment = manager.findFragmentByTag("Add_Patient_Details")!!
            val removal = fragmentTransaction.remove(detailsFragment)
            removal.commit()
        }
        careRecordActivity.supportFragmentManager.popBackStack()
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker and Calendar both count months from 0, so month passes through unchanged;
        // year 1990, month 0, day 5 shows Fri, 5 Jan 1990.
        calendar?.set(Calendar.YEAR, year)
        calendar?.set(Calendar.MONTH, month)
        calendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        calendar?.let {
            dateOfBirthView?.text = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(it.time)
        }
        // A picked date hides the missing-date label that onClick reveals for an empty date.
        dateOfBirthErrorLabel?.visibility = View.GONE
    }

    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {


        when (parent?.id) {

            R.id.gender_spinner -> {
                // Takes the display string of the chosen item; the done click compares it with
                // cr_genderIsNotDisclosed.
                selectedGender = parent.getItemAtPosition(position).toString()
                genderError?.visibility = View.GONE
            }

        }

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Works out which field changed by comparing the hash code of its text with that of s,
        // checking postcode, then name, then phone, and hides only the first matching field's
        // error label.
        if (postcodeField?.text?.hashCode() == s?.hashCode()) {
            postcodeError?.visibility = View.GONE
        } else if (nameField?.text?.hashCode() == s?.hashCode()) {
            nameError?.visibility = View.GONE
        } else if (phoneField?.text?.hashCode() == s?.hashCode()) {
            dateOfBirthError?.visibility = View.GONE
        }

    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Leaving a new form with text in any of name, date, phone, address, postcode or email opens
     * the discard dialog with request code REQ_CODE_DISCARD; an empty new form finishes the
     * activity, and edit mode goes through navigateBack.
     */
    override fun run() {
        if (!isEditMode) {
            val dataFields = listOf(
                nameField?.text,
                dateOfBirthView?.text,
                phoneField?.text,
                addressField?.text,
                postcodeField?.text,
                emailField?.text
            )
            if (dataFields.any { !it.isNullOrEmpty() }) {
                val confirmDiscardSitePopup = AlertDialogFragment.Factory.newInstance(
                    getString(R.string.cr_confirmDiscardTitle),
                    getString(R.string.cr_confirmDiscard),
                    resources.getString(R.string.cr_discard),
                    null,
                    resources.getString(R.string.cr_keep_editing),
                    RequestCode.REQ_CODE_DISCARD.value
                )
                confirmDiscardSitePopup.show(childFragmentManager, "DiscardPopup")
            } else {
                if (isEditMode)
                    navigateBack()
                else
                    careRecordActivity.finish()
            }
        } else {
            if (isEditMode)
                navigateBack()
            else
                careRecordActivity.finish()
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the discard dialog finishes the activity; any other result leaves
        // the form open as it was.
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value) {
            if (resultCode == Activity.RESULT_OK)
                careRecordActivity.finish()
        }
    }

}
