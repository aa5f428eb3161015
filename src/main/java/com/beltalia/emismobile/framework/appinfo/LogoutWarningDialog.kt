/*
 * Dialog fragment that asks the user to confirm logging out, hosted by a drawer activity. On
 * attach it keeps the host activity. onCreateView inflates the popup and binds its four text
 * views, failing fast if any is missing, and onViewCreated sizes the window from the host. The
 * cancel and logout views both send their clicks back to this fragment. Any click closes the
 * dialog, and only the logout view also resets the shared selected position and asks the host to
 * log out.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.binding.LogoutWarningPopupBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants

class LogoutWarningDialog : BaseDialogFragment(), OnClickListener {


    private lateinit var logoutWarningPopupBinding: LogoutWarningPopupBinding
    private var activity: BaseDrawerActivity? = null

    companion object {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host is a BaseDrawerActivity; the kept
        // reference is used later for window sizing and for logout.
        activity = context as BaseDrawerActivity

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(ResourceIds.LayoutIds.logout_warning_popup, container, false);
        // Tracks the view being looked up so the error names the one that is missing
        var viewId = ResourceIds.ViewIds.logout_warning_cancel
        val cancelView = rootView.findViewById(viewId) as EmisTextView?
        if (cancelView != null) {
            viewId = ResourceIds.ViewIds.logout_warning_logout
            val logoutView = rootView.findViewById(viewId) as EmisTextView?;
            if (logoutView != null) {
                viewId = ResourceIds.ViewIds.logout_warning_message
                val messageView = rootView.findViewById(viewId) as EmisTextView?;
                if (messageView != null) {
                    viewId = ResourceIds.ViewIds.logout_warning_title
                    val titleView = rootView.findViewById(viewId) as EmisTextView?
                    if (titleView != null) {
                        // The layout root must be a LinearLayout, or this cast throws.
                        logoutWarningPopupBinding = LogoutWarningPopupBinding(
                            rootView as LinearLayout,
                            cancelView,
                            logoutView,
                            messageView,
                            titleView
                        )
                        logoutWarningPopupBinding.cancelButton.setOnClickListener(this);
                        logoutWarningPopupBinding.logoutButton.setOnClickListener(this)
                        return logoutWarningPopupBinding.root;
                    }
                }
            }
        }

        // Control reaches here only when some lookup returned null; getResourceName turns that
        // integer ID into its resource name for the message.
        val missingId = rootView.resources.getResourceName(viewId)
        throw NullPointerException("Missing required view with ID: $missingId")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        // If the fragment was never attached, activity is null, both sizes stay null and neither
        // resizing call runs.
        val dialogWidth = activity?.let { AppUtils.getDialogWidth(it) }
        val dialogHeight = activity?.let { AppUtils.getDialogHeight(it) }
        if (dialogWidth != null) {
            AppUtils.setWindowWidth(view, dialog?.window, ViewGroup.LayoutParams.WRAP_CONTENT, dialogWidth);
        }
        if (dialogHeight != null) {
            AppUtils.setWindowHeight(view, dialog?.window, dialogHeight);
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // Dismissal happens for every click, so the cancel view needs no branch of its own.
        dismiss()
        if (id == ResourceIds.ViewIds.logout_warning_logout) {
            dismiss()
            // The shared selected position goes back to 0 before the host's logout runs.
            ResourceConstants.selectedPosition = 0
            activity?.logout()

        }
    }
}
