/*
 * Shows a patient's problems in four sections (active, significant past, minor past and health
 * admin), each with its own heading, RecyclerView and empty-state text. onCreateView builds a
 * binding from required views. onViewCreated copies those views into fields and gives each
 * recycler a layout manager. It then loads entries from CareRecordCache and sorts them into
 * per-category lists, which the four show methods render. Adapters live in fields and are reused,
 * so refresh or a rebuilt view updates an existing adapter instead of creating one. Whether shared
 * data is loaded comes from the hosting CareRecordActivity, captured in onAttach before any view
 * work runs.
 */
package com.beltalia.emismobile.carerecord.problems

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

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.ProblemFragmentBinding
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.problems.list.ProblemListAdapter
import com.beltalia.emismobile.entities.ProblemType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration

class ProblemFragment : Fragment() {
    /**
     * An empty companion object, with nothing declared inside it.
     */
    companion object

    /**
     * One adapter per section, created on the first non-empty show of that section. They are
     * fields of the fragment rather than of the view, so they outlive a destroyed view and are
     * reattached to the new recycler when the view is rebuilt.
     */
    private var activeAdapter: ProblemListAdapter? = null
    private var significantPastAdapter: ProblemListAdapter? = null
    private var minorPastAdapter: ProblemListAdapter? = null
    private var healthAdminAdapter: ProblemListAdapter? = null

    private lateinit var fragmentProblemBinding: ProblemFragmentBinding

    private var activeRecycler: RecyclerView? = null
    private var significantPastRecycler: RecyclerView? = null
    private var minorPastRecycler: RecyclerView? = null
    private var healthAdminRecycler: RecyclerView? = null
    private var careRecordActivity: CareRecordActivity? = null

    /**
     * The partitioned entries. Each loadEntries call with a non-null list replaces all four with
     * fresh lists, so adapters must be handed the new list through updateProblems to see it.
     */
    private var activeEntries: ArrayList<ProblemsEntry>? = null
    private var significantPastEntries: ArrayList<ProblemsEntry>? = null
    private var minorPastEntries: ArrayList<ProblemsEntry>? = null
    private var healthAdminEntries: ArrayList<ProblemsEntry>? = null

    private var activeEmptyText: TextView? = null
    private var minorPastEmptyText: TextView? = null
    private var healthAdminEmptyText: TextView? = null
    private var significantPastEmptyText: TextView? = null

    private var activeContainer: LinearLayout? = null
    private var significantPastContainer: LinearLayout? = null
    private var minorPastContainer: LinearLayout? = null
    private var healthAdminContainer: LinearLayout? = null

    private var activeHeading: TextView? = null
    private var minorPastHeading: TextView? = null
    private var healthAdminHeading: TextView? = null
    private var significantPastHeading: TextView? = null

    private var healthAdminTitleLayout: LinearLayout? = null
    private var healthAdminListLayout: LinearLayout? = null


    /**
     * Read from the "patientId" argument in onViewCreated; it stays 0 until then, and
     * Bundle.getInt also yields 0 if the key is absent.
     */
    private var patientId = 0
    /**
     * The unpartitioned result of the last cache read, kept alongside the split lists.
     */
    private var allEntries: List<ProblemsEntry>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            AnalyticsHelper.trackScreen(it, "Problem Screen")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val parsedView = inflater.inflate(CareRecordResources.LayoutIds.fragmentProblem, container, false)

        // Fails with the resource name of the first view missing from the layout
        fun <T : View> findRequiredView(id: Int): T =
            parsedView.findViewById<T>(id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + parsedView.resources.getResourceName(id)
                )

        // The cast requires the layout's root to be a CoordinatorLayout, or a ClassCastException
        // is thrown. Each findRequiredView call infers its view type from the binding's
        // constructor parameter, so any id that is present but has the wrong view class also fails
        // here with a ClassCastException.
        fragmentProblemBinding = ProblemFragmentBinding(
            parsedView as CoordinatorLayout,
            findRequiredView(CareRecordResources.ViewIds.mainLayout),
            findRequiredView(CareRecordResources.ViewIds.healthAdminTitleLayout),
            findRequiredView(CareRecordResources.ViewIds.headerLayout),
            findRequiredView(CareRecordResources.ViewIds.activeRecycler),
            findRequiredView(CareRecordResources.ViewIds.minorPastRecycler),
            findRequiredView(CareRecordResources.ViewIds.significantPastRecycler),
            findRequiredView(CareRecordResources.ViewIds.healthAdminRecycler),
            findRequiredView(CareRecordResources.ViewIds.bodyLayout),
            findRequiredView(CareRecordResources.ViewIds.titleText),
            findRequiredView(CareRecordResources.ViewIds.labelText),
            findRequiredView(CareRecordResources.ViewIds.subtitleText),
            findRequiredView(CareRecordResources.ViewIds.captionText),
            findRequiredView(CareRecordResources.ViewIds.activeContainer),
            findRequiredView(CareRecordResources.ViewIds.activeHeading),
            findRequiredView(CareRecordResources.ViewIds.healthAdminContainer),
            findRequiredView(CareRecordResources.ViewIds.healthAdminListLayout),
            findRequiredView(CareRecordResources.ViewIds.healthAdminHeading),
            findRequiredView(CareRecordResources.ViewIds.minorPastContainer),
            findRequiredView(CareRecordResources.ViewIds.minorPastHeading),
            findRequiredView(CareRecordResources.ViewIds.activeEmptyText),
            findRequiredView(CareRecordResources.ViewIds.healthAdminEmptyText),
            findRequiredView(CareRecordResources.ViewIds.minorPastEmptyText),
            findRequiredView(CareRecordResources.ViewIds.significantPastEmptyText),
            findRequiredView(CareRecordResources.ViewIds.significantPastContainer),
            findRequiredView(CareRecordResources.ViewIds.significantPastHeading)
        )
        // Stored in the lateinit field so onViewCreated, which always runs after this, can read
        // the views without a null check.
        return fragmentProblemBinding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // True only when the activity is attached and showSharedData is false. With no activity
        // the comparison with false fails, so shared data is requested by default.
        val isNotShared = careRecordActivity?.showSharedData == false

        // requireArguments throws IllegalStateException if the fragment was created without an
        // arguments bundle.
        patientId = requireArguments().getInt("patientId")


        activeRecycler = fragmentProblemBinding.activeRecycler
        significantPastRecycler = fragmentProblemBinding.significantPastRecycler
        minorPastRecycler = fragmentProblemBinding.minorPastRecycler
        healthAdminRecycler = fragmentProblemBinding.healthAdminRecycler

        activeEmptyText = fragmentProblemBinding.activeEmptyText
        minorPastEmptyText = fragmentProblemBinding.minorPastEmptyText
        significantPastEmptyText = fragmentProblemBinding.significantPastEmptyText
        healthAdminEmptyText = fragmentProblemBinding.healthAdminEmptyText

        activeContainer = fragmentProblemBinding.activeContainer
        significantPastContainer = fragmentProblemBinding.significantPastContainer
        minorPastContainer = fragmentProblemBinding.minorPastContainer
        healthAdminContainer = fragmentProblemBinding.healthAdminContainer

        activeHeading = fragmentProblemBinding.activeHeading
        minorPastHeading = fragmentProblemBinding.minorPastHeading
        significantPastHeading = fragmentProblemBinding.significantPastHeading
        healthAdminHeading = fragmentProblemBinding.healthAdminHeading

        healthAdminTitleLayout = fragmentProblemBinding.healthAdminTitleLayout
        healthAdminListLayout = fragmentProblemBinding.healthAdminListLayout

        // Each recycler needs its own layout manager, because a RecyclerView throws if given a
        // layout manager already attached to another one.
        val activeProblemsLayoutManager = CustomLinearLayoutManager(requireActivity())
        val minorPastProblemLayoutManager =
            CustomLinearLayoutManager(requireActivity())
        val significantPastLayoutManager = CustomLinearLayoutManager(requireActivity())

        activeRecycler?.layoutManager = activeProblemsLayoutManager
        minorPastRecycler?.layoutManager = minorPastProblemLayoutManager
        significantPastRecycler?.layoutManager = significantPastLayoutManager
        healthAdminRecycler?.layoutManager = CustomLinearLayoutManager(requireActivity())

        // The entries must be partitioned before the show methods run. Otherwise they see null
        // lists and every section takes its empty branch.
        loadEntries(isNotShared)
        showActiveProblems()
        showSignificantPastProblems()
        showMinorPastProblems()
        showHealthAdminProblems()


        // On phones all four section containers are hidden after being filled. They stay hidden
        // through refresh, whose non-empty branches never set container visibility back.
        if(!AppUtils.isTablet()){
            fragmentProblemBinding.activeContainer.visibility = View.GONE
            fragmentProblemBinding.significantPastContainer.visibility = View.GONE
            fragmentProblemBinding.minorPastContainer.visibility = View.GONE
            fragmentProblemBinding.healthAdminContainer.visibility = View.GONE
        }

    }


    /**
     * Reads the cached problems for the current patient and splits them. isNotShared is forwarded
     * unchanged, so the cache decides what excluding shared data means.
     */
    private fun loadEntries(isNotShared: Boolean) {
        allEntries = CareRecordCache.getProblems(patientId, isNotShared)
        partitionEntries(allEntries)
    }


    /**
     * A null list leaves the four lists untouched, so the sections keep showing whatever the
     * previous load produced. Null entries are skipped, and entries whose category matches none of
     * the four ProblemType values are dropped. Input order is kept within each section. Example:
     * categories ACTIVE, MINORPAST, an unmatched value, ACTIVE give active 2, minor past 1, the
     * others 0.
     */
    private fun partitionEntries(list: List<ProblemsEntry?>?) {
        if (list != null) {
            activeEntries = ArrayList()
            minorPastEntries = ArrayList()
            significantPastEntries = ArrayList()
            healthAdminEntries = ArrayList()
            for (problemsEntry in list) {
                if (problemsEntry != null) {
                    val problemType = problemsEntry.category
                    if (problemType == ProblemType.ACTIVE.value) {
                        activeEntries?.add(problemsEntry)
                    } else if (problemType == ProblemType.MINORPAST.value) {
                        minorPastEntries?.add(problemsEntry)
                    } else if (problemType == ProblemType.SIGNIFICANTPAST.value) {
                        significantPastEntries?.add(problemsEntry)
                    } else if (problemType == ProblemType.HEALTH_ADMIN.value) {
                        healthAdminEntries?.add(problemsEntry)
                    }
                }
            }
        }
    }

    /**
     * The cast makes this fragment usable only inside a CareRecordActivity; any other host throws
     * a ClassCastException here. onAttach runs before onViewCreated, so careRecordActivity is set
     * by the time the view is populated.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    private fun showActiveProblems() {
        // A null or empty list both count as empty and take the else branch.
        if (activeEntries != null && activeEntries!!.isNotEmpty()) {
            activeHeading?.let {
                setSectionHeading(
                    it,
                    CareRecordResources.Strings.activeProblems, activeEntries
                )
            }
            if (activeAdapter != null) {
                // When an existing adapter is reattached to a newly created recycler, the divider
                // is added once. When the same recycler is shown again on refresh, its count is
                // already 1, so no second divider stacks up.
                if (activeRecycler?.itemDecorationCount == 0) {
                    activeRecycler?.addItemDecoration(DividerItemDecoration(activity, null))
                }
                activeRecycler?.adapter = activeAdapter
                // Passes the newly partitioned list, since the adapter still holds the list it was
                // created with.
                activeEntries?.let { activeAdapter?.updateProblems(it) }
            } else {
                activeRecycler?.addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        null
                    )
                )
                // The first adapter creation adds its divider unconditionally, because a fresh
                // adapter implies this recycler has not been set up yet.
                activeAdapter = ProblemListAdapter(activeEntries!!, careRecordActivity, true)
                activeRecycler?.adapter = activeAdapter
            }
            activeEmptyText?.visibility = View.GONE
            activeRecycler?.visibility = View.VISIBLE
        } else {
            // The empty branch hides the whole section container, yet still switches the heading
            // and empty text to visible. The heading's text is not set here, so it keeps whatever
            // text it held before.
            activeContainer?.visibility = View.GONE
            activeHeading?.visibility = View.VISIBLE
            activeEmptyText?.visibility = View.VISIBLE
            activeRecycler?.visibility = View.GONE
        }
    }

    /**
     * Follows the same reuse, divider and empty-state rules as showActiveProblems for the
     * significant past section.
     */
    private fun showSignificantPastProblems() {
        if (significantPastEntries != null && significantPastEntries!!.isNotEmpty()) {
            significantPastHeading?.let {
                setSectionHeading(
                    it, CareRecordResources.Strings.significantPastProblems, significantPastEntries
                )
            }
            if (significantPastAdapter != null) {
                if (significantPastRecycler?.itemDecorationCount == 0) {
                    significantPastRecycler?.addItemDecoration(
                        DividerItemDecoration(
                            activity,
                            null
                        )
                    )
                }
                significantPastRecycler?.adapter = significantPastAdapter
                significantPastEntries?.let {
                    significantPastAdapter?.updateProblems(
                        it
                    )
                }
            } else {
                significantPastRecycler?.addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        null
                    )
                )
                significantPastEntries?.let {
                    significantPastAdapter = ProblemListAdapter(
                        it, careRecordActivity, true
                    )
                }
                significantPastRecycler?.adapter = significantPastAdapter
            }
            significantPastEmptyText?.visibility = View.GONE
            significantPastRecycler?.visibility = View.VISIBLE
        } else {
            significantPastContainer?.visibility = View.GONE
            significantPastHeading?.visibility = View.VISIBLE
            significantPastEmptyText?.visibility = View.VISIBLE
            significantPastRecycler?.visibility = View.GONE
        }
    }

    /**
     * Follows the same reuse, divider and empty-state rules as showActiveProblems for the minor
     * past section.
     */
    private fun showMinorPastProblems() {
        if (minorPastEntries != null && minorPastEntries!!.isNotEmpty()) {
            minorPastHeading?.let {
                setSectionHeading(
                    it, CareRecordResources.Strings.minorPastProblems, minorPastEntries
                )
            }
            if (minorPastAdapter != null) {
                if (minorPastRecycler?.itemDecorationCount == 0) {
                    minorPastRecycler?.addItemDecoration(
                        DividerItemDecoration(
                            activity,
                            null
                        )
                    )
                }
                minorPastRecycler?.adapter = minorPastAdapter
                minorPastEntries?.let { minorPastAdapter?.updateProblems(it) }
            } else {
                minorPastRecycler?.addItemDecoration(
                    DividerItemDecoration(
                        activity,
                        null
                    )
                )
                minorPastEntries?.let {
                    minorPastAdapter =
                        ProblemListAdapter(it, careRecordActivity, true)
                }
                minorPastRecycler?.adapter = minorPastAdapter
            }
            minorPastEmptyText?.visibility = View.GONE
            minorPastRecycler?.visibility = View.VISIBLE
        } else {
            minorPastContainer?.visibility = View.GONE
            minorPastHeading?.visibility = View.VISIBLE
            minorPastEmptyText?.visibility = View.VISIBLE
            minorPastRecycler?.visibility = View.GONE
        }
    }

    /**
     * The whole health admin section, title and list, is shown only when
     * AppUtils.isSessionIdAtLeast(2) returns true. Otherwise both layouts are hidden and the
     * entries are not rendered at all.
     */
    private fun showHealthAdminProblems() {
        if (AppUtils.isSessionIdAtLeast(2)) {
            healthAdminTitleLayout?.visibility = View.VISIBLE
            healthAdminListLayout?.visibility = View.VISIBLE
            // Inside the gate, this follows the same reuse, divider and empty-state rules as the
            // other three sections.
            if (healthAdminEntries != null && healthAdminEntries!!.isNotEmpty()) {
                healthAdminHeading?.let {
                    setSectionHeading(
                        it, CareRecordResources.Strings.healthAdminProblems, healthAdminEntries
                    )
                }
                if (healthAdminAdapter != null) {
                    if (healthAdminRecycler?.itemDecorationCount == 0) {
                        healthAdminRecycler?.addItemDecoration(
                            DividerItemDecoration(
                                activity,
                                null
                            )
                        )
                    }
                    healthAdminRecycler?.adapter = healthAdminAdapter
                    healthAdminEntries?.let {
                        healthAdminAdapter?.updateProblems(
                            it
                        )
                    }
                } else {
                    healthAdminRecycler?.addItemDecoration(
                        DividerItemDecoration(
                            activity,
                            null
                        )
                    )
                    healthAdminEntries?.let {
                        healthAdminAdapter = ProblemListAdapter(
                            it, careRecordActivity, true
                        )
                    }
                    healthAdminRecycler?.adapter = healthAdminAdapter
                }
                healthAdminEmptyText?.visibility = View.GONE
                healthAdminRecycler?.visibility = View.VISIBLE
            } else {
                healthAdminContainer?.visibility = View.GONE
                healthAdminHeading?.visibility = View.VISIBLE
                healthAdminEmptyText?.visibility = View.VISIBLE
                healthAdminRecycler?.visibility = View.GONE
            }
        } else {
            healthAdminTitleLayout?.visibility = View.GONE
            healthAdminListLayout?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // The activity header is collapsed every time this fragment comes back to the foreground,
        // not only on first display.
        careRecordActivity?.setHeaderExpanded(false)
    }

    /**
     * Re-reads the cache using the activity's current showSharedData, then re-renders every
     * section. Without an attached activity nothing is reloaded, and the last partition is shown
     * again. The view fields must already be set; before onViewCreated the safe calls skip all
     * view updates.
     */
    fun refresh() {
        val currentActivity = careRecordActivity
        if (currentActivity != null) {
            loadEntries(!currentActivity.showSharedData)
        }
        showActiveProblems()
        showSignificantPastProblems()
        showMinorPastProblems()
        showHealthAdminProblems()
    }

    private fun setSectionHeading(
        textView: TextView,
        resId: Int,
        problems: ArrayList<ProblemsEntry>?
    ) {
        textView.visibility = View.VISIBLE
        // Appends the count in parentheses with no space. For example, a heading string of "Active
        // Problems" with 3 entries gives "Active Problems(3)". getString needs the fragment to be
        // attached to a context. Callers pass only non-empty lists, so the size is never null
        // here.
        val problemTitle = getString(resId) + "(" + problems?.size + ")"
        // The section-heading style is reapplied on every call, so the heading looks the same
        // after a refresh.
        TextViewCompat.setTextAppearance(textView, CareRecordResources.StyleIds.sectionHeading)
        textView.text = problemTitle
    }
}
