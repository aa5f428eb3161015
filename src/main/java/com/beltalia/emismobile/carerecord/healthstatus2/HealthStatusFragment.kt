/*
 * Shows one patient's health statuses as a list, or an empty message when there are none. onAttach
 * keeps the host CareRecordActivity and onCreateView builds the binding, both before
 * onViewCreated. onViewCreated then reads patientId, loads the list from CareRecordCache and calls
 * updateViews. updateViews switches the header, list, empty text and side layout between the
 * filled and empty states, and keeps one adapter across loads. refresh reloads using the
 * activity's current shared-data setting. showHistory, required by HistoryCountListener, pushes a
 * CareRecordHistoryFragment onto the back stack.
 */
package com.beltalia.emismobile.carerecord.healthstatus2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.FragmentHealthStatusBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.healthstatus.HealthStatusAdapter
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.history.view.CareRecordHistoryFragment
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class HealthStatusFragment : Fragment(), HistoryCountListener {

    /**
     * Null until onViewCreated loads it; updateViews treats null the same as an empty list.
     */
    private var healthStatuses: List<HealthStatus>? = null
    /**
     * Assigned in onAttach. Every use goes through a safe call, so calls made while it is null do
     * nothing.
     */
    private var activity: CareRecordActivity? = null
    /**
     * Assigned only when onCreateView finds every view. updateViews or refresh before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentHealthStatusBinding
    /**
     * Created on the first non-empty load and kept, so later refreshes update the same adapter in
     * place.
     */
    private var adapter: HealthStatusAdapter? = null
    /**
     * Stays 0 until onViewCreated reads it from the arguments.
     */
    private var patientId: Int = 0

    companion object
    {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is tracked once per fragment creation, and only when an activity is attached.
        getActivity()?.let { AnalyticsHelper.trackScreen(it, "HealthStatus Screen") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = layoutInflater.inflate(CareRecordResources.LayoutIds.fragment_health_status, container, false)
        // Each required view is looked up in turn; the first one missing is reported by its resource name
        var viewId = CareRecordResources.ViewIds.health_status_recycler_view
        val recyclerView = view.findViewById<EmisRecyclerView>(viewId)
        if (recyclerView != null) {
            viewId = CareRecordResources.ViewIds.health_status_label
            val labelText = view.findViewById<EmisTextView>(viewId)
            if (labelText != null) {
                viewId = CareRecordResources.ViewIds.health_status_container
                val contentLayout = view.findViewById<LinearLayout>(viewId)
                if (contentLayout != null) {
                    viewId = CareRecordResources.ViewIds.health_status_side_layout
                    val sideLayout = view.findViewById<LinearLayout>(viewId)
                    if (sideLayout != null) {
                        viewId = CareRecordResources.ViewIds.health_status_header_text
                        val headerText = view.findViewById<EmisTextView>(viewId)
                        if (headerText != null) {
                            viewId = CareRecordResources.ViewIds.health_status_empty_text
                            val emptyText = view.findViewById<EmisTextView>(viewId)
                            if (emptyText != null) {
                                // The layout root is cast to CoordinatorLayout; any other root
                                // type throws ClassCastException here.
                                binding = FragmentHealthStatusBinding(
                                    view as CoordinatorLayout,
                                    recyclerView,
                                    labelText,
                                    contentLayout,
                                    sideLayout,
                                    headerText,
                                    emptyText)
                                return binding.root
                            }
                        }
                    }
                }
            }
        }
        // viewId is updated before each lookup, so it names the lookup that failed. Example: a
        // missing header view leaves viewId as health_status_header_text, and that resource name
        // goes into the message.
        val resourceName = view.resources.getResourceName(viewId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment was created without arguments; getInt gives 0
        // when the key is absent.
        patientId = requireArguments().getInt("patientId")
        // With no activity the comparison is false, so shared data is kept. With showSharedData
        // true, hideShared is false; with false, it is true.
        loadHealthStatuses(activity?.showSharedData == false)
        updateViews()
        // The filled branch of updateViews only ever shows the side layout and never hides it, so
        // phones hide it here.
        if(!AppUtils.isTablet())
        {
            binding.sideLayout.visibility = View.GONE
        }
    }

    private fun loadHealthStatuses(hideShared: Boolean)
    {
        healthStatuses = CareRecordCache.getHealthStatuses(patientId, hideShared)
    }

    private fun updateViews()
    {
        if(healthStatuses?.isNotEmpty() == true)
        {
            binding.headerText.visibility = View.VISIBLE
            // The count is added in parentheses with no space before it. Example: three statuses
            // add "(3)" after the header string.
            val headerText = getString(CareRecordResources.Strings.health_status_header)+'('+(healthStatuses?.size)+')'
            TextViewCompat.setTextAppearance(binding.headerText, CareRecordResources.ColorIds.header_text_appearance)
            binding.headerText.text = headerText

            // The first non-empty load creates the adapter and shows the container. Later
            // refreshes show the container again, reattach the same adapter and push the new list into it.
            if (adapter != null) {
                binding.container.visibility = View.VISIBLE
                binding.recyclerView.adapter = adapter
                healthStatuses?.let { adapter?.updateHealthStatuses(it) }
            }
            else
            {
                binding.container.visibility = View.VISIBLE
                // The adapter gets the activity and this fragment as its HistoryCountListener, so
                // showHistory below handles its history requests.
                healthStatuses?.let { healthStatuses -> adapter = HealthStatusAdapter(healthStatuses, activity, true, this) }
                binding.recyclerView.adapter = adapter
            }
            binding.emptyText.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
            if (AppUtils.isTablet())
            {
                binding.sideLayout.visibility = View.VISIBLE
            }
        }
        else
        {
            binding.container.visibility = View.GONE
            // The header stays visible when the list is empty; only the list, container and side
            // layout give way to the empty text.
            binding.headerText.visibility = View.VISIBLE
            binding.sideLayout.visibility = View.GONE
            binding.emptyText.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a CareRecordActivity.
        activity = context as CareRecordActivity
    }

    override fun showHistory(listener: SharedOrgListener?) {
        // A null listener means there is no history to open.
        if (listener == null) return
        val historyFragment = CareRecordHistoryFragment.newInstance(listener)
        // The tag and the back-stack name are both "CareRecordHistory", so Back returns to this
        // fragment. With no activity, no transaction is made.
        val ft = activity?.supportFragmentManager?.beginTransaction()?.apply { replace(CareRecordResources.ViewIds.fragment_container, historyFragment, "CareRecordHistory") }
        ft?.addToBackStack("CareRecordHistory")?.commit()
    }

    override fun onResume()
    {
        super.onResume()
        // Runs on every resume, so coming back from the history screen collapses the header again.
        activity?.setHeaderExpanded(false)
    }

    fun refresh()
    {
        // Without an activity the list is not reloaded, and updateViews redraws the list from the
        // last load.
        activity?.let { careRecordActivity -> loadHealthStatuses(!careRecordActivity.showSharedData) }
        updateViews()
    }

}
