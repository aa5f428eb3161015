/*
 * Feeds a ViewPager2 with one AppointmentFragment page per appointment session, in list order.
 * Each page gets its session and the current search term as arguments, and the search filter
 * listener is set directly on the fragment.
 */
package com.beltalia.emismobile.appointments.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.beltalia.emismobile.appointments.fragments.AppointmentFragment
import com.beltalia.emismobile.appointments.fragments.AppointmentListFragment
import com.beltalia.emismobile.appointments.listeners.AppointmentCallbackRegistrar
import com.beltalia.emismobile.entities.AppointmentJoinModel

class AppointmentPagerAdapter(
    fragment: AppointmentListFragment,
    appointmentSessions: List<AppointmentJoinModel>,
    searchFilterListener: AppointmentCallbackRegistrar
) : FragmentStateAdapter(fragment) {

    private val sessionList: List<AppointmentJoinModel> = appointmentSessions
    /**
     * Read only when a page is created, so a new value reaches only pages created after it is set.
     */
    var searchTerm: String? = null
    private val searchFilterListener: AppointmentCallbackRegistrar = searchFilterListener

    override fun createFragment(position: Int): Fragment {
        val fragment = AppointmentFragment()
        val bundle = Bundle()
        bundle.putParcelable("appointmentSession", sessionList[position])
        bundle.putString("mSearchTerm", searchTerm)
        fragment.arguments = bundle
        fragment.searchFilterListener = searchFilterListener
        return fragment
    }

    /**
     * One page per session, so an empty list gives no pages.
     */
    override fun getItemCount(): Int {
        return sessionList.size
    }
}
