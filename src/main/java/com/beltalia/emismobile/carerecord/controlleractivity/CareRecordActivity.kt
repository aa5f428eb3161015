/*
 * Hosts one patient's care record: onCreate reads the slot from the "carerecord_bundle" extra,
 * loads the patient's details and consent from the CareRecordStore, binds the banner and header
 * views, and opens the first screen chosen by the launcher name. Fragments placed in
 * fragment_container do most of the work and call back into the activity to toggle the add button,
 * header, toolbar, progress and dialogs. A sync runs from syncPatientData through startPatientSync
 * to SyncLoaderCallbacks, and its results return through onLoadFinished and onResult. Sync errors
 * that cannot be shown at once are kept in companion statics until a later onCreate or success
 * result shows them. While bookAppointmentTriggered is set, the sync is a down-sync with no
 * progress dialog, and the store is switched online and offline around it.
 */
package com.beltalia.emismobile.carerecord.controlleractivity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.loader.content.Loader
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.BookAppointmentFragment
import com.beltalia.emismobile.carerecord.addgoal.AddGoalMenuDialog
import com.beltalia.emismobile.carerecord.addgoal.GoalPreviewDialogFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalsFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalFragment
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.common.util.ValueHistoryHelper
import com.beltalia.emismobile.carerecord.consent.ConsentReasonDialogFragment
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.CareRecordTemplateFragment
import com.beltalia.emismobile.carerecord.consultation.edit.PatientOutcomeDialog
import com.beltalia.emismobile.carerecord.consultation.viewmodel.AdminOutcomeViewModel
import com.beltalia.emismobile.carerecord.addmedication.AddMedicationFragment
import com.beltalia.emismobile.carerecord.offlinepage.AddPatientDetailsFragment
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.beltalia.emismobile.carerecord.demographics.PatientWarningsDialogFragment
import com.beltalia.emismobile.carerecord.addfloat.AddFloatDialogFragment
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.carerecord.schedule.callback.ScheduleCallback
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.addtask.AddTaskFragment
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.BookAssessmentOutcomePostBody
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.ListActions
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.OnLoaderProcessor
import com.beltalia.emismobile.entities.OnPatientAdminOutcomeClickListener
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.entities.SyncEventResponse
import com.beltalia.emismobile.entities.TriggerEvent
import com.beltalia.emismobile.entities.UserDataStamp
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.entities.enums.LoaderIdEnum
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.BackPressHandler
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.SyncErrorDialogFragment
import com.beltalia.emismobile.framework.sync.SyncProgressDialogFragment
import com.beltalia.emismobile.framework.appinfo.ConsentListener
import com.beltalia.emismobile.framework.appinfo.ApplicationInformationFragment
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.appinfo.SettingsFragment
import com.beltalia.emismobile.framework.appinfo.WebContentFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.SyncLoaderCallbacks
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.templates.TemplateEventBuilder
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import java.sql.Timestamp
import java.util.Calendar
import com.beltalia.emismobile.framework.R as FrameworkR

/**
 * This Activity is essentially a container for the personal details of a specific patient and the
 * fragment shown for that patient. It is used when a user wishes to view or interact with a
 * patient's data.
 */
class CareRecordActivity : BaseDrawerActivity(),
        DialogInterface.OnDismissListener,
        AddGoalMenuDialog.AddGoalMenuListener,
        ScheduleCallback,
        OnLoaderProcessor,
        OnPatientAdminOutcomeClickListener,
        ConsentListener {

    /**
     * Set to the shared data label when a patient-level sync of a shared record completes, and
     * written to the saved state under "sharedDataLabel".
     */
    private var sharedDataLabel: String? = null

    /**
     * Created in onCreate. Network checks read it as "isNetworkAvailable != true" or "== true", so
     * a null checker counts as no network in both syncPatientData and onOutcomeClick.
     */
    internal var connectionChecker: ConnectivityChecker? = null

    /**
     * Filled in onResume with the patient's display name, and only when that name is not empty.
     */
    private var nameView: TextView? = null

    /**
     * Shows the birth date joined with an age by DateTimeUtils.formatBirthDateWithAge, which also
     * receives the registration status.
     */
    private var dobView: TextView? = null

    /**
     * Shows the patient's primary identifier; the label beside it goes into todayView.
     */
    private var nhsNumberView: TextView? = null

    /**
     * Despite its name, onResume fills this view with the formatted mobile number, not an age.
     */
    private var ageView: TextView? = null

    /**
     * Holds the identifier label from AppUtils.getIdentifierLabel, and is set only when the
     * patient has a primary identifier.
     */
    private var todayView: TextView? = null

    /**
     * Shows the death date with the age at death. It is filled only for a "Deceased" status that
     * has a date of death.
     */
    private var deceasedDateView: TextView? = null

    /**
     * The clickable banner that opens the demographics dialog. onCreate colours its background by
     * registration status.
     */
    private var demographicsLayout: LinearLayout? = null

    /**
     * Its visibility follows setHeaderHidden, the flag observer in onCreate, and the info, web and
     * settings screens in onResume.
     */
    private var headerLayout: LinearLayout? = null

    /**
     * Compared with the launcher_* strings in openInitialScreen, onBackPressed and onCreate. When
     * it is null, none of the launcher branches match.
     */
    private var launcherScreen: String? = null

    /** The name the launcher hands in with the slot (the launch origin). */
    var gpName: String? = null

    /**
     * True when the store's version is above zero. It is handed to the add menu as
     * "isUserAuthorizedForPrescription".
     */
    private var isPrescriptionAuthorized: Boolean = false

    /**
     * The last progress dialog opened by showSyncProgress. It is dropped from managedDialogs when
     * a patient sync that is not a booking completes.
     */
    private var syncDialog: SyncProgressDialogFragment? = null

    /** Dialogs the activity tracks while their work runs; each closes itself once its result is handed back. */
    private val managedDialogs = ArrayList<androidx.fragment.app.DialogFragment>()

    /**
     * A null dialog is ignored. ArrayList allows duplicates, so adding the same dialog twice keeps
     * two entries.
     */
    fun addManagedDialog(dialog: androidx.fragment.app.DialogFragment?) {
        if (dialog != null) managedDialogs.add(dialog)
    }

    /**
     * Removes only the first equal entry, and a null argument is ignored.
     */
    fun removeManagedDialog(dialog: androidx.fragment.app.DialogFragment?) {
        if (dialog != null) managedDialogs.remove(dialog)
    }

    /**
     * While true, clearClinicalFocus neither clears the cache nor recreates the activity. onResult
     * sets it to false before each of its recreate requests.
     */
    private var recreateBlocked: Boolean = false

    /**
     * Tapping this layout opens the demographics dialog with the shared flag true. Its icon is set
     * by updateAllergyIcon.
     */
    private var allergyLayout: LinearLayout? = null

    private var allergyIcon: ImageView? = null

    /**
     * Made visible in onResume only for a "Deceased" patient that has a date of death.
     */
    private var deceasedLayout: LinearLayout? = null

    /**
     * Taken from the launch bundle and passed unchanged to AddPatientDetailsFragment in
     * openPatientDetailsForm.
     */
    private var offlinePage: String? = null

    /**
     * Bundle.getBoolean gives false for a missing key, so this is null only when the activity was
     * started without the bundle.
     */
    private var slotVisited: Boolean? = null

    /**
     * While this expanded header is visible, the flag observer in onCreate leaves headerLayout
     * alone.
     */
    private var careRecordHeaderLayout: LinearLayout? = null

    private var headerNameView: TextView? = null

    private var birthDateHeaderView: TextView? = null

    private var ageHeaderView: TextView? = null

    private var nhsHeaderView: TextView? = null

    /**
     * The address, phone and email views are set in populateHeader even when the value is null.
     */
    private var addressView: TextView? = null

    private var phoneView: TextView? = null

    private var emailView: TextView? = null

    private var editIcon: ImageView? = null

    /**
     * Tapping it toggles additionalDetailsLayout. The icon is turned upside down when the layout
     * opens and its rotation is reset when the layout closes.
     */
    private var expandIcon: ImageView? = null

    private var additionalDetailsLayout: LinearLayout? = null

    private var todayHeaderView: TextView? = null

    private var scrollView: ScrollView? = null

    /**
     * The goals page of the care plan being edited, captured when the add goal menu attaches.
     * onAddGoal, onEditGoal and onDismissMenu act on it. It is not cleared when the menu closes.
     */
    private var discardedFragment: EditCarePlanGoalsFragment? = null

    /**
     * When true, the sync uses the down-sync loader, shows no progress dialog, and switches the
     * store's online mode around the load. A restored instance always starts with it false.
     */
    var bookAppointmentTriggered: Boolean = false

    /**
     * Comes from the launch bundle. After a restore it is replaced by the copy kept in the saved
     * state.
     */
    var slot: Slot? = null

    /**
     * Stays 0 when there is no slot. Patient loading, record counts and warnings are all keyed by
     * this value.
     */
    var slotId: Int = 0

    /**
     * Reloaded by loadPatient in onCreate, in onResume, and before the patient details form opens,
     * so any outside change to it lasts only until the next reload.
     */
    var patientDetails: PatientDetails? = null

    /**
     * Replaced by the stored consent in onCreate for shared records, in showWarnings, in
     * onConsentSelected and in onConsentSaved.
     */
    var patientConsent: PatientConsent? = null

    var hasCareRecords: Boolean = false

    var careRecordManager: CareRecordStore? = null

    var fab: FloatingActionButton? = null

    /**
     * Replaced after a booking sync by the episode with the same id, freshly read from the store.
     * It becomes null when no stored episode matches.
     */
    var careEpisodeWrapper: CareEpisodeWrapper? = null

    /**
     * Passed negated to CareRecordCache.getAllergies, so its value selects which cached allergy
     * list is read.
     */
    var showSharedData: Boolean = false

    /**
     * Stops showSharedDataTabs from running more than once per activity instance.
     */
    var consentSaved: Boolean = false

    var isEditable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pending flags are companion statics left by an earlier instance. The override dialog
        // takes precedence over the sync error dialog, and at most one of them is shown here.
        if (discardPending) {
            showOverrideDialog()
        } else if (hasPendingSyncError) {
            showSyncErrorDialog(pendingCommands, hasPendingSyncError, hasPendingSyncErrorExtra)
        }
        // Without this bundle, slot stays null, slotId stays 0, and launcherScreen is null.
        val bundleExtra = intent.getBundleExtra("carerecord_bundle")
        if (bundleExtra != null) {
            slot = bundleExtra.getParcelable("slot")
            gpName = bundleExtra.getString("gpName")
            launcherScreen = bundleExtra.getString("launcherScreen")
            offlinePage = bundleExtra.getString("offlinePage")
            slotVisited = bundleExtra.getBoolean("slotVisited")
        }
        val currentSlot = slot
        if (currentSlot != null) {
            slotId = currentSlot.slotId
            // The session's site id is set to the slot id, not to a patient id.
            UserSessionCache.setSiteId(slotId)
        }
        setContentView(R.layout.activity_care_record)
        // The store must exist before loadPatient runs; a null store leaves patientDetails null.
        careRecordManager = GsonProvider.create()
        loadPatient(slotId)
        val details = patientDetails
        if (details != null) {
            // Example: a slot whose slotReference is null, or no slot at all, gives the details an
            // empty reference.
            val value = if (slot != null && slot?.slotReference != null) slot?.slotReference else ""
            details.slotReference = value
        }
        val store = careRecordManager
        if (store != null) {
            // Counts stored records for the slot; the patient has care records when the count is
            // at least one.
            hasCareRecords = store.getRecordCount(slotId) > 0
        }
        // Publishes the patient in the session cache for other screens; onDestroy clears it again.
        UserSessionCache.patient = patientDetails
        val version: Int? = careRecordManager?.getVersion()
        if (version != null) {
            // A null version leaves prescribing unauthorised.
            isPrescriptionAuthorized = version > 0
        }
        // For a shared record, the slot patient's consent is loaded, and shared data is shown only
        // when that consent is granted.
        if (patientDetails?.isSharedRecord == true) {
            val patientSlot = slot
            val consent = if (patientSlot != null) careRecordManager?.getPatientConsent(patientSlot.patientId) else null
            patientConsent = consent
            if (consent?.isGranted == true) {
                showSharedData = true
            }
        }
        connectionChecker = ConnectivityChecker(this)
        headerLayout = findViewById(R.id.patient_header_layout)
        headerLayout?.setOnClickListener(this)
        demographicsLayout = findViewById(R.id.patient_banner_layout)
        demographicsLayout?.setOnClickListener(this)
        nameView = findViewById(R.id.patient_name)
        dobView = findViewById(R.id.patient_dob)
        nhsNumberView = findViewById(R.id.patient_nhs_number)
        ageView = findViewById(R.id.patient_age)
        todayView = findViewById(R.id.patient_identifier)
        fab = findViewById(R.id.fab_add)
        fab?.setOnClickListener(this)
        allergyLayout = findViewById(R.id.allergy_layout)
        allergyIcon = findViewById(R.id.allergy_icon)
        allergyLayout?.setOnClickListener(this)
        deceasedLayout = findViewById(R.id.deceased_layout)
        deceasedDateView = findViewById(R.id.deceased_date)
        // Restricted organisations get a separate button tint, and tapping the button then shows
        // an alert instead of the add menu.
        val fabTint = if (isRestrictedOrg()) R.color.fab_restricted else R.color.fab_default
        fab?.setBackgroundTintList(ContextCompat.getColorStateList(applicationContext, fabTint))
        careRecordHeaderLayout = findViewById(R.id.care_record_header_layout)
        /****************** CARE RECORD HEADER  */
        headerNameView = findViewById(R.id.header_name)
        birthDateHeaderView = findViewById(R.id.header_dob)
        ageHeaderView = findViewById(R.id.header_age)
        nhsHeaderView = findViewById(R.id.header_nhs_number)
        addressView = findViewById(R.id.header_address)
        phoneView = findViewById(R.id.header_phone)
        emailView = findViewById(R.id.header_email)
        editIcon = findViewById(R.id.edit_patient_details)
        editIcon?.setOnClickListener(this)
        expandIcon = findViewById(R.id.expand_details)
        expandIcon?.setOnClickListener(this)
        additionalDetailsLayout = findViewById(R.id.additional_details_layout)
        todayHeaderView = findViewById(R.id.header_identifier)
        scrollView = findViewById(R.id.care_record_scroll_view)
        // On a fresh start the cache is cleared and the launch screen is opened, and the warnings
        // are shown unless the activity was launched for a consultation. On a restore the
        // framework brings back the fragments, and only the slot is read back.
        if (savedInstanceState == null) {
            CareRecordCache.clearAll()
            openInitialScreen()
            if (launcherScreen != resources.getString(R.string.launcher_consultation)) {
                showWarnings(slotId)
            }
        } else {
            slot = savedInstanceState.getParcelable("slot")
        }
        if (slot != null) {
            // The title falls back to an empty string when the slot has no display name.
            var title: String? = ""
            if (!TextUtils.isEmpty(slot?.displayName)) {
                title = slot?.displayName
            }
            setActionBarTitle(SpannableString(title))
            setDrawerLocked(true)
            if (savedInstanceState != null) {
                // A missing key reads as 0, which equals View.VISIBLE, so the button stays
                // visible. A saved INVISIBLE (4) or GONE is restored as GONE.
                val visibility = savedInstanceState.getInt("floatingButtonState")
                var fabVisibility = View.VISIBLE
                if (visibility != fabVisibility) {
                    fabVisibility = View.GONE
                }
                fab?.setVisibility(fabVisibility)
            }
            // The referral launch never shows the add button, whatever state was restored.
            if (launcherScreen == getString(R.string.launcher_referral)) {
                setFabHidden(true)
            }
            if (savedInstanceState != null) {
                // The saved request flag is only read to be cleared again
                bookAppointmentTriggered = savedInstanceState.getBoolean("isBookAppointmentRequestTriggered")
                // A booking flag restored from the saved state is dropped, so a recreated instance
                // never continues a booking sync.
                if (bookAppointmentTriggered) {
                    bookAppointmentTriggered = false
                }
            }
        }
        // A null or empty status, "Active" and any unknown value all give the active colour.
        // "Inactive" and "Deceased" use background drawables instead of plain colours.
        if (patientDetails == null || TextUtils.isEmpty(patientDetails!!.registrationStatus)) {
            demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_active))
        } else {
            when (patientDetails!!.registrationStatus) {
                "Active" -> demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_active))
                "Inactive" -> demographicsLayout?.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_status_inactive))
                "Deceased" -> demographicsLayout?.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_status_deceased))
                "NonRegular" -> demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_non_regular))
                "NoPatient" -> demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_no_patient))
                "ExternalPatient" -> demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_external_patient))
                else -> demographicsLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_active))
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setNavIcon(ActionBarIconType.Back)
        // Reopens the additional details if they were showing when the state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("additionalPatientDetailsLayoutVisible")) {
            showAdditionalDetails()
        }
        // A consent status equal to consent_required opens the confidential patient dialog on
        // every create, including after a restore.
        if (patientDetails != null && patientDetails?.consentStatus == getString(R.string.consent_required)) {
            showConfidentialPatientDialog()
        }
        // Observes the base activity's flag. Null values are ignored, and headerLayout is shown or
        // hidden only while careRecordHeaderLayout is not visible.
        val viewModel = flagViewModel
        if (viewModel != null) {
            val headerHidden = viewModel.flag
            headerHidden?.observe(
                    this,
                    Observer<Boolean> { hideHeader ->
                        if (hideHeader != null) {
                            val layout = careRecordHeaderLayout
                            if (layout != null && layout.visibility != View.VISIBLE) {
                                if (!hideHeader) {
                                    headerLayout?.setVisibility(View.VISIBLE)
                                } else {
                                    headerLayout?.setVisibility(View.GONE)
                                }
                            }
                        }
                    })
        }
    }

    fun loadPatient(slotId: Int) {
        // Overwrites patientDetails with the store's copy for this slot id. With no store, or no
        // stored details, it becomes null.
        patientDetails = careRecordManager?.getPatientDetails(slotId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Home acts like back. The sync item runs a sync that stops on pending deletions. The
        // collapse item hides the header and then falls through to super, whose result is
        // returned.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == FrameworkR.id.menu_sync) {
            syncPatientData(true)
            return true
        } else if (itemId == R.id.action_collapse_header) {
            setHeaderHidden(true)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides or shows the patient header together with the floating add button.
     */
    fun setHeaderHidden(hidden: Boolean) {
        // The add button is hidden together with the header and shown again with it.
        if (!hidden) {
            setFabHidden(false)
            headerLayout?.setVisibility(View.VISIBLE)
        } else {
            setFabHidden(true)
            headerLayout?.setVisibility(View.GONE)
        }
    }

    fun setCareRecordHeaderVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the collapsed header takes no space.
        careRecordHeaderLayout?.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    fun scrollToTop() {
        // FOCUS_UP scrolls the record's scroll view back to its top.
        scrollView?.fullScroll(View.FOCUS_UP)
    }

    override fun onResume() {
        super.onResume()
        val details = patientDetails
        if (details != null) {
            // Each banner view is set only when its value is not empty, so an empty value leaves
            // the text from an earlier pass in place.
            if (!TextUtils.isEmpty(details.dateOfBirth)) {
                dobView?.setText(DateTimeUtils.formatBirthDateWithAge(details.dateOfBirth, details.registrationStatus))
            }
            if (!TextUtils.isEmpty(details.primaryIdentifier)) {
                nhsNumberView?.setText(details.primaryIdentifier)
            }
            if (!TextUtils.isEmpty(details.displayName)) {
                val fullName = details.displayName
                nameView?.setText(fullName)
            }
            if (!TextUtils.isEmpty(details.primaryIdentifier)) {
                todayView?.setText(AppUtils.getIdentifierLabel())
            }
            if (!TextUtils.isEmpty(details.mobileNumber)) {
                ageView?.setText(AppUtils.formatPhoneNumber(details.mobileNumber))
            }
            // The death text joins the date reformatted from yyyy-MM-dd to dd-MMM-yyyy with the
            // years between birth and death, for example "05-Jan-2020 (" + age + years label +
            // ")".
            if (!TextUtils.isEmpty(details.registrationStatus) && details.registrationStatus == "Deceased") {
                if (!TextUtils.isEmpty(details.dateOfDeath)) {
                    deceasedLayout?.setVisibility(View.VISIBLE)
                    val view = deceasedDateView
                    if (view != null) {
                        val birthDate = details.dateOfBirth?.let { DateTimeUtils.getDatePart(it) }
                        val deceasedDate = details.dateOfDeath?.let { DateTimeUtils.getDatePart(it) }
                        val formattedDeceasedDate = DateTimeUtils.reformatDate(deceasedDate, "yyyy-MM-dd", "dd-MMM-yyyy")
                        val birthDateObj = DateTimeUtils.parseDate(birthDate, "yyyy-MM-dd")
                        val age = DateTimeUtils.getYearsBetween(birthDateObj, DateTimeUtils.parseDate(deceasedDate, "yyyy-MM-dd"))
                        view.setText(formattedDeceasedDate + " (" + age + getString(R.string.years) + ")")
                    }
                }
            }
        }
        val currentSlot = slot
        if (currentSlot != null) {
            // The details are reloaded after the banner has been filled, so the banner shows the
            // details loaded before this resume while the header gets the fresh ones.
            loadPatient(currentSlot.slotId)
            populateHeader()
        }
        // Tells the base activity which container the getFragment lookups use.
        containerId = R.id.fragment_container
        val fragment = getFragment(R.id.fragment_container)
        // The app information, web content and settings screens hide the patient header and the
        // add button.
        if (fragment is ApplicationInformationFragment || fragment is WebContentFragment || fragment is SettingsFragment) {
            setHeaderHidden(true)
        }
        if (slot != null) {
            // Refreshes the allergy icon on each resume, because a screen closed meanwhile may
            // have changed the cached allergies.
            updateAllergyIcon()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setNavIcon(ActionBarIconType.Back)
        // The button is looked up and its listener set again on each resume.
        fab = findViewById(R.id.fab_add)
        fab?.setOnClickListener(this)
    }

    /**
     * Keeps a reference to the goals page of the care plan being edited when the add goal menu opens.
     */
    override fun onAttachFragment(fragment: Fragment) {
        // The goals page is read from the edit pager's adapter under key 1L. If the page there is
        // not an EditCarePlanGoalsFragment, the reference becomes null. If no edit pager is found,
        // the previous reference is kept.
        super.onAttachFragment(fragment)
        if (fragment is AddGoalMenuDialog) {
            val editCarePlanFragment = supportFragmentManager.findFragmentByTag("care_plan_pager_edit") as EditCarePlanPagerFragment?
            if (editCarePlanFragment != null) {
                val adapter = editCarePlanFragment.pagerAdapter
                var goalsFragment: EditCarePlanGoalsFragment? = null
                if (adapter != null) {
                    val pageFragment: Fragment? = adapter.getFragments()?.get(1L, null)
                    goalsFragment = pageFragment as? EditCarePlanGoalsFragment
                }
                discardedFragment = goalsFragment
            }
        }
    }

    fun populateHeader() {
        // Fills the expanded header. The mobile number goes into ageHeaderView only when it is not
        // empty.
        val details = patientDetails
        if (details != null) {
            headerNameView?.setText(details.displayName)
            todayHeaderView?.setText(AppUtils.getIdentifierLabelForRegion())
            if (!TextUtils.isEmpty(details.mobileNumber)) {
                ageHeaderView?.setText(AppUtils.formatPhoneNumber(details.mobileNumber))
            }
            // Example: "1980-04-02T00:00:00" is reformatted as "02-Apr-1980"; the source pattern
            // includes the time part.
            val formattedDate = DateTimeUtils.reformatDate(details.dateOfBirth, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
            birthDateHeaderView?.setText(formattedDate)
            nhsHeaderView?.setText(details.primaryIdentifier)
            addressView?.setText(details.address)
            phoneView?.setText(details.phoneNumber)
            emailView?.setText(details.primaryEmailAddress)
        }
    }

    /**
     * Method to check for allergies. If allergies are available then the alert icon is shown else
     * the disabled icon is shown to give an indication.
     */
    fun updateAllergyIcon() {
        // The second argument is the negation of showSharedData, so the cached list depends on
        // whether shared data is shown. Null and empty lists both give the no-allergy icon. The
        // allergies are the patient's (the slot id is no patient id).
        val allergyPatientId = patientDetails?.patientId ?: slot?.patientId
        // Without any patient id nothing is read, which gives the no-allergy icon.
        val allergies = if (allergyPatientId == null) null else CareRecordCache.getAllergies(allergyPatientId, !showSharedData, false)
        // The icon is shown in both branches; only its image tells whether allergies are present.
        if ((allergies?.size ?: 0) == 0) {
            allergyIcon?.setImageResource(R.drawable.ic_allergy_none)
            allergyIcon?.setVisibility(View.VISIBLE)
        } else {
            allergyIcon?.setImageResource(R.drawable.ic_allergy_present)
            allergyIcon?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * These keys are read back in onCreate: the button visibility, the slot, the booking flag and
     * the details state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (slot != null) {
            val currentFab = fab
            if (currentFab != null) {
                outState.putInt("floatingButtonState", currentFab.getVisibility())
            }
        }
        outState.putString("sharedDataLabel", sharedDataLabel)
        outState.putBoolean("showSharedData", showSharedData)
        outState.putBoolean("isBookAppointmentRequestTriggered", bookAppointmentTriggered)
        outState.putParcelable("slot", slot)
        // isShown is also false when a parent view is hidden, so hidden details are saved as
        // closed.
        outState.putBoolean("additionalPatientDetailsLayoutVisible", additionalDetailsLayout?.isShown() == true)
    }

    override fun onBackPressed() {
        // An Action fragment runs its action, and a BackPressHandler fragment handles back itself;
        // neither closes the activity.
        val frag = getFragment(R.id.fragment_container)
        if (frag is Action) {
            frag.run()
            return
        }
        if (frag is BackPressHandler) {
            frag.handleBackPress()
            return
        }
        // A schedule launch, compared without case, or the record pager on screen finishes the
        // activity. Any other screen pops the back stack, or reopens the launch screen when the
        // stack is empty.
        if (frag !is CareRecordPagerFragment && !launcherScreen.equals(getString(R.string.launcher_schedule), true)) {
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                super.onBackPressed()
                return
            }
            openInitialScreen()
            return
        }
        finish()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        // The medication form is looked up by tag. When it exists, its state decides what a closed
        // dialog means.
        val fragment = supportFragmentManager.findFragmentByTag("Add_Medication") as AddMedicationFragment?
        if (fragment != null) {
            // Once the form is done, closing the dialog saves and closes the form, and the dialog
            // is not dismissed here.
            if (fragment.isDone) {
                fragment.saveAndClose()
                return
            }
            dialogInterface.dismiss()
            // After the medication warning is dismissed the form's focus is cleared.
            if (fragment.isWarningShown) {
                fragment.isWarningShown = false
                fragment.clearInputFocus()
            }
            return
        }
        // Without the medication form, the closed dialog is simply dismissed.
        dialogInterface.dismiss()
    }

    private fun showSyncProgress(syncContext: SyncContext, handlers: List<String>) {
        // The success request code routes the dialog's result into onResult's sync success branch.
        syncDialog = SyncProgressDialogFragment.newInstance(handlers, syncContext, RequestCode.REQ_CODE_SYNC_SUCCESS_DIALOG.value)
        // Back cannot cancel the progress dialog; it closes only through its own result.
        syncDialog?.setCancelable(false)
        addManagedDialog(syncDialog)
        syncDialog?.showNow(supportFragmentManager, "sync Dialog") // attached, so it counts the first steps that finish
    }

    fun setActionBarTitle(titleSpanString: SpannableString) {
        // The span is applied to a copy of the given title, so the caller's text stays unchanged.
        // The whole length gets the action bar title colour.
        val spannableString = SpannableString(titleSpanString)
        val color = ContextCompat.getColor(applicationContext, R.color.action_bar_title)
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
        supportActionBar?.title = spannableString
    }

    /**
     * Opens the screen the activity was launched for.
     */
    private fun openInitialScreen() {
        // Without patient details, only the patient details launcher opens a screen: the empty
        // details form. Any other launcher leaves the container empty.
        if (patientDetails != null) {
            // The care record launcher is compared without case; the consultation, referral and
            // epaper launchers must match exactly.
            if (launcherScreen.equals(getString(R.string.launcher_care_record), true)) {
                if (patientDetails != null) {
                    openCareRecordPager()
                    return
                }
            } else {
                if (launcherScreen == resources.getString(R.string.launcher_consultation)) {
                    if (patientDetails != null) {
                        // The pager is placed first, and the consultation form is then added on
                        // the back stack above it, so back returns to the record.
                        openCareRecordPager()
                    }
                    val fragment = AddConsultationFragment.newInstance(null, null)
                    val args = Bundle()
                    val visited = slotVisited
                    // isVisited is put only when the launch bundle supplied slotVisited.
                    // showLaunchReferralAction reads it to choose between finishing and popping.
                    if (visited != null) {
                        args.putBoolean("isVisited", visited == true)
                    }
                    fragment.setArguments(args)
                    showFragment(R.id.fragment_container, fragment, "Add_Consultation", true)
                    return
                }
                if (launcherScreen == getString(R.string.launcher_referral)) {
                    openReferral()
                    return
                }
                if (launcherScreen == getString(R.string.launcher_epaper)) {
                    openEPaper()
                    return
                }
            }
        } else if (launcherScreen == getString(R.string.launcher_patient_details)) {
            loadPatient(slotId)
            openPatientDetailsForm()
        }
    }

    /**
     * Replace the fragment to open the inbound referral fragment.
     */
    private fun openReferral() {
        // Not added to the back stack, so back from the referral form follows onBackPressed's
        // other rules.
        val fragment: Fragment = InboundReferralFragment.newInstance(null, false, true)
        showFragment(R.id.fragment_container, fragment, "Add_Referral", false)
    }

    /**
     * Replace the fragment to open the view pending notes fragment.
     */
    private fun openEPaper() {
        val currentSlot = slot
        // Without a slot, no pending notes screen opens.
        val fragment = if (currentSlot == null) null else PendingNotesFragment.newInstance(currentSlot.patientId)
        if (fragment != null) {
            showFragment(R.id.fragment_container, fragment, "EPaper_notes_Container", true)
        }
    }

    /**
     * Replace the fragment to open the Add patient admin details fragment.
     */
    private fun openPatientDetailsForm() {
        // offlinePage is passed along with the current details, which may be null when the details
        // launcher opens the form.
        val fragment: Fragment = AddPatientDetailsFragment.newInstance(offlinePage, patientDetails)
        showFragment(R.id.fragment_container, fragment, "Add_Patient_Details", false)
    }

    /**
     * Show demographics and warnings alert dialog.
     * @param shared
     */
    private fun showDemographics(shared: Boolean) {
        val details = patientDetails
        if (details != null) {
            // The allergy layout opens this dialog with shared set to true, and the banner opens
            // it with false.
            val demographicsDialogFragment = PatientWarningsDialogFragment.newInstance(details, false, shared, false, false)
            demographicsDialogFragment.show(supportFragmentManager, "DemographicDialogFragment")
        }
    }

    /**
     * A slot that has not been saved yet has negative identifiers.
     */
    fun isNewSlot(): Boolean {
        // Both ids must be negative. For example, appointmentId -1 with scheduleId 5 is not a new
        // slot.
        return slot != null && slot!!.appointmentId < 0 && slot!!.scheduleId < 0
    }

    override fun onClick(view: View) {
        // The base class handles the click first, and the ids below add the record's own actions.
        super.onClick(view)
        val id = view.id
        if (id == R.id.close_button) {
            finish()
        } else if (id == R.id.allergy_layout) {
            showDemographics(true)
        } else if (id == R.id.fab_add) {
            // A restricted organisation gets a "cannot add" alert whose result is not routed
            // anywhere, because it uses NO_REQ_CODE.
            if (isRestrictedOrg()) {
                val alertDialogFragment = AlertDialogFragment.newInstance(resources.getString(R.string.cannot_add_title), resources.getString(R.string.cannot_add_message), null, null, resources.getString(R.string.ok), RequestCode.NO_REQ_CODE.value)
                alertDialogFragment.show(supportFragmentManager, "CannotAddDialog")
            } else if (slot != null) {
                // The button is hidden while the add menu is open; the menu's screens decide when
                // it comes back.
                fab?.setVisibility(View.GONE)
                val addFloatDialogFragment = AddFloatDialogFragment()
                val args = Bundle()
                args.putBoolean("isUserAuthorizedForPrescription", isPrescriptionAuthorized)
                addFloatDialogFragment.setArguments(args)
                showDialogFragment(addFloatDialogFragment, "Float_Add")
            }
        } else if (id == R.id.collapse_header_button) {
            setFabHidden(true)
            setHeaderHidden(true)
        } else if (id == R.id.txt_logout) {
            // With unsynced data, the unfinished dialog asks first, and its OK result reaches
            // logout through onResult.
            if (careRecordManager?.isSyncRequired() == true) {
                showUnfinishedDialog(RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value)
            } else {
                logout()
            }
        } else if (id == R.id.patient_banner_layout || id == R.id.patient_banner_details) {
            showDemographics(false)
        } else if (id == R.id.edit_patient_details) {
            val currentSlot = slot
            if (currentSlot != null) {
                // The details are reloaded before editing, so the form starts from the stored
                // copy.
                loadPatient(currentSlot.slotId)
            }
            val fragment = AddPatientDetailsFragment.newInstance(null, patientDetails)
            showFragment(R.id.fragment_container, fragment, "Add_Patient_Details", true)
        } else if (id == R.id.expand_details) {
            // Closing the details resets the icon's rotation; opening them goes through
            // showAdditionalDetails, which turns the icon upside down.
            if (additionalDetailsLayout?.isShown() == true) {
                if (additionalDetailsLayout?.isShown() == true) {
                    additionalDetailsLayout?.setVisibility(View.GONE)
                    expandIcon?.let { AppUtils.resetImageRotation(it) }
                }
            } else {
                showAdditionalDetails()
            }
        }
    }

    fun showAdditionalDetails() {
        // Also called from onCreate to restore the open details, so the icon must be rotated here
        // as well.
        additionalDetailsLayout?.setVisibility(View.VISIBLE)
        expandIcon?.let { AppUtils.rotateImageUpsideDown(it) }
    }

    /**
     * Saves a consent for the current patient and, unless already visited, refreshes the shown data.
     */
    fun saveConsent(isVisited: Boolean) {
        // The consent takes the patient id from the details and the slot's id as appointmentId.
        // Its reason is Other, its comment is the default text, and its date is now in yyyy-MM-dd
        // HH:mm:ss.
        val consent = PatientConsent()
        val details = patientDetails
        if (details != null) {
            consent.patientId = details.patientId
        }
        val currentSlot = slot
        if (currentSlot != null) {
            consent.appointmentId = currentSlot.slotId
        }
        consent.comment = getString(R.string.consent_default_comment)
        consent.reason = ConsentReason.Other.name
        consent.consentDate = DateTimeUtils.formatDate(Timestamp(Calendar.getInstance().timeInMillis), "yyyy-MM-dd HH:mm:ss")
        careRecordManager?.savePatientConsent(consent)
        // Marks the patient for sync, so the new consent is sent on the next sync.
        careRecordManager?.setSyncFlag(true, consent.patientId)
        // An unvisited slot refreshes the screen at once through onConsentSaved; a visited one
        // leaves that to its caller.
        if (!isVisited) {
            onConsentSaved()
        }
    }

    fun showPatientConsentPopup() {
        // The tag check stops a second consent popup from opening while one is already showing.
        if (supportFragmentManager.findFragmentByTag("PatientConsentPopup") == null) {
            val newInstance = ConsentReasonDialogFragment.newInstance(false, slot, patientDetails, false)
            newInstance.show(supportFragmentManager, "PatientConsentPopup")
        }
    }

    /**
     * Shows the warnings of the patient; without a granted consent shared warnings are left out.
     */
    private fun showWarnings(slotId: Int) {
        // patientConsent is replaced by the patient's stored consent on every call.
        patientConsent = careRecordManager?.getPatientConsent(patientDetails?.patientId ?: 0)
        // Warnings are collected for the swap patient, load record and arrive patient events of
        // this slot.
        val warningParam = WarningInputParam()
        warningParam.triggerEvents = arrayOf(TriggerEvent.SwapPatient, TriggerEvent.LoadMedicalRecord, TriggerEvent.ArrivePatient)
        warningParam.slotId = slotId
        var warnings = careRecordManager?.getWarnings(warningParam)
        val consent = patientConsent
        // Without a granted consent, the list is passed through
        // AppUtils.removeListenersWithOrganisation before it is shown.
        if ((consent == null || !consent.isGranted) && warnings != null) {
            warnings = AppUtils.removeListenersWithOrganisation(warnings)
        }
        // No dialog opens for a null or empty list, or without patient details. Null entries are
        // dropped from the dialog's list.
        if (warnings != null && !warnings.isEmpty()) {
            patientDetails?.let {
                WarningsDialogFragment.newInstanceWithWarnings(ArrayList(warnings.filterNotNull()), it, true)
                        .show(supportFragmentManager, "Patient_Warning")
            }
        }
    }

    fun setFabHidden(hidden: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        fab?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
    }

    fun hideKeyboard(view: View?) {
        if (view != null) {
            // Uses the view's window token, so the keyboard is hidden only for the window that
            // view belongs to.
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Called when a consent reason has been picked for the patient.
     * @param consentReason enum
     * @param patientDetails POJO
     * @param visited
     */
    override fun onConsentSelected(consentReason: ConsentReason, patientDetails: PatientDetails, visited: Boolean) {
        val currentSlot = slot
        // The consent is reloaded by the slot's patient id, and the store is marked for sync only
        // when a consent exists.
        val consent = if (currentSlot != null) careRecordManager?.getPatientConsent(currentSlot.patientId) else null
        patientConsent = consent
        if (consent != null) {
            careRecordManager?.setSyncFlag(true, consent.patientId)
        }
        val warningsDialogFragment = supportFragmentManager.findFragmentByTag("Patient_Warning") as WarningsDialogFragment?
        warningsDialogFragment?.dismiss()
        // The open warnings dialog is dismissed before onConsentSaved, which may show the warnings
        // again with shared ones included.
        onConsentSaved()
    }

    fun refreshDialogs() {
        val useOptionsPagerFragment = careRecordPager()
        // The dialogs take precedence: the warnings dialog always reloads, the demographics dialog
        // refreshes only when no warnings dialog is open, and the pager refreshes only when
        // neither dialog is open.
        val demographicsDialogFragment = supportFragmentManager.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment?
        val warnings = supportFragmentManager.findFragmentByTag("Patient_Warning") as WarningsDialogFragment?
        if (useOptionsPagerFragment != null && demographicsDialogFragment == null && warnings == null) {
            useOptionsPagerFragment.refresh()
        }
        if (demographicsDialogFragment != null && warnings == null) {
            demographicsDialogFragment.refreshWarningsTab()
        }
        warnings?.reloadWarnings()
    }

    /**
     * After consent has been given, shows the shared data and repopulates the warnings and header.
     */
    fun onConsentSaved() {
        // An open template reloads its code history first, so values from shared data take part.
        if (getFragment(R.id.fragment_container) is TemplatePagerFragment) {
            applyTemplateData()
        }
        val warnings = supportFragmentManager.findFragmentByTag("Patient_Warning") as WarningsDialogFragment?
        warnings?.dismiss()
        // From here on, shared data stays shown until a completed patient sync of a shared record
        // resets it.
        showSharedData = true
        val useOptionsPagerFragment = careRecordPager()
        if (useOptionsPagerFragment != null) {
            // The pager's data is reloaded before its tabs are refreshed. The shared tabs are
            // added once the stored consent exists.
            useOptionsPagerFragment.reloadData()
            useOptionsPagerFragment.refreshTabs()
            patientConsent = careRecordManager?.getPatientConsent(patientDetails?.patientId ?: 0)
            if (patientConsent != null && !consentSaved) {
                useOptionsPagerFragment.showSharedDataTabs()
                consentSaved = true
            }
        }
        // The allergy icon and warnings run last, after showSharedData has changed, so both read
        // the shared lists.
        updateAllergyIcon()
        showWarnings(slotId)
    }

    /**
     * Rebuilds the code history of the open template from the patient's value entries.
     */
    fun applyTemplateData() {
        // Acts only when a template data fragment with tag "Template_Data" is attached.
        val templateData = supportFragmentManager.findFragmentByTag("Template_Data") as TemplateDataFragment?
        if (templateData != null) {
            val templateDetail = templateData.templateDetail
            // The cache is cleared first, so the value entries below are read again from storage.
            CareRecordCache.clearAll()
            val details = patientDetails
            val valueEntries = if (details == null) null else CareRecordCache.getValueEntries(details.patientId, false)
            // The template's codes are mapped to the patient's value entries; without details the
            // entries are null.
            templateData.historyByCode = ValueHistoryHelper.buildCodeHistoryMap(TemplateEventBuilder.buildCodeMap(templateDetail), valueEntries)
        }
    }

    private fun clearClinicalFocus() {
        // Recreating the activity rebuilds every screen from storage, with the cache cleared
        // first.
        if (!recreateBlocked) {
            CareRecordCache.clearAll()
            recreate()
        }
    }

    /**
     * Syncs the patient data with the server, or opens the patient offline when logged in offline.
     * @param fromSyncButton whether pending deletions should stop the sync
     */
    fun syncPatientData(fromSyncButton: Boolean) {
        // An offline login never syncs and shows the offline notice instead.
        val user = UserSessionCache.getUser()
        if (user?.loginMode == LoginMode.OFFLINE.name) {
            openPatientOffline()
            return
        }
        lifecycleScope.launch {
            // The session check runs in the activity's lifecycle scope, so it is cancelled if the
            // activity is destroyed.
            val sessionRefreshFailed = SessionRefreshHelper.checkAndRefreshSession(this@CareRecordActivity)
            if (sessionRefreshFailed) {
                // After a failed session refresh, the deletion and network checks below are skipped.
                syncAfterSession()
            } else {
                if (fromSyncButton && careRecordManager != null) {
                    // Only a sync started from the sync button is stopped by deleted entries of
                    // this slot. For example, one deleted message shows the pending changes
                    // warning and no sync starts.
                    val deletedMessages = careRecordManager!!.countDeleted(slotId)
                    if (deletedMessages > 0) {
                        showPendingChangesWarning()
                        return@launch
                    }
                }
                // Only while ResourceConstants.defaultTitle is null is the network checked. With
                // no network, the error dialog is shown and the timestamp is left unchanged.
                if (ResourceConstants.defaultTitle == null) {
                    if (connectionChecker?.isNetworkAvailable != true) {
                        NetworkErrorHelper.showNetworkError(this@CareRecordActivity, RequestCode.NO_NETWORK_SYNC)
                    } else {
                        saveUserTimeStamp()
                        startPatientSync()
                    }
                } else {
                    // The last sync time is saved before the sync starts, whatever its outcome.
                    saveUserTimeStamp()
                    startPatientSync()
                }
            }
        }
    }

    override fun onLocalSchedule(localPatientSchedule: LocalPatientSchedule?) {
        // Schedules are forwarded to the screen in the container only when it implements
        // ScheduleCallback; a null schedule is dropped.
        if (localPatientSchedule != null) {
            val fragment = getFragment(R.id.fragment_container)
            if (fragment is ScheduleCallback) {
                fragment.onLocalSchedule(localPatientSchedule)
            }
        }
    }

    override fun onSchedule(patientSchedule: PatientSchedule?) {
        // Same forwarding as onLocalSchedule, for server schedules.
        if (patientSchedule != null) {
            val fragment = getFragment(R.id.fragment_container)
            if (fragment is ScheduleCallback) {
                fragment.onSchedule(patientSchedule)
            }
        }
    }

    fun updateSlotIfUnset(patientId: Int, slotId: Int) {
        // A null store returns early. With zero unsynced entries the store's countByTwoIds is
        // called, and its result is not used.
        val unsyncedCount = careRecordManager?.countUnsynced(patientId) ?: return
        if (unsyncedCount == 0) {
            careRecordManager?.countByTwoIds(slotId, patientId)
        }
    }

    /**
     * Called when the loader is reset; during a booking request the store goes back online.
     */
    override fun onLoaderReset() {
        // Puts the store back online only while a booking sync is running.
        if (bookAppointmentTriggered) {
            careRecordManager?.setOnlineMode(true)
        }
    }

    /**
     * Called when a sync loader has finished.
     * For the patient level sync started on entering the patient detail page.
     * @param loader the loader that finished
     * @param eventResponse the state of the sync
     */
    override fun onLoadFinished(loader: Loader<SyncEventResponse>, eventResponse: SyncEventResponse?) {
        // After a booking sync, the orientation is unlocked and the care episode is reread by its
        // id, so the outcome checks see fresh data.
        if (bookAppointmentTriggered) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            if (careEpisodeWrapper != null) {
                val episodeGuid = careEpisodeWrapper?.careEpisode?.id
                val currentSlot = slot
                val episodes = if (currentSlot != null) careRecordManager?.getCareEpisodes(currentSlot.patientId) else null
                val wrapper = findEpisodeByGuid(episodeGuid, episodes)
                careEpisodeWrapper = wrapper
                // The outcome dialog opens only when admin outcomes are allowed, the episode has
                // action list or service outcomes, and needsOutcomeSync finds no stored entry.
                if (UserFeatureFlags.isPatientAdminOutcomesAllowed() && (hasActionListOutcomes(wrapper) || hasAdminOutcomes(wrapper)) && needsOutcomeSync(wrapper)) {
                    val params = PatientOutcomeParams("", "", PatientOutcomeEnum.ACTION_LIST.outcome, null, patientDetails, wrapper, slot, null, null)
                    PatientOutcomeDialog.newInstance(params).show(supportFragmentManager, "PatientOutcomeActions")
                }
            }
            // The store is switched offline after every finished booking load, complete or not.
            careRecordManager?.setOnlineMode(false)
        }
        // Partial progress events are ignored. A failed complete sync is only reported to
        // analytics; the steps below still run.
        if (eventResponse != null && eventResponse.isComplete) {
            if (!eventResponse.isSuccess) {
                val message = getString(R.string.tracker_patient_level_sync_failed)
                AnalyticsHelper.trackContentSelected("Application", "PatientLevelSync", message)
            }
            // A normal sync drops its dialog from the managed list. A shared record then hides
            // shared data again until consent is saved, and refreshes the pager.
            if (!bookAppointmentTriggered) {
                removeManagedDialog(syncDialog)
                if (patientDetails?.isSharedRecord == true) {
                    sharedDataLabel = getString(R.string.shared_data_label)
                    showSharedData = false
                    careRecordPager()?.refresh()
                }
                return
            }
            // A completed booking sync rebuilds the activity from storage.
            clearClinicalFocus()
        }
    }

    fun needsOutcomeSync(careEpisodeWrapper: CareEpisodeWrapper?): Boolean {
        // True only when the episode has an id, the patient has an organisation guid, and the
        // store reports no entry for that patient and episode. A null store gives false.
        val episodeGuid = careEpisodeWrapper?.careEpisode?.id
        if (episodeGuid != null && patientDetails?.organisationGuid != null) {
            val hasEntry = careRecordManager?.hasEntry(patientDetails!!.patientId, careEpisodeWrapper!!.careEpisode?.id!!)
            if (hasEntry == false) {
                return true
            }
        }
        return false
    }

    fun hasActionListOutcomes(careEpisodeWrapper: CareEpisodeWrapper?): Boolean {
        val currentSlot = slot
        // Each call builds a new view model and asks it again, so onLoadFinished may load the
        // outcomes twice.
        val viewModel = if (currentSlot == null) null else AdminOutcomeViewModel(currentSlot.patientId, careEpisodeWrapper?.careEpisode?.id)
        val response = viewModel?.getOutcomes()
        return response != null && !response.listActions.isNullOrEmpty()
    }

    fun hasAdminOutcomes(careEpisodeWrapper: CareEpisodeWrapper?): Boolean {
        val currentSlot = slot
        // Same as hasActionListOutcomes, but checks the service and state list.
        val viewModel = if (currentSlot == null) null else AdminOutcomeViewModel(currentSlot.patientId, careEpisodeWrapper?.careEpisode?.id)
        val response = viewModel?.getOutcomes()
        return response != null && !response.serviceAndStates.isNullOrEmpty()
    }

    override fun onOutcomeClick(otherText: String?, referenceGuid: String?, outcome: Any?) {
        // The outcome dialog hands the local consultation id, then the local schedule id.
        // A null or unrecognised outcome returns to the previous screen through
        // showLaunchReferralAction.
        if (outcome == null) {
            // Dispatches on the runtime type of the outcome. An Int other than the action list
            // outcome does nothing at all, without going back.
            showLaunchReferralAction()
        } else if (outcome is Int) {
            if (outcome == PatientOutcomeEnum.ACTION_LIST.outcome) {
                val params = PatientOutcomeParams(otherText, referenceGuid, PatientOutcomeEnum.ACTION_LIST.outcome, null, patientDetails, careEpisodeWrapper, slot, null, null)
                // The outcome dialog reopens as an action list, with the current episode, slot and
                // patient.
                showPatientOutcomeActions(params)
            }
        } else if (outcome is ServiceAndStates) {
            // A chosen service and state reopens the dialog on the change service detail outcome,
            // carrying that choice.
            val params = PatientOutcomeParams(otherText, referenceGuid, PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome, outcome, patientDetails, careEpisodeWrapper, slot, null, null)
            showPatientOutcomeActions(params)
        } else if (outcome is ListActions) {
            // Whitespace and control characters are trimmed from both ends. Only the three booking
            // labels open the booking screen, and it needs a network.
            val actionLabel = outcome.displayText.trim { it <= ' ' }
            if (actionLabel == getString(R.string.action_book_assessment) || actionLabel == getString(R.string.action_book_appointment) || actionLabel == getString(R.string.action_book_review)) {
                if (connectionChecker?.isNetworkAvailable == true) {
                    val fragment = BookAppointmentFragment.newInstance(outcome)
                    showFragment(R.id.fragment_container, fragment, "Book_Appointment", true)
                } else {
                    // Without a network, the screen goes back first and the network error is shown
                    // over it.
                    showLaunchReferralAction()
                    NetworkErrorHelper.showNetworkError(this, RequestCode.NO_NETWORK_BOOK_APPOINTMENT)
                }
            } else {
                showLaunchReferralAction()
            }
        } else {
            showLaunchReferralAction()
        }
    }

    private fun showLaunchReferralAction() {
        val fragment = getFragment(R.id.fragment_container)
        // The record pager is rebuilt in place. A consultation form finishes the activity when it
        // was opened for a visited slot and is popped otherwise. The schedule form is popped. Any
        // other screen is left as it is.
        if (fragment != null && fragment is CareRecordPagerFragment) {
            replaceFragment(fragment)
        } else if (fragment is AddConsultationFragment) {
            if (fragment.requireArguments().getBoolean("isVisited")) {
                finish()
            } else {
                supportFragmentManager.popBackStack()
            }
        } else if (fragment is AddAppointmentScheduleFragment) {
            supportFragmentManager.popBackStack()
        }
    }

    fun replaceFragment(useOptionsPagerFragment: CareRecordPagerFragment) {
        // Detach and attach are committed as two transactions, so the pager's view is destroyed
        // and then created again.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.detach(useOptionsPagerFragment).commit()
        supportFragmentManager.beginTransaction().attach(useOptionsPagerFragment).commit()
    }

    /**
     * The replaceFragment and replaceFragmentWithTag overloads all delegate to showFragment; the
     * two-argument form always uses the container and the back stack.
     */
    fun replaceFragment(id: Int, fragment: Fragment?, tag: String?, addToBackStack: Boolean) = showFragment(id, fragment, tag, addToBackStack)

    fun replaceFragment(fragment: Fragment?, tag: String?) = showFragment(R.id.fragment_container, fragment, tag, true)

    fun replaceFragmentWithTag(id: Int, fragment: Fragment?, tag: String?, addToBackStack: Boolean) = showFragment(id, fragment, tag, addToBackStack)

    fun showPatientOutcomeActions(params: PatientOutcomeParams) {
        // Each call opens a new dialog under the same tag, with no check for one already showing.
        val patientOutcomeDialog = PatientOutcomeDialog.newInstance(params)
        patientOutcomeDialog.show(supportFragmentManager, "PatientOutcomeActions")
    }

    private fun isRestrictedOrg(): Boolean {
        return if (patientDetails != null) {
            // Only the exact value "1" marks a restricted organisation; without details the
            // organisation is not restricted.
            patientDetails?.restrictedFlag != null && patientDetails?.restrictedFlag == "1"
        } else false
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // The open screen saves its work before the base class handles the crash.
        clearFragmentState()
        super.uncaughtException(thread, throwable)
    }

    /**
     * Lets the open fragment keep its unsaved changes before the activity goes away.
     */
    private fun clearFragmentState() {
        // Only the fragment currently in the container is saved, and each form type uses its own
        // draft or save call.
        val fragment = getFragment(R.id.fragment_container)
        if (fragment is AddTaskFragment) {
            fragment.saveTask()
        } else if (fragment is AddAppointmentScheduleFragment) {
            fragment.saveAsDraft()
        } else if (fragment is AddConsultationFragment) {
            fragment.saveUnsavedChanges(false)
        } else if (fragment is AddMedicationFragment) {
            fragment.saveAndClose()
        } else if (fragment is CareRecordTemplateFragment) {
            fragment.submitTemplate(true, true, null)
        } else if (fragment is InboundReferralFragment) {
            fragment.saveReferral(true, false)
        } else if (fragment is EditCarePlanPagerFragment) {
            fragment.saveUnsavedChanges()
        } else if (fragment is EditCarePlanGoalFragment) {
            fragment.saveUnsavedChanges()
        }
        // The care plan list and detail pages only show stored plans: they hold nothing unsaved.
    }

    override fun onTimeout() {
        // A session timeout saves the open form the same way as a crash, before the base timeout
        // handling.
        clearFragmentState()
        super.onTimeout()
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the override dialog is cancelled, a sync error that was kept back is shown next.
        if (requestCode == RequestCode.REQ_CODE_SLOT_STATUS_OVERRIDE_DIALOG.value && resultCode == Activity.RESULT_CANCELED) {
            if (hasPendingSyncError) {
                showSyncErrorDialog(pendingCommands, hasPendingSyncError, hasPendingSyncErrorExtra)
            }
        } else if (requestCode == RequestCode.REQ_CODE_SYNC_ERROR_PROGRESS_DIALOG.value && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val syncEvent = data.extras?.getString("SyncEvent")
                // Compared without case. "Try Again" and "SyncAgain" retry with the deletion
                // check, and "SyncErrorClose" rebuilds the activity.
                if (syncEvent.equals("Try Again", true) || syncEvent.equals("SyncAgain", true)) {
                    syncPatientData(true)
                } else if (syncEvent.equals("SyncErrorClose", true)) {
                    recreateBlocked = false
                    clearClinicalFocus()
                }
            }
        } else if (requestCode == RequestCode.REQ_CODE_SYNC_SUCCESS_DIALOG.value && resultCode == Activity.RESULT_OK) {
            // A finished sync dialog releases the orientation that startPatientSync or
            // startSlotStatusSync locked.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            if (discardPending) {
                showOverrideDialog()
            } else if (hasPendingSyncError) {
                showSyncErrorDialog(pendingCommands, hasPendingSyncError, hasPendingSyncErrorExtra)
            }
            if (data != null && data.extras != null) {
                // A result with key "1" carries the command list. result starts from that extra,
                // and the loop below sets it to false when any slot status command failed.
                if (data.extras?.containsKey("1") == true) {
                    var result: Boolean? = data.extras?.getBoolean("1")
                    val isPatientLevelSync = data.extras?.getString("syncType") == SyncContext.PatientLevel.name
                    @Suppress("UNCHECKED_CAST")
                    val commands = data.extras?.getSerializable("CommandEntityList") as MutableSet<CommandResponse?>?
                    var postSlotCommand: CommandResponse? = null
                    if (commands != null) {
                        // If several slot status commands failed, the last one visited is kept.
                        for (commandResponse in commands) {
                            if (commandResponse != null && !commandResponse.isSuccess && commandResponse.handlerName == "PostSlotStatusHandler") {
                                result = false
                                postSlotCommand = commandResponse
                            }
                        }
                    }
                    // With a failed slot status command, that command is dropped, and result
                    // becomes true if any other command failed, so only the other errors count as
                    // a sync error.
                    if (postSlotCommand != null && postSlotCommand.handlerName == "PostSlotStatusHandler") {
                        commands?.remove(postSlotCommand)
                        if (commands != null) {
                            for (commandResponse in commands) {
                                if (commandResponse?.handlerName != "PostSlotStatusHandler" && commandResponse?.isSuccess == false) {
                                    result = true
                                }
                            }
                        }
                        // The retries are looked up by the command's request id. A missing or
                        // non-numeric id, such as "abc", is looked up as 0.
                        val slotStatusRetries = careRecordManager?.getSlotStatusRetries(postSlotCommand.requestId?.toIntOrNull() ?: 0)
                        var isErrored = false
                        var isSynced = false
                        if (slotStatusRetries != null) {
                            for (retry in slotStatusRetries) {
                                val statusCode = retry?.statusCode
                                // With feature 17 enabled, only status "400" is handled and every
                                // other status is skipped. When retries remain and the requested
                                // status equals the server's, the slot counts as synced. Otherwise
                                // the slot is reset, with a discard notice if the request differed
                                // from the original.
                                if (UserFeatureFlags.isFeatureEnabled(17)) {
                                    if (!TextUtils.isEmpty(statusCode) && statusCode == "400") {
                                        if (retry!!.retryCount != 0) {
                                            if (retry.requestedStatus == retry.serverStatus) {
                                                isSynced = true
                                            } else {
                                                if (retry.requestedStatus == retry.originalStatus) {
                                                    resetSlot(retry.slotId)
                                                } else {
                                                    resetSlot(retry.slotId)
                                                    discardPending = true
                                                }
                                                isErrored = true
                                            }
                                        }
                                        // Under this flag, the commands are kept for a later error
                                        // dialog for each "400" retry, even one with no retries
                                        // left.
                                        storePendingSync(commands, result == true, isPatientLevelSync)
                                    }
                                    continue
                                }
                                // With the flag off, a "500" always resets the slot and marks an
                                // error. A request that differed from the original also sets the
                                // discard notice for the next create or success result.
                                if (!TextUtils.isEmpty(statusCode) && statusCode == "500") {
                                    if (retry!!.requestedStatus == retry.originalStatus) {
                                        resetSlot(retry.slotId)
                                        isErrored = true
                                    } else if (retry.requestedStatus != retry.originalStatus) {
                                        resetSlot(retry.slotId)
                                        discardPending = true
                                        isErrored = true
                                    }
                                    storePendingSync(commands, result == true, isPatientLevelSync)
                                    continue
                                }
                                if (!TextUtils.isEmpty(statusCode) && statusCode == "200") {
                                    // A "200" marks the slot as synced and keeps the commands for
                                    // later.
                                    storePendingSync(commands, result == true, isPatientLevelSync)
                                    isSynced = true
                                }
                            }
                        }
                        // Being synced takes precedence: the slot status sync runs again, and the
                        // return skips the recreate even when another retry errored.
                        if (isSynced) {
                            // Sync the slot statuses again
                            lifecycleScope.launch {
                                startSlotStatusSync()
                            }
                            return
                        }
                        if (isErrored) {
                            runOnUiThread {
                                // The recreate is posted to the UI thread and rebuilds the record
                                // from storage after slots were reset.
                                recreate()
                            }
                        }
                        return
                    }
                    // Without a failed slot status command, the error dialog is shown at once when
                    // result is known.
                    if (result != null) {
                        showSyncErrorDialog(commands, result, isPatientLevelSync)
                    }
                    return
                }
            }
            var hasSyncFinished: Boolean? = null
            if (data != null) {
                // A result with key "0" and no key "1" ends the sync by unblocking and rebuilding
                // the activity.
                hasSyncFinished = data.extras?.containsKey("0")
            }
            if (hasSyncFinished == true) {
                recreateBlocked = false
                clearClinicalFocus()
            }
        } else if (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value && resultCode == Activity.RESULT_OK) {
            // Reached only after the unfinished dialog from the logout click is confirmed.
            logout()
        } else if (requestCode == RequestCode.REQ_CODE_USER_SERVICES_DIALOG.value && resultCode == Activity.RESULT_OK) {
            // A chosen service is passed as JSON to the store's countByLabel and then saved. The
            // session's service list is reread only while a user is signed in, and is null
            // otherwise.
            val userServices = data?.getParcelableExtra<UserServices>("selectedService")
            if (userServices != null) {
                careRecordManager?.countByLabel(JsonUtils.toJson(userServices))
                careRecordManager?.saveUserService(userServices)
            }
            var serviceList: ArrayList<UserServices>? = null
            if (UserSessionCache.getUser() != null) {
                serviceList = careRecordManager?.getUserServices()
            }
            UserSessionCache.services = serviceList
            setUserServices(userServices)
        } else if (requestCode == RequestCode.REQ_ACCESS_TOKEN_EXP.value && resultCode == Activity.RESULT_OK) {
            // An expired token runs the login command by its class name, with no context.
            CommandRunner.execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
        } else if (requestCode == RequestCode.REQ_CODE_CONFIDENTIAL_PATIENT.value && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the confidential patient dialog closes the record.
            finish()
        } else if (requestCode == RequestCode.REQ_CODE_OFFLINE_WARNING.value && resultCode == Activity.RESULT_OK) {
            // Confirming the offline warning runs the same login command as an expired token.
            CommandRunner.execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the patient that onCreate put in the session cache.
        UserSessionCache.patient = null
    }

    fun showSyncError(message: String?) {
        val title = getString(R.string.sync_failed)
        // Its result comes back with REQ_CODE_IN_ERROR_MESSAGE_DIALOG, which onResult here does
        // not branch on.
        showDialogFragment(AlertDialogFragment.newInstance(title, message, null, null, getString(R.string.close), RequestCode.REQ_CODE_IN_ERROR_MESSAGE_DIALOG.value), "syncErrorMessageDialog")
    }

    /**
     * Opens the goal picker of the care plan being edited.
     */
    override fun onAddGoal() {
        // Nothing opens until the add goal menu has attached and the goals page was captured.
        val goalsFragment = discardedFragment
        if (goalsFragment != null) {
            // The picker lists the organisation's goal resources, the frequently used ones apart.
            val allGoals = careRecordManager?.getCarePlanGoalResources() as ArrayList<out Parcelable>?
            val itemPickerType = ItemPickerType.CarePlanMasterGoalDefinition
            // The lists are passed as parcelable array lists. The goals already in the plan go in
            // as "goalList".
            val frequentlyUsedGoals = careRecordManager?.getGoalResources() as ArrayList<out Parcelable>?
            val goals = goalsFragment.goals as ArrayList<out Parcelable>
            val bundle = Bundle()
            bundle.putSerializable("itemPickerType", itemPickerType)
            bundle.putParcelableArrayList("allItemTypes", allGoals)
            bundle.putParcelableArrayList("frequentlyUsedItemTypes", frequentlyUsedGoals)
            bundle.putParcelableArrayList("goalList", goals)
            val pickerDialog = GoalPreviewDialogFragment<IDisplayText>()
            pickerDialog.setArguments(bundle)
            // The goals page receives the picked item, and the picker is shown in that page's
            // child fragment manager, so it is tied to the page's lifecycle.
            pickerDialog.listener = goalsFragment as Consumer<IDisplayText>
            pickerDialog.show(goalsFragment.getChildFragmentManager(), "edit_action")
        }
    }

    override fun onEditGoal() {
        val goalsFragment = discardedFragment
        if (goalsFragment != null) {
            // The name, description and selected goal are cleared before the edit opens, so it
            // starts as a new goal.
            goalsFragment.editCarePlanViewModel.setGoalName(null)
            goalsFragment.editCarePlanViewModel.setGoalDescription(null)
            goalsFragment.editCarePlanViewModel.setSelectedGoal(null)
            goalsFragment.openGoalEdit(true)
        }
    }

    override fun onDismissMenu() {
        // Closing the menu brings back the goals page's add button.
        discardedFragment?.showFab()
    }

    fun findFragment(): Fragment? {
        // Returns whatever fragment sits in the container; the currentFragment property reads the
        // same lookup.
        return getFragment(R.id.fragment_container)
    }

    private fun resetSlot(slotId: Int) {
        // Calls the store's countTasks with the slot id; the returned value is not used.
        careRecordManager?.countTasks(slotId)
    }

    private fun showOverrideDialog() {
        AlertDialogFragment.newInstance(resources.getString(FrameworkR.string.title_discard_changes), resources.getString(FrameworkR.string.message_slot_status_override), null, null, getString(FrameworkR.string.ok), RequestCode.REQ_CODE_SLOT_STATUS_OVERRIDE_DIALOG.value)
                .show(supportFragmentManager, "DiscardPopup")
        // The flag is cleared as soon as the dialog is shown, so the discard notice appears once.
        // Cancelling it leads onResult to show any kept sync error.
        discardPending = false
    }

    private fun showSyncErrorDialog(commands: Set<CommandResponse?>?, hasError: Boolean, isPatientLevelSync: Boolean) {
        // The dialog needs a non-empty command set, an error and isInForeground. The pending flags
        // are cleared even when nothing is shown, though pendingCommands stays set.
        if (commands != null && !commands.isEmpty() && hasError && isInForeground) {
            SyncErrorDialogFragment.newInstance(commands.filterNotNull().toSet(), RequestCode.REQ_CODE_SYNC_ERROR_PROGRESS_DIALOG.value, isPatientLevelSync).show(supportFragmentManager, "SyncErrorDialog")
        }
        hasPendingSyncError = false
        hasPendingSyncErrorExtra = false
    }

    fun removedLinkedProblem(view: View?) {
        // The tapped view's grandparent is taken as the linked problem row and removed from the
        // referral form's container.
        val addReferralFragment = supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment?
        if (view != null && addReferralFragment != null) {
            val linkedProblemLayout = view.getParent().parent as LinearLayout
            addReferralFragment.offlineLinkedProblemContainer.removeView(linkedProblemLayout)
        }
    }

    fun careRecordPager(): CareRecordPagerFragment? {
        // A non-safe cast, so a fragment of another type under this tag would throw;
        // carePagerFragment uses a safe cast and gives null instead.
        return supportFragmentManager.findFragmentByTag("care_record_pager") as CareRecordPagerFragment?
    }

    private fun openCareRecordPager() {
        val details = patientDetails
        // Without details, showFragment receives a null fragment.
        val fragment = if (details == null) null else CareRecordPagerFragment.newInstance(details.patientId, details.isInactivePatientAccessConsentRequired(), details.isSharedRecord)
        showFragment(R.id.fragment_container, fragment, "care_record_pager", false)
    }

    private fun saveUserTimeStamp() {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // The user's last sync time is stored as the current time in yyyy-MM-dd HH:mm:ss.
            user.lastSync = DateTimeUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss")
            careRecordManager?.saveUser(user)
        }
    }

    /**
     * Starts the patient level sync; the progress dialog is only shown outside a booking request.
     */
    private fun startPatientSync() {
        // The orientation stays locked until a sync dialog result or the end of a booking load
        // releases it.
        lockOrientation()
        if (!bookAppointmentTriggered) {
            val dashboardList = AppUtils.getBasicSyncHandlers()
            val currentSlot = slot
            if (currentSlot != null) {
                val store = careRecordManager
                if (store != null) {
                    // The basic handlers are extended with the store's values for this slot and
                    // appointment; null entries are dropped.
                    dashboardList.addAll(store.getStringValues(currentSlot.slotId, currentSlot.appointmentId).orEmpty().filterNotNull())
                }
            }
            showSyncProgress(SyncContext.PatientLevel, dashboardList)
        }
        val args = Bundle()
        // A booking uses the down-sync loader; any other sync uses the loader that reports to this
        // activity.
        if (bookAppointmentTriggered) {
            args.putSerializable("loaderEnum", LoaderIdEnum.PATIENT_LEVEL_DOWN_SYNC_ID)
        } else {
            args.putSerializable("loaderEnum", LoaderIdEnum.PATIENT_LEVEL_SYNC_WITH_LISTENER_ID)
        }
        val syncLoaderCallbacks = SyncLoaderCallbacks(this, slot, args, this)
        syncLoaderCallbacks.initLoader()
    }

    internal fun startSlotStatusSync() {
        // Runs only the slot status post and appointment handlers, with no slot, after onResult
        // found a retry already synced.
        lockOrientation()
        val dashboardList = ArrayList<String>()
        dashboardList.add("PostSlotStatusHandler")
        dashboardList.add("AppointmentSyncHandler")
        showSyncProgress(SyncContext.SlotStatusSync, dashboardList)
        val args = Bundle()
        args.putSerializable("loaderEnum", LoaderIdEnum.SLOT_STATUS_SYNC)
        // This activity is passed as the callbacks' listener, so the result reaches
        // onLoadFinished.
        val syncLoaderCallbacks = SyncLoaderCallbacks(this, null, args, this)
        syncLoaderCallbacks.initLoader()
    }

    /**
     * Posts a book assessment outcome through the command centre and then syncs the patient again.
     */
    inner class BookAssessmentOutcomeTask : AsyncTask<BookAssessmentOutcomePostBody, Void, Boolean>() {

        /**
         * Only the first body is posted, and the command's value is cast to Boolean.
         */
        override fun doInBackground(vararg bookAssessmentOutcomePostBodies: BookAssessmentOutcomePostBody): Boolean? {
            val commandContext = CommandContext<BookAssessmentOutcomePostBody>()
            commandContext.input = bookAssessmentOutcomePostBodies[0]
            return CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.BookAssessmentOutcomeCommand", commandContext).value as Boolean?
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // The patient is synced again after the post, whether it succeeded or not, and pending
            // deletions are not checked.
            syncPatientData(false)
        }
    }

    // ---- The activity's members under the names its fragments call ----

    /** Its callers pass true while their form shows, to hide the add button, and false when it goes. */
    fun setFabVisible(visible: Boolean) = setFabHidden(visible)

    /**
     * Same as setCareRecordHeaderVisible: true shows the expanded header.
     */
    fun setHeaderExpanded(expanded: Boolean) = setCareRecordHeaderVisible(expanded)

    /** Shows or hides the drawer's warning strip above the screen. */
    fun setWarningVisible(visible: Boolean) {
        // The strip belongs to the drawer layout; when the view is missing, nothing changes.
        findViewById<View>(FrameworkR.id.lay_warning)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows or hides the drawer layout's toolbar view; when it is missing, nothing changes.
     */
    fun setToolbarVisible(visible: Boolean) {
        findViewById<View>(FrameworkR.id.toolbar)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Whether a booking may be sent; the booking screen clears and sets it around a request. */
    var isEnabled: Boolean = true

    /** The count of pending entries shown on the sync badge. */
    var slotCount: Int
        get() = badgeCount
        set(value) {
            // Writes go through the base activity's setBadgeCount, so the badge updates together
            // with the value.
            setBadgeCount(value)
        }

    /**
     * Looks up the current fragment again on each read.
     */
    val currentFragment: Fragment?
        get() = findFragment()

    val carePagerFragment: CareRecordPagerFragment?
        get() = supportFragmentManager.findFragmentByTag("care_record_pager") as? CareRecordPagerFragment

    /** The signed-in user's name, as consultations name their author. */
    val currentUser: String?
        get() = UserSessionCache.getUser()?.displayName

    /**
     * Reads the up flag from the action bar's display options. For example, options of
     * DISPLAY_HOME_AS_UP or DISPLAY_SHOW_TITLE give true, and a missing action bar gives false.
     */
    var isHomeEnabled: Boolean
        get() = (supportActionBar?.displayOptions ?: 0) and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0
        set(value) {
            supportActionBar?.setDisplayHomeAsUpEnabled(value)
        }

    /**
     * The three setters below all toggle the same up arrow.
     */
    fun setDisplayHomeAsUp(enabled: Boolean) {
        isHomeEnabled = enabled
    }

    fun setUpNavigationEnabled(enabled: Boolean) {
        isHomeEnabled = enabled
    }

    fun setNavigationVisible(visible: Boolean) {
        isHomeEnabled = visible
    }

    /**
     * These four setters all pass the icon type to the base setNavIcon.
     */
    fun setActionBarIcon(type: ActionBarIconType?) = setNavIcon(type)

    fun setActionBarIconType(type: ActionBarIconType?) = setNavIcon(type)

    fun setNavigationIcon(type: ActionBarIconType?) = setNavIcon(type)

    fun setBackIcon(type: ActionBarIconType?) = setNavIcon(type)

    /**
     * addFragment and loadFragment both call showFragment unchanged.
     */
    fun addFragment(id: Int, fragment: Fragment?, tag: String?, addToBackStack: Boolean) = showFragment(id, fragment, tag, addToBackStack)

    fun loadFragment(id: Int, fragment: Fragment?, tag: String?, addToBackStack: Boolean) = showFragment(id, fragment, tag, addToBackStack)

    /**
     * Passes the dialog to the base showDialogFragment under the given tag.
     */
    fun showDialog(fragment: androidx.fragment.app.DialogFragment?, tag: String?) = showDialogFragment(fragment, tag)

    /** The booking screen's wait while it searches or reserves: a progress dialog that hideProgress closes. */
    fun showMessage(title: String?, message: String?) = showProgress(title, message)

    fun showProgressDialog(title: String?, message: String?) = showProgress(title, message)

    /**
     * Closes the dialog opened by showProgressDialog, showMessage or prepareDownload.
     */
    fun hideProgressDialog() = hideProgress()

    /** Before a document download: its progress dialog, and the screen held in its orientation until the download ends. */
    fun prepareDownload() {
        // Locking uses the current orientation; the lock is released elsewhere when the download
        // ends.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        showProgress(getString(R.string.downloading_document_title), getString(R.string.downloading_document_message))
    }

    /**
     * Delegates to the base isActionButton.
     */
    fun isMenuItemVisible(item: MenuItem?): Boolean = isActionButton(item)

    /**
     * Tints the item through the base tintMenuItem with the given id and selection state.
     */
    fun configureMenuItem(item: MenuItem, id: Int, selected: Boolean) = tintMenuItem(item, id, selected)

    /** An offline login opens the record as stored and can reach no server: the offline notice is shown. */
    private fun openPatientOffline() = showOfflineWarning()

    /**
     * All three public aliases show the same offline notice.
     */
    fun openOfflinePage() = showOfflineWarning()

    fun showOfflineAlert() = showOfflineWarning()

    fun showOfflineModeMessage() = showOfflineWarning()

    /** After a session refresh the patient's sync runs at once. */
    private fun syncAfterSession() = startPatientSync()

    /**
     * Both aliases start the patient sync directly, without checking deletions or the network.
     */
    fun restartSession() = syncAfterSession()

    fun onSessionRefreshed() = syncAfterSession()

    /** Pending deletions stop a sync started from the sync button until they are confirmed or undone. */
    private fun showPendingChangesWarning() {
        // The warning uses REQ_CODE_UNFINISHED_DIALOG and is tagged "Pending_Delete_Warning".
        showDialogFragment(
            AlertDialogFragment.Factory.newInstance(
                getString(R.string.pending_delete_warning_title),
                getString(R.string.pending_delete_warning_message),
                null,
                null,
                getString(FrameworkR.string.action_ok),
                RequestCode.REQ_CODE_UNFINISHED_DIALOG.value
            ), "Pending_Delete_Warning"
        )
    }

    /**
     * These statics outlive any one instance, so a recreated activity reads the pending sync state
     * its predecessor left behind.
     */
    companion object {
        private var hasPendingSyncError = false
        private var hasPendingSyncErrorExtra = false
        private var discardPending = false
        private var pendingCommands: MutableSet<CommandResponse?>? = null
        /**
         * A public flag shared by all instances.
         */
        @JvmField var isOpen = false
        /** Set by the consent and warnings dialogs when the record must reload shared data. */
        @JvmField var isInForeground = false

        /**
         * The body carries the episode id when a wrapper is given, and the outcome's target state
         * id.
         */
        @JvmStatic
        fun buildOutcomePostBody(outcome: ListActions, episodeWrapper: CareEpisodeWrapper?): BookAssessmentOutcomePostBody {
            val body = BookAssessmentOutcomePostBody()
            val outcomeModel = BookAssessmentOutcomePostBody.BookAssessmentOutcome()
            if (episodeWrapper != null) {
                outcomeModel.careEpisodeGuid = episodeWrapper.careEpisode?.id
            }
            outcomeModel.targetStateGuid = outcome.targetStateId
            body.bookAssessmentOutcome = outcomeModel
            val user = UserSessionCache.getUser()
            // Only with data provenance enabled does the body get a stamp of the user's job
            // category and service; both may be null.
            if (user?.orgConfig?.dataProvenanceEnabled == true) {
                val stamp = UserDataStamp()
                val jobCategory = UserSessionCache.getUser()?.session?.jobCategory
                val services = UserSessionCache.getUser()?.services
                stamp.jobCategoryId = jobCategory?.id
                stamp.jobCategoryName = jobCategory?.name
                stamp.serviceId = services?.id
                stamp.serviceName = services?.name
                body.userDataStamp = stamp
            }
            return body
        }

        /**
         * Returns the first wrapper whose episode id is non-null and equals the given id; a null
         * id is compared as an empty string. Without a match, or with no list, the result is null.
         */
        @JvmStatic
        fun findEpisodeByGuid(episodeGuid: String?, episodes: List<CareEpisodeWrapper?>?): CareEpisodeWrapper? {
            if (episodes != null) {
                for (episodeWrapper in episodes) {
                    if (episodeWrapper?.careEpisode != null && episodeWrapper.careEpisode?.id != null && episodeWrapper.careEpisode?.id == (episodeGuid ?: "")) {
                        return episodeWrapper
                    }
                }
            }
            return null
        }

        /**
         * Keeps the commands and error information of a sync until its error dialog can be shown.
         *
         * @param commands The set of synchronization commands to store.
         * @param hasError Whether the sync encountered an error.
         * @param isPatientLevelSync Whether the sync is patient specific.
         */
        private fun storePendingSync(commands: Set<CommandResponse?>?, hasError: Boolean, isPatientLevelSync: Boolean) {
            // A null or empty set is ignored, and the state kept earlier stays.
            if (commands == null || commands.isEmpty()) return

            // The new set is stored first and then filled with the commands, so later removals
            // from the caller's set do not change it.
            val stored = HashSet<CommandResponse?>()
            pendingCommands = stored
            hasPendingSyncError = hasError
            hasPendingSyncErrorExtra = isPatientLevelSync
            stored.addAll(commands)
        }
    }
}
