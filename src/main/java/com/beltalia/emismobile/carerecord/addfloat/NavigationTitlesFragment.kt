/*
 * Shows a list of navigation titles from its arguments and scrolls it to the entry after the care
 * record pager's current page. onCreate reads the serialized titles and onCreateView binds the
 * views. onViewCreated then attaches a MoreTabAdapter and scrolls, and both steps need the titles
 * and the host activity stored in onAttach. The activity shows its floating button while this
 * fragment exists. Tapping the sections button hands control to the activity's back handling.
 */
package com.beltalia.emismobile.carerecord.addfloat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.binding.RecordListViews
import com.beltalia.emismobile.carerecord.morenavigation.MoreTabAdapter
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

class NavigationTitlesFragment : Fragment(), View.OnClickListener {

	private lateinit var binding: RecordListViews
	private var navigationTitles: ArrayList<String>? = null
	private var activity: CareRecordActivity? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			// Without arguments the titles stay null, so onViewCreated sets no adapter and does no
			// scrolling.
			navigationTitles = it.getSerializable(PARAM_NAVIGATION_TITLES) as ArrayList<String>
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val view = layoutInflater.inflate(CareRecordResources.LayoutIds.fragmentNavigationTitles, container, false)
		// bind the views, failing with the id of the first one that is missing
		var viewId = CareRecordResources.ViewIds.navigation_titles_list
		val recyclerView = view.findViewById<EmisRecyclerView>(viewId)
		if (recyclerView != null) {
			viewId = CareRecordResources.ViewIds.navigation_sections_button
			val title = view.findViewById<EmisTextView>(viewId)
			if (title != null) {
				// The inflated root must be a LinearLayout for this cast to succeed.
				binding = RecordListViews(view as LinearLayout, recyclerView, title)
				return binding.container
			}
		}
		val resourceName = view.resources.getResourceName(viewId)
		throw NullPointerException("Missing required view with ID: $resourceName")
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Paired with setFabHidden(true) in onDestroy, so the button shows only while this
		// fragment exists.
		activity?.setFabHidden(false)
		binding.title.setOnClickListener(this)

		navigationTitles?.let { t ->
			activity?.let {
				binding.recycler.adapter = MoreTabAdapter(t, it)
			}

			// The pager is looked up by tag; if it is absent or of another type, the scroll starts
			// from page 0.
			val fragment = activity?.supportFragmentManager?.findFragmentByTag("care_record_pager")
			val pager = fragment as? CareRecordPagerFragment

			var currentPage = pager?.currentPage ?: 0
			// go to next page
			if (currentPage < t.size) currentPage += 1
			binding.recycler.smoothScrollToPosition(currentPage)
		}

	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The cast throws if the host is not a CareRecordActivity, so this fragment can only be
		// attached to that activity.
		activity = context as CareRecordActivity
	}

	companion object {
		private const val PARAM_NAVIGATION_TITLES = "navigation_titles"
	}

	override fun onDestroy() {
		super.onDestroy()
		activity?.setFabHidden(true)
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			CareRecordResources.ViewIds.navigation_sections_button -> activity?.onBackPressed()
		}
	}
}
