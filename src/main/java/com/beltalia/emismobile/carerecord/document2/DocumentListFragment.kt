/*
 * Shows one patient's documents, read from CareRecordCache, in a RecyclerView with a header that
 * gives the count, or shows an empty view when there are none. onAttach keeps the host as a
 * CareRecordActivity, and later steps read its showSharedData flag. onViewCreated loads the list,
 * binds the views and then calls updateViews. refresh repeats the load and the update. A tap on a
 * row opens DocumentViewFragment through the activity.
 */
package com.beltalia.emismobile.carerecord.document2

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
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.document.DocumentListAdapter
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.framework.util.AnalyticsHelper

/**
 * Fragment to show the list of documents.
 * @property recyclerView To hold documents
 * @property documents To hold document details
 * @property activity instance of care record activity
 * @property emptyView empty view
 * @property headerView header view
 * @property noResultsLayout no results layout
 * @property listContainer main list
 * @property adapter adapter to show the document view
 */
class DocumentListFragment : Fragment, DocumentListAdapter.OnDocumentClickListener {
    private var recyclerView: RecyclerView? = null
    /**
     * This list can hold nulls. The header counts every entry, but the adapter gets only the
     * non-null ones. For example, three entries with one null give "(3)" in the header and two
     * rows.
     */
    private var documents: List<DocumentDetail?>? = null
    private var activity: CareRecordActivity? = null
    private var emptyView: TextView? = null
    private var headerView: TextView? = null
    private var noResultsLayout: LinearLayout? = null
    private var listContainer: LinearLayout? = null
    private var adapter: DocumentListAdapter? = null

    constructor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = getActivity()
        if (activity != null) {
            AnalyticsHelper.trackScreen(activity, "Document Screen")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(CareRecordResources.LayoutIds.documentList, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Documents load before the views are bound, so updateViews sees the current list. The
        // argument is true only when an activity is attached and its showSharedData is false; a
        // null activity gives false.
        loadDocuments(activity?.showSharedData == false)
        recyclerView = view.findViewById<View>(CareRecordResources.ViewIds.documentRecyclerView) as RecyclerView
        emptyView = view.findViewById<View>(CareRecordResources.ViewIds.documentEmptyView) as TextView
        noResultsLayout = view.findViewById<View>(CareRecordResources.ViewIds.documentNoResultsLayout) as LinearLayout
        headerView = view.findViewById<View>(CareRecordResources.ViewIds.documentHeader) as TextView
        listContainer = view.findViewById<View>(CareRecordResources.ViewIds.documentListContainer) as LinearLayout

        updateViews()
    }

    private fun loadDocuments(sharedData: Boolean) {
        // requireArguments throws if the fragment was created without arguments. getInt gives 0
        // when "patientId" is missing.
        val patientId = requireArguments().getInt("patientId")
        documents = CareRecordCache.getDocuments(patientId,sharedData)
    }

    /**
     * Attaches to the activity.
     * @param activity To activity
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // The cast throws ClassCastException when the host is not a CareRecordActivity, so this
        // fragment can only be attached to that activity.
        this.activity = activity as CareRecordActivity
    }

    /**
     * Updates the views with the current list of documents.
     */
    private fun updateViews() {
        // A null list and an empty list both take the empty branch below.
        if (documents != null && !documents!!.isEmpty()) {
            if (headerView != null) {
                headerView?.visibility = View.VISIBLE
            }
            var s = getString(CareRecordResources.Strings.documentsHeader)
            // The count is added straight after the label with no space, giving text such as the
            // label followed by "(5)".
            s += "(" + documents!!.size + ")"
            if (headerView != null) {
                TextViewCompat.setTextAppearance(headerView!!,CareRecordResources.StyleIds.headerText)
            }
            if (headerView != null) {
                headerView?.text = s
            }
            // On later calls, such as from refresh, the existing adapter is kept, re-set on the
            // RecyclerView and given the new list.
            if (adapter != null) {
                if (listContainer != null) {
                    listContainer?.visibility = View.VISIBLE
                }
                if (recyclerView != null) {
                    recyclerView?.adapter = adapter
                }
                adapter?.updateDocuments(documents!!.filterNotNull().toMutableList())
            } else {
                if (listContainer != null) {
                    listContainer?.visibility = View.VISIBLE
                }
                // If no activity is attached, the adapter stays null and the RecyclerView gets no
                // adapter. The next updateViews call tries to create it again.
                adapter = activity?.let { DocumentListAdapter(this, documents!!.filterNotNull().toMutableList(), it) }
                if (recyclerView != null) {
                    recyclerView?.adapter = adapter
                }
            }
            if (emptyView != null) {
                emptyView?.visibility = View.GONE
            }
            if (recyclerView != null) {
                recyclerView?.visibility = View.VISIBLE
            }
        } else {
            // The header stays visible here but its text is not set, so it keeps the layout's text
            // or an earlier count.
            if (listContainer != null) {
                listContainer?.visibility = View.GONE
            }
            if (headerView != null) {
                headerView?.visibility = View.VISIBLE
            }
            if (noResultsLayout != null) {
                noResultsLayout?.visibility = View.GONE
            }
            if (emptyView != null) {
                emptyView?.visibility = View.VISIBLE
            }
            if (recyclerView != null) {
                recyclerView?.visibility = View.GONE
            }
        }
    }

    override fun onDocumentClick(document: DocumentDetail) {
        if (activity != null) {
            var documentViewFragment = DocumentViewFragment.newInstance(document)
            activity?.showFragment(CareRecordResources.ViewIds.fragmentContainer, documentViewFragment, "Document_View", true)
        }
    }

    /**
     * Each resume collapses the activity's header.
     */
    override fun onResume() {
        super.onResume()
        activity?.setHeaderExpanded(false)
    }

    /**
     * Reloads the documents and updates the views.
     */
    fun refresh() {
        // With no activity attached, the list is not reloaded, but updateViews still redraws from
        // the list already held.
        activity?.let { loadDocuments(!it.showSharedData) }
        updateViews()
    }

    companion object
}
