/*
 * Shows a dismissable message dialog whose title and message come from the arguments that
 * newInstance sets and onCreate reads back. onCreateView fills the layout and compares the title
 * with a string resource to decide between a dismiss-only variant and one that also offers a
 * settings action. onClick routes clicks by view id, either only closing the dialog or closing it
 * and opening the system Settings screen. The Activity captured in onAttach sizes the window in
 * onViewCreated.
 */
package com.beltalia.emismobile.framework.appinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.binding.InfoRowBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

class PopupDialogs : BaseDialogFragment(), View.OnClickListener {
    private lateinit var demographicWarningPopupBinding: InfoRowBinding
    /**
     * Set in onAttach and used only to size the dialog window.
     */
    private var activity: Activity? = null
    private var title: String? = null
    private var message: String? = null

    companion object {
        /**
         * Puts title and message under the "title" and "message" keys of the fragment's arguments,
         * which onCreate reads back.
         */
        fun newInstance(
            title: String?,
            message: String?
        ): PopupDialogs {
            val fragmentBundle = Bundle()
            fragmentBundle.putString("title", title)
            fragmentBundle.putString("message", message)
            val popupDialogs = PopupDialogs()
            popupDialogs.arguments = fragmentBundle
            return popupDialogs
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity; any other context makes this cast throw
        // ClassCastException.
        this.activity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString("title")
        message = arguments?.getString("message")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        demographicWarningPopupBinding = InfoRowBinding.inflate(inflater, container, false)
        // Either text may be null when newInstance was given null values.
        demographicWarningPopupBinding.actionView?.text = this.title
        demographicWarningPopupBinding.hintView?.text = this.message
        demographicWarningPopupBinding.valueView.setOnClickListener(this)
        demographicWarningPopupBinding.labelView?.setOnClickListener(this)
        // For this title only the dismiss action is offered, without the settings action.
        if (title.equals(
                getString(R.string.popup_no_settings_title),
                ignoreCase = true
            )
        ) {
            demographicWarningPopupBinding.labelView?.text = getString(R.string.popup_no_settings_label)
            demographicWarningPopupBinding.valueView?.visibility = View.GONE
        } else {
            demographicWarningPopupBinding.labelView?.text = getString(R.string.popup_label)
            demographicWarningPopupBinding.valueView?.visibility = View.VISIBLE
        }
        return demographicWarningPopupBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both sizes stay null if onAttach has not set activity, leaving the window at its default
        // size.
        val dialogWidth = activity?.let {
            AppUtils.getDialogWidth(it)
        }
        val dialogHeight = activity?.let {
            AppUtils.getDialogHeight(it)
        }
        val currentWindow = dialog?.window
        if (dialogWidth != null) {
            AppUtils.setWindowWidth(
                view,
                currentWindow,
                WindowManager.LayoutParams.WRAP_CONTENT,
                dialogWidth
            )
        }
        if (dialogHeight != null) {
            AppUtils.setWindowHeight(view, currentWindow, dialogHeight)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.locationSettings -> {
                dismiss()
                // Settings.ACTION_SETTINGS opens the top-level system Settings screen once the
                // dialog has been dismissed.
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
            }
            R.id.actionMode -> {
                // This id only closes the popup, with no further action.
                dismiss()
            }
        }
    }
}
