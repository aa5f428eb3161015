/*
 * Displays a read-only stamp of six text fields: the authorising user, service and job category,
 * and the entering user, service and job category of the consultation held in
 * SelectedConsultationViewModel. onAttach stores the host CareRecordActivity. onViewCreated sizes
 * and centres the window, gets the view model scoped to that activity, copies the six values from
 * one of two consultation accessors chosen by a feature flag, and writes them into the binding.
 * The dismiss button clears the consultation in that shared, activity-scoped model before closing.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.DataStampDialogBinding
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags

/**
 * Shows who authorised and who entered the current consultation, read from the activity-scoped
 * SelectedConsultationViewModel.
 */
class DataStampDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * Fetched in onViewCreated with the activity as owner, so it is the same instance that other
     * users of that CareRecordActivity's ViewModelProvider receive.
     */
    private var viewModel: SelectedConsultationViewModel? = null

    private lateinit var dataStampDialogBinding: DataStampDialogBinding
    /**
     * Set in onAttach, which runs before onViewCreated, so the lateinit read there is initialised;
     * the cast throws ClassCastException if the host is any other activity.
     */
    private lateinit var careRecordActivity: CareRecordActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataStampDialogBinding = DataStampDialogBinding.inflate(inflater, container, false)
        return dataStampDialogBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val instance = EMISMobileApplication.getInstance()
        // When no application instance is available, sizing is skipped and the window keeps its
        // default size and gravity.
        if (instance != null) {
            // Half the screen width on tablets, the full display width otherwise
            val width = if (AppUtils.isTablet()) {
                instance.screenWidth / 2
            } else {
                instance.resources.displayMetrics.widthPixels
            }

            val dialogHeight = AppUtils.getDialogHeight(instance)
            // Multiplying before dividing keeps integer precision: with a dialog height of 1200
            // and a ratio of 3/4, 1200*3/4 gives 900, whereas dividing 3 by 4 first would give 0.
            val height = dialogHeight * resources
                .getInteger(CareRecordResources.IntegerRes.dialog_height_numerator) / resources
                .getInteger(CareRecordResources.IntegerRes.dialog_height_denominator)

            // With no dialog or window, the safe calls skip both layout calls.
            val window = getDialog()?.getWindow()

            window?.setLayout(width, height)
            window?.setGravity(Gravity.CENTER)
        }

        viewModel = ViewModelProvider(careRecordActivity).get(SelectedConsultationViewModel::class.java)
        dataStampDialogBinding.dismissButton.setOnClickListener(this)

        // Each field keeps this initial value when the chosen accessor returns no consultation.
        var authorisingUserName: String = ""
        var authorisingUserServiceName: String = ""
        var authorisingUserJobCategoryName: String = ""
        var enteredByUserName: String = ""
        var enteredByServiceName: String = ""
        var enteredByJobCategoryName: String = ""

        // The flag selects which consultation model the stamp is read from
        if (UserFeatureFlags.isFeature23Enabled()) {
            // Both branches copy the same six properties, each passed through
            // AppUtils.getValidString, but this branch reads getNewEditConsultation instead of
            // getConsultation.
            val consultation = viewModel?.getNewEditConsultation()
            if (consultation != null) {
                authorisingUserName = AppUtils.getValidString(consultation.authorisingUserName)
                authorisingUserServiceName = AppUtils.getValidString(consultation.authorisingUserServiceName)
                authorisingUserJobCategoryName = AppUtils.getValidString(consultation.authorisingUserJobCategoryName)
                enteredByUserName = AppUtils.getValidString(consultation.enteredByUserName)
                enteredByServiceName = AppUtils.getValidString(consultation.enteredByServiceName)
                enteredByJobCategoryName = AppUtils.getValidString(consultation.enteredByJobCategoryName)
            }
        } else {
            val consultation = viewModel?.getConsultation()
            if (consultation != null) {
                authorisingUserName = AppUtils.getValidString(consultation.authorisingUserName)
                authorisingUserServiceName = AppUtils.getValidString(consultation.authorisingUserServiceName)
                authorisingUserJobCategoryName = AppUtils.getValidString(consultation.authorisingUserJobCategoryName)
                enteredByUserName = AppUtils.getValidString(consultation.enteredByUserName)
                enteredByServiceName = AppUtils.getValidString(consultation.enteredByServiceName)
                enteredByJobCategoryName = AppUtils.getValidString(consultation.enteredByJobCategoryName)
            }
        }

        dataStampDialogBinding.authorisingUserText.text = authorisingUserName
        dataStampDialogBinding.authorisingUserServiceText.text = authorisingUserServiceName
        dataStampDialogBinding.authorisingUserJobCategoryText.text = authorisingUserJobCategoryName
        dataStampDialogBinding.enteredByUserText.text = enteredByUserName
        dataStampDialogBinding.enteredByServiceText.text = enteredByServiceName
        dataStampDialogBinding.enteredByJobCategoryText.text = enteredByJobCategoryName
    }

    override fun onClick(view: View?) {
        // A null view is ignored, and only the dismiss button's id triggers any action.
        if (view == null) {
            return
        }
        if (view.id == CareRecordResources.ViewIds.data_stamp_dismiss_button) {
            // This clears the consultation in the activity-scoped model, which other screens of
            // the same activity share, before the dialog closes.
            viewModel?.setConsultation(null)
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    companion object {
        /**
         * Attaches an empty argument Bundle; the dialog reads nothing from it, because all its
         * data comes from the view model.
         */
        fun newInstance(): DataStampDialog {
            val frag = DataStampDialog()
            frag.setArguments(Bundle())
            return frag
        }
    }
}
