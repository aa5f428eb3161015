package com.beltalia.emismobile.carerecord.careplan.adapter

import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanDetailFragment
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanGoalsFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanFragment2
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalsFragment
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * One fragment per tab; the tab count is fixed at construction.
 */
class CarePlanPagerAdapter2(
    private val fragment: EditCarePlanFragment2,
    private val tabCount: Int
) : FragmentStateAdapter(fragment) {

    private lateinit var editCarePlanDetailFragmentReference: EditCarePlanFragment

    override fun getItemCount(): Int = tabCount

    override fun createFragment(position: Int): Fragment {
        // Positions are matched against ResourceConstants values; any other position gets a
        // CarePlanDetailFragment.
        return when(position) {
            ResourceConstants.getMinRows() -> {
                editCarePlanDetailFragmentReference = EditCarePlanFragment()
                editCarePlanDetailFragmentReference
            }

            ResourceConstants.getStartIndex() -> {
                EditCarePlanGoalsFragment()
            }

            ResourceConstants.getStepSize() ->{
                CarePlanGoalsFragment.newInstance(true)
            }

            else -> {
                CarePlanDetailFragment()
            }
        }
    }

    fun getDetailFragment(): EditCarePlanFragment? {
        val activeFragments = getActiveFragments()

        // Returns null when no fragment is active under that key or it is of another type.
        if (activeFragments?.get(ResourceConstants.pageSize, null) is EditCarePlanFragment?)
            return activeFragments?.get(ResourceConstants.pageSize, null) as EditCarePlanFragment?

        return null
    }

    // Reads the fragment cache that FragmentStateAdapter keeps private
    fun getActiveFragments(): LongSparseArray<Fragment>? {
        // Needs FragmentStateAdapter as the direct superclass; a renamed field throws
        // NoSuchFieldException.
        val mFragments = javaClass.superclass?.getDeclaredField("mFragments")

        mFragments?.isAccessible = true
        return mFragments?.get(this) as LongSparseArray<Fragment>?
    }
}
