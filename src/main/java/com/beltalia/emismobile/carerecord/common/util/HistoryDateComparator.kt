/*
 * Orders history items by their "dd-MMM-yyyy" date and care plans by review date or end date
 * parsed as "yyyy-MM-dd'T'HH:mm:ss", reversing the result when ascending is false. A pair it
 * cannot compare gives 0: mixed or other types, a first care plan with another status, a null or
 * empty date, or a date that fails to parse.
 */
package com.beltalia.emismobile.carerecord.common.util

import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.HistoryItem
import com.beltalia.emismobile.resources.ResourceConstants
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date

class HistoryDateComparator(private val ascending: Boolean) : Comparator<Any> {

    override fun compare(o1: Any?, o2: Any?): Int {

        var date1: String? = null
        var date2: String? = null
        // A new formatter is made per call; the care plan branch replaces it with the timestamp
        // pattern before parsing.
        var dateFormat = SimpleDateFormat("dd-MMM-yyyy")

        if (o1 is HistoryItem && o2 is HistoryItem) {

            date1 = o1.date
            date2 = o2.date
        } else if (o1 is CarePlanBase && o2 is CarePlanBase) {

            dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            // The date compared depends on the status of the first care plan
            if (o1.status == ResourceConstants.activeStatus || o1.status == ResourceConstants.draftStatus) {

                date1 = o1.reviewDate
                date2 = o2.reviewDate
            } else if (o1.status == ResourceConstants.endedStatus) {

                date1 = o1.endDate
                date2 = o2.endDate
            }
        }

        var valueToReturn = 0

        if (!date1.isNullOrEmpty() && !date2.isNullOrEmpty()) {

            try {
                val d1 = dateFormat.parse(date1)
                val d2 = dateFormat.parse(date2)

                val result = d1.compareTo(d2)
                // Negating flips the order, so an earlier d1, negative in ascending mode, sorts
                // after d2 when ascending is false.
                valueToReturn = if (ascending) result else -result
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        return valueToReturn
    }
}
