/*
 * Single-button warning dialog for maps. Once attached, it inflates its popup, checks that its
 * button, message and title views exist, and fills them with common strings before returning the
 * root. onViewCreated sizes the window from the host activity in the same way as the logout
 * dialog. onClick closes the dialog only for the view whose id is map_warning_button.
 */
package com.beltalia.emismobile.framework.appinfo

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.binding.LabelRowBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class MapWarningDialog : BaseDialogFragment(), OnClickListener {

    private var activity: Activity? = null;
    private lateinit var mapWarningPopupBinding: LabelRowBinding

    companion object {}

    /**
     * Any Activity host is accepted; the cast throws only for a context that is not an Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity;
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(ResourceIds.LayoutIds.map_warning_popup, container, false);
        // Tracks the view being looked up so the error names the one that is missing
        var viewId = ResourceIds.ViewIds.map_warning_button
        val buttonView = rootView.findViewById(viewId) as EmisTextView?
        if (buttonView != null) {
            viewId = ResourceIds.ViewIds.map_warning_message
            val messageView = rootView.findViewById(viewId) as EmisTextView?;
            if (messageView != null) {
                viewId = ResourceIds.ViewIds.map_warning_title
                val titleView = rootView.findViewById(viewId) as EmisTextView?
                if (titleView != null) {
                    // Views are passed in the order button, message, title, and the texts below
                    // are set through the binding's captionView, valueView and titleView names, so
                    // changing either order changes which string lands in which view.
                    mapWarningPopupBinding = LabelRowBinding(
                            rootView as LinearLayout,
                            buttonView,
                            messageView,
                            titleView
                    );

                    mapWarningPopupBinding.captionView.text = getString(ResourceIds.CommonStrings.map_warning_title);
                    mapWarningPopupBinding.valueView.text = getString(ResourceIds.CommonStrings.map_warning_message);
                    // The view that gets the button string also gets the click listener, and
                    // onClick closes the dialog only if that view's id is map_warning_button.
                    mapWarningPopupBinding.titleView.text = getString(ResourceIds.CommonStrings.map_warning_button);
                    mapWarningPopupBinding.titleView.setOnClickListener(this);
                    return mapWarningPopupBinding.rootLayout;
                }
            }
        }
        val missingId = rootView.resources.getResourceName(viewId)
        throw NullPointerException("Missing required view with ID: $missingId")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        // A null activity, as before attach, skips both resizing calls.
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
        // Clicks from any other view are ignored, leaving the dialog open.
        if (id == ResourceIds.ViewIds.map_warning_button) {
            dismiss()
        }
    }
}
