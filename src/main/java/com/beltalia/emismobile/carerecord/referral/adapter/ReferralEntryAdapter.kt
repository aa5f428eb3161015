/*
 * Shows referral entries in a RecyclerView, one row per entry, and lets the user open a detail
 * dialog or change a referral's status from a popup menu. onCreateViewHolder builds each row's
 * binding, and onBindViewHolder fills the texts and icon and also refreshes the shared store
 * reference. The inner holder handles taps on the row and on its options button. Status changes
 * are read from and written to that store as LocalReferralStatus records, and the store reference
 * stays null until the first bind. After a status change the pager fragment tagged
 * "care_record_pager" is sent back to its first page.
 */
package com.beltalia.emismobile.carerecord.referral.adapter

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ReferralStatusItemBinding
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.referraldialog.ReferralDetailDialog
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Locale

/**
 * selfReferral decides whether the options button is shown and is passed to the detail dialog.
 * activity supplies colours, drawables, the slot for saved statuses and the fragment manager, and
 * each use of it is skipped when it is null. onItemSelectedListener receives the row's entry when
 * the list menu item is chosen.
 */
class ReferralEntryAdapter(
    private var entries: List<ReferralEntry>?,
    private val activity: CareRecordActivity?,
    private val selfReferral: Boolean,
    private val onItemSelectedListener: Consumer<ReferralEntry>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Entry of the row most recently bound; every bind overwrites it, so it only describes the
     * last row drawn, while each holder keeps its own entry.
     */
    private var selectedEntry: ReferralEntry? = null
    /**
     * Holds the binding of the most recently created row; each holder keeps its own reference, and
     * binding and clicks use that one.
     */
    private lateinit var fragmentReferralStatusItemBinding: ReferralStatusItemBinding
    /**
     * Null until the first bind, then replaced on each bind; all holders share it for status and
     * inbound-referral lookups and saves.
     */
    private var referralRepository: CareRecordStore? = null
    /**
     * Shared by all rows: set from the store each time a menu opens, and set to the newly built
     * record when a status is changed.
     */
    private var referralStatus: LocalReferralStatus? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // attachToRoot is false so the RecyclerView, not the inflater, adds the row to its parent.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_referral_status_item, parent, false)

        // Each required view is looked up in turn, and the first missing one throws a
        // NullPointerException naming its resource. The order is referral_date, referral_from,
        // referral_item_layout, referral_options, referral_status_text, referral_term,
        // referral_urgency. Whatever its name, each local holds the view for the ID it looks up.
        val textViewProblemHeader = view.findViewById<EmisTextView>(R.id.referral_date)
        if (textViewProblemHeader != null) {
            val textViewProblemName = view.findViewById<EmisTextView>(R.id.referral_from)
            if (textViewProblemName != null) {
                val referralDetailLayout = view.findViewById<LinearLayout>(R.id.referral_item_layout)
                if (referralDetailLayout != null) {
                    val editButton = view.findViewById<EmisTextView>(R.id.referral_options)
                    if (editButton != null) {
                        val dateTimeText = view.findViewById<EmisTextView>(R.id.referral_status_text)
                        if (dateTimeText != null) {
                            val organisationName = view.findViewById<EmisTextView>(R.id.referral_term)
                            if (organisationName != null) {
                                val referralStatusText = view.findViewById<EmisTextView>(R.id.referral_urgency)
                                if (referralStatusText != null) {
                                    // The root is cast to LinearLayout, so a layout with another
                                    // root type fails here with a ClassCastException.
                                    fragmentReferralStatusItemBinding = ReferralStatusItemBinding(
                                            view as LinearLayout,
                                            textViewProblemHeader,
                                            textViewProblemName,
                                            referralDetailLayout,
                                            editButton,
                                            dateTimeText,
                                            organisationName,
                                            referralStatusText
                                    )
                                    return ReferralEntryViewHolder(fragmentReferralStatusItemBinding)
                                }
                                throw NullPointerException("Missing required view with ID: " + view.getResources()
                                        .getResourceName(R.id.referral_urgency))
                            }
                            throw NullPointerException("Missing required view with ID: " + view.getResources()
                                    .getResourceName(R.id.referral_term))
                        }
                        throw NullPointerException("Missing required view with ID: " + view.getResources()
                                .getResourceName(R.id.referral_status_text))
                    }
                    throw NullPointerException("Missing required view with ID: " + view.getResources()
                            .getResourceName(R.id.referral_options))
                }
                throw NullPointerException("Missing required view with ID: " + view.getResources()
                        .getResourceName(R.id.referral_item_layout))
            }
            throw NullPointerException("Missing required view with ID: " + view.getResources()
                    .getResourceName(R.id.referral_from))
        }
        throw NullPointerException("Missing required view with ID: " + view.getResources()
                .getResourceName(R.id.referral_date))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The store reference is replaced on every bind rather than set once.
        referralRepository = GsonProvider.create()

        // With a null list nothing is bound; getItemCount returns 0 in that case.
        selectedEntry = if (entries == null) null else entries!![position]

        if (selectedEntry == null)
            return

        // The cast holds because onCreateViewHolder only ever returns a ReferralEntryViewHolder.
        val viewHolder = holder as ReferralEntryViewHolder
        // The holder keeps the entry so later clicks act on this row's entry and not on
        // selectedEntry, which the next bind replaces.
        viewHolder.entry = selectedEntry

        val organisation = selectedEntry!!.from
        var to = selectedEntry!!.to
        var urgency = selectedEntry!!.urgency

        viewHolder.fragmentReferralStatusItemBinding.referralTerm.text = selectedEntry!!.term

        // A destination equal to the placeholder string is shown as blank
        if (to?.toLowerCase(Locale.ROOT) == activity?.resources?.getString(R.string.hidden_organisation))
            to = ""

        // Builds "(urgency) destination" only when urgency is non-empty; a null or empty urgency
        // gives an empty text, so the destination is never shown on its own. For urgency "Urgent"
        // and destination "Ward 3", urgencyLabel is "(Urgent)" (8 characters) and text is
        // "(Urgent) Ward 3".
        val urgencyLabel = if (urgency != null) "($urgency)" else ""
        val text = if (urgency?.isNotEmpty() == true) urgencyLabel + " " + (to ?: "") else ""

        val keyword = SpannableString(text)
        // In that example the first span colours indexes 0 to 8, the label, and the second runs
        // from 9, after the space, to the end. With a null destination the text ends with the
        // space, so the second span is empty. No colours are applied when activity is null.
        if (urgency?.isNotEmpty() == true) {
            activity?.let { activity ->
                keyword.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity,
                            R.color.referral_urgency
                        )
                    ), 0, urgencyLabel.length, 0
                )
                keyword.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity,
                            R.color.referral_destination
                        )
                    ),
                    urgencyLabel.length + 1, keyword.length, 0
                )
            }

        }
        viewHolder.fragmentReferralStatusItemBinding.referralUrgency.text = keyword

        // Input in the "yyyy-MM-dd HH:mm:ss" form is shown as day, short month name and four-digit
        // year, separated by hyphens.
        viewHolder.fragmentReferralStatusItemBinding.referralDate.text = DateTimeUtils.reformatDate(
            selectedEntry!!.date,
            "yyyy-MM-dd HH:mm:ss",
            "dd-MMM-yyyy"
        )

        // As with the destination, a source organisation that equals the hidden-organisation
        // string after lowercasing is shown blank.
        viewHolder.fragmentReferralStatusItemBinding.referralFrom.text =
            if (organisation?.toLowerCase(Locale.ROOT) == activity?.resources?.getString(R.string.hidden_organisation)) "" else organisation

        // The organisation icon is drawn left of the term only when organisationIdVal is
        // non-empty. Otherwise the icons are cleared explicitly, so a reused row does not keep an
        // earlier one.
        if (selectedEntry!!.organisationIdVal?.isNotEmpty() == true) {
            activity?.let { activity ->
                viewHolder.fragmentReferralStatusItemBinding.referralTerm.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        activity,
                        R.drawable.ic_referral_organisation
                    ), null, null, null
                )
            }
        } else {
            viewHolder.fragmentReferralStatusItemBinding.referralTerm.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        // The status text is set only when AppUtils.isSessionIdAtLeast(2) is true; otherwise the
        // text view is left as it was.
        if (AppUtils.isSessionIdAtLeast(2)) {
            val status = selectedEntry!!.status
            viewHolder.fragmentReferralStatusItemBinding.referralStatusText.text = status
        }

        // The options button appears only for self referrals, and only when
        // UserFeatureFlags.isReferralDetailsAllowed() is true. INVISIBLE still keeps its space in
        // the layout.
        if (selfReferral && UserFeatureFlags.isReferralDetailsAllowed())
            viewHolder.fragmentReferralStatusItemBinding.referralOptions.visibility = View.VISIBLE
        else
            viewHolder.fragmentReferralStatusItemBinding.referralOptions.visibility = View.INVISIBLE

    }

    /**
     * Replaces the whole list and redraws every row; a null list shows as empty.
     */
    fun setEntries(entries: List<ReferralEntry>?) {
        this.entries = entries
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (entries == null) 0 else entries!!.size
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same position, and
     * onCreateViewHolder runs at least once for each position shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Both the row body and the options button send clicks to onClick, which tells them apart by
     * view ID; popup item taps come back to onMenuItemClick.
     */
    inner class ReferralEntryViewHolder(internal val fragmentReferralStatusItemBinding: ReferralStatusItemBinding) :
        RecyclerView.ViewHolder(fragmentReferralStatusItemBinding.root),
        View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        internal var entry: ReferralEntry? = null

        init {
            fragmentReferralStatusItemBinding.referralItemLayout.setOnClickListener(this)
            fragmentReferralStatusItemBinding.referralOptions.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val viewId = view.id
            if (viewId == R.id.referral_options) {
                // The popup is themed by wrapping the activity in ReferralPopupMenu. The code only
                // makes items visible or disables them, so items not named for the entry's status
                // keep the visibility and state the inflated menu gives them.
                val wrapper = ContextThemeWrapper(activity, R.style.ReferralPopupMenu)
                val popupMenu = PopupMenu(wrapper, fragmentReferralStatusItemBinding.referralOptions)
                popupMenu.inflate(R.menu.referral_status_menu)
                popupMenu.setOnMenuItemClickListener(this)
                val menu = popupMenu.getMenu()

                val itemActive = menu.findItem(R.id.menu_active)

                val itemReject = menu.findItem(R.id.menu_reject)

                val itemEnded = menu.findItem(R.id.menu_ended)

                val itemList = menu.findItem(R.id.menu_list)

                MenuCompat.setGroupDividerEnabled(menu, true)

                // Before the menu shows, the locally saved status for this patient and referral is
                // looked up into the shared field. With a null entry the menu is shown unchanged.
                entry?.let { entry ->
                    this@ReferralEntryAdapter.referralStatus =
                            referralRepository?.getReferralStatus(
                                entry.patientId,
                                entry.referralId
                            )
                    val problem = entry.referralDetail
                    val observationGuid = problem?.referralObservationGuid

                    // The inbound referral is only looked up when the entry has referral details
                    // with an observation GUID.
                    val inboundReferral: LocalInboundReferral? =
                        if (problem != null && observationGuid != null) {
                            referralRepository?.getInboundReferral(
                                entry.patientId,
                                observationGuid
                            )
                        } else {
                            null
                        }
                    // Which items are offered depends on the status in the entry's referral
                    // details, not on the locally saved one.
                    val status = entry.referralDetail?.referralStatus

                    // When the inbound referral's modeType equals ResourceConstants.editLabelAlt,
                    // the list item is shown but disabled, so it cannot reach the listener.
                    if (inboundReferral != null &&
                        inboundReferral.modeType == ResourceConstants.editLabelAlt
                    ) {
                        itemList.isVisible =
                            true
                        itemList.isEnabled = false
                    }
                    // Once a status change is stored locally, the options stay visible but disabled
                    when {
                        // Each status offers the others: active offers reject and ended, rejected
                        // offers active and ended, ended offers active and reject, and dormant
                        // offers all three. A saved record without currentStatus, or no record at
                        // all, leaves the offered items enabled. A status matching none of the
                        // four constants adds no status item.
                        status == ResourceConstants.activeStatus -> {
                            referralStatus?.let {
                                if (it.currentStatus != null) {
                                    itemReject.isVisible = true
                                    itemReject.isEnabled = false
                                    itemEnded.isVisible = true
                                    itemEnded.isEnabled = false
                                } else {
                                    itemReject.isVisible = true
                                    itemEnded.isVisible = true
                                }

                            } ?: kotlin.run {
                                itemReject.isVisible = true
                                itemEnded.isVisible = true
                            }

                        }
                        status == ResourceConstants.rejectedLabel -> {
                            referralStatus?.let {
                                if (it.currentStatus != null) {
                                    itemActive.isVisible = true
                                    itemActive.isEnabled = false
                                    itemEnded.isVisible = true
                                    itemEnded.isEnabled = false
                                } else {
                                    itemActive.isVisible = true
                                    itemEnded.isVisible = true
                                }

                            } ?: kotlin.run {
                                itemActive.isVisible = true
                                itemEnded.isVisible = true
                            }

                        }
                        status == ResourceConstants.endedStatus -> {
                            referralStatus?.let {
                                if (it.currentStatus != null) {
                                    itemActive.isVisible = true
                                    itemActive.isEnabled = false
                                    itemReject.isVisible = true
                                    itemReject.isEnabled = false
                                } else {
                                    itemActive.isVisible = true
                                    itemReject.isVisible = true
                                }

                            } ?: kotlin.run {
                                itemActive.isVisible = true
                                itemReject.isVisible = true
                            }

                        }
                        status == ResourceConstants.dormantLabel -> {
                            referralStatus?.let {
                                if (it.currentStatus != null) {
                                    itemActive.isVisible = true
                                    itemActive.isEnabled = false
                                    itemEnded.isVisible = true
                                    itemEnded.isEnabled = false
                                    itemReject.isVisible = true
                                    itemReject.isEnabled = false
                                } else {
                                    itemActive.isVisible = true
                                    itemEnded.isVisible = true
                                    itemReject.isVisible = true
                                }

                            } ?: kotlin.run {
                                itemActive.isVisible = true
                                itemEnded.isVisible = true
                                itemReject.isVisible = true
                            }

                        }
                    }

                }

                popupMenu.show()

            } else if (viewId == R.id.referral_item_layout) {
                // A tap on the row body opens the detail dialog with this holder's entry, passed
                // even if it is null.
                openProblemDetail(this@ReferralEntryAdapter, entry, selfReferral)
            }
        }

        /**
         * The status items pass the entry's current referralStatus as the previous status and do
         * nothing when it is null. The list item hands the entry, possibly null, to the listener.
         * Every path returns false.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            val itemId = menuItem.itemId
            when {
                itemId == R.id.menu_list -> onItemSelectedListener.accept(entry)

                itemId == R.id.menu_active -> {
                    val currentStatus = entry?.referralDetail?.referralStatus
                    currentStatus?.let {
                        updateStatus(currentStatus, ResourceConstants.activeStatus)
                    }
                }

                itemId == R.id.menu_reject -> {
                    val currentStatus = entry?.referralDetail?.referralStatus
                    currentStatus?.let {
                        updateStatus(currentStatus, ResourceConstants.rejectedLabel)
                    }
                }

                itemId == R.id.menu_ended -> {
                    val currentStatus = entry?.referralDetail?.referralStatus
                    currentStatus?.let {
                        updateStatus(currentStatus, ResourceConstants.endedStatus)
                    }

                }
            }

            return false
        }

        /**
         * A record is built and saved only when both the entry and the activity's slot exist. For
         * example, choosing reject on an active entry stores previousStatus activeStatus and
         * currentStatus rejectedLabel, with the term as notes. If the store returns this record
         * for the same patient and referral, the next menu for this row shows its options
         * disabled.
         */
        private fun updateStatus(previousStatus: String, currentStatus: String) {
            entry?.let { entry ->
                this@ReferralEntryAdapter.activity?.slot?.let { slot ->

                    this@ReferralEntryAdapter.referralStatus = LocalReferralStatus(
                        referralId = entry.referralId,
                        patientId = entry.patientId,
                        slotId = slot.slotId,
                        referralGuid = entry.referralDetail?.referralObservationGuid,
                        patientGuid = entry.patientGuid,
                        previousStatus = previousStatus,
                        currentStatus = currentStatus,
                        careEpisodeGuid = null,
                        episodeDischargeGuid = null,
                        dischargeId = null,
                        isDischarged = false,
                        notes = entry.term
                    )
                    this@ReferralEntryAdapter.referralStatus?.let { referralStatus ->
                        referralRepository?.saveReferralStatus(
                            referralStatus
                        )
                    }
                }
            }


            // The pager reset runs whether or not a record was saved; the nullable cast lets the
            // tagged fragment be absent.
            val fm =
                this@ReferralEntryAdapter.activity?.supportFragmentManager
            fm?.let { fm ->
                val newFragment = fm.findFragmentByTag("care_record_pager") as CareRecordPagerFragment?
                newFragment?.resetToFirstPage()
            }


        }
    }

    companion object {

        /**
         * The adapter is passed in explicitly because a companion object has no outer instance.
         * Nothing happens when the activity is null. Otherwise the entry goes in under "referral"
         * and selfReferral under "isSelfReferral", and the dialog is shown with tag
         * "Problem_Detail".
         */
        private fun openProblemDetail(
            referralEntryAdapter: ReferralEntryAdapter,
            problem: ReferralEntry?, selfReferral: Boolean
        ) {
            if (referralEntryAdapter.activity != null) {
                val detailDialog = ReferralDetailDialog()
                val bundle = Bundle()
                bundle.putParcelable("referral", problem)
                bundle.putBoolean("isSelfReferral", selfReferral)
                detailDialog.arguments = bundle
                referralEntryAdapter.activity.showDialogFragment(
                        detailDialog,
                        "Problem_Detail"
                )
            }
        }
    }
}
