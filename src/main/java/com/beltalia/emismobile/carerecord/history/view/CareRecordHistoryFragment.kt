/*
 * Shows the history entries of one care record item, which is passed in as a parcelable argument.
 * newInstance stores the item under "historyItemList" and onCreate reads it back. onCreateView
 * inflates and binds the views, and onViewCreated sets the action bar title from the item and
 * attaches a HistoryDetailAdapter when the item has sub-entries. Action bar, FAB and back-stack
 * calls all go through the host CareRecordActivity, and both the Up button and run() pop the back
 * stack.
 */
package com.beltalia.emismobile.carerecord.history.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarerecordHistoryBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.HistoryDetailAdapter
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AppUtils

class CareRecordHistoryFragment : Fragment(), Action {

    /**
     * This is assigned only in onCreateView, and onViewCreated reads it, so it must not be used
     * before the view exists.
     */
    private lateinit var binding: CarerecordHistoryBinding
    private var activity: CareRecordActivity? = null
    private var recyclerView: RecyclerView? = null
    private var historyItemList: SharedOrgListener? = null
    private var hasItems = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // onAttach has already run by this point, so activity is set when the menu is invalidated
        // here.
        activity?.invalidateOptionsMenu()
        setHasOptionsMenu(true)
        // The key must match the one written in newInstance. requireArguments throws if the
        // fragment was created without arguments.
        historyItemList = requireArguments().getParcelable("historyItemList")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This throws ClassCastException if the host is not a CareRecordActivity. Every activity
        // call in this fragment depends on this reference.
        activity = context as CareRecordActivity
    }

    override fun onCreateView(inflateView: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflateView.inflate(R.layout.fragment_carerecord_history, container, false)
        // Each required view is looked up in turn; the first one that is missing is reported by name
        var viewId = R.id.history_recycler_view
        val historyRecyclerView = view.findViewById<RecyclerView>(viewId)
        if (historyRecyclerView != null) {
            viewId = R.id.history_header_layout
            val headerLayout = view.findViewById<LinearLayout>(viewId)
            if (headerLayout != null) {
                viewId = R.id.history_details_layout
                val detailsLayout = view.findViewById<LinearLayout>(viewId)
                if (detailsLayout != null) {
                    viewId = R.id.history_title_text
                    val titleText = view.findViewById<TextView>(viewId)
                    if (titleText != null) {
                        viewId = R.id.history_subtitle_text
                        val subtitleText = view.findViewById<TextView>(viewId)
                        if (subtitleText != null) {
                            // The inflated root is cast to LinearLayout, so the layout's root
                            // element must be one.
                            binding = CarerecordHistoryBinding(
                                view as LinearLayout,
                                historyRecyclerView,
                                headerLayout,
                                detailsLayout,
                                titleText,
                                subtitleText
                            )
                            return binding.rootView
                        }
                    }
                }
            }
        }
        // viewId still holds the ID of the lookup that returned null, so the message names the
        // view that is missing.
        val resourceName = view.resources.getResourceName(viewId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        recyclerView = binding.historyRecyclerView
        val historyList = historyItemList
        // Only Immunisation, ValueEntry and HealthStatus are recognised. Any other type leaves
        // hasItems false, so the list gets no adapter.
        if (historyList is Immunisation) {
            hasItems = historyList.items?.isNotEmpty() ?: false
            AppUtils.setActionBarTitle(activity?.supportActionBar, historyList.term)
        }

        if (historyList is ValueEntry) {
            // ValueEntry keeps its sub-entries in children rather than items. A null list counts
            // as empty.
            hasItems = historyList.children?.isNotEmpty() ?: false
            AppUtils.setActionBarTitle(activity?.supportActionBar, historyList.term)
        }

        if (historyList is HealthStatus) {
            hasItems = historyList.items?.isNotEmpty() ?: false
            AppUtils.setActionBarTitle(activity?.supportActionBar, AppUtils.getValidOrEmpty(historyList.term))
        }
        val careRecordActivity = activity
        // For example, an Immunisation whose items list is empty leaves the recycler view without
        // an adapter, so no history rows appear.
        if (hasItems && careRecordActivity != null && historyList != null) {
            recyclerView?.adapter = HistoryDetailAdapter(historyList, careRecordActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes, it restores the back arrow, Up navigation and FAB on the
        // shared activity.
        activity?.setActionBarIcon(ActionBarIconType.Back)
        activity?.setUpNavigationEnabled(true)
        activity?.setFabVisible(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the action bar's Up button. Popping the back stack returns to the
        // previous fragment.
        if (item.itemId == android.R.id.home) {
            activity?.supportFragmentManager?.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This Action callback does the same as pressing the Up button.
     */
    override fun run() {
        activity?.supportFragmentManager?.popBackStack()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(listener: SharedOrgListener): CareRecordHistoryFragment {
            val carerecordHistoryFragment = CareRecordHistoryFragment()
            val bundle = Bundle()
            // This throws ClassCastException if the given listener does not implement Parcelable.
            bundle.putParcelable("historyItemList", listener as Parcelable)
            carerecordHistoryFragment.arguments = bundle
            return carerecordHistoryFragment
        }
    }

    /**
     * Shows the FAB again that onResume hid.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Hides the FAB once this fragment is destroyed, undoing the setFabVisible(true) call made
        // in onResume.
        activity?.setFabVisible(false)
    }
}
