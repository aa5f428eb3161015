/*
 * Gives component row holders a second set of names for TemplateViewHolder's problem views and
 * helpers. Most properties here read and write a base field, and most methods forward to a base
 * helper, so two names can reach one view or routine. A few views exist only here as plain fields.
 * Spinner setup, text watchers, the help menu, qualifier spinners and date display all run through
 * the base class, which owns the visible flag the watchers update.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.QualifierItems
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import java.util.Calendar

/**
 * Base of the component row holders. The rows name the problem views and helpers of
 * TemplateViewHolder in their own words; each name here reads and writes the same view or runs the
 * same helper, so every row shares one set of problem views.
 */
abstract class BaseComponentHolder(view: View) : TemplateViewHolder(view) {

    /** True when the last length check showed its warning view. */
    val isVisible: Boolean get() = visible

    /**
     * Alias of the base statusSpinner whose getter and setter pass straight through, so a value
     * assigned here is the one getStatusSpinner returns. The aliases below work the same way for
     * their base fields.
     */
    protected var problemStatusSpinner: Spinner?
        get() = statusSpinner
        set(value) { statusSpinner = value }
    protected var problemSignificanceSpinner: Spinner?
        get() = significanceSpinner
        set(value) { significanceSpinner = value }
    protected var problemEpisodeSpinner: Spinner?
        get() = episodeSpinner
        set(value) { episodeSpinner = value }
    protected var numberOfDaysSpinner: Spinner?
        get() = daysSpinner
        set(value) { daysSpinner = value }
    protected var episodeLayout: LinearLayout?
        get() = episodeRow
        set(value) { episodeRow = value }
    protected var customDaysLayout: LinearLayout?
        get() = daysRow
        set(value) { daysRow = value }
    protected var problemStartDateTextView: TextView?
        get() = startDateText
        set(value) { startDateText = value }
    protected var problemEndDateTextView: TextView?
        get() = endDateText
        set(value) { endDateText = value }
    protected var customDaysTextView: TextView?
        get() = durationText
        set(value) { durationText = value }
    protected var statusLabelTextView: TextView?
        get() = statusText
        set(value) { statusText = value }
    protected var significanceLabelTextView: TextView?
        get() = significanceText
        set(value) { significanceText = value }
    protected var episodeLabelTextView: TextView?
        get() = episodeText
        set(value) { episodeText = value }
    /**
     * The feature label is the base descriptionText, which getProblemTitleView also returns.
     */
    protected var problemFeatureLabel: TextView?
        get() = descriptionText
        set(value) { descriptionText = value }
    protected var onsetLabelTextView: TextView?
        get() = onsetText
        set(value) { onsetText = value }

    /**
     * Fields from here down belong only to this class, not the base, and stay null until a
     * subclass assigns them.
     */
    protected var endDateLayout: LinearLayout? = null
    protected var problemSectionLayout: LinearLayout? = null
    protected var problemInfoTextView: TextView? = null
    protected var customDaysErrorTextView: TextView? = null
    protected var significanceErrorTextView: TextView? = null
    protected var episodeWarningTextView: TextView? = null
    protected var newEpisodeTextView: TextView? = null
    protected var endEpisodeCheckBox: CheckBox? = null
    protected var daysLabelTextView: TextView? = null
    protected var endDateLabelTextView: TextView? = null

    /**
     * These are read-only views of the base enum arrays. problemEpisodes follows episodes, which
     * populateEpisodeSpinner replaces, so its contents can change after an episode spinner is
     * filled.
     */
    protected val problemStatuses: Array<ProblemStatusEnum> get() = statuses
    protected val problemSignificances: Array<ProblemSignificanceEnum> get() = significances
    protected val problemEpisodes: Array<ProblemEpisodeEnum> get() = episodes
    protected val problemDays: Array<ProblemDaysEnum> get() = days

    /**
     * getProblemLayout and setProblemLayout read and write problemSectionLayout.
     */
    protected fun getProblemLayout(): LinearLayout? = problemSectionLayout
    protected fun setProblemLayout(layout: LinearLayout?) { problemSectionLayout = layout }
    protected fun getProblemTitleView(): TextView? = problemFeatureLabel
    /**
     * The property customDaysLayout already compiles to a JVM getter named getCustomDaysLayout, so
     * this function needs its own JVM name to avoid a signature clash. The JvmName annotations
     * below avoid the same clash with their properties' accessors.
     */
    @JvmName("getCustomDaysLayoutView")
    protected fun getCustomDaysLayout(): LinearLayout? = customDaysLayout
    /**
     * Returns endDateLayout, a field of this class.
     */
    protected fun getOnsetLayout(): LinearLayout? = endDateLayout
    @JvmName("getEpisodeLayoutView")
    protected fun getEpisodeLayout(): LinearLayout? = episodeLayout
    protected fun getEndDateView(): TextView? = problemEndDateTextView
    /**
     * Returns episodeWarningTextView, not the base episodeText label that episodeLabelTextView
     * aliases.
     */
    @JvmName("getEpisodeTextView")
    protected fun getEpisodeText(): TextView? = episodeWarningTextView
    /**
     * Same array as problemStatuses.
     */
    protected fun getStatusOptions(): Array<ProblemStatusEnum> = statuses
    @JvmName("getStatusSpinnerView")
    protected fun getStatusSpinner(): Spinner? = statusSpinner
    @JvmName("getSignificanceSpinnerView")
    protected fun getSignificanceSpinner(): Spinner? = significanceSpinner
    @JvmName("getEpisodeSpinnerView")
    protected fun getEpisodeSpinner(): Spinner? = episodeSpinner
    @JvmName("getDaysSpinnerView")
    protected fun getDaysSpinner(): Spinner? = daysSpinner
    @JvmName("setStatusSpinnerView")
    protected fun setStatusSpinner(spinner: Spinner?) { statusSpinner = spinner }
    @JvmName("setSignificanceSpinnerView")
    protected fun setSignificanceSpinner(spinner: Spinner?) { significanceSpinner = spinner }
    @JvmName("setEpisodeSpinnerView")
    protected fun setEpisodeSpinner(spinner: Spinner?) { episodeSpinner = spinner }
    @JvmName("setDaysSpinnerView")
    protected fun setDaysSpinner(spinner: Spinner?) { daysSpinner = spinner }

    /**
     * Unlike the one-argument setStatusSpinner, this overload does not store the spinner. It gives
     * the passed spinner a status adapter, and does nothing if context or spinner is null.
     */
    protected fun setStatusSpinner(context: Context?, spinner: Spinner?) = setStatusAdapter(context, spinner)
    protected fun setSignificanceSpinner(context: Context?, spinner: Spinner?) = setSignificanceAdapter(context, spinner)
    /**
     * Gives the spinner a days adapter and preselects CUSTOM; no layout is touched.
     */
    protected fun setDaysRow(context: Context?, spinner: Spinner?) = setDaysAdapter(context, spinner)

    /**
     * setEpisodeAdapter and setEpisodeSpinnerFor pass the same arguments to
     * populateEpisodeSpinner. That helper takes the episode from the episode string, or from the
     * cache entries when it is null, then replaces the episode list before selecting the episode.
     */
    protected fun setEpisodeAdapter(context: Context?, spinner: Spinner?, entries: List<ProblemsEntry>?,
                                    definitionId: String?, guid: String?, episode: String?) =
        populateEpisodeSpinner(context, spinner, entries, definitionId, guid, episode)

    protected fun setEpisodeSpinnerFor(context: Context?, spinner: Spinner?, entries: List<ProblemsEntry>?,
                                       definitionId: String?, guid: String?, episode: String?) =
        populateEpisodeSpinner(context, spinner, entries, definitionId, guid, episode)

    /**
     * This is the only route here to the length watcher. Its threshold comes from the org's
     * dynamic-template setting first, then from flag. textView must be a TextView or the cast
     * throws.
     */
    protected fun setEnabledWarning(context: Context, errorView: View?, textView: View?, flag: Boolean) =
        attachLengthWatcher(context, errorView, textView, flag)

    /**
     * setTextColorFor, showTextError and showErrorLayout all attach the same threshold watcher,
     * where flag alone picks the threshold. None of them sets a text color; they only toggle
     * errorView's visibility.
     */
    protected fun setTextColorFor(context: Context, errorView: View, textView: View, flag: Boolean) =
        attachThresholdWatcher(context, errorView, textView, flag)

    protected fun showTextError(context: Context, errorView: View, textView: View, flag: Boolean) =
        attachThresholdWatcher(context, errorView, textView, flag)

    protected fun showErrorLayout(context: Context, errorView: View, textView: View, flag: Boolean) =
        attachThresholdWatcher(context, errorView, textView, flag)

    /**
     * Shows the problem menu anchored at view; only its remove item calls back into this holder's
     * onMenuItemClick.
     */
    protected fun showHelpPopup(context: Context?, view: View?) = showPopupMenu(context, view)

    /**
     * Both spinner methods insert a blank item at index 0 of coded.items before building the
     * adapter, so later positions shift by one. A null qualifier leaves the selection untouched.
     */
    protected fun setSpinnerAdapter(context: Context?, coded: Coded, spinner: Spinner, qualifier: String?) =
        populateCodeSpinner(context, coded, spinner, qualifier)

    protected fun bindQualifierSpinner(context: Context?, coded: Coded, spinner: Spinner, qualifier: String?) =
        populateCodeSpinner(context, coded, spinner, qualifier)

    /**
     * Adds the blank entry in place unless the list is null, empty or already starts with it.
     */
    protected fun prepareQualifierItems(items: ArrayList<QualifierItems>?) = addBlankItem(items)

    /**
     * True when the code has a non-empty coded or uncoded qualifier list.
     */
    protected fun isQualifierHistoryShown(code: Code?): Boolean = hasQualifiers(code)

    /**
     * Writes the calendar's date as day, abbreviated month and year, with no time.
     */
    protected fun showDate(calendar: Calendar, view: TextView?) = setDateText(calendar, view)

    /**
     * Opens a date picker on the calendar's date; the picked date is written back into the
     * calendar and shown in the view.
     */
    protected fun showDatePicker(calendar: Calendar, view: TextView?) {
        // This three-argument call resolves to the base companion's showDatePicker, not to this
        // method. The picker opens on the calendar's year, month and day and stops at the current
        // time.
        showDatePicker(calendar, itemView.context, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(year, month, day)
            // The calendar is changed before display, so the caller's instance holds the picked
            // date afterwards.
            setDateText(calendar, view)
        })
    }
}
