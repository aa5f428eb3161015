/*
 * Shows a warning dialog about an unsecured device, worded by the isDeviceRooted argument passed
 * through newInstance. For a rooted device the title uses the rooted string and the secondary
 * button is hidden, so only the primary action is offered. Each click dismisses the dialog, then
 * calls the hosting activity's UnsecuredDevicePopupListener. The secondary button calls
 * onSecondaryAction followed by onPrimaryAction; the primary button calls only onPrimaryAction.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.framework.ResourceIds.CommonStrings
import com.beltalia.emismobile.framework.ResourceIds.LayoutIds
import com.beltalia.emismobile.framework.ResourceIds.ViewIds
import com.beltalia.emismobile.framework.binding.UnsecuredDevicePopupBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class UnsecuredDevicePopupFragment : BaseDialogFragment(), View.OnClickListener {
    private var listener: UnsecuredDevicePopupListener? = null
    private var deviceRooted: Boolean = false
    private lateinit var unsecuredDevicePopupBinding: UnsecuredDevicePopupBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement UnsecuredDevicePopupListener, or this cast throws
        // ClassCastException.
        listener = context as UnsecuredDevicePopupListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let { AnalyticsHelper.trackScreen(it, "Unsecured Device Popup Screen") }

        // Missing arguments leave deviceRooted false, so the non-rooted title and both buttons are
        // shown.
        arguments?.let {
            deviceRooted = it.getBoolean("isDeviceRooted")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.UnsecuredDevicePopupFragment, container, false)

        // Looks up a view of the layout and fails with its resource name when it is missing.
        fun <T : View> requireView(id: Int): T = view.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val primaryText: EmisTextView = requireView(ViewIds.UnsecureDevicePopupPrimary)
        val messageText: EmisTextView = requireView(ViewIds.UnsecureDevicePopupMessage)
        val titleText: EmisTextView = requireView(ViewIds.UnsecureDevicePopupTitle)
        val root = view as LinearLayout
        val secondaryText: EmisTextView = requireView(ViewIds.UnsecureDevicePopupSecondary)
        unsecuredDevicePopupBinding = UnsecuredDevicePopupBinding(root, primaryText, messageText, titleText, root, secondaryText)

        // A tap outside the dialog does not dismiss it, so the user has to choose one of the
        // buttons.
        dialog?.setCanceledOnTouchOutside(false)
        return unsecuredDevicePopupBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sizes the dialog window to wrap its content in both directions.
        AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        AppUtils.setWindowHeight(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT)

        unsecuredDevicePopupBinding.unsecureDevicePopupSecondaryText?.setOnClickListener(this)
        if (deviceRooted) {
            unsecuredDevicePopupBinding.unsecureDevicePopupSecondaryText?.visibility = View.GONE
        } else {
            unsecuredDevicePopupBinding.unsecureDevicePopupSecondaryText?.visibility = View.VISIBLE
        }
        unsecuredDevicePopupBinding.unsecureDevicePopupPrimaryText?.setOnClickListener(this)
        if (deviceRooted) {
            unsecuredDevicePopupBinding.unsecureDevicePopupTitleText?.text = resources.getString(CommonStrings.UnsecuredDeviceTitleRooted)
        } else {
            unsecuredDevicePopupBinding.unsecureDevicePopupTitleText?.text = resources.getString(CommonStrings.UnsecuredDeviceTitle)
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        // Dismissal comes first, then the listener calls. The secondary path also runs the primary
        // action afterwards, so both buttons end with onPrimaryAction.
        if (id == ViewIds.UnsecureDevicePopupSecondary) {
            dismiss()
            listener?.onSecondaryAction()
            listener?.onPrimaryAction()
        } else if (id == ViewIds.UnsecureDevicePopupPrimary) {
            dismiss()
            listener?.onPrimaryAction()
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach takes as the listener.
     */
    interface UnsecuredDevicePopupListener {
        fun onPrimaryAction()
        fun onSecondaryAction()
    }

    companion object {
        /**
         * Storing the flag in arguments lets it survive recreation, since onCreate reads it back
         * from there.
         */
        fun newInstance(isDeviceRooted: Boolean): UnsecuredDevicePopupFragment {
            val fragment = UnsecuredDevicePopupFragment()
            val args = Bundle()
            args.putBoolean("isDeviceRooted", isDeviceRooted)
            fragment.arguments = args
            return fragment
        }
    }
}
