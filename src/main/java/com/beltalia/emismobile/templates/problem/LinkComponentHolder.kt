/*
 * Shows a component as an underlined link with optional detail text, and opens the definition's
 * URL when the link is tapped. setDefinition must be called before bind, which reads the tooltip
 * and label from the stored definition. The holder builds and handles no events: buildEvent always
 * returns null and handleEvent does nothing.
 */
package com.beltalia.emismobile.templates.problem

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.format.ViewUtils

class LinkComponentHolder(view: View) : TemplateViewHolder(view), View.OnClickListener {

    private val rootView = view
    private val context: Context = itemView.context

    private val linkView: TextView? = view.findViewById(ResourceIds.ViewIds.componentLink)
    private val detailView: TextView? = view.findViewById(ResourceIds.ViewIds.componentTooltip)

    private var definition: ComponentDefinition? = null

    init {
        // Both views are optional in the layout. Without a link view no click listener is set, so
        // the link can never be opened.
        linkView?.setOnClickListener(this)
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    override fun bind() {
        val label = definition?.tooltip

        // The detail text is hidden when the tooltip is null or empty.
        if (TextUtils.isEmpty(label)) {
            detailView?.visibility = View.GONE
        } else {
            detailView?.visibility = View.VISIBLE
            detailView?.text = label
        }

        linkView?.let { it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        linkView?.text = definition?.label
    }

    override fun onClick(v: View) {
        ViewUtils.hideKeyboard(v, context)

        // Only clicks on the link view open the URL, but the keyboard is hidden for any click.
        when (v.id) {
            ResourceIds.ViewIds.componentLink -> ViewUtils.openUrl(context, definition?.urlString)
        }
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any> ) { }

    override fun onActivated() { }

    override fun onDeactivated() { }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }

    override fun buildEvent(reset: Boolean): ComponentEvent? {
        return null
    }

    override fun handleEvent(event: ComponentEvent?) { }
}
