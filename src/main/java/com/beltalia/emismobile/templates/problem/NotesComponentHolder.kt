/*
 * Shows a notes component's title and, when the definition has extra text, a button that opens
 * that text in a ToolTipDialog. bind reads the stored definition, so setDefinition has to be
 * called first. No events are built or handled: buildEvent always returns null and handleEvent
 * does nothing.
 */
package com.beltalia.emismobile.templates.problem

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.tooltip.ToolTipDialog

class NotesComponentHolder (view: View) : TemplateViewHolder(view), View.OnClickListener {

    private val rootView = view

    private val titleView = view.findViewById<View>(ResourceIds.ViewIds.componentTitle) as TextView
    private val toolTipView = view.findViewById<View>(ResourceIds.ViewIds.componentToolTipButton) as TextView

    private var definition: ComponentDefinition? = null

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun bind() {
        titleView.text = definition?.label
        val extraText = definition?.extraText

        // The click listener is attached only when extra text exists, so the button is shown only
        // when there is something to display.
        if (!extraText.isNullOrEmpty()) {
            toolTipView.visibility = View.VISIBLE
            toolTipView.setOnClickListener(this)
        } else {
            toolTipView.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == ResourceIds.ViewIds.componentToolTipButton) {
            // The label and extra text pass through AppUtils.validString before going into the
            // dialog's "title" and "toolTip" arguments.
            val title = AppUtils.validString(definition?.label)
            val toolTip = AppUtils.validString(definition?.extraText)
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("toolTip", toolTip)
            val dialog = ToolTipDialog()
            dialog.arguments = bundle
            // The holder's context must be a FragmentActivity. Any other context makes this cast
            // throw.
            dialog.show((rootView.context as FragmentActivity).supportFragmentManager, "Appointment_Notes")
        }
    }


    override fun setQualifierCodes(qualifierCodes: ArrayList<Any> ) { }

    override fun onActivated() { }

    override fun onDeactivated() { }

    override fun buildEvent(reset: Boolean): ComponentEvent? {
        return null
    }

    override fun handleEvent(event: ComponentEvent?) { }


}
