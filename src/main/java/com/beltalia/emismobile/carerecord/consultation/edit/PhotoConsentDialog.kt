/*
 * Lets the user record photo consent as yes or no and reports the choice to a result listener.
 * onAttach keeps the host CareRecordActivity, onCreateView builds the binding, and onViewCreated
 * joins the two. It takes the ConsultationViewModel owned by the "Add_Consultation" fragment,
 * sizes the window, pre-checks the button that matches the stored consent value and keeps Submit
 * disabled until a choice exists. On Submit, the checked button's text and the edit flag are put
 * on the activity's intent, which is passed to the listener with REQ_CODE_TAKE_PHOTO_CONSENT and
 * RESULT_OK before the dialog closes.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.PhotoConsentBinding
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment.DialogResultListener
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RadioGroupUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Dialog for display photo consent values.
 */
class PhotoConsentDialog : BaseDialogFragment(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * A reference to the object used for result callbacks.
     */
    var listener: DialogResultListener? = null

    /**
     * Null until onViewCreated reads it from arguments, and stays null if there are none; it is
     * sent back as the "editConsent" extra.
     */
    private var fromEditConsent: Boolean? = null

    /**
     * Instance of photo consent binding
     */
    private lateinit var binding: PhotoConsentBinding

    companion object {
        /**
         * Creates a new instance of this fragment
         */
        fun newInstance(isEditConsent: Boolean) = PhotoConsentDialog().apply {
            val params = Bundle()
            // This key must match the one onViewCreated reads.
            params.putBoolean("isFromEditConsent", isEditConsent)
            arguments = params
        }
    }

    /**
     * Consultation view model
     */
    private var viewModel: ConsultationViewModel? = null

    /**
     * Reference to the parent activity
     */
    private lateinit var activity: CareRecordActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutView = layoutInflater.inflate(CareRecordResources.LayoutIds.fragment_photo_consent, container, false)

        // Each lookup throws with the resource name if the layout lacks that view, so the binding
        // never holds a missing widget.
        val yesButton = layoutView.findViewById<AppCompatRadioButton>(CareRecordResources.ViewIds.photo_consent_yes)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.photo_consent_yes))
        val noButton = layoutView.findViewById<AppCompatRadioButton>(CareRecordResources.ViewIds.photo_consent_no)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.photo_consent_no))
        val radioGroup = layoutView.findViewById<RadioGroup>(CareRecordResources.ViewIds.photo_consent_radio_group)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.photo_consent_radio_group))
        val cancelButton = layoutView.findViewById<EmisTextView>(CareRecordResources.ViewIds.photo_consent_cancel)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.photo_consent_cancel))
        val submitButton = layoutView.findViewById<EmisTextView>(CareRecordResources.ViewIds.photo_consent_submit)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.photo_consent_submit))

        binding = PhotoConsentBinding(
                layoutView as LinearLayout,
                yesButton,
                noButton,
                radioGroup,
                cancelButton,
                submitButton)
        return binding.rootLayout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when hosted by any other activity; onViewCreated depends on
        // this field being set.
        activity = context as CareRecordActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is shared with the add consultation fragment
        val consultationFragment = activity.supportFragmentManager.findFragmentByTag("Add_Consultation")
        viewModel = consultationFragment?.let {
            // Scoping the provider to that fragment returns the same view model instance the
            // fragment uses, so the stored consent value is shared. If the fragment is not found,
            // an exception with the error string is thrown.
            ViewModelProvider(it, SavedStateViewModelFactory(activity.application, it))
                    .get(ConsultationViewModel::class.java)
        } ?: throw Exception(activity.getString(CareRecordResources.Strings.consultation_view_model_error))

        val fragmentActivity = getActivity()
        if (fragmentActivity != null) {
            var width: Int = fragmentActivity.resources.displayMetrics.widthPixels

            // Phones use the full screen width; tablets use the dialog width from AppUtils.
            if (AppUtils.isTablet) {
                width = AppUtils.getDialogWidth(fragmentActivity)
            }

            val height = AppUtils.getDialogHeight(fragmentActivity)
            AppUtils.setWindowWidth(getView(), getDialog()?.window, width, width)
            AppUtils.setWindowHeight(getView(), getDialog()?.window, height)
        }
        // The dialog can only be closed through Cancel or Submit, not by tapping outside it.
        getDialog()?.setCanceledOnTouchOutside(false)
        if (getActivity() is CareRecordActivity) {
            // Relies on CareRecordActivity implementing DialogInterface.OnDismissListener;
            // otherwise the cast throws.
            getDialog()?.setOnDismissListener((getActivity() as DialogInterface.OnDismissListener?)!!)
        }

        if (arguments != null) {
            fromEditConsent = arguments!!.getBoolean("isFromEditConsent")

        }

        // The listener is registered before the pre-check below, so checking a button there fires
        // onCheckedChanged and enables Submit for a value that is already stored.
        binding.photoConsentRadioGroup.setOnCheckedChangeListener(this)
        binding.submitButton.setOnClickListener(this)
        // Submit starts disabled and greyed out; onCheckedChanged enables it once yes or no is
        // chosen.
        binding.submitButton.isEnabled = false
        binding.submitButton.setTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.disabled_button_text))
        binding.cancelButton.setOnClickListener(this)
        // If no listener was set, the parent fragment is used. That parent must implement
        // DialogResultListener, or the cast throws. With no parent, results are dropped.
        if (listener == null) {
            val parent = parentFragment
            if (parent != null) {
                listener = parent as DialogResultListener?
            }
        }

        // Any stored value other than the consent or dissent values leaves both buttons unchecked.
        if (viewModel?.photoConsentValue == PhotoConsentEnum.PHOTO_HAS_EXPRESSED_CONSENT.value) {
            binding.yesButton.isChecked = true
        } else if (viewModel?.photoConsentValue == PhotoConsentEnum.PHOTO_HAS_EXPRESSED_DISSENT.value) {
            binding.noButton.isChecked = true
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            CareRecordResources.ViewIds.photo_consent_submit -> {

                var str: String? = ""

                // Guards against a submit with no choice: when neither button is checked, the
                // click does nothing and the dialog stays open.
                val flag = binding.yesButton.isChecked || binding.noButton.isChecked
                if (flag) {
                    // The result carries the checked button's label text, falling back to an empty
                    // string if none is returned.
                    str = RadioGroupUtils.getCheckedRadioButtonText(binding.photoConsentRadioGroup) ?: ""
                    // This is the host activity's own intent, so the extras stay on it after the
                    // dialog closes; with no activity, the listener receives null.
                    val i = getActivity()?.getIntent()
                    i?.putExtra("photoConsentValue", str)
                    i?.putExtra("editConsent", fromEditConsent)
                    // With no listener the result is dropped, but the dialog is still dismissed.
                    listener?.onResult(RequestCode.REQ_CODE_TAKE_PHOTO_CONSENT.value, Activity.RESULT_OK, i)
                    dismiss()
                }
            }
            CareRecordResources.ViewIds.photo_consent_cancel -> {
                dismiss()
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, viewId: Int) {

        // Clearing the group reports an id of -1, which matches neither button and leaves Submit
        // as it was.
        if (viewId == CareRecordResources.ViewIds.photo_consent_yes || viewId == CareRecordResources.ViewIds.photo_consent_no) {
            binding.submitButton.isEnabled = true
            binding.submitButton.setTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.enabled_button_text))
        }
    }
}
