/*
 * Reformats date strings when AppUtils.isSessionIdAtLeast allows it. Below the required level each
 * method returns its input unchanged, and the two display methods turn null into an empty string.
 */
package com.beltalia.emismobile.carerecord.common.util

import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils

object DateFormatter {

    @JvmStatic
    fun formatIsoDate(dateAsIso: String?, outputFormat: String?): String? {
        var dateTimeString = dateAsIso

        if (AppUtils.isSessionIdAtLeast(1) && DateTimeUtils.isIsoDateTime(dateTimeString))
            // This runs only for ISO date-times, and then outputFormat must be non-null. Any other
            // input, null included, is returned as given.
            dateTimeString = DateTimeUtils.reformatDate(dateTimeString!!, "yyyy-MM-dd'T'HH:mm:ss", outputFormat!!)

        return dateTimeString
    }

    @JvmStatic
    fun formatDateTimeForDisplay(dateTime: String?): String? {
        if (AppUtils.isSessionIdAtLeast(2))
            return DateTimeUtils.reformatDate(dateTime, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")

        return dateTime ?: ""
    }

    @JvmStatic
    fun formatIsoDateForDisplay(dateAsIso: String?): String? {
        if (AppUtils.isSessionIdAtLeast(2)) {
            return DateTimeUtils.reformatDate(dateAsIso, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")

        }

        return dateAsIso ?: ""
    }
}
