/*
 * Shows appointment slots as rows in a RecyclerView, with a name filter and per-row actions such
 * as syncing a patient, opening the care record, setting visit status, and showing notes, warnings
 * and access instructions. The constructor list `slots` stays the source. `displayedSlots` is what
 * the rows read; it is rebuilt by `updateSlots` and replaced by `SlotFilter` results.
 * `onBindViewHolder` styles each row from the slot, cached patient details, the device type and a
 * feature flag. Each `SlotViewHolder` handles its row's clicks and runs named commands through
 * `CommandRunner`. The holders share the adapter's activity, pager fragment, view model and the
 * single `syncDialog`, and redraw their row when a sync loader finishes.
 */
package com.beltalia.emismobile.appointments.adapters

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.fragments.AccessInstructionFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentListFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentNotesFragment
import com.beltalia.emismobile.appointments.fragments.PatientActionListener
import com.beltalia.emismobile.appointments.viewmodel.AppointmentDetailsViewModel
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.DemographicDetailsParams
import com.beltalia.emismobile.entities.InActivePatientConsentReasonParams
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.OnLoaderProcessor
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.entities.SyncEventResponse
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.enums.LoaderIdEnum
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.appinfo.NetworkErrorHelper
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.SyncProgressDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.SyncLoaderCallbacks.SyncLoader
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * `activity` must be non-null when the adapter is built, because the checker field below
 * dereferences it with `!!`. When `autoLoadDetails` is true, every bind loads patient details
 * synchronously and the visited-icon step is skipped. `showCount` and `countListener` are used
 * only when filter results are published, and only when `autoLoadDetails` is false.
 */
class AppointmentsAdapter(
    private var slots: ArrayList<Slot>,
    private val activity: AppointmentsActivity?,
    private val fragment: AppointmentFragment,
    private val autoLoadDetails: Boolean,
    private val showCount: Boolean,
    private val countListener: SlotCountListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Construction throws a NullPointerException here if `activity` is null. The checker is shared
     * by all holders and is consulted before any sync starts.
     */
    private val networkChecker: ConnectivityChecker = ConnectivityChecker(activity!!)
    internal val loaderKey: String = "loaderEnum"
    /**
     * Looked up by tag once, at construction. A pager fragment added or replaced later is not
     * seen, and the field stays null if none was found. Every count read from it falls back to 0
     * when it is null.
     */
    private val pagerFragment: AppointmentListFragment? = activity?.supportFragmentManager?.findFragmentByTag("Appointments_Pager") as? AppointmentListFragment
    /**
     * Bind reads cached patient details from this view model, and `refreshSlotState` writes
     * updated slot counts back into it. When it is null, rows get no cached details and a row tap
     * loads none.
     */
    private val patientCache: AppointmentDetailsViewModel? = activity?.appointmentViewModel
    /**
     * The cast throws a ClassCastException if the fragment does not implement
     * PatientActionListener. The visit-status and select-patient menu items report back through
     * it.
     */
    private val actions: PatientActionListener = fragment as PatientActionListener
    /**
     * The list that positions index into. It is swapped wholesale by `updateSlots` and
     * `publishResults`, and never edited in place in this class.
     */
    private var displayedSlots: ArrayList<Slot>? = null
    /**
     * A single field shared by every holder. `startPatientSync` overwrites it and `onLoadFinished`
     * asks the activity to remove it, so only the most recently started sync dialog is tracked.
     */
    private var syncDialog: SyncProgressDialogFragment? = null
    private val filter: Filter = SlotFilter(this)
    /**
     * Never reassigned in this class, so it is always 0. It acts as the "no patient" marker: rows
     * whose `patientId` equals it get the empty-slot text, styling and no row click. Linked
     * comment slots must also carry it.
     */
    private var slotTypeFilter: Int = 0

    init {
        // Starts as a fresh list, separate from `slots`; the filter later swaps in its own lists.
        this.displayedSlots = copySlots()
    }

    /**
     * Every position inflates the same item layout, whatever `viewType` is. It is inflated without
     * attaching to the parent, so RecyclerView can add it itself.
     */
    override public fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SlotViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.fragment_appointment_item, parent, false))
    }

    /**
     * Styling runs in a fixed order, and later steps overwrite earlier ones for the same view. For
     * example, the leading icon is shown early, hidden for patient-less rows, then recoloured by
     * the visit colours. Reordering these blocks changes what a row looks like. The early
     * `return`s in the visited-icon step are the last statements, so they skip nothing else.
     */
    override public fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder: SlotViewHolder = viewHolder as SlotViewHolder
        // False both for a null list and an empty one. Either way the single placeholder row that
        // `getItemCount` reports shows the empty layout instead.
        if (this.displayedSlots?.isNotEmpty() == true) {
            // position is a valid index because, when the list is non-empty, the item count equals its
            // size.
            holder.slot = this.displayedSlots?.get(position)
            val slot: Slot? = holder.slot
            if (slot != null) {
                holder.rowLayout.setVisibility(View.VISIBLE)
                // A linked slot is drawn as a comment line only if it has no patient and its type
                // description is exactly "Comment". Its notes fill the comment view. In every
                // other case both the container and the text are hidden, so a reused row drops an
                // old comment.
                val linkedSlot: Slot? = slot.linkedSlot
                if (linkedSlot != null &&
                    linkedSlot.patientId == this.slotTypeFilter &&
                    linkedSlot.slotTypeDescription == "Comment") {
                    if (!TextUtils.isEmpty(linkedSlot.notes)) {
                        holder.commentContainer.setVisibility(View.VISIBLE)
                        holder.commentView.setVisibility(View.VISIBLE)
                        holder.commentView.setText(linkedSlot.notes)
                    } else {
                        holder.commentContainer.setVisibility(View.GONE)
                        holder.commentView.setVisibility(View.GONE)
                    }
                } else {
                    holder.commentContainer.setVisibility(View.GONE)
                    holder.commentView.setVisibility(View.GONE)
                }
                holder.emptyLayout.setVisibility(View.GONE)
                // The per-slot map keyed by `slotId` is tried first. Only when it has no entry
                // does the view model's current patient become this row's details.
                var cachedDetails: PatientDetails? = null
                if (this.patientCache != null) {
                    cachedDetails = this.patientCache.patientsBySlotId?.get(slot.slotId)
                    if (cachedDetails == null) cachedDetails = this.patientCache.currentPatient
                }
                holder.patientDetails = cachedDetails
                // Slots with negative session and slot ids come from a web session
                val isWebSession: Boolean = slot.sessionId < 0 && slot.slotId < 0
                // This runs the GetPatientDetails command on the binding thread. A non-null result
                // replaces the cached details set just above.
                if (this.autoLoadDetails) {
                    holder.loadPatientDetails()
                }
                val loadedDetails: PatientDetails? = holder.patientDetails
                // Menu icon visibility is only set when details and a warning list exist: shown on
                // tablets with at least one warning, hidden otherwise. With no details it keeps
                // its previous state until the patient-less step below hides it.
                if (loadedDetails != null) {
                    val warnings: List<Warning>? = AppointmentFragment.getPatientWarnings(loadedDetails)
                    if (warnings != null) {
                        if (warnings.size > 0) {
                            if (AppUtils.isTablet())
                                holder.menuIcon.setVisibility(View.VISIBLE)
                            else
                                holder.menuIcon.setVisibility(View.GONE)
                        } else
                            holder.menuIcon.setVisibility(View.GONE)
                    }
                }
                if (isWebSession) {
                    holder.timeRow.setVisibility(View.GONE)
                    if (AppUtils.isTablet().not()) {
                        // On phones the left column is widened for web sessions because the time
                        // row is gone. Its width comes from `ResourceConstants.rowCount`, its
                        // height is WRAP_CONTENT (-2), and it gets weight 10.
                        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ResourceConstants.rowCount, -2)
                        params.weight = 10.0f
                        holder.leftColumn.setLayoutParams(params)
                    }
                } else {
                    holder.timeRow.setVisibility(View.VISIBLE)
                    // The time text comes from `AppUtils.getHostAndPort` applied to the start
                    // time. The date view shows `DateTimeUtils.formatMinutesDifference` of start
                    // and end.
                    holder.timeView.setText(AppUtils.getHostAndPort(slot.startDateTime))
                    holder.dateView.setText(DateTimeUtils.formatMinutesDifference(slot.startDateTime, slot.endDateTime))
                }
                // The "past" styles apply when the start time, parsed with the pattern shown, is
                // not in the future. Web-session rows always get the normal styles and the normal
                // content description.
                if (AppUtils.isDateInFuture(slot.startDateTime, "yyyy-MM-dd'T'HH:mm:ss").not() && isWebSession.not()) {
                    AppUtils.setTextAppearanceCompat(this.activity, holder.statusView,
                        if (AppUtils.isTablet()) R.style.AppointmentTimePastTablet else R.style.AppointmentTimePast)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.timeView,
                        if (AppUtils.isTablet()) R.style.AppointmentTimePastTablet else R.style.AppointmentTimePast)
                    holder.descriptionView.setContentDescription(this.activity?.getResources()?.getString(R.string.cd_past_appointment))
                } else {
                    AppUtils.setTextAppearanceCompat(this.activity, holder.statusView,
                        if (AppUtils.isTablet()) R.style.AppointmentTimeTablet else R.style.AppointmentTime)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.timeView,
                        if (AppUtils.isTablet()) R.style.AppointmentTimeTablet else R.style.AppointmentTime)
                    holder.descriptionView.setContentDescription(this.activity?.getResources()?.getString(R.string.cd_appointment))
                }
                val slotType: String? = slot.slotTypeDescription
                // A type description of "default", in any case, is treated like an empty one: the
                // status text is cleared and the view hidden.
                if (!TextUtils.isEmpty(slotType) && !slotType.equals("default", ignoreCase = true))
                    holder.statusView.setText(slot.slotTypeDescription)
                else {
                    holder.statusView.setText("")
                    holder.statusView.setVisibility(View.GONE)
                }
                // The first matching case wins. A patient row shows its name, or "" if there is
                // none. For a patient-less row: urgent and blocked with no name gives the
                // urgent-blocked text; blocked gives the blocked text; urgent gives the urgent
                // text; otherwise any name, else "". Example: patientId 0, urgent true, blocked
                // false, no name gives the urgent-slot string.
                val descriptionText: String = if (slot.patientId != this.slotTypeFilter) {
                    slot.patientName ?: ""
                } else if (slot.urgent && slot.blocked && slot.patientName.isNullOrEmpty()) {
                    this.activity?.getResources()?.getString(R.string.urgent_blocked_slot) ?: ""
                } else if (slot.blocked && slot.patientName.isNullOrEmpty()) {
                    this.activity?.getResources()?.getString(R.string.blocked_slot) ?: ""
                } else if (slot.urgent && slot.patientName.isNullOrEmpty()) {
                    this.activity?.getResources()?.getString(R.string.urgent_slot) ?: ""
                } else if (!slot.patientName.isNullOrEmpty()) {
                    slot.patientName ?: ""
                } else ""
                holder.descriptionView.setText(descriptionText)
                val reason: String? = slot.reason
                var detailsText: String? = ""
                // A web session shows "<session prefix> <start date as EEE d-MMM> <getHostAndPort
                // of start>". Other rows show the reason, or stay "" when the reason is null or
                // empty.
                if (isWebSession) {
                    val builder = StringBuilder()
                    val prefix = activity?.getResources()?.getString(R.string.session_prefix)
                    builder.append(prefix).append(' ')
                    val preferredFormat = "EEE d-MMM"
                    builder.append(AppUtils.reformatDate(slot.startDateTime, preferredFormat)).append(' ')
                    builder.append(AppUtils.getHostAndPort(slot.startDateTime))
                    detailsText = builder.toString()
                } else if (!TextUtils.isEmpty(reason)) {
                    detailsText = slot.reason
                }
                holder.detailsView.setText(detailsText)
                if (this.activity != null) {
                    // Default sync icon and neutral tints. A count label left over from a reused
                    // row is also hidden. `applyVisitColors` below may replace all of these.
                    holder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(this.activity.getApplicationContext(), R.drawable.ic_sync))
                }
                holder.countLabel.setVisibility(View.GONE)
                if (this.activity != null) {
                    holder.leadingIcon.setColorFilter(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.icon_tint))
                }
                holder.leadingIcon.setVisibility(View.VISIBLE)
                if (this.activity != null) {
                    holder.notesIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.icon_tint))
                }
                if (this.activity != null) {
                    holder.infoIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.icon_tint))
                }
                val infoIcon: EmisImageView = holder.infoIcon
                // This replaces the visibility chosen in the holder's init on every bind. The info
                // icon is shown only on tablets whose loaded details have non-empty access
                // instructions.
                val isVisible =
                    holder.patientDetails != null &&
                        !TextUtils.isEmpty(holder.patientDetails!!.accessInstructions)

                val visibility =
                    if (isVisible && AppUtils.isTablet())
                        View.VISIBLE
                    else
                        View.GONE
                infoIcon.setVisibility(visibility)
                // Only the exact reasons "Deceased" and "Inactive" change the name colour. Any
                // other reason keeps the primary text colour, and the visit colours below can
                // still override it.
                var descriptionColor: Int = R.color.text_primary
                if (TextUtils.isEmpty(slot.statusReason).not()) {
                    if (slot.statusReason == "Deceased") {
                        descriptionColor = R.color.deceased
                    } else if (slot.statusReason == "Inactive") {
                        descriptionColor = R.color.inactive
                    }
                }
                if (this.activity != null) {
                    holder.descriptionView.setTextColor(ContextCompat.getColor(this.activity, descriptionColor))
                }
                // With feature 3 unavailable, the divider is shown and coloured. With it
                // available, the divider is not touched anywhere in this method.
                if (UserFeatureFlags.isFeature3Available().not()) {
                    if (this.activity != null) {
                        holder.divider.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.text_primary))
                    }
                    holder.divider.setVisibility(View.VISIBLE)
                }
                holder.actionView.setVisibility(View.VISIBLE)
                holder.rowLayout.setOnClickListener(holder)
                // Both counts are read from the pager fragment and treated as 0 without it.
                // Example: 2 slots plus 1 pending shows a badge reading "3"; a total of 0 hides
                // the badge.
                val slotCount = this.pagerFragment?.countSlots(slot.slotId, slot.patientId, "1", true, true) ?: 0
                val pendingCount = this.pagerFragment?.countPendingSlots(slot.slotId, "1", true) ?: 0
                val totalCount = slotCount + pendingCount
                // A recurring slot counts as a real appointment without asking the data source.
                // Otherwise a fresh data source is created and queried by patient and slot on
                // every bind.
                val hasRealAppointment = slot.recurring ||
                    AppointmentDataProvider.createDataSource().hasAppointment(slot.patientId, slot.slotId)
                holder.countBadge.setVisibility(if (totalCount > 0) View.VISIBLE else View.GONE)
                if (totalCount > 0) {
                    holder.countBadge.setText(totalCount.toString())
                }
                if (hasRealAppointment) {
                    if (this.activity != null) {
                        holder.countBadge.setBackground(ContextCompat.getDrawable(this.activity.getApplicationContext(), FrameworkR.drawable.badge_synced))
                    }
                } else {
                    if (this.activity != null) {
                        holder.countBadge.setBackground(ContextCompat.getDrawable(this.activity.getApplicationContext(), FrameworkR.drawable.badge_default))
                    }
                }
                // INVISIBLE rather than GONE, so a cancelled row keeps the divider's space.
                if (UserFeatureFlags.isFeature3Available().not()) {
                    holder.divider.setVisibility(if (slot.cancelled) View.INVISIBLE else View.VISIBLE)
                }
                if (this.activity != null) {
                    val timeColor = if (slot.cancelled) R.color.icon_tint else R.color.text_primary
                    holder.timeView.setTextColor(ContextCompat.getColor(this.activity, timeColor))
                }
                // Patient-less rows: no leading icon, no menu icon, and the row click listener is
                // removed so `onSlotClicked` cannot be reached by tapping the row. The listener
                // set a few lines above is needed so a holder that lost it in an earlier bind gets
                // it back.
                if (slot.patientId == this.slotTypeFilter) {
                    holder.leadingIcon.setVisibility(View.GONE)
                    // On tablets the action view becomes INVISIBLE, keeping its space; on phones
                    // it stays visible so its popup menu can still open.
                    holder.actionView.setVisibility(if (AppUtils.isTablet()) View.INVISIBLE else View.VISIBLE)
                    holder.menuIcon.setVisibility(View.GONE)
                    if (!slot.patientName.isNullOrEmpty()) {
                        AppUtils.setTextAppearanceCompat(this.activity, holder.descriptionView, R.style.PatientNameText)
                    } else {
                        AppUtils.setTextAppearanceCompat(this.activity, holder.descriptionView, R.style.PatientNameTextEmpty)
                    }
                    if (UserFeatureFlags.isFeature3Available().not()) {
                        holder.divider.setVisibility(View.INVISIBLE)
                    }
                    holder.rowLayout.setOnClickListener(null)
                }
                // The synced colour wins over the archived colour. The archived branch runs only
                // when there is no real appointment. A synced row's action view is enabled only on
                // phones, an archived row's always.
                if (hasRealAppointment && this.activity != null) {
                    val syncedColor = ContextCompat.getColor(this.activity, R.color.synced)
                    applyVisitColors(holder, syncedColor, slot.patientId)
                    holder.actionView.setEnabled(AppUtils.isTablet().not())
                } else if (slot.archived) {
                    if (this.activity != null) {
                        val archivedColor = ContextCompat.getColor(this.activity, R.color.archived)
                        applyVisitColors(holder, archivedColor, slot.patientId)
                        holder.actionView.setEnabled(true)
                    }
                }
                // The notes icon appears only on tablets, and only when booking notes or notes are
                // non-empty. On phones the popup menu carries the notes item instead.
                val notesVisibility = if (TextUtils.isEmpty(slot.bookingNotes) && TextUtils.isEmpty(slot.notes)) View.GONE else {
                    if (AppUtils.isTablet()) View.VISIBLE else View.GONE
                }
                holder.notesIcon.setVisibility(notesVisibility)
                // The time colour is set again here, after the visit colours, using the same
                // cancelled/primary rule.
                val cancelledColor = ContextCompat.getColor(
                    activity as Context,
                    if (slot.cancelled) R.color.icon_tint else R.color.text_primary
                )
                holder.timeView.setTextColor(cancelledColor)
                // Visited icons are only handled when details are not auto-loaded. The icon shows
                // when `isStatusConsistent()` equals `autoBooked`. The image comes from the first
                // match: status "Visited", location "Visited", status "VisitedNotIn", location
                // "VisitedNotIn". With no match the image keeps whatever it had before.
                if (!this.autoLoadDetails) {
                    holder.visitedIcon.setVisibility(
                        if (slot.isStatusConsistent() == slot.autoBooked) View.VISIBLE else View.GONE)
                    if (!TextUtils.isEmpty(slot.currentStatus) && slot.currentStatus == "Visited") {
                        holder.visitedIcon.setImageResource(R.drawable.ic_visited)
                        return
                    }
                    if (!TextUtils.isEmpty(slot.locationName) && slot.locationName == "Visited") {
                        holder.visitedIcon.setImageResource(R.drawable.ic_visited)
                        return
                    }
                    if (!TextUtils.isEmpty(slot.currentStatus) && slot.currentStatus == "VisitedNotIn") {
                        holder.visitedIcon.setImageResource(R.drawable.ic_visited_not_in)
                        return
                    }
                    if (!TextUtils.isEmpty(slot.locationName) && slot.locationName == "VisitedNotIn") {
                        holder.visitedIcon.setImageResource(R.drawable.ic_visited_not_in)
                        return
                    }
                }
            }
        } else {
            // Reached only for the placeholder position that `getItemCount` adds when there are no
            // slots.
            holder.emptyLayout.setVisibility(View.VISIBLE)
            holder.rowLayout.setVisibility(View.GONE)
        }
    }

    /**
     * Each position gets its own view type. RecyclerView therefore only reuses a holder for the
     * same position, and `onCreateViewHolder` ignores the value anyway.
     */
    open override fun getItemViewType(item: Int): Int
    {
        return item
    }

    /**
     * The id is just the position, so it follows the position rather than the slot when the list
     * changes.
     */
    open override fun getItemId(index: Int): Long
    {
        return index.toLong()
    }

    /**
     * This recolours the icons, name and (with feature 3 unavailable) the divider, and switches to
     * the synced icon. On tablets the count label shows for one or more appointments; its text is
     * set to the "multiple" string only above one. On phones the tint is cleared, a phone icon is
     * used, and the count badge is hidden, overriding the earlier badge step.
     */
    private fun applyVisitColors(holder: SlotViewHolder, color: Int, patientId: Int)
    {
        holder.leadingIcon.setColorFilter(color)
        holder.infoIcon.setColorFilter(color)
        holder.notesIcon.setColorFilter(color)
        holder.descriptionView.setTextColor(color)
        if (UserFeatureFlags.isFeature3Available().not())
        {
            holder.divider.setBackgroundColor(color)
        }
        if (this.activity != null)
        {
            holder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(this.activity.getApplicationContext(), R.drawable.ic_synced))
        }
        val appointmentCount: Int = AppointmentDataProvider.createDataSource().getAppointmentCount(patientId)
        if (AppUtils.isTablet())
        {
            holder.countLabel.setVisibility(if (appointmentCount > 0) View.VISIBLE else View.GONE)
            if (appointmentCount > 1)
            {
                holder.countLabel.setText(this.activity?.getResources()?.getString(R.string.multiple_appointments))
            }
        }
        else
        {
            holder.leadingIcon.setColorFilter(null)
            if (this.activity != null)
            {
                holder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_synced_phone))
            }
            holder.countBadge.setVisibility(View.GONE)
        }
    }

    /**
     * An empty or null list still reports one item so the placeholder row can show. Example: 3
     * slots gives 3, and 0 slots gives 1.
     */
    open override fun getItemCount(): Int
    {
        if (this.displayedSlots?.size == 0)
        {
            return 1
        }
        else
        {
            return this.displayedSlots?.size ?: 1
        }
    }

    open override fun getFilter(): Filter
    {
        return this.filter
    }

    /** The slot shown at this position, or null when the position shows none. */
    fun getSlot(position: Int): Slot? = this.displayedSlots?.getOrNull(position)

    /**
     * This builds a new list from `copy()` of each source slot, so later list swaps or changes to
     * `displayedSlots` never alter the structure of `slots`.
     */
    private fun copySlots(): ArrayList<Slot>
    {
        val list = ArrayList<Slot>()
        for (slot in slots) {
            list.add(slot.copy())
        }
        return list
    }

    /**
     * Told the number of displayed slots that have a patient (`patientId` not 0) each time filter
     * results are published, together with the adapter's `showCount` flag.
     */
    interface SlotCountListener {
        fun onCountChanged(showCount: Boolean, count: Int)
    }

    /**
     * This replaces the source list and resets the displayed list to a full copy, dropping any
     * active filter result. The constraint is not reapplied, and every row is redrawn.
     */
    fun updateSlots(updatedSlots: ArrayList<Slot>) {
        this.slots = updatedSlots
        this.displayedSlots = copySlots()
        notifyDataSetChanged()
    }

    /**
     * Consent dialog input for a patient that needs consent, with `showReason` false and
     * `isActive` true. The fragment manager comes from the activity and is null without one.
     */
    private fun buildPatientConsentCommand(patient: PatientDetails, slot: Slot): CommandContext<InActivePatientConsentReasonParams> {
        val params = InActivePatientConsentReasonParams().apply {
            patientDetails = patient
            this.slot = slot
            fragmentManager = activity?.supportFragmentManager
            showReason = false
            isActive = true
        }
        return CommandContext<InActivePatientConsentReasonParams>().also { it.input = params }
    }

    /**
     * In android.widget.Filter, performFiltering runs on a worker thread. Here it builds a new
     * list, and publishResults swaps it into displayedSlots and tells the adapter to redraw.
     */
    inner class SlotFilter(private val adapter: AppointmentsAdapter) : Filter() {

        /**
         * Only the patient name is searched, case-insensitively in the root locale, after trimming
         * characters up to and including space. Example: "  SMI " becomes "smi" and matches "John
         * Smith". A constraint of only spaces trims to "", which matches every slot with a
         * non-null name. Matches are the source slots themselves, while the empty-constraint
         * branch returns copies.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A new list is built each time, so a non-empty constraint replaces the earlier
            // results. An empty constraint gives a full new copy instead.
            val filteredSlots: ArrayList<Slot>

            val results = FilterResults()

            if (TextUtils.isEmpty(constraint)) {
                filteredSlots = copySlots()
            } else {
                val text = constraint.toString().lowercase(Locale.ROOT).trim { it <= ' ' }
                val matchedSlots = ArrayList<Slot>()
                for (slot in slots) {
                    val patientNameLower = slot.patientName?.lowercase(Locale.ROOT)
                    if (patientNameLower != null && patientNameLower.contains(text)) {
                        matchedSlots.add(slot)
                    }
                }
                filteredSlots = matchedSlots
            }

            results.values = filteredSlots
            results.count = filteredSlots.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The filtered list replaces displayedSlots here, on the UI thread.
            @Suppress("UNCHECKED_CAST")
            val filteredSlots = results.values as? ArrayList<Slot>
            // If the results are not an ArrayList of slots, the previous displayed list is kept.
            if (filteredSlots != null) displayedSlots = filteredSlots

            // Example: 5 displayed slots, 2 of them with patientId 0, gives
            // `onCountChanged(showCount, 3)`.
            if (!autoLoadDetails && countListener != null) {
                val patientSlots = displayedSlots?.filter { it.patientId != 0 }
                if (patientSlots != null) {
                    countListener.onCountChanged(showCount, patientSlots.size)
                }
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * One row. The bind step fills `slot` and `patientDetails`, and the click, menu, dialog-result
     * and loader callbacks below act on those values. It is an inner class, so it reads the
     * adapter's activity, fragment, view model and shared sync dialog directly.
     */
    inner class SlotViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        OnLoaderProcessor,
        BaseDialogFragment.DialogResultListener {

        /**
         * Each `!!` throws if the item layout lacks the id, so every id below must exist in
         * fragment_appointment_item.
         */
        val timeRow: LinearLayout = view.findViewById(R.id.time_row)!!
        val leftColumn: LinearLayout = view.findViewById(R.id.left_column)!!
        val timeView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_time)!!
        val statusView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_status)!!
        val dateView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_date)!!
        val descriptionView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_description)!!
        val actionView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_action)!!
        val leadingIcon: EmisImageView = view.findViewById(R.id.image_icon)!!
        val infoIcon: EmisImageView = view.findViewById(R.id.info_icon)!!
        val notesIcon: EmisImageView = view.findViewById(R.id.notes_icon)!!
        val detailsView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.text_details)!!
        val countBadge: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.count_badge)!!
        val emptyLayout: LinearLayout = view.findViewById(R.id.empty_layout)!!
        val rowLayout: LinearLayout = view.findViewById(R.id.row_layout)!!
        val countLabel: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.count_label)!!
        val commentView: com.beltalia.emismobile.framework.view.EmisTextView = view.findViewById(R.id.comment)!!
        val visitedIcon: EmisImageView = view.findViewById(R.id.visited_icon)!!
        val commentContainer: View = view.findViewById(R.id.commentContainer)!!
        val divider: View = view.findViewById(R.id.divider)!!
        val menuIcon: EmisImageView = view.findViewById(R.id.menu_indicator)!!
        /**
         * Set on each bind and read later by the click handlers, so they act on the slot last
         * bound to this holder.
         */
        var slot: Slot? = null
        var patientDetails: PatientDetails? = null
        /**
         * The shared-data warning dialog this holder listens to, either shown by
         * `showSharedWarning` or found again by tag in init.
         */
        private var activeDialog: AlertDialogFragment? = null

        init {
            // This is only the starting visibility (session id at least 3 and a tablet).
            // `onBindViewHolder` replaces it on every bind.
            val infoVisibility = if (AppUtils.getSessionId() >= 3 && AppUtils.isTablet()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            infoIcon.visibility = infoVisibility

            // All six views share this listener, and `onClick` tells them apart by view id.
            rowLayout.setOnClickListener(this)
            leadingIcon.setOnClickListener(this)
            actionView.setOnClickListener(this)
            notesIcon.setOnClickListener(this)
            menuIcon.setOnClickListener(this)
            infoIcon.setOnClickListener(this)

            // Re-attach to a shared-data dialog that survived a configuration change
            val dialog = activity?.supportFragmentManager?.findFragmentByTag("Appointment_Only_Shared_Data")
            if (dialog != null) {
                // Every holder created while such a dialog exists re-points its listener, so
                // results go to the last holder built. The cast throws if the tag holds a fragment
                // of another type.
                activeDialog = activity?.supportFragmentManager?.findFragmentByTag("Appointment_Only_Shared_Data") as AlertDialogFragment
                activeDialog?.listener = this
            }
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.image_icon -> {
                    // Syncing goes ahead when `ResourceConstants.defaultTitle` is non-null or the
                    // network is available. Archived slots only get a message. Other slots sync
                    // with `syncUi` false, which adds the slot's references to the sync list.
                    if (ResourceConstants.defaultTitle != null || networkChecker.isNetworkAvailable) {
                        if (slot?.archived == true) {
                            activity?.showArchivedSlotMessage()
                        } else {
                            syncPatient(false)
                        }
                    } else {
                        NetworkErrorHelper.showNetworkError(activity, RequestCode.NO_NETWORK_SYNC)
                    }
                }
                R.id.row_layout -> onSlotClicked()
                R.id.text_action -> {
                    val warnings = AppointmentFragment.getPatientWarnings(patientDetails)
                    val anchorView: View = actionView
                    val currentSlot = slot
                    val accessInstructions = patientDetails?.accessInstructions

                    // A new popup is built on every tap and stored on the fragment, so the
                    // fragment holds whichever menu was opened last.
                    fragment.popupMenu = PopupMenu(
                        ContextThemeWrapper(fragment.activity, R.style.PopupMenuStyle),
                        anchorView,
                        Gravity.END
                    )

                    fragment.popupMenu?.inflate(R.menu.appointment_item_menu)
                    val hasPatientName = !TextUtils.isEmpty(currentSlot?.patientName)
                    val menuInstance = fragment.popupMenu?.menu
                    menuInstance?.let { androidx.core.view.MenuCompat.setGroupDividerEnabled(it, true) }
                    val slotStatus = currentSlot?.statusTypeId

                    // On phones these items stand in for the row icons that only tablets show:
                    // demographics and open record need a patient name, access instructions need
                    // text, and warnings need a non-empty list.
                    if (!AppUtils.isTablet()) {
                        menuInstance?.findItem(R.id.menu_demographics)?.isVisible = hasPatientName
                        menuInstance?.findItem(R.id.menu_open_record)?.isVisible = hasPatientName
                        menuInstance?.findItem(R.id.menu_access_instructions)?.isVisible = !TextUtils.isEmpty(accessInstructions)
                        if (warnings != null) {
                            menuInstance?.findItem(R.id.menu_warnings)?.isVisible = warnings.isNotEmpty()
                        }
                    }

                    // Visit status items are offered for named patients with slot status 3 on the current day
                    if (!TextUtils.isEmpty(currentSlot?.patientName) && slotStatus == 3) {
                        // The start time is parsed, cut to its date part, reparsed as yyyy-MM-dd
                        // in the London zone, and compared with today.
                        val start = currentSlot!!.startDateTime
                        val valid = AppUtils.isToday(
                            DateTimeUtils.parseDateLondon(
                                AppUtils.getDatePart(AppUtils.parseDateTime(start)),
                                "yyyy-MM-dd"
                            )
                        )
                        if (valid) {
                            // For each next status, an auto-booked slot reveals only "select
                            // patient". Other slots reveal "visited" and "visited not in" as the
                            // AppointmentFragment predicates allow. With no next statuses the
                            // choice flips: auto-booked slots get both visit items, others get
                            // "select patient".
                            val nextStatuses = currentSlot.nextStatuses
                            if (nextStatuses != null && nextStatuses.isNotEmpty()) {
                                for (nextStatus in nextStatuses) {
                                    if (currentSlot.autoBooked) {
                                        menuInstance?.findItem(R.id.menu_select_patient)?.setVisible(true)
                                        continue
                                    }
                                    if (AppointmentFragment.isVisited(nextStatus)) {
                                        menuInstance?.findItem(R.id.menu_visited)?.setVisible(true)
                                    }
                                    if (AppointmentFragment.isVisitedNotIn(nextStatus)) {
                                        menuInstance?.findItem(R.id.menu_visited_not_in)?.setVisible(true)
                                    }
                                }
                            } else {
                                if (currentSlot.autoBooked) {
                                    menuInstance?.findItem(R.id.menu_visited)?.setVisible(true)
                                    menuInstance?.findItem(R.id.menu_visited_not_in)?.setVisible(true)
                                } else {
                                    menuInstance?.findItem(R.id.menu_select_patient)?.setVisible(true)
                                }
                            }
                        }
                    }

                    // The notes item is hidden when the slot's session id is the negated user id.
                    // For example, user 42 with session -42 hides it. Without a cached user, the
                    // item keeps the visibility from the menu resource.
                    val user = UserSessionCache.getUser()
                    if (user != null) {
                        val userId = user.userId
                        val notesItem = menuInstance?.findItem(R.id.menu_notes)
                        notesItem?.isVisible = currentSlot?.sessionId != userId * -1
                    }

                    fragment.popupMenu?.setOnMenuItemClickListener(this)

                    // Force show icons
                    try {
                        // This reads PopupMenu's private `mPopup` field by reflection and calls
                        // its `setForceShowIcon(true)`. Any failure is swallowed and the menu
                        // simply shows without icons.
                        val fields = PopupMenu::class.java.getDeclaredField("mPopup")
                        fields.isAccessible = true
                        val mPopup = fields.get(fragment.popupMenu)
                        mPopup.javaClass
                            .getDeclaredMethod("setForceShowIcon", java.lang.Boolean.TYPE)
                            .invoke(mPopup, true)
                    } catch (e: Exception) {
                        // ignore
                    }

                    fragment.popupMenu?.gravity = Gravity.END
                    fragment.popupMenu?.show()
                }
                // Does nothing until patient details exist for this row.
                R.id.info_icon -> patientDetails?.let { showAccessInstructions(it) }
                // `patientDetails` may still be null here; the notes fragment receives it as is.
                R.id.notes_icon -> {
                    slot?.let { s ->
                        val notesFragment = AppointmentNotesFragment.newInstance(
                            patientDetails,
                            s,
                            AppUtils.getStringResource(R.string.appointment_notes)
                        )
                        if (activity != null) {
                            notesFragment.show(activity.supportFragmentManager, "Appointment_Notes")
                        }
                    }
                }
                R.id.menu_indicator -> handleMenuClick()
            }
        }


        /**
         * Runs the GetPatientDetails command synchronously with this row's slot. A non-null value
         * replaces `patientDetails` and is linked back to the slot. A null result keeps the
         * previous details. The cast throws if the command returns another type.
         */
        fun loadPatientDetails() {
            val result = CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.GetPatientDetails", buildActivityExtras())
            if (result?.value != null) {
                patientDetails = result.value as PatientDetails
                patientDetails?.slot = slot
            }
        }

        /**
         * The UI is restored first: progress hidden, sync dialog removed, orientation unlocked.
         * Then an active response that is not pending resumes the pager and refreshes with sync
         * true. A pending one refreshes with sync false, then opens the summary for the listener
         * loader or resumes the pager otherwise. Whatever the response, the listener loader id is
         * destroyed at the end.
         */
        override fun onLoadFinished(loader: Loader<SyncEventResponse>, response: SyncEventResponse?) {
            activity?.hideProgress()
            activity?.removeSyncDialog(syncDialog)
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)

            var isPending = false
            // The cast throws if the loader is not a SyncLoader; its `loaderId` picks the pending
            // path below.
            val processor = loader as SyncLoader

            if (response != null && response.isActive) {
                try {
                    isPending = response.isPending
                    if (!isPending) {
                        pagerFragment?.onResume()
                        slot?.let { refreshSlotState(it.patientId, true) }
                    } else {
                        slot?.let { refreshSlotState(it.patientId, false) }

                        if (processor.loaderId == LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID) {
                            activity?.let { act ->
                                val pendingCaption = act.getString(R.string.summary)
                                pendingCaption?.let { caption ->
                                    slot?.let { s -> openSlot(s, caption, null) }
                                }
                            }
                        } else {
                            pagerFragment?.onResume()
                        }
                    }
                } catch (ex: Exception) {
                    // Failures while refreshing are logged, and the counts are still recomputed
                    // and the row redrawn afterwards.
                    AnalyticsHelper.logException(ex)
                }

                pagerFragment?.computeSlotCounts()
                this@AppointmentsAdapter.notifyItemChanged(adapterPosition)
            }

            val loaderId = LoaderIdEnum.APP_LEVEL_PATIENT_DOWN_SYNC_WITH_LISTENER_ID.value.toInt()
            activity?.let { act -> LoaderManager.getInstance(act).destroyLoader(loaderId) }
        }

        /**
         * This counts with the last flag false, unlike the bind step, stores the total and sync
         * flag for the slot in the view model, and redraws this row. Without a slot or view model,
         * only the redraw happens.
         */
        private fun refreshSlotState(patientId: Int, sync: Boolean) {
            slot?.let { s ->
                patientCache?.let { cache ->
                    val rescheduleCount = pagerFragment?.countSlots(s.slotId, patientId, "1", true, false)
                    val pendingCount = pagerFragment?.countPendingSlots(s.slotId, "1", false)
                    val totalCount = (rescheduleCount ?: 0) + (pendingCount ?: 0)
                    cache.updateSlotPatient(s, sync, totalCount)
                }
            }
            this@AppointmentsAdapter.notifyItemChanged(position)
        }

        /**
         * -1 is Activity.RESULT_OK. An accepted patient-status dialog opens the summary. An
         * accepted shared-data warning either adds default consent or asks for consent, depending
         * on whether the returned patient is marked deleted. Any other request or result code is
         * ignored.
         */
        override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val patientStatusRequestCode = RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value

            if (requestCode == patientStatusRequestCode && resultCode == -1) {
                slot?.let { openSlot(it, AppUtils.getStringResource(R.string.summary), null) }
                return
            }

            if (requestCode != RequestCode.ONLY_SHARED_WARNING_AVAILABLE_REQUEST_CODE.value ||
                resultCode != -1) return

            val returnedPatient = data?.getParcelableExtra<PatientDetails>("patientDetails")

            if (!requiresConsent(returnedPatient)) {
                if (!requiresConsent(returnedPatient)) {
                    // Default consent is added for the current slot, the activity is told, details
                    // are reloaded when auto-loading, and demographics open unselected and
                    // editable.
                    CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.AddDefaultPatientConsent", buildActivityExtras())
                    activity?.onDefaultConsentAdded()
                    if (autoLoadDetails) loadPatientDetails()
                    returnedPatient?.let { showDemographics(it, false, false) }
                }
            } else {
                // The command is null when either the returned patient or the slot is missing, and
                // it is still passed to the consent-dialog command.
                val command = returnedPatient?.let { patient ->
                    slot?.let { selectedSlot ->
                        buildPatientConsentCommand(patient, selectedSlot)
                    }
                }

                CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.GetPatientConsentDialog", command)
            }
        }

        /**
         * Returns false on every path, so the click is never reported as consumed. An auto-booked
         * slot whose current status differs from the chosen visit status triggers a refresh
         * instead of a status change.
         */
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_demographics -> {
                    // Demographics from the menu open selected and read-only, after a fresh load
                    // when auto-loading.
                    if (autoLoadDetails) loadPatientDetails()
                    patientDetails?.let { showDemographics(it, true, true) }
                }
                R.id.menu_open_record -> onSlotClicked()
                R.id.menu_notes -> {
                    slot?.let { s ->
                        val notesFragment = AppointmentNotesFragment.newInstance(
                            patientDetails,
                            s,
                            AppUtils.getStringResource(R.string.appointment_notes)
                        )
                        if (activity != null) {
                            notesFragment.show(activity.supportFragmentManager, "Appointment_Notes")
                        }
                    }
                }
                R.id.menu_visited -> {
                    if (slot?.autoBooked == true && "Visited" != slot?.currentStatus) {
                        actions.onRefresh()
                        return false
                    }
                    actions.onPatientStatusChanged(bindingAdapterPosition, "Visited")
                }
                R.id.menu_visited_not_in -> {
                    if (slot?.autoBooked == true && "VisitedNotIn" != slot?.currentStatus) {
                        actions.onRefresh()
                        return false
                    }
                    actions.onPatientStatusChanged(adapterPosition, "VisitedNotIn")
                }
                R.id.menu_select_patient -> actions.onPatientSelected(adapterPosition)
                R.id.menu_access_instructions -> patientDetails?.let { showAccessInstructions(it) }
                R.id.menu_warnings -> handleMenuClick()
            }
            return false
        }

        /**
         * Hands the dialog parameters to the GetDemographicDialog command; a null patient is
         * passed through as is.
         */
        private fun showDemographics(patient: PatientDetails?, isSelected: Boolean, isReadOnly: Boolean) {
            CommandRunner.execute(
                "com.beltalia.emismobile.carerecord.common.commandlist.GetDemographicDialog",
                buildDemographicParams(patient, isSelected, isReadOnly)
            )
        }

        /**
         * Command input that carries only this row's current slot. It is used by the details,
         * default-consent and pending-consent commands.
         */
        private fun buildActivityExtras(): CommandContext<ActivityExtras> {
            return CommandContext<ActivityExtras>().apply {
                input = ActivityExtras().apply { slot = this@SlotViewHolder.slot }
            }
        }

        /**
         * Visibility and required flags are fixed here (not visible, required); only the patient,
         * selected and read-only values vary.
         */
        private fun buildDemographicParams(patient: PatientDetails?, selected: Boolean, readOnly: Boolean): CommandContext<DemographicDetailsParams> {
            val params = DemographicDetailsParams().apply {
                patientDetails = patient
                isSelected = selected
                isVisible = false
                isRequired = true
                isReadOnly = readOnly
                fragmentManager = activity?.supportFragmentManager
            }
            return CommandContext<DemographicDetailsParams>().apply { input = params }
        }

        /**
         * `syncUi` is true when a row tap finds an existing appointment and false from the leading
         * icon. Online users without a network get the no-network error. Otherwise the sync
         * continues in a coroutine tied to the activity's lifecycle scope, which is cancelled when
         * that lifecycle ends.
         */
        private fun syncPatient(syncUi: Boolean) {
            // Offline logins cannot sync.
            when (UserSessionCache.getUser()?.loginMode) {
                LoginMode.OFFLINE.name -> activity?.showOfflineWarning()
                else -> {
                    if (networkChecker.isNetworkAvailable) {
                        if (activity != null) {
                            activity.lifecycleScope.launch {
                                patientSyncContinuation(activity, this@SlotViewHolder, syncUi, this@AppointmentsAdapter)
                            }
                        }
                    } else {
                        NetworkErrorHelper.showNetworkError(activity, RequestCode.NO_NETWORK_SYNC)
                    }
                }
            }
        }

        /**
         * The base entity list always syncs. Without `syncUi`, the patient's references for this
         * slot are added, with nulls dropped. The new dialog replaces the adapter-wide
         * `syncDialog`, is registered with the activity, and is shown under the "sync Dialog" tag.
         */
        internal fun startPatientSync(selectedSlot: Slot, syncUi: Boolean) {
            val syncItems = AppUtils.getSyncEntityList()
            if (!syncUi) {
                val repository = activity?.dataAccess
                if (repository != null) {
                    syncItems.addAll(repository.getReferencesInRange(selectedSlot.patientId, selectedSlot.slotId).filterNotNull())
                }
            }
            syncDialog = SyncProgressDialogFragment.newInstance(
                syncItems,
                SyncContext.PatientLevel,
                RequestCode.REQ_CODE_SYNC_SUCCESS_DIALOG.value
            )
            activity?.addSyncDialog(syncDialog)
            if (activity != null) {
                syncDialog?.show(activity.supportFragmentManager, "sync Dialog")
            }
        }

        /**
         * The keyboard is hidden before the activity starts the care record for the slot.
         */
        private fun openSlot(selectedSlot: Slot, caption: String?, syncHint: Boolean?) {
            AppUtils.hideKeyboardDelayed(activity?.currentFocus)
            activity?.startCareRecord(selectedSlot, caption, syncHint)
        }

        /**
         * Checks run in order, and the first match ends the tap. A patient-less slot does nothing.
         * An existing appointment syncs with UI. A deceased or inactive patient gets the consent
         * or status dialog. An unavailable patient gets a message. Everything else opens the
         * summary.
         */
        private fun onSlotClicked() {
            if (slot?.patientId == 0) return

            val dataProv = AppointmentDataProvider.createDataSource()
            if (slot?.let { dataProv.hasAppointment(it.patientId, it.slotId) } == true) {
                syncPatient(true)
                return
            }

            // Details are loaded only when the view model exists. Without them a deceased or
            // inactive slot shows nothing but still returns.
            val details = patientCache?.let { AppointmentDetailsViewModel.loadPatientDetails(slot) }

            if (!TextUtils.isEmpty(slot?.statusReason) &&
                (slot?.statusReason == "Deceased" || slot?.statusReason == "Inactive")) {

                if (details?.inactivePatientAccessConsentRequired == true) {
                    activity?.showPatientConsent(details, slot, this)
                } else {
                    details?.let { activity?.showPatientStatusDialog(it, slot, this) }
                }
                return
            }

            if (details != null && details.displayName != null &&
                details.displayName == AppUtils.getStringResource(R.string.patient_unavailable)) {
                activity?.showPatientUnavailableMessage()
            } else {
                val fallbackSlot = slot
                fallbackSlot?.let {
                    if (activity != null) {
                        val caption = activity.getString(R.string.summary)
                        openSlot(it, caption, null)
                    }
                }
            }
        }

        /**
         * Shown by the activity under the "AccessInstructionDialog" tag.
         */
        private fun showAccessInstructions(patient: PatientDetails) {
            val newInstance = AccessInstructionFragment.newInstance(patient)
            activity?.showDialogFragment(newInstance, "AccessInstructionDialog")
        }

        /**
         * `patientDetails` must be non-null, since `!!` throws otherwise; `handleMenuClick` only
         * calls this inside a non-null block. The dialog cannot be cancelled, reports to
         * `onResult` with the shared-warning request code, and uses the tag that init looks for.
         */
        private fun showSharedWarning() {
            activeDialog = AlertDialogFragment.newInstance(
                patientDetails!!,
                activity?.getString(R.string.only_shared_data_title),
                activity?.getString(R.string.only_shared_data_message),
                activity?.getString(R.string.only_shared_data_accept),
                null,
                activity?.getString(R.string.only_shared_data_decline),
                RequestCode.ONLY_SHARED_WARNING_AVAILABLE_REQUEST_CODE.value
            )

            activeDialog?.let { dialog ->
                dialog.isCancelable = false
                dialog.listener = this
                activity?.supportFragmentManager?.let { fragmentManager ->
                    dialog.show(fragmentManager, "Appointment_Only_Shared_Data")
                }
            }
        }

        /**
         * Expects the command to return a Boolean value for this row's slot; any other value makes
         * the cast throw.
         */
        private fun hasPendingConsent(): Boolean {
            val result = CommandRunner.execute(
                "com.beltalia.emismobile.carerecord.common.commandlist.GetPendingSharedDataConsentDetails",
                buildActivityExtras()
            )
            return result.value as Boolean
        }

        /**
         * True only for a non-null patient marked deleted; a null patient gives false.
         */
        private fun requiresConsent(patient: PatientDetails?): Boolean {
            return patient?.isDeleted ?: false
        }

        /**
         * When every warning has an organisation id, and an empty list counts, the consent flag
         * does not change the outcome. No pending consent shows the shared-data warning and stops;
         * pending consent goes on to demographics. Null warnings go straight to demographics,
         * which open unselected and editable.
         */
        private fun handleMenuClick() {
            if (autoLoadDetails) loadPatientDetails()
            patientDetails?.let { patient ->
                val warnings = AppointmentFragment.getPatientWarnings(patient)
                if (warnings != null && allWarningsHaveOrganisation(warnings) && requiresConsent(patient)) {
                    if (!hasPendingConsent()) {
                        showSharedWarning()
                        return
                    }
                    if (!hasPendingConsent()) return
                } else if (warnings != null && allWarningsHaveOrganisation(warnings) && !requiresConsent(patient)) {
                    if (!hasPendingConsent()) {
                        showSharedWarning()
                        return
                    }
                    if (!hasPendingConsent()) return
                }
                showDemographics(patient, false, false)
            }
        }

        override fun onLoaderReset() {
            // No-op.
        }

    }

    companion object {

        /**
         * A null list gives false, while an empty list gives true because 0 equals 0. Example: 3
         * warnings, 2 with a non-empty organisation id, gives false.
         */
        private fun allWarningsHaveOrganisation(warnings: List<Warning>?): Boolean {
            return warnings?.let { allWarnings ->
                val total = allWarnings.size
                val withOrg = allWarnings.count { warning ->
                    val orgId = warning.organisationIdVal
                    orgId != null && orgId.isNotEmpty()
                }
                total == withOrg
            } ?: false
        }
    }
}
