/*
 * Shows the tab titles as a list of rows and moves the care record pager to the row that is
 * tapped. The pager fragment is found once, when the adapter is built, and both binding and clicks
 * read it. Binding shows the divider under the row for the pager's current page. A click sets that
 * page, presses back, then scrolls the pager to that tab.
 */
package com.beltalia.emismobile.carerecord.morenavigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity

class MoreTabAdapter(
    private val values: ArrayList<String>,
    val careRecordActivity: CareRecordActivity
) : RecyclerView.Adapter<MoreTabAdapter.MoreTabViewHolder>() {

    /**
     * This is null if no fragment has this tag or it is another type. Then no divider shows, and a
     * tap only presses back.
     */
    var pagerFragment: CareRecordPagerFragment? = careRecordActivity.supportFragmentManager
        .findFragmentByTag("care_record_pager") as? CareRecordPagerFragment


    override fun onBindViewHolder(holderMoreTab: MoreTabViewHolder, position: Int) {
        val tabTitle: String = values[position]

        holderMoreTab.title = tabTitle
        holderMoreTab.itemPosition = position
        holderMoreTab.titleView.text = tabTitle

        // With currentPage 2, only the third row shows its divider, and the others keep their
        // space.
        holderMoreTab.divider.visibility = if(position == pagerFragment?.currentPage) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MoreTabViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.fragment_more_navigation_list_item, parent, false)
    )

    override fun getItemCount() = values.size

    inner class MoreTabViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
        val titleView: TextView = view.findViewById(R.id.tv_more_tab_title)
        val divider: View = view.findViewById(R.id.view_more_tab_title_divider)

        private val container: View = view.findViewById(R.id.rv_more_list_container)

        var title: String = ""
        /**
         * The position is set again on each bind, and a click uses this value.
         */
        var itemPosition: Int = 0

        init {
            container.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when(v?.id) {
                R.id.rv_more_list_container -> {
                    pagerFragment?.currentPage = itemPosition
                    careRecordActivity.onBackPressed()
                    pagerFragment?.scrollToTab(itemPosition)
                }
            }
        }
    }
}
