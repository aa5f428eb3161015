/*
 * Serves as the base for problem-template rows in a RecyclerView. It holds optional views that
 * subclasses look up and fill, and it declares the calls subclasses implement: setDefinition,
 * bind, buildEvent, handleEvent and activation. Shared helpers attach spinners to enum adapters,
 * pick a default episode from cached problems, and fill qualifier drop-downs after inserting a
 * blank first entry. Further helpers format and pick dates and show a popup menu whose remove item
 * calls back onMenuItemClick. Two TextWatcher classes show or hide a view once typed text reaches
 * a length limit read from resources, and they record the outcome in the shared visible flag.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodeDefinition
import com.beltalia.emismobile.entities.templates.Coded
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.QualifierItems
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.adapter.ProblemDaysAdapter
import com.beltalia.emismobile.templates.adapter.ProblemEpisodeAdapter
import com.beltalia.emismobile.templates.adapter.ProblemSignificanceAdapter
import com.beltalia.emismobile.templates.adapter.ProblemStatusAdapter
import com.beltalia.emismobile.templates.adapter.QualifierSpinnerAdapter
import com.beltalia.emismobile.templates.format.DateFormatUtils
import com.google.android.material.checkbox.MaterialCheckBox
import java.io.Serializable
import java.util.Calendar

abstract class TemplateViewHolder (view: View): RecyclerView.ViewHolder(view), MenuItem.OnMenuItemClickListener, Serializable {

    protected var commentText: TextView ?= null
    protected var noteText: TextView ?= null
    protected var onsetText: TextView ?= null
    protected var descriptionText: TextView ?= null

    protected var daysRow: LinearLayout ?= null
    protected var daysSpinner: Spinner ?= null
    protected var episodeSpinner: Spinner ?= null
    protected var significanceSpinner: Spinner ?= null
    protected var statusSpinner: Spinner ?= null
    protected var durationText: TextView?=null
    protected var episodeRow: LinearLayout ?= null
    protected var significanceRow: LinearLayout? = null
    protected var statusRow: LinearLayout? = null

    protected var episodeText: TextView? = null
    protected var significanceText: TextView? = null
    protected var statusText: TextView? = null
    protected var endDateText: TextView? = null
    protected var ageText: TextView? = null
    protected var reviewText: TextView? = null
    @JvmField var visible = false

    protected var activeCheckBox: MaterialCheckBox? = null

    abstract fun bind ()
    /**
     * These arrays are enum values() in declaration order, so an enum's ordinal is also its
     * adapter position.
     */
    protected val days: Array<ProblemDaysEnum> = ProblemDaysEnum.values()
    protected var episodes: Array<ProblemEpisodeEnum> = ProblemEpisodeEnum.values()
        /**
         * Only populateEpisodeSpinner replaces this array, swapping in the choice list it builds
         * for the spinner.
         */
        private set
    protected val significances : Array <ProblemSignificanceEnum> = ProblemSignificanceEnum.values()
    protected val statuses :Array<ProblemStatusEnum> = ProblemStatusEnum.values()



    /**
     * Picks one of three resource limits on every change. The session's dynamic-template setting
     * takes precedence over flag. For example, with dynamic templates off, flag true and a flagged
     * limit of 10, a 10-character text shows the view and a 9-character text hides it.
     */
    class LengthVisibilityWatcher (private val context: Context, private val view: View?, private val flag: Boolean,private val holder: TemplateViewHolder): TextWatcher {

        override fun afterTextChanged(editableString: Editable) {

                val dynamicLimit = context.resources.getInteger(ResourceIds.IntegerIds.lengthLimitDynamic)
                val defaultLimit = context.resources.getInteger(ResourceIds.IntegerIds.lengthLimitDefault)
                val flaggedLimit = context.resources.getInteger(ResourceIds.IntegerIds.lengthLimitFlagged)

                val dynamicTemplate = UserSessionCache.user?.orgConfig?.dynamicTemplateEnabled == true

                // A missing target view leaves nothing to toggle, although the limits have already
                // been read by this point.
                if (view == null) {
                    return
                }

                if (dynamicTemplate) {
                    applyVisibility(holder, view, editableString.length >= dynamicLimit)
                } else if (flag) {
                    applyVisibility(holder, view, editableString.length >= flaggedLimit)
                } else {
                    applyVisibility(holder, view, editableString.length >= defaultLimit)
                }
            }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * textView must be a non-null TextView, or the cast throws. Each call adds another watcher.
     */
    fun attachLengthWatcher (context: Context, view: View?, textView: View?, flag: Boolean) {
        (textView as TextView).addTextChangedListener(LengthVisibilityWatcher(context, view, flag, this))
    }

    /**
     * Works like LengthVisibilityWatcher but chooses between two resource limits by flag alone,
     * with no check of the session's settings.
     */
    class ThresholdWatcher(private val flag: Boolean , private val context: Context, private val holder: TemplateViewHolder, private val errorView: View):TextWatcher{
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editableString: Editable) {

            val threshold = if (flag) {
                context.resources.getInteger(ResourceIds.IntegerIds.thresholdTrue)
            } else {
                context.resources.getInteger(ResourceIds.IntegerIds.thresholdFalse)
            }

            // The comparison is inclusive, so text whose length equals the threshold shows the
            // view.
            applyVisibility(this.holder,this.errorView, editableString.length >= threshold)
        }

    }

    /**
     * freeText must be a TextView, or the cast throws. Repeated calls stack extra watchers on the
     * same field.
     */
    fun attachThresholdWatcher (context: Context, errorTextView: View, freeText: View, flag: Boolean) {
        (freeText as TextView).addTextChangedListener(ThresholdWatcher(flag = flag, context = context, holder = this, errorView = errorTextView))
    }

    protected var lastReviewText: TextView? = null
    protected var nextReviewText: TextView? = null
    protected var reviewDateText: TextView? = null

    abstract fun setDefinition(definition: ComponentDefinition?)

    abstract fun buildEvent(reset: Boolean): ComponentEvent?

    abstract fun handleEvent (event: ComponentEvent?)

    protected var startDateText: TextView? = null

    abstract fun onActivated()

    protected fun setSignificanceAdapter(context: Context?, significanceSpinner: Spinner? ) {

        if (significances != null && context != null && significanceSpinner != null) {
            significanceSpinner.adapter = ProblemSignificanceAdapter(context, significances)
        }
    }

    protected fun setDaysAdapter(context:Context?, daysSpinner: Spinner?) {

        if (days != null && context != null && daysSpinner != null) {
            daysSpinner.adapter = ProblemDaysAdapter(context, days)
            // The default selection uses CUSTOM's ordinal as its position, because the adapter
            // receives the full values() array.
            daysSpinner.setSelection(ProblemDaysEnum.CUSTOM.ordinal)
        }

    }

    protected fun setStatusAdapter(context: Context?, statusSpinner: Spinner?) {

        if (statuses != null && context != null && statusSpinner != null) {
            statusSpinner.adapter = ProblemStatusAdapter(context, statuses)
        }

    }

    /**
     * Does nothing unless both context and anchor are given, and it anchors the menu to the end
     * edge. Only the remove item gets this holder as its listener, so onMenuItemClick only sees
     * clicks on that item.
     */
    fun showPopupMenu (context: Context?, view: View?) {

        val popupMenu = if (context != null && view != null) {
            androidx.appcompat.widget.PopupMenu(context, view)
        } else {
            null
        }

        popupMenu?.setGravity(Gravity.END);

        popupMenu?.inflate(ResourceIds.MenuIds.problemMenu)

        popupMenu?.show()

        val removeOption = popupMenu?.menu?.findItem(ResourceIds.ViewIds.removeItem)

        removeOption?.setOnMenuItemClickListener(this)

    }

    /**
     * An explicit episode string is matched by display name, and unknown names fall back to
     * FIRST_EPISODE. With no string, the cache decides: REVIEW when both findExcluding and
     * findActive return a match, NEW_EPISODE when only findExcluding does, otherwise
     * FIRST_EPISODE. The episode is worked out even when the spinner or context is missing, but it
     * is applied only when both are present.
     */
    protected fun populateEpisodeSpinner (context: Context?, episodeSpinner: Spinner?, cacheList: List<ProblemsEntry>?, definitionId: String?, guid: String?, episode: String?) {

        val matchingCacheEntry = ProblemFilters.ProblemQueries.findExcluding(cacheList, definitionId, guid)
        val matchingCachedActiveProblem = ProblemFilters.ProblemQueries.findActive(cacheList, definitionId, guid)

        val displayedEpisodeValue = if (episode != null) {
            when (episode) {
                ProblemEpisodeEnum.FIRST_EPISODE.displayName -> {
                    ProblemEpisodeEnum.FIRST_EPISODE
                }
                ProblemEpisodeEnum.NEW_EPISODE.displayName -> {
                    ProblemEpisodeEnum.NEW_EPISODE
                }
                ProblemEpisodeEnum.REVIEW.displayName -> {
                    ProblemEpisodeEnum.REVIEW
                }
                ProblemEpisodeEnum.FLARE_UP.displayName -> {
                    ProblemEpisodeEnum.FLARE_UP
                }
                else -> {
                    ProblemEpisodeEnum.FIRST_EPISODE
                }
            }
        } else {
            if (matchingCacheEntry != null && matchingCachedActiveProblem != null) {
                ProblemEpisodeEnum.REVIEW
            } else {
                if (matchingCacheEntry != null) {
                    ProblemEpisodeEnum.NEW_EPISODE
                } else {
                    ProblemEpisodeEnum.FIRST_EPISODE
                }
            }
        }

        if (context != null && episodeSpinner != null) {
            // A first episode gets the update choice list and every other episode gets the
            // standard list; both lists depend on whether a guid exists.
            this.episodes = if (displayedEpisodeValue == ProblemEpisodeEnum.FIRST_EPISODE) {
                ProblemEpisodeEnum.getEpisodeUpdateChoices(guid != null)
            } else {
                ProblemEpisodeEnum.getEpisodeChoices(guid != null)
            }

            episodeSpinner.adapter = ProblemEpisodeAdapter(context, episodes)
            episodeSpinner.setSelection(episodes.indexOf(displayedEpisodeValue))
        }
    }

    abstract fun setQualifierCodes(qualifierCodes: ArrayList<Any>)

    abstract fun onDeactivated()

    /**
     * By default a click is reported as unhandled, and subclasses override this to act on the
     * remove item.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return false
    }

    companion object {
        /**
         * Uses GONE rather than INVISIBLE, so the hidden view takes up no layout space.
         */
        fun applyVisibility(holder: TemplateViewHolder, view: View, flag: Boolean) {
            if (flag) {
                view.visibility = View.VISIBLE
                holder.visible= true
            } else {
                view.visibility = View.GONE
                holder.visible= false
            }
        }

        @JvmStatic
        protected fun hasQualifiers(code: Code?): Boolean {
            // Returns true when either the uncoded or the coded qualifier list has entries, and
            // false for a null code or when both lists are missing or empty.
            return code?.qualifiers?.uncoded != null && code.qualifiers?.uncoded?.isNotEmpty() == true ||
                    code?.qualifiers?.coded?.isNotEmpty() == true
        }

        @JvmStatic
        protected fun populateCodeSpinner (context: Context?, coded: Coded, dropDownSpinner: Spinner, qualifier: String?) {

            // The blank entry goes in before the adapter is built, so it sits at position 0 in the
            // drop-down. The adapter is created and attached only when context, items and code
            // definition are all present.
            addBlankItem(coded.items)

            var displayedCode: QualifierItems? = null

            val items = coded.items
            val cd: CodeDefinition? = coded.codeDefinition
            val spinnerAdapter = if (context != null && items != null && cd != null) {
                QualifierSpinnerAdapter(context, items, cd)
            } else {
                null
            }

            if (spinnerAdapter != null) {
                dropDownSpinner.adapter = spinnerAdapter
            }

            if (qualifier != null && spinnerAdapter != null) {
                // Selects the first item whose code equals the saved qualifier. Without a
                // qualifier the spinner keeps its default selection.
                displayedCode = coded.items?.firstOrNull { it.code == qualifier }
                dropDownSpinner.setSelection(spinnerAdapter.getPosition(displayedCode))
            }
        }

        @JvmStatic
        protected fun addBlankItem(list: ArrayList<QualifierItems>?) {

            // Recognising the blank entry by its single-space term keeps repeated calls from
            // inserting it twice. Null or empty lists are left untouched.
            if (list != null && list.size > 0 && list.get(0).term != " ") {
                val blankItem = QualifierItems()
                blankItem.displayText = ""
                blankItem.code = ""
                blankItem.term = " "
                list.add(0, blankItem)
            }
        }


        @JvmStatic
        protected fun setDateText (inputEndCalendar: Calendar, view: TextView?) {
            // Converts the calendar time to a "yyyy-MM-dd HH:mm:ss" string and then reformats it
            // to the "dd-MMM-yyyy" pattern: day, abbreviated month, four-digit year.
            view?.text = DateFormatUtils.convertDateFormat(
                DateFormatUtils.formatDate(inputEndCalendar.time, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss",
                "dd-MMM-yyyy"
            )
        }


        @JvmStatic
        protected fun showDatePicker(calendar: Calendar?, context: Context?, listener: DatePickerDialog.OnDateSetListener?) {

            if (context != null && listener != null && calendar != null) {
                // The dialog opens on the calendar's date. Calendar months and DatePickerDialog
                // months are both zero-based, so the month passes through unchanged.
                val datePickerDialog = DatePickerDialog(context, listener, calendar.get(Calendar.YEAR), calendar.get(
                    Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

                // Capping the picker at the current time stops any future date from being chosen.
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

                datePickerDialog.show()
            }

        }
    }
}
