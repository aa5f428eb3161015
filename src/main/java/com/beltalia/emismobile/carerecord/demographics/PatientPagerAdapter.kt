/*
 * Supplies pager pages as fragments: demographics at position 0, warnings at 1 and allergies at 2.
 * Any other position below count gets demographics again. instantiateItem and destroyItem queue
 * add and remove operations on one shared transaction, which finishUpdate commits in a single
 * step. Destroyed pages keep their saved instance state, so a recreated page starts from it.
 * fragments and savedStates are indexed by position and padded with nulls. saveState and
 * restoreState carry both lists across recreation, and setPrimaryItem gives menu and user
 * visibility to the current page only.
 */
package com.beltalia.emismobile.carerecord.demographics

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.PatientDetails

class PatientPagerAdapter(
    private val fragmentManager: FragmentManager,
    private val count: Int,
    private val patientDetails: PatientDetails,
    private val fromAppointmentsWarning: Boolean
) : PagerAdapter() {

    /**
     * Opened lazily by instantiateItem or destroyItem, then committed and cleared in finishUpdate,
     * so one update pass makes one commit.
     */
    private var currentTransaction: FragmentTransaction? = null
    private var currentPrimaryItem: Fragment? = null
    /**
     * Per position, holds the state saved when that page was destroyed, or null.
     */
    private val savedStates = ArrayList<Fragment.SavedState?>()
    /**
     * Per position, holds the live fragment, or null where the page is not instantiated. It is
     * public, so callers can read current pages.
     */
    val fragments = ArrayList<Fragment?>()

    override fun startUpdate(container: ViewGroup) {
        // Fragments are added into the container by its id, so a container without an id cannot
        // host them.
        if (container.id == View.NO_ID) {
            throw IllegalStateException("ViewPager with adapter $this requires a view id")
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // If we already have this item instantiated, there is nothing
        // to do.
        if (fragments.size > position) {
            val f = fragments[position]
            if (f != null) {
                return f
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction()
        }

        // The position picks the page type. Any position outside 0 to 2 falls back to the
        // demographics page.
        val fragment = when (position) {
            0 -> {
                PatientDemographicsFragment.newInstance(patientDetails)
            }
            1 -> {
                WarningsDialogFragment.newInstance(patientDetails, true, fromAppointmentsWarning)
            }
            2 -> {
                // These keys must match what AllergiesFragment reads in onViewCreated.
                val bundle = Bundle().apply {
                    putInt("patientId", patientDetails.internalId)
                    putBoolean("isFromAppointmentsWarning", fromAppointmentsWarning)
                }
                val fragment = AllergiesFragment()
                fragment.arguments = bundle
                fragment
            }
            else -> {
                PatientDemographicsFragment.newInstance(patientDetails)
            }
        }
        // A page destroyed earlier is recreated from the state saved in destroyItem.
        if (savedStates.size > position) {
            val fss = savedStates[position]
            if (fss != null) {
                fragment.setInitialSavedState(fss)
            }
        }
        // Pads with nulls so fragments[position] is a valid index. For example, size 1 and
        // position 2 adds two nulls.
        while (fragments.size <= position) {
            fragments.add(null)
        }
        // New pages start hidden from menu and user. setPrimaryItem turns both on for the current
        // page.
        fragment.setMenuVisibility(false)
        fragment.userVisibleHint = false
        fragments[position] = fragment
        currentTransaction?.add(container.id, fragment)

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction()
        }
        while (savedStates.size <= position) {
            savedStates.add(null)
        }
        // Only an added fragment has state to save. Otherwise the slot is reset to null.
        savedStates[position] = if (fragment.isAdded) fragmentManager.saveFragmentInstanceState(fragment) else null
        fragments[position] = null

        currentTransaction?.remove(fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment
        // An identity check, so repeated calls for the same page change nothing.
        if (fragment !== currentPrimaryItem) {
            currentPrimaryItem?.setMenuVisibility(false)
            currentPrimaryItem?.userVisibleHint = false
            fragment.setMenuVisibility(true)
            fragment.userVisibleHint = true
            currentPrimaryItem = fragment
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        if (currentTransaction != null) {
            // Commits synchronously and allows state loss, so it still runs after the host has
            // saved its state.
            currentTransaction?.commitNowAllowingStateLoss()
            currentTransaction = null
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as Fragment).view === view
    }

    override fun saveState(): Parcelable? {
        var state: Bundle? = null
        // A bundle is created only when there is something to store. With no saved states and no
        // added fragments, the result is null.
        if (savedStates.size > 0) {
            state = Bundle()
            val fss = arrayOfNulls<Fragment.SavedState>(savedStates.size)
            savedStates.toArray(fss)
            state.putParcelableArray("states", fss)
        }
        for (i in fragments.indices) {
            val f = fragments[i]
            if (f != null && f.isAdded) {
                if (state == null) {
                    state = Bundle()
                }
                // Each added fragment is stored under "f" plus its position, such as f2 for the
                // allergies page. restoreState parses this suffix back into an index.
                val key = "f" + i
                fragmentManager.putFragment(state, key, f)
            }
        }
        return state
    }

    override fun getCount(): Int {
        return count
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state != null) {
            val bundle: Bundle = state as Bundle
            bundle.classLoader = loader
            val states: Array<Parcelable>? = bundle.getParcelableArray("states")
            // Both lists are replaced entirely by the restored contents.
            savedStates.clear()
            fragments.clear()
            if (states != null) {
                for (parcelable in states) {
                    savedStates.add(parcelable as Fragment.SavedState?)
                }
            }
            val keys = bundle.keySet()
            for (key in keys) {
                // Only keys starting with f are treated as fragment entries. The "states" array is
                // handled above.
                if (key.startsWith("f")) {
                    val index = Integer.parseInt(key.substring(1))
                    val f = fragmentManager.getFragment(bundle, key)
                    if (f != null) {
                        while (fragments.size <= index) {
                            fragments.add(null)
                        }
                        f.setMenuVisibility(false)
                        fragments[index] = f
                    } else {
                        // A key whose fragment cannot be found is logged and skipped, leaving that
                        // slot null.
                        Log.w("FragmentStatePagerAdapt", "Bad fragment at key $key")
                    }
                }
            }
        }
    }

    companion object {

    }
}
