/*
 * Runs the appointments home screen: it decides on launch whether to show the appointment list at
 * once or run an app-level sync first, drives sync loaders and their progress dialogs, and routes
 * dialog and activity results to the next step. The steps chain through request codes: a dialog
 * started with one code comes back through onResult, which calls the next step, for example
 * unfinished drafts, then unsynced users, then the first sync or list. Sync outcomes that must
 * outlive a recreate(), such as pending error commands and the discard-popup flag, are kept in
 * companion-object fields and replayed from onCreate. Care record and login screens are opened by
 * running command class names through CommandRunner rather than by direct intents.
 */
package com.beltalia.emismobile.appointments.controllers

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.loader.content.Loader
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.data.AppointmentDataSource
import com.beltalia.emismobile.appointments.fragments.AppointmentBaseMapFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentListFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentMapFragment
import com.beltalia.emismobile.appointments.fragments.CoachMarkDialogFragment
import com.beltalia.emismobile.appointments.fragments.PatientRouteFragment
import com.beltalia.emismobile.appointments.viewmodel.AppointmentDetailsViewModel
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.DemographicDetailsParams
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.OnLoaderProcessor
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ResultListener
import com.beltalia.emismobile.entities.SharedDataConsentListener
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.entities.SyncEventResponse
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.enums.LoaderIdEnum
import com.beltalia.emismobile.entities.enums.OfflinePageEnum
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.SyncErrorDialogFragment
import com.beltalia.emismobile.framework.sync.SyncProgressDialogFragment
import com.beltalia.emismobile.framework.appinfo.ConsentListener
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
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
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Hosts the appointment fragments in rl_appointment_container and serves as the loader, result and
 * consent callback target for the dialogs and sync loaders it starts.
 */
class AppointmentsActivity : BaseDrawerActivity(), PopupMenu.OnMenuItemClickListener, OnLoaderProcessor,
    ResultListener, SharedDataConsentListener, ConsentListener {

    /**
     * Created on first use and shared by every data call in this activity, including the migration
     * and the retry-queue handling in onResult.
     */
    val dataAccess: AppointmentDataSource by lazy { AppointmentDataProvider.createDataSource() }
    /**
     * Created in onCreate; callers test isNetworkAvailable with "!= true" or "== true", so a null
     * monitor counts as no network.
     */
    private var connectivityMonitor: ConnectivityChecker? = null
    /**
     * Built once in onCreate; onBackPressed exits when a second back press arrives while this
     * toast is still on screen.
     */
    private var exitToast: Toast? = null
    /**
     * The sync progress dialog last opened by showSyncDialog; onLoadFinished dismisses it.
     */
    private var syncDialog: SyncProgressDialogFragment? = null
    private var freshLaunch: Boolean = false
    /**
     * Filled only by refreshAppointmentsPager from the fragment tagged "Appointments_Pager".
     */
    private var appointmentsPager: AppointmentListFragment? = null
    /**
     * Start of the current sync in epoch milliseconds; onLoadFinished turns it into a duration and
     * then resets both times to null.
     */
    private var syncStartTime: Long? = null
    private var syncEndTime: Long? = null
    /**
     * Request code given to the plain information dialogs (map and appointment messages); onResult
     * has no branch for it.
     */
    private val popupRequestCode = 5
    /**
     * Tracks one dialog; dismissActiveDialog clears it only when the dismissed dialog is this same
     * instance.
     */
    private var activeDialog: androidx.fragment.app.DialogFragment? = null
    /** True between onResume and onPause; dialogs are shown only then. */
    private var isActivityVisible = false

    /** The signed-in clinician's name, shown in the drawer header and passed to the care record. */
    var userDisplayName: String? = null
    /**
     * Returns the display name, so care-record launches take their title from it.
     */
    private val launchOrigin: String?
        get() = userDisplayName

    /**
     * Order matters: pending discard or sync-error state from an earlier instance is replayed
     * first, the session user is updated before the drawer header and migration read it, and the
     * first-launch checks run only when there is no saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointments)
        // Uses the companion-object flags, so after recreate() in onResult the new instance shows
        // the discard popup or the stored sync errors.
        showDiscardPopupIfNeeded()

        // Copies the care plan configuration into the session cache when both feature flags allow
        // it.
        saveUserPreferencesIfNeeded()

        // With multi-service enabled and exactly one service, that service is saved and applied
        // without asking; zero or several services leave the choice to the user-services dialog.
        if (UserFeatureFlags.isMultiServiceEnabled()) {
            val services = UserSessionCache.services
            if (services?.size == 1) {
                dataAccess.saveSelectedService(JsonUtils.toJson(UserSessionCache.services?.get(0)))
                setUserServices(UserSessionCache.services?.get(0))
            }
        }

        // Gives the cached user the service currently stored by the data source.
        if (UserSessionCache.getUser() != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                user.services = dataAccess.currentUserService
            }
        }

        // Short duration; the second back press must land while this toast is showing.
        exitToast = Toast.makeText(this, this.getString(R.string.press_back_again_to_exit),
            Toast.LENGTH_SHORT )

        connectivityMonitor = ConnectivityChecker (this)
        AppUtils.setActionBarTitle(supportActionBar, resources.getString(R.string.title_appointment_Activity))
        updateDrawerHeader()
        migrateDocumentAnnotations()

        // A restored instance (rotation, process restore) skips the draft and sync checks, so they
        // run once per fresh start.
        if (savedInstanceState == null) {
            freshLaunch = true
            // Drafted records lead to the unfinished dialog; its OK result comes back to onResult
            // with REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN and then calls handleUnfinishedItems.
            if (hasPendingSlots() == true) {
                showUnfinishedDialog(RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN.value)
            } else {
                handleUnfinishedItems()
            }
        }

        // Reads templateHeaderFlag from the "templateHeaderSyncPreference" file, defaulting to
        // false when it is missing.
        val sharedPref = this.getSharedPreferences(
            "templateHeaderSyncPreference",
            Context.MODE_PRIVATE
        )
        val isHeaderSyned = sharedPref.getBoolean("templateHeaderFlag", false)
        if(!isHeaderSyned) {
            val metaDataEditor = sharedPref.edit()
            metaDataEditor.putBoolean("templateHeaderFlag", false)
            metaDataEditor.apply()
        }
    }

    /**
     * One-time migration of the stored annotation documents of the current user's CDB.
     *
     * Uses SharedPreferences "migrationSharePref" to record the migration per CDB.
     */
    private fun migrateDocumentAnnotations() {
        // With no signed-in user the migration is skipped and nothing is recorded.
        val user = UserSessionCache.getUser() ?: return
        val cdb = user.cdb
        // The preference file is taken from the application context; if the instance or context is
        // null, sp is null and both the read and the final write are skipped through the safe
        // calls.
        val sp = EMISMobileApplication.getInstance()?.appContext?.getSharedPreferences(
            "migrationSharePref", Context.MODE_PRIVATE)
        val json = sp?.getString("migrationAnnotation", "")
        // The stored value is a JSON map of CDB number to Boolean; an absent or empty string
        // counts as not migrated. For example {"7": true} with cdb 7 returns early, while cdb 8
        // proceeds.
        val isMigrated = if (!json.isNullOrEmpty()) {
            val type = object : TypeToken<HashMap<Int, Boolean>>() {}.type
            val map = JsonUtils.fromJson(json, type) as HashMap<Int, Boolean?>
            map[cdb] ?: false
        } else false

        if (isMigrated) {
            return  // Already migrated for this CDB.
        }

        // Each annotation's id names an encrypted document that is read and written back.
        val annotations = dataAccess.getAnnotations()

        if (!annotations.isNullOrEmpty()) {
            for (detail in annotations) {
                // Entries that are null or have a null id are skipped.
                val resourceId = detail?.id ?: continue

                val xml = EncryptedDocumentStore.readDocument(cdb, resourceId, true)

                // An empty document is left untouched.
                if (xml.isNotEmpty()) {
                    val saved = EncryptedDocumentStore.writeDocument(cdb, resourceId, xml, true)
                    // When the write fails the old file is kept and the loop moves on, so no
                    // document is deleted without a saved copy.
                    if (!saved) {
                        continue
                    }

                    val oldFile = EncryptedDocumentStore.getDocumentFile(cdb, resourceId, true)
                    if (oldFile.exists()) {
                        oldFile.delete()
                    }
                }
            }

            // After the loop, failed writes included, the CDB is marked as migrated, so the
            // migration is not attempted again for it.
            val migrationMap = HashMap<Int?, Boolean?>()
            migrationMap[cdb] = true
            val migrationEditor = sp?.edit()
            migrationEditor?.putString("migrationAnnotation", JsonUtils.toJson(migrationMap))
            migrationEditor?.commit()
        } else {
            // With no annotations there is nothing to copy, but the CDB is still marked done so
            // the lookup is skipped next time.
            val migrationMap = HashMap<Int?, Boolean?>()
            migrationMap[cdb] = true
            val migrationEditor = sp?.edit()
            migrationEditor?.putString("migrationAnnotation", JsonUtils.toJson(migrationMap))
            migrationEditor?.commit()
        }
    }

    /**
     * The discard popup takes priority; stored sync errors are shown only when no discard popup is
     * pending.
     */
    private fun showDiscardPopupIfNeeded() {
        if (discardPopupPending) {
            showDiscardPopup()
        } else if (syncErrorPending) {
            showSyncErrorsOnUi(
                pendingCommands, syncErrorPending,
                syncErrorIsPatientLevel
            )
        }
    }

    /**
     * Called on a fresh start with no drafts, and again after the unfinished dialog is confirmed.
     */
    private fun handleUnfinishedItems() {
        val pendingUserNames = dataAccess.pendingUserNames
        // A null or empty list means no other user has unsynced work, so the first sync or list
        // load follows. Otherwise the warning dialog's OK result (REQ_CODE_UNSYNCED_DIALOG) leads
        // to startInitialSyncOrLoad.
        if (pendingUserNames == null || pendingUserNames.isEmpty()) {
            startInitialSyncOrLoad()
        } else {
            showUnsyncedWarning(pendingUserNames.filterNotNull().toMutableList())
        }
    }

    /**
     * Marks the activity visible before any dialog can be requested, and refreshes the header in
     * case the display name changed while paused.
     */
    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        updateDrawerHeader()
        // Sets the container that the base class's fragment helpers use.
        containerId = R.id.rl_appointment_container
    }

    private fun startInitialSyncOrLoad() {
        // The list is loaded directly only when not in demo mode (no defaultTitle) and this user has completed a
        // first sync. Any other case runs a full app-level sync.
        if (ResourceConstants.defaultTitle == null && isInitialSyncDone()) {
            addAppointmentsPager()
        } else {
            startAppLevelSync()
        }
    }

    /**
     * Reads the per-user flag that onLoadFinished sets after a successful sync.
     */
    private fun isInitialSyncDone(): Boolean {
        val preferences = this.getSharedPreferences(
            "FirstTimeSync",
            Context.MODE_PRIVATE
        )
        // The key is the user id as a string; with no user it is the string "null", and a missing
        // key reads as false.
        return preferences.getBoolean(
            UserSessionCache.getUser()?.userId.toString(),
            false
        )
    }

    /**
     * Nullable result; callers compare with "== true", so null counts as no drafts.
     */
    private fun hasPendingSlots(): Boolean? {
        return dataAccess.hasDraftedRecords()
    }

    /**
     * Each access goes through ViewModelProvider, which returns the same stored instance for this
     * activity, so the patient map set here is shared with the fragments that use the same
     * provider.
     */
    val appointmentViewModel: AppointmentDetailsViewModel
        get() = ViewModelProvider(this, SavedStateViewModelFactory(application, this))
            .get(AppointmentDetailsViewModel::class.java)

    /**
     * Does nothing for a null slot. Otherwise it packs the slot, title, launch screen and
     * offline-switch flag into ActivityExtras and runs the care record start command by class
     * name.
     */
    fun startCareRecord(slot: Slot?, launchScreen: String?, isSwitchOffline: Boolean?) {
        if (slot != null) {
            val activityExtrasCommandContext = CommandContext<ActivityExtras>()
            val activityExtras = ActivityExtras()
            activityExtras.slot = slot
            activityExtras.title = launchOrigin
            activityExtras.subtitle = launchScreen
            // Carries the isSwitchOffline value; callers here pass null.
            activityExtras.enabled = isSwitchOffline
            activityExtras.tag = ""
            activityExtrasCommandContext.input = activityExtras
            CommandRunner.execute(
                "com.beltalia.emismobile.carerecord.common.commandlist.StartCareRecordActivityCommand",
                activityExtrasCommandContext
            )
        }
    }

    /**
     * Replaces the container's content with a new list fragment tagged "Appointments_Pager", the
     * tag that hasIncompleteSlots and refreshAppointmentsPager look up, and hides any progress
     * indicator.
     */
    private fun addAppointmentsPager() {
        showFragment(
            R.id.rl_appointment_container,
            AppointmentListFragment(), "Appointments_Pager", false
        )
        hideProgress()
    }

    /**
     * opening patient search page
     */
    fun startPatientSearch(strSeeAllPatient: String?, isEpaper: Boolean?, slot: Slot?) {
        // The result returns to onActivityResult under the patient search request code, where the
        // returned "Slot" extra opens the care record.
        val intent = Intent(this, PatientSearchActivity::class.java)
        intent.putExtra("launcherScreen", strSeeAllPatient)
        intent.putExtra("isEPaperSlot", isEpaper as Serializable?)
        intent.putExtra("slot", slot as Parcelable?)
        // Sets the base class's shared timerRunning flag before leaving this screen.
        BaseDrawerActivity.timerRunning = true
        startActivityForResult(intent, ResourceConstants.getPatientSearchRequestCode())
    }

    /**
     * Handles two cases: a patient picked in search opens the care record, and results under the
     * location request code are passed to the map fragment on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // Both the request code and a non-null extras bundle are required; a result with no
            // slot is ignored.
            if (requestCode == ResourceConstants.getPatientSearchRequestCode() && data != null && data.extras != null) {
                val selectedSlot = data.getParcelableExtra<Slot>("Slot")
                val launchScreen = data.extras?.getString("launcherScreen")
                if (selectedSlot != null) {
                    startCareRecord(selectedSlot, launchScreen, null)
                }
            }
        }
        // Location results are handled by whichever map fragment is shown
        if (requestCode == ResourceConstants.spanCount) {
            // "Map_Container" is checked first, so when both tags exist only that fragment
            // receives the result.
            if (supportFragmentManager.findFragmentByTag("Map_Container") != null) {
                val mapFragment = supportFragmentManager.findFragmentByTag("Map_Container") as AppointmentMapFragment?
                mapFragment?.onActivityResult(requestCode, resultCode, data)
            } else if (supportFragmentManager.findFragmentByTag("Route_Map_Container") != null) {
                val routeMapFragment =
                    supportFragmentManager.findFragmentByTag("Route_Map_Container") as AppointmentMapFragment?
                routeMapFragment?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Shown only while visible, since showing a dialog fragment after onPause can fail on saved
     * state.
     */
    private fun showCannotAddDialog() {
        if (isActivityVisible) {
            val title = resources.getString(R.string.unable_to_add)
            val message = resources.getString(R.string.finish_current_slot)
            val positiveBtnMsg = resources
                .getString(R.string.btn_ok)
            AlertDialogFragment
                .newInstance(
                    title,
                    message, null,
                    null, positiveBtnMsg, RequestCode.REQ_CODE_IN_COMPLETE_DIALOG.value
                )
                .show(supportFragmentManager, "CannotAddDialog")
        }
    }

    /**
     * Starts a full sync: it resets shared progress, clears cached patient details so the map is
     * rebuilt from fresh data, shows the progress dialog with the framework's start handlers plus
     * this data source's references, and starts the loader whose result arrives in onLoadFinished.
     */
    private fun startAppLevelSync() {
        ResourceConstants.syncProgress = 0
        showProgress(null, null)
        appointmentViewModel.patientsBySlotId = null // Clear any cached patient details
        // Null references are dropped before being added.
        val handlers = AppUtils.getStartSyncHandlers()
        handlers.addAll(dataAccess.allReferences.filterNotNull())
        showSyncDialog(SyncContext.ApplicationLevel, handlers)
        val loaderArguments = Bundle()
        loaderArguments.putSerializable(
            "loaderEnum",
            LoaderIdEnum.APP_LEVEL_SYNC_ID
        )
        // Recorded just before the loader starts, so the logged time covers the loader's work and
        // not dialog setup.
        syncStartTime = System.currentTimeMillis()

        SyncLoaderCallbacks(this, null, loaderArguments, this).initLoader()
    }

    /**
     * Triggered by the sync menu item and the "SyncAgain" result; offline logins get a warning
     * dialog and no sync.
     */
    private fun syncAppointments() {
        val loginMode = UserSessionCache.getUser()?.loginMode
        if (loginMode == LoginMode.OFFLINE.name) {
            showOfflineWarning()
            return
        }
        // The session check suspends, so the rest runs in lifecycleScope and stops if the activity
        // is destroyed.
        lifecycleScope.launch {
            if (SessionRefreshHelper.checkAndRefreshSession(this@AppointmentsActivity)) {
                showAccessTokenExpired()
            } else if (ResourceConstants.defaultTitle == null) {
                // Outside demo mode (defaultTitle null) a network is required; in demo mode the
                // sync starts without a network check.
                if (connectivityMonitor?.isNetworkAvailable != true) {
                    NetworkErrorHelper.showNetworkError(this@AppointmentsActivity, RequestCode.NO_NETWORK_SYNC)
                } else {
                    startAppLevelSync()
                }
            } else {
                startAppLevelSync()
            }
        }
    }

    /**
     * The dialog's own completion result returns under REQ_CODE_SYNC_SUCCESS_DIALOG to onResult.
     */
    private fun showSyncDialog(syncContext: SyncContext, handlers: List<String>) {
        syncDialog = SyncProgressDialogFragment.newInstance(
            handlers, syncContext,
            RequestCode.REQ_CODE_SYNC_SUCCESS_DIALOG.value
        )
        // Recorded so dismissActiveDialog can clear the reference when this dialog is closed.
        setActiveDialog(syncDialog)
        syncDialog?.show(supportFragmentManager, "sync Dialog")
    }

    override fun onLoaderReset() {
        // No-op: a new sync loader starts with nothing of this screen to clear.
    }

    /**
     * Called for every loader started here (app-level, failed-patient retry and slot-status
     * syncs). It logs the duration, closes the progress dialog, and on a completed sync refreshes
     * preferences and the user's last-sync time.
     */
    override fun onLoadFinished(loader: Loader<SyncEventResponse>, syncEventResponse: SyncEventResponse?) {
        syncEndTime = System.currentTimeMillis()
        // Only the app-level sync sets syncStartTime, so the other syncs log no duration unless an
        // earlier start time was left unset.
        if (syncStartTime != null && syncEndTime != null) {
            val syncTime = syncEndTime!! - syncStartTime!!
            // Whole seconds, truncated: 12,900 ms becomes 12, logged as the string "12".
            val timeSync = TimeUnit.MILLISECONDS.toSeconds(syncTime)
            val time = timeSync.toString()
            // The CDB value is sent when known; otherwise the log uses "unknown cdb".
            if (UserSessionCache.getUser()?.cdb != null) {
                AnalyticsHelper.datadogLogger?.let {
                    it.i("Overall sync", null, mapOf(
                        "EMobile-SyncTime" to time,
                        "EMobile-CDB" to UserSessionCache.getUser()?.cdb!!,
                        "EMobile-MonitorCategory" to "SyncTime",
                        "EMobile-UserDeviceIdentifier" to AnalyticsHelper.deviceIdentifier))
                }
            } else {
                AnalyticsHelper.datadogLogger?.let {
                    it.i("Overall sync", null, mapOf(
                        "EMobile-SyncTime" to time,
                        "EMobile-CDB" to "unknown cdb",
                        "EMobile-MonitorCategory" to "SyncTime",
                        "EMobile-UserDeviceIdentifier" to AnalyticsHelper.deviceIdentifier))
                }
            }

            // Reset so a later loader without a new start time does not log a duration from stale
            // values.
            syncEndTime = null
            syncStartTime = null
        }

        // Safe when already dismissed or not added: the isAdded check skips the dismiss.
        dismissActiveDialog(syncDialog)

        // A null or incomplete response skips the user update and the list; only the progress
        // indicator is hidden below.
        if (syncEventResponse != null && syncEventResponse.isCompleted ) {
            saveUserPreferencesIfNeeded()

            // lastSync is stamped for any completed sync, failed or successful.
            val user = UserSessionCache.getUser()
            if (user != null) {
                user.lastSync = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss")
                dataAccess.saveUser(user)
            }

            // A completed but failed sync logs an error and leaves the list unshown; the sync
            // dialog's result path in onResult handles what follows.
            if(!syncEventResponse.isSuccess) {
                AnalyticsHelper.logDatadogError(
                    "Application",
                    "AppLevelSync",
                    " Application Sync Failed",
                    "SyncFailure")
            } else {
                // A successful sync shows the list and sets the per-user FirstTimeSync flag, so
                // later launches outside demo mode skip the initial sync.
                addAppointmentsPager()

                // Marks this user as having done a first sync, so startInitialSyncOrLoad can load
                // the list directly on later launches.
                val editor = this.getSharedPreferences(
                    "FirstTimeSync",
                    Context.MODE_PRIVATE
                ).edit()
                editor.putBoolean(
                    UserSessionCache.getUser()?.userId.toString(),
                    true
                )
                editor.apply()
            }
        }

        // Runs in every case, so the progress shown in startAppLevelSync or startSlotStatusSync is
        // hidden.
        hideProgress()
    }

    /**
     * Both flags must be on; otherwise the cached care plan configuration is left as it was.
     */
    private fun saveUserPreferencesIfNeeded() {
        if (UserFeatureFlags.isCarePlanSyncAllowed() && UserFeatureFlags.isFeature20Enabled()) {
            val carePlanConfiguration = dataAccess.carePlanConfiguration
            UserSessionCache.carePlanConfig = carePlanConfiguration
        }
    }

    /**
     * Dispatches dialog results by request code and result code; each branch starts the next step
     * of the flow that opened the dialog. Unknown codes are ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelling the discard popup leads on to any stored sync errors, so both messages are
        // seen one after the other.
        if (requestCode == RequestCode.REQ_CODE_SLOT_STATUS_OVERRIDE_DIALOG.value && resultCode == RESULT_CANCELED) {
            if (syncErrorPending) {
                showSyncErrorsOnUi(
                    pendingCommands, syncErrorPending,
                    syncErrorIsPatientLevel
                )
            }
        } else if (requestCode == RequestCode.REQ_CODE_SYNC_ERROR_PROGRESS_DIALOG.value &&
            resultCode == RESULT_OK
        ) {
            // The sync error dialog returns the user's choice in the "SyncEvent" extra, compared
            // without regard to case. "SyncAgain" reruns the full sync, "Try Again" retries failed
            // patient downloads, "SyncErrorClose" shows the list, and anything else checks for
            // incomplete slots.
            if (data != null && data.extras != null) {
                val syncEvent = data.extras?.getString("SyncEvent")
                if (syncEvent.equals(
                        "SyncAgain",
                        ignoreCase = true
                    )
                ) {
                    syncAppointments()
                } else if (syncEvent.equals(
                        "Try Again",
                        ignoreCase = true
                    )
                ) {
                    // Retries only patients whose download failed, using the basic handlers and a
                    // patient-level down-sync loader flagged with isDownloadFailedPatient.
                    showProgress(null, null)
                    val handlers = AppUtils.getBasicSyncHandlers()
                    showSyncDialog(SyncContext.PatientLevelDownSync, handlers)
                    val loaderArguments = Bundle()
                    loaderArguments.putSerializable(
                        "loaderEnum",
                        LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID
                    )
                    loaderArguments.putBoolean("isDownloadFailedPatient", true)
                    SyncLoaderCallbacks(this, null, loaderArguments, this).initLoader()
                } else if (syncEvent.equals(
                        "SyncErrorClose",
                        ignoreCase = true
                    )
                ) {
                    // Closing the error dialog shows the list even though the sync had failures.
                    addAppointmentsPager()
                } else {
                    showCannotAddIfNeeded()
                }
            }
        } else if (requestCode == RequestCode.REQ_CODE_INBOUND_REFERRAL.value && resultCode == RESULT_OK) {
            // Confirming the inbound-referral network dialog opens the care record's new-patient
            // form for a referral.
            startCareRecordWithDetail(OfflinePageEnum.REFERRAL.value)
        } else if (requestCode == RequestCode.REQ_CODE_ADD_CONSULTATION.value && resultCode == RESULT_OK) {
            startCareRecordWithDetail(OfflinePageEnum.CONSULTATION.value)
        } else if (requestCode == RequestCode.REQ_CODE_SYNC_SUCCESS_DIALOG.value && resultCode == RESULT_OK) {
            // Lets the screen rotate freely again once the sync dialog has closed.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            // Before this sync's own result is read, a pending discard popup or earlier stored
            // errors are shown.
            if (discardPopupPending) {
                showDiscardPopup()
            } else {
                if (syncErrorPending) {
                    showSyncErrorsOnUi(
                        pendingCommands, syncErrorPending,
                        syncErrorIsPatientLevel
                    )
                }
            }
            // Extra "1" carries the sync's error flag; with no such key the result only checks for
            // incomplete slots.
            if (data != null && data.extras != null && data.extras?.containsKey("1") == true) {
                var isError = data.extras?.getBoolean("1")
                val isPatientLevelSync =
                    data.extras?.getString("syncType") == SyncContext.PatientLevel.name
                // The commands run by the sync, each with its handler name and success flag.
                val postSlotCommandSyncId = data.extras
                    ?.getSerializable("CommandEntityList") as MutableSet<CommandResponse>?
                var postSlotStatusCommand: CommandResponse? = null
                // A failed PostSlotStatusHandler command clears the error flag here; only other
                // failed commands can set it again below.
                if (postSlotCommandSyncId != null) {
                    for (commandId in postSlotCommandSyncId) {
                        if (!commandId.isSuccess && commandId.handlerName == "PostSlotStatusHandler") {
                            isError = false
                            postSlotStatusCommand = commandId
                        }
                    }
                }
                // When the slot status post failed, that command is removed and the retry queue
                // decides the next step; otherwise the sync's errors are shown directly. Example:
                // failed PostSlotStatusHandler plus a successful AppointmentSyncHandler leaves
                // isError false, so the stored commands carry no error to show.
                if (postSlotStatusCommand?.handlerName == "PostSlotStatusHandler") {
                    postSlotStatusCommand?.let { postSlotCommandSyncId?.remove(it) }
                    // Any other failed command, e.g. a failed AppointmentSyncHandler, sets isError
                    // back to true.
                    if (postSlotCommandSyncId != null) {
                        for (commandId in postSlotCommandSyncId) {
                            if (commandId.handlerName != "PostSlotStatusHandler" && !commandId.isSuccess) {
                                isError = true
                            }
                        }
                    }

                    var isSlotStatusRetry = false
                    var isCareRecordOverride = false

                    // Each retry entry holds the server's response code and the slot's server,
                    // requested and original statuses; a null or empty queue leads to neither
                    // outcome.
                    val lstStatusRetryWrapper = dataAccess.getRetryQueue()
                    if (lstStatusRetryWrapper?.isEmpty() == false) {
                        for (item in lstStatusRetryWrapper) {
                            if (item == null) {
                                continue
                            }
                            val errorReason = item.statusCode
                            // With feature 17 on, only "400" entries are handled and every entry
                            // ends at the continue below; "500" and "200" are then not checked.
                            if (UserFeatureFlags.isFeature17Enabled()) {
                                if (!TextUtils.isEmpty(errorReason) && errorReason == "400") {
                                    // A first attempt (retryCount 0) only stores the commands. On
                                    // a retry: server status equal to the requested one means a
                                    // slot-status resync; otherwise the retry entry is deleted, a
                                    // popup is queued if the server differs from the original, and
                                    // the screen is recreated.
                                    if (item.retryCount != 0) {
                                        if (item.serverStatus == item.requestedStatus) {
                                            isCareRecordOverride = true
                                        } else {
                                            if (item.serverStatus == item.originalStatus) {
                                                clearSlotStatusRetry(item.slotId)
                                            } else {
                                                clearSlotStatusRetry(item.slotId)
                                                discardPopupPending = true
                                            }
                                            isSlotStatusRetry = true
                                        }
                                    }
                                    // The companion-object store keeps these commands and flags
                                    // across recreate(), for showDiscardPopupIfNeeded in the next
                                    // instance.
                                    storePendingCommands(postSlotCommandSyncId, isError == true, isPatientLevelSync)
                                }
                                continue
                            }
                            // For "500" the retry entry is deleted in either case; a server status
                            // different from the original also queues the discard popup.
                            if (!TextUtils.isEmpty(errorReason) && errorReason == "500") {
                                if (item.serverStatus == item.originalStatus) {
                                    clearSlotStatusRetry(item.slotId)
                                    isSlotStatusRetry = true
                                } else if (item.serverStatus != item.originalStatus) {
                                    clearSlotStatusRetry(item.slotId)
                                    discardPopupPending = true
                                    isSlotStatusRetry = true
                                }
                                storePendingCommands(postSlotCommandSyncId, isError == true, isPatientLevelSync)
                                continue
                            }
                            // A "200" entry means the status reached the server, so a slot-status
                            // sync is started below.
                            if (!TextUtils.isEmpty(errorReason) && errorReason == "200") {
                                storePendingCommands(postSlotCommandSyncId, isError == true, isPatientLevelSync)
                                isCareRecordOverride = true
                            }
                        }
                    }

                    // A resync takes priority over recreate: after the session and network checks
                    // used by syncAppointments, startSlotStatusSync runs and the method returns.
                    if (isCareRecordOverride) {
                        lifecycleScope.launch {
                            if (SessionRefreshHelper.checkAndRefreshSession(this@AppointmentsActivity)) {
                                showAccessTokenExpired()
                            } else if (ResourceConstants.defaultTitle == null) {
                                if (connectivityMonitor?.isNetworkAvailable != true) {
                                    NetworkErrorHelper.showNetworkError(this@AppointmentsActivity, RequestCode.NO_NETWORK_SYNC)
                                } else {
                                    startSlotStatusSync()
                                }
                            } else {
                                startSlotStatusSync()
                            }
                        }
                        return
                    }
                    // recreate() builds a new instance whose onCreate shows the queued discard
                    // popup or the stored errors.
                    if (isSlotStatusRetry) {
                        runOnUiThread { recreate() }
                    }
                } else {
                    // The slot status post did not fail, so the errors are shown at once if any
                    // command failed and the activity is visible.
                    showSyncErrorsOnUi(postSlotCommandSyncId, isError == true, isPatientLevelSync)
                }
            } else {
                // The sync dialog result had no error flag; this only checks for incomplete slots.
                showCannotAddIfNeeded()
            }
        } else if (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGIN.value && resultCode == RESULT_OK) {
            // Confirming the unfinished-drafts dialog at login moves on to the unsynced-users
            // check.
            handleUnfinishedItems()
        } else if (requestCode == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value && resultCode == RESULT_OK) {
            // At logout, confirming the same dialog logs out with the drafts still stored.
            logout()
        } else if (requestCode == RequestCode.REQ_CODE_UNSYNCED_DIALOG.value && resultCode == RESULT_OK) {
            // Confirming the unsynced-users warning continues to the first sync or list load.
            startInitialSyncOrLoad()
        } else if (requestCode == RequestCode.REQ_ACCESS_TOKEN_EXP.value
            && resultCode == RESULT_OK
        ) {
            // After token expiry the login screen is opened through its command, with no input.
            CommandRunner.execute(
                "com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand",
                null
            )
        } else if (requestCode == RequestCode.REQ_CODE_USER_SERVICES_DIALOG.value
            && resultCode == RESULT_OK
        ) {
            // A chosen service is saved, then the user's service list is reloaded into the session
            // cache with nulls removed; the list is shown even when no service came back.
            val selectedService = data?.getParcelableExtra<UserServices>("selectedService")
            addAppointmentsPager()
            if (selectedService != null) {
                dataAccess.saveSelectedService(JsonUtils.toJson(selectedService))
                dataAccess.saveUserServices(selectedService)
                // Services are read only when a user is signed in; otherwise the secondary
                // services become null.
                val services =
                    if (UserSessionCache.getUser() != null) dataAccess.getUserServices()
                    else null
                UserSessionCache.secondaryServices = services?.filterNotNull()?.let { ArrayList(it) }
                setUserServices(selectedService)
            }
        } else if (requestCode == RequestCode.REQ_CODE_OFFLINE_WARNING.value && resultCode == RESULT_OK) {
            // Confirming the offline warning also opens the login command.
            CommandRunner.execute(
                "com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand",
                null
            )
        }
    }

    /**
     * Shows errors only when there is at least one command, an error and a visible activity. The
     * pending flags are cleared in every case, so the same errors are not offered again by
     * showDiscardPopupIfNeeded or the cancel path in onResult.
     */
    private fun showSyncErrorsOnUi(
        commands: Set<CommandResponse>?, isError: Boolean,
        isPatientLevelSync: Boolean
    ) {
        runOnUiThread {
            if (commands != null && commands.isNotEmpty() && isError && isActivityVisible) {
                SyncErrorDialogFragment.newInstance(
                    commands,
                    RequestCode.REQ_CODE_SYNC_ERROR_PROGRESS_DIALOG.value, isPatientLevelSync
                ).show(supportFragmentManager, "SyncErrorDialog")
            }
            syncErrorPending = false
            syncErrorIsPatientLevel = false
        }
    }

    /**
     * Deletes the slot's retry entry, so the next sync does not resend that status.
     */
    private fun clearSlotStatusRetry(slotId: Int) {
        dataAccess.deleteSlotStatusRetry(slotId)
    }

    /**
     * Posts pending slot status changes and then syncs appointments with a dedicated loader; the
     * result reaches onLoadFinished.
     */
    fun startSlotStatusSync() {
        showProgress(null, null)
        // The dialog and loader are created on the main thread, because the caller may be inside a
        // coroutine.
        runOnUiThread {
            val handlers = ArrayList<String>()
            handlers.add("PostSlotStatusHandler")
            handlers.add("AppointmentSyncHandler")
            showSyncDialog(SyncContext.SlotStatusSync, handlers)
            val loaderArguments = Bundle()
            loaderArguments.putSerializable("loaderEnum", LoaderIdEnum.SLOT_STATUS_SYNC)
            SyncLoaderCallbacks(this, null, loaderArguments, this).initLoader()
        }
    }

    /**
     * Intentionally empty; nothing on this screen reacts to it.
     */
    fun onDataChanged() {
    }

    // Marks slots with unfinished encounters in the appointments pager
    private fun hasIncompleteSlots(): Boolean {
        // The walk stops at the first slot with an incomplete encounter. Each checked slot
        // overwrites pager.hasIncompleteSlot, so it ends true only if a match was found. Example:
        // slot counts 0, 0 and 2 in the first day model leave the flag false, and the second day
        // is then checked.
        val pager = supportFragmentManager.findFragmentByTag("Appointments_Pager") as AppointmentListFragment?
        if (pager != null) {
            if (pager.appointments?.isNotEmpty() == true) {
                val lastIndex = pager.appointments!!.size - 1
                for (modelIndex in 0..lastIndex) {
                    val slots = pager.appointments?.get(modelIndex)?.slots
                    if (slots != null && slots.isNotEmpty()) {
                        for (slotCount in 0 until slots.size) {
                            val slot = slots[slotCount]
                            // Counts unfinished encounters through the fragment's own data access;
                            // any count above 0 marks the slot.
                            val hasIncompleteEncounter =
                                pager.appointmentDataAccess.getIncompleteEncounterCount(slot.slotId) > 0
                            slot.hasIncompleteEncounter = hasIncompleteEncounter
                            pager.hasIncompleteSlot = hasIncompleteEncounter
                            if (hasIncompleteEncounter) {
                                break
                            }
                        }
                    }
                    if (pager.hasIncompleteSlot) {
                        break
                    }
                }
            }
            // A missing or empty pager gives false, unless its flag was already true from earlier.
            if (pager.hasIncompleteSlot) {
                return true
            }
        }
        return false
    }

    /**
     * Used when a sync result leaves nothing else to show, to warn about slots that must be
     * finished first.
     */
    private fun showCannotAddIfNeeded() {
        if (hasIncompleteSlots()) {
            showCannotAddDialog()
        }
    }

    /**
     * A chosen slot opens the care record from the patient-search screen title; a dismissal
     * reloads the list only when the list fragment is the one on screen.
     */
    fun onSlotSelected(isDismissed: Boolean, slot: Slot?) {
        if (!isDismissed && slot != null) {
            AppUtils.hideKeyboard(currentFocus)
            startCareRecord(slot, getString(R.string.title_search_patient), null)
        } else if (getFragment(R.id.rl_appointment_container) is AppointmentListFragment) {
            addAppointmentsPager()
        }
    }

    /**
     * Does nothing when no fragment is tagged "Appointments_Pager"; otherwise it reloads the data
     * and rebuilds the pager.
     */
    fun refreshAppointmentsPager() {
        if (supportFragmentManager.findFragmentByTag("Appointments_Pager") != null) {
            val pager = supportFragmentManager.findFragmentByTag("Appointments_Pager") as AppointmentListFragment?
            appointmentsPager = pager
            pager?.loadAppointments()
            appointmentsPager?.setupPager()
        }
    }

    /**
     * The popup's result returns under REQ_CODE_SLOT_STATUS_OVERRIDE_DIALOG; a cancel leads on to
     * any stored sync errors.
     */
    private fun showDiscardPopup() {
        AlertDialogFragment
            .newInstance(
                resources.getString(FrameworkR.string.title_discard_changes),
                resources.getString(FrameworkR.string.message_slot_status_override), null, null,
                getString(FrameworkR.string.btn_discard),
                RequestCode.REQ_CODE_SLOT_STATUS_OVERRIDE_DIALOG.value
            )
            .show(supportFragmentManager, "DiscardPopup")
        // Cleared once shown, so onCreate and the sync result path do not show it twice.
        discardPopupPending = false
    }

    /**
     * For a demographic consent it opens the read-only demographic dialog through the care record
     * command; in every case the list is reloaded to reflect the consent.
     */
    override fun onConsentSelected(consentDialog: ConsentReason, patientDetails: PatientDetails, isPatientDemographic : Boolean) {
        if (isPatientDemographic) {
            val demographicDetailsParams = DemographicDetailsParams()
            demographicDetailsParams.patientDetails = patientDetails
            demographicDetailsParams.isReadOnly = true
            demographicDetailsParams.isSelected = false
            demographicDetailsParams.isRequired = true
            demographicDetailsParams.fragmentManager = supportFragmentManager
            demographicDetailsParams.isVisible = false
            val detailsParamsCommandContext = CommandContext<DemographicDetailsParams>()
            detailsParamsCommandContext.input = demographicDetailsParams
            CommandRunner.execute(
                "com.beltalia.emismobile.carerecord.common.commandlist.GetDemographicDialog",
                detailsParamsCommandContext
            )
        }
        refreshAppointmentsPager()
    }

    /**
     * Handles the referral popup's two items, each with the request code and page that its network
     * dialog's result path in onResult expects. The click is reported as handled for any item.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_referral -> startInboundReferralFlow(
                getString(R.string.title_network_in_bound_referral),
                RequestCode.REQ_CODE_INBOUND_REFERRAL.value,
                OfflinePageEnum.REFERRAL.value
            )
            R.id.action_add_consultation -> startInboundReferralFlow(
                getString(R.string.title_add_consultation),
                RequestCode.REQ_CODE_ADD_CONSULTATION.value,
                OfflinePageEnum.CONSULTATION.value
            )
            else -> {
            }
        }
        return true
    }

    /**
     * Offline logins go straight to the care record form, online logins with a network open
     * patient search, and without a network a dialog is shown whose OK result under
     * dialogRequestCode opens the form.
     */
    private fun startInboundReferralFlow(
        strInBoundReferral: String?, dialogRequestCode: Int,
        strFinishingStateScreen: String?
    ) {
        val loginMode = UserSessionCache.getUser()?.loginMode
        if (loginMode == LoginMode.OFFLINE.name) {
            startCareRecordWithDetail(strFinishingStateScreen)
        } else if (connectivityMonitor?.isNetworkAvailable == true) {
            // The referral or consultation title is passed as the launch screen; no slot is
            // attached.
            startPatientSearch(strInBoundReferral, false, null)
        } else {
            // The network dialog shows open-settings and go-home buttons.
            AlertDialogFragment
                .newInstance(
                    getString(R.string.title_network_dialog),
                    getString(R.string.message_network_dialog),
                    getString(R.string.open_network_settings), null,
                    getString(R.string.goto_home), dialogRequestCode
                )
                .show(supportFragmentManager, "NetWork_Inbound_Referral_Dialog ")
        }
    }

    /**
     * Opens the care record with no slot; the tag names the page (referral or consultation) the
     * form should finish on.
     */
    private fun startCareRecordWithDetail(offlinePage: String?) {
        val activityExtrasCommandContext = CommandContext<ActivityExtras>()
        val activityExtras = ActivityExtras()
        activityExtras.slot = null
        activityExtras.title = launchOrigin
        // The care record opens the new patient's details form for this launcher screen.
        activityExtras.subtitle = getString(R.string.launcher_patient_details)
        activityExtras.tag = offlinePage
        activityExtrasCommandContext.input = activityExtras
        CommandRunner.execute(
            "com.beltalia.emismobile.carerecord.common.commandlist.StartCareRecordActivityCommand",
            activityExtrasCommandContext
        )
    }

    /**
     * The map item is made visible on every menu preparation, before the base class adjusts the
     * menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_map).isVisible = true

        return super.onPrepareOptionsMenu(menu)
    }

    /*menu click actions*/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base result is ignored; this method reports the click as handled unless the home
        // button is pressed on a map or route screen.
        super.onOptionsItemSelected(item)
        when {
            item.itemId == R.id.menu_search -> startPatientSearch(
                getString(R.string.title_search_patient),
                false, null
            )
            item.itemId == R.id.menu_sync -> syncAppointments()
            // On the map and route fragments the home press is left unhandled (false); elsewhere
            // it pops the back stack.
            item.itemId == android.R.id.home -> {
                if (this.getFragment(R.id.rl_appointment_container) is AppointmentBaseMapFragment) {
                    return false
                } else if (this.getFragment(R.id.rl_appointment_container) is PatientRouteFragment) {
                    return false
                } else {
                    supportFragmentManager.popBackStack()
                    return true
                }
            }
            item.itemId == R.id.menu_map -> openAppointmentsMap()
            item.itemId == R.id.menu_referral -> {
                // Users not yet marked true in "referralOnBoarded" see the coach marks first;
                // later presses open the referral popup.
                val userIds = UserSessionCache.getBooleanMap("referralOnBoarded")
                val selectedUserId = UserSessionCache.getUser()?.userId
                // A missing map, a missing user id or a false value all count as not onboarded.
                if (userIds == null || !userIds.containsKey(selectedUserId) || userIds[selectedUserId] != true) {
                    val coachMarksFragment = CoachMarkDialogFragment()
                    showDialogFragment(coachMarksFragment, "Referral_Onboard")
                } else {

                    // On tablets or in portrait the popup is anchored to the referral item,
                    // otherwise to the sync item; the non-null assertion requires the chosen view
                    // to be on screen.
                    val view = findViewById<View>(
                        if (AppUtils.isTablet() || AppUtils.isPortrait(this))
                            R.id.menu_referral
                        else
                            R.id.menu_sync
                    )!!
                    val popup = PopupMenu(this, view)
                    popup.menuInflater.inflate(R.menu.menu_referral, popup.menu)
                    val menu = popup.menu
                    // The visibility set here is replaced at once by the referral-sync feature
                    // flag.
                    val addReferralItem = menu.findItem(R.id.action_add_referral).setVisible(true)
                    addReferralItem.isVisible =
                        UserFeatureFlags.isReferralSyncAllowed()
                    popup.setOnMenuItemClickListener(this)
                    popup.show()
                }
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Builds the list of patients for today's slots and opens the map only when at least one slot
     * counts under hasOwnAppointment; otherwise an information popup explains why no map is shown.
     */
    fun openAppointmentsMap() {
        // Cleared first so the map is built only from the current appointments.
        appointmentViewModel.patientsBySlotId = null
        // The appointment joins from storage fill the view model's slot-to-patient map.
        val appointments = dataAccess.appointmentJoins
        appointmentViewModel.populateSlotPatients(appointments)
        val patientDetailsList = ArrayList<PatientDetails?>(
            appointmentViewModel.patientsBySlotId?.values)
        // An empty list or one holding only nulls has no patient to place.
        if (patientDetailsList.isEmpty() || !hasAnyPatient(patientDetailsList)) {
            val noAppointment = AlertDialogFragment.newInstance(
                this.getString(R.string.map_no_appointment_message),
                this.getString(R.string.map_no_appointment_reason),
                null, null, this.getString(R.string.ok), popupRequestCode
            )
            noAppointment.show(this.supportFragmentManager, "Map_No_Appointment_Popup")
        } else {
            // The patient list goes to the map fragment as a parcelable list in its arguments.
            if (hasOwnAppointment(patientDetailsList)) {
                val baseMapFragment = AppointmentBaseMapFragment()
                val bundle = Bundle()
                bundle.putParcelableArrayList("patientDetailsList", patientDetailsList)
                baseMapFragment.arguments = bundle
                showFragment(R.id.rl_appointment_container, baseMapFragment, "Appointments_Map", true)
            } else {
                val noHomeVisitDialog = AlertDialogFragment.newInstance(
                    getString(
                        R.string.map_no_home_visit_title
                    ),
                    getString(
                        R.string.map_no_home_visit_reason
                    )
                    , null, null, getString(R.string.ok), popupRequestCode
                )
                noHomeVisitDialog.show(supportFragmentManager, "Map_No_Home_Visit_Popup")
            }
        }
        // Both preference flags are set whether or not the map opened.
        AppUtils.setAppPreferenceFlag(ResourceConstants.flag)
        AppUtils.setSecondaryPreferenceFlag(ResourceConstants.flag)
    }

    /**
     * Back handling order: close the drawer, let a map fragment handle it, exit if the exit toast
     * is showing, pop a back-stack entry, else show the toast. Example: on the list with an empty
     * back stack, the first press shows the toast and a second press while it shows ends the whole
     * task.
     */
    override fun onBackPressed() {
        if (closeDrawer()) {
            return
        }
        val fragment = getFragment(R.id.rl_appointment_container)
        // The map fragment's run() handles its own back step, and the press goes no further.
        if (fragment is AppointmentBaseMapFragment) {
            fragment.run()
            return
        }
        // finishAffinity ends this activity and the ones below it in the task.
        if (exitToast?.view != null) {
            if (exitToast?.view?.isShown == true) {
                exitToast?.cancel()
                finishAffinity()
                return
            }
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Pop the last entry
            super.onBackPressed()
        } else
            exitToast?.show()
    }

    /**
     * Only forwards to the base lookup of the fragment in the given container.
     */
    override fun getFragment(id: Int): Fragment? {
        return super.getFragment(id)
    }

    /**
     * Logout with drafted records first asks through the unfinished dialog; its OK result
     * (REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT) logs out in onResult.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        val id = view.id
        if (id == R.id.iv_drawer_close) {
            closeDrawer()
        } else if (id == R.id.txt_logout) {
            if (hasPendingSlots() == true) {
                showUnfinishedDialog(RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value)
            } else {
                logout()
            }
        }
    }

    override fun onConsentDismissed() {}

    /**
     * Cleared after the base onPause, so dialog requests from then on are skipped until onResume.
     */
    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    /** Shows the user's name in the drawer header. */
    private fun updateDrawerHeader() {
        // Null is passed on as is, leaving the base class to show the empty title.
        titleText = userDisplayName
        updateTitle()
    }

    /**
     * Public entry for other screens to refresh the header after the name changes.
     */
    fun refreshUserDisplayName() {
        updateDrawerHeader()
    }

    private fun setActiveDialog(dialog: androidx.fragment.app.DialogFragment?) {
        activeDialog = dialog
    }

    /**
     * Dismissing with state loss allowed works even after the activity's state is saved, for
     * example when a loader finishes in the background.
     */
    private fun dismissActiveDialog(dialog: androidx.fragment.app.DialogFragment?) {
        if (dialog?.isAdded == true) dialog.dismissAllowingStateLoss()
        // Compared by identity, so closing another dialog leaves the tracked one in place.
        if (activeDialog === dialog) activeDialog = null
    }

    /** A patient-level sync dialog, closed by removeSyncDialog when its loader finishes. */
    fun addSyncDialog(dialog: SyncProgressDialogFragment?) {
        // Only tracks the dialog; showing it is left to the caller.
        setActiveDialog(dialog)
    }

    /**
     * Dismisses the given dialog if added, and stops tracking it when it is the tracked one.
     */
    fun removeSyncDialog(dialog: SyncProgressDialogFragment?) {
        dismissActiveDialog(dialog)
    }

    /**
     * Both messages use the shared information dialog and popupRequestCode.
     */
    fun showArchivedSlotMessage() {
        showMessage(R.string.archived_slot_title, R.string.archived_slot_message)
    }

    fun showPatientUnavailableMessage() {
        showMessage(R.string.patient_unavailable, R.string.patient_unavailable_message)
    }

    /** Default shared-data consent was added for a patient, so the rows are redrawn. */
    fun onDefaultConsentAdded() {
        // Reloads the list only when the list fragment is present.
        refreshAppointmentsPager()
    }

    /**
     * Every message uses the same tag and request code, so none of them triggers a branch in
     * onResult.
     */
    private fun showMessage(titleId: Int, messageId: Int) {
        AlertDialogFragment.newInstance(getString(titleId), getString(messageId), null, null,
            getString(R.string.ok), popupRequestCode).show(supportFragmentManager, "Appointment_Message")
    }

    /**
     * These fields belong to the class, not to an instance, so they survive recreate() and pass
     * sync outcomes to the next instance's onCreate.
     */
    companion object {
        /**
         * Set by storePendingCommands and cleared by showSyncErrorsOnUi.
         */
        private var syncErrorPending = false
        private var syncErrorIsPatientLevel = false
        /**
         * Set in onResult from the retry queue and cleared when showDiscardPopup shows the popup.
         */
        private var discardPopupPending = false
        /**
         * Only replaced, never emptied, by the code here; the flags decide whether it is shown.
         */
        private var pendingCommands: MutableSet<CommandResponse>? = null

        /**
         * Null or empty commands leave the earlier stored state unchanged; otherwise the commands
         * are copied into a new set and both flags are replaced.
         */
        private fun storePendingCommands(
            commands: Set<CommandResponse>?, isError: Boolean,
            isPatientLevelSync: Boolean
        ) {
            if (commands != null && commands.isNotEmpty()) {
                val storedCommands = HashSet<CommandResponse>()
                pendingCommands = storedCommands
                syncErrorPending = isError
                syncErrorIsPatientLevel = isPatientLevelSync
                pendingCommands?.addAll(commands)
            }
        }

        /**
         * True as soon as one entry is non-null; an empty list gives false.
         */
        private fun hasAnyPatient(patientDetailsList: ArrayList<PatientDetails?>): Boolean {
            for (details in patientDetailsList) {
                if (details != null) {
                    return true
                }
            }
            return false
        }

        // True when a slot is a home visit or is owned by the current user
        private fun hasOwnAppointment(patientDetailsList: ArrayList<PatientDetails?>): Boolean {
            // Null details and null slots are skipped. A slot with slotTypeId 3 counts at once;
            // any other slot counts only if its ownerId equals the negated user id, so user 42
            // needs ownerId -42.
            for (details in patientDetailsList) {
                if (details != null) {
                    val slot = details.slot
                    if (slot != null) {
                        // With no signed-in user id, only slots of type 3 can count.
                        if (slot.slotTypeId != 3) {
                            if (UserSessionCache.getUser()?.userId == null) {
                                continue
                            }
                            if (slot.ownerId != UserSessionCache.getUser()?.userId!! * -1) {
                                continue
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }
    }
}
