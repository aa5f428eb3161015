package com.beltalia.emismobile.appointments.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * The literal InfoWindow adapter for the map marker pins.
 */
class MapInfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {

    /**
     * Only the application context is kept, so this adapter holds no reference to an activity.
     */
    private val context: Context = context.applicationContext

    /**
     * A new layout is inflated for every marker shown. A tag that is not a patient (none, or the
     * current-location marker's text) leaves the layout unfilled.
     */
    override fun getInfoWindow(marker: Marker): View? {
        // Build the map marker layout
        val mapViewGroup = LayoutInflater.from(context).inflate(R.layout.map_info_window, null)
        val patientPopupName = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_name)!!
        val patientPopupAddress = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_address)!!
        val patientPopupNhs = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_nhs)!!
        val patientPopupPhone = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_telphone)!!
        val patientPopupTime = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_slot_time)!!
        val patientPopupReason = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_reason)!!
        val patientPendingPeriod = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_session)!!
        val patientDestinationDistanceView = mapViewGroup.findViewById<EmisTextView>(R.id.destination_slot_distance)!!
        val patientDestinationTravelTimeView = mapViewGroup.findViewById<EmisTextView>(R.id.destination_travelling_time)!!
        val mapDestinationButton = mapViewGroup.findViewById<Button>(R.id.mapDestinationButton)!!
        val patientDob = mapViewGroup.findViewById<EmisTextView>(R.id.map_destination_patient_dob)!!
        val ownAppointmentLayout= mapViewGroup.findViewById<LinearLayout>(R.id.ownAppointmentLayout)!!

        // Attempt to get the selected patient details
        val patientDetails: PatientDetails? = marker.tag as? PatientDetails
        if(patientDetails != null) {
            // Collate all of the data and apply it to the map info window layout
            patientPopupName.setText(patientDetails.name)
            patientDob.setText(DateTimeUtils.formatBirthDateWithAge(patientDetails.birthDate, patientDetails.patientStatus))
            patientPopupAddress.setText(patientDetails.address)
            patientPopupNhs.setText(patientDetails.primaryIdentifier)
            patientPopupPhone.setText(patientDetails.homePhone)
            patientPopupTime.setText(AppUtils.getHostAndPort(patientDetails.slot?.startDateTime) + " " + DateTimeUtils.formatMinutesDifference(patientDetails.slot?.startDateTime, patientDetails.slot?.endDateTime))
            patientPopupReason.setText(patientDetails.slot?.reason)
            patientPendingPeriod.setText(patientDetails.slot?.pendingText)
            // The distance and travel-time views are filled from searchKey and sortKey.
            patientDestinationDistanceView.setText(patientDetails.searchKey)
            patientDestinationTravelTimeView.setText(patientDetails.sortKey)

            // Register a click event on the destination button
            mapDestinationButton.setOnClickListener { view -> onDestinationButtonClick(view) }

            // Set the text color for deceased / inactive patients
            if (patientDetails.patientStatus == "Deceased") {
                // There is no else branch; other statuses keep the layout's default color, which
                // is safe only because the view is freshly inflated on each call.
                patientPopupName.setTextColor(ContextCompat.getColor(context, R.color.colorDeceased))
            } else if (patientDetails.patientStatus == "Inactive") {
                patientPopupName.setTextColor(ContextCompat.getColor(context, R.color.colorInactive))
            }

            // Hide the layout if this appointment belongs to the logged in user, else show it
            // Slot sessionId will be a negative value of the user Logged in id if it is their one.
            val loggedInUser = UserSessionCache.getUser()
            // An own appointment has a sessionId equal to the negated user id, so user 42 with
            // sessionId -42 hides the layout. With no user id, no slot, or any other id, it stays
            // visible.
            ownAppointmentLayout.visibility = if (loggedInUser?.userId != null) {
                if (patientDetails.slot?.sessionId == UserSessionCache.getUser()?.userId!! * -1) View.GONE else View.VISIBLE
            } else View.VISIBLE
        }
        return mapViewGroup
    }

    /**
     * Do nothing on click of destination button
     * @param view Destination Button
     */
    private fun onDestinationButtonClick(view: View){
    }

    /**
     * Because getInfoWindow always returns a view, the map never falls back to this method.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
