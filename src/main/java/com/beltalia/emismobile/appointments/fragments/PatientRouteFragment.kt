/*
 * Shows driving directions context for one patient: a PatientDetails read from the fragment
 * arguments fills the name, identifier, phone, address and slot-time text views, and is then
 * handed on to an AppointmentMapFragment shown in the route container. The lifecycle order
 * matters: onAttach stores the hosting AppointmentsActivity, and onCreate and onViewCreated later
 * use it for analytics, menu refresh, name colouring and fragment display. While this screen is
 * up, its menu hook hides three activity menu items. The home item pops the back stack and removes
 * the fragments tagged for the route map.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.directions.LocationHelper
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 *
 * Fragment for viewing patient directions
 *
 */
class PatientRouteFragment : Fragment() {

    /**
     * Set only in onCreate from the "patientDetails" argument; stays null when the argument is
     * absent, in which case no details are shown and no map fragment is built.
     */
    private var patientDetails: PatientDetails? = null

    private var nameView: EmisTextView? = null

    private var secondaryView: EmisTextView? = null

    private var tertiaryView: EmisTextView? = null

    private var quaternaryView: EmisTextView? = null

    private var slotTimeView: EmisTextView? = null

    private var hiddenView: EmisTextView? = null

    private var attachedContext: Context? = null

    /**
     * Assigned in onAttach, which Android calls before onCreate, so the later null checks guard
     * only against use after detachment.
     */
    private var appointmentsActivity: AppointmentsActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screen tracking is skipped rather than failing if no activity is attached.
        val nonNullActivity = this@PatientRouteFragment.appointmentsActivity

        if (nonNullActivity != null) {
            AnalyticsHelper.trackScreen(nonNullActivity, "Map Route Screen")
        }

        val nonNullArgs = arguments

        if (nonNullArgs != null) {
            this@PatientRouteFragment.patientDetails = nonNullArgs.getParcelable<PatientDetails>("patientDetails")
        }

        // Opting in makes onPrepareOptionsMenu and onOptionsItemSelected below receive calls for
        // the activity's menu.
        this@PatientRouteFragment.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(AppointmentsResources.LayoutIds.directionsForRoute, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Refresh the options menu
        val nonNullActivity = this@PatientRouteFragment.appointmentsActivity

        // Forces the menu to be prepared again so onPrepareOptionsMenu hides its items as soon as
        // this view exists.
        nonNullActivity?.invalidateOptionsMenu()

        // Bind views
        this@PatientRouteFragment.nameView = view.findViewById<View>(AppointmentsResources.ViewIds.patientSubTitleForRoute) as EmisTextView
        this@PatientRouteFragment.secondaryView = view.findViewById<EmisTextView>(AppointmentsResources.ViewIds.patientSecondaryForRoute)
        this@PatientRouteFragment.tertiaryView = view.findViewById<View>(AppointmentsResources.ViewIds.patientTertiaryForRoute) as EmisTextView
        this@PatientRouteFragment.quaternaryView = view.findViewById<View>(AppointmentsResources.ViewIds.patientQuaternaryForRoute) as EmisTextView
        this@PatientRouteFragment.slotTimeView = view.findViewById<View>(AppointmentsResources.ViewIds.patientTitleForRoute) as EmisTextView
        this@PatientRouteFragment.hiddenView = view.findViewById<View>(AppointmentsResources.ViewIds.patientHiddenForRoute) as EmisTextView

        // Receives the activity even when it is null; the view bindings above are already done by
        // this point.
        LocationHelper.showFragmentWithBack(nonNullActivity, this@PatientRouteFragment)

        // Display details
        val nonNullDetails = this@PatientRouteFragment.patientDetails

        if (nonNullDetails != null) {
            val nonNullNameView = this@PatientRouteFragment.nameView
            val nonNullSecondaryView = this@PatientRouteFragment.secondaryView
            val nonNullTeriaryView = this@PatientRouteFragment.tertiaryView
            val nonNullQuaternaryView = this@PatientRouteFragment.quaternaryView
            val nonNullSlotTimeView = this@PatientRouteFragment.slotTimeView
            val nonNullHiddenView = this@PatientRouteFragment.hiddenView

            nonNullNameView?.text = nonNullDetails.name
            nonNullSecondaryView?.text = nonNullDetails.primaryIdentifier
            nonNullTeriaryView?.text = nonNullDetails.homePhone
            nonNullQuaternaryView?.text = nonNullDetails.address

            // Display scheduled appointment times
            val appointmentStartTime = nonNullDetails.slot?.startDateTime
            // The slot start time may be null when the patient has no slot; whatever
            // AppUtils.getHostAndPort returns for it becomes the slot-time text.
            nonNullSlotTimeView?.text = AppUtils.getHostAndPort(appointmentStartTime)

            // The hidden-field view is always collapsed on this screen, taking no layout space.
            nonNullHiddenView?.visibility = View.GONE

            // Colour the name by patient status
            val slotTimeTextView: EmisTextView? = nonNullNameView

            val savedActivity: AppointmentsActivity? = this@PatientRouteFragment.appointmentsActivity

            // Status matching is exact and case-sensitive: "Deceased" turns the name red and
            // "Inactive" turns it grey, while any other value, such as "deceased", keeps the
            // layout's default colour. slotTimeTextView holds the name view, so both branches
            // colour the same view.
            if (nonNullDetails.patientStatus == "Deceased" && slotTimeTextView != null
                    && savedActivity != null)
            {
                slotTimeTextView.setTextColor(ContextCompat.getColor(savedActivity,
                        AppointmentsResources.ColorIds.deceasedRed))
            } else if (nonNullDetails.patientStatus == "Inactive" && nonNullNameView != null && savedActivity != null) {
                nonNullNameView.setTextColor(ContextCompat.getColor(savedActivity,
                        AppointmentsResources.ColorIds.greyColor))
            }
        }

        val nonNullPatient = this@PatientRouteFragment.patientDetails

        // Display map
        val mapFragment = if (nonNullPatient != null) {
            // The map gets its own copy of the arguments bundle under the same "patientDetails"
            // key rather than reading this fragment's arguments.
            val routeFragment = AppointmentMapFragment()
            val bundle = Bundle()
            bundle.putParcelable("patientDetails", nonNullPatient)
            routeFragment.arguments = bundle
            routeFragment
        } else null

        val savedActivity: AppointmentsActivity? = this@PatientRouteFragment.appointmentsActivity

        // The tag "Route_Map_Container" is the one onOptionsItemSelected looks up to remove this
        // map when going back; the final false is passed on to showFragment unchanged.
        savedActivity?.showFragment(AppointmentsResources.ViewIds.basePatientRouteContainer,
                mapFragment, "Route_Map_Container", false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws ClassCastException if the host is anything other than an
        // AppointmentsActivity, so this fragment can only live inside that activity.
        this@PatientRouteFragment.appointmentsActivity = context as AppointmentsActivity
        this@PatientRouteFragment.attachedContext = context
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // These three items belong to the activity's menu and are hidden only while this fragment
        // is showing.
        menu.findItem(AppointmentsResources.ViewIds.placeNearbyMenuItem).isVisible = false // Hide place nearby button
        menu.findItem(AppointmentsResources.ViewIds.showRouteMenuItem).isVisible = false // Hide show route button
        menu.findItem(AppointmentsResources.ViewIds.showPatientMenuItem).isVisible = false // Hide show patient button
    }

    /**
     * Both exits return true, so every selected item is reported as handled here, not only the
     * home item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        // Handle back button
        if (item.itemId == android.R.id.home) {
            val nonNullActivity = this@PatientRouteFragment.appointmentsActivity

            if (nonNullActivity != null && this@PatientRouteFragment.isAdded) {
                // popBackStack runs asynchronously, so the removals below are separate commits
                // made before the pop has happened. Each tag is looked up again inside its own
                // transaction.
                nonNullActivity.supportFragmentManager.popBackStack()

                val nonNullFragmentManager = this@PatientRouteFragment.fragmentManager

                if (nonNullFragmentManager != null) {
                    // Remove base container
                    if (nonNullFragmentManager.findFragmentByTag("Base_Route_Map_Container")
                            != null) {
                        nonNullFragmentManager.beginTransaction()
                                .remove(nonNullFragmentManager.findFragmentByTag(
                                        "Base_Route_Map_Container")!!).commit()
                    }

                    // Remove route map container
                    if (nonNullFragmentManager.findFragmentByTag("Route_Map_Container")
                            != null) {
                        nonNullFragmentManager.beginTransaction()
                                .remove(nonNullFragmentManager.findFragmentByTag(
                                        "Route_Map_Container")!!).commit()
                    }
                }
            }
            return true
        }
        return true
    }

    companion object {}
}
