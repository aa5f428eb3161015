/*
 * Shows one patient's consultations in a searchable list and picks one of two list modes from a
 * feature flag. With the flag on, NewEditConsultation records are loaded from CareRecordCache into
 * ConsultationListViewModel and shown through the sections adapter. A filter dialog can narrow
 * that list to mobile-editable records, and its outcome is handled in onResult. With the flag off,
 * Consultation records are kept in this fragment and shown through the photos adapter. Loading in
 * refreshConsultations must come before display in refreshList, and the mobileOnly toggle is
 * copied into whichever adapter is built.
 */
package com.beltalia.emismobile.carerecord.consultation.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.ConsultationBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consultation.photos.ConsultationViewAllAdapter
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.consultation.sections.ConsultationViewAllAdapter as SectionsViewAllAdapter
import galdalio.GaldaLioDialog
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationListViewModel
import com.beltalia.emismobile.carerecord.consultation.viewmodel.SelectedConsultationViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.resources.LinearLayoutManagerWithoutAutoMeasure

/**
 * The fragment is its own listener for clicks, search-field touches, editor actions, IME key
 * events, photo actions and dialog results, so every callback below is wired by passing this.
 */
class ConsultationFragment : Fragment(),
        View.OnClickListener,
        View.OnTouchListener,
        TextView.OnEditorActionListener,
        PhotoAdapter.PhotoActionListener,
        EmisMobileEditText.KeyImeChangeListener, BaseDialogFragment.DialogResultListener {

    private var recyclerView: RecyclerView? = null
    /**
     * Holds the full list loaded while the flag is off; refreshList shows this list, not the
     * deletable subset.
     */
    private var consultations: List<Consultation>? = null
    /**
     * Holds the deletable-only subset that filterConsultations builds.
     */
    private var filteredConsultations: List<Consultation>? = null
    /**
     * Set in onAttach. It supplies the Context for the adapters and colour lookups, and the
     * showSharedData setting used when loading.
     */
    private var careRecordActivity: CareRecordActivity? = null
    private var emptyView: TextView? = null
    private var noResultsView: TextView? = null
    private var searchEditText: EmisMobileEditText? = null
    private var filterIcon: EmisImageView? = null
    /**
     * The adapter is built on the first non-empty display and reused after that; the flag-off path
     * is the only one that reaches it.
     */
    private var consultationAdapter: ConsultationViewAllAdapter? = null
    /**
     * Built and reused the same way as consultationAdapter, but only on the flag-on path.
     */
    private var mobileConsultationAdapter: SectionsViewAllAdapter? = null
    /**
     * Holds the search field's compound drawables in start, top, end, bottom order. Index 0 is the
     * search icon, and index 2 is the clear icon while text is present.
     */
    private var searchDrawables: Array<Drawable?>? = null

    /**
     * Read from the arguments in onViewCreated before refreshConsultations passes it to the cache.
     */
    private var patientId: Int = 0

    private lateinit var fragmentConsultationBinding: ConsultationBinding

    /**
     * Both view models come from a ViewModelProvider scoped to this fragment. onStop clears these
     * references, so later callbacks fetch them again; the provider returns the same instances
     * while the fragment's ViewModelStore lives.
     */
    private var filterViewModel: SelectedConsultationViewModel? = null
    private var dataViewModel: ConsultationListViewModel? = null

    /**
     * False shows the full list. The expand icon toggles it, and each display copies it into the
     * adapter.
     */
    private var mobileOnly : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            AnalyticsHelper.trackScreen(it, "Consultation Screen")
        }
        // Fetched early so that refreshConsultations in onViewCreated has a dataViewModel to store
        // into.
        initViewModels()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentConsultationBinding = ConsultationBinding.inflate(inflater, container, false)
        return fragmentConsultationBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no arguments were set, and a missing key yields 0.
        patientId = requireArguments().getInt("patientId")
        // The references can be null here when onStop ran and the view is then created again.
        if (filterViewModel == null || dataViewModel == null) {
            initViewModels()
        }
        // Loads local data only when showSharedData is false. If careRecordActivity is null, null
        // == false evaluates to false, so shared data is loaded too.
        refreshConsultations(careRecordActivity?.showSharedData == false)

        recyclerView = fragmentConsultationBinding.recyclerView
        emptyView = fragmentConsultationBinding.emptyView
        noResultsView = fragmentConsultationBinding.noResultsView
        searchEditText = fragmentConsultationBinding.searchEditText
        updateFilterIcon(filterViewModel?.isFilterApplied() ?: false)
        filterIcon = fragmentConsultationBinding.filterIcon
        searchEditText?.setOnTouchListener(this)
        searchEditText?.setKeyImeChangeListener(this)
        searchEditText?.setOnEditorActionListener(this)
        searchEditText?.addTextChangedListener(SearchTextWatcher())
        // Resource ids go in start, top, end, bottom order, and only the start slot gets an icon
        // while the field is empty.
        searchEditText?.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.searchIcon, 0, 0, 0)
        searchDrawables = searchEditText?.compoundDrawables
        // The tint goes on the drawable instances fetched after the set call. Each later
        // setCompoundDrawablesWithIntrinsicBounds creates new ones, so the watcher tints again.
        careRecordActivity?.let {activity ->
            searchDrawables?.let {
                it[0]?.setColorFilter(ContextCompat.getColor(activity, CareRecordResources.ColorResources.searchIconTint), PorterDuff.Mode.SRC_ATOP)
            }
        }
        recyclerView?.layoutManager = LinearLayoutManagerWithoutAutoMeasure(activity)

        filterIcon?.setOnClickListener(this)
        fragmentConsultationBinding.expandIcon.setOnClickListener(this)
        // The filter controls appear only with the flag on, because the dialog counts the flag-on
        // data in dataViewModel.
        if (UserFeatureFlags.isFeature23Enabled()) {
            fragmentConsultationBinding.filterIcon.visibility = View.VISIBLE
            fragmentConsultationBinding.filterLabel.visibility = View.VISIBLE
        } else {
            fragmentConsultationBinding.filterIcon.visibility = View.GONE
            fragmentConsultationBinding.filterLabel.visibility = View.GONE
        }

        refreshList()
        // Reapplies the term saved in onSaveInstanceState. The adapter exists here only if
        // refreshList above just built it.
        savedInstanceState?.let {
            val searchTerm = it.getString("searchTerm")
            if (searchTerm != null) {
                consultationAdapter?.apply {
                    filter.filter(searchTerm)
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The flag decides which store is filled. With the flag on, newConsultations goes into
     * dataViewModel; with it off, consultations and its deletable subset are filled.
     */
    private fun refreshConsultations(showLocal: Boolean) {
        if (UserFeatureFlags.isFeature23Enabled()) {
            dataViewModel?.newConsultations = CareRecordCache.getNewEditConsultations(patientId, showLocal)
            getMobileConsultations()
        } else {
            consultations = CareRecordCache.getAllConsultations(patientId, showLocal)
            filterConsultations()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Emptying the pool forces the rows to be created and bound again after restoration,
        // instead of reusing holders from before.
        recyclerView?.recycledViewPool?.clear()
        consultationAdapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a CareRecordActivity throws a ClassCastException here.
        careRecordActivity = context as CareRecordActivity
    }

    /**
     * A null list fails the isNotEmpty() == true check and goes to the empty branch, like an empty
     * list does. That branch hides the list and disables search.
     */
    private fun showConsultations(consultations: List<Consultation>?) {
        if (consultations?.isNotEmpty() == true) {
            fragmentConsultationBinding.listLayout.visibility = View.VISIBLE
            if (consultationAdapter != null) {
                searchEditText?.isEnabled = true
                recyclerView?.adapter = consultationAdapter
                consultationAdapter?.let { adapter ->
                    consultations?.let {
                        adapter.isExpanded = mobileOnly
                        adapter.viewAllConsultations = it
                        // filteredConsultations is reset to the full list before regrouping, so
                        // any earlier search narrowing is dropped on each refresh.
                        adapter.filter = adapter.GaldaLio(adapter)
                        adapter.filteredConsultations = adapter.viewAllConsultations
                        adapter.regroupConsultations()
                        adapter.notifyDataSetChanged()
                    }
                }
                recyclerView?.isNestedScrollingEnabled = false
            } else {
                searchEditText?.isEnabled = true
                consultations?.let {
                    // With no activity, no adapter is created and the recycler keeps its previous
                    // adapter.
                    careRecordActivity?.also { context ->
                        consultationAdapter = ConsultationViewAllAdapter(it, context, this, patientId, mobileOnly)
                        recyclerView?.adapter = consultationAdapter
                    }
                }
                recyclerView?.isNestedScrollingEnabled = false
            }
            emptyView?.visibility = View.GONE
            noResultsView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        } else {
            noResultsView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            searchEditText?.isEnabled = false
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            fragmentConsultationBinding.listLayout.visibility = View.GONE
        }
    }

    /**
     * Works like showConsultations but for NewEditConsultation rows through the sections adapter,
     * which uses the expanded flag and groupConsultations.
     */
    private fun showMobileConsultations(consultations: List<NewEditConsultation>?) {
        if (consultations?.isNotEmpty() == true) {
            fragmentConsultationBinding.listLayout.visibility = View.VISIBLE
            if (mobileConsultationAdapter != null) {
                searchEditText?.isEnabled = true
                recyclerView?.adapter = mobileConsultationAdapter
                mobileConsultationAdapter?.let { adapter ->
                    consultations?.let {
                        adapter.expanded = mobileOnly
                        adapter.consultations = it
                        adapter.filter = adapter.GaldaLio(adapter)
                        // Resets the filtered rows to the full list before grouping, which drops
                        // any earlier search result.
                        adapter.filteredConsultations = adapter.consultations
                        adapter.groupConsultations()
                        adapter.notifyDataSetChanged()
                    }
                }
                recyclerView?.isNestedScrollingEnabled = false
            } else {
                searchEditText?.isEnabled = true
                consultations?.let {
                    // As in showConsultations, no adapter is built while careRecordActivity is
                    // null.
                    careRecordActivity?.also { context ->
                        mobileConsultationAdapter = SectionsViewAllAdapter(it, context, this, patientId, mobileOnly)
                        recyclerView?.adapter = mobileConsultationAdapter
                    }
                }
                recyclerView?.isNestedScrollingEnabled = false
            }
            emptyView?.visibility = View.GONE
            noResultsView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        } else {
            noResultsView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            searchEditText?.isEnabled = false
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            fragmentConsultationBinding.listLayout.visibility = View.GONE
        }
    }

    /**
     * An ACTION_UP whose x lies within the end drawable's width of the right edge counts as a tap
     * on the clear icon. For example, with a width of 600 and an icon of 48, any x of 552 or more
     * clears the field. Other touches return false, so the field handles them normally.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val DRAWABLE_RIGHT = 2
        searchEditText?.isCursorVisible = true
        searchEditText?.let { editText ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // The end slot is empty while the field has no text, so this check lets only a
                // visible clear icon react.
                if (editText.compoundDrawables[DRAWABLE_RIGHT]?.bounds?.width() != null) {
                    if (motionEvent.x >= editText.width - editText.compoundDrawables[DRAWABLE_RIGHT].bounds.width()) {
                        // Clearing the text fires the watcher's empty branch, which resets both
                        // adapters' filters.
                        editText.text?.clear()
                        editText.isCursorVisible = false
                        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Back with an empty field hides the cursor; back with text in the field leaves the cursor
     * visible.
     */
    override fun onKeyImeChange(keyCode: Int, event: KeyEvent) {
        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
            val searchEmpty: Boolean = searchEditText?.text?.length == 0
            if (searchEmpty) {
                searchEditText?.isCursorVisible = false
            }
        }
    }

    /**
     * Filtering runs only on the IME search action and only on the adapter for the current flag
     * branch; typing alone does not filter.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (UserFeatureFlags.isFeature23Enabled()) {
                mobileConsultationAdapter?.filter?.filter(textView?.text.toString())
            } else {
                consultationAdapter?.filter?.filter(textView?.text.toString())
            }
            AppUtils.hideKeyboardDelayed(view)
            return true
        }
        return false
    }

    /**
     * The saved term is read back in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (searchEditText != null) {
            outState.putString("searchTerm", searchEditText?.text.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // Needed because onStop cleared the reference.
        if (filterViewModel == null) {
            initViewModels()
        }
        careRecordActivity?.setCareRecordHeaderVisible(false)
        // Displays the data already loaded; reload is what fetches from the cache again.
        refreshList()
    }

    /**
     * Public entry point that loads from the cache again and then redisplays. Without an activity,
     * it only redisplays the current data.
     */
    fun reload() {
        careRecordActivity?.let {
            refreshConsultations(!it.showSharedData)
        }
        refreshList()
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_CONSULTATIONS_FILTER.value) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing data gives false, so the full list is shown.
                val changeFilterIcon = data?.getBooleanExtra("changeFilterIcon", false) ?: false
                // Stores the choice in the view model's state under STATE_FILTER_APPLIED before
                // applying it.
                filterViewModel?.state?.set(STATE_FILTER_APPLIED, changeFilterIcon)
                applyFilter(changeFilterIcon)
            }
        }
    }

    private fun updateFilterIcon(isFilterApplied: Boolean) {
        filterIcon?.setImageResource(if (isFilterApplied) CareRecordResources.DrawableIds.filterAppliedIcon else CareRecordResources.DrawableIds.filterIcon)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            CareRecordResources.ViewIds.filterIcon -> {
                // Does nothing until newConsultations is loaded. For example, 10 records of which
                // 3 are mobile-editable pass allConsultationsCount 10 and mobileConsultationsCount
                // 3 to the dialog.
                dataViewModel?.newConsultations?.let {
                    val totalConsultationsCount = it.count()
                    val mobileConsultationsCount = getMobileConsultations()?.count() ?: 0
                    val requestCode = RequestCode.REQ_CODE_CONSULTATIONS_FILTER.value
                    val isFilterApplied = filterViewModel?.isFilterApplied() ?: false
                    val args = Bundle().apply {
                        putInt("allConsultationsCount", totalConsultationsCount)
                        putInt("mobileConsultationsCount", mobileConsultationsCount)
                        putInt("requestCode", requestCode)
                        putBoolean("isFilterApplied", isFilterApplied)
                    }
                    // The dialog is shown in childFragmentManager under the tag "DiscardPopup".
                    GaldaLioDialog().also { it.arguments = args }
                            .show(childFragmentManager, "DiscardPopup")
                }
            }
            CareRecordResources.ViewIds.expandIcon -> {
                // The icon is set from the old value before the flip, so it ends up matching the
                // new mode. When mobileOnly goes from true to false, it shows
                // allConsultationsIcon.
                if (mobileOnly) {
                    fragmentConsultationBinding.expandIcon.setImageResource(CareRecordResources.DrawableIds.allConsultationsIcon)
                } else {
                    fragmentConsultationBinding.expandIcon.setImageResource(CareRecordResources.DrawableIds.mobileConsultationsIcon)
                }
                mobileOnly = !mobileOnly
                // refreshList copies the new mobileOnly into the adapter's expanded flag.
                refreshList()
            }
        }
    }

    private fun filterConsultations() {
        // Keeps only entries whose isDeletable is true and drops null entries.
        dataViewModel?.consultations = consultations?.filter { it?.isDeletable == true }
        filteredConsultations = dataViewModel?.consultations
    }

    private fun getMobileConsultations(): List<NewEditConsultation>? {
        // Computed again on each call. The result is null when the view model or its list is null.
        return dataViewModel?.newConsultations?.filter { it?.computeMobileEditable() == true }
    }

    private fun initViewModels() {
        // run only returns the provider's result here.
        filterViewModel = run {
            ViewModelProvider(this).get(SelectedConsultationViewModel::class.java)
        }
        dataViewModel = run {
            ViewModelProvider(this).get(ConsultationListViewModel::class.java)
        }
    }

    private fun refreshList() {
        if (UserFeatureFlags.isFeature23Enabled()) {
            // With the flag on, the filter state kept in the view model is reapplied before the
            // list is shown.
            applyFilter(filterViewModel?.isFilterApplied() ?: false)
        } else {
            showConsultations(consultations)
        }
    }

    private fun applyFilter(hasFilter: Boolean) {
        updateFilterIcon(hasFilter)
        // true shows only mobile-editable records, false shows every loaded record.
        showMobileConsultations(if (hasFilter) getMobileConsultations() else dataViewModel?.newConsultations)
    }

    override fun onStop() {
        super.onStop()

        // The next onResume or onViewCreated fetches these again.
        filterViewModel = run { null }
        dataViewModel = run { null }
    }

    /**
     * Switches between search-only and search-plus-clear icons as text appears and disappears.
     */
    inner class SearchTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            searchEditText?.isCursorVisible = true
        }

        /**
         * Non-empty text adds the clear icon and tints both new drawables. Emptying the field
         * resets both adapters' filters (either may be null) and restores the search-only icon.
         */
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (charSequence.isNotEmpty()) {
                searchEditText?.let {
                    if (it.length() > 0) {
                        it.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.searchIcon, 0, CareRecordResources.DrawableIds.clearIcon, 0)
                        searchDrawables = it.compoundDrawables
                        val activity: CareRecordActivity? = this@ConsultationFragment.careRecordActivity
                        activity?.also { context ->
                            searchDrawables?.also { it[0]?.setColorFilter(ContextCompat.getColor(context, CareRecordResources.ColorResources.searchIconTint), PorterDuff.Mode.SRC_ATOP) }
                            searchDrawables?.also { it[2]?.setColorFilter(ContextCompat.getColor(context, CareRecordResources.ColorResources.searchIconTint), PorterDuff.Mode.SRC_ATOP) }
                        }
                    }
                }
            } else {
                consultationAdapter?.filter?.filter("")
                mobileConsultationAdapter?.filter?.filter("")
                searchEditText?.let {
                    if (it.length() == 0) {
                        searchEditText?.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.searchIcon, 0, 0, 0)
                        searchDrawables = searchEditText?.compoundDrawables
                        careRecordActivity?.also { context ->
                            searchDrawables?.also { it[0]?.setColorFilter(ContextCompat.getColor(context, CareRecordResources.ColorResources.searchIconTint), PorterDuff.Mode.SRC_ATOP) }
                        }
                    }
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    companion object {

        /**
         * Key for the filter choice in filterViewModel.state.
         */
        private const val STATE_FILTER_APPLIED = "filterApplied"
    }

    /**
     * PhotoAdapter callback; it rebinds the sections adapter only.
     */
    override fun onAction() {
        mobileConsultationAdapter?.notifyDataSetChanged()
    }
}
