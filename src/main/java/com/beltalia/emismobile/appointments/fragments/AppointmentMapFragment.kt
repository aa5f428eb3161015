/*
 * Draws a route from the device's last known location to a patient's location on the map, or only
 * a device marker when the patient has no location. Patient details come from the fragment
 * arguments. lastLocation, googleMap, routeMapUpdated and resumed are not declared here and are
 * read from the LocationMapFragment side.
 */
package com.beltalia.emismobile.appointments.fragments

import android.os.Bundle
import com.beltalia.emismobile.appointments.AppointmentsResources.StringIds
import com.beltalia.emismobile.appointments.directions.RouteMapUtils
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

class AppointmentMapFragment: LocationMapFragment() {

    private var patientDetails: PatientDetails? = null
    private var patientLocation: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // If the argument is missing, patientDetails stays null, so startLocationUpdates draws
        // nothing and leaves updates running.
        arguments?.getParcelable<PatientDetails>("patientDetails")?.let {
            patientDetails = it
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.trackContentSelected("Application", getString(StringIds.route_firebase_action), getString(StringIds.route_firebase_label))

        if (resumed == true)
        {
            startLocationUpdates()
        }
    }

    fun startLocationUpdates()
    {
        if (!(lastLocation == null || googleMap == null)) {
            if (!routeMapUpdated) {
                val latitude = lastLocation!!.latitude
                val longitude = lastLocation!!.longitude

                // Holds the device position, which is both the route's start and the camera target
                // at zoom 10.
                patientLocation = LatLng(latitude, longitude)

                patientDetails?.let { patient ->
                    if(patient.location != null) {
                        patientLocation?.let {
                            RouteMapUtils.drawRoute(googleMap!!, it, patientDetails!!.location!!, this)
                        }
                        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(patientLocation, 10f))
                        // Only a drawn route sets this flag; the marker branch leaves it false.
                        routeMapUpdated = true
                    }
                    else {
                        patientLocation?.let {
                            RouteMapUtils.addCurrentLocationMarker(it, googleMap!!)
                        }
                    }

                    // Updates stop once patient details exist, whether a route or only a marker
                    // was drawn.
                    stopLocationUpdates()
                }
            }
        }
    }

    companion object
}
