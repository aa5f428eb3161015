/*
 * Exercises RecurrenceCalculator.calculate, which turns a PatientSchedule's start date and
 * optional recurrence pattern into a Calendar for the next predicted visit. Each case builds its
 * schedule with the shared helper, starting on 16 December 2026. Only year, month and day are
 * compared, so the time of day is never checked.
 */
package com.beltalia.emismobile.carerecord.recurrence

import android.app.Application
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.RecurrenceWeekly
import com.beltalia.emismobile.entities.RecurrenceYearly
import com.beltalia.emismobile.entities.WeeklyPattern
import com.beltalia.emismobile.entities.YearlyPattern
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

/** The schedule screen's predicted visit date (C9). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecurrenceCalculatorTest {

    /**
     * Every case shares this start date; only the pattern differs, and a null pattern means no
     * recurrence.
     */
    private fun schedule(pattern: RecurrencePattern?) = PatientSchedule().apply {
        startDate = "2026-12-16T10:30:00" // a Wednesday
        recurrencePattern = pattern
    }

    @Test
    fun predictsTheFirstPatternDayOnOrAfterTheStart() {
        // From Wednesday 16 December, the first Monday on or after the start is 21 December, five
        // days later.
        val weekly = RecurrenceWeekly().apply { pattern = WeeklyPattern().apply { count = 1; days = 2 } } // Mondays
        val next = RecurrenceCalculator.calculate(schedule(RecurrencePattern().apply { this.weekly = weekly }))!!
        // Calendar months are zero-based, so the month is compared with Calendar.DECEMBER rather
        // than 12.
        assertEquals(listOf(2026, Calendar.DECEMBER, 21), listOf(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH)))

        // Without a recurrence the visit is the start day itself.
        val single = RecurrenceCalculator.calculate(schedule(null))!!
        assertEquals(16, single.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun aYearlyDayBeyondTheMonthFallsOnItsLastDay() {
        // 29 February, from a start in December 2026: the next such day is 28 February 2027.
        val yearly = RecurrenceYearly().apply { pattern = YearlyPattern().apply { monthCount = "February"; dayCount = 29 } }
        // calculate returns a nullable Calendar; !! fails the test if no date is predicted.
        val next = RecurrenceCalculator.calculate(schedule(RecurrencePattern().apply { this.yearly = yearly }))!!
        assertEquals(listOf(2027, Calendar.FEBRUARY, 28), listOf(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH)))
    }
}
