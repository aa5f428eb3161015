/*
 * Shows a modal dialog whose title, HTML body and up to three button labels come from the
 * arguments bundle built by the factory methods, and reports the pressed button to a
 * DialogResultListener. onAttach records the host activity, onCreate finds the listener and copies
 * the arguments into fields, onCreateView builds and labels the views and wires clicks,
 * onViewCreated sizes the window, and onClick dismisses and reports. Arguments must be set through
 * newInstance before the fragment is added, because onCreate reads them.
 */
package com.beltalia.emismobile.framework.sync

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.ResourceIds.LayoutIds
import com.beltalia.emismobile.framework.ResourceIds.ViewIds
import com.beltalia.emismobile.framework.binding.TwoSectionBinding
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisTextView

class AlertDialogFragment: BaseDialogFragment(), View.OnClickListener {

    /**
     * Set in onAttach and also the source of the Intent sent back with each result, so results
     * carry null data if it is null.
     */
    private var hostActivity: Activity? = null

    private var title: String? = null
    private var body: String? = null
    private var positiveButtonName: String? = null
    private var negativeButtonName: String? = null
    private var neutralButtonName: String? = null
    /**
     * Zero when there are no arguments or no requestCode key; onClick sends nothing when it equals
     * RequestCode.NO_REQ_CODE.
     */
    private var requestCode = 0
    private var patientDetails: PatientDetails? = null

    private lateinit var fragmentDiscardPopupBinding: TwoSectionBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the context is not an Activity, so the dialog must
        // be hosted by an activity.
        hostActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attempt to get the parent listener, then failing that get the parent context
        if (listener == null) {
            // The parent fragment is tried first, then the activity if the parent fragment does
            // not implement DialogResultListener. A failed cast leaves listener null, so no results are
            // sent. A listener set before onCreate is kept.
            try {
                listener = (parentFragment as? DialogResultListener ?: hostActivity) as DialogResultListener
            }
            catch (e: Exception) {
                // Do nothing
            }
        }

        // Save variables for later when the OK or Cancel button is pressed
        val extras = arguments
        title = extras?.getString("title")
        // A missing body becomes an empty string, so Html.fromHtml in onCreateView always gets
        // non-null input.
        body = extras?.getString("body") ?: ""
        positiveButtonName = extras?.getString("positiveButtonName")
        neutralButtonName = extras?.getString("neutralButtonName")
        negativeButtonName = extras?.getString("negativeButtonName")
        // Bundle.getInt returns 0 for an absent key, and the elvis covers a null arguments bundle,
        // so both cases give 0.
        requestCode = extras?.getInt("requestCode") ?: 0
        // Only the overload that takes PatientDetails stores this key; otherwise it stays null.
        patientDetails = extras?.getParcelable("patientDetails")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(LayoutIds.discardPopup, container, false) as LinearLayout
        // Each required view is looked up and checked, so a layout missing one fails at once with
        // the resource name instead of failing later on a null view.
        val negativeButton = rootView.findViewById<EmisTextView>(ViewIds.negativeButton)
            ?: run {
                throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(ViewIds.negativeButton)
                )
            }
        val positiveButton = rootView.findViewById<EmisTextView>(ViewIds.positiveButton)
            ?: run {
                throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(ViewIds.positiveButton)
                )
            }
        val neutralButton = rootView.findViewById<EmisTextView>(ViewIds.neutralButton)
            ?: run {
                throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(ViewIds.neutralButton)
                )
            }
        val bodyText = rootView.findViewById<EmisTextView>(ViewIds.bodyText)
            ?: run {
                throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(ViewIds.bodyText)
                )
            }
        val titleText = rootView.findViewById<EmisTextView>(ViewIds.titleText)
            ?: run {
                throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(ViewIds.titleText)
                )
            }
        // rootView fills the first two slots; headerLayout, returned at the end of this method, is
        // read back from this binding.
        fragmentDiscardPopupBinding = TwoSectionBinding(
            rootView,
            rootView,
            negativeButton,
            positiveButton,
            neutralButton,
            bodyText,
            titleText,
        )

        // Apply the text for the title, body and buttons
        fragmentDiscardPopupBinding.footnoteView.text = title
        // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the deprecated
        // single-argument overload, which parses in the same legacy way.
        fragmentDiscardPopupBinding.footerView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(body)
        fragmentDiscardPopupBinding.subtitleView.text = positiveButtonName
        fragmentDiscardPopupBinding.titleView.text = negativeButtonName
        // A button with no label gets no click listener, so pressing it neither dismisses the
        // dialog nor reports a result.
        fragmentDiscardPopupBinding.subtitleView.setOnClickListener(if (positiveButtonName != null)
            this
        else
            null
        )
        fragmentDiscardPopupBinding.titleView.setOnClickListener(if (negativeButtonName != null)
            this
        else
            null
        )

        // Visibility changes only when a neutral label is given; without one the caption view
        // keeps its layout visibility and gets no listener.
        if (neutralButtonName != null) {
            fragmentDiscardPopupBinding.captionView.visibility = View.VISIBLE
            fragmentDiscardPopupBinding.captionView.text = neutralButtonName
            fragmentDiscardPopupBinding.captionView.setOnClickListener(this)
        }

        return fragmentDiscardPopupBinding.headerLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Set the width of the dialog to suit the current displayed information

        // If there is no host activity then the dialog will be the default size
        val hostActivity = this.hostActivity

        if (hostActivity != null) {
            // On tablets the width comes from AppUtils.getDialogWidth; on phones it is the full
            // display width, so a 1080-pixel-wide phone gets a 1080-pixel window.
            val width = when (AppUtils.isTablet()) {
                true -> AppUtils.getDialogWidth(hostActivity)
                else -> hostActivity.resources.displayMetrics.widthPixels
            }
            val height = AppUtils.getDialogHeight(hostActivity)
            AppUtils.setWindowWidth(view, dialog?.window, WindowManager.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }
    }

    override fun onClick(v: View) {

        val id = v.id

        // Dismissing first means the listener runs after the dialog has begun closing, whichever
        // button was pressed.
        dismiss()

        // A result goes out only when a listener was found and a real request code was given; the
        // branch depends on the clicked view's id, not on the binding field it was wired through.
        if (listener != null && requestCode != RequestCode.NO_REQ_CODE.value) {
            if (id == ViewIds.positiveButton) {
                val intent = hostActivity?.intent
                // The extra is written onto the host activity's own Intent, so it stays there
                // after the callback; when the fragment was built without details the extra is
                // null.
                intent?.putExtra("patientDetails", patientDetails)
                listener!!.onResult(requestCode, Activity.RESULT_OK, intent)
            } else if (id == ViewIds.neutralButton) {
                // RESULT_FIRST_USER lets the listener tell the neutral choice apart from OK and
                // CANCELED.
                listener!!.onResult(requestCode, Activity.RESULT_FIRST_USER, hostActivity?.intent)
            } else if (id == ViewIds.negativeButton && requestCode != RequestCode.REQ_CODE_PHOTO_UNAVAILABLE.value) {
                // Reached only for the negative button when the request code is not
                // REQ_CODE_PHOTO_UNAVAILABLE; with that code, a cancel sends no result.
                val intent = hostActivity?.intent
                listener!!.onResult(requestCode, Activity.RESULT_CANCELED, intent)
            }
        }
    }

    /**
     * Public so a caller can set it before the fragment is created; onCreate looks up a parent
     * only while this is still null.
     */
    var listener: DialogResultListener? = null

    // This is where arguments are passed in to this dialog fragment
    companion object Factory {
        /**
         * Each value goes into the arguments bundle so it is restored with the fragment, and
         * onCreate reads the same keys; a null label leaves its button without a click listener.
         */
        fun newInstance(title: String?, body: String?, positiveButtonName: String?,
                        neutralButtonName: String?, negativeButtonName: String?, requestCode: Int
        ): AlertDialogFragment {

            val extras = Bundle()
            extras.putString("title", title)
            extras.putString("body", body)
            extras.putString("positiveButtonName", positiveButtonName)
            extras.putString("neutralButtonName", neutralButtonName)
            extras.putString("negativeButtonName", negativeButtonName)
            extras.putInt("requestCode", requestCode)
            val fragment = AlertDialogFragment()
            fragment.arguments = extras
            return fragment
        }

        /**
         * Same as the other overload, but also stores the PatientDetails parcelable, which onClick
         * attaches to the positive-button result.
         */
        fun newInstance(
                details: PatientDetails, title: String?, body: String?, positiveButtonName: String?,
                neutralButtonName: String?, negativeButtonName: String?, requestCode: Int
        ): AlertDialogFragment {

            val extras = Bundle()
            extras.putString("title", title)
            extras.putString("body", body)
            extras.putString("positiveButtonName", positiveButtonName)
            extras.putString("neutralButtonName", neutralButtonName)
            extras.putString("negativeButtonName", negativeButtonName)
            extras.putInt("requestCode", requestCode)
            extras.putParcelable("patientDetails", details)
            val fragment = AlertDialogFragment()
            fragment.arguments = extras
            return fragment
        }
    }
}
