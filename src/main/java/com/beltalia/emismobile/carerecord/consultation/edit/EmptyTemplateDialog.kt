/*
 * Shows a popup with a dismiss button and an optional secondary button, whose visibility comes
 * from a boolean stored in the fragment arguments. A click on the secondary button goes to the
 * parent fragment through the Listener interface, which onCreate gets by casting parentFragment.
 * onViewCreated wires the clicks and, when a host activity is attached, sizes the window from
 * AppUtils.getDialogHeight.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.EmptyTemplatePopupBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils

class EmptyTemplateDialog() : BaseDialogFragment(), View.OnClickListener {
    // The flag goes into the arguments, so the dialog that the system recreates (after a rotation
    // or a restore) through the no-argument constructor keeps it.
    constructor(hideSecondaryButton: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("hideSecondaryButton", hideSecondaryButton) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the dialog was built with
     * the no-argument constructor and no Bundle was set.
     */
    private val hideSecondaryButton: Boolean
        get() = requireArguments().getBoolean("hideSecondaryButton")

    private var listener: EmptyTemplateDialog.Listener? = null

    private lateinit var emptyTemplatePopupBinding: EmptyTemplatePopupBinding
    private var careRecordActivity: CareRecordActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.careRecordActivity = context as CareRecordActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast gives null when there is no parent fragment and throws ClassCastException when
        // the parent does not implement Listener.
        listener = parentFragment as EmptyTemplateDialog.Listener?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        emptyTemplatePopupBinding = EmptyTemplatePopupBinding.inflate(inflater, container, false)
        return emptyTemplatePopupBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A hidden secondary button gets no click listener and is also set to GONE below, so it
        // neither shows nor responds.
        if (!hideSecondaryButton) {
            emptyTemplatePopupBinding.secondaryButton.setOnClickListener(this)
        }
        emptyTemplatePopupBinding.dismissButton.setOnClickListener(this)
        emptyTemplatePopupBinding.secondaryButton.visibility = if (hideSecondaryButton) View.GONE else View.VISIBLE

        if (careRecordActivity != null) {
            val dialogHeight = AppUtils.getDialogHeight(careRecordActivity as Context)
            AppUtils.setWindowWidth(view, getDialog()?.getWindow(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            AppUtils.setWindowHeight(view, getDialog()?.getWindow(), dialogHeight)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // Dismiss only closes the dialog; the listener is never told about it.
        if (id == CareRecordResources.ViewIds.empty_template_dismiss_button) {
            dismiss()
            if (listener != null) {
                return
            }
        } else if (id == CareRecordResources.ViewIds.empty_template_secondary_button && listener != null) {
            listener!!.onSecondaryClick()
        }
    }

    interface Listener {
        fun onSecondaryClick()
    }
}
