/*
 * Shows a settings screen where the user picks a location from a spinner and a consultation type
 * from a dialog, and writes each choice to SessionStore. On first creation both lists are built
 * from SessionStore, with a placeholder location inserted at index 0. After recreation both lists
 * come back from the saved-instance bundle under the keys written in onSaveInstanceState. The
 * stored location external id and the value from getStoredTimestamp are matched against these
 * lists to restore the spinner selection and the consultation text. While started, the host drawer
 * activity shows a back icon and a locked drawer; onStop and onDestroy restore the hamburger icon
 * and unlock it.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.framework.ResourceIds.ColorIds
import com.beltalia.emismobile.framework.ResourceIds.CommonStrings
import com.beltalia.emismobile.framework.ResourceIds.LayoutIds
import com.beltalia.emismobile.framework.ResourceIds.ViewIds
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.adapter.SettingsFragmentAdapter
import com.beltalia.emismobile.framework.binding.SettingsBinding
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Implements Callback so that ConsultationTypeDialogFragment can report the picked type through
 * onResult.
 */
class SettingsFragment : Fragment(), View.OnClickListener, AdapterView.OnItemSelectedListener, Callback {
    private var host: BaseDrawerActivity? = null
    private var actionBar: ActionBar? = null
    private var locations: MutableList<Location>? = null
    private var consultationTypes: MutableList<ConsultationType>? = null

    private lateinit var settingsFragmentBinding: SettingsBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the hosting activity is a BaseDrawerActivity;
        // host is used for the action bar, the drawer, navigation and colors.
        host = context as BaseDrawerActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let { AnalyticsHelper.trackScreen(it, "Settings Screen") }

        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected would not be called
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.SettingsFragment, container, false)

        // Looks up a view of the layout and fails with its resource name when it is missing.
        fun <T : View> requireView(id: Int): T = view.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val mainLayout: LinearLayout = requireView(ViewIds.SettingsMainLayout)
        val consultationTypeLabel: EmisTextView = requireView(ViewIds.SettingsConsultationTypeLabel)
        val consultationTypeText: EmisTextView = requireView(ViewIds.ConsultationTypeText)
        val locationLabel: EmisTextView = requireView(ViewIds.SettingsLocationLabel)
        val applicationInformationText: EmisTextView = requireView(ViewIds.ApplicationInformation)
        val locationLayout: LinearLayout = requireView(ViewIds.SettingsLocationLayout)
        val bottomDivider: View = requireView(ViewIds.SettingsBottomDivider)
        val locationSpinner: AppCompatSpinner = requireView(ViewIds.SettingsLocationSpinner)
        val locationText: EmisTextView = requireView(ViewIds.SettingsLocationText)
        // The layout root must be a LinearLayout, or this cast throws.
        settingsFragmentBinding = SettingsBinding(view as LinearLayout, mainLayout, consultationTypeLabel,
                consultationTypeText, locationLabel, applicationInformationText, locationLayout,
                bottomDivider, locationSpinner, locationText)
        return settingsFragmentBinding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        actionBar = host?.supportActionBar
        if (actionBar != null) {
            // The title is set only when the host has a support action bar.
            AppUtils.setActionBarTitle(host?.supportActionBar, getString(CommonStrings.Settings))
        }

        settingsFragmentBinding.settingsApplicationInformationText?.setOnClickListener(this)
        settingsFragmentBinding.settingsLocationSpinner?.onItemSelectedListener = this
        settingsFragmentBinding.settingsMainLayout.setOnClickListener(this)

        if (savedInstanceState == null) {
            // When SessionStore has no locations, the list ends up holding only the placeholder.
            locations = SessionStore.locations ?: ArrayList()

            // Add the select option on the top of spinner.
            val selectText = resources.getString(CommonStrings.SelectLocationText)
            val location = Location()
            location.displayName = selectText

            // The placeholder sits at index 0, so spinner position n maps to locations[n];
            // onItemSelected relies on this when it indexes the list by the selected position.
            locations?.add(0, location)
        } else {
            // The saved list already contains the placeholder, so it is not inserted again; it is
            // null if the bundle lacks the key.
            locations = savedInstanceState.getParcelableArrayList("locationList")
        }

        if (host?.applicationContext != null && locations != null) {
            val adapter = SettingsFragmentAdapter(host?.applicationContext!!, locations as MutableList<IDisplayText>)
            settingsFragmentBinding.settingsLocationSpinner?.adapter = adapter

            // The stored value is compared with each location's externalId. When it matches, the
            // spinner is moved to that location's adapter position; otherwise the spinner stays at
            // position 0, the placeholder.
            val storedLocation = SessionStore.getStoredUserValue()
            if (storedLocation != null) {
                val location = findLocationByName(storedLocation)
                if (location != null) {
                    settingsFragmentBinding.settingsLocationSpinner?.setSelection(adapter.getPosition(location))
                }
            }
        }

        if (savedInstanceState == null) {
            // A fresh ArrayList with the items added means later changes to this list do not touch
            // SessionStore's list.
            consultationTypes = ArrayList()
            val retrievedConsultationTypes = SessionStore.consultationTypes
            if (retrievedConsultationTypes != null) {
                consultationTypes!!.addAll(retrievedConsultationTypes)
            }
        } else {
            consultationTypes = savedInstanceState.getParcelableArrayList("consultationTypeList")
        }

        val storedTimestamp = SessionStore.getStoredTimestamp()
        // Zero means nothing is stored, so a consultation type whose codeId is 0 is never restored
        // here.
        if (storedTimestamp != 0L) {
            val consultationType = findConsultationTypeById(storedTimestamp)
            if (consultationType != null) {
                settingsFragmentBinding.settingsConsultationTypeText?.text = consultationType.displayText
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val fragment = childFragmentManager.findFragmentByTag("Consultation_Type")
        // After recreation the child fragment manager restores the dialog, but its
        // itemSelectionListener field is not restored, so it is set again. The tag must match the
        // one used in onClick.
        if (fragment != null) {
            (fragment as ConsultationTypeDialogFragment).itemSelectionListener = this
        }
    }

    /**
     * Linear search that returns the first location whose externalId equals name; it returns null
     * for a null name, a null list or no match.
     */
    private fun findLocationByName(name: String?): Location? {
        if (locations != null) {
            for (item in locations!!) {
                if (name != null && item.externalId == name) {
                    return item
                }
            }
        }

        return null
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hide the ActionBar item
        menu.findItem(ViewIds.Settings).isVisible = false
    }

    /**
     * Returns the first consultation type whose codeId equals id, or null when the list is null or
     * there is no match.
     */
    private fun findConsultationTypeById(id: Long) : ConsultationType? {
        if (consultationTypes != null) {
            for (item in consultationTypes!!) {
                if (item != null && item.codeId == id) {
                    return item
                }
            }
        }

        return null
    }

    /**
     * Paired with onStop: while visible, the host shows a back arrow and its drawer cannot be
     * opened.
     */
    override fun onStart() {
        super.onStart()
        host?.setNavIcon(ActionBarIconType.Back)
        host?.setDrawerLocked(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys must match the ones read back in onViewCreated.
        outState.putParcelableArrayList("locationList", locations as ArrayList<Location>?)
        outState.putParcelableArrayList("consultationTypeList", consultationTypes as ArrayList<ConsultationType>?)
    }

    override fun onClick(view: View) {
        val id = view.id

        if (id == ViewIds.ApplicationInformation) {
            val fragment = ApplicationInformationFragment()
            if (host != null) {
                val containerId = host?.containerId
                // Replaces what is shown in the host's container with the application information
                // screen, under the tag "Application_Information".
                host?.showFragment(containerId!!, fragment, "Application_Information", true)
            }
        } else if (id == ViewIds.SettingsMainLayout) {
            // Tapping the main layout opens the consultation type picker, which reports back
            // through onResult.
            val dialog = ConsultationTypeDialogFragment()
            dialog.itemSelectionListener = this
            dialog.show(childFragmentManager, "Consultation_Type")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home (up) button pops the host's back stack, returning to the previous screen.
        if (item.itemId == android.R.id.home) {
            host?.supportFragmentManager?.popBackStack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        host?.setNavIcon(ActionBarIconType.Hamburger)
        host?.setDrawerLocked(false)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The item is read at the spinner's selectedItemPosition rather than at position. This
        // matches because the adapter was built from this same list. If locations is null, null is
        // stored.
        if (parent?.getItemAtPosition(position) is Location) {
            var location: String? = null
            if (locations != null) {
                val item = locations!![settingsFragmentBinding.settingsLocationSpinner!!.selectedItemPosition]
                if (item != null) {
                    location = item.externalId
                }
            }
            SessionStore.setStoredUserValue(location)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onResult(result: Any?) {
        // A null result clears the text and leaves the stored value unchanged; the divider color
        // changes after any result.
        val consultationType = result as ConsultationType?
        settingsFragmentBinding.settingsConsultationTypeText?.text = consultationType?.description
        if (consultationType != null) {
            SessionStore.setStoredTimestamp(consultationType.codeId)
        }
        if (host != null) {
            val color = ContextCompat.getColor(host!!, ColorIds.WebColorStandard)
            settingsFragmentBinding.settingsBottomDivider?.setBackgroundColor(color)
        }
    }

    /**
     * Repeats the onStop restoration, so the host gets its hamburger icon and an unlocked drawer
     * back even if onStop's effect was later overridden.
     */
    override fun onDestroy() {
        super.onDestroy()
        host?.setNavIcon(ActionBarIconType.Hamburger)
        host?.setDrawerLocked(false)
    }

    companion object {

    }
}
