/*
 * Shows the user's last known location and a red marker for each located patient on a Google map,
 * and opens a patient's care record from a marker's info window. startLocationUpdates clears the
 * map and then calls createLocationCallback. That method rebuilds the markers, fills each
 * patient's sort and search keys from a background directions request, and moves the camera. While
 * a map is present, the markers list follows the order of the patient list, so focusMarker and the
 * cached marker position pick a patient by list index. Dialog results arrive in onResult, which
 * either opens the care record after the status dialog or handles the location settings prompt.
 */
package com.beltalia.emismobile.appointments.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.adapters.MapInfoWindowAdapter
import com.beltalia.emismobile.appointments.directions.LocationHelper
import com.beltalia.emismobile.appointments.directions.RouteMapUtils
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedList

class PatientMapFragment : LocationMapFragment(), BaseDialogFragment.DialogResultListener, GoogleMap.OnMarkerClickListener {
    /**
     * Read from the fragment arguments in onCreate; it stays null without arguments, and then no
     * patient markers are drawn.
     */
    private var patientDetailsList: ArrayList<PatientDetails>? = null
    private var patientDetails: PatientDetails? = null
    private lateinit var markerInfoAdapter: MapInfoWindowAdapter
    /**
     * Set when a patient's info window is tapped and read again in onResult after the status
     * dialog closes, so that branch relies on a prior tap.
     */
    private lateinit var selectedPatientDetails: PatientDetails
    private var currentLatLng: LatLng? = null
    private val routePoints = LinkedList<LatLng>()
    /**
     * Holds one marker per patient in list order, hidden ones included, and never the
     * current-location marker, so an index here is the patient's index in patientDetailsList.
     */
    private val markers = ArrayList<Marker>()

    companion object {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A key missing from the bundle leaves its field null.
        val arg = arguments
        if (arg != null) {
            @Suppress("DEPRECATION")
            patientDetailsList = arg.getParcelableArrayList("patientDetailsList")

            @Suppress("DEPRECATION")
            patientDetails = arg.getParcelable("patientDetails")
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.trackContentSelected("Application", getString(R.string.map_firebase_action), getString(R.string.map_firebase_label))
        if(resumed == true) {
            startLocationUpdates()
        }
    }

    fun startLocationUpdates(){
        // Nothing is redrawn unless permission is granted and location is switched on; mapContext
        // must be non-null here or the call throws.
        if(locationPermissionGranted == true){
            if (LocationHelper.isLocationEnabled(mapContext!!)) {
                // The route points and the map are cleared before the markers are drawn again, so
                // markers are not drawn twice on a later resume.
                run {
                    routePoints.clear()
                    googleMap?.clear()
                }
                // Must come after the clear above, since it adds all markers again to the emptied
                // map.
                createLocationCallback()
                checkLocationSettings()
            }
        }
    }

    private fun checkLocationSettings() {
        // Only attaches the click listeners: info window taps go to onInfoWindowClick and marker
        // taps to onMarkerClick.
        googleMap?.setOnInfoWindowClickListener { onInfoWindowClick(it) }
        googleMap?.setOnMarkerClickListener(this)
    }

    private fun onInfoWindowClick(marker: Marker) {
        // Patient markers carry their PatientDetails as tag. The current-location marker's tag is
        // a String instead, and its info window opens nothing.
        selectedPatientDetails = marker.tag as? PatientDetails ?: return
        val slot = selectedPatientDetails.slot
        // A Deceased or Inactive status reason goes through the consent screen or the status
        // dialog, with this fragment as the result listener; any other slot opens the care
        // record's Summary page at once.
        if (!TextUtils.isEmpty(slot?.statusReason) && (slot?.statusReason == "Deceased" || slot?.statusReason == "Inactive")) {
            if(selectedPatientDetails.inactivePatientAccessConsentRequired)
                appointmentsActivity?.showPatientConsent(selectedPatientDetails, slot, this)
            else
                appointmentsActivity?.showPatientStatusDialog(selectedPatientDetails, slot, this)
        } else appointmentsActivity?.startCareRecord(slot, "Summary", null)
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The two checks are independent, so every result is tested against both request codes.
        if (requestCode == RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value && resultCode == Activity.RESULT_OK) {
            appointmentsActivity?.startCareRecord(selectedPatientDetails.slot, "Summary", null)
        }
        if (requestCode == settingsRequestCode) {
            restoreOrientation()

            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Opens this app's system details page, where the user can grant location
                    // permission.
                    val dataIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val uri = Uri.fromParts("package", appointmentsActivity?.packageName, null)
                    dataIntent.data = uri
                    startActivity(dataIntent)
                }

                Activity.RESULT_CANCELED -> {
                    // On cancel, location services are marked off, the map is closed and a
                    // snackbar explains the denial, with an action that reopens the map.
                    locationServicesEnabled = false
                    LocationHelper.dismissMapFragment(appointmentsActivity)
                    val permissionText =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            R.string.location_permission_denied_message_android12
                        } else {
                            R.string.location_permission_denied_message
                        }
                    val snackbar = appointmentsActivity?.let {
                        Snackbar.make(it.findViewById<View>(R.id.appointments_root)!!, permissionText, Snackbar.LENGTH_LONG)
                    }
                    snackbar?.setAction(R.string.location_permission_action, ::onSnackbarActionClick)
                    val snackBarTextView = snackbar?.view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    // Raises the line limit so the longer permission text is not cut short.
                    snackBarTextView?.maxLines = 5
                    snackbar?.show()
                }
            }
        }
    }

    private fun onSnackbarActionClick(view: View) {
        appointmentsActivity?.openAppointmentsMap()
    }

    fun focusMarker(index: Int) {
        // Out-of-range indexes are ignored, as are the hidden markers of patients without a
        // location.
        if(index >= 0 && index < markers.size && markers[index].isVisible) {
            markers[index].showInfoWindow()
            markers[index].position ?: return
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(markers[index].position.latitude, markers[index].position.longitude), 8.0f))
        }
    }

    private fun createLocationCallback() {
        // Starts the list empty so marker indices line up with patientDetailsList from zero again.
        markers.clear()
        if (lastLocation != null) {
            currentLatLng = LatLng(lastLocation!!.latitude, lastLocation!!.longitude)
            val markerOptions = MarkerOptions()
            markerOptions.title("You are here")
            if(currentLatLng != null) {
                markerOptions.position(currentLatLng!!)
            }
            markerOptions.snippet("Your are Here")
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            // The current-location marker is tagged with a String and never added to markers, so
            // it does not shift patient indices and its info window opens nothing.
            googleMap?.let { it.addMarker(markerOptions).tag = "currentLocation" }
        }

        // Patient markers are drawn only when a last location exists, because every route is
        // measured from it.
        if ((patientDetailsList?.isNotEmpty() == true) && (lastLocation != null)) {
            for(i in 0..patientDetailsList!!.size-1) {
                val patientLatLng: LatLng? = patientDetailsList?.get(i)?.location
                val options = MarkerOptions()
                if (lastLocation != null) {
                    currentLatLng = LatLng(lastLocation!!.latitude, lastLocation!!.longitude)
                    patientLatLng?.also { destination ->
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                                currentLatLng?.also { latLng ->
                                    val directionsResult = RouteMapUtils.fetchDirections(latLng, destination)
                                    // Duration in minutes and distance in miles of the chosen route
                                    val result = directionsResult?.let {
                                        if (it.routes?.isNotEmpty() == true) {

                                            // Meters become miles and are truncated, not rounded.
                                            // For example, 16093 m gives 9.9998, stored as "9",
                                            // and 1830 s gives 30 minutes by integer division.
                                            val distance = (it.routes[RouteMapUtils.getRouteIndex()].legs[RouteMapUtils.getRouteIndex()].distance.inMeters * 0.000621371192).toLong().toString()
                                            val duration: Long = it.routes[RouteMapUtils.getRouteIndex()].legs[RouteMapUtils.getRouteIndex()].duration.inSeconds / 60
                                            duration.toString() to distance
                                        } else {
                                            "" to ""
                                        }
                                    } ?: ("" to "")

                                    // The pair holds the duration first, so sortKey gets the
                                    // minutes and searchKey the miles; both are empty strings when
                                    // the request returned nothing or no routes.
                                    val (sortKey, searchKey) = result

                                    withContext(Dispatchers.Main) {
                                        // The loop index is captured by the coroutine, so the keys
                                        // reach the right patient even though the request finishes
                                        // after the loop.
                                        patientDetailsList?.get(i)?.searchKey = searchKey
                                        patientDetailsList?.get(i)?.sortKey = sortKey
                                    }
                                }
                            }

                    }
                }
                if (patientLatLng != null) {
                    options.position(patientLatLng)
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    // Collects patient locations. startLocationUpdates clears them with the map.
                    routePoints.add(patientLatLng)
                    googleMap?.let {
                        val marker = it.addMarker(options)
                        marker.tag = patientDetailsList!![i]
                        markers.add(marker)
                    }
                } else {
                    // A patient without a location still gets a hidden marker at the user's
                    // position, which keeps markers in step with the patient list.
                    currentLatLng?.let {
                        options.position(it)
                        googleMap?.addMarker(options)?.also { marker ->
                            marker.isVisible = false
                            markers.add(marker)
                        }
                    }
                }
            }
        }

        markerInfoAdapter = MapInfoWindowAdapter(mapContext)
        googleMap?.setInfoWindowAdapter(markerInfoAdapter)

        // The camera moves to the user only once. After that markersUpdated stays true and
        // location updates are stopped, so later redraws keep whatever view the user has.
        if((lastLocation != null) && !markersUpdated) {
            val map = googleMap
            if(map != null) {
                stopLocationUpdates()
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            lastLocation!!.latitude,
                            lastLocation!!.longitude
                        ), 8.0f
                    )
                )
                markersUpdated = true
            }
        }
        // A marker position saved in the session is focused again after the redraw, but only while
        // it is still a valid index into markers.
        if(UserSessionCache.getMarkerPosition() != ResourceConstants.invalidId) {
            if(UserSessionCache.getMarkerPosition() in markers.indices) {
                val markerPosition = UserSessionCache.getMarkerPosition()
                markers[markerPosition].showInfoWindow()
                if(markers[markerPosition].position == null) return
                googleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            markers[markerPosition].position.latitude, markers[markerPosition].position.longitude
                        ), 8.0f
                    )
                )
            }
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Consumes the click so the map's default marker handling does not run
        return true
    }
}
