/*
 * A list row that records a systolic and diastolic blood pressure reading, with optional notes and
 * an effective date, and converts it to and from encounter events. The holder receives its
 * definition through setDefinition. bind lays out the title, tooltip and prompt rows, and
 * onActivated resets the inputs. handleEvent fills the inputs from a stored event and keeps its
 * encounter and source ids. buildEvent turns the inputs back into one EncounterEvent carrying a
 * BloodPressure, reusing those ids so an existing entry is updated or marked deleted. Date choices
 * go through a DatePickerFragment whose result arrives in onDateSet, which updates the calendar
 * and formattedDate fields shared with buildEvent.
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
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.beltalia.emismobile.entities.templates.BloodPressure
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.ResourceIds.IntegerIds
import com.beltalia.emismobile.templates.ResourceIds.StringIds
import com.beltalia.emismobile.templates.ResourceIds.ViewIds
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment
import com.beltalia.emismobile.templates.format.DateFormatUtils
import com.beltalia.emismobile.templates.format.ViewUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BloodPressureViewHolder(private val view: View) :
    BaseComponentHolder(view), DatePickerDialog.OnDateSetListener,
    View.OnClickListener, CodeHistoryListener {
    private val context: Context = itemView.context
    private var titleView: TextView? = null
    private var systolicInput: EditText? = null
    private var diastolicInput: EditText? = null
    private var notesInput: EditText? = null
    private var historyView: TextView? = null
    private var infoIcon: ImageView? = null
    private var extraRow: LinearLayout? = null
    private var dateView: TextView? = null
    private var errorView: TextView? = null
    private var noteView: TextView? = null
    private var hintView: TextView? = null

    private var component: ComponentDefinition? = null
    /**
     * Set only by onActivated or handleEvent when the date prompt is on; onClick and onDateSet do
     * nothing while it is null.
     */
    private var calendar: Calendar? = null
    /**
     * Effective date in "yyyy-MM-dd HH:mm:ss" form, copied into the outgoing encounter by
     * buildEvent.
     */
    private var formattedDate: String? = null

    /**
     * Ids of the entry last loaded by handleEvent, copied into every built event until
     * clearSources drops them.
     */
    private var encounterId: String? = null
    private var sourceId: String? = null
    private var sourceRef: String? = null

    init {
        titleView = view.findViewById(ViewIds.title_view)
        systolicInput = view.findViewById(ViewIds.systolic_input)
        diastolicInput = view.findViewById(ViewIds.diastolic_input)
        notesInput = view.findViewById(ViewIds.notes_input)
        historyView = view.findViewById(ViewIds.history_view)
        infoIcon = view.findViewById(ViewIds.info_icon)
        infoIcon?.setOnClickListener(this)
        extraRow = view.findViewById(ViewIds.extra_row)
        dateView = view.findViewById(ViewIds.date_view)
        dateView?.setOnClickListener(this)

        errorView = view.findViewById(ViewIds.error_view)
        noteView = view.findViewById(ViewIds.note_view)
        hintView = view.findViewById(ViewIds.hint_view)
        // The notes input is tied to hintView through the inherited length watcher.
        attachLengthWatcher(context, hintView, notesInput, false)

    }

    override fun setDefinition(definition: ComponentDefinition?) {
        component = definition
    }

    override fun bind() {
        val label = component?.label ?: ""
        // For required components " *" is appended and the span covers the space and asterisk; for
        // a label "BP" the text becomes "BP *" and the red span runs from index 2 to 4.
        val labelSpan = if (component?.required == true) {
            val newLabel = "$label *"
            val spannable = SpannableString(newLabel)
            val redSpan = ForegroundColorSpan(Color.RED)
            spannable.setSpan(redSpan, label.length, label.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable
        } else {
            SpannableString(label)
        }
        val colour = Color.RED
        labelSpan.setSpan(ForegroundColorSpan(colour), labelSpan.length, labelSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        titleView?.text = labelSpan

        val tip = component?.tooltip

        if (TextUtils.isEmpty(tip)) {
            noteView?.visibility = View.GONE
        } else {
            noteView?.visibility = View.VISIBLE
            noteView?.text = tip
        }

        extraRow?.visibility = if (component?.textPrompt == true) View.VISIBLE else View.GONE
        dateView?.visibility = if (component?.datePrompt == true) View.VISIBLE else View.GONE
        historyView?.visibility = View.GONE

        // A date dialog that outlived a rebuild of this row is re-attached only when its
        // componentInternalId matches this component's description, which onClick passes when
        // creating it, so its result still reaches onDateSet.
        if (component?.datePrompt == true) {
            val fragment = (context as FragmentActivity).supportFragmentManager.findFragmentByTag("DatePicker")
            if (fragment is DatePickerFragment && fragment.componentInternalId == component?.description) {
                fragment.listener = this
            }
        }
    }

    /**
     * Resets to an empty reading: both values are cleared, the default note is restored and the
     * date is set to the current moment, shown as weekday, day, short month and year.
     */
    override fun onActivated() {
        systolicInput?.setText("")
        diastolicInput?.setText("")

        if (component?.textPrompt == true) {
            notesInput?.setText(component?.defaultText)
        }

        if (component?.datePrompt == true) {
            calendar = Calendar.getInstance()
            formattedDate = DateFormatUtils.formatDate(calendar?.time, "yyyy-MM-dd HH:mm:ss")
            dateView?.setText(DateFormatUtils.convertDateFormat(formattedDate, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy"))
        }

        errorView?.visibility = View.GONE
    }

    private fun clearSources() {
        sourceRef = null
        encounterId = null
        sourceId = null
    }

    /**
     * The history row becomes visible as soon as the map holds this component's identifier. Text
     * is written only when the first entry has a name and its code or concept id matches one of
     * two fixed values, compared case-insensitively; otherwise the row keeps its earlier text.
     */
    override fun setCodeHistory(history: HashMap<String, ArrayList<CodeHistoryValue>>?) {
        val current = component ?: return
        if (history == null || !history.containsKey(current.identifier)) return

        historyView?.visibility = View.VISIBLE
        val list = history[current.identifier]
        if (list.isNullOrEmpty()) return

        val entry = history[current.identifier]?.get(0)
        if (!TextUtils.isEmpty(entry?.name) &&
            (entry?.code.equals("254063019", ignoreCase = true) ||
                    entry?.snomedConceptId.equals("163020007", ignoreCase = true))) {
            val formatted = entry?.let { ViewUtils.formatCodeHistory(it) }
            historyView?.text = formatted
        }
    }

    override fun onClick(v: View) {
        // The keyboard is hidden before either action so the dialog or menu opens over a clear
        // screen.
        ViewUtils.hideKeyboard(view, context)

        val id = v.id
        when (id) {
            ViewIds.date_view -> {
                // The dialog starts from the current calendar and is tagged "DatePicker", the tag
                // bind searches for.
                val cal = calendar ?: return
                val dialog = DatePickerFragment.newInstance(
                    component?.description, bindingAdapterPosition, cal, null, Calendar.getInstance()
                )
                dialog.listener = this
                dialog.show((context as FragmentActivity).supportFragmentManager, "DatePicker")
            }

            ViewIds.info_icon -> showPopupMenu(context, infoIcon)
        }
    }

    /**
     * Any item from the popup menu resets the reading to its empty state.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean{
        onActivated()
        return true
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val cal = calendar ?: return
        // Sets year, month and day together while keeping the time of day, so formattedDate keeps
        // the time set when the calendar was created or parsed.
        cal[year, month] = dayOfMonth
        formattedDate = DateFormatUtils.formatDate(cal.time, "yyyy-MM-dd HH:mm:ss")
        // The displayed date uses the UK locale here, while onActivated and handleEvent format
        // through DateFormatUtils.
        val formatter = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
        dateView?.setText(formatter.format(cal.time))
    }

    /**
     * The error row is made visible first and hidden only when every check passes. Checks run in
     * order: a missing value, diastolic not below systolic, systolic above upper_limit, then
     * diastolic above it. For example, 120/130 shows the range error with both entered texts.
     */
    override fun onDeactivated() {
        view.requestFocus()
        errorView?.visibility = View.VISIBLE

        val systolicStr = systolicInput?.text.toString()
        val diastolicStr = diastolicInput?.text.toString()

        if (systolicStr.isNotEmpty() && diastolicStr.isNotEmpty()) {
            val systolic = systolicStr.toInt()
            val diastolic = diastolicStr.toInt()
            val upperLimit = context.resources.getInteger(IntegerIds.upper_limit)

            when {
                diastolic >= systolic -> errorView?.text =  String.format(context.getString(StringIds.bp_error_range), systolicInput?.text, diastolicInput?.text)
                systolic > upperLimit -> errorView?.text = context.getString(StringIds.bp_error_systolic_limit, upperLimit)
                diastolic > upperLimit -> errorView?.text =  context.getString(StringIds.bp_error_diastolic_limit, upperLimit)
                else -> errorView?.visibility = View.GONE
            }
        } else {
            errorView?.text = context.getString(StringIds.bp_error_missing)
        }
    }

    override fun buildEvent(removeIds: Boolean): ComponentEvent {
        errorView?.visibility = View.GONE

        val evt = ComponentEvent()
        val systolicText = systolicInput?.text.toString()
        val diastolicText = diastolicInput?.text.toString()

        // With both fields empty the event is valid only when the component is not required. With
        // both filled, systolic must exceed diastolic, both must be within upper_limit and the
        // inherited visible flag must be false, so 140/90 passes and 90/140 fails. With only one
        // field filled the event is never valid.
        evt.isValid =
            if (systolicText.isEmpty() && diastolicText.isEmpty()) {
                component?.required == false
            } else if (systolicText.isNotEmpty() && diastolicText.isNotEmpty()) {
                val systolic = systolicText.toInt()
                val diastolic = diastolicText.toInt()
                val upperLimit = context.resources.getInteger(IntegerIds.upper_limit)

                systolic > diastolic &&
                        systolic <= upperLimit &&
                        diastolic <= upperLimit && !visible
            } else {
                false
            }

        evt.hasValue = hasValues()

        val encounter = EncounterEvent()

        if (component?.textPrompt == true) {
            encounter.text = notesInput?.text.toString()
        }
        if (component?.datePrompt == true) {
            encounter.effectiveTime = formattedDate
        }

        val bp = BloodPressure()
        bp.diastolicValue = diastolicInput?.text.toString()
        bp.systolicValue = systolicInput?.text.toString()
        bp.diastolicCode = component?.diastolicCode
        bp.systolicCode = component?.systolicCode
        bp.sourceId = sourceId
        bp.sourceRef = sourceRef
        encounter.bloodPressure = bp

        encounter.consultationSection = component?.consultationSection
        // When the section-parent-default flag is on, the section parent is set only for
        // components with hasDefault; when it is off, it is set for any component.
        if(UserFeatureFlags.isSectionParentDefaultEnabled()){
            component?.let{
                if(it.hasDefault)
                    encounter.setSectionParent(it.code, it.term, it.sectionParentText)
            }
        }
        else{
            component?.let {
                encounter.setSectionParent(it.code, it.term, it.sectionParentText)
            }
        }

        // A non-empty componentGuid is passed on with componentFlag 1; otherwise both stay unset.
        if (!TextUtils.isEmpty(component?.componentGuid)) {
            encounter.componentGuid = component?.componentGuid
            encounter.componentFlag = 1
        }

        encounter.encounterId = encounterId


        // An existing entry whose values were cleared is marked for removal
        if (!encounterId.isNullOrEmpty() && !hasValues()) {
            encounter.status = AppUtils.getStringResource(ResourceIds.StringIds.deleted_status)
            evt.isRemoved = true
        } else if (!encounterId.isNullOrEmpty() && hasValues()) {
            encounter.status = null
            evt.isRemoved = false
        }

        evt.encounterEvents = listOf(encounter)

        // The ids are dropped only after being copied into this event, so later builds carry no
        // encounter or source ids.
        if (removeIds) {
            clearSources()
        }

        return evt
    }

    /**
     * True unless either field has length zero; both must be filled for the reading to count as
     * present.
     */
    private fun hasValues(): Boolean {
        val systolicLen = systolicInput?.text?.length
        val diastolicLen = diastolicInput?.text?.length
        return systolicLen != 0 && diastolicLen != 0
    }

    override fun setQualifierCodes(codes: ArrayList<Any>) {
        // no-op
    }

    /**
     * Only the first encounter is read. With no encounters the inputs reset and the ids stay
     * cleared.
     */
    override fun handleEvent(evt: ComponentEvent?) {
        clearSources()
        errorView?.visibility = View.GONE

        val encounters = evt?.encounterEvents
        if (encounters.isNullOrEmpty()) {
            onActivated()
            return
        }

        encounterId = encounters[0].encounterId
        sourceId = encounters[0].bloodPressure?.sourceId
        sourceRef = encounters[0].bloodPressure?.sourceRef

        // Ids are stored before this check, so a deleted entry keeps its encounterId while its
        // inputs are cleared, and a later buildEvent with empty fields marks it deleted again.
        val removeMarker = encounters[0].status
        val shouldClear = !encounterId.isNullOrEmpty() &&
                removeMarker == AppUtils.getStringResource(ResourceIds.StringIds.deleted_status)

        if (shouldClear) {
            onActivated()
            return
        }

        val encounter = encounters[0]

        if (component?.textPrompt == true) {
            notesInput?.setText(encounter.text)
        }

        if (component?.datePrompt == true) {
            formattedDate = encounter.effectiveTime
            // The calendar is parsed from the stored effective time so the date dialog opens on
            // that date and onDateSet keeps its time of day.
            calendar = DateFormatUtils.parseDate(formattedDate, "yyyy-MM-dd HH:mm:ss")
            dateView?.setText(DateFormatUtils.convertDateFormat(formattedDate, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy"))
        }

        systolicInput?.setText(encounter.bloodPressure?.systolicValue)
        diastolicInput?.setText(encounter.bloodPressure?.diastolicValue)

        encounterId = encounter.encounterId
        sourceId = encounter.bloodPressure?.sourceId
        sourceRef = encounter.bloodPressure?.sourceRef
    }
}
