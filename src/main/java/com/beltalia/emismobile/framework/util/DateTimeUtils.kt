package com.beltalia.emismobile.framework.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Dates as the server and the store write them. The server's times are UK times
 * (Europe/London); text that fails to parse gives null or "" rather than an exception.
 */
object DateTimeUtils {
    private const val SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    private const val STORE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private val LONDON: TimeZone = TimeZone.getTimeZone("Europe/London")

    @JvmStatic
    fun createLondonDateFormat(pattern: String): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.UK)
        format.timeZone = LONDON
        return format
    }

    private fun parseWith(format: SimpleDateFormat, value: String?): Date? {
        if (value.isNullOrBlank()) return null
        return try {
            format.isLenient = false
            format.parse(value.trim())
        } catch (e: ParseException) {
            null
        }
    }

    @JvmStatic
    fun parseDateLondon(value: String?, pattern: String): Date? = parseWith(createLondonDateFormat(pattern), value)

    @JvmStatic
    fun parseDate(value: String?, pattern: String): Date? = parseWith(SimpleDateFormat(pattern, Locale.UK), value)

    @JvmStatic
    fun parseDateOrNull(value: String?, pattern: String): Date? = parseDate(value, pattern)

    @JvmStatic
    fun parseToCalendar(value: String?, pattern: String): Calendar? = toUkCalendar(parseDateLondon(value, pattern))

    @JvmStatic
    fun toUkCalendar(date: Date?): Calendar? {
        if (date == null) return null
        val calendar = Calendar.getInstance(LONDON, Locale.UK)
        calendar.time = date
        return calendar
    }

    @JvmStatic
    fun formatDate(date: Date?, pattern: String): String = if (date == null) "" else createLondonDateFormat(pattern).format(date)

    /** Date text from one pattern to another; "" when it doesn't parse. */
    @JvmStatic
    fun reformatDate(value: String?, inPattern: String, outPattern: String): String = formatDate(parseDateLondon(value, inPattern), outPattern)

    @JvmStatic
    fun convertDateFormat(value: String?, inPattern: String, outPattern: String): String = reformatDate(value, inPattern, outPattern)

    @JvmStatic
    fun formatCurrentDate(pattern: String): String = formatDate(Date(), pattern)

    @JvmStatic
    fun getCurrentDateString(pattern: String): String = formatCurrentDate(pattern)

    @JvmStatic
    fun getCurrentDateTime(pattern: String): String = formatCurrentDate(pattern)

    /** Now, as the store keeps times. */
    @JvmStatic
    fun currentTimestamp(): String = formatCurrentDate(STORE_FORMAT)

    /** A server date as the store keeps it; "" when it doesn't parse. */
    @JvmStatic
    fun toTimestampString(value: String?): String = reformatDate(value, SERVER_FORMAT, STORE_FORMAT)

    /** A server date written in the given pattern, as the store keeps times ("" when it doesn't parse). */
    @JvmStatic
    fun timestampFormat(value: String?, pattern: String): String = reformatDate(value, pattern, STORE_FORMAT)

    /** Date text in the given pattern as the store keeps it. */
    @JvmStatic
    fun parseToTimestamp(value: String?, pattern: String): String = reformatDate(value, pattern, STORE_FORMAT)

    /** A server record date (dd-MMM-yyyy) as the store keeps times, the OrderDate a diary entry's due date is read from. */
    @JvmStatic
    fun toOrderDate(value: String?): String = reformatDate(value, "dd-MMM-yyyy", STORE_FORMAT)

    @JvmStatic
    fun getDatePart(value: String): String = value.substringBefore('T').substringBefore(' ')

    @JvmStatic
    fun isIsoDateTime(value: String?): Boolean = parseDateLondon(value, SERVER_FORMAT) != null

    @JvmStatic
    fun clearTime(calendar: Calendar?): Calendar {
        val result = calendar ?: Calendar.getInstance(LONDON, Locale.UK)
        result.set(Calendar.HOUR_OF_DAY, 0)
        result.set(Calendar.MINUTE, 0)
        result.set(Calendar.SECOND, 0)
        result.set(Calendar.MILLISECOND, 0)
        return result
    }

    /**
     * The calendar's time moved by the UK daylight-saving offset in force at that time: forward
     * (toUtc false, UTC to UK time) or back (toUtc true).
     */
    @JvmStatic
    fun adjustForDaylightSaving(calendar: Calendar, toUtc: Boolean): Calendar {
        val offset = if (LONDON.inDaylightTime(calendar.time)) LONDON.dstSavings else 0
        calendar.add(Calendar.MILLISECOND, if (toUtc) -offset else offset)
        return calendar
    }

    @JvmStatic
    fun isOnOrBefore(first: Date?, second: Date?): Boolean = first != null && second != null && !first.after(second)

    @JvmStatic
    fun isSameDate(first: Date?, second: Date?): Boolean {
        if (first == null || second == null) return false
        val format = createLondonDateFormat("yyyyMMdd")
        return format.format(first) == format.format(second)
    }

    /** Whole years from the first date to the second (or to today when the second is null). */
    @JvmStatic
    fun getYearsBetween(from: Date?, to: Date?): Int {
        if (from == null) return 0
        val start = toUkCalendar(from)!!
        val end = toUkCalendar(to ?: Date())!!
        var years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR)
        if (end.get(Calendar.MONTH) < start.get(Calendar.MONTH) || (end.get(Calendar.MONTH) == start.get(Calendar.MONTH) && end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) years--
        return years
    }

    /** "07-Mar-1980 (44y)"; the age is left out for a deceased patient. */
    @JvmStatic
    fun formatBirthDateWithAge(birthDate: String?, status: String?): String {
        val date = parseDateLondon(birthDate, SERVER_FORMAT) ?: parseDateLondon(birthDate, "yyyy-MM-dd") ?: return ""
        val text = formatDate(date, "dd-MMM-yyyy")
        return if (status != null && status.equals("deceased", true)) text else text + " (" + getYearsBetween(date, null) + "y)"
    }

    /** The length of a slot: "30 mins". */
    @JvmStatic
    fun formatMinutesDifference(start: String?, end: String?): String {
        val from = parseDateLondon(start, SERVER_FORMAT) ?: return ""
        val to = parseDateLondon(end, SERVER_FORMAT) ?: return ""
        return TimeUnit.MILLISECONDS.toMinutes(to.time - from.time).toString() + " mins"
    }
}
