/*
 * Creates the fragment for each edit care plan tab from the tab index and looks up live pages by
 * position. The lookup reads, by reflection, the private fragment cache that FragmentStateAdapter
 * keeps under item ids, which by default equal positions. currentFragment returns the page on
 * screen when it is an EditCarePlanPage, and otherwise the details page found through
 * getDetailFragment.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanDetailFragment
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanGoalsFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPage
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalsFragment
import com.beltalia.emismobile.resources.ResourceConstants

class EditCarePlanPagerAdapter(
    private val fragment: EditCarePlanPagerFragment,
    private val tabCount: Int
) : FragmentStateAdapter(fragment) {

    /**
     * Reassigned each time the pager creates the goals-tab page.
     */
    private lateinit var editCarePlanDetailFragmentReference: EditCarePlanFragment

    override fun getItemCount(): Int = tabCount

    override fun createFragment(position: Int): Fragment {
        // Any position that matches none of the three tab indexes gets a CarePlanDetailFragment.
        return when(position) {
            ResourceConstants.goalsTabIndex() -> {
                editCarePlanDetailFragmentReference = EditCarePlanFragment()
                editCarePlanDetailFragmentReference
            }

            ResourceConstants.statusTabIndex() -> {
                EditCarePlanGoalsFragment()
            }

            ResourceConstants.selectedGoalsTabIndex() ->{
                CarePlanGoalsFragment.newInstance(true)
            }

            else -> {
                CarePlanDetailFragment()
            }
        }
    }

    fun getDetailFragment(): EditCarePlanFragment? {
        val activeFragments = getFragments()
        // The goals tab index serves as the key because the default item id of a page equals its
        // position.
        val key = ResourceConstants.goalsTabIndex().toLong()

        // Gives null when that page was never created or has been removed, and also when another
        // type sits at that key.
        if (activeFragments?.get(key, null) is EditCarePlanFragment?)
            return activeFragments?.get(key, null) as EditCarePlanFragment?

        return null
    }

    /**
     * The page on screen when it can take plan actions, otherwise the details page, which holds
     * the plan and submits it.
     */
    fun currentFragment(): EditCarePlanPage? {
        // The pager is null while the host fragment has no view, so the lookup falls back to the
        // details page.
        val pager = fragment.view?.findViewById<ViewPager2>(CareRecordResources.ViewIds.editCarePlanViewPager)
        val shown = pager?.let { getFragments()?.get(it.currentItem.toLong(), null) }
        return shown as? EditCarePlanPage ?: getDetailFragment()
    }

    // Reads the fragment cache that FragmentStateAdapter keeps private
    fun getFragments(): LongSparseArray<Fragment>? {
        // The superclass is FragmentStateAdapter, which declares the cache. getDeclaredField and
        // setting it accessible are needed because the field is private there.
        val mFragments = javaClass.superclass?.getDeclaredField("mFragments")

        mFragments?.isAccessible = true
        return mFragments?.get(this) as LongSparseArray<Fragment>?
    }
}
