/*
 * Hosts patient search for a slot and hands the chosen slot back to whichever screen started it.
 * The view model's saved state holds the launcher screen, the e-paper flag and the slot, taken
 * from the intent extras. finishIfReady is the single exit path. It runs only when the view model
 * holds both a search result and an added GUID. It then dispatches the unscheduled-patient save
 * command, looks up the slot by that GUID, returns it as RESULT_OK and finishes. That path is
 * reached from an OK on the patient-status dialog, from a selection change without a save, or from
 * a finished reassignment.
 */
package com.beltalia.emismobile.appointments.controllers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.layout.FragmentContainerBinding
import com.beltalia.emismobile.appointments.viewmodel.PatientSearchViewModel
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.RequestCode

class PatientSearchActivity : BaseDrawerActivity(), BaseDialogFragment.DialogResultListener {
    
    /**
     * Set in onCreate. Later calls go through safe calls, so a null here turns them into no-ops.
     */
    private var appointmentViewModel: PatientSearchViewModel? = null
    private lateinit var patientSearchBinding: FragmentContainerBinding
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.trackScreen(
            this,
            "PatientSearch Screen"
        )
        
        patientSearchBinding = FragmentContainerBinding.inflate(layoutInflater)
        setContentView(patientSearchBinding.root)
        
        val extras = intent.extras
        // Scoped to this activity, so the same instance and its savedState survive configuration
        // changes and the extras are not copied over again.
        appointmentViewModel = ViewModelProvider(this)
            .get(PatientSearchViewModel::class.java)

        // Only fill values the saved state does not already hold
        extras?.let { bundle ->
            appointmentViewModel?.apply {
                if (getLauncherScreen() == null)
                    savedState["launcherScreen"] = bundle.getString("launcherScreen")
                if (isEPaperSlot() == null)
                    // Bundle.getBoolean gives false for a missing key, so after this first pass
                    // the flag is never null again.
                    savedState["isEPaperSlot"] = bundle.getBoolean("isEPaperSlot")
                if (getSlot() == null)
                    // A missing extra stores null here, so getSlot stays null and the extra is
                    // read again on the next create.
                    savedState.set("slot", bundle.getParcelable<Slot>("slot"))
            }
        }
    }


    override fun onResult(callbackId: Int, result: Int, data: Intent?) {
        super.onResult(callbackId, result, data)
        
        // Only an OK result moves on. Any other result leaves the screen open.
        if (callbackId == RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value
            && result == Activity.RESULT_OK
        ) {
            finishIfReady()
            return
        }
        
        if (callbackId == RequestCode.REQ_CODE_OFFLINE_WARNING.value
            && result == Activity.RESULT_OK
        ) {
            // Runs the login command, looked up by class name, with no context, once the offline
            // warning is confirmed.
            CommandRunner
                .execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
        }
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * Only a change without a saved addition tries to finish. When isSaveAdded is true the screen
     * stays open.
     */
    fun onSelectionChanged(isSaveAdded: Boolean, freeSlot: Slot?) {
        if (!isSaveAdded) {
            finishIfReady()
        }
    }
    
    
    
    private fun returnSelectedSlot() {
        // If no slot matches the added GUID, no result is set and the activity does not finish.
        AppointmentDataProvider.createDataSource().findSlot(appointmentViewModel?.getPatientSearchAddedGuid())?.let {
            
            val resultIntent = Intent()
            // The caller must read the key "Slot" with a capital S, next to "launcherScreen".
            resultIntent.putExtra("Slot", it)
            resultIntent.putExtra("launcherScreen", appointmentViewModel?.getLauncherScreen())
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
    
    /** The paper slot's records now belong to the matched patient, whose record opens next. */
    fun onReassignmentFinished() {
        finishIfReady()
    }

    fun showPatientStatusChanged() {
        // Shown with NO_REQ_CODE, which matches neither branch in onResult, so dismissing it
        // triggers nothing.
        AlertDialogFragment.newInstance(getString(R.string.patient_search_title), getString(R.string.patient_status_changed),
            null, null, getString(R.string.ok), RequestCode.NO_REQ_CODE.value).show(supportFragmentManager, "PatientStatusChanged")
    }

    fun finishIfReady() {
        if (appointmentViewModel?.getPatientSearchResult() != null
            && appointmentViewModel?.getPatientSearchAddedGuid() != null
        ) {
            // The save is dispatched before returnSelectedSlot calls finish.
            savePatientDetails()
            returnSelectedSlot()
        }
    }

    private fun savePatientDetails() {
        // Repeats the readiness check, so the command is dispatched only when both values are
        // present.
        if (appointmentViewModel?.getPatientSearchResult() != null
            && appointmentViewModel?.getPatientSearchAddedGuid() != null
        ) {
            val context = CommandContext<Any>()
            // The search result is passed as the command's output. The command context carries no
            // input.
            context.output = appointmentViewModel?.getPatientSearchResult() as Any
            CommandRunner
                .execute("com.beltalia.emismobile.syncmanager.commandlist.SaveUnscheduledPatientDataCommand", context)
        }
    }
    
}
