/*
 * Shows a popup with a title, a body and one close button, all taken from fragment arguments.
 * onCreate reads the strings, onCreateView inflates the layout, and onViewCreated copies the
 * strings into the views and wires the button. Any missing argument leaves its view blank.
 */
package com.beltalia.emismobile.templates.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltalia.emismobile.templates.binding.WarningPopupBinding

/**
 * A simple message popup.
 */
class WarningPopupDialog : BaseDialogFragment(), View.OnClickListener {

    private var title: String? = null
    private var body: String? = null
    private var negativeButtonName: String? = null

    /**
     * lateinit, so it must be set in onCreateView before onViewCreated or onClick read it.
     */
    private lateinit var binding: WarningPopupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an arguments bundle all three strings stay null, and the popup shows no text.
        arguments?.let {
            title = it.getString(ARG_TITLE)
            body = it.getString(ARG_BODY)
            negativeButtonName = it.getString(ARG_NEGATIVE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = WarningPopupBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.warningPopupHeader.text = title
        binding.warningPopupContent.text = body
        binding.warningPopupClose.text = negativeButtonName
        // The button's label comes from the negative-button argument; clicking it only dismisses
        // the popup.
        binding.warningPopupClose.setOnClickListener(this)
    }

    companion object {

        // Required argument(s)
        private val ARG_TITLE = "title"
        private val ARG_BODY = "body"
        private val ARG_NEGATIVE = "negativeButtonName"
    }

    /**
     * Clicks from any view other than the close button are ignored.
     */
    override fun onClick(v: View) {
        // Pressing the close button dismisses it.
        when (v.id) {
            binding.warningPopupClose.id -> dismiss()
        }
    }
}
