/*
 * Match-patient dialog: reads both patients from the search activity's shared view model, shows
 * each as a block of text lines, and on confirm hands the reassignment to the view model in a
 * coroutine. The work runs on the activity's lifecycleScope rather than the dialog's. That lets it
 * continue after the dialog dismisses itself right after launching.
 */
package com.beltalia.emismobile.appointments.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.controllers.PatientSearchActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.viewmodel.PatientSearchViewModel
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.DateTimeUtils
import kotlinx.coroutines.launch

/**
 * Match-patient mode: shows the paper slot's patient beside the patient found by the search, and
 * on confirmation moves the slot patient's local records to the found patient.
 */
class ComparePatientDetailsDialogFragment : DialogFragment(), View.OnClickListener {

    /**
     * Each read asks ViewModelProvider for the activity-scoped instance, which is the same object
     * for the same activity. That is how this dialog sees the patients and slot the search set.
     */
    private val viewModel: PatientSearchViewModel
        get() = ViewModelProvider(requireActivity()).get(PatientSearchViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.compare_patient_details_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads each value once, without observing, so a later change to either patient does not
        // update the text. A null patient shows as empty text.
        view.findViewById<TextView>(R.id.original_patient_details)!!.text = describe(viewModel.originalPatient.value)
        view.findViewById<TextView>(R.id.matched_patient_details)!!.text = describe(viewModel.matchedPatient.value)
        view.findViewById<View>(R.id.compare_confirm_button)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.compare_cancel_button)!!.setOnClickListener(this)
    }

    /**
     * Any click other than confirm, and any confirm without both patients and a slot, only
     * dismisses.
     */
    override fun onClick(view: View) {
        val source = viewModel.originalPatient.value
        val target = viewModel.matchedPatient.value
        val slot = viewModel.getSlot()
        if (view.id != R.id.compare_confirm_button || source == null || target == null || slot == null) {
            dismiss()
            return
        }
        // The dialog must be shown from a PatientSearchActivity; any other host, or none, makes
        // this cast throw.
        val searchActivity = activity as PatientSearchActivity
        searchActivity.lifecycleScope.launch {
            // The records go to a new slot for the found patient (the reassignment sets its id); the paper slot, held by
            // the source patient, is then removed.
            viewModel.reassignAndNavigate(searchActivity, target, source, AppointmentDataProvider.createDataSource(), Slot())
        }
        dismiss()
    }

    /**
     * Joins the non-null, non-empty fields one per line, so absent values leave no blank lines.
     * The birth date is asked to move from the yyyy-MM-dd'T'HH:mm:ss pattern to dd-MMM-yyyy. A
     * null patient gives "".
     */
    private fun describe(patient: PatientDetails?): String {
        if (patient == null) return ""
        return listOfNotNull(
            patient.name,
            DateTimeUtils.reformatDate(patient.birthDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"),
            patient.gender,
            patient.primaryIdentifier,
            patient.address,
            patient.postcode
        ).filter { it.isNotEmpty() }.joinToString("\n")
    }
}
