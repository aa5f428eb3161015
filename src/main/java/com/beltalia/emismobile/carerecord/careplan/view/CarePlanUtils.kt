/*
 * Groups static helpers for care plan screens: cached value-entry lookup, number formatting and
 * parsing, a fade-in animation and calendar building.
 */
package com.beltalia.emismobile.carerecord.careplan.view

import android.view.animation.AnimationUtils
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import java.text.DecimalFormat
import java.util.Calendar

class CarePlanUtils {
    companion object {
        /**
         * Returns the first cached entry whose code equals the given one, or null when nothing
         * matches or the cache holds no entries.
         */
        fun findValueEntry(resourceIdentifier: Int, isProblem: Boolean, code: String?): ValueEntry? {
            val valueEntries: List<ValueEntry>? = CareRecordCache.getValueEntries(resourceIdentifier, isProblem)
            if (!valueEntries.isNullOrEmpty()) {
                valueEntries.forEach {
                    if (it.code == code) {
                        return it
                    }
                }
            }
            return null
        }

        fun formatNumber(number: Double?): String {
            return if (number != null) {
                // Prints up to eight decimals with no grouping and no trailing zeros, so 2.50
                // gives "2.5" and 3.0 gives "3"; null gives an empty string.
                DecimalFormat("#######0.########").format(number)
            } else {
                ""
            }
        }

        fun parseNumber (number: String?): Double {
            return if (number.isNullOrEmpty()) {
                0.0
            } else {
                number.toDouble()
            }
        }

        /**
         * The animation is loaded even when view is null, but it is started only on a non-null
         * view.
         */
        fun playAnimation(view: TextView?) {
            val animation = AnimationUtils.loadAnimation(EMISMobileApplication.getInstance(), CareRecordResources.Anim.fadeIn)
            view?.startAnimation(animation)
        }

        /**
         * The month is zero-based as Calendar expects, so 0 is January; the time of day keeps the
         * current clock time.
         */
        fun createCalendar(year: Int, month: Int, dayOfMonth: Int): Calendar {
            val calendar =  Calendar.getInstance()
            calendar.set(Calendar.YEAR,year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            return calendar
        }
    }
}
