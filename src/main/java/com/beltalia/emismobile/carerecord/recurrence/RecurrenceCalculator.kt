/*
 * Turns a PatientSchedule's recurrence pattern into concrete calendar dates; the pattern is daily,
 * weekly, monthly, quarterly or yearly, checked in that order. firstOccurrence parses the start
 * date and moves it forward to the first date the pattern allows; advance then steps from one
 * occurrence to the next, and both dispatch to a private helper per type. lastOccurrence and
 * nextOccurrenceAfter walk that chain, count steps against getOccurrenceLimit and order dates with
 * compareDates, which looks only at year, month and day. Monthly and quarterly "Nth day" rules
 * share setNthDay, and clampDayOfMonth fits day-of-month targets to short months. advance never
 * changes the Calendar passed to it, because each helper clones it first.
 */
package com.beltalia.emismobile.carerecord.recurrence

import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.RecurrenceDaily
import com.beltalia.emismobile.entities.RecurrenceEndDetails
import com.beltalia.emismobile.entities.RecurrenceMonthly
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.RecurrenceQuarterly
import com.beltalia.emismobile.entities.RecurrenceWeekly
import com.beltalia.emismobile.entities.RecurrenceYearly
import com.beltalia.emismobile.entities.enums.DayTypeEnum
import com.beltalia.emismobile.entities.enums.DaysEnum
import com.beltalia.emismobile.entities.enums.MonthEnum
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.util.Calendar

/**
 * Calculates occurrence dates for schedule recurrence patterns.
 * All day-of-week values use Calendar constants (Sunday=1 ... Saturday=7).
 */
object RecurrenceCalculator {

    /**
     * Gets the last occurrence date for the given schedule.
     * Returns null if the pattern has no occurrence limit.
     */
    @JvmStatic
    fun lastOccurrence(schedule: PatientSchedule?): Calendar? {
        if (schedule?.recurrencePattern == null) return null
        val pattern = schedule.recurrencePattern!!

        val limit = getOccurrenceLimit(pattern)
        if (limit == 0) return null

        // Occurrences are counted from 1 and advance runs limit − 1 times, so limit 3 returns the
        // third occurrence. A null from firstOccurrence or advance ends the walk with null; this
        // includes a pattern whose only type is none, which has no first occurrence.
        var occurrenceIndex = 0
        var lastOccurrenceIndex: Calendar? = firstOccurrence(schedule)

        while (true) {
            occurrenceIndex++
            if (null == lastOccurrenceIndex || occurrenceIndex == limit) break
            lastOccurrenceIndex = advance(pattern, lastOccurrenceIndex)
        }

        return lastOccurrenceIndex
    }

    /**
     * Gets the latest occurrence of the schedule before the given date
     * (or today if no date given), or the final occurrence once the occurrence
     * limit is reached. Null if the date is before the schedule's start date.
     */
    @JvmStatic
    fun nextOccurrenceAfter(schedule: PatientSchedule?, current: Calendar?): Calendar? {
        if (schedule?.recurrencePattern == null) return null

        // With no date given, the walk is measured against today(); any point before the
        // schedule's start date returns null at once.
        val start = current ?: today()
        val startDate = schedule.startDate?.let { parseDate(it) }
        if (startDate != null && compareDates(start, startDate) < 0) return null

        // occurrenceIndex numbers the date held in recurrenceDate, starting at 1. Once the limit
        // is reached, that limit-th occurrence is returned even though it is earlier than start.
        var occurrenceIndex = 1
        val limit = getOccurrenceLimit(schedule.recurrencePattern)
        var previousDate: Calendar? = null
        var recurrenceDate: Calendar? = firstOccurrence(schedule)

        // Only occurrences strictly earlier than start are passed over, so an occurrence on the
        // given date is never returned. Example: a weekly Monday pattern from Monday 1st, with
        // current Wednesday 10th, visits Mon 1 and Mon 8, stops at Mon 15 and returns Mon 8. With
        // current Monday 8th it returns Mon 1.
        while (recurrenceDate != null && compareDates(recurrenceDate, start) < 0) {
            if (limit > 0 && occurrenceIndex >= limit) {
                return recurrenceDate
            }
            previousDate = recurrenceDate
            recurrenceDate = advance(schedule.recurrencePattern, recurrenceDate)
            occurrenceIndex++
        }

        // Null when the first occurrence is on or after start, or when firstOccurrence gives null.
        return previousDate
    }

    /**
     * The predicted date of a schedule's first visit: its pattern's first occurrence, or its start
     * date when the pattern gives none. Null without either.
     */
    @JvmStatic
    fun calculate(schedule: PatientSchedule): Calendar? =
        firstOccurrence(schedule) ?: schedule.startDate?.let { parseDate(it) }

    /** Advances to the next occurrence after the given date. */
    @JvmStatic
    fun advance(pattern: RecurrencePattern?, current: Calendar): Calendar? {
        // The first non-null type wins, in the same order firstOccurrence and getOccurrenceLimit
        // use. A pattern with none of the five types, such as one with only none set, yields null.
        return when {
            pattern?.daily != null -> advanceDaily(pattern.daily, current)
            pattern?.weekly != null -> advanceWeekly(pattern.weekly, current)
            pattern?.monthly != null -> advanceMonthly(pattern.monthly, current)
            pattern?.quarterly != null -> advanceQuarterly(pattern.quarterly, current)
            pattern?.yearly != null -> advanceYearly(pattern.yearly, current)
            else -> null
        }
    }

    /**
     * Returns the first valid occurrence on/after the schedule's start date,
     * aligned to the pattern's day/week/month constraints.
     * Null if the schedule has no recurrence pattern type.
     */
    @JvmStatic
    fun firstOccurrence(schedule: PatientSchedule): Calendar? {
        val pattern = schedule.recurrencePattern ?: return null

        var occurrence: Calendar? = null
        // The start date is read in London time with the same format parseDate uses, then its time
        // is cleared so every occurrence derived from it sits at midnight.
        var start = DateTimeUtils.toUkCalendar(
            DateTimeUtils.parseDateLondon(schedule.startDate, "yyyy-MM-dd'T'HH:mm:ss"))
        start = DateTimeUtils.clearTime(start)

        // Alignment uses only the day, week and month constraints. Intervals such as the daily
        // dayPattern, the weekly count or the monthly monthCount apply only when advance steps
        // forward.
        when {
            pattern.daily != null -> occurrence = alignDaily(pattern.daily, start)
            pattern.weekly != null -> occurrence = alignWeekly(pattern.weekly, start)
            pattern.monthly != null -> occurrence = alignMonthly(pattern.monthly, start)
            pattern.quarterly != null -> occurrence = alignQuarterly(pattern.quarterly, start)
            pattern.yearly != null -> occurrence = alignYearly(pattern.yearly, start)
        }

        if (occurrence != null) {
            DateTimeUtils.clearTime(occurrence)
        }

        return occurrence
    }

    // ── Private advance methods ──────────────────────────────────────────────

    private fun advanceDaily(item: RecurrenceDaily?, current: Calendar): Calendar {
        // With everyWeekday, a Friday steps to the following Monday. Otherwise dayPattern is the
        // interval in days, so "3" moves Monday 1st to Thursday 4th.
        val resultDate = current.clone() as Calendar

        if (true == item?.pattern?.everyWeekday) {
            resultDate.add(Calendar.DAY_OF_MONTH, 1)
            while (!isWeekday(resultDate)) {
                resultDate.add(Calendar.DAY_OF_MONTH, 1)
            }
        } else {
            var days: Int? = null
            try {
                days = item?.pattern?.dayPattern?.toInt()
                // A missing or zero interval is treated as one day, so the date still moves forward.
                if (days == null || days == 0) days = 1
                days?.let { resultDate.add(Calendar.DAY_OF_MONTH, it) }
            } catch (e: NumberFormatException) {
                // Pattern is not a plain number — treated as one day, so the date still moves forward.
                resultDate.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        return resultDate
    }

    private fun advanceWeekly(item: RecurrenceWeekly?, current: Calendar): Calendar {
        val resultDate = current.clone() as Calendar
        val daysOfWeek = item?.pattern?.days
        val weekCount = item?.pattern?.count

        // Starting one day after current keeps the current occurrence from being returned again.
        // The search then runs forward to the next day whose bit is set in the mask; with no mask
        // the result is simply the next day.
        resultDate.add(Calendar.DAY_OF_MONTH, 1)
        while (daysOfWeek != null && !matchesWeekdayMask(resultDate, daysOfWeek)) {
            resultDate.add(Calendar.DAY_OF_MONTH, 1)
            // Reaching a Monday inside the search skips count − 1 extra weeks. Example: count 2
            // and mask Mon|Wed (10), from Wed 3rd: Thu, Fri, Sat, Sun, Mon 8th, then a jump to Mon
            // 15th, which matches. A Monday reached by the first one-day step above gets no skip.
            if (isMonday(resultDate) && weekCount != null) {
                resultDate.add(Calendar.WEEK_OF_MONTH, weekCount - 1)
            }
        }

        return resultDate
    }

    private fun advanceMonthly(item: RecurrenceMonthly?, current: Calendar): Calendar {
        var resultDate = current.clone() as Calendar

        val pattern = item?.pattern
        when {
            // Adds monthCount months, then re-applies the target day through the clamp. Example:
            // dayCount 31 and monthCount 1 in a leap year give Jan 31 → Feb 29 → Mar 31; the clamp
            // restores the day that Calendar.add shortened.
            pattern?.patternCount != null -> {
                val dayOfMonth = pattern.patternCount?.dayCount
                val monthsToAdd = pattern.patternCount?.monthCount
                monthsToAdd?.let { resultDate.add(Calendar.MONTH, it) }
                dayOfMonth?.let { resultDate = clampDayOfMonth(resultDate, it) }
            }
            // dayPattern chooses the ordinal (first … last) and dayType the kind of day. After
            // monthCount months are added, setNthDay picks that day in the new month, whatever
            // current's day of month was.
            pattern?.patternSelect != null -> {
                val dte = DayTypeEnum.fromValue(pattern.patternSelect?.dayPattern)
                val day = DaysEnum.fromValue(pattern.patternSelect?.dayType)
                val monthsToAdd = pattern.patternSelect?.monthCount
                monthsToAdd?.let { resultDate.add(Calendar.MONTH, it) }
                resultDate = setNthDay(resultDate, dte, day)
            }
        }

        return resultDate
    }

    private fun advanceQuarterly(item: RecurrenceQuarterly?, current: Calendar): Calendar {
        val resultDate = current.clone() as Calendar
        val pattern = item?.pattern

        // Quarterly steps are always three months. The day within the target month comes only from
        // dayPattern and dayType, never from current's day.
        resultDate.add(Calendar.MONTH, 3)
        resultDate.set(Calendar.DAY_OF_MONTH, 1)
        val dte = DayTypeEnum.fromValue(pattern?.dayPattern)
        val day = DaysEnum.fromValue(pattern?.dayType)
        return setNthDay(resultDate, dte, day)
    }

    private fun advanceYearly(item: RecurrenceYearly?, current: Calendar): Calendar {
        var resultDate = current.clone() as Calendar
        // Adding a year turns Feb 29 into Feb 28 in a non-leap year. When a pattern is present its
        // dayCount is re-applied, so dayCount 29 comes back in the next leap year.
        resultDate.add(Calendar.YEAR, 1)
        val pattern = item?.pattern
        return if (pattern != null) {
            clampDayOfMonth(resultDate, pattern.dayCount)
        } else {
            resultDate
        }
    }

    // ── Private alignment methods (used by firstOccurrence) ──────────────────

    private fun alignDaily(item: RecurrenceDaily?, start: Calendar): Calendar {
        // Interval-based daily patterns start on the start date itself. Weekday-only patterns move
        // a Saturday or Sunday start to the following Monday.
        val resultDate = start.clone() as Calendar
        if (true == item?.pattern?.everyWeekday) {
            while (!isWeekday(resultDate)) {
                resultDate.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        return resultDate
    }

    private fun alignWeekly(item: RecurrenceWeekly?, start: Calendar): Calendar {
        val resultDate = start.clone() as Calendar
        val daysOfWeek = item?.pattern?.days
        // Unlike advanceWeekly, the start date itself is tested first, so a start on a selected
        // day is the first occurrence. The week count plays no part here.
        while (daysOfWeek != null && !matchesWeekdayMask(resultDate, daysOfWeek)) {
            resultDate.add(Calendar.DAY_OF_MONTH, 1)
        }
        return resultDate
    }

    private fun alignMonthly(item: RecurrenceMonthly?, start: Calendar): Calendar {
        var resultDate = start.clone() as Calendar
        val pattern = item?.pattern

        when {
            // Tries dayCount in the start month and moves to the next month if that date is before
            // the start. Example: a start on Jan 20th gives Feb 15th for dayCount 15 and Jan 31st
            // for dayCount 31.
            pattern?.patternCount != null -> {
                val dayOfMonth = pattern.patternCount?.dayCount
                dayOfMonth?.let { resultDate = clampDayOfMonth(resultDate, it) }
                if (compareDates(resultDate, start) < 0) {
                    resultDate.add(Calendar.MONTH, 1)
                    dayOfMonth?.let { resultDate = clampDayOfMonth(resultDate, it) }
                }
            }
            // Same fallback with setNthDay: if the Nth chosen day of the start month has already
            // passed, the one in the following month is taken.
            pattern?.patternSelect != null -> {
                val dte = DayTypeEnum.fromValue(pattern.patternSelect?.dayPattern)
                val day = DaysEnum.fromValue(pattern.patternSelect?.dayType)
                resultDate = setNthDay(resultDate, dte, day)
                if (compareDates(resultDate, start) < 0) {
                    resultDate.add(Calendar.MONTH, 1)
                    resultDate = setNthDay(resultDate, dte, day)
                }
            }
        }

        return resultDate
    }

    private fun alignQuarterly(item: RecurrenceQuarterly?, start: Calendar): Calendar {
        val resultDate = start.clone() as Calendar
        val pattern = item?.pattern
        val dte = DayTypeEnum.fromValue(pattern?.dayPattern)
        val day = DaysEnum.fromValue(pattern?.dayType)

        // The first quarterly occurrence is found like a monthly one, in the start month or the
        // next; only later steps are three months apart. setNthDay changes its argument in place,
        // so q and resultDate are the same object.
        var q = setNthDay(resultDate, dte, day)
        if (compareDates(q, start) < 0) {
            q.add(Calendar.MONTH, 1)
            q = setNthDay(q, dte, day)
        }
        return q
    }

    private fun alignYearly(item: RecurrenceYearly?, start: Calendar): Calendar {
        val resultDate = start.clone() as Calendar
        val pattern = item?.pattern
        // Day 1 is set before the month, so that a start such as Jan 31st does not roll into March
        // when the month becomes February.
        if (pattern != null) resultDate.set(Calendar.DAY_OF_MONTH, 1)
        // MonthEnum's ordinal is used directly as the Calendar.MONTH value, so the enum's
        // declaration order decides the month, with January at 0.
        resultDate.set(Calendar.MONTH, MonthEnum.fromText(pattern?.monthCount).ordinal)
        if (pattern != null) {
            // clampDayOfMonth changes the calendar in place, so its return value is not needed
            // here.
            clampDayOfMonth(resultDate, pattern.dayCount)
        }

        // Example: a start on June 10th with a March pattern and dayCount 15 gives March 15th of
        // that year, which is earlier, so the result is March 15th of the next year.
        if (compareDates(resultDate, start) < 0) {
            resultDate.add(Calendar.YEAR, 1)
            if (pattern != null) clampDayOfMonth(resultDate, pattern.dayCount)
        }

        return resultDate
    }

    // ── Day-of-week helpers ──────────────────────────────────────────────────

    /** True if the date falls Monday through Friday. */
    private fun isWeekday(d: Calendar): Boolean {
        val dow = d.get(Calendar.DAY_OF_WEEK)
        return dow in Calendar.MONDAY..Calendar.FRIDAY
    }

    private fun isMonday(d: Calendar): Boolean {
        return d.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
    }

    /** Bitmask matching: Sunday=1, Monday=2, Tuesday=4, etc. */
    private fun matchesWeekdayMask(d: Calendar, mask: Int): Boolean {
        // Bit n stands for DAY_OF_WEEK − 1, so mask 42 (2 + 8 + 32) matches Monday, Wednesday and
        // Friday only.
        return when (d.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> mask and 1 == 1
            Calendar.MONDAY -> mask shr 1 and 1 == 1
            Calendar.TUESDAY -> mask shr 2 and 1 == 1
            Calendar.WEDNESDAY -> mask shr 3 and 1 == 1
            Calendar.THURSDAY -> mask shr 4 and 1 == 1
            Calendar.FRIDAY -> mask shr 5 and 1 == 1
            Calendar.SATURDAY -> mask shr 6 and 1 == 1
            else -> false
        }
    }

    // ── Complex monthly "Nth day of month" helpers ───────────────────────────

    /** Moves the calendar, in place, to the Nth (or last) matching day of its month. */
    private fun setNthDay(calendar: Calendar, dte: DayTypeEnum, day: DaysEnum): Calendar {
        // The starting month is kept so that stepping past the month's end can be detected; every
        // branch below steps back into the month when that happens.
        val month = calendar.get(Calendar.MONTH)
        var places = 0

        calendar.set(Calendar.DAY_OF_MONTH, 1)

        // Advance to first matching day-of-week within the month
        while (!matchesDays(calendar, day)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // places is how many further matching days to step past the first match. LAST and any
        // other value give 4; the Day, Weekday and WeekendDay cases raise LAST to 31, so those
        // walks stop only at the month's end.
        when (dte) {
            DayTypeEnum.FIRST -> places = 0
            DayTypeEnum.SECOND -> places = 1
            DayTypeEnum.THIRD -> places = 2
            DayTypeEnum.FOURTH -> places = 3
            else -> places = 4
        }

        when (day) {
            DaysEnum.Day -> {
                if (dte == DayTypeEnum.LAST) places = 31

                // For plain days each place is one calendar day, so THIRD gives the 3rd. LAST
                // walks until the month changes and steps back one day, which gives the month's
                // final day.
                while (places > 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    if (calendar.get(Calendar.MONTH) != month) {
                        calendar.add(Calendar.DAY_OF_MONTH, -1)
                        break
                    }
                    places--
                }
            }
            DaysEnum.Weekday -> {
                if (dte === DayTypeEnum.LAST) places = 31

                // A step that lands on Saturday jumps two more days to Monday, and r records the 3
                // days to undo. Example, LAST weekday of a month ending on Sunday 31st: Fri 29 →
                // Sat 30 → Mon 1st of the next month, which leaves the month, so 3 days are undone
                // to Fri 29.
                while (places > 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    var r = 1
                    if (!matchesDays(calendar, DaysEnum.Weekday)) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2)
                        r = 3
                    }
                    if (calendar.get(Calendar.MONTH) != month) {
                        calendar.add(Calendar.DAY_OF_MONTH, -r)
                        break
                    }
                    places--
                }
            }
            DaysEnum.WeekendDay -> {
                if (dte === DayTypeEnum.LAST) places = 31

                // Weekend days come in Saturday–Sunday pairs. From Saturday one step reaches
                // Sunday; from Sunday the step to Monday is extended by five days to Saturday (r =
                // 6). Example: in a month that starts on Sunday 1st, the second weekend day is
                // Saturday 7th.
                while (places > 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)

                    var r = 1
                    if (!matchesDays(calendar, day)) {
                        calendar.add(Calendar.DAY_OF_MONTH, 5)
                        r = 6
                    }
                    if (calendar.get(Calendar.MONTH) != month) {
                        calendar.add(Calendar.DAY_OF_MONTH, -r)
                        break
                    }
                    places--
                }
            }
            else -> {
                // For a named day each place is one week, so the fourth Tuesday is the first
                // Tuesday plus 21 days. LAST (4 places) gives the fifth such day when the month
                // has one, otherwise the fourth.
                while (places > 0 && calendar.get(Calendar.MONTH) == month) {
                    calendar.add(Calendar.DAY_OF_MONTH, 7)
                    if (calendar.get(Calendar.MONTH) != month) {
                        calendar.add(Calendar.DAY_OF_MONTH, -7)
                        break
                    }
                    places--
                }
            }
        }

        return calendar
    }

    private fun matchesDays(calendar: Calendar, day: DaysEnum): Boolean {
        // Day matches every date, so setNthDay's search for the first match stays on the 1st for
        // it.
        val dow = calendar.get(Calendar.DAY_OF_WEEK)
        return when (day) {
            DaysEnum.Day -> true
            DaysEnum.Weekday -> dow != Calendar.SATURDAY && dow != Calendar.SUNDAY
            DaysEnum.WeekendDay -> dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
            DaysEnum.Sunday -> dow == Calendar.SUNDAY
            DaysEnum.Monday -> dow == Calendar.MONDAY
            DaysEnum.Tuesday -> dow == Calendar.TUESDAY
            DaysEnum.Wednesday -> dow == Calendar.WEDNESDAY
            DaysEnum.Thursday -> dow == Calendar.THURSDAY
            DaysEnum.Friday -> dow == Calendar.FRIDAY
            DaysEnum.Saturday -> dow == Calendar.SATURDAY
            else -> false
        }
    }

    // ── Utility methods ──────────────────────────────────────────────────────

    /** Returns today's date with the time cleared. */
    @JvmStatic
    fun today(): Calendar {
        // Uses the device's default time zone and locale, whereas parseDate and firstOccurrence
        // read dates in London time.
        val todayDate = Calendar.getInstance()
        return DateTimeUtils.clearTime(todayDate)
    }

    /** Parse a "yyyy-MM-dd'T'HH:mm:ss" string to a Calendar (time cleared). */
    @JvmStatic
    fun parseDate(isoDate: String): Calendar? {
        // Parsing and clearing match the start-date handling in firstOccurrence, so the results
        // compare consistently with occurrences.
        var cal = DateTimeUtils.toUkCalendar(
            DateTimeUtils.parseDateLondon(isoDate, "yyyy-MM-dd'T'HH:mm:ss"))
        cal = DateTimeUtils.clearTime(cal)
        return cal
    }

    /** Clamps day-of-month to the last valid day of the calendar's month (handles Feb 30→29/28). */
    private fun clampDayOfMonth(calendar: Calendar, day: Int): Calendar {
        // Only two cases are adjusted: any day above 28 in February becomes 28 or 29, and 31
        // becomes 30 in April, June, September and November. The calendar is changed in place and
        // the same object is returned; day 30 in a non-leap February becomes 28.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)

        var newDay = day
        if (day > 28 && month == Calendar.FEBRUARY) {
            newDay = if (isLeapYear(year)) 29 else 28
        } else if (day == 31) {
            newDay = if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) 30 else 31
        }

        calendar.set(Calendar.DAY_OF_MONTH, newDay)
        return calendar
    }

    /** Gregorian leap year rule. */
    private fun isLeapYear(year: Int): Boolean {
        return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0))
    }

    /** Compares two dates by year, then month, then day of month; returns the difference of the first differing field. */
    @JvmStatic
    fun compareDates(d1: Calendar, d2: Calendar): Int {
        // Only the sign is meaningful for ordering. The magnitude is the gap in the first
        // differing field, so March 10th against May 1st of the same year gives 2 − 4 = −2; time
        // of day is never read.
        val year1 = d1.get(Calendar.YEAR)
        val year2 = d2.get(Calendar.YEAR)

        var part1: Int
        var part2: Int
        if (year1 != year2) {
            part1 = d1.get(Calendar.YEAR)
            part2 = d2.get(Calendar.YEAR)
        } else {
            var field = Calendar.MONTH
            val month1 = d1.get(Calendar.MONTH)
            val month2 = d2.get(Calendar.MONTH)

            if (month1 == month2) {
                field = Calendar.DAY_OF_MONTH
            }

            part1 = d1.get(field)
            part2 = d2.get(field)
        }

        return part1 - part2
    }

    /** Returns the maximum number of occurrences for a recurrence pattern type (0 = unlimited). */
    @JvmStatic
    fun getOccurrenceLimit(pattern: RecurrencePattern?): Int {
        // none is checked before the five types, so a pattern that sets it counts as a single
        // occurrence even if another type is also set.
        if (pattern?.none != null) return 1

        // Daily and monthly patterns keep their end details in end, the other three in endDetails.
        // A missing end or occurrences value gives 0, which callers read as no limit.
        val end: RecurrenceEndDetails? = when {
            pattern?.daily != null -> pattern.daily?.end
            pattern?.weekly != null -> pattern.weekly?.endDetails
            pattern?.monthly != null -> pattern.monthly?.end
            pattern?.quarterly != null -> pattern.quarterly?.endDetails
            pattern?.yearly != null -> pattern.yearly?.endDetails
            else -> null
        }

        return end?.occurrences ?: 0
    }
}
