/*
 * Shows a small popup whose content comes from fragment arguments. onCreate reads a title and a
 * body, and onCreateView inflates the layout and wraps its three labels in a binding.
 * onViewCreated then puts the title in the third label and the body in the second, and makes the
 * first label close the dialog. The binding is only set in onCreateView, so onViewCreated and
 * onClick rely on that step having run first.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AlertPopupBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Dialog showing a title and a body text.
 */
class AlertPopupDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * Argument keys under which onCreate looks up the title and body strings.
     */
    companion object {
        private const val TITLE_KEY = "title"
        private const val BODY_KEY = "body"
    }

    private var title: String? = null
    private var body: String? = null

    private lateinit var binding: AlertPopupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle, both fields stay null, so the labels show no text.
        arguments.let {
            title = it?.getString(TITLE_KEY)
            body = it?.getString(BODY_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutView = inflater.inflate(CareRecordResources.LayoutIds.alert_popup, container, false)
        // Each missing label throws at once and names the missing resource, rather than failing
        // later on a null binding field.
        val firstLabel = layoutView.findViewById<EmisTextView>(CareRecordResources.ViewIds.alert_popup_first_label)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.alert_popup_first_label))
        val secondLabel = layoutView.findViewById<EmisTextView>(CareRecordResources.ViewIds.alert_popup_second_label)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.alert_popup_second_label))
        val thirdLabel = layoutView.findViewById<EmisTextView>(CareRecordResources.ViewIds.alert_popup_third_label)
                ?: throw NullPointerException("Missing required view with ID: "
                        + layoutView.resources.getResourceName(CareRecordResources.ViewIds.alert_popup_third_label))
        // The cast throws if the layout root is not a LinearLayout.
        binding = AlertPopupBinding(layoutView as LinearLayout,
                firstLabel,
                secondLabel,
                thirdLabel)
        return binding.rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.thirdLabel.text =  title
        binding.secondLabel.text = body
        binding.firstLabel.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        // Measure the content and re-apply the window attributes
        val params = dialog?.window?.attributes
        if (params != null) {
            // A spec of 0 means UNSPECIFIED with size 0, so the view measures to the size its
            // content asks for.
            view?.measure(0, 0)
            dialog?.window?.attributes = params
        }
    }

    override fun onClick(view: View) {
        // Only the first label is registered as a click target, so any other view id is ignored.
        when(view.id){
            CareRecordResources.ViewIds.alert_popup_first_label -> dismiss()
        }
    }

}
