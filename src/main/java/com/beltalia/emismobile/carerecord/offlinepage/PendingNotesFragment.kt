/*
 * Shows one patient's locally stored consultations and inbound referrals, read from a
 * CareRecordStore, as two lists under a title that carries their combined count. newInstance puts
 * the patient id in the arguments. onAttach keeps the host activity, onCreateView builds the
 * binding, and onViewCreated loads both lists and gives an adapter only to a list that has
 * entries. Adapter callbacks either open an OfflinePageFragment for the tapped item or show a
 * delete warning. Its confirmation comes back through onDeleteConfirmed, which deletes from the
 * store, removes the row and reloads that list through refreshSection. onAttach must run before
 * anything that touches careRecordActivity.
 */
package com.beltalia.emismobile.carerecord.offlinepage

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.PendingNotesBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.adapters2.ConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingReferralAdapter
import com.beltalia.emismobile.carerecord.summary.DeleteWarningFragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PendingSectionType
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.DividerItemDecoration
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.snackbar.Snackbar

/**
 * Acts as listener for popup menu clicks, adapter item events and delete confirmations; as an
 * Action, run closes the host activity.
 */
class PendingNotesFragment : Fragment(), PopupMenu.OnMenuItemClickListener, ItemSelectionListener, DeleteWarningFragment.DeleteConfirmListener, Action {

    private lateinit var binding: PendingNotesBinding
    /**
     * Set in onAttach by a cast, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    /**
     * Stays null only when the fragment has no arguments, and then every store read is skipped and
     * both lists stay null.
     */
    private var patientId: Int? = null
    /**
     * refreshSection replaces this reference with a freshly loaded list, while the adapter keeps
     * the list it was built with; totalCount reads this field.
     */
    private var consultations: ArrayList<LocalConsultation>? = null
    private var referrals: ArrayList<LocalInboundReferral>? = null
    private var pendingStore: CareRecordStore? = null
    private var patientDetails: PatientDetails? = null
    private var consultationAdapter: ConsultationAdapter? = null
    private var referralAdapter: PendingReferralAdapter? = null

    override fun onValueSelected(type: Parcelable) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = layoutInflater.inflate(R.layout.fragment_epaper_pending_notes, container, false)
        // Every bound view is required; a missing one fails with its resource name
        fun <T : View> requireBoundView(id: Int): T = rootView.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))
        // Views are passed positionally, so their order must match PendingNotesBinding's
        // parameters; the root cast fails if the layout root is not a CoordinatorLayout.
        binding = PendingNotesBinding(
            rootView as CoordinatorLayout,
            requireBoundView<LinearLayout>(R.id.pending_notes_container),
            requireBoundView<EmisTextView>(R.id.consultation_header),
            requireBoundView<EmisRecyclerView>(R.id.consultation_list),
            requireBoundView<EmisTextView>(R.id.referral_header),
            requireBoundView<EmisTextView>(R.id.pending_notes_title),
            requireBoundView<LinearLayout>(R.id.consultation_section),
            requireBoundView<LinearLayout>(R.id.referral_section),
            requireBoundView<LinearLayout>(R.id.pending_section),
            requireBoundView<EmisRecyclerView>(R.id.referral_list),
            requireBoundView<LinearLayout>(R.id.pending_notes_footer)
        )
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onResume() {
        super.onResume()
        careRecordActivity.setHeaderExpanded(true)
        careRecordActivity.setWarningVisible(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Bundle.getInt gives 0, not null, when arguments exist but lack the key.
        patientId = arguments?.getInt("patientId")
        careRecordActivity.setActionBarIcon(ActionBarIconType.Back)
        AppUtils.setActionBarTitle(careRecordActivity.delegate.supportActionBar, AppUtils.getStringResource(R.string.offline_pending_notes_title))
        careRecordActivity.setDisplayHomeAsUp(true)
        pendingStore = GsonProvider.create()
        patientDetails = patientId?.let { pendingStore?.getPatientDetails(it) }

        // filterNotNullTo copies only non-null entries into a new ArrayList, so the adapter never
        // sees null rows.
        referrals = patientId?.let { pendingStore?.getInboundReferrals(it)?.filterNotNullTo(ArrayList()) }
        // An empty or null list gets no adapter and its header is not made visible, so
        // referralAdapter stays null and later safe calls on it do nothing.
        if (referrals?.isNotEmpty() == true) {
            binding.referralHeader.visibility = View.VISIBLE
            referralAdapter = PendingReferralAdapter(referrals!!, careRecordActivity, this)
            binding.referralList.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            binding.referralList.adapter = referralAdapter
        }
        consultations = patientId?.let { pendingStore?.getLocalConsultations(it)?.filterNotNullTo(ArrayList()) }
        if (consultations?.isNotEmpty() == true) {
            binding.consultationHeader.visibility = View.VISIBLE
            consultationAdapter = ConsultationAdapter(consultations!!, careRecordActivity, this)
            binding.consultationList.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            binding.consultationList.adapter = consultationAdapter
        }
        // With 2 consultations and 1 referral the title ends in " (3)".
        updateTitle()
    }

    /**
     * Hides every listed action except the referral item, which this screen uses as its add
     * button.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_share).isVisible = false
        menu.findItem(R.id.action_refresh).isVisible = false
        menu.findItem(R.id.action_print).isVisible = false
        menu.findItem(R.id.action_save).isVisible = false
        menu.findItem(R.id.action_add_note).isVisible = false
        menu.findItem(R.id.action_filter).isVisible = false
        val addMenuItem = menu.findItem(R.id.action_referral).apply { isVisible = true }
        val searchMenuItem = menu.findItem(R.id.action_search).apply { isVisible = false }
        // The last argument is evaluated after the visibility changes above, using the activity's
        // own check on the search and add items.
        careRecordActivity.configureMenuItem(
            addMenuItem, FrameworkR.drawable.ic_referral, careRecordActivity.isMenuItemVisible(searchMenuItem) && !careRecordActivity.isMenuItemVisible(addMenuItem)
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, so unrelated menu ids are also reported as handled; a home
        // press while detached falls through to that same return.
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> {
                if (isAdded) {
                    careRecordActivity.finish()
                    return true
                }
            }
            // The non-null assertion throws if the activity has no view with this id, for example
            // when the item is not shown as an action view.
            R.id.action_referral -> showAddMenu(careRecordActivity.findViewById(R.id.action_referral)!!)
        }
        return true
    }

    private fun showAddMenu(anchor: View) {
        val newMenu = PopupMenu(careRecordActivity, anchor)
        val inflater = newMenu.menuInflater
        inflater.inflate(R.menu.referral_popup_menu, newMenu.menu)
        newMenu.menu.findItem(R.id.action_add_referral).isVisible = true
        // This assignment decides the add-referral item's final visibility from the feature flag.
        newMenu.menu.findItem(R.id.action_add_referral).isVisible = UserFeatureFlags.isReferralDetailsAllowed()
        newMenu.setOnMenuItemClickListener(this)
        newMenu.show()
    }

    /**
     * Used as a delete request: the title and message are chosen by item type, and any other type
     * shows no dialog. The index travels through the dialog and returns in onDeleteConfirmed.
     */
    override fun onItemChanged(index: Int, item: Parcelable) {
        var title: String? = null
        var message: String? = null
        if (item is LocalConsultation) {
            title = careRecordActivity.getString(R.string.delete_consultation_title)
            message = careRecordActivity.getString(R.string.delete_consultation_message)
        } else if (item is LocalInboundReferral) {
            title = careRecordActivity.getString(R.string.delete_referral_title)
            message = careRecordActivity.getString(R.string.delete_referral_message)
        }
        if (title != null && message != null) {
            DeleteWarningFragment.Factory.newInstance(title, message, index, item).show(childFragmentManager, "dialog_delete_warning")
        }
    }

    /**
     * Sets the shared ResourceConstants label before navigating, so it is already set when the
     * offline page is built.
     */
    override fun onItemSelected(position: Int, item: Parcelable) {
        if (item is LocalConsultation) {
            ResourceConstants.label = "P_C"
            openConsultation(item)
        } else if (item is LocalInboundReferral) {
            ResourceConstants.label = "R"
            openReferral(item)
        }
    }

    /**
     * Nothing is shown when patientId is null; the add popup passes a null item.
     */
    private fun openConsultation(problem: LocalConsultation?) {
        val fragment = patientId?.let { pId ->
            OfflinePageFragment.newConsultationInstance(pId, problem, true)
        }
        fragment?.let { careRecordActivity.showFragment(R.id.fragment_container, it, "Offline_Page_Fragment", true) }
    }

    private fun openReferral(referral: LocalInboundReferral?) {
        val fragment = patientId?.let { pId -> OfflinePageFragment.newReferralInstance(pId, referral, true) }
        fragment?.let { careRecordActivity.showFragment(R.id.fragment_container, it, "Offline_Page_Fragment", true) }
    }

    override fun run() {
        careRecordActivity.finish()
    }

    /**
     * Ids other than the two add actions are ignored, yet still reported as handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.action_add_referral) {
            openReferral(null)
        } else if (id == R.id.action_add_consultation) {
            openConsultation(null)
        }
        return true
    }

    /**
     * The position is checked against this fragment's current list: with 2 items, index 2 gives 2
     * < 3, which is stale, and only the list is redrawn; index 1 proceeds. A null list also takes
     * the stale path.
     */
    override fun onDeleteConfirmed(index: Int, item: Parcelable?) {
        if (item is LocalConsultation) {
            val consultation: LocalConsultation = item
            // Missing list or stale position: only redraw the list
            if (consultations?.let { it.size < index + 1 } ?: true) {
                consultationAdapter?.notifyDataSetChanged()
                refreshSection(PendingSectionType.Consultation)
                return
            }
            // The store delete runs before refreshSection so that the reload and the title count
            // already exclude the deleted item.
            pendingStore?.deleteLocalConsultation(consultation)
            consultationAdapter?.removeItem(index)
            refreshSection(PendingSectionType.Consultation)
            // Passes the deleted consultation's patient and slot ids to the activity's
            // updateSlotIfUnset.
            careRecordActivity.updateSlotIfUnset(consultation.patientId, consultation.slotId)
            Snackbar.make(
                careRecordActivity.findViewById(R.id.main_content),
                getString(R.string.consultation_deleted),
                Snackbar.LENGTH_SHORT
            ).show()
            refreshSection(PendingSectionType.Consultation)
            return
        } else if (item is LocalInboundReferral) {
            val selectedReferral: LocalInboundReferral = item
            // Same position check as for consultations; the stale path still falls through to the
            // refresh below.
            if (referrals?.let { it.size < index + 1 } ?: true) {
                referralAdapter?.notifyDataSetChanged()
            } else {
                pendingStore?.deleteInboundReferral(selectedReferral)
                referralAdapter?.removeItem(index)
                refreshSection(PendingSectionType.SelfReferral)
                careRecordActivity.updateSlotIfUnset(selectedReferral.patientId, selectedReferral.slotId)
                Snackbar.make(
                    careRecordActivity.findViewById(R.id.main_content),
                    getString(R.string.referral_deleted),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            refreshSection(PendingSectionType.SelfReferral)
        }
    }

    /**
     * Reloads only the named section from the store and hides that section when the reload is
     * empty. A null result, such as when there is no patientId, hides nothing.
     */
    private fun refreshSection(section: PendingSectionType?) {
        if (section == PendingSectionType.Consultation) {
            consultations = patientId?.let { pendingStore?.getLocalConsultations(it)?.filterNotNullTo(ArrayList()) }
            if (consultations?.size == 0) {
                binding.consultationSection.visibility = View.GONE
            }
        } else if (section == PendingSectionType.SelfReferral) {
            referrals = patientId?.let { pendingStore?.getInboundReferrals(it)?.filterNotNullTo(ArrayList()) }
            if (referrals?.size == 0) {
                binding.referralSection.visibility = View.GONE
            }
        }
        // Only two lists that are both empty hide the whole pending block, and the title is then
        // left unchanged. If either list is null the sizes do not compare equal to 0, so the title
        // is updated instead.
        if (consultations?.size == 0 && referrals?.size == 0) {
            binding.pendingSection.visibility = View.GONE
        } else {
            updateTitle()
        }
    }

    /**
     * A null list counts as zero.
     */
    private fun totalCount(): Int = (consultations?.size ?: 0) + (referrals?.size ?: 0)

    private fun updateTitle() {
        val msgBuilder = StringBuilder()
        msgBuilder.append(careRecordActivity.getString(R.string.pending_notes)).append(" (").append(totalCount()).append(')')
        binding.pendingNotesTitle.text = msgBuilder.toString()
    }

    companion object {
        /**
         * Stores the id under the "patientId" key that onViewCreated reads back.
         */
        fun newInstance(patientId: Int): PendingNotesFragment =
            PendingNotesFragment().apply {
                arguments = Bundle().apply { putInt("patientId", patientId) }
            }
    }
}
