/*
 * Shows a patient's details and access instructions in a fixed-size dialog that only closes
 * through its close button. newInstance stores the details in the arguments bundle under
 * "patientDetails", and onCreate reads them back under the same key. onAttach keeps the hosting
 * Activity and onCreateView creates the binding, so both are ready before onViewCreated sizes the
 * dialog and fills the views. onClick then dismisses the dialog.
 */
package com.beltalia.emismobile.appointments.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltalia.emismobile.appointments.AppointmentsResources.IntegerResources
import com.beltalia.emismobile.appointments.AppointmentsResources.AppointmentsStrings
import com.beltalia.emismobile.appointments.layout.AccessInstructionBinding
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils

class AccessInstructionFragment : BaseDialogFragment(), View.OnClickListener {

    private lateinit var binding: AccessInstructionBinding

    private var activity: Activity? = null

    private var patientDetails: PatientDetails? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to a Context that is not
        // an Activity.
        activity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in newInstance; with no arguments, patientDetails
        // stays null and every field below shows empty or is hidden.
        patientDetails = arguments?.getParcelable("patientDetails")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = AccessInstructionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Size the dialog and keep it open until the close button is pressed
        activity?.let {
            // Tablets get the width from AppUtils.getDialogWidth; other devices use the full
            // screen width.
            val width = if (AppUtils.isTablet()) AppUtils.getDialogWidth(it) else it.resources.displayMetrics.widthPixels
            // The multiply by 4 happens before the integer divide, so less is lost to rounding.
            // For example, a dialog height of 1000 with a divisor of 5 gives 4000 / 5 = 800
            // pixels.
            val height = AppUtils.getDialogHeight(it) * 4 / resources.getInteger(if (AppUtils.isPortrait(it))
                                                                                 IntegerResources.dialogHeightDivisorPortrait
                                                                             else
                                                                                 IntegerResources.dialogHeightDivisorLandscape
            )
            dialog?.window?.setLayout(width, height)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.setCancelable(false)
        }

        binding.closeButton.setOnClickListener(this)

        binding.name.text = patientDetails?.name

        with(binding.birthDate) {
            // Turns a stored value such as "1980-03-05T00:00:00" into "05-Mar-1980" after the
            // label.
            text = "${getString(AppointmentsStrings.dateOfBirthLabel)} ${DateTimeUtils.reformatDate(patientDetails?.birthDate,
                                                                                      "yyyy-MM-dd'T'HH:mm:ss",
                                                                                      "dd-MMM-yyyy")}"
        }

        with(binding.gender) {
            text = "${getString(AppointmentsStrings.genderLabel)} ${patientDetails?.gender}"
        }

        // Without a usable identifier, only the label and a trailing space are shown.
        binding.primaryIdentifierText.text = if (patientDetails?.primaryIdentifier.hasValue())
            "${getString(AppointmentsStrings.primaryIdentifierLabel)} ${AppUtils.formatPhoneNumber(patientDetails?.primaryIdentifier)}"
        else
            "${getString(AppointmentsStrings.primaryIdentifierLabel)} "

        // The == true check turns a null patient or phone into false, so the row is hidden.
        binding.homePhoneContainer.visibility = if (patientDetails?.homePhone?.hasValue() == true)
            View.VISIBLE
        else
            View.GONE

        binding.homePhone.text = patientDetails?.homePhone

        with(binding) {
            mobilePhoneContainer.visibility = if (patientDetails?.mobilePhone?.hasValue() == true)
                View.VISIBLE
            else
                View.GONE

            binding.mobilePhone.text = patientDetails?.mobilePhone

            accessInstructions.text = patientDetails?.accessInstructions
        }
    }

    // True for non-empty text other than the literal "null"
    private fun String?.hasValue(): Boolean {
        return !TextUtils.isEmpty(this) && this?.isNotEmpty() == true && this != "null"
    }

    override fun onClick(view: View) {
        // Only closeButton is registered with this listener, so this is the one way to close the
        // dialog.
        dismiss()
    }

    companion object {
        /**
         * A null patientDetails is accepted and gives a dialog with blank fields.
         */
        fun newInstance(patientDetails: PatientDetails?): AccessInstructionFragment {
            val args = Bundle()
            args.putParcelable("patientDetails", patientDetails)

            return AccessInstructionFragment().apply { arguments = args }
        }
    }
}
