/*
 * Displays consultations as rows with a header of source, author, date and icons over a
 * collapsible body holding a nested section list, and filters them by search text. Data flows from
 * viewAllConsultations into regroupConsultations, which indexes every entry by groupId. The filter
 * then matches on many text fields, widens each match to its whole group through that index, and
 * publishResults swaps filteredConsultations and redraws. Row actions first store the chosen
 * consultation on the activity-scoped SelectedConsultationViewModel, then open the edit screen,
 * the delete dialog, the extended properties dialog or the data stamp dialog. The group index has
 * to be rebuilt before every grouping pass, because that pass reverses its lists and removes its
 * keys.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.content.Context
import android.text.TextUtils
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
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.consultation.photos.sections.SectionListAdapter
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.DataStampDialog
import com.beltalia.emismobile.carerecord.consultation.edit.DeleteConsultationDialog
import com.beltalia.emismobile.carerecord.consultation.edit.ExtendedPropertiesDialog
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import java.util.Collections
import java.util.Locale

/**
 * Binds filteredConsultations, not viewAllConsultations, so rows show the last filter result. When
 * that list is empty it draws a single placeholder row. isExpanded sets whether every bound row
 * opens with its body shown or hidden.
 */
class ConsultationViewAllAdapter(
    var viewAllConsultations: List<Consultation?>,
    private val careRecordActivity: CareRecordActivity,
    private val consultationFragment: ConsultationFragment,
    private val recordId: Int,
    var isExpanded: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * The Filter returned by getFilter, created once per adapter and holding a reference back to
     * this adapter.
     */
    internal var filter = GaldaLio(this)
    /**
     * Maps a groupId to the consultations that share it, stored in the reverse order of their
     * appearance in viewAllConsultations. A null entry is filed under key 0.
     */
    private val groupedConsultations = HashMap<Int, List<Consultation?>>()
    /**
     * Trimmed, lower-cased text of the last non-empty filter constraint. It is appended after the
     * no-consultations message in the placeholder row.
     */
    private var searchText: String? = null
    /**
     * Starts as the full list, and each publishResults replaces it.
     */
    var filteredConsultations: List<Consultation?> = viewAllConsultations
    private val viewModel: SelectedConsultationViewModel

    init {
        // Scoped to the activity, so this adapter shares one instance with anything else that asks
        // the activity for SelectedConsultationViewModel.
        this.viewModel =
            ViewModelProvider(careRecordActivity).get(SelectedConsultationViewModel::class.java)
        regroupConsultations()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            CareRecordResources.LayoutIds.fragment_consultation_view_all_item,
            parent,
            false
        )
        return ConsultationViewHolder(view)
    }

    /**
     * A row's id is its position, so ids follow positions and do not follow consultations.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the position
     * it was created for.
     */
    override fun getItemViewType(itemPosition: Int): Int {
        return itemPosition
    }

    /**
     * An empty list still reports one item, so the placeholder row can be bound at position 0.
     */
    override fun getItemCount(): Int {
        return if (filteredConsultations.isEmpty()) 1 else filteredConsultations.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ConsultationViewHolder
        // The non-empty branch fills the header and body and returns early. The code after the if
        // only runs for the placeholder row.
        if (filteredConsultations.isNotEmpty()) {
            val consultation = filteredConsultations[position]
            viewHolder.consultation = consultation
            viewHolder.headerLayout.visibility = View.VISIBLE
            viewHolder.noConsultationsContainer.visibility = View.GONE
            viewHolder.locationText.text = consultation?.source
            viewHolder.personText.text = consultation?.author
            viewHolder.dateText.text = DateFormatter.formatIsoDate(
                consultation?.date,
                "dd-MMM-yyyy HH:mm"
            )
            viewHolder.headerLayout.visibility = View.VISIBLE
            // The data stamp icon needs both organisation provenance flags switched on and both
            // the authorising and entered-by names present. If any of these is missing, the icon
            // is hidden but the divider stays.
            val dataStampVisible = UserSessionCache.getUser()?.orgConfig?.dataProvenanceEnabled == true &&
                    UserSessionCache.getUser()?.orgConfig?.dataProvenanceViewEnabled == true &&
                    !viewHolder.consultation?.authorisingUserName.isNullOrEmpty() &&
                    !viewHolder.consultation?.enteredByUserName.isNullOrEmpty()
            // dataStampIcon and dividerView are only looked up on tablets, so on phones these safe
            // calls do nothing.
            if (dataStampVisible) {
                viewHolder.dataStampIcon?.visibility = View.VISIBLE
                viewHolder.dividerView?.visibility = View.VISIBLE
            } else {
                viewHolder.dataStampIcon?.visibility = View.INVISIBLE
                viewHolder.dividerView?.visibility = View.VISIBLE
            }
            // Every bind builds a new SectionListAdapter from the non-null section models. When
            // sectionModels is null, the nested list's adapter is left as it was.
            val sectionModels =
                consultation?.sectionModels
            if (sectionModels != null) {
                val sectionListAdapter = SectionListAdapter(sectionModels.filterNotNull(), careRecordActivity)
                viewHolder.sectionList.layoutManager = LinearLayoutManager(careRecordActivity)
                viewHolder.sectionList.adapter = sectionListAdapter
            }
            // A non-empty organisationIdVal marks shared data. The icon is shown and the person
            // text is narrowed to make room for it.
            if ((consultation?.organisationIdVal?.isNotEmpty() == true)) {
                viewHolder.sharedDataIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        careRecordActivity,
                        CareRecordResources.DrawableIds.ic_shared_data
                    )
                )
                viewHolder.sharedDataIcon.visibility = View.VISIBLE
                applyContentWeight(viewHolder, true)
            } else {
                viewHolder.sharedDataIcon.visibility = View.GONE
                applyContentWeight(viewHolder, false)
            }
            viewHolder.typeTag.visibility = View.GONE
            // On tablets the overflow menu icon is hidden, because the data stamp and extended
            // properties icons appear directly in the row there.
            if (AppUtils.isTablet()) {
                viewHolder.menuIcon?.visibility = View.GONE
            }
            // The adapter-wide isExpanded flag overrides any expand state the user toggled on this
            // holder earlier. A rotation of 180 degrees marks the body as open.
            if (isExpanded) {
                viewHolder.contentLayout.visibility = View.VISIBLE
                viewHolder.expandIcon?.rotation = 180f
            } else {
                viewHolder.contentLayout.visibility = View.GONE
                viewHolder.expandIcon?.rotation = 0f
            }
            return
        }
        // Placeholder row: the header and body are hidden, and the message shows the resource
        // text, a space, and the last search text.
        viewHolder.headerLayout.visibility = View.GONE
        viewHolder.contentLayout.visibility = View.GONE
        viewHolder.noConsultationsContainer.visibility = View.VISIBLE
        viewHolder.noConsultationsText.text =
            "${careRecordActivity.resources.getString(CareRecordResources.Strings.no_consultations_found)} ${searchText.orEmpty()}"
    }

    /**
     * Rebuilds groupedConsultations from scratch. Each entry becomes the head of a new list that
     * also holds the entries already filed under its group. For example, with A(g1), B(g1), C(g2)
     * the map ends as g1=[B,A] and g2=[C]. An empty list leaves the map empty.
     */
    fun regroupConsultations() {
        this.groupedConsultations.clear()
        val size = viewAllConsultations.size - 1
        var i = 0
        if (size >= 0) {
            while (true) {
                val next = i + 1
                val group: MutableList<Consultation?> = ArrayList()
                // A null consultation has no groupId and falls back to key 0.
                val groupId = viewAllConsultations[i]?.groupId ?: 0
                group.add(viewAllConsultations[i])
                // The earlier members are appended after the current one, which is why each stored
                // list runs in reverse order of appearance.
                if (groupedConsultations.containsKey(groupId)) {
                    groupedConsultations[groupId]?.let { group.addAll(it) }
                }
                groupedConsultations[groupId] = group
                if (next > size) {
                    break
                }
                i = next
            }
        }
    }

    /**
     * Assumes personText sits inside a LinearLayout, otherwise the cast throws. Setting the params
     * back is what applies the new weight.
     */
    private fun applyContentWeight(holder: ConsultationViewHolder, hasSharedDataIcon: Boolean) {
        val params = holder.personText.layoutParams as LinearLayout.LayoutParams
        params.weight = if (hasSharedDataIcon) 1.6f else 2f
        holder.personText.layoutParams = params
    }

    /**
     * Caches the row's views and handles every click in the row. The tablet-only icons stay null
     * on phones. Every action reads its consultation from filteredConsultations at
     * bindingAdapterPosition.
     */
    inner class ConsultationViewHolder(private val mView: View) :
        RecyclerView.ViewHolder(mView), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

        val noConsultationsContainer: LinearLayout = mView.findViewById(CareRecordResources.ViewIds.view_all_no_consultations_container)
        val noConsultationsText: TextView = mView.findViewById(CareRecordResources.ViewIds.view_all_no_consultations)
        var consultation: Consultation? = null
        val locationText: TextView
        val personText: TextView
        val dateText: TextView
        val contentLayout: LinearLayout
        val headerLayout: LinearLayout
        val sharedDataIcon: ImageView
        var dataStampIcon: ImageView? = null
        private var extendedPropertiesIcon: ImageView? = null
        var dividerView: View? = null
        var menuIcon: ImageView? = null
        var expandIcon: ImageView? = null
        val sectionList: EmisRecyclerView
        val typeTag: TextView

        init {
            locationText = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_location_val)
            personText = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_person_val)
            dateText = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_date)
            contentLayout = mView.findViewById(CareRecordResources.ViewIds.consultation_view_all_content_layout)
            headerLayout = mView.findViewById(CareRecordResources.ViewIds.consultation_view_all_header_layout)
            sharedDataIcon = mView.findViewById(CareRecordResources.ViewIds.shared_data_icon)
            headerLayout.setOnClickListener(this)
            // The data stamp, extended properties and divider views are only looked up and wired
            // on tablets. On phones the same actions are reached through the popup menu.
            if (AppUtils.isTablet()) {
                dataStampIcon = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_data_stamp)
                extendedPropertiesIcon = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_extended_properties)
                dividerView = mView.findViewById(CareRecordResources.ViewIds.summary_consultation_data_stamp_divider)
                dataStampIcon?.setOnClickListener(this)
                extendedPropertiesIcon?.setOnClickListener(this)
            }
            menuIcon = mView.findViewById(CareRecordResources.ViewIds.id_consultation_options)
            menuIcon?.setOnClickListener(this)
            expandIcon = mView.findViewById(CareRecordResources.ViewIds.id_consultation_expand)
            expandIcon?.setOnClickListener(this)
            sectionList = mView.findViewById(CareRecordResources.ViewIds.consultation_section_list)
            typeTag = mView.findViewById(CareRecordResources.ViewIds.id_consultation_type_tag)
        }

        /**
         * Always returns false. Edit and delete both look up the editable form through
         * SelectedConsultationViewModel.findConsultation using recordId and the consultation id.
         * When the id or the lookup result is null, nothing happens.
         */
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                CareRecordResources.ViewIds.menu_edit_consultation -> {
                    val consultation = filteredConsultations[bindingAdapterPosition]
                    val newConsultation =
                        consultation?.id?.let { SelectedConsultationViewModel.findConsultation(recordId, it) }
                    newConsultation?.let {
                        val addConsultationFragment =
                            AddConsultationFragment.newInstance(null, newConsultation)
                        // Opens the edit screen in fragment_container, with the found consultation
                        // passed to newInstance.
                        careRecordActivity.showFragment(
                            CareRecordResources.ViewIds.fragment_container,
                            addConsultationFragment,
                            "Add_Consultation",
                            true
                        )
                    }
                }
                CareRecordResources.ViewIds.menu_delete_consultation -> {
                    val consultation = filteredConsultations[bindingAdapterPosition]
                    var editedConsultation: NewEditConsultation? = null
                    val consultationId = consultation?.id
                    if (consultationId != null) {
                        editedConsultation =
                            SelectedConsultationViewModel.findConsultation(
                                recordId,
                                consultationId
                            )
                    }
                    // The delete dialog is shown only after the consultation is set as current on
                    // the shared view model. It is made non-cancelable right after show.
                    editedConsultation?.let {
                        viewModel.setCurrentConsultation(it)
                        val deleteConsultationDialog = DeleteConsultationDialog.newInstance()
                        deleteConsultationDialog.show(
                            careRecordActivity.supportFragmentManager,
                            "Delete_Consultation"
                        )
                        deleteConsultationDialog.isCancelable = false
                    }
                }
                // Extended properties and data stamp store the row's Consultation on the shared
                // view model with setConsultation, then open their dialog.
                CareRecordResources.ViewIds.menu_extended_properties -> {
                    viewModel.setConsultation(filteredConsultations[bindingAdapterPosition])
                    showExtendedProperties()
                }
                CareRecordResources.ViewIds.menu_data_stamp -> {
                    viewModel.setConsultation(filteredConsultations[bindingAdapterPosition])
                    showDataStamp()
                }
            }
            return false
        }

        /**
         * Expand checks isShown, which is also false when an ancestor view is hidden. It then
         * flips the body's visibility and rotates the icon to match. The other ids are the data
         * stamp and extended properties icons, which exist only on tablets, and the options icon.
         */
        override fun onClick(view: View) {
            if (view.id == CareRecordResources.ViewIds.id_consultation_expand) {
                if (contentLayout.isShown) {
                    contentLayout.visibility = View.GONE
                    expandIcon?.let { AppUtils.resetImageRotation(it) }
                } else {
                    contentLayout.visibility = View.VISIBLE
                    expandIcon?.let { AppUtils.rotateImageUpsideDown(it) }
                }
            } else if (view.id == CareRecordResources.ViewIds.summary_consultation_data_stamp) {
                viewModel.setConsultation(filteredConsultations[bindingAdapterPosition])
                showDataStamp()
            } else if (view.id == CareRecordResources.ViewIds.summary_consultation_extended_properties) {
                viewModel.setConsultation(filteredConsultations[bindingAdapterPosition])
                showExtendedProperties()
            } else if (view.id == CareRecordResources.ViewIds.id_consultation_options) {
                val consultation = filteredConsultations[bindingAdapterPosition]
                // The menu is built in a themed context and anchored to the options icon. Icons
                // are forced on before the menu inflates.
                val contextThemeWrapper: Context = ContextThemeWrapper(
                    careRecordActivity,
                    CareRecordResources.ColorIds.popup_menu_theme
                )
                val menu = PopupMenu(contextThemeWrapper, menuIcon)
                AppUtils.forceShowPopupIcons(menu)
                menu.inflate(CareRecordResources.Menus.consultation_options_menu)
                menu.setOnMenuItemClickListener(this)
                val optionsMenu = menu.menu
                menu.show()
                // Items are hidden after show is called. On tablets the data stamp and extended
                // properties entries are removed, because the row already has icons for them.
                if (AppUtils.isTablet()) {
                    optionsMenu.findItem(CareRecordResources.ViewIds.menu_extended_properties).setVisible(false)
                    optionsMenu.findItem(CareRecordResources.ViewIds.menu_data_stamp).setVisible(false)
                }
                // Edit and delete show only when feature 23 is enabled and the consultation is
                // deletable. For a null consultation they keep the visibility set in the menu
                // resource.
                if (consultation != null) {
                    val editOption = optionsMenu.findItem(CareRecordResources.ViewIds.menu_edit_consultation)
                    editOption.setVisible(
                        (UserFeatureFlags.isFeature23Enabled()) && consultation.isDeletable
                    )
                    val deleteOption = optionsMenu.findItem(CareRecordResources.ViewIds.menu_delete_consultation)
                    deleteOption.setVisible(
                        (UserFeatureFlags.isFeature23Enabled()) && consultation.isDeletable
                    )
                }
            }
        }

        /**
         * This dialog and the data stamp dialog are attached to consultationFragment's child
         * fragment manager and cannot be dismissed by back or an outside tap. They are always
         * preceded by a setConsultation call on the shared view model.
         */
        private fun showExtendedProperties() {
            val extendedPropertiesDialog = ExtendedPropertiesDialog.newInstance()
            extendedPropertiesDialog.isCancelable = false
            extendedPropertiesDialog.show(consultationFragment.childFragmentManager, "Extended_prop_fragment")
        }

        private fun showDataStamp() {
            val dataStampDialog = DataStampDialog.newInstance()
            dataStampDialog.isCancelable = false
            dataStampDialog.show(consultationFragment.childFragmentManager, "Data_stamp_fragment")
        }
    }

    /**
     * Always returns the same GaldaLio instance.
     */
    override fun getFilter(): Filter {
        return this.filter
    }

    /**
     * Filters on Filter's worker thread and publishes on the main thread. Matching collects the
     * consultations that hit any searched field, and grouping then replaces them with their
     * complete groups.
     */
    internal inner class GaldaLio(private val consultationViewAllAdapter: ConsultationViewAllAdapter) :
        Filter() {

        /**
         * The lock is taken on the constraint object that was passed in. The body rebuilds the
         * group index first, because collectGroupedResults consumes it.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val matchedConsultations = ArrayList<Consultation?>()
            val orderedConsultations = ArrayList<Consultation?>()
            val filterResults = FilterResults()
            synchronized(constraint) {
                matchedConsultations.clear()
                regroupConsultations()
                // An empty constraint keeps every consultation, null entries included, and leaves
                // searchText unchanged.
                if (constraint.isNotEmpty()) {
                    val lowerCaseConstraint = constraint.toString().lowercase(Locale.getDefault())
                    // Trim leading and trailing whitespace
                    var end = lowerCaseConstraint.length - 1
                    // Characters with code 32 or below count as whitespace. For example, "  flu "
                    // gives start 2 and end 4, so the result is "flu". An all-whitespace string
                    // pushes start past end and leaves searchText empty.
                    var startFound = false
                    var start = 0
                    while (start <= end) {
                        val isWhitespace = lowerCaseConstraint[if (!startFound) start else end].code <= 32
                        if (!startFound) {
                            if (!isWhitespace) {
                                startFound = true
                            } else {
                                start++
                            }
                        } else if (!isWhitespace) {
                            break
                        } else {
                            end--
                        }
                    }
                    searchText = lowerCaseConstraint.subSequence(start, end + 1).toString()
                    // Null consultations are skipped. Section headings and text, source, author
                    // and date are checked first. The user-name fields and document text are only
                    // checked when none of those matched.
                    for (consultation in viewAllConsultations) {
                        if (searchText == null || consultation == null) continue
                        var add = sectionMatches(
                            consultation.sectionModels?.filterNotNull(), searchText!!
                        ) || containsIgnoreCase(consultation.source, searchText!!)
                                || containsIgnoreCase(
                            consultation.author,
                            searchText!!
                        )
                                || containsIgnoreCase(consultation.date, searchText!!)
                        if (!add && (consultationMatches(
                                consultation,
                                searchText!!.lowercase(Locale.getDefault())
                            ) || documentMatches(
                                consultation.sectionModels?.filterNotNull(),
                                searchText!!
                            ))
                        ) {
                            add = true
                        }
                        if (add) {
                            matchedConsultations.add(consultation)
                        }
                    }
                } else {
                    // These entries still go through grouping, so the output follows group order
                    // and not list order.
                    matchedConsultations.addAll(viewAllConsultations)
                }

                orderedConsultations.addAll(collectGroupedResults(matchedConsultations))
                // publishResults hands filterResults.values to the adapter on the main thread.
                filterResults.values = orderedConsultations
                filterResults.count = orderedConsultations.size
            }
            return filterResults
        }

        // Expands every match to its whole group, each group only once
        private fun collectGroupedResults(filteredList: MutableList<Consultation?>): MutableList<Consultation?> {
            // A LinkedHashSet removes duplicate matches while keeping first-match order. Groups
            // are then emitted in the order their first match appears.
            val groupedResults: MutableList<Consultation?> = ArrayList()
            val resultMap: MutableCollection<Consultation?> = LinkedHashSet(filteredList)
            filteredList.clear()
            filteredList.addAll(resultMap)

            val size = filteredList.size - 1
            var i = 0
            if (size >= 0) {
                while (true) {
                    val next = i + 1
                    val consultation = filteredList[i]
                    val groupId = consultation?.groupId
                    // Every match pulls in its whole group, including members that did not match.
                    // For example, a hit on B alone with g1=[B,A] yields A, B.
                    if (groupId != null && groupedConsultations.containsKey(groupId)) {
                        val groupSet: List<Consultation?>? = groupedConsultations[groupId]
                        if (groupSet != null) {
                            // The reversal happens in place, turning the stored newest-first list
                            // back into the order of viewAllConsultations. It changes the map's
                            // own list, so regroupConsultations must run before the next pass.
                            Collections.reverse(groupSet)
                            groupedResults.addAll(groupSet)
                        }
                        // Removing the key stops a second match from the same group adding it
                        // again. A null match has no groupId and is dropped.
                        groupedConsultations.remove(groupId)
                    }
                    i = next
                    if (next > size) break
                }
            }
            return groupedResults
        }

        /**
         * The list cast is safe, because performFiltering always stores a list of consultations in
         * values. Every row is redrawn after the list is replaced.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Results are shown by replacing filteredConsultations and refreshing every row.
            @Suppress("UNCHECKED_CAST")
            val results = filterResults.values as List<Consultation?>
            filteredConsultations = results
            consultationViewAllAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Only the field is lower-cased, so callers must pass searchStr already lower-cased. Null
         * and empty fields never match.
         */
        private fun containsIgnoreCase(str: String?, searchStr: String): Boolean {
            if (str != null && !TextUtils.isEmpty(str) && str.lowercase(Locale.getDefault())
                    .contains(searchStr)
            ) {
                return true
            }
            return false
        }

        /**
         * Checks the authorising user's name, service and job category, then the entered-by user's
         * name, service and job category. It returns true on the first field containing searchStr
         * and skips null or empty fields.
         */
        private fun consultationMatches(consultation: Consultation, searchStr: String): Boolean {
            if (!consultation.authorisingUserName.isNullOrEmpty()
                && consultation.authorisingUserName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            if (!consultation.authorisingUserServiceName.isNullOrEmpty()
                && consultation.authorisingUserServiceName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            if (!consultation.authorisingUserJobCategoryName.isNullOrEmpty()
                && consultation.authorisingUserJobCategoryName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            if (!consultation.enteredByUserName.isNullOrEmpty()
                && consultation.enteredByUserName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            if (!consultation.enteredByServiceName.isNullOrEmpty()
                && consultation.enteredByServiceName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            if (!consultation.enteredByJobCategoryName.isNullOrEmpty()
                && consultation.enteredByJobCategoryName?.lowercase(Locale.ROOT)
                    ?.contains(searchStr) == true
            ) {
                return true
            }
            return false
        }

        /**
         * Matches when any section's heading or text, lower-cased with the default locale,
         * contains searchStr. A null list yields false.
         */
        private fun sectionMatches(
            sectionUIModels: List<ConsultationSectionUIModel>?,
            searchStr: String
        ): Boolean {
            if (sectionUIModels != null) {
                for (section in sectionUIModels) {
                    val heading = section.heading
                    val text = section.text
                    if (!TextUtils.isEmpty(heading) && heading.toString().lowercase(Locale.getDefault())
                            .contains(searchStr)
                    ) {
                        return true
                    }
                    if (!TextUtils.isEmpty(text)
                        && text.toString().lowercase(Locale.getDefault()).contains(searchStr)
                    ) {
                        return true
                    }
                }
                return false
            }
            return false
        }

        /**
         * Walks each section's uiSections and their documentDetails, and matches on
         * associatedText. Any null list along the way is skipped, and the first hit returns true.
         */
        private fun documentMatches(
            sectionUIModels: List<ConsultationSectionUIModel>?,
            searchText: String
        ): Boolean {
            if (sectionUIModels != null) {
                for (sectionUIModel in sectionUIModels) {
                    val uiElements: List<ConsultationSectionUIModel.ConsultationSectionUI>? = sectionUIModel.uiSections
                    if (uiElements != null) {
                        for (uiSection in uiElements) {
                            val documentUIModelList: List<DocumentDetail>? =
                                uiSection.documentDetails
                            if (documentUIModelList != null) {
                                for (documentUIModel in documentUIModelList) {
                                    val docsonText = documentUIModel.associatedText
                                    if (!TextUtils.isEmpty(docsonText)
                                        && docsonText.toString().lowercase(Locale.getDefault())
                                            .contains(searchText)
                                    ) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false
        }
    }
}
