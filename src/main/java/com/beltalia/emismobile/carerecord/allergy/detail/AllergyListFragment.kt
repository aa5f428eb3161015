/*
 * Lists a patient's allergies inside a CareRecordActivity. onAttach captures the host activity.
 * onViewCreated reads the patientId argument and pulls the list from CareRecordCache, with the
 * historic flag derived from the activity's showSharedData. refreshView then shows either an empty
 * state or a counted header above the recycler. The host can call reload to repeat the load and
 * refresh in place, which reuses the single adapter that refreshView creates on first display.
 */
package com.beltalia.emismobile.carerecord.allergy.detail

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.allergy.list.AllergyListAdapter
import com.beltalia.emismobile.carerecord.binding.FragmentAllergyBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils

class AllergyListFragment: Fragment() {

    private var allergies: List<Allergy>? = null

    /**
     * Set in onAttach and used for analytics, the cache flag, the adapter's click handling and
     * collapsing the header.
     */
    private var activity: CareRecordActivity? = null

    private var patientId: Int = 0
    private var adapter: AllergyListAdapter? = null
    private lateinit var binding: FragmentAllergyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so the activity is normally set by this point.
        if (activity != null) {
            AnalyticsHelper.trackScreen(activity!!, "Allergy Screen");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentAllergyBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Example: showSharedData true gives false and false gives true, and with no activity the
        // null comparison also gives false.
        val showHistoricData = activity?.showSharedData == false
        val argumentsBundle = requireArguments()
        patientId = argumentsBundle!!.getInt("patientId")

        this.loadAllergies(showHistoricData)

        this.refreshView()

        // On phones the tablet-only layout is hidden after refreshView runs, whatever refreshView
        // set it to.
        if(!AppUtils.isTablet()) {
            binding.tabletLayout.visibility = View.GONE
        }
    }

    private fun loadAllergies(showHistoricData: Boolean)
    {
        this.allergies = CareRecordCache.getAllergies(this.patientId, showHistoricData, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, and any other context makes this cast throw.
        this.activity = context as CareRecordActivity
    }

    private fun refreshView()
    {
        // Null and empty lists get the same empty state: the header stays shown, while the tablet
        // layout, content and recycler are hidden.
        if (allergies == null || allergies!!.isEmpty()) {
            binding.contentLayout.visibility = View.GONE
            binding.headerText.visibility = View.VISIBLE
            binding.tabletLayout.visibility = View.GONE
            binding.emptyText.visibility = View.VISIBLE
            binding.allergiesRecycler.visibility = View.GONE
        } else {
            binding.headerText.visibility = View.VISIBLE
            val sb = StringBuilder()
            // Example: three allergies give the header string followed by "(3)", with no space
            // between them.
            sb.append(getString(CareRecordResources.Strings.allergiesHeader))
            sb.append('(')
            sb.append(allergies!!.size)
            sb.append(')')
            TextViewCompat.setTextAppearance(binding.headerText, CareRecordResources.Styles.headerTextAppearance)
            binding.headerText.text = sb.toString()

            // Reuse the existing adapter on reload, otherwise create it on first display
            if (adapter != null) {
                binding.contentLayout.visibility = View.VISIBLE
                binding.allergiesRecycler.setAdapter(adapter)
                adapter!!.updateAllergies(allergies!!)
            } else {
                binding.contentLayout.visibility = View.VISIBLE
                adapter = AllergyListAdapter(allergies!!, activity, true)
                binding.allergiesRecycler.setAdapter(adapter)
            }
            binding.emptyText.visibility = View.GONE
            binding.allergiesRecycler.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // Collapses the activity's header each time this screen comes to the front.
        activity?.let { it.setHeaderExpanded(false) }
    }

    fun reload() {
        if (activity != null) {
            // Without an activity the load is skipped, and the refresh redraws the previously
            // loaded list.
            this.loadAllergies(!activity!!.showSharedData)
        }
        this.refreshView()
    }
}
