/*
 * Shows a patient's medications in three sections: acute, repeat and repeat dispensing. Each
 * section has its own list, layout, header and empty-state text. onCreateView inflates the layout
 * and builds the binding. onViewCreated reads the patient id, loads entries from CareRecordCache,
 * splits them by medicationId and fills each section, and refresh repeats the load and fill later.
 * Each section keeps its adapter in a field, so the first fill creates it and later fills hand the
 * new list to the same adapter. When AppUtils does not report a tablet, the three section layouts
 * end hidden after every fill.
 */
package com.beltalia.emismobile.carerecord.medication

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.MedicationBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.adapters.MedicationsAdapter
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationType
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration

/**
 * Must be hosted by a CareRecordActivity, since onAttach casts its context to that type.
 */
class MedicationFragment : Fragment() {

    /**
     * View references copied from the binding in onViewCreated. They stay null until then, so the
     * update methods' safe calls do nothing to views if run earlier.
     */
    private var acuteRecyclerView: RecyclerView? = null
    private var repeatRecyclerView: RecyclerView? = null
    private var repeatDispensingRecyclerView: RecyclerView? = null
    /**
     * Full list for the patient as last returned by CareRecordCache, replaced on each fetch.
     */
    private var medications: List<MedicationEntry>? = null
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * Per-type lists, replaced with new ArrayLists by groupMedicationsByType on each fetch. The
     * update methods pass the current one to the section's adapter.
     */
    private var repeatMedications: ArrayList<MedicationEntry>? = null
    private var acuteMedications: ArrayList<MedicationEntry>? = null
    private var repeatDispensingMedications: ArrayList<MedicationEntry>? = null
    private var acuteLayout: LinearLayout? = null
    private var repeatLayout: LinearLayout? = null
    private var repeatDispensingLayout: LinearLayout? = null
    private var acuteEmptyText: TextView? = null
    private var repeatEmptyText: TextView? = null
    private var repeatDispensingEmptyText: TextView? = null
    private var acuteHeader: TextView? = null
    private var repeatHeader: TextView? = null
    private var repeatDispensingHeader: TextView? = null
    /**
     * Read from the "patientId" argument in onViewCreated and kept, so refresh reloads the same
     * patient; 0 until then.
     */
    private var patientId: Int = 0
    /**
     * Created on a section's first non-empty fill and reused by later fills.
     */
    private var acuteAdapter: MedicationsAdapter? = null
    private var repeatAdapter: MedicationsAdapter? = null
    private var repeatDispensingAdapter: MedicationsAdapter? = null
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentMedicationBinding: MedicationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen is tracked once per fragment creation, and skipped if no activity is
        // attached.
        activity?.let {
            AnalyticsHelper.trackScreen(it, "Medication Screen")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_medication, container, false)

        // Every view of the layout is required; the first missing one fails with its resource name
        fun <T : View> requireChild(id: Int): T =
            root.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val acuteLabel = requireChild<EmisTextView>(R.id.acute_label)
        val acuteLayoutView = requireChild<LinearLayout>(R.id.acute_layout)
        val acuteTitle = requireChild<EmisTextView>(R.id.acute_title)
        val acuteList = requireChild<EmisRecyclerView>(R.id.acute_recycler_view)
        val repeatDispensingList = requireChild<EmisRecyclerView>(R.id.repeat_dispensing_recycler_view)
        val repeatList = requireChild<EmisRecyclerView>(R.id.repeat_recycler_view)
        val repeatDispensingLabel = requireChild<EmisTextView>(R.id.repeat_dispensing_label)
        val repeatDispensingTitle = requireChild<EmisTextView>(R.id.repeat_dispensing_title)
        val repeatDispensingLayoutView = requireChild<LinearLayout>(R.id.repeat_dispensing_layout)
        val repeatLabel = requireChild<EmisTextView>(R.id.repeat_label)
        val repeatTitle = requireChild<EmisTextView>(R.id.repeat_title)
        val repeatLayoutView = requireChild<LinearLayout>(R.id.repeat_layout)
        val acuteEmpty = requireChild<EmisTextView>(R.id.acute_empty_text)
        val repeatDispensingEmpty = requireChild<EmisTextView>(R.id.repeat_dispensing_empty_text)
        val repeatEmpty = requireChild<EmisTextView>(R.id.repeat_empty_text)

        // The cast needs the layout's root to be a CoordinatorLayout. The positional arguments
        // must follow MedicationBinding's constructor order.
        fragmentMedicationBinding = MedicationBinding(
            root as CoordinatorLayout,
            acuteLabel,
            acuteLayoutView,
            acuteTitle,
            acuteList,
            repeatDispensingList,
            repeatList,
            repeatDispensingLabel,
            repeatDispensingTitle,
            repeatDispensingLayoutView,
            repeatLabel,
            repeatTitle,
            repeatLayoutView,
            acuteEmpty,
            repeatDispensingEmpty,
            repeatEmpty
        )
        return fragmentMedicationBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // True only when an activity is attached and its showSharedData is false. With no
        // activity, null == false is false, so caching is false.
        val caching = careRecordActivity?.showSharedData == false
        // requireArguments throws IllegalStateException when no arguments were set, and a missing
        // key reads as 0.
        patientId = requireArguments().getInt("patientId")

        // The cache is loaded and grouped before the views are read. The sections are filled only
        // after each list has its layout manager below.
        fetchMedications(caching)

        acuteRecyclerView = fragmentMedicationBinding.acuteRecyclerView
        repeatRecyclerView = fragmentMedicationBinding.repeatRecyclerView
        repeatDispensingRecyclerView = fragmentMedicationBinding.repeatDispensingRecyclerView
        acuteLayout = fragmentMedicationBinding.acuteLayout
        repeatLayout = fragmentMedicationBinding.repeatLayout
        repeatDispensingLayout = fragmentMedicationBinding.repeatDispensingLayout
        acuteEmptyText = fragmentMedicationBinding.acuteEmptyText
        repeatEmptyText = fragmentMedicationBinding.repeatEmptyText
        repeatDispensingEmptyText = fragmentMedicationBinding.repeatDispensingEmptyText
        acuteHeader = fragmentMedicationBinding.acuteTitle
        repeatHeader = fragmentMedicationBinding.repeatTitle
        repeatDispensingHeader = fragmentMedicationBinding.repeatDispensingTitle

        // Each RecyclerView gets its own layout manager instance, because one manager can serve
        // only one RecyclerView.
        val acuteLayoutManager = CustomLinearLayoutManager(requireActivity())
        val repeatLayoutManager = CustomLinearLayoutManager(requireActivity())
        val repeatDispensingLayoutManager = CustomLinearLayoutManager(requireActivity())

        acuteRecyclerView?.layoutManager = acuteLayoutManager
        repeatRecyclerView?.layoutManager = repeatLayoutManager
        repeatDispensingRecyclerView?.layoutManager = repeatDispensingLayoutManager

        updateAcuteSection()
        updateRepeatSection()
        updateRepeatDispensingSection()

        // On a phone the section layouts are hidden after the fills, overriding the VISIBLE set
        // for non-empty sections. Headers, lists and empty texts keep what the fills set.
        if (!AppUtils.isTablet()) {
            fragmentMedicationBinding.acuteLayout.visibility = LinearLayout.GONE
            fragmentMedicationBinding.repeatLayout.visibility = LinearLayout.GONE
            fragmentMedicationBinding.repeatDispensingLayout.visibility = LinearLayout.GONE
        }
    }

    /**
     * Takes the cache's result directly and regroups it, replacing all three per-type lists before
     * any section is redrawn.
     */
    private fun fetchMedications(caching: Boolean) {
        medications = CareRecordCache.getMedications(patientId, caching)
        groupMedicationsByType()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException for any other host. Set before onCreate, so onViewCreated and
        // refresh can read showSharedData.
        careRecordActivity = context as CareRecordActivity
    }

    /**
     * With a non-empty list it titles the header with the count, shows layout and list, hides the
     * empty text, then reuses or creates the adapter. With a null or empty list it shows the
     * header and empty text and hides the layout and list.
     */
    private fun updateAcuteSection() {

        acuteMedications?.takeIf { it.isNotEmpty() }?.let {

            acuteHeader?.let { header ->
                setSectionTitle(header, R.string.acute_medication, acuteMedications)
            }

            acuteLayout?.visibility = LinearLayout.VISIBLE
            acuteEmptyText?.visibility = View.GONE
            acuteRecyclerView?.visibility = View.VISIBLE

            // When an earlier fill made the adapter, the divider is added only if the list has no
            // decoration yet, so repeated refreshes don't stack dividers. The new list then goes
            // to the same adapter through setMedications.
            acuteAdapter?.let { adapter ->
                acuteRecyclerView?.itemDecorationCount?.let { decorationCount ->
                    if (decorationCount == 0) acuteRecyclerView?.addItemDecoration(
                        DividerItemDecoration(
                            careRecordActivity,
                            null
                        )
                    )
                }

                acuteRecyclerView?.adapter = adapter
                acuteMedications?.let { acuteAdapter?.setMedications(it) }
            } ?: run {
                // No adapter exists, create new one
                acuteRecyclerView?.addItemDecoration(
                    DividerItemDecoration(
                        careRecordActivity,
                        null
                    )
                )
                // First fill: the divider is added without the count check, then the adapter is
                // built from the current list with careRecordActivity and true.
                acuteAdapter = acuteMedications?.let {
                    MedicationsAdapter(
                        it,
                        careRecordActivity,
                        true
                    )
                }
                acuteRecyclerView?.adapter = acuteAdapter
            }

        } ?: run {
            acuteHeader?.visibility = View.VISIBLE
            acuteLayout?.visibility = LinearLayout.GONE
            acuteEmptyText?.visibility = View.VISIBLE
            acuteRecyclerView?.visibility = View.GONE
        }
    }
    /**
     * Same steps as updateAcuteSection, applied to the repeat entries and views.
     */
    private fun updateRepeatSection() {
        repeatMedications?.takeIf { it.isNotEmpty() }?.let {
            repeatHeader?.let { header ->
                setSectionTitle(header, R.string.repeat_medication, repeatMedications)
            }

            repeatRecyclerView?.visibility = View.VISIBLE
            repeatEmptyText?.visibility = View.GONE
            repeatLayout?.visibility = LinearLayout.VISIBLE

            repeatAdapter?.let { adapter ->
                repeatRecyclerView?.itemDecorationCount?.let { decorationCount ->
                    if (decorationCount == 0) repeatRecyclerView?.addItemDecoration(
                        DividerItemDecoration(
                            careRecordActivity,
                            null
                        )
                    )
                }

                repeatRecyclerView?.adapter = adapter
                repeatMedications?.let { repeatAdapter?.setMedications(it) }
            } ?: run {
                // No adapter exists, create new one
                repeatRecyclerView?.addItemDecoration(
                    DividerItemDecoration(
                        careRecordActivity,
                        null
                    )
                )

                repeatAdapter = repeatMedications?.let {
                    MedicationsAdapter(
                        it,
                        careRecordActivity,
                        true
                    )
                }
                repeatRecyclerView?.adapter = repeatAdapter
            }

            repeatEmptyText?.visibility = View.GONE
            repeatRecyclerView?.visibility = View.VISIBLE
        } ?: run {
            repeatHeader?.visibility = View.VISIBLE
            repeatLayout?.visibility = LinearLayout.GONE

            repeatRecyclerView?.visibility = View.GONE
            repeatEmptyText?.visibility = View.VISIBLE
            repeatRecyclerView?.visibility = View.GONE
        }
    }

    /**
     * Same steps as updateAcuteSection, applied to the repeat-dispensing entries and views.
     */
    private fun updateRepeatDispensingSection() {
        repeatDispensingMedications?.takeIf { it.isNotEmpty() }?.let {
            repeatDispensingHeader?.let { header ->
                setSectionTitle(header, R.string.repeat_dispensing_medication, repeatDispensingMedications)
            }

            repeatDispensingLayout?.visibility = LinearLayout.VISIBLE
            repeatDispensingEmptyText?.visibility = View.GONE
            repeatDispensingRecyclerView?.visibility = View.VISIBLE

            repeatDispensingAdapter?.let { adapter ->
                repeatDispensingRecyclerView?.itemDecorationCount?.let { decorationCount ->
                    if ( decorationCount == 0 ) repeatDispensingRecyclerView?.addItemDecoration(
                        DividerItemDecoration(
                            careRecordActivity,
                            null
                        )
                    )
                }

                repeatDispensingRecyclerView?.adapter = adapter
                // This branch runs only when repeatDispensingMedications is non-null and
                // non-empty, so the !! finds a value.
                repeatDispensingAdapter?.setMedications(repeatDispensingMedications!!)
            } ?: run {
                // No adapter exists, create new one
                repeatDispensingRecyclerView?.addItemDecoration(
                    DividerItemDecoration(
                        careRecordActivity,
                        null
                    )
                )
                repeatDispensingAdapter = repeatDispensingMedications?.let {
                    MedicationsAdapter(
                        it,
                        careRecordActivity,
                        true
                    )
                }
                repeatDispensingRecyclerView?.adapter = repeatDispensingAdapter
            }

            repeatDispensingRecyclerView?.visibility = View.VISIBLE
        } ?: run {
            repeatDispensingHeader?.visibility = View.VISIBLE
            repeatDispensingLayout?.visibility = LinearLayout.GONE

            repeatDispensingEmptyText?.visibility = View.VISIBLE
            repeatDispensingRecyclerView?.visibility = View.GONE
        }
    }

    /**
     * Entries keep their order within each list. Any entry whose medicationId matches none of the
     * three MedicationType values is left out. A null medications list leaves three empty lists,
     * so every section shows its empty text. Example: ids ACUTE, REPEAT, ACUTE give two acute
     * entries and one repeat entry.
     */
    private fun groupMedicationsByType() {
        acuteMedications = ArrayList()
        repeatMedications = ArrayList()
        repeatDispensingMedications = ArrayList()

        medications?.forEach {
            when {
                // when stops at the first matching branch, so each entry lands in at most one
                // list.
                it?.medicationId == MedicationType.ACUTE.value -> acuteMedications?.add(it)
                it?.medicationId == MedicationType.REPEAT.value -> repeatMedications?.add(it)
                it?.medicationId == MedicationType.REPEATDISPENSING.value -> repeatDispensingMedications?.add(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Collapses the activity's header each time this screen resumes.
        careRecordActivity?.setHeaderExpanded(false)
    }

    /**
     * Public reload entry point. With no attached activity the fetch is skipped, and the sections
     * are redrawn from the lists already held.
     */
    fun refresh() {
        careRecordActivity?.let { fetchMedications(!it.showSharedData) }
        updateAcuteSection()
        updateRepeatSection()
        updateRepeatDispensingSection()

        // On a phone the layouts are hidden whatever the data, as in onViewCreated.
        if (!AppUtils.isTablet()) {
            acuteLayout?.visibility = LinearLayout.GONE
            repeatLayout?.visibility = LinearLayout.GONE
            repeatDispensingLayout?.visibility = LinearLayout.GONE
        }
    }

    /**
     * Title text is the string resource followed directly by the count in parentheses. For
     * example, a list of 3 gives the resource text then "(3)" with no space between. A null list
     * puts "(null)" there.
     */
    private fun setSectionTitle(title: TextView, titleId: Int, list: ArrayList<MedicationEntry>?) {
        title.visibility = View.VISIBLE

        val headerTitle = "${getString(titleId)}(${list?.size})"

        // The text appearance is applied on every call, so the header always ends in the
        // medication_section_title style before its text is set.
        TextViewCompat.setTextAppearance(title, R.style.medication_section_title)
        title.text = headerTitle
    }

    companion object

}
