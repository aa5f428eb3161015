/*
 * Shows a dialog that asks why a care plan is being deleted, checks that a reason was given, and
 * writes a deletion record to the care record store. The host activity is captured in onAttach,
 * and the view model and store are set in onViewCreated. The care plan is read once from the view
 * model's current state, the first time it is needed. The radio buttons and the free-text input
 * each report to one shared listener, which toggles the error labels and shows or hides the
 * other-reason input. A confirmed deletion refreshes the care record pager fragment, shows it
 * again and closes the dialog.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources.LayoutIds
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.binding.DeleteCarePlanPopupFragmentBinding
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

class DeleteCarePlanFragment : BaseDialogFragment(), TextWatcher, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    private lateinit var binding: DeleteCarePlanPopupFragmentBinding
    /**
     * Set in onAttach, which runs before onViewCreated and any click, so later uses can rely on
     * it.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var carePlanViewModel: CarePlanViewModel
    /**
     * Nullable until onViewCreated assigns it; onClick calls it with ?. so no record is written
     * while it is null.
     */
    private var carePlanDeleter: CareRecordStore? = null
    /**
     * Evaluated once, on first access, which is in onViewCreated after carePlanViewModel is
     * assigned; reading it earlier would throw for the uninitialised lateinit. Later changes to
     * the LiveData are not picked up, and it is null if the state holds no value.
     */
    private val carePlanBase by lazy {
        ((carePlanViewModel.carePlanState as LiveData<CarePlanModel>)).value?.carePlanBase
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflatedView = layoutInflater.inflate(LayoutIds.delete_care_plan_popup_fragment, container, false)

        // Builds the binding by hand, so the argument order must match the binding constructor.
        // The cast requires the layout root to be a LinearLayout, and each requireView fails fast
        // if its id is absent.
        binding = DeleteCarePlanPopupFragmentBinding(
            inflatedView as LinearLayout,
            inflatedView.requireView(ViewIds.care_plan_name),
            inflatedView.requireView(ViewIds.reason_error),
            inflatedView.requireView(ViewIds.first_reason_radio_button),
            inflatedView.requireView(ViewIds.second_reason_radio_button),
            inflatedView.requireView(ViewIds.third_reason_radio_button),
            inflatedView.requireView(ViewIds.other_reason_radio_button),
            inflatedView.requireView(ViewIds.other_reason_error),
            inflatedView.requireView(ViewIds.other_reason_input),
            inflatedView.requireView(ViewIds.reason_radio_group),
            inflatedView.requireView(ViewIds.reason_label),
            inflatedView.requireView(ViewIds.cancel_button),
            inflatedView.requireView(ViewIds.delete_button)
        )

        return binding.root
    }

    // Looks up a view the layout must contain and fails with its resource name if it is missing.
    private fun <T : View> View.requireView(id: Int): T =
        findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        carePlanDeleter = GsonProvider.create()
        // ViewModelProvider scoped to the activity returns the same CarePlanViewModel instance the
        // activity and its other fragments share, which is where carePlanState comes from.
        carePlanViewModel =
            activity?.let { ViewModelProvider(it).get(CarePlanViewModel::class.java) } ?: throw Exception("Invalid Activity")

        binding.reasonLabel.text = AppUtils.markRequired(careRecordActivity.getString(Strings.reason_for_deletion))
        binding.deleteButton.setOnClickListener(this)
        binding.cancelButton.setOnClickListener(this)
        binding.firstReasonRadioButton.setOnCheckedChangeListener(this)
        binding.secondReasonRadioButton.setOnCheckedChangeListener(this)
        binding.thirdReasonRadioButton.setOnCheckedChangeListener(this)
        binding.otherReasonRadioButton.setOnCheckedChangeListener(this)
        carePlanBase?.let { binding.carePlanName.text = it.name }
        binding.otherReasonInput.addTextChangedListener(this)

        activity?.let {
            // Tablets get the dialog width from AppUtils, while phones use the full screen width
            // in pixels.
            val width = when (AppUtils.isTablet()) {
                true -> AppUtils.getDialogWidth(it)
                false -> it.resources.displayMetrics.widthPixels
            }
            val height = AppUtils.getDialogHeight(it)
            dialog?.let { dialog ->
                AppUtils.setWindowWidth(this.view, dialog.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
                AppUtils.setWindowHeight(this.view, dialog.window, height)
                // Blocks dismissal by tapping outside, so the dialog closes only through Cancel,
                // Delete or the back action.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setOnDismissListener(this)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity; any other context makes this cast throw.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.delete_button -> {
                // Validation has two failure cases: no radio button checked (RadioGroup reports
                // -1) shows reasonError, and Other checked with empty text shows otherReasonError.
                var isComplete = true
                if (binding.reasonRadioGroup.checkedRadioButtonId == -1) {
                    binding.reasonError.visibility = View.VISIBLE
                    binding.otherReasonInput.requestFocus()
                    isComplete = false
                } else if (binding.otherReasonRadioButton.isChecked) {
                    if (binding.otherReasonInput.text?.isEmpty() == true) {
                        binding.otherReasonError.visibility = View.VISIBLE
                        binding.reasonLabel.requestFocus()
                        isComplete = false
                    }
                }

                if (isComplete) {
                    // Other uses the typed text, and any other choice uses the checked button's
                    // label. For example, checking the second button stores that button's
                    // displayed text as the reason.
                    val reason = when (val checkedId = binding.reasonRadioGroup.checkedRadioButtonId) {
                        -1 -> null
                        ViewIds.other_reason_radio_button -> binding.otherReasonInput.text.toString()
                        else -> (binding.reasonRadioGroup.findViewById<View>(checkedId) as RadioButton).text.toString()
                    }
                    // The record is written only when the care plan, slot id, patient id and user
                    // are all non-null; if any is missing, nothing is stored. Navigation below
                    // still depends only on the care plan being present.
                    carePlanBase?.let {
                        careRecordActivity.slot?.slotId?.let { slotId ->
                            UserSessionCache.patient?.id?.let { primaryCareProviderId ->
                                UserSessionCache.user?.let { user ->
                                    carePlanDeleter?.markCarePlanDeleted(
                                        LocalDeleteCarePlan(
                                            slotId,
                                            it.patientId,
                                            primaryCareProviderId,
                                            it.guid,
                                            reason,
                                            it.lastModified,
                                            it.name,
                                            user.userId,
                                            false,
                                            null
                                        )
                                    )
                                }
                            }
                        }

                        // The cast throws if no fragment is registered under the tag
                        // "care_record_pager" or if it has another type.
                        val primaryFragment = careRecordActivity.supportFragmentManager
                            .findFragmentByTag("care_record_pager") as CareRecordPagerFragment
                        // Refreshes the pager's slot count before it is shown again, so the count
                        // reflects the record just written.
                        primaryFragment.syncSlotCount()
                        careRecordActivity.replaceFragment(primaryFragment)
                    }
                    // Runs for every complete submission, even when the care plan was null and
                    // nothing was written.
                    dismiss()
                }
            }

            ViewIds.cancel_button -> dismiss()
        }
    }

    /**
     * Every checked-state change hides reasonError, since a reason has now been picked.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        val shouldHide =
            when (button?.id) {
                ViewIds.first_reason_radio_button -> true
                ViewIds.second_reason_radio_button -> true
                ViewIds.third_reason_radio_button -> true
                else -> false
            }

        if (shouldHide) {
            // Checking one of the three fixed reasons clears and hides the free text, so a later
            // switch back to Other starts empty and must be filled in again to pass validation.
            if (isChecked) {
                binding.otherReasonInput.text?.clear()
                binding.otherReasonInput.visibility = View.GONE
            }
        } else if (button?.id == ViewIds.other_reason_radio_button) {
            // The Other button alone controls whether the input is shown, following its checked
            // state both ways.
            binding.otherReasonInput.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        binding.reasonError.visibility = View.GONE
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Hides the other-reason error when the changed text matches the input's current text by
        // hash code, so typing clears an earlier empty-text error.
        if (binding.otherReasonInput.text.hashCode() == s.hashCode()) {
            binding.otherReasonError.visibility = View.GONE
        }
    }

    /**
     * TextWatcher requires this callback, but the dialog needs no action before text changes.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * TextWatcher requires this callback, but the dialog needs no action after text changes.
     */
    override fun afterTextChanged(s: Editable?) = Unit

    companion object
}
