/*
 * Turns a slot status string into its localised label from string resources.
 */
package com.beltalia.emismobile.framework.util

import com.beltalia.emismobile.framework.ResourceIds

object SlotStatusLabels {

    /**
     * Matching is exact and case-sensitive; any status other than the three listed leaves text at
     * its empty starting value.
     */
    fun getSlotStatusText(slotStatus: String): String {
        var text = ""
        when (slotStatus) {
            "Visited" -> {
                text = AppUtils.nullToEmpty(
                    AppUtils.getStringResource(ResourceIds.CommonStrings.visited)
                )
            }

            "VisitedNotIn" -> {
                text = AppUtils.nullToEmpty(
                    AppUtils.getStringResource(ResourceIds.CommonStrings.visitedNotIn)
                )
            }

            "NotSet" -> {
                text = AppUtils.nullToEmpty(
                    AppUtils.getStringResource(ResourceIds.CommonStrings.notSet)
                )
            }
        }

        return text
    }
}
