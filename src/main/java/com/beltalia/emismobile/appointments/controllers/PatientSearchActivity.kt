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
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.ProgressDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.RequestCode

class PatientSearchActivity : BaseDrawerActivity(), BaseDialogFragment.ResultListener2 {
    
    private var appointmentViewModel: PatientSearchViewModel? = null
    private lateinit var patientSearchBinding: FragmentContainerBinding
    private var progressDialog: ProgressDialogFragment? = null
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.trackScreen(
            this,
            "PatientSearch Screen"
        )
        
        patientSearchBinding = FragmentContainerBinding.inflate(layoutInflater)
        setContentView(patientSearchBinding.root)
        
        val extras = intent.extras
        appointmentViewModel = ViewModelProvider(this)
            .get(PatientSearchViewModel::class.java)

        // Only fill values the saved state does not already hold
        extras?.let { bundle ->
            appointmentViewModel?.apply {
                if (launcherScreen == null)
                    savedState["launcherScreen"] = bundle.getString("launcherScreen")
                if (isEPaperSlot == null)
                    // getBoolean gives false for a missing key, so isEPaperSlot is never left null
                    // once extras exist.
                    savedState["isEPaperSlot"] = bundle.getBoolean("isEPaperSlot")
                if (slot == null)
                    // getParcelable gives null for a missing key, leaving slot unset.
                    savedState.set("slot", bundle.getParcelable<Slot>("slot"))
            }
        }
    }


    override fun onResult(callbackId: Int, result: Int, data: Intent?) {
        super.onResult(callbackId, result, data)
        
        // The status dialog was confirmed; this finishes only if the search result and the added
        // guid both exist.
        if (callbackId == RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value
            && result == Activity.RESULT_OK
        ) {
            finishIfReady()
            return
        }
        
        if (callbackId == RequestCode.REQ_CODE_OFFLINE_WARNING.value
            && result == Activity.RESULT_OK
        ) {
            // The login command is started by class name, so renaming that class breaks this call
            // without a compile error.
            CommandRunner
                .Execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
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
     * A change that did not add a save finishes with whatever result is already held.
     */
    override fun onSelectionChanged(isSaveAdded: Boolean, freeSlot: Slot?) {
        if (!isSaveAdded) {
            finishIfReady()
        }
    }
    
    
    
    private fun returnSelectedSlot() {
        // With no slot stored for the added guid, the activity sets no result and stays open.
        AppointmentDataProvider.createDataSource().findSlot(appointmentViewModel?.patientSearchAddedGuid)?.let {
            
            val resultIntent = Intent()
            resultIntent.putExtra("Slot", it)
            resultIntent.putExtra("launcherScreen", appointmentViewModel?.launcherScreen)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
    
    fun showProgress(title: String, message: String) {
        // Reuses the dialog already added under this tag instead of creating a second one.
        progressDialog =
            if (progressDialog?.isAdded == true)
                supportFragmentManager.findFragmentByTag("Custom Progress Dialog") as ProgressDialogFragment?
            else
                ProgressDialogFragment.newInstance()
        
        progressDialog?.title = title
        progressDialog?.message = message
        progressDialog?.show(supportFragmentManager, "Custom Progress Dialog")
    }
    
    fun hideProgress() {
        // Looks the dialog up by tag rather than trusting the field, so a dialog re-created after
        // rotation is still dismissed.
        progressDialog = supportFragmentManager.findFragmentByTag("Custom Progress Dialog") as ProgressDialogFragment?
        progressDialog?.dismiss()
    }
    
    
    
    fun finishIfReady() {
        if (appointmentViewModel?.patientSearchResult != null
            && appointmentViewModel?.patientSearchAddedGuid != null
        ) {
            // Patient data is saved first because returnSelectedSlot may finish the activity.
            savePatientDetails()
            returnSelectedSlot()
        }
    }

    private fun savePatientDetails() {
        // The same check as finishIfReady, repeated so any caller of this method needs both
        // values.
        if (appointmentViewModel?.patientSearchResult != null
            && appointmentViewModel?.patientSearchAddedGuid != null
        ) {
            val context = CommandContext<Any>()
            context.output = appointmentViewModel?.patientSearchResult as Any
            CommandRunner
                .Execute("com.beltalia.emismobile.syncmanager.commandlist.SaveUnscheduledPatientDataCommand", context)
        }
    }
    
}
