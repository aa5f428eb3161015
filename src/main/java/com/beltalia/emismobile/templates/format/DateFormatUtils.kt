/*
 * Converts between date strings, Date values and Calendar instances using SimpleDateFormat
 * patterns supplied by the caller. Every formatter comes from createUkDateFormat, so parsing and
 * printing use the UK locale and the Europe/London zone, and a round trip through
 * convertDateFormat keeps the same wall-clock time.
 */
package com.beltalia.emismobile.templates.format

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatUtils {

    @JvmStatic
    fun convertDateFormat(dateTime: String?, sourceFormat: String, targetFormat: String): String? {

        if (dateTime != null) {
            val inputDateFormat = createUkDateFormat(sourceFormat)
            val outputDateFormat = createUkDateFormat(targetFormat)

            // A string that does not match the source pattern gives null instead of an exception.
            // With source yyyy-MM-dd and target dd/MM/yyyy, the day, month and year fields are
            // reordered.
            return try {
                val date = inputDateFormat.parse(dateTime)
                outputDateFormat.format(date)
            } catch (e: ParseException) {
                null
            }
        }

        return null
    }

    @JvmStatic
    fun parseDate(dateTime: String?, format: String): Calendar? {

        if (dateTime != null) {
            val inputDateFormat = createUkDateFormat(format)

            return try {
                val date = inputDateFormat.parse(dateTime)
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar
            } catch (e: ParseException) {
                null
            }
        }

        // A null input returns a Calendar set to the current moment, while a parse failure returns
        // null.
        return Calendar.getInstance()
    }

    @JvmStatic
    fun formatDate(inputDate: Date?, targetFormat: String): String {
        val dateFormat = createUkDateFormat(targetFormat)
        return if (inputDate != null) {
            dateFormat.format(inputDate)
        } else {
            ""
        }
    }

    /**
     * A new SimpleDateFormat is built on each call because instances hold mutable state and cannot
     * be shared safely between threads.
     */
    private fun createUkDateFormat(pattern: String): SimpleDateFormat {

        val dateFormat = SimpleDateFormat(pattern, Locale.UK)
        dateFormat.timeZone = TimeZone.getTimeZone("Europe/London")

        return dateFormat
    }
}
