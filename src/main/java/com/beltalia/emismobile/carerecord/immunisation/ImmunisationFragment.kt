/*
 * Shows a patient's immunisations from the care record cache as a list, or a no-data state when
 * there are none. onAttach keeps the host CareRecordActivity, and onCreateView builds the binding
 * from the inflated layout. onViewCreated then loads the list, copies the binding's views into
 * nullable fields and calls refreshList to set visibilities and the adapter. The activity's
 * showSharedData flag picks which cached list is read, and reload repeats the load and refresh
 * when that choice changes. Adapter rows reach the history screen through showHistory, which this
 * fragment implements.
 */
package com.beltalia.emismobile.carerecord.immunisation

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
import com.beltalia.emismobile.carerecord.binding.ImmunisationBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.history.view.CareRecordHistoryFragment
import com.beltalia.emismobile.carerecord.immunisation.adapter.ImmunisationAdapter
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class ImmunisationFragment : Fragment(), HistoryCountListener {

    /**
     * Built in onCreateView; reading it before that throws because it is lateinit.
     */
    private lateinit var binding: ImmunisationBinding
    /**
     * These nullable view fields are filled from the binding in onViewCreated; before that,
     * refreshList's safe calls on them do nothing.
     */
    private var listLayout: LinearLayout? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Null when the cache holds no list for the patient; refreshList treats null the same as an
     * empty list.
     */
    private var immunisations: List<Immunisation>? = null
    /**
     * Set in onAttach; while it is null, reload skips loading and onViewCreated passes
     * showCurrentOrg as false.
     */
    private var activity: CareRecordActivity? = null

    private var noDataLayout: LinearLayout? = null
    private var noDataText: TextView? = null
    private var countText: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Records the screen view once each time the fragment is created.
        getActivity()?.let { AnalyticsHelper.trackScreen(it, "Immunisation Screen") }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(CareRecordResources.LayoutIds.fragment_immunisation, container, false)

        // Every child view is required; the first missing one fails with its resource name
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val recyclerView: EmisRecyclerView = view.findViewById<EmisRecyclerView>(CareRecordResources.ViewIds.immunisation_recycler_view)
            ?: missingView(CareRecordResources.ViewIds.immunisation_recycler_view)
        val descText: EmisTextView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.immunisation_desc_text)
            ?: missingView(CareRecordResources.ViewIds.immunisation_desc_text)
        val countText: EmisTextView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.immunisation_count_text)
            ?: missingView(CareRecordResources.ViewIds.immunisation_count_text)
        val noDataLayout: LinearLayout = view.findViewById<LinearLayout>(CareRecordResources.ViewIds.immunisation_no_data_layout)
            ?: missingView(CareRecordResources.ViewIds.immunisation_no_data_layout)
        val listLayout: LinearLayout = view.findViewById<LinearLayout>(CareRecordResources.ViewIds.immunisation_list_layout)
            ?: missingView(CareRecordResources.ViewIds.immunisation_list_layout)
        val noDataText: EmisTextView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.immunisation_no_data_text)
            ?: missingView(CareRecordResources.ViewIds.immunisation_no_data_text)

        // The cast assumes the layout's root is a LinearLayout; any other root throws
        // ClassCastException.
        binding = ImmunisationBinding(view as LinearLayout,recyclerView, descText, countText, noDataLayout, listLayout, noDataText)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before refreshList so the list is in place; showCurrentOrg is true only when
        // the activity exists and is not showing shared data.
        loadImmunisations(activity?.showSharedData == false)

        // These assignments must come before refreshList, whose safe calls on still-null fields
        // would leave every view unchanged.
        recyclerView = binding.recyclerView
        noDataLayout = binding.noDataLayout
        noDataText = binding.noDataText
        listLayout = binding.listLayout
        countText = binding.countText

        refreshList()

        // On phones the no-data layout stays hidden, including when the list is non-empty, where
        // refreshList does not touch it.
        if (!AppUtils.isTablet()) {
            binding.noDataLayout.visibility = View.GONE
        }
    }

    private fun loadImmunisations(showCurrentOrg: Boolean) {
        // requireArguments throws when the fragment has no arguments; getInt yields 0 when the
        // patientId key is absent.
        val patientId = requireArguments().getInt("patientId")

        // Get the correct list from the cache (which might be null)
        immunisations = CareRecordCache.getImmunisations(patientId, showCurrentOrg)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Hosting this fragment in any other activity throws ClassCastException here.
        this.activity = context as CareRecordActivity
    }

    private fun refreshList() {

        // Null and empty lists both take this branch; the count text is made visible but keeps
        // whatever text it already had.
        if (immunisations.isNullOrEmpty()) {
            listLayout?.visibility = View.GONE

            countText?.visibility = View.VISIBLE

            noDataLayout?.visibility = View.GONE
            noDataText?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            countText?.visibility = View.VISIBLE
            // The count follows the title directly, so three immunisations give the title then
            // "(3)" with no space between.
            val descText = getString(CareRecordResources.Strings.immunisations_title) + "(" + immunisations?.size + ")"
            countText?.let { TextViewCompat.setTextAppearance(it, CareRecordResources.ColorIds.count_text_style) }
            countText?.text = descText

            listLayout?.visibility = View.VISIBLE
            // The fragment is passed as the HistoryCountListener so adapter rows can call
            // showHistory.
            val adapter = immunisations?.let { ImmunisationAdapter(it, activity, this) }
            recyclerView?.setAdapter(adapter)
            noDataText?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    override fun showHistory(listener: SharedOrgListener?) {
        // A null listener returns before any navigation happens.
        val fragment = CareRecordHistoryFragment.newInstance(listener ?: return)
        // Replaces the activity's care record container and adds the change to the back stack, so
        // Back returns to this list.
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(CareRecordResources.ViewIds.care_record_container, fragment, "CareRecordHistory")
                ?.addToBackStack("CareRecordHistory")
                ?.commit()
    }

    override fun onResume() {
        super.onResume()
        // Collapses the activity header each time this screen resumes.
        activity?.setHeaderExpanded(false)
    }

    fun reload() {
        // With no activity the list is not reloaded, and refreshList redraws the previously loaded
        // list.
        activity?.let { loadImmunisations(!it.showSharedData) }
        refreshList()
    }

    companion object
}
