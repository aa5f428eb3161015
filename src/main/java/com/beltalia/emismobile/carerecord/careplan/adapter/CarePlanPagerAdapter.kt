/*
 * Supplies a view pager with fragments that were already built, one per CarePlanPageItem, in list
 * order. The page count is the list size, and a page's fragment is looked up by position.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity

/**
 * Fragment pager adapter that you just pass a list of fragment instances containing the fragments you wish to display / present to the viewpager
 */
class CarePlanPagerAdapter(fragmentManager: FragmentManager, private val navItems: List<CarePlanPageItem>, private var careRecordActivity: CareRecordActivity):
	FragmentPagerAdapter(fragmentManager)
{


	/**
	 * Hands back the same stored instance every time; FragmentPagerAdapter only asks for it when
	 * the fragment manager holds no fragment for that position.
	 */
	override fun getItem(position: Int): Fragment
	{
		return navItems[position].fragmentInstance
	}


	override fun getCount(): Int
	{
		return navItems.size
	}


	/**
	 * Two items are equal when both the title and the fragment match, and Fragment equality is by
	 * identity; the hash mixes the two field hashes with the factor 31.
	 */
	class CarePlanPageItem(val navTitle: String,  val fragmentInstance: Fragment)
	{

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is CarePlanPageItem) return false

			if (navTitle != other.navTitle) return false
			if (fragmentInstance != other.fragmentInstance) return false

			return true
		}

		override fun hashCode(): Int {
			var result = navTitle.hashCode()
			result = 31 * result + fragmentInstance.hashCode()
			return result
		}

		override fun toString(): String {
			return "CarePlanPagerBundle(navTitle=$navTitle, fragmentInstance=$fragmentInstance)"
		}
	}
}
