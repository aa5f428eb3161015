/*
 * Supplies a component holder that ignores every callback: it shows nothing from a definition and
 * reacts to no activation, deactivation, event or qualifier codes.
 */
package com.beltalia.emismobile.templates.problem

import android.view.View
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent

internal class EmptyViewHolder(itemView: View) : BaseComponentHolder(itemView) {
    override fun setDefinition(definition: ComponentDefinition?) {}
    override fun bind() {}
    override fun onActivated() {}
    override fun onDeactivated() {}
    override fun handleEvent(event: ComponentEvent?) {}
    /**
     * Gives back no event, whatever the value of reset.
     */
    override fun buildEvent(reset: Boolean): ComponentEvent? {
        return null
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {}
}
