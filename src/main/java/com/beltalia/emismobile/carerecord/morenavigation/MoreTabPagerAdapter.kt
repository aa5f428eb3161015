package com.beltalia.emismobile.carerecord.morenavigation

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity

class MoreTabPagerAdapter(
    careRecordPagerFragment: CareRecordPagerFragment,
    private val navItems: List<NavItem>,
    private var careRecordActivity: CareRecordActivity
) : FragmentStateAdapter(careRecordPagerFragment) {

    /**
     * Returns the fragment held in the bundle at that position rather than building one, so list
     * order decides which tab shows which fragment.
     */
    override fun createFragment(position: Int) = navItems[position].fragmentInstance

    override fun getItemCount() = navItems.size

    data class NavItem(var title: String, var fragmentInstance: Fragment)
}
