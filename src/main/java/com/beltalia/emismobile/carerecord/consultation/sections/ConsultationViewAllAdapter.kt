/*
 * Lists every consultation of one patient as expandable rows in a RecyclerView, with search, and
 * opens the edit, delete, data stamp and extended property dialogs from each row. Consultations
 * are grouped by consultationId when the adapter is built and again before each search. The
 * GaldaLio filter tests each consultation against the query, widens each hit to its whole group
 * and hands the list to publishResults, which replaces filteredConsultations and rebinds. Row
 * clicks store the chosen consultation in the activity-scoped SelectedConsultationViewModel before
 * a dialog opens, because the dialogs and onResult read it back from there. When the filtered list
 * is empty, a single row shows the not-found message with the last query.
 */
package com.beltalia.emismobile.carerecord.consultation.sections

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.DataStampDialog
import com.beltalia.emismobile.carerecord.consultation.edit.DeleteConsultationDialog
import com.beltalia.emismobile.carerecord.consultation.edit.ExtendedPropertiesDialog
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * expanded is the default open or closed state given to every row on bind. patientId keys the
 * draft, pending upload and stored consultation lookups by guid.
 */
class ConsultationViewAllAdapter(
    viewAllConsultations: List<NewEditConsultation?>,
    careRecordActivity: CareRecordActivity,
    consultationFragment: ConsultationFragment,
    private val patientId: Int,
    var expanded: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable, BaseDialogFragment.DialogResultListener {

    companion object {
        /**
         * Tests only the heading and text of the first section model, against a query the caller
         * has already lowercased. A null or empty list never matches, and the first entry must not
         * be null. For example, heading "Review" with query "rev" matches.
         */
        private fun matchesSection(sections: List<ConsultationSectionUIModel?>?, query: String): Boolean {
            if (sections.isNullOrEmpty()) {
                return false
            }
            val first = sections[0]
            val heading = first!!.heading
            val text = first.text
            if (!heading.isNullOrEmpty() && heading.lowercase(Locale.getDefault()).contains(query)) {
                return true
            }
            return !text.isNullOrEmpty() && text.toString().lowercase(Locale.getDefault()).contains(query)
        }

        /**
         * Null or empty strings never match. The text is lowercased with the default locale before
         * the substring test, so "Surgery" matches "surg".
         */
        private fun matchesText(s: String?, query: String): Boolean {
            return !s.isNullOrEmpty() && s.lowercase(Locale.getDefault()).contains(query)
        }

        /**
         * True when any of the six authorising or entered-by name, service or job category fields
         * contains the query. Each field is lowercased with Locale.ROOT, and null or empty fields
         * are passed over.
         */
        private fun matchesConsultation(consultation: NewEditConsultation, query: String): Boolean {
            return (!consultation.authorisingUserName.isNullOrEmpty() &&
                consultation.authorisingUserName?.lowercase(Locale.ROOT)?.contains(query) == true) ||
                (!consultation.authorisingUserServiceName.isNullOrEmpty() &&
                    consultation.authorisingUserServiceName?.lowercase(Locale.ROOT)?.contains(query) == true) ||
                (!consultation.authorisingUserJobCategoryName.isNullOrEmpty() &&
                    consultation.authorisingUserJobCategoryName?.lowercase(Locale.ROOT)?.contains(query) == true) ||
                (!consultation.enteredByUserName.isNullOrEmpty() &&
                    consultation.enteredByUserName?.lowercase(Locale.ROOT)?.contains(query) == true) ||
                (!consultation.enteredByServiceName.isNullOrEmpty() &&
                    consultation.enteredByServiceName?.lowercase(Locale.ROOT)?.contains(query) == true) ||
                (!consultation.enteredByJobCategoryName.isNullOrEmpty() &&
                    consultation.enteredByJobCategoryName?.lowercase(Locale.ROOT)?.contains(query) == true)
        }

        // Only the first document of the first section item that has documents is checked
        private fun hasDocumentMatch(sections: List<ConsultationSectionUIModel?>?, query: String): Boolean {
            // A null list has no documents to match.
            if (sections == null) {
                return false
            }
            for (section in sections) {
                val uiSections = section?.uiSections
                if (uiSections != null) {
                    for (ui in uiSections) {
                        val docs = ui.documentDetails
                        if (docs != null && docs.isNotEmpty()) {
                            val text = docs[0].associatedText
                            // This return sits inside both loops, so it decides the result for the
                            // whole consultation even when that text does not match.
                            return !text.isNullOrEmpty() && text.toString().lowercase(Locale.getDefault()).contains(query)
                        }
                    }
                }
            }
            return false
        }

        /**
         * Looks through every ui section of the first section model only. It matches on the ui
         * section's title, on any body text, or on the note, text or title of any annotation
         * overlay or annotated image. A null uiSections list is read as empty and gives false.
         */
        private fun matchesSectionContent(sections: List<ConsultationSectionUIModel?>?, query: String): Boolean {
            if (sections.isNullOrEmpty()) return false
            val first = sections[0]
            val items = first!!.uiSections ?: emptyList()
            // performFiltering has already lowercased the query, and only the body text test uses
            // this copy.
            val lowerQuery = query.lowercase(Locale.ROOT)

            return items.any { ui ->
                val titleMatch = !ui.title.isNullOrEmpty() &&
                    ui.title.toString().lowercase(Locale.ROOT).contains(query)
                val bodyMatch = ui.bodyTexts?.any {
                    !it.isNullOrEmpty() && it.toString().lowercase(Locale.ROOT).contains(lowerQuery)
                } == true
                val overlayMatch = ui.annotationOverlays?.any { image ->
                    (!image.styledNote.isNullOrEmpty() &&
                        image.styledNote.toString().lowercase(Locale.ROOT).contains(query)) ||
                        (!image.styledText.isNullOrEmpty() &&
                            image.styledText.toString().lowercase(Locale.ROOT).contains(query)) ||
                        (!image.styledTitle.isNullOrEmpty() &&
                            image.styledTitle.toString().lowercase(Locale.ROOT).contains(query))
                } == true
                val imageMatch = ui.annotatedImages?.any { image ->
                    (!image.styledNote.isNullOrEmpty() &&
                        image.styledNote.toString().lowercase(Locale.ROOT).contains(query)) ||
                        (!image.styledText.isNullOrEmpty() &&
                            image.styledText.toString().lowercase(Locale.ROOT).contains(query)) ||
                        (!image.styledTitle.isNullOrEmpty() &&
                            image.styledTitle.toString().lowercase(Locale.ROOT).contains(query))
                } == true
                titleMatch || bodyMatch || overlayMatch || imageMatch
            }
        }

        /**
         * Narrows the person column when the shared data icon takes room beside it: weight 1.6
         * with the icon, 2.0 without.
         */
        private fun setColumnWeight(holder: ItemViewHolder, hasSharedIcon: Boolean) {
            val params = holder.personText.layoutParams as LinearLayout.LayoutParams
            params.weight = if (hasSharedIcon) 1.6f else 2.0f
            holder.personText.layoutParams = params
        }
    }

    /**
     * Holds the menu built by the last more-button click; each click replaces it.
     */
    var popupMenu: PopupMenu? = null
    /**
     * Last trimmed, lowercased search text, which is appended to the not-found message.
     */
    private var searchQuery: String? = null
    /**
     * Source list for grouping and filtering. The filter reads it on every run, so a new list
     * takes effect on the next filter call.
     */
    var consultations: List<NewEditConsultation?> = viewAllConsultations
    val activity: CareRecordActivity
    private val fragment: ConsultationFragment
    /**
     * Maps a consultationId to every consultation with that id. groupConsultations rebuilds it,
     * and expandGroups empties it one group at a time.
     */
    private val consultationsByGroup: HashMap<Int, MutableList<NewEditConsultation?>> = hashMapOf()
    /**
     * The fragment must implement PhotoAdapter.PhotoActionListener, or the cast in init throws
     * while the adapter is built. The listener is handed to each nested section adapter.
     */
    private val listener: PhotoAdapter.PhotoActionListener
    private var pagerFragment: CareRecordPagerFragment?
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    var filter: GaldaLio = GaldaLio(this)
    /**
     * Taken from the activity, so the dialogs and fragments opened from here see the same instance
     * and the consultation stored in it.
     */
    private var viewModel: SelectedConsultationViewModel?
    var filteredConsultations: List<NewEditConsultation?>

    init {
        activity = careRecordActivity
        fragment = consultationFragment
        listener = consultationFragment as PhotoAdapter.PhotoActionListener
        // The pager fragment must already be attached under this tag, because the cast to a
        // non-null type throws when the lookup returns null. onResult uses it to return to the
        // first tab.
        pagerFragment = careRecordActivity.supportFragmentManager.findFragmentByTag("care_record_pager") as CareRecordPagerFragment
        viewModel = ViewModelProvider(careRecordActivity)[SelectedConsultationViewModel::class.java]
        // Until a filter runs, every consultation is shown.
        filteredConsultations = consultations
        groupConsultations()
    }

    // Groups the consultations by consultation id, a missing consultation falls under id 0
    fun groupConsultations() {
        // Cleared first, so a rebuild before each search starts only from the current
        // consultations.
        consultationsByGroup.clear()
        for (i in consultations.indices) {
            val consultation = consultations[i]
            val consultationId = consultation?.consultationId ?: 0
            val group = mutableListOf<NewEditConsultation?>()
            // The new consultation goes first and earlier members of its group follow, so a group
            // ends up in reverse input order. For example, A(5), B(7), C(5) gives 5 → [C, A] and 7
            // → [B]; expandGroups turns [C, A] back into [A, C].
            group.add(consultations[i])
            val existing = consultationsByGroup[consultationId]
            if (existing != null) {
                group.addAll(existing)
            }
            consultationsByGroup[consultationId] = group
        }
    }

    /**
     * Each row's nested section list is hooked to the shared pool when the row is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(CareRecordResources.LayoutIds.fragment_consultation_view_all_item, parent, false)
        val holder = ItemViewHolder(view)
        holder.sectionList.setRecycledViewPool(recycledViewPool)
        return holder
    }

    /**
     * Binds one consultation, or the not-found message when the filtered list is empty;
     * getItemCount reports one row in that case.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as ItemViewHolder
        if (filteredConsultations.isNotEmpty()) {
            val consultation = filteredConsultations[position]
            h.consultation = consultation
            h.headerLayout.visibility = View.VISIBLE
            h.noConsultationsContainer.visibility = View.GONE
            h.locationText.text = consultation?.source
            h.personText.setText(consultation?.author)
            // Formats the ISO dateTime string as day, short month name, year, hours and minutes.
            h.dateText.setText(DateFormatter.formatIsoDate(consultation?.dateTime, "dd-MMM-yyyy HH:mm"))
            h.headerLayout.visibility = View.VISIBLE

            val orgConfig = UserSessionCache.getUser()?.orgConfig
            // The data stamp icon needs both an authorising and an entered-by user name, and the
            // organisation must have both data provenance flags on. Otherwise it is INVISIBLE and
            // keeps its space in the row.
            val showDataStampIcon = h.consultation?.authorisingUserName.isNullOrEmpty() == false &&
                h.consultation?.enteredByUserName.isNullOrEmpty() == false
            h.dataStampIcon?.setVisibility(
                if (orgConfig?.dataProvenanceEnabled == true && orgConfig.dataProvenanceViewEnabled == true && showDataStampIcon)
                    View.VISIBLE else View.INVISIBLE
            )
            h.extendedPropsView?.setVisibility(View.VISIBLE)

            val sections = consultation?.sectionUIModels
            if (sections != null) {
                // A new section adapter is made on every bind. A row with null sectionUIModels
                // keeps whatever adapter its list had before.
                val adapter = ConsultationSectionListAdapter(sections, activity, listener)
                h.sectionList.setLayoutManager(LinearLayoutManager(activity))
                h.sectionList.setAdapter(adapter)
            }

            val organisationId = consultation?.organisationIdVal
            // A non-empty organisationIdVal marks the consultation as shared data and shows the
            // icon.
            if (organisationId != null && organisationId.length > 0) {
                val drawable = ContextCompat.getDrawable(activity, CareRecordResources.DrawableIds.ic_shared_data)
                h.sharedDataIcon.setImageDrawable(drawable)
                h.sharedDataIcon.visibility = View.VISIBLE
                setColumnWeight(h, true)
            } else {
                h.sharedDataIcon.visibility = View.GONE
                setColumnWeight(h, false)
            }

            // Check for an unsaved draft and a pending upload of this consultation
            var unsavedDraftExists = false
            var pendingUploadExists = false
            val guid = consultation?.guid

            if (guid != null) {
                // Both flags stay false without a guid, and a null answer from either lookup also
                // counts as false.
                unsavedDraftExists = SelectedConsultationViewModel.hasUnsavedDraft(patientId, guid) == true
                pendingUploadExists = SelectedConsultationViewModel.hasPendingUpload(patientId, guid) == true
            }

            val mobileEditable = consultation?.computeMobileEditable()
            // The not-editable tag shows only when feature 23 is on and computeMobileEditable
            // returns false. A null consultation gives null, which hides the tag.
            if (UserFeatureFlags.isFeature23Enabled() && mobileEditable == false) {
                h.typeTagText.visibility = View.VISIBLE
                h.typeTagText.text = AppUtils.getStringResource(CareRecordResources.Strings.consultation_not_editable_tag)
            } else {
                h.typeTagText.visibility = View.GONE
            }

            // On tablets the more button shows only when the consultation can be edited: feature
            // 23 is on, mobileEditable is set, there are no unshared or unfiled documents, and
            // there is no draft or pending upload. On phones it is always shown, because its menu
            // also carries the data stamp and extended property items.
            if (AppUtils.isTablet()) {
                val showMoreMenuButton = UserFeatureFlags.isFeature23Enabled() &&
                    consultation != null &&
                    consultation.mobileEditable &&
                    !consultation.hasUnsharedDocuments() &&
                    !consultation.hasUnfiledDocuments() &&
                    !unsavedDraftExists &&
                    !pendingUploadExists
                h.moreMenuButton?.setVisibility(if (showMoreMenuButton) View.VISIBLE else View.GONE)
            } else {
                h.moreMenuButton?.setVisibility(View.VISIBLE)
            }

            // The pending icon opens the draft or pending upload dialog in ItemViewHolder.onClick.
            h.mapIcon?.setVisibility(if (unsavedDraftExists || pendingUploadExists) View.VISIBLE else View.GONE)
            // On phones the more button is disabled while a draft or pending upload exists. On
            // tablets it stays enabled, and its visibility decides instead.
            h.moreMenuButton?.setEnabled(!(!AppUtils.isTablet() && (unsavedDraftExists || pendingUploadExists)))
            // A pending upload makes the pending icon offer to discard instead of continuing the
            // draft.
            h.readOnly = pendingUploadExists

            // Each bind resets the row to the adapter-wide expanded state, so a row toggled by
            // hand goes back to it when rebound.
            if (expanded) {
                h.contentLayout.visibility = View.VISIBLE
                h.expandToggle?.setRotation(180.0f)
            } else {
                h.contentLayout.visibility = View.GONE
                h.expandToggle?.setRotation(0.0f)
            }
        } else {
            // The single placeholder row hides the header and content and shows the not-found text
            // followed by the last query.
            h.headerLayout.visibility = View.GONE
            h.contentLayout.visibility = View.GONE
            h.noConsultationsContainer.visibility = View.VISIBLE
            h.noConsultationsText.text = "${activity.resources.getString(CareRecordResources.Strings.no_consultations_found_for)} ${searchQuery ?: ""}"
        }
    }

    override fun getItemCount(): Int {
        // There is always at least one row, so the not-found message has somewhere to show.
        return if (filteredConsultations.isEmpty()) 1 else filteredConsultations.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * Receives the results of the AlertDialogFragments opened from the pending icon. A confirmed
     * edit request reopens the stored pending consultation in AddConsultationFragment. A confirmed
     * discard request moves the pager to its first page and tab. Other codes and results that are
     * not RESULT_OK do nothing.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_CONSULTATION_EDITED.value && resultCode == Activity.RESULT_OK) {
            // Stored by the pending icon click just before the dialog was shown.
            val consultationWithUnsubmittedEdit = viewModel?.state?.get<LocalConsultation>("ConsultationCurrentPending")
            if (consultationWithUnsubmittedEdit != null) {
                val addFragment = AddConsultationFragment.newInstance(consultationWithUnsubmittedEdit, null)
                activity.showFragment(CareRecordResources.ViewIds.fragment_container, addFragment, "Add_Consultation", true)
            }
        } else if (requestCode == RequestCode.REQ_CODE_CONSULTATION_DELETED.value && resultCode == Activity.RESULT_OK) {
            pagerFragment?.currentPage = 0
            pagerFragment?.scrollToTab(0)
        }
    }

    /**
     * Ids and view types both follow position. Each position therefore has its own view type, and
     * a holder is only rebound at the position it was made for.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = position

    /**
     * Holds the views of one row and handles its clicks and popup menu. The data stamp icon,
     * extended property icon and divider are looked up only on tablets. On phones they stay null,
     * and the ?. calls in bind skip them.
     */
    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

        private val view: View = mView

        val noConsultationsContainer: LinearLayout = itemView.findViewById(CareRecordResources.ViewIds.view_all_no_consultations_container)
        val noConsultationsText: TextView = itemView.findViewById(CareRecordResources.ViewIds.view_all_no_consultations)
        val locationText: TextView = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_location_val)
        val personText: TextView = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_person_val)
        val dateText: TextView = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_date)
        val contentLayout: LinearLayout = itemView.findViewById(CareRecordResources.ViewIds.consultation_view_all_content_layout)
        val headerLayout: LinearLayout = itemView.findViewById(CareRecordResources.ViewIds.consultation_view_all_header_layout)
        val sharedDataIcon: ImageView = itemView.findViewById(CareRecordResources.ViewIds.shared_data_icon)
        /**
         * Null on phones; it is found only on tablets, in init.
         */
        var dataStampIcon: ImageView? = null
        private var extendedPropsIcon: ImageView? = null
        var extendedPropsView: View? = null
        var moreMenuButton: ImageView? = null
        var expandToggle: ImageView? = null
        val sectionList: EmisRecyclerView = itemView.findViewById(CareRecordResources.ViewIds.consultation_section_list)
        var consultation: NewEditConsultation? = null
        val typeTagText: TextView = itemView.findViewById(CareRecordResources.ViewIds.id_consultation_type_tag)

        var mapIcon: ImageView? = null
        /**
         * Set on bind from the pending upload flag; decides which dialog the pending icon opens.
         */
        var readOnly = false

        init {
            headerLayout.setOnClickListener(this)
            if (AppUtils.isTablet()) {
                dataStampIcon = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_data_stamp_icon)
                dataStampIcon?.setOnClickListener(this)
                extendedPropsIcon = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_extended_props_icon)
                extendedPropsIcon?.setOnClickListener(this)
                extendedPropsView = itemView.findViewById(CareRecordResources.ViewIds.summary_consultation_data_stamp_divider)
            }
            moreMenuButton = itemView.findViewById(CareRecordResources.ViewIds.id_consultation_view_more)
            moreMenuButton?.setOnClickListener(this)
            expandToggle = itemView.findViewById(CareRecordResources.ViewIds.id_consultation_expand)
            expandToggle?.setOnClickListener(this)
            mapIcon = itemView.findViewById(CareRecordResources.ViewIds.id_consultation_edit_pending)
            mapIcon?.setOnClickListener(this)
        }

        /**
         * Routes the click by view id. Data stamp and extended property clicks store the row's
         * consultation with setNewEditConsultation before opening the dialog that reads it.
         * bindingAdapterPosition indexes filteredConsultations, so these branches expect a row
         * bound to a real consultation; the not-found row hides these views.
         */
        override fun onClick(view: View) {
            val id = view.id
            if (id == CareRecordResources.ViewIds.id_consultation_expand) {
                // Toggles only this row. isShown is false when the layout or any of its parents is
                // hidden.
                if (contentLayout.isShown) {
                    contentLayout.visibility = View.GONE
                    expandToggle?.let { AppUtils.resetImageRotation(it) }
                } else {
                    contentLayout.visibility = View.VISIBLE
                    expandToggle?.let { AppUtils.rotateImageUpsideDown(it) }
                }
            } else if (view.id == CareRecordResources.ViewIds.summary_consultation_data_stamp_icon) {
                viewModel?.setNewEditConsultation(filteredConsultations[bindingAdapterPosition])
                showDataStampFragment()
            } else if (view.id == CareRecordResources.ViewIds.summary_consultation_extended_props_icon) {
                viewModel?.setNewEditConsultation(filteredConsultations[bindingAdapterPosition])
                showExtendedPropsFragment()
            } else if (view.id == CareRecordResources.ViewIds.id_consultation_view_more) {
                // Looks up the stored consultation by guid and makes it current, because the edit
                // and delete menu items read it back from the view model.
                val clickedItemExistingConsultation = filteredConsultations[bindingAdapterPosition]
                val guid = clickedItemExistingConsultation?.guid
                val consultation = if (guid != null) SelectedConsultationViewModel.findConsultation(patientId, guid) else null
                if (consultation != null) {
                    viewModel?.setCurrentConsultation(consultation)
                }
                val consultationById = filteredConsultations[bindingAdapterPosition]
                val mobileEditable = consultationById?.computeMobileEditable()
                // The themed wrapper gives the popup its style; the menu is anchored to this row's
                // more button.
                val wrapper = ContextThemeWrapper(activity, CareRecordResources.ColorIds.popup_menu_theme)
                popupMenu = PopupMenu(wrapper, moreMenuButton)
                val menuPopup = popupMenu
                if (menuPopup != null) {
                    AppUtils.forceShowPopupIcons(menuPopup)
                    menuPopup.menuInflater.inflate(CareRecordResources.Menus.menu_consultation_options, menuPopup.menu)
                    menuPopup.setOnMenuItemClickListener(this)
                    val menu = menuPopup.menu
                    menuPopup.show()

                    // Tablets show data stamp and extended properties as icons in the row, so
                    // those menu items are hidden there.
                    if (AppUtils.isTablet()) {
                        menu.findItem(CareRecordResources.ViewIds.id_extended_properties).isVisible = false
                        menu.findItem(CareRecordResources.ViewIds.id_data_stamp).isVisible = false
                    }

                    // Edit and delete need feature 23, computeMobileEditable returning true, and
                    // no unshared or unfiled documents. With a null row consultation, the menu
                    // keeps its inflated defaults.
                    if (consultationById != null) {
                        val showEditDelete = UserFeatureFlags.isFeature23Enabled() &&
                            mobileEditable == true &&
                            !consultationById.hasUnsharedDocuments() &&
                            !consultationById.hasUnfiledDocuments()
                        menu.findItem(CareRecordResources.ViewIds.id_edit_consultation).isVisible = showEditDelete
                        menu.findItem(CareRecordResources.ViewIds.id_delete_consultation).isVisible = showEditDelete
                    }
                }
            } else if (view.id == CareRecordResources.ViewIds.id_consultation_edit_pending) {
                val consultationById = filteredConsultations[bindingAdapterPosition]
                val guid = consultationById?.guid
                // Reads the locally stored consultation and keeps it under
                // ConsultationCurrentPending, where onResult picks it up when the continue dialog
                // is confirmed.
                val consultation = if (guid != null) GsonProvider.create().getLocalConsultation(patientId, guid) else null
                if (consultation != null) {
                    viewModel?.state?.set("ConsultationCurrentPending", consultation)
                }

                // Without a pending upload, the dialog offers to continue the draft and uses the
                // edited request code. With a pending upload, it offers to discard and uses the
                // deleted request code. Both dialogs report to this adapter's onResult.
                if (!readOnly) {
                    val alertDialogFragment = AlertDialogFragment.newInstance(
                        activity.getString(CareRecordResources.Strings.unsaved_consultation_title),
                        activity.getString(CareRecordResources.Strings.unsaved_consultation_message),
                        activity.getString(CareRecordResources.Strings.unsaved_consultation_continue),
                        null,
                        activity.getString(CareRecordResources.Strings.cancel),
                        RequestCode.REQ_CODE_CONSULTATION_EDITED.value
                    )
                    alertDialogFragment.listener = this@ConsultationViewAllAdapter
                    alertDialogFragment.show(activity.supportFragmentManager, "Map_No_Appointment_Popup")
                } else {
                    val alertDialogFragment = AlertDialogFragment.newInstance(
                        activity.getString(CareRecordResources.Strings.pending_consultation_title),
                        activity.getString(CareRecordResources.Strings.pending_consultation_message),
                        activity.getString(CareRecordResources.Strings.pending_consultation_discard),
                        null,
                        activity.getString(CareRecordResources.Strings.cancel),
                        RequestCode.REQ_CODE_CONSULTATION_DELETED.value
                    )
                    alertDialogFragment.listener = this@ConsultationViewAllAdapter
                    alertDialogFragment.show(activity.supportFragmentManager, "Map_No_Appointment_Popup")
                }
            }
        }

        /**
         * Shown in the consultation fragment's child fragment manager and not cancelable, so a
         * back press or outside touch does not close it.
         */
        private fun showExtendedPropsFragment() {
            val fragment = ExtendedPropertiesDialog.newInstance()
            fragment.setCancelable(false)
            fragment.show(this@ConsultationViewAllAdapter.fragment.childFragmentManager, "Extended_prop_fragment")
        }

        /**
         * Same as the extended properties dialog: a child of the consultation fragment, not
         * cancelable, and reading the consultation stored just before.
         */
        private fun showDataStampFragment() {
            val fragment = DataStampDialog.newInstance()
            fragment.setCancelable(false)
            fragment.show(this@ConsultationViewAllAdapter.fragment.childFragmentManager, "Data_stamp_fragment")
        }

        /**
         * Edit opens AddConsultationFragment with the current consultation, set by the more-button
         * click, as the second argument. Delete sets that same consultation again and opens the
         * delete dialog. The other two items store the row's consultation and open their dialogs.
         * Returns false for every item.
         */
        override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
            val itemId = menuItem?.itemId
            if (itemId == CareRecordResources.ViewIds.id_edit_consultation) {
                val consultationWithUnsubmittedEdit = viewModel?.getCurrentConsultation()
                if (consultationWithUnsubmittedEdit != null) {
                    val addFragment = AddConsultationFragment.newInstance(null, consultationWithUnsubmittedEdit)
                    activity.showFragment(CareRecordResources.ViewIds.fragment_container, addFragment, "Add_Consultation", true)
                }
            } else if (itemId == CareRecordResources.ViewIds.id_delete_consultation) {
                val currentConsultation = viewModel?.getCurrentConsultation()
                if (currentConsultation != null) {
                    viewModel?.setCurrentConsultation(currentConsultation)
                    val deleteDialog = DeleteConsultationDialog.newInstance()
                    deleteDialog.show(activity.supportFragmentManager, "Delete_Consultation")
                    deleteDialog.setCancelable(false)
                }
            } else if (itemId == CareRecordResources.ViewIds.id_extended_properties) {
                viewModel?.setNewEditConsultation(filteredConsultations[bindingAdapterPosition])
                showExtendedPropsFragment()
            } else if (itemId == CareRecordResources.ViewIds.id_data_stamp) {
                viewModel?.setNewEditConsultation(filteredConsultations[bindingAdapterPosition])
                showDataStampFragment()
            }
            return false
        }
    }

    /**
     * Runs the search. performFiltering builds the list on the Filter worker thread, and
     * publishResults installs it on the UI thread.
     */
    inner class GaldaLio(private val consultationViewAllAdapter: ConsultationViewAllAdapter) : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filteredList = ArrayList<NewEditConsultation?>()
            val tempList = ArrayList<NewEditConsultation?>()
            val results = FilterResults()
            // Locks on the constraint object passed in for this call.
            synchronized(constraint) {
                filteredList.clear()
                // Rebuilds the groups, because expandGroups removes each group it uses.
                groupConsultations()
                if (constraint.isNotEmpty() && constraint != "") {
                    // Lowercased with the default locale and trimmed of leading and trailing
                    // characters up to space, so "  Asthma " searches for "asthma".
                    val queryString = constraint.toString().lowercase(Locale.getDefault()).trim { it <= ' ' }
                    searchQuery = queryString
                    for (consultation in consultations) {
                        if (searchQuery != null && consultation != null) {
                            // The else-if chain adds a consultation at most once, at its first
                            // matching test. The order is: first section, source, author, dateTime
                            // text, author fields, first document, section contents.
                            if (matchesSection(consultation.sectionUIModels, searchQuery!!)) {
                                filteredList.add(consultation)
                            } else if (matchesText(consultation.source, searchQuery!!)) {
                                filteredList.add(consultation)
                            } else if (matchesText(consultation.author, searchQuery!!)) {
                                filteredList.add(consultation)
                            } else if (matchesText(consultation.dateTime, searchQuery!!)) {
                                filteredList.add(consultation)
                            } else if (matchesConsultation(consultation, searchQuery!!.lowercase(Locale.getDefault()))) {
                                filteredList.add(consultation)
                            } else if (hasDocumentMatch(consultation.sectionUIModels, searchQuery!!)) {
                                filteredList.add(consultation)
                            } else if (matchesSectionContent(consultation.sectionUIModels, searchQuery!!)) {
                                filteredList.add(consultation)
                            }
                        }
                    }
                } else {
                    // An empty query keeps every consultation, and the list still passes through
                    // expandGroups below.
                    filteredList.addAll(consultations)
                }
                tempList.addAll(expandGroups(filteredList))
                // The list is not replaced here. publishResults replaces it on the UI thread and
                // then asks the RecyclerView to rebind.
                results.values = tempList
                // count mirrors the list size; publishResults reads only values.
                results.count = tempList.size
            }
            return results
        }

        // Replaces each matched consultation by its whole group, each group only once
        private fun expandGroups(filteredList: MutableList<NewEditConsultation?>): MutableList<NewEditConsultation?> {
            val tempList = mutableListOf<NewEditConsultation?>()
            // The LinkedHashSet drops repeated entries and keeps first-seen order.
            val uniqueList: MutableSet<NewEditConsultation?> = LinkedHashSet(filteredList)
            filteredList.clear()
            filteredList.addAll(uniqueList)
            for (i in filteredList.indices) {
                val consultationId = filteredList[i]?.consultationId
                // Entries with a null consultationId are not carried over. A group is added once,
                // at the position of its first hit, and then removed from the map, so a later hit
                // with the same id adds nothing. For example, hits [C, A] with 5 → [C, A] give [A,
                // C] once.
                if (consultationId != null && consultationsByGroup.containsKey(consultationId)) {
                    val group = consultationsByGroup[consultationId]
                    if (group != null) {
                        // Reverses in place, which restores input order inside the group.
                        Collections.reverse(group)
                        tempList.addAll(group)
                    }
                    consultationsByGroup.remove(consultationId)
                }
            }
            return tempList
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            val published = filterResults.values as List<NewEditConsultation?>
            filteredConsultations = published
            // Rebinds everything, because both the size and the content may change, including to
            // and from the single not-found row.
            consultationViewAllAdapter.notifyDataSetChanged()
        }
    }
}
