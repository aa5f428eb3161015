/*
 * Shows a help dialog whose title and body come from the fragment arguments stored under "title"
 * and "toolTip". onCreate reads those arguments, and onCreateView inflates the layout into a
 * ToolTipBinding. onViewCreated then sizes the window for the device and orientation, fills in
 * both texts and wires the close button, which dismisses the dialog.
 */
package com.beltalia.emismobile.templates.tooltip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.binding.ToolTipBinding

class ToolTipDialog() : BaseDialogFragment(), View.OnClickListener {

    private var toolTip: String? = null
    private var title: String? = null
    /**
     * This is set in onCreateView, which the fragment lifecycle runs before onViewCreated reads
     * it. Any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ToolTipBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the dialog was created without an arguments bundle. A missing
        // key only leaves the field null, which later shows as empty text.
        toolTip = requireArguments().getString("toolTip")
        title = requireArguments().getString("title")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = layoutInflater.inflate(ResourceIds.Layout.dialog_tool_tip, container, false)
        val root = view as LinearLayout
        // Each lookup throws with the resource name of the missing ID, so an incomplete layout
        // fails here and not when the binding is used.
        val header = view.findViewById<LinearLayout>(ResourceIds.ViewIds.tool_tip_header)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.tool_tip_header
                )}"
            )
        val titleText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.tool_tip_title)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.tool_tip_title
                )}"
            )
        val footer = view.findViewById<LinearLayout>(ResourceIds.ViewIds.tool_tip_footer)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.tool_tip_footer
                )}"
            )
        val toolTipText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.tool_tip_text)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.tool_tip_text
                )}"
            )
        val closeButton = view.findViewById<EmisTextView>(ResourceIds.ViewIds.tool_tip_close)
            ?: throw NullPointerException(
                "Missing required view with ID: ${view.resources.getResourceName(
                    ResourceIds.ViewIds.tool_tip_close
                )}"
            )
        binding = ToolTipBinding(root, header, titleText, footer, toolTipText, closeButton)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: FragmentActivity? = this.activity
        // Without an activity, the window keeps its default size, but the texts and the close
        // listener are still set.
        if (activity != null) {
            var width = 0
            // Tablets use the AppUtils dialog width, and other devices use the full screen width
            // in pixels.
            width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(activity)
            } else {
                activity.resources.displayMetrics.widthPixels
            }
            // The height is four dialog heights divided by an integer resource chosen by
            // orientation, using integer division. For example, a dialog height of 500 and a ratio
            // of 5 give 2000 / 5 = 400 pixels.
            val height = AppUtils.getDialogHeight(activity) * 4
            val portions: Int = resources.getInteger(
                if (AppUtils.isPortrait(activity)) {
                    ResourceIds.IntegerIds.tool_tip_height_ratio_portrait
                } else {
                    ResourceIds.IntegerIds.tool_tip_height_ratio_landscape
                }
            )
            dialog?.window?.setLayout(width, height / portions)
        }
        binding.toolTipText.text = toolTip
        binding.titleText.text = title
        binding.closeButton.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ResourceIds.ViewIds.tool_tip_close -> this.dismiss()
        }
    }

    companion object

}
