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
     * Builds the page from the fragment held at that position (its class and arguments), so list
     * order decides which tab shows which fragment. A fresh instance each time: the pager drops far
     * pages and builds them again, and a fragment once removed can't be added again.
     */
    override fun createFragment(position: Int): Fragment = navItems[position].fragmentInstance.let { held ->
        held.javaClass.getDeclaredConstructor().newInstance().also { it.arguments = held.arguments }
    }

    override fun getItemCount() = navItems.size

    data class NavItem(var title: String, var fragmentInstance: Fragment)
}
