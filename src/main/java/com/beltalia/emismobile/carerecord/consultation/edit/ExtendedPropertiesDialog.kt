/*
 * Shows a dialog with extra details of a consultation: its duration and, when the session check
 * passes, its travel time, travel mileage and accompanying HCP names. onAttach keeps the host
 * CareRecordActivity, and onCreateView builds the binding from the inflated layout. onViewCreated
 * then sizes the window, gets the activity-scoped SelectedConsultationViewModel and fills the text
 * fields from its consultation. The close button clears that shared consultation and dismisses the
 * dialog, and callers create instances through newInstance.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ExtendedPropertiesDialogBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags

/**
 * Implements OnClickListener itself, so the close button's clicks arrive in onClick.
 */
class ExtendedPropertiesDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Null until onViewCreated assigns it; onClick uses a safe call, so a click before then only
     * dismisses.
     */
    private var viewModel: SelectedConsultationViewModel? = null

    /**
     * Set in onAttach, which runs before onCreateView and onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    /**
     * Assigned in onCreateView; onViewCreated and showOptionalFields both rely on it being set
     * first.
     */
    private lateinit var extendedPropertiesDialogBinding: ExtendedPropertiesDialogBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false; the root must be a ConstraintLayout, or the cast below
        // throws ClassCastException.
        val rootView = inflater.inflate(CareRecordResources.LayoutIds.extended_properties_dialog, container, false)

        // Looks up a required child view, failing with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T =
                rootView.findViewById<T>(id)
                        ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        // Arguments are positional and must follow the binding constructor's parameter order; each
        // requireChild call infers its view type from the parameter it fills.
        extendedPropertiesDialogBinding = ExtendedPropertiesDialogBinding(rootView as ConstraintLayout,
                requireChild(CareRecordResources.ViewIds.close_button),
                requireChild(CareRecordResources.ViewIds.first_optional_row),
                requireChild(CareRecordResources.ViewIds.first_optional_divider),
                requireChild(CareRecordResources.ViewIds.duration_row),
                requireChild(CareRecordResources.ViewIds.accompanying_hcp_names_value),
                requireChild(CareRecordResources.ViewIds.first_caption),
                requireChild(CareRecordResources.ViewIds.duration_value),
                requireChild(CareRecordResources.ViewIds.second_caption),
                requireChild(CareRecordResources.ViewIds.travel_mileage_value),
                requireChild(CareRecordResources.ViewIds.third_caption),
                requireChild(CareRecordResources.ViewIds.travel_time_value),
                requireChild(CareRecordResources.ViewIds.second_optional_row),
                requireChild(CareRecordResources.ViewIds.second_optional_divider),
                requireChild(CareRecordResources.ViewIds.third_optional_row),
                requireChild(CareRecordResources.ViewIds.third_optional_divider))

        return extendedPropertiesDialogBinding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When no application instance is available, window sizing is skipped and the dialog keeps
        // its default size.
        val emisMobileApplication = EMISMobileApplication.getInstance()
        if (null != emisMobileApplication) {
            // Half the screen width on tablets; height is a fraction of the standard dialog height
            val width: Int = if (true == AppUtils.isTablet()) (emisMobileApplication.screenWidth / 2) else (emisMobileApplication.resources.displayMetrics!!.widthPixels)
            // Only the height uses this helper; the width comes from the screen values chosen just
            // above.
            val dialogHeight: Int = AppUtils.getDialogHeight(emisMobileApplication)
            // Multiplies before dividing so integer division loses less; with a dialogHeight of
            // 1000 and a ratio of 3 over 4, this gives 3000 / 4 = 750 pixels.
            val height = ((dialogHeight * resources.getInteger(CareRecordResources.IntegerRes.dialog_height_numerator)) / resources.getInteger(CareRecordResources.IntegerRes.dialog_height_denominator))
            // window is null when the fragment has no dialog, and both layout calls are then
            // skipped.
            val window = dialog?.window
            window?.setLayout(width, height)
            window?.setGravity(Gravity.CENTER)
        }

        // Scoped to the activity, so this dialog shares its SelectedConsultationViewModel instance with
        // everything else that obtains it from the same activity.
        viewModel = ViewModelProvider(careRecordActivity, SavedStateViewModelFactory(careRecordActivity.application, careRecordActivity)).get(SelectedConsultationViewModel::class.java)
        extendedPropertiesDialogBinding.closeButton.setOnClickListener(this)

        // The flag only chooses where the consultation comes from: getCurrentConsultation when it
        // is on, getConsultation when it is off. Both branches fill the same fields in the same
        // way.
        if (UserFeatureFlags.isFeature23Enabled()) {
            val bean = viewModel?.getCurrentConsultation()
            // With no consultation in the view model, every field keeps the text the layout gives
            // it.
            if (null != bean) {
                // A null or empty duration shows the placeholder; otherwise the unit suffix is
                // appended, so "30" is shown as "30" followed by the time suffix.
                if (false == android.text.TextUtils.isEmpty(bean.duration)) {
                    extendedPropertiesDialogBinding.durationValue.setText(bean.duration + careRecordActivity.getString(CareRecordResources.Strings.time_unit_suffix))
                } else {
                    extendedPropertiesDialogBinding.durationValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                }
                // When this check fails, the optional rows are not made visible, and travel and
                // HCP values are not set at all.
                if (AppUtils.isSessionIdAtLeast(2)) {
                    // Reveals the three optional rows and their dividers before their values are
                    // written.
                    showOptionalFields()
                    if (false == android.text.TextUtils.isEmpty(bean.travelTime)) {
                        extendedPropertiesDialogBinding.travelTimeValue.setText(bean.travelTime + careRecordActivity.getString(CareRecordResources.Strings.time_unit_suffix))
                    } else {
                        extendedPropertiesDialogBinding.travelTimeValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                    // Mileage takes the distance suffix, while travel time above takes the time
                    // suffix.
                    if (false == android.text.TextUtils.isEmpty(bean.travelMileage)) {
                        extendedPropertiesDialogBinding.travelMileageValue.setText(bean.travelMileage + careRecordActivity.getString(CareRecordResources.Strings.distance_unit_suffix))
                    } else {
                        extendedPropertiesDialogBinding.travelMileageValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                    // Names are shown exactly as stored, with no suffix added.
                    if (false == android.text.TextUtils.isEmpty(bean.accompanyingHcpNames)) {
                        extendedPropertiesDialogBinding.accompanyingHcpNamesValue.setText(bean.accompanyingHcpNames)
                    } else {
                        extendedPropertiesDialogBinding.accompanyingHcpNamesValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                }
            }
        } else {
            // Applies the same filling rules as the branch above to the result of getConsultation.
            val bean = viewModel?.getConsultation()
            if (null != bean) {
                if (false == android.text.TextUtils.isEmpty(bean.duration)) {
                    extendedPropertiesDialogBinding.durationValue.setText(bean.duration + careRecordActivity.getString(CareRecordResources.Strings.time_unit_suffix))
                } else {
                    extendedPropertiesDialogBinding.durationValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                }
                // Uses the same session check as the flag-on branch, so the optional rows appear
                // under the same condition.
                if (AppUtils.isSessionIdAtLeast(2)) {
                    showOptionalFields()
                    if (false == android.text.TextUtils.isEmpty(bean.travelTime)) {
                        extendedPropertiesDialogBinding.travelTimeValue.setText(bean.travelTime + careRecordActivity.getString(CareRecordResources.Strings.time_unit_suffix))
                    } else {
                        extendedPropertiesDialogBinding.travelTimeValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                    if (false == android.text.TextUtils.isEmpty(bean.travelMileage)) {
                        extendedPropertiesDialogBinding.travelMileageValue.setText(bean.travelMileage + careRecordActivity.getString(CareRecordResources.Strings.distance_unit_suffix))
                    } else {
                        extendedPropertiesDialogBinding.travelMileageValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                    if (false == android.text.TextUtils.isEmpty(bean.accompanyingHcpNames)) {
                        extendedPropertiesDialogBinding.accompanyingHcpNamesValue.setText(bean.accompanyingHcpNames)
                    } else {
                        extendedPropertiesDialogBinding.accompanyingHcpNamesValue.setText(getString(CareRecordResources.Strings.empty_value_placeholder))
                    }
                }
            }
        }
    }

    /**
     * Makes all three optional rows and their dividers visible; nothing in this class hides them
     * again.
     */
    private fun showOptionalFields() {
        extendedPropertiesDialogBinding.thirdOptionalRow.visibility = View.VISIBLE
        extendedPropertiesDialogBinding.secondOptionalRow.visibility = View.VISIBLE
        extendedPropertiesDialogBinding.firstOptionalRow.visibility = View.VISIBLE
        extendedPropertiesDialogBinding.thirdOptionalDivider.visibility = View.VISIBLE
        extendedPropertiesDialogBinding.secondOptionalDivider.visibility = View.VISIBLE
        extendedPropertiesDialogBinding.firstOptionalDivider.visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that is not a CareRecordActivity makes this cast throw ClassCastException.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onClick(view: View?) {
        // A click with a null view ends here with no effect.
        val viewId = view?.id
                ?: return

        // Only the close button is handled; clicks from other ids fall through and do nothing.
        when (viewId) {
            CareRecordResources.ViewIds.close_button -> {
                // The view model is activity-scoped, so clearing the consultation here is visible
                // to every other screen that reads it from the same activity. That happens before
                // the dialog closes.
                viewModel?.setConsultation(null)
                dismiss()
            }
        }

    }


    companion object {
        /**
         * Attaches an empty arguments Bundle; the dialog reads its data from the view model, not
         * from its arguments.
         */
        fun newInstance(): ExtendedPropertiesDialog {
            val dialog = ExtendedPropertiesDialog()
            val bundle = Bundle()
            dialog.arguments = bundle
            return dialog
        }

    }
}
