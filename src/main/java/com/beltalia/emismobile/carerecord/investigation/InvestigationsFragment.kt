/*
 * Shows a patient's investigation value entries, read from CareRecordCache by the patientId
 * argument, in a RecyclerView with a count heading, or an empty state when there are none.
 * onAttach stores the host, which must be a CareRecordActivity, and onCreateView binds the
 * layout's views. onViewCreated loads the entries and calls refreshView, which switches visibility
 * and creates or refreshes the adapter. The fragment is also the adapter's HistoryCountListener,
 * and its showHistory opens a value history screen in the activity's fragment container.
 */
package com.beltalia.emismobile.carerecord.investigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.InvestigationsBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.history.view.ValueHistoryFragment
import com.beltalia.emismobile.carerecord.investigations.InvestigationsAdapter
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class InvestigationsFragment : Fragment(), HistoryCountListener {
    private var recyclerView: RecyclerView? = null
    private var entries: List<ValueEntry>? = null
    private var activity: CareRecordActivity? = null
    private var headerText: TextView? = null
    private var listLayout: LinearLayout? = null
    private var noItemsText: TextView? = null
    private var resultsLayout: LinearLayout? = null
    private var adapter: InvestigationsAdapter? = null
    /**
     * Assigned in onCreateView, so any use before the view exists throws.
     */
    private lateinit var fragmentInvestigationsBinding: InvestigationsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getActivity()?.let { AnalyticsHelper.trackScreen(it, "Investigation Screen") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(CareRecordResources.LayoutIds.fragment_investigations, container, false)
        // Binds the layout's views; the id of the first missing view is reported
        var id: Int = CareRecordResources.ViewIds.title_text
        val titleView: EmisTextView? = view.findViewById(id)
        if (titleView != null) {
            id = CareRecordResources.ViewIds.recycler_view
            val recycler: EmisRecyclerView? = view.findViewById(id)
            if (recycler != null) {
                id = CareRecordResources.ViewIds.results_layout
                val resultsLayoutView: LinearLayout? = view.findViewById(id)
                if (resultsLayoutView != null) {
                    id = CareRecordResources.ViewIds.list_layout
                    val listLayoutView: LinearLayout? = view.findViewById(id)
                    if (listLayoutView != null) {
                        id = CareRecordResources.ViewIds.no_items_text
                        val noItemsView: EmisTextView? = view.findViewById(id)
                        if (noItemsView != null) {
                            id = CareRecordResources.ViewIds.header_text
                            val headerView: EmisTextView? = view.findViewById(id)
                            if (headerView != null) {
                                // The root view is cast to LinearLayout, so a root of any other
                                // type throws ClassCastException here.
                                fragmentInvestigationsBinding = InvestigationsBinding(
                                    view as LinearLayout, titleView, recycler, resultsLayoutView,
                                    listLayoutView, noItemsView, headerView
                                )
                                return fragmentInvestigationsBinding.getRoot()
                            }
                        }
                    }
                }
            }
        }
        // id still holds the lookup that failed. For example, a layout without recycler_view
        // reports that name, since title_text was already found.
        val resourceName: String = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading comes first so refreshView sees the entries. A null activity makes the flag
        // false here, whereas refresh skips loading in that case.
        loadEntries(activity?.showSharedData == false)

        // refreshView reads these copies rather than the binding, so they must be set before it
        // runs.
        this.recyclerView = fragmentInvestigationsBinding.recyclerView
        this.headerText = fragmentInvestigationsBinding.headerText
        this.listLayout = fragmentInvestigationsBinding.listLayout
        this.noItemsText = fragmentInvestigationsBinding.noItemsText
        this.resultsLayout = fragmentInvestigationsBinding.resultsLayout

        this.refreshView()

        // On phones listLayout stays hidden, since refreshView makes it visible only on tablets.
        if (!AppUtils.isTablet) {
            fragmentInvestigationsBinding.listLayout.setVisibility(View.GONE)
        }
    }

    private fun loadEntries(showAll: Boolean) {
        // requireArguments throws when the fragment has no arguments, and a missing patientId key
        // reads as 0.
        val patientId: Int = requireArguments().getInt("patientId")
        this.entries = CareRecordCache.getValueEntries(patientId, showAll)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast makes attaching to any other host fail with ClassCastException.
        this.activity = context as CareRecordActivity
    }

    /**
     * Null and empty entries both take the empty branch. With entries, noItemsText becomes the
     * heading: the investigations string followed by the count in brackets, e.g. (3) for three
     * entries, styled with the title text appearance.
     */
    private fun refreshView() {
        if (this.entries != null && entries?.isNotEmpty() == true) {
            fragmentInvestigationsBinding.noItemsText.setVisibility(View.VISIBLE)
            val data: String =
                getString(CareRecordResources.Strings.investigations) + "(" + entries?.size + ")"
            TextViewCompat.setTextAppearance(
                fragmentInvestigationsBinding.noItemsText,
                CareRecordResources.ColorIds.title_text_appearance
            )
            fragmentInvestigationsBinding.noItemsText.setText(data)

            // An existing adapter is reattached and given the new list instead of being rebuilt,
            // so it keeps the listener it was created with.
            if (this.adapter != null) {
                this.resultsLayout?.setVisibility(View.VISIBLE)
                this.recyclerView?.setAdapter(adapter)

                entries?.let { adapter?.refreshInvestigations(it) }
            } else {
                this.resultsLayout?.setVisibility(View.VISIBLE)
                // The adapter receives this fragment as its HistoryCountListener. entries is
                // non-null here, so adapter is set before it is attached.
                entries?.let { InvestigationsAdapter(it, activity, this) }.also {
                    adapter = it
                }
                recyclerView?.adapter = adapter
            }

            this.headerText?.setVisibility(View.GONE)
            this.recyclerView?.setVisibility(View.VISIBLE)
            if (AppUtils.isTablet) {
                this.listLayout?.setVisibility(View.VISIBLE)
            }
        } else {
            this.resultsLayout?.setVisibility(View.GONE)
            this.noItemsText?.setVisibility(View.VISIBLE)
            this.listLayout?.setVisibility(View.GONE)
            this.headerText?.setVisibility(View.VISIBLE)
            this.recyclerView?.setVisibility(View.GONE)
        }
    }

    /**
     * The listener is cast to ValueEntry, so any other SharedOrgListener type throws
     * ClassCastException. The history fragment goes into fragment_container with the tag
     * CareRecordHistory.
     */
    override fun showHistory(listener: SharedOrgListener?) {
        val entry: ValueEntry? = listener as ValueEntry?
        val fragment: ValueHistoryFragment? =
            if (entry == null) null else ValueHistoryFragment.newInstance(entry)
        if (activity != null) {
            activity!!.showFragment(
                CareRecordResources.ViewIds.fragment_container,
                fragment, "CareRecordHistory", true
            )
        }
    }

    /**
     * Every time the screen resumes, it collapses the activity header and hides its floating
     * action button.
     */
    override fun onResume() {
        super.onResume()
        this.activity?.setHeaderExpanded(false)
        this.activity?.setFabHidden(true)
    }

    /**
     * Reloads entries only while an activity is attached, then redraws with the existing adapter
     * if there is one.
     */
    fun refresh() {
        activity?.let {
            loadEntries(!it.showSharedData)
        }
        this.refreshView()
    }

    companion object
}
