/*
 * Shows two sections for one patient: diary entries read through CareRecordCache and future
 * appointments read from the GsonProvider cache. onCreate takes the patient id from the arguments,
 * and onAttach stores the host activity. onViewCreated fetches the entries, finds the views, lets
 * refreshViews choose between the list and the empty view, then builds the appointments list once.
 * reload fetches the entries again and reuses the existing adapter. Each section shows a count in
 * its header, or an empty view when it has nothing.
 */
package com.beltalia.emismobile.carerecord.diary.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.diary.adapter.DiaryEntryAdapter
import com.beltalia.emismobile.carerecord.diary.adapter.TimelineAdapter
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.resources.DividerItemDecoration

class DiaryEntryListFragment : Fragment() {
	private var adapter: DiaryEntryAdapter? = null
	private var recyclerView: androidx.recyclerview.widget.RecyclerView? = null
	private var entries: ArrayList<DiaryEntry>? = null
	private var patientId = 0
	private var activity: CareRecordActivity? = null

	private var emptyView: TextView? = null
	private var futureEmptyView: TextView? = null

	private var entriesHeader: TextView? = null
	private var futureHeader: TextView? = null

	private var futureRecyclerView: androidx.recyclerview.widget.RecyclerView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val activity = getActivity()
		if (activity != null) {
			AnalyticsHelper.trackScreen(activity, "DiaryEntry Screen")
		}
		// requireArguments throws if the fragment has no arguments; a missing key yields 0.
		patientId = requireArguments().getInt("patientId")
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(CareRecordResources.LayoutIds.fragmentDiaryEntryList, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Passes true only when the activity is attached and showSharedData is false; with no
		// activity it passes false. The entries are fetched before the views are found, and
		// refreshViews below reads them.
		fetchEntries(activity?.showSharedData == false)

		recyclerView = view.findViewById(CareRecordResources.ViewIds.diary_entries_recycler)
		emptyView = view.findViewById(CareRecordResources.ViewIds.diary_entries_empty)
		futureEmptyView = view.findViewById(CareRecordResources.ViewIds.future_appointments_empty)
		futureRecyclerView = view.findViewById(CareRecordResources.ViewIds.future_appointments_recycler)
		entriesHeader = view.findViewById(CareRecordResources.ViewIds.diary_entries_header)
		futureHeader = view.findViewById(CareRecordResources.ViewIds.future_appointments_header)

		refreshViews()

		// Future appointments are read only here, so reload does not refresh them; a null result
		// is treated as an empty list.
		val careRecordCache = GsonProvider.create()
		val futureAppointments = careRecordCache.getAppointments(patientId,
			AppointmentCategory.FUTURE) ?: ArrayList()

		if ((futureAppointments.size <= 0)) {
			futureEmptyView?.visibility = View.VISIBLE
		} else {
			futureHeader?.visibility = View.VISIBLE

			// Example: three appointments give the future appointments string followed by "(3)".
			val title = getString(CareRecordResources.Strings.future_appointments) + "(" + futureAppointments.size + ")"
			futureHeader?.let { TextViewCompat.setTextAppearance(it, CareRecordResources.ColorIds.diary_header_text_appearance)}
			futureHeader?.text = title
			futureRecyclerView?.isNestedScrollingEnabled = false
			futureRecyclerView?.addItemDecoration(DividerItemDecoration(getActivity(),
				null))
			futureRecyclerView?.adapter = TimelineAdapter(futureAppointments, activity)
		}
	}


	private fun fetchEntries(retrySharedDatabase: Boolean) {
		entries = CareRecordCache.getDiaryEntries(patientId, retrySharedDatabase)
	}

	private fun refreshViews() {
		// True only for a non-null, non-empty list; null and empty both fall to the empty state.
		if (entries?.isEmpty() == false) {
			entriesHeader?.visibility = View.VISIBLE
			val title = getString(CareRecordResources.Strings.diary_entries) + '(' + entries?.size + ')'
			entriesHeader?.let { TextViewCompat.setTextAppearance(it, CareRecordResources.ColorIds.diary_header_text_appearance)}
			entriesHeader?.text = title
			// An existing adapter means this is a reload. A divider is added only if none exists,
			// so repeated reloads do not stack dividers.
			if (adapter != null) {
				if (recyclerView?.itemDecorationCount == 0) {
					recyclerView?.addItemDecoration(DividerItemDecoration(getActivity(),
						null))
				}
				recyclerView?.adapter = adapter
				// Copied to a local so the mutable property can be smart-cast to non-null.
				val diaryEntries = entries
				if (diaryEntries != null) {
					adapter?.updateEntries(diaryEntries)
				}
			} else {
				recyclerView?.isNestedScrollingEnabled = false
				recyclerView?.addItemDecoration(DividerItemDecoration(getActivity(),
					null))
				// On first display the adapter is created with the fetched list itself.
				adapter = DiaryEntryAdapter(entries, activity)
				recyclerView?.adapter = adapter
			}
			emptyView?.visibility = View.GONE
			recyclerView?.visibility = View.VISIBLE
		} else {
			entriesHeader?.visibility = View.GONE
			emptyView?.visibility = View.VISIBLE
			recyclerView?.visibility = View.GONE
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		activity = context as CareRecordActivity
	}

	override fun onResume() {
		super.onResume()
		// Collapses the activity's header each time this fragment resumes.
		activity?.setHeaderExpanded(false)
	}

	fun reload() {
		// With no activity the fetch is skipped, and the views are refreshed from the entries
		// already held.
		activity?.let { fetchEntries(!it.showSharedData) }
		refreshViews()
	}

}
