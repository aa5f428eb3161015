/*
 * Shows a dialog with a patient's details, an appointment slot and a title string bound as notes.
 * newInstance packs the three values into the arguments and onCreate reads them back. onCreateView
 * hands them to the data-bound layout, and onViewCreated sizes the dialog window.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.layout.AppointmentNotesBinding
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

class AppointmentNotesFragment : BaseDialogFragment() {


    /**
     * May be null, since newInstance accepts a null patient.
     */
    private var patient: PatientDetails? = null
    private var activity: AppointmentsActivity? = null
    private var slot: Slot? = null
    private var title: String? = null

    companion object {
        private const val TITLE = "title"
        private const val PATIENT_DETAILS = "patientDetails"
        private const val SLOT = "slot"

        /**
         * onCreate reads the slot and title through requireArguments, so it needs the arguments
         * that this method sets.
         */
        fun newInstance(patientDetails: PatientDetails?, slot: Slot, title: String): AppointmentNotesFragment {
            val args: Bundle = Bundle()
            args.putString(TITLE, title)
            args.putParcelable(PATIENT_DETAILS, patientDetails)
            args.putParcelable(SLOT, slot)
            val fragment: AppointmentNotesFragment = AppointmentNotesFragment()
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The patient read tolerates missing arguments. The two requireArguments calls below throw
        // IllegalStateException when no arguments were set.
        patient = if (arguments == null) null else arguments!!.getParcelable(PATIENT_DETAILS)
        slot = requireArguments().getParcelable(SLOT)
        title = requireArguments().getString(TITLE)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be AppointmentsActivity, or the cast throws ClassCastException.
        activity = context as AppointmentsActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    var binding: AppointmentNotesBinding = DataBindingUtil.inflate<ViewDataBinding>(inflater, AppointmentsResources.LayoutIds.appointmentNotesFragment, container, false) as AppointmentNotesBinding
    binding.setPatientDetails(patient)
    binding.setSlot(slot)
    // The title is bound as the layout's notes, and the fragment itself is passed to the binding
    // too.
    binding.setNotes(title)
    binding.setFragment(this)
    return binding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var width: Int
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            // Tablets use AppUtils.getDialogWidth, and other devices take the full screen width in
            // pixels.
            if (AppUtils.isTablet())
                width = AppUtils.getDialogWidth(activity)
            else width = activity.getResources().getDisplayMetrics().widthPixels
            // The height is the dialog height times four, divided by the column count for the
            // current orientation, using integer division. For example, a height of 500 with 3
            // columns gives 500 * 4 / 3 = 666.
            val height: Int = AppUtils.getDialogHeight(activity) * 4 / resources.getInteger(
                    if (AppUtils.isPortrait(activity)) AppointmentsResources.IntegerResources.portraitColumns
                    else AppointmentsResources.IntegerResources.landscapeColumns
            )
            // The size is set only when the dialog and its window exist; otherwise the window
            // keeps its default size.
            if (dialog != null && dialog!!.window != null)
                dialog!!.window!!.setLayout(width, height)
        }
    }
}
