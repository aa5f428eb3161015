/*
 * Drives one follow-up row in a template: a title built from the definition's label, a required
 * marker and a follow-up text, an optional hint, an optional text prompt, a date picked through a
 * dialog fragment, and a checkbox that enables the inputs. setDefinition must come first, because
 * bind, onActivated and buildEvent all read the stored definition. Either onActivated or
 * handleEvent then fills the date, text and checkbox: the first uses defaults, the second uses the
 * first encounter event of a stored event. Both leave calendar, followUpDate and
 * systmOnePriorValue set for onDateSet and buildEvent, and buildEvent packs them back into a new
 * ComponentEvent.
 */
package com.beltalia.emismobile.templates.problem

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.ConsultationSection
import com.beltalia.emismobile.entities.templates.DiaryEntryCode
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.TemplateConstants
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment
import com.beltalia.emismobile.templates.format.DateFormatUtils
import com.beltalia.emismobile.templates.format.ViewUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The holder is its own date-set, click and checked-change listener, so the views wired in init
 * and the date picker call back into this instance.
 */
internal class FollowUpViewHolder(view: View) : BaseComponentHolder(view),
    DatePickerDialog.OnDateSetListener, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    private val v: View
    private val context: Context
    private val tvTitle: TextView?
    private val tvDate: TextView?
    private val etFollowUp: EditText?
    private val llFollowUp: LinearLayout?
    private val imgBtnCalendar: ImageView?
    private val cbx: AppCompatCheckBox?
    private val tvWarning: TextView?
    private val tvHint: TextView?
    private val tvFollowUpComment: TextView?
    private var mDefinition: ComponentDefinition? = null
    /**
     * The chosen date as text in yyyy-MM-dd HH:mm:ss form, sent by buildEvent as effectiveTime.
     */
    private var followUpDate: String? = null
    /**
     * Stays null until onActivated or handleEvent runs; while it is null, onClick opens no picker
     * and onDateSet ignores the date.
     */
    private var calendar: Calendar? = null
    /**
     * Holds the text9 of the incoming event and decides in buildEvent whether text10 gets the note
     * mark.
     */
    private var systmOnePriorValue: String? = null

    override fun setDefinition(definition: ComponentDefinition?) {
        mDefinition = definition
    }

    override fun bind() {
        // A missing definition or label gives an empty label, so the span offsets below still
        // start at zero.
        val label = if (mDefinition == null || mDefinition!!.label == null) "" else mDefinition!!.label!!
        val followUpText = context.resources.getString(R.string.diary_follow_up)
        val spannable: SpannableString?
        spannable = if (mDefinition?.required == true) {
            SpannableString("$label * - $followUpText")
        } else {
            SpannableString("$label - $followUpText")
        }
        var colorSpan: ForegroundColorSpan
        if (mDefinition?.required == true) {
            colorSpan = ForegroundColorSpan(Color.RED)
            // The span from label.length to label.length + 2 covers " *". For the label "BP", it
            // covers positions 2 to 4 of "BP * - ...".
            spannable.setSpan(colorSpan, label.length, label.length + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        colorSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.follow_up_separator))
        // Colours the two characters just before the follow-up text, which are "- ". For the label
        // "BP" and a 9-character text, the string has 14 characters, this span is 3 to 5, and the
        // red span below is 5 to 14.
        spannable.setSpan(colorSpan, spannable.length - followUpText.length - 2,
            spannable.length - followUpText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        colorSpan = ForegroundColorSpan(Color.RED)
        spannable.setSpan(colorSpan, spannable.length - followUpText.length, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTitle!!.text = spannable
        // A null or empty tooltip hides the hint.
        if (TextUtils.isEmpty(mDefinition?.tooltip)) {
            tvHint!!.visibility = View.GONE
        } else {
            tvHint!!.visibility = View.VISIBLE
            tvHint.text = mDefinition?.tooltip
        }
        // A null textPrompt hides the prompt row, as false does.
        llFollowUp!!.visibility = if (mDefinition?.textPrompt == true) View.VISIBLE else View.GONE
        // Re-attach to a date picker that is still showing for this component
        val fragment = (context as FragmentActivity).getSupportFragmentManager()
                .findFragmentByTag("DatePicker")
        if (fragment != null && fragment is DatePickerFragment) {
            // onClick hands the description to newInstance, so a match ties the picker to this
            // definition; two null values also match.
            if (mDefinition?.description.equals(fragment.componentInternalId, ignoreCase = false)) {
                fragment.listener = this
            }
        }
    }

    /**
     * Resets the date to now, restores the default text and default check state, and hides the
     * warning. handleEvent and onMenuItemClick also fall back to it.
     */
    override fun onActivated() {
        calendar = Calendar.getInstance()
        followUpDate = DateFormatUtils.formatDate(calendar!!.time, "yyyy-MM-dd HH:mm:ss")
        tvDate!!.text = DateFormatUtils.convertDateFormat(followUpDate,
            "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy")
        if (mDefinition?.textPrompt == true) {
            // Without a text prompt, the field keeps whatever text it already had.
            etFollowUp!!.setText(mDefinition?.defaultText)
        }
        // A null defaultChecked leaves the box unchecked. If the state changes, onCheckedChanged
        // enables or disables the text and the date.
        cbx!!.isChecked = mDefinition?.defaultChecked == true
        tvWarning!!.visibility = View.GONE
    }

    init {
        v = view
        context = itemView.context
        tvTitle = v.findViewById(R.id.tvFollowUpTitle) as TextView
        tvDate = v.findViewById(R.id.tvFollowUpDate) as TextView
        etFollowUp = v.findViewById(R.id.etFollowUp1) as EditText
        llFollowUp = v.findViewById(R.id.llFollowUp) as LinearLayout
        imgBtnCalendar = v.findViewById(R.id.imgBtnCalendar) as ImageView
        cbx = v.findViewById(R.id.cbx) as AppCompatCheckBox
        tvWarning = v.findViewById(R.id.tvFollowUpWarning) as TextView
        tvHint = v.findViewById(R.id.tvHintBelowFollowUp) as TextView
        tvFollowUpComment = v.findViewById(R.id.tvFollowUpAssociated)
        // The date text and the calendar icon share onClick, which tells them apart by view id.
        tvDate!!.setOnClickListener(this)
        imgBtnCalendar!!.setOnClickListener(this)
        cbx!!.setOnCheckedChangeListener(this)
        attachLengthWatcher(context, tvFollowUpComment, etFollowUp, false)
    }

    /**
     * Unchecking disables the text and the date, but their values are kept for buildEvent.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        etFollowUp!!.isEnabled = isChecked
        tvDate!!.isEnabled = isChecked
    }

    override fun onClick(view: View) {
        ViewUtils.hideKeyboard(view, context)
        if (view.id == R.id.imgBtnCalendar) {
            showPopupMenu(context, imgBtnCalendar!!)
        } else if (view.id == R.id.tvFollowUpDate) {
            if (calendar != null) {
                val datePicker = DatePickerFragment.newInstance(mDefinition?.description,
                    adapterPosition,
                    calendar!!, null, null)
                datePicker.listener = this
                // The tag must stay "DatePicker", because bind looks the picker up by it to relink
                // the listener.
                datePicker.show((context as FragmentActivity).supportFragmentManager,
                    "DatePicker")
            }
        }
    }

    /**
     * Any item chosen from the popup resets the row through onActivated.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        onActivated()
        return true
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Only year, month and day are replaced, so the time of day from the earlier calendar
        // stays in followUpDate. Month values are zero-based in both DatePicker and Calendar.
        if (calendar != null) {
            calendar!!.set(Calendar.YEAR, year)
            calendar!!.set(Calendar.MONTH, monthOfYear)
            calendar!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            followUpDate = DateFormatUtils.formatDate(calendar!!.time,
                "yyyy-MM-dd HH:mm:ss")
            // The display text is formatted here with Locale.UK. The other paths use
            // DateFormatUtils for it.
            val dateFormatter = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
            tvDate!!.text = dateFormatter.format(calendar!!.time)
        }
    }

    override fun onDeactivated() {
        // The warning stays visible until handleEvent, buildEvent or onActivated hides it again.
        tvWarning!!.visibility = View.VISIBLE
    }

    override fun handleEvent(event: ComponentEvent?) {
        var isConverted = false
        systmOnePriorValue = null
        tvWarning!!.visibility = View.GONE
        val encounterEvents = event?.encounterEvents
        // Only the first encounter event is read; any others are ignored.
        if (encounterEvents != null && encounterEvents.size > 0) {
            systmOnePriorValue = encounterEvents[0].text9
            val thisEvent = encounterEvents[0].text10
            // A prior value already marked with the note is not restored
            isConverted = systmOnePriorValue != null && systmOnePriorValue!!.isNotEmpty()
                && thisEvent.equals(
                AppUtils.getStringResource(R.string.quantum_note), ignoreCase = false)
            // When not converted, the row is restored from the event. The text is restored only
            // with a text prompt and non-empty associated text.
            if (!isConverted) {
                val singleEvent = encounterEvents[0]
                if (mDefinition?.textPrompt == true && !TextUtils.isEmpty(singleEvent.associatedText)) {
                    etFollowUp!!.setText(singleEvent.associatedText)
                }
                followUpDate = singleEvent.effectiveTime
                calendar = DateFormatUtils.parseDate(followUpDate, "yyyy-MM-dd HH:mm:ss")
                tvDate!!.text = DateFormatUtils.convertDateFormat(followUpDate,
                    "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy")
                systmOnePriorValue = singleEvent.text9
            } else {
                // The text9 read above is kept here, so buildEvent still sends it and can mark it
                // again.
                onActivated()
            }
        } else {
            // With no stored encounter event, the prior value stays null and defaults apply.
            onActivated()
        }
        // This runs after onActivated, so the event's flag1 overrides defaultChecked; a null event
        // leaves the box unchecked.
        cbx!!.isChecked = event?.flag1 == true
    }

    override fun buildEvent(reset: Boolean): ComponentEvent? {
        tvWarning!!.visibility = View.GONE
        val event = ComponentEvent()
        // isValid needs the holder not visible, plus either the box checked or required explicitly
        // false. A null required counts as not false.
        event.isValid = (cbx!!.isChecked || mDefinition?.required == false) && !isVisible
        event.flag1 = cbx!!.isChecked
        val encounterEvent = EncounterEvent()
        if (mDefinition?.textPrompt == true) {
            // With no prompt or an empty field, associatedText is left unset.
            if (!etFollowUp!!.text.isNullOrEmpty()) {
                encounterEvent.associatedText = etFollowUp!!.text.toString()
            }
        }
        // This is null if neither onActivated nor handleEvent has run.
        encounterEvent.effectiveTime = followUpDate
        val diaryCode = DiaryEntryCode()
        diaryCode.term = mDefinition?.codeDefinition?.term
        diaryCode.code = mDefinition?.codeDefinition?.code
        encounterEvent.diaryEntry = diaryCode
        var consultationSection = mDefinition?.consultationSection
        // A missing section is created with the template defaults and stored on the definition, so
        // later builds reuse the same object.
        if (consultationSection == null) {
            consultationSection = ConsultationSection()
            consultationSection.term = TemplateConstants.followUpLabel
            consultationSection.code = TemplateConstants.templateCode
            mDefinition?.consultationSection = consultationSection
        }
        // With the feature flag on, the section parent is set only when the definition has a
        // default. With the flag off, it is set for any definition.
        if (UserFeatureFlags.isFeature17Enabled()) {
            if (mDefinition != null && mDefinition!!.hasDefault) {
                encounterEvent.setSectionParent(mDefinition!!.code,
                    mDefinition!!.term, mDefinition!!.sectionParentText)
            }
        } else {
            if (mDefinition != null) {
                encounterEvent.setSectionParent(mDefinition!!.code,
                    mDefinition!!.term, mDefinition!!.sectionParentText)
            }
        }
        encounterEvent.consultationSection = consultationSection
        // The component guid goes out with occurrence 1, only when the guid is non-empty.
        if (!TextUtils.isEmpty(mDefinition?.componentGuid)) {
            encounterEvent.templateComponentGuid = mDefinition?.componentGuid
            encounterEvent.templateComponentOccurrence = 1
        }
        encounterEvent.text9 = systmOnePriorValue
        // Mark a prior value with the note when unchecked, clear the mark when checked again
        if (systmOnePriorValue != null && systmOnePriorValue!!.isNotEmpty()
            && !cbx!!.isChecked) {
            encounterEvent.text10 = AppUtils.getStringResource(R.string.quantum_note)
            event.flag3 = true
        } else if (systmOnePriorValue != null && systmOnePriorValue!!.isNotEmpty()
            && cbx!!.isChecked) {
            encounterEvent.text10 = null
            event.flag3 = false
        }
        // The event always carries exactly one encounter event.
        event.encounterEvents = listOf(encounterEvent)
        if (reset) {
            // After a reset, later builds send no text9 and no note mark until handleEvent
            // restores a prior value.
            systmOnePriorValue = null
        }
        return event
    }

    override fun setQualifierCodes(qualifierCodes: ArrayList<Any>) {}
}
