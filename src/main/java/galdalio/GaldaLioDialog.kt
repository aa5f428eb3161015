/*
 * Dialog fragment whose lifecycle callbacks run in order: onAttach keeps the activity, onCreate
 * resolves the listener and reads the arguments, onCreateView builds the binding by hand, and
 * onViewCreated sizes the window, labels both radios with their counts and checks the one matching
 * the current filter. The binding is lateinit, so it is usable only from onCreateView onward.
 * Radio changes relabel the apply button, apply reports the choice through the listener, and only
 * the two buttons close the dialog.
 */
package galdalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.FragmentGaldaLioBinding
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Lets the user pick all or mobile-only consultations. The choice goes to DialogResultListener with the
 * request code from the arguments.
 */
class GaldaLioDialog: BaseDialogFragment(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener {

    /**
     * Set in onAttach; while it is null, onViewCreated skips window sizing.
     */
    private var activity: Activity? = null
    /**
     * Null only when the fragment has no arguments, in which case neither radio gets checked.
     */
    private var filterApplied: Boolean? = false
    private var allConsultationsCount: Int? = null
    private var mobileConsultationsCount: Int? = null
    /**
     * Stays 0 without arguments and is passed back unchanged in onResult.
     */
    private var requestCode = 0
    private var listener: BaseDialogFragment.DialogResultListener? = null
    private lateinit var fragmentGaldaLioBinding: FragmentGaldaLioBinding


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        activity = context as Activity
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A parent fragment takes precedence over the activity; a failed cast is swallowed,
        // leaving listener null so apply clicks are ignored.
        if (listener == null) {
            try {
                listener = if (parentFragment != null) {
                    parentFragment as BaseDialogFragment.DialogResultListener
                } else {
                    activity as BaseDialogFragment.DialogResultListener
                }
            } catch (ignored: Exception) {
                /*NO-OP*/
            }
        }

        // Bundle getters default to false and 0 for absent keys, so these fields are null only
        // when arguments itself is null.
        filterApplied = arguments?.getBoolean(PARAM_FILTER)
        mobileConsultationsCount = arguments?.getInt(PARAM_MOBILE_CONSULTATION)
        allConsultationsCount = arguments?.getInt(PARAM_ALL_CONSULTATION)
        requestCode = arguments?.getInt(PARAM_REQUEST_CODE) ?: 0
    }


    /**
     * Keys read from the arguments in onCreate; the code building those arguments must use the
     * same strings.
     */
    companion object {
        private const val PARAM_FILTER = "isFilterApplied"
        private const val PARAM_MOBILE_CONSULTATION = "mobileConsultationsCount"
        private const val PARAM_ALL_CONSULTATION = "allConsultationsCount"
        private const val PARAM_REQUEST_CODE = "requestCode"
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_consultation_filter, container, false)

        // Holds the ID being looked up, so the error below names the first view the layout lacks.
        var missingId = R.id.cancel_button
        val cancelButton = view.findViewById<EmisTextView>(missingId)
        if (cancelButton != null) {
            missingId = R.id.apply_button
            val applyButton = view.findViewById<EmisTextView>(missingId)
            if (applyButton != null) {
                missingId = R.id.filter_group
                val filterGroup = view.findViewById<RadioGroup>(missingId)
                if (filterGroup != null) {
                    missingId = R.id.all_radio
                    val allRadio = view.findViewById<AppCompatRadioButton>(missingId)
                    if (allRadio != null) {
                        missingId = R.id.mobile_radio
                        val mobileRadio = view.findViewById<AppCompatRadioButton>(missingId)
                        if (mobileRadio != null) {
                            // Casting the root fails with ClassCastException if the layout's root
                            // is not a LinearLayout.
                            fragmentGaldaLioBinding = FragmentGaldaLioBinding(
                                    view as LinearLayout,
                                    cancelButton,
                                    applyButton,
                                    filterGroup,
                                    allRadio,
                                    mobileRadio
                            )

                            // Back presses and outside touches no longer dismiss the dialog; only
                            // the two buttons close it.
                            isCancelable = false
                            return fragmentGaldaLioBinding.root
                        }
                    }
                }
            }
        }

        // a required child view is missing from the inflated layout
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        if (activity != null) {
            // Tablets take the width from AppUtils.getDialogWidth; other devices use the full
            // display width in pixels.
            val width = if (AppUtils.isTablet()) AppUtils.getDialogWidth(activity) else activity.resources.displayMetrics.widthPixels
            val height = AppUtils.getDialogHeight(activity)
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }

        fragmentGaldaLioBinding.allRadio.text = String.format(resources.getString(FrameworkR.string.all_consultations), allConsultationsCount)
        fragmentGaldaLioBinding.mobileRadio.text = String.format(resources.getString(FrameworkR.string.mobile_consultations), mobileConsultationsCount)
        fragmentGaldaLioBinding.applyButton.setOnClickListener(this)
        fragmentGaldaLioBinding.cancelButton.setOnClickListener(this)
        fragmentGaldaLioBinding.filterGroup?.setOnCheckedChangeListener(this)
        // Example: filterApplied true checks mobile, false checks all, and null checks neither,
        // leaving the apply label as laid out.
        fragmentGaldaLioBinding.mobileRadio.isChecked = filterApplied == true
        fragmentGaldaLioBinding.allRadio.isChecked = filterApplied == false

        // Sets the apply label to the count of the checked option; for example, all checked with
        // 12 consultations formats show_results with 12.
        if (fragmentGaldaLioBinding.filterGroup?.checkedRadioButtonId == R.id.all_radio) {
            fragmentGaldaLioBinding.applyButton.text = String.format(resources.getString(R.string.show_results), allConsultationsCount)
        } else if (fragmentGaldaLioBinding.filterGroup?.checkedRadioButtonId == R.id.mobile_radio) {
            fragmentGaldaLioBinding.applyButton.text = String.format(resources.getString(R.string.show_results), mobileConsultationsCount)
        }
    }


    override fun onClick(view: View) {
        val id = view.id

        // With no listener or NO_REQ_CODE only cancel acts, and it still closes the dialog.
        if ((listener == null || requestCode == RequestCode.NO_REQ_CODE.value) && id != R.id.cancel_button) return

        when (id) {
            R.id.apply_button -> {
                // The extra is written into the activity's own intent object, which is then passed
                // on as the result data.
                val data: Intent? = activity?.intent
                // Mobile marks the filter icon as changed and all clears it; with neither checked
                // no extra is written, but RESULT_OK is still sent.
                if (fragmentGaldaLioBinding.filterGroup.checkedRadioButtonId == R.id.all_radio) {
                    data?.putExtra("changeFilterIcon", false)

                } else if (fragmentGaldaLioBinding.filterGroup.checkedRadioButtonId == R.id.mobile_radio) {
                    data?.putExtra("changeFilterIcon", true)
                }

                listener?.onResult(requestCode, Activity.RESULT_OK, data)
                // Dismisses only after the listener has been called.
                dismiss()
            }
            R.id.cancel_button -> dismiss()
        }
    }


    /**
     * Reads the group's checked ID rather than id; when checks are cleared it is -1, matches
     * neither branch, and the label is kept.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup?, id: Int) {
        if (radioGroup?.checkedRadioButtonId == R.id.all_radio) {
            fragmentGaldaLioBinding.applyButton.text = String.format(resources.getString(R.string.show_results), allConsultationsCount)
        } else if (radioGroup?.checkedRadioButtonId == R.id.mobile_radio) {
            fragmentGaldaLioBinding.applyButton.text = String.format(resources.getString(R.string.show_results), mobileConsultationsCount)
        }
    }
}
