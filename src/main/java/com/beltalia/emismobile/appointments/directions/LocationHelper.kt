package com.beltalia.emismobile.appointments.directions

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.fragments.AppointmentBaseMapFragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.android.gms.maps.model.LatLng
import java.io.IOException

object LocationHelper {

    /**
     * A method to convert passed location to coordintes
     */
    fun getLatLngFromAddress(address: String?, context: Context): LatLng? {
        if (address != null && address.isNotEmpty()) {
            try {
                val geocoder = Geocoder(context)
                // Only the single best match is requested, and this call blocks until the lookup
                // finishes.
                val addressList = geocoder.getFromLocationName(address, 1)
                if (addressList != null && addressList.isNotEmpty()) {
                    val location = addressList[0]
                    return LatLng(location.latitude, location.longitude)
                }
            } catch (ex: IOException) {
                // Geocoding failed, no coordinates are returned
            }
        }
        // Reached for a null or empty address, no match, or a geocoding I/O error.
        return null
    }

    /**
     * Sets location permission denied
     * @param permission The permission identifier to be memorized
     */
    fun setLocationPermissionDenied(context: Context, permission: String) {
        // Shares the "locationPermission" file with isLocationPermissionDenied. False is stored
        // here, and a missing key reads as true there.
        context.getSharedPreferences("locationPermission", Context.MODE_PRIVATE).edit()
            .putBoolean(permission, false).apply()
    }

    /**
     * Returns false once the permission has been stored as denied, true otherwise
     * @param permission The permission identifier to be memorized
     */
    fun isLocationPermissionDenied(context: Context, permission: String): Boolean {
        // Returns true until setLocationPermissionDenied has stored false for this permission.
        return context.getSharedPreferences("locationPermission", Context.MODE_PRIVATE)
            .getBoolean(permission, true)
    }

    /**
     * A method to store access(precisely) permission once app requests it
     * @param context The context used to access the preferences
     */
    fun markFineAccessRequested(context: Context) {
        // The flag is only ever set to true; nothing here clears it.
        context.getSharedPreferences("fineAccessRequest", Context.MODE_PRIVATE).edit()
            .putBoolean("isAccessed", true).apply()
    }

    /**
     * A method to check if access permission has already been requested
     * @param context The context used to access the preferences
     */
    fun isFineAccessRequested(context: Context): Boolean {
        // Returns false until markFineAccessRequested has run at least once.
        return context.getSharedPreferences("fineAccessRequest", Context.MODE_PRIVATE)
            .getBoolean("isAccessed", false)
    }

    /**
     * A method to pop map fragment and display previous spinner selection
     */
    fun dismissMapFragment(activity: AppointmentsActivity?) {
        if (activity == null) return
        val fragment = activity.supportFragmentManager
            .findFragmentByTag("Appointments_Map") as AppointmentBaseMapFragment
        val currentSelection = fragment.appointmentId
        // From here on, activity is the one held by the fragment, not the parameter.
        val activity = fragment.activity
        if (activity != null && fragment.isAdded) {
            // Cleanup only runs while the fragment is still attached, so the back stack is popped
            // at most once per attached fragment.
            activity.supportFragmentManager.popBackStack()
            UserSessionCache.setSpinnerPosition(currentSelection)
            fragment.removeMapFragments()
        }
    }

    /**
     * A method checks if network and gps location is enabled on the device
     */
    fun isLocationEnabled(mapContext: Context): Boolean {
        val locationManager =
            mapContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider alone is enough to count as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * A method to add a back button and a title on fragment
     */
    fun showFragmentWithBack(activity: AppointmentsActivity?, fragment: Fragment) {
        if (activity == null) return
        activity.setNavIcon(ActionBarIconType.Back)
        AppUtils.setActionBarTitle(
            activity.supportActionBar,
            fragment.resources.getString(R.string.map_screen_title)
        )
        activity.setDrawerLocked(true)
    }

}
