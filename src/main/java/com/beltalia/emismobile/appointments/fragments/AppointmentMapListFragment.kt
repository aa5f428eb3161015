/*
 * Shows the patients of the appointments map as a list, vertical on tablets and horizontal
 * otherwise. onCreateView inflates the layout and builds the binding. onViewCreated then loads the
 * patient list and unfinished slots, from the arguments on a fresh start or from the saved state
 * on recreation. It calls populateLists and attaches an adapter over the whole patient list.
 * populateLists splits patients into futurePatients and pastPatients, which callers can pass to
 * showPatients. The fragment tagged Appointments_Map supplies the unplanned toggle state and
 * serves as the click and date listener.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.adapters.AppointmentMapAdapter
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.layout.AppointmentsListBinding
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.resources.ResourceConstants

class AppointmentMapListFragment : Fragment() {
    /**
     * Orders patients by slot start, ascending. A patient with no slot or no start time compares
     * as null, and compareValues puts null before any non-null value.
     */
    class FutureSlotComparator : Comparator<PatientDetails> {
        override fun compare(patient: PatientDetails, other: PatientDetails): Int {
            return compareValues(patient.slot?.startDateTime, other.slot?.startDateTime)
        }
    }

    /**
     * Uses the same ascending start order as FutureSlotComparator, with null starts first.
     */
    class PastSlotComparator : Comparator<PatientDetails> {
        override fun compare(patient: PatientDetails, other: PatientDetails): Int {
            return compareValues(patient.slot?.startDateTime, other.slot?.startDateTime)
        }
    }

    /**
     * Host activity, set in onAttach. It is also the Context given to layout managers and
     * adapters.
     */
    private var activity: AppointmentsActivity? = null
    private lateinit var fragmentAppointmentMapListBinding: AppointmentsListBinding
    private var recyclerView: EmisRecyclerView? = null
    private var emptyLayout: LinearLayout? = null
    private var listLayout: LinearLayout? = null
    /**
     * Full list from the arguments or the saved state. The adapter in onViewCreated uses this
     * list, not the split lists.
     */
    private var patientList: ArrayList<PatientDetails>? = null
    /**
     * Unplanned slots that populateLists puts ahead of both split lists when the toggle is on.
     */
    private var unfinishedPatients: ArrayList<PatientDetails>? = null
    var pastPatients: ArrayList<PatientDetails>? = null
    var futurePatients: ArrayList<PatientDetails>? = null
    /**
     * Spinner position read from UserSessionCache in onViewCreated. It is passed to each adapter
     * and written back to the cache on save.
     */
    var cachedSetting: Int? = null
    var dateItemListener: OnDateItemSelected? = null


    companion object {
        private const val PATIENT_DETAILS_LIST = "patientDetailsList"
        private const val UNFINISHED_SLOTS = "unfinishedSlots"
        private const val CURRENT_PATIENT_LIST = "currentPatientList"
        private const val UNPLANNED_TOGGLE_STATE = "unplannedToggleState"
        private const val APPOINTMENTS_MAP_TAG = "Appointments_Map"
    }

    open interface OnListClickListener {
        fun onItemClick(position: Int)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host to be AppointmentsActivity. Any other host throws
        // ClassCastException here.
        activity = context as AppointmentsActivity
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The patient list and the unfinished slots are saved, so that populateLists can merge
        // the unfinished slots again after recreation.
        outState!!.putParcelableArrayList(CURRENT_PATIENT_LIST, patientList)
        outState.putParcelableArrayList(UNFINISHED_SLOTS, unfinishedPatients)
        outState.putBoolean(UNPLANNED_TOGGLE_STATE, isUnplannedToggleOn())
        if (cachedSetting != null)
            // Writes the position back to the session cache, where onViewCreated reads it again
            // after recreation.
            UserSessionCache.setSpinnerPosition(cachedSetting!!)
    }

    /**
     * Returns false when the activity is not attached or no fragment holds the tag. Otherwise it
     * returns that fragment's switch state.
     */
    private fun isUnplannedToggleOn(): Boolean {
        var appointmentMapFragment: AppointmentBaseMapFragment? = activity?.supportFragmentManager?.findFragmentByTag(APPOINTMENTS_MAP_TAG) as AppointmentBaseMapFragment?
        if (appointmentMapFragment == null) {
            return false
        }
        return appointmentMapFragment!!.isSwitchChecked
    }

    open interface OnDateItemSelected {
        fun onPatientsSelected(patients: ArrayList<PatientDetails>?)
    }

    /**
     * Populates different list
     */


    fun populateLists(unFinished: Boolean) {
        // Both lists are replaced, not cleared, so a reference taken from an earlier call keeps
        // its old contents.
        futurePatients = ArrayList<PatientDetails>()
        pastPatients = ArrayList<PatientDetails>()
        // With the toggle on, the unfinished slots come first in both lists, in their given order.
        if (unFinished && unfinishedPatients != null) {
            futurePatients!!.addAll(unfinishedPatients!!)
            pastPatients!!.addAll(unfinishedPatients!!)
        }
        if (patientList != null) {
            val appointedFuturePatients = ArrayList<PatientDetails>()
            val appointedPastPatients = ArrayList<PatientDetails>()
            for (patientDetails in patientList!!) {
                // Patients with an empty or null address are skipped. The slot start is cut to its
                // date part and parsed with the yyyy-MM-dd pattern. A slot dated today goes to the
                // future group and one dated after today to the past group; earlier ones are
                // dropped. For example, with today the 10th, starts on the 10th, 11th and 9th go
                // to future, past and nowhere.
                if (!TextUtils.isEmpty(patientDetails.address) &&
                        AppUtils.isToday(DateTimeUtils.parseDateLondon(patientDetails.slot?.startDateTime?.let { AppUtils.getDatePart(it) }, "yyyy-MM-dd")))
                    appointedFuturePatients.add(patientDetails)
                else if (!TextUtils.isEmpty(patientDetails.address) &&
                        AppUtils.isDateAfterToday(DateTimeUtils.parseDateLondon(patientDetails.slot?.startDateTime?.let { AppUtils.getDatePart(it) }, "yyyy-MM-dd")))
                    appointedPastPatients.add(patientDetails)
            }
            if (patientList != null && !patientList!!.isEmpty()) {
                // Each dated group is sorted on its own, so the unfinished entries stay ahead of
                // it. Groups with fewer than two entries are left as they are.
                if (appointedFuturePatients.size > 1) {
                    appointedFuturePatients.sortWith(FutureSlotComparator())
                }
            }
            if (patientList != null && !patientList!!.isEmpty())
                if (appointedPastPatients.size > 1)
                    appointedPastPatients.sortWith(PastSlotComparator())
            futurePatients!!.addAll(appointedFuturePatients)
            pastPatients!!.addAll(appointedPastPatients)
        }
        // Both selection positions in the session cache are reset to ResourceConstants.invalidId
        // after each rebuild.
        UserSessionCache.setMarkerPosition(ResourceConstants.invalidId)
        UserSessionCache.setSelectedListPosition(ResourceConstants.invalidId)
    }


    /**
     * A null or empty list shows the empty layout, hides the list layout and leaves the previous
     * adapter in place. Otherwise a new adapter is built for the given list, listener and cached
     * spinner position.
     */
    fun showPatients(patients: ArrayList<PatientDetails>?, onListClickListener: OnListClickListener) {
        if (patients == null || patients.isEmpty()) {
            emptyLayout?.visibility = View.VISIBLE
            listLayout?.visibility = View.GONE
        } else {
            listLayout?.visibility = View.VISIBLE
            emptyLayout?.visibility = View.GONE
            recyclerView?.adapter = AppointmentMapAdapter(patients, activity, onListClickListener, cachedSetting)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val unFinished: Boolean
        // On a fresh start, data comes from the arguments. On recreation, the saved patient
        // list and unfinished slots are used.
        if (savedInstanceState == null) {
            if (arguments != null) {
                // Either list is null when its key is absent, and populateLists then leaves the
                // matching split lists empty.
                patientList = arguments!!.getParcelableArrayList(PATIENT_DETAILS_LIST)
                unfinishedPatients = arguments!!.getParcelableArrayList(UNFINISHED_SLOTS)
                cachedSetting = UserSessionCache.getSpinnerPosition()
            }
            // In both branches the toggle is read from the map fragment, not from the saved
            // bundle.
            unFinished = isUnplannedToggleOn()
        } else {
            patientList = savedInstanceState.getParcelableArrayList(CURRENT_PATIENT_LIST)
            unfinishedPatients = savedInstanceState.getParcelableArrayList(UNFINISHED_SLOTS)
            cachedSetting = UserSessionCache.getSpinnerPosition()
            unFinished = isUnplannedToggleOn()
        }
        populateLists(unFinished)
        recyclerView = fragmentAppointmentMapListBinding.recyclerView
        emptyLayout = fragmentAppointmentMapListBinding.emptyLayout
        // listLayout is the binding's progressLayout view, which showPatients shows or hides
        // opposite emptyLayout.
        listLayout = fragmentAppointmentMapListBinding.progressLayout
        if (AppUtils.isTablet()) {
            recyclerView!!.layoutManager = LinearLayoutManager(activity)
        } else
            recyclerView!!.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        if (patientList != null)
            // The cast requires the fragment tagged Appointments_Map to exist and implement
            // OnListClickListener. A missing fragment or another type throws here.
            recyclerView!!.adapter = AppointmentMapAdapter(patientList!!, activity, activity?.supportFragmentManager?.findFragmentByTag(APPOINTMENTS_MAP_TAG) as OnListClickListener, cachedSetting)
        // The same requirement holds for OnDateItemSelected, and this line runs even when
        // patientList is null.
        dateItemListener = activity?.supportFragmentManager?.findFragmentByTag(APPOINTMENTS_MAP_TAG) as OnDateItemSelected
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView: View = inflater.inflate(
                AppointmentsResources.LayoutIds.appointmentMapListFragment,
                container,
                false)


        // A missing view throws NullPointerException naming its resource, so the binding below
        // never holds a null view.
        val recyclerView: EmisRecyclerView? = fragmentView.findViewById<View?>(AppointmentsResources.ViewIds.recyclerView) as EmisRecyclerView?
        if (recyclerView == null) {
            val missingId = fragmentView.getResources().getResourceName(AppointmentsResources.ViewIds.recyclerView)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
        val emptyLayout: LinearLayout? = fragmentView.findViewById<View?>(AppointmentsResources.ViewIds.emptyLayout) as LinearLayout?
        if (emptyLayout == null) {
            val missingId = fragmentView.getResources().getResourceName(AppointmentsResources.ViewIds.emptyLayout)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
        val progressLayout: LinearLayout? = fragmentView.findViewById<View?>(AppointmentsResources.ViewIds.progressLayout) as LinearLayout?
        if (progressLayout == null) {
            val missingId = fragmentView.getResources().getResourceName(AppointmentsResources.ViewIds.progressLayout)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
        // The inflated root must be a LinearLayout. The lateinit binding is set here, before
        // onViewCreated reads it.
        fragmentAppointmentMapListBinding = AppointmentsListBinding(fragmentView as LinearLayout,
                recyclerView,
                emptyLayout,
                progressLayout)
        return fragmentAppointmentMapListBinding.root
    }


}
