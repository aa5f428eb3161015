/*
 * Shows a small dialog with the text of a slot status's new status, sized to half the screen and
 * closed by tapping its left label or outside the dialog. onCreate reads the status from the
 * arguments. onCreateView prepares the dialog window and builds the binding, onViewCreated fills
 * the right label, and onResume sizes the window.
 */
package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.SplitRowBinding
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.SlotStatusLabels
import com.beltalia.emismobile.framework.view.EmisTextView

class SlotStatusFragment : BaseDialogFragment(), View.OnClickListener {
    private lateinit var binding: SplitRowBinding
    private var slotStatus: LocalSlotStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slotStatus = arguments?.getParcelable("slot_status")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The no-title feature has to be requested before the window gets content, so this runs
        // ahead of inflation.
        dialog?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        dialog?.setCanceledOnTouchOutside(true)
        val view = inflater.inflate(R.layout.fragment_slot_status, container, false)
        val rootLayout = view as LinearLayout
        //Every view of the dialog is required; the first missing one is reported by its id
        var missingId = R.id.left_label
        val leftLabel = view.findViewById<EmisTextView>(missingId)
        if (leftLabel != null) {
            missingId = R.id.right_label
            val rightLabel = view.findViewById<EmisTextView>(missingId)
            if (rightLabel != null) {
                // The root LinearLayout fills the first two slots of the binding, and the
                // binding's leftPanel is what gets returned as the fragment's view.
                binding = SplitRowBinding(
                    rootLayout,
                    rootLayout,
                    leftLabel,
                    rightLabel
                )
                return binding.leftPanel
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.leftLabel.setOnClickListener(this)
        // The right label is set to null when there is no slot status or it has no new status.
        binding.rightLabel.text = slotStatus?.newStatus?.let { SlotStatusLabels.getSlotStatusText(it) }
    }

    /**
     * Runs on every resume, so the size is applied again whenever the dialog comes back to the
     * foreground. Integer halves: a 1080 by 1921 screen gives a 540 by 960 window. Nothing is
     * resized when the application instance is null.
     */
    override fun onResume() {
        super.onResume()
        val application = EMISMobileApplication.getInstance()
        application?.let {
            //Just set the dialog as a fraction of the screen
            val width = it.screenWidth / 2
            val height = it.screenHeight / 2
            val dialogWindow = dialog?.window
            dialogWindow?.setLayout(width, height)
            dialogWindow?.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Only the left label is registered, and a tap on it closes the dialog.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        when (viewId) {
            R.id.left_label -> dismiss()
        }
    }

    companion object Factory
}
