/*
 * Shows a patient's allergy list, or an empty message when there are none. onCreateView inflates
 * the layout, looks up each required view and wraps them in a binding. onViewCreated then reads
 * the patient id and the appointments-warning flag from the arguments, copies the bound views into
 * fields and calls loadAllergies. loadAllergies turns the stored consent into a denial flag,
 * fetches the allergies from CareRecordCache and passes them to updateView. updateView toggles
 * visibility and either creates one AllergyAdapter or refreshes the existing one.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AllergiesBinding
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.adapter.AllergyAdapter
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.CustomLinearLayoutManager

class AllergiesFragment : Fragment() {

    /**
     * Set in onAttach. updateView creates the adapter only while this is non-null.
     */
    private var baseActivity: BaseDrawerActivity? = null
    private var allergies: List<Allergy>? = null
    private var recyclerView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var countText: TextView? = null
    private var allergiesLayout: LinearLayout? = null
    private var scrollView: NestedScrollView? = null
    private var patientConsent: PatientConsent? = null
    private var consentRepository: CareRecordStore? = null
    /**
     * Nullable, but loadAllergies compares it with == true, so null behaves like false.
     */
    private var isFromAppointmentsWarning: Boolean? = null
    /**
     * Stays 0 until onViewCreated reads the argument. getInt also returns 0 when the key is
     * absent.
     */
    private var patientId: Int = 0
    /**
     * Created once by updateView and reused afterwards, so later loads pass new data through
     * setAllergies instead of building a new adapter.
     */
    private var adapter: AllergyAdapter? = null
    /**
     * Assigned in onCreateView. Reading it earlier throws because it is lateinit.
     */
    private lateinit var patientAllergiesFragmentBinding: AllergiesBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            CareRecordResources.LayoutIds.patientAllergiesFragment,
            container, false
        )
        // Each lookup fails at once with a NullPointerException naming the absent resource. A
        // layout lacking any of these ids therefore crashes here rather than later in
        // onViewCreated.
        val recycler = view.findViewById<EmisRecyclerView>(CareRecordResources.ViewIds.allergiesRecyclerView)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesRecyclerView)
        val layout = view.findViewById<LinearLayout>(CareRecordResources.ViewIds.allergiesLayout)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesLayout)
        val emptyView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.allergiesEmptyText)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesEmptyText)
        val titleView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.allergiesTitleText)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesTitleText)
        val scroll = view.findViewById<NestedScrollView>(CareRecordResources.ViewIds.allergiesScrollView)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesScrollView)
        val countView = view.findViewById<EmisTextView>(CareRecordResources.ViewIds.allergiesCountText)
            ?: throw missingViewException(view, CareRecordResources.ViewIds.allergiesCountText)
        // The cast requires the inflated root to be a LinearLayout. Any other root type throws
        // ClassCastException.
        patientAllergiesFragmentBinding = AllergiesBinding(
            view as LinearLayout,
            recycler,
            layout,
            emptyView,
            titleView,
            scroll,
            countView
        )
        return patientAllergiesFragmentBinding.root
    }

    /**
     * Resolves the id to its resource name so the message says which view could not be found.
     */
    private fun missingViewException(view: View, id: Int): NullPointerException {
        return NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both keys match the bundle built by PatientPagerAdapter. requireArguments throws if the
        // fragment was created with no arguments.
        patientId = requireArguments().getInt("patientId")
        isFromAppointmentsWarning = requireArguments().getBoolean("isFromAppointmentsWarning")
        // The store must exist before loadAllergies runs. If it were null, the safe call would
        // skip the lookup and consent would read as null.
        consentRepository = GsonProvider.create()
        recyclerView = patientAllergiesFragmentBinding.recyclerView
        emptyText = patientAllergiesFragmentBinding.emptyText
        countText = patientAllergiesFragmentBinding.countText
        allergiesLayout = patientAllergiesFragmentBinding.allergiesLayout
        scrollView = patientAllergiesFragmentBinding.scrollView
        loadAllergies()
    }

    /**
     * Each call re-reads consent and the cache and then redraws, so calling it again acts as a
     * refresh.
     */
    fun loadAllergies() {
        patientConsent = consentRepository?.getPatientConsent(patientId)
        // Denial is assumed unless consent exists and isRecorded is exactly true. A null consent,
        // or an isRecorded of false or null, all give true.
        val isRecordOfDenial =
            if (patientConsent == null) true else patientConsent?.isRecorded != true
        allergies = CareRecordCache.getAllergies(
            patientId, isRecordOfDenial,
            isFromAppointmentsWarning == true
        )
        updateView()
    }

    private fun updateView() {
        // A non-empty list shows the count, list and scroll area and hides the empty text. A null
        // or empty list does the reverse. For three allergies the count string is filled with "3".
        if (allergies != null && allergies?.isNotEmpty() == true) {
            countText?.text = getString(
                CareRecordResources.Strings.allergiesCount,
                allergies?.size?.toString()
            )
            emptyText?.visibility = View.GONE
            countText?.visibility = View.VISIBLE
            allergiesLayout?.visibility = View.VISIBLE
            scrollView?.visibility = View.VISIBLE
            if (adapter == null) {
                // On the first non-empty load, the adapter is built only if the activity is
                // attached. If baseActivity is null, nothing is bound and the next call tries
                // again.
                baseActivity?.let {
                    // toMutableList gives the adapter its own new list rather than the list
                    // returned by the cache.
                    adapter = AllergyAdapter(allergies!!.toMutableList(), it)
                    recyclerView?.adapter = adapter
                }
            } else {
                recyclerView?.adapter = adapter
                adapter?.setAllergies(allergies!!.toMutableList())
            }
        } else {
            emptyText?.visibility = View.VISIBLE
            countText?.visibility = View.GONE
            allergiesLayout?.visibility = View.GONE
            scrollView?.visibility = View.GONE
        }
        // A fresh layout manager is set on every call, including the empty case.
        val layoutManager = CustomLinearLayoutManager(requireActivity())
        recyclerView?.layoutManager = layoutManager
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the hosting activity is not a BaseDrawerActivity.
        baseActivity = context as BaseDrawerActivity
    }

    companion object {
    }
}
