/*
 * Runs a combined map screen that splits a patient list into free, booked and unfinished slots,
 * geocodes some of them and shows child list and map fragments for them. After onAttach stores the
 * host activity, onViewCreated loads the arguments, partitions and geocodes on the IO dispatcher,
 * then on the main thread binds the switch and day spinner, adds the list fragment and fills the
 * spinner. The child fragments are found by tag on the activity's fragment manager, and spinner
 * choices and list clicks are forwarded to them. Closing through run or the home button pops the
 * back stack, stores appointmentId in UserSessionCache and removes the tagged fragments, while the
 * closed flag stops later callbacks from adding them again.
 */
package com.beltalia.emismobile.appointments.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.adapters.DateSpinnerAdapter
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.directions.LocationHelper
import com.beltalia.emismobile.appointments.layout.FragmentBaseMapBinding
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppointmentBaseMapFragment : Fragment(), AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        AppointmentMapListFragment.OnDateItemSelected,
        AppointmentMapListFragment.OnListClickListener,
        Action {

    /**
     * Host activity, set by the cast in onAttach; every use here goes through a safe call, so
     * calls made before attach do nothing.
     */
    var activity: AppointmentsActivity? = null
    private var appointmentListContainer: LinearLayout? = null
    private var mapContainer: LinearLayout? = null
    /**
     * Only read in this class, where it is written to UserSessionCache as the spinner position
     * when the screen closes.
     */
    var appointmentId: Int = 0
    /**
     * Raw list from the arguments; it stays null when no arguments were supplied, and nothing
     * below runs on it then.
     */
    private var patientDetailsList: ArrayList<PatientDetails>? = null
    /**
     * Built by partitionPatients; a free patient is also in bookedPatients, because every
     * non-recurring slot goes into the booked list.
     */
    private var freeSlotPatients: ArrayList<PatientDetails>? = null
    private var bookedPatients: ArrayList<PatientDetails>? = null
    /**
     * Patients whose slot sessionId is the negated user id, a subset of bookedPatients.
     */
    private var unfinishedPatients: ArrayList<PatientDetails>? = null
    private var showAllSwitch: SwitchCompat? = null
    /**
     * Set by removeMapFragments so that loading that finishes late, or later date selections, add
     * no fragments once the screen has closed.
     */
    private var closed: Boolean = false
    /**
     * Assigned in onCreateView and read in the coroutine after the IO work, so it is initialised
     * before the coroutine uses it.
     */
    private lateinit var fragmentBaseMapBinding: FragmentBaseMapBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so the screen is tracked whenever the host is an
        // AppointmentsActivity.
        activity?.let { AnalyticsHelper.trackScreen(it, "Map Screen") }
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        fragmentBaseMapBinding = FragmentBaseMapBinding.inflate(inflater, container, false)
        return fragmentBaseMapBinding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With a non-null context, this cast throws when the host is not an AppointmentsActivity.
        activity = context as AppointmentsActivity?
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.invalidateOptionsMenu()

        LocationHelper.showFragmentWithBack(activity, this)

        fragmentBaseMapBinding.progressBar.visibility = View.VISIBLE
        // The coroutine is tied to the view lifecycle and is cancelled if the view is destroyed.
        // Inside the IO block the order matters: partitioning needs the loaded list and geocoding
        // reads the partitioned lists.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO){
                loadArguments()
                partitionPatients()
                geocodeLists()
            }

            // Views are only touched after withContext returns to the main thread.
            fragmentBaseMapBinding.progressBar.visibility = View.GONE
            bindViews()
            // Runs before updateDaySpinner, which looks up this list fragment to restore its
            // cached spinner position; if the fragment is not found, no selection is restored.
            showAppointmentList()
            updateDaySpinner()
        }

    }

    /**
     * Each call makes a new PatientMapFragment for the given list and shows it under the
     * "Map_Container" tag, which onItemClick and removeMapFragments look up.
     */
    override fun onPatientsSelected(patientList: ArrayList<PatientDetails>?) {
        if (!closed) {
            val patientMapFragment = PatientMapFragment()
            val fragmentArguments = Bundle()
            fragmentArguments.putParcelableArrayList("patientDetailsList", patientList)
            patientMapFragment.arguments = fragmentArguments
            activity?.showFragment(AppointmentsResources.ViewIds.mapContainerId, patientMapFragment, "Map_Container", false) ?: Unit
        }
    }

    /**
     * Passes the clicked row position to the map fragment; nothing happens if no "Map_Container"
     * fragment exists.
     */
    override fun onItemClick(position: Int) {
            val mapFragment = activity?.supportFragmentManager?.findFragmentByTag("Map_Container") as PatientMapFragment?
            mapFragment?.focusMarker(position)
    }

    /**
     * Close action. Unlike the home button path, the spinner position is stored and the fragments
     * are removed even when this fragment is no longer added, as long as the activity is set.
     */
    override fun run() {
        activity?.let {
            if(isAdded) {
                val fragmentManager = it.supportFragmentManager
                fragmentManager.popBackStack() //Removes the fragment containing the Combined Map fragment from the BackStack
            }

            UserSessionCache.setSpinnerPosition(appointmentId)

            removeMapFragments()
        }
    }

    /**
     * The invalidateOptionsMenu call in onViewCreated leads here, so these toolbar items stay
     * hidden while this screen is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(AppointmentsResources.ViewIds.menuAddId).isVisible = false //Hide add button from toolbar
        menu.findItem(AppointmentsResources.ViewIds.menuSearchId).isVisible = false //Hide search button from toolbar
        menu.findItem(AppointmentsResources.ViewIds.menuFilterId).isVisible = false //Hide filter button from toolbar
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when(item.itemId) {
            android.R.id.home -> {
                //This is the action to perform if the home/back arrow is pressed
                activity?.let {
                    if (isAdded) {
                        val fragmentManager = it.supportFragmentManager
                        fragmentManager.popBackStack() //Removes the fragment containing the Combined Map fragment from the BackStack
                        UserSessionCache.setSpinnerPosition(appointmentId)

                        removeMapFragments()
                    }
                }
            }
        }
        // Returned for every item, including those not matched by the when.
        return true //Indicates that this action has been dealt with
    }

    /**
     * closed is set first so that pending work sees it. Removal uses this fragment's own
     * fragmentManager, which is null once detached, while lookups elsewhere use the activity's
     * supportFragmentManager. Each tag is removed in its own transaction, and missing tags are
     * skipped.
     */
    fun removeMapFragments() {
        closed = true

        val fragmentManager = fragmentManager

        activity?.let { activity ->
            activity.setNavIcon(ActionBarIconType.Hamburger)
            activity.setDrawerLocked(false)
        }

        if (fragmentManager != null) {
            if(fragmentManager.findFragmentByTag("Appointments_Map") != null) {
                val fragment: Fragment? =
                        fragmentManager.findFragmentByTag("Appointments_Map")
                fragmentManager.beginTransaction().remove(fragment!!).commit()
            }

            if(fragmentManager.findFragmentByTag("Map_Appointment_List") != null) {
                val appointmentFragment: Fragment? =
                        fragmentManager.findFragmentByTag("Map_Appointment_List")
                fragmentManager.beginTransaction().remove(appointmentFragment!!).commit()
            }

            if(fragmentManager.findFragmentByTag("Map_Container") != null) {
                val mapFragment: Fragment? =
                        fragmentManager.findFragmentByTag("Map_Container")
                fragmentManager.beginTransaction().remove(mapFragment!!).commit()
            }
        }
    }

    /**
     * Runs on the IO dispatcher through geocodeLists. Patients with a null address keep their
     * current location. An empty address geocodes the postcode alone, otherwise
     * "address,postcode". If the activity is null the location is cleared to null.
     */
    private fun geocodePatients(patientList: ArrayList<PatientDetails>?) {

        if(patientList != null) {
            for (patient in patientList) {

                if (patient != null) {
                    val addressValue = patient.address

                    if (addressValue != null) {

                        val addressString = if (!TextUtils.isEmpty(addressValue)) {
                            "$addressValue,${patient.postcode}"
                        } else {
                            patient.postcode.toString()
                        }

                        val location = if (activity == null) {
                            null
                        } else {
                            LocationHelper.getLatLngFromAddress(addressString, activity!!)
                        }

                        patient.location = location
                    }
                }
            }
        }
    }

    /**
     * Reports true until bindViews assigns the switch, so lists built before binding include
     * everything.
     */
    val isSwitchChecked: Boolean
        get() {
            var isChecked = true
            if (showAllSwitch != null) { //The switch is null until the views are bound
                isChecked = showAllSwitch!!.isChecked
            }

            return isChecked
        }

    //Show all switch has been toggled
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The isChecked parameter is not used; the value is read back through isSwitchChecked,
        // which gives the same state once the switch is bound.
        val appointmentList = activity?.supportFragmentManager?.findFragmentByTag("Map_Appointment_List") as AppointmentMapListFragment?
        appointmentList?.populateLists(isSwitchChecked)
        updateDaySpinner()
    }

    private fun updateDaySpinner() {
        // A new adapter resets the selection, so the list fragment's cachedSetting is applied
        // again below to keep the chosen day.
        fragmentBaseMapBinding.daySpinner?.adapter = activity?.let { DateSpinnerAdapter(it, dayOptions) }
        val appointmentList = activity?.supportFragmentManager?.findFragmentByTag("Map_Appointment_List") as AppointmentMapListFragment?
        if(appointmentList != null) {
            val cachedPosition = appointmentList.cachedSetting
            if(cachedPosition != null) {
                fragmentBaseMapBinding.daySpinner?.setSelection(cachedPosition)
            }
        }
    }

    /**
     * Always two entries: index 0 is today and index 1 is tomorrow, matching the position cases in
     * onItemSelected.
     */
    private val dayOptions: ArrayList<String>
        get() {
            val dateSpinnerItems = ArrayList<String>()

            val todayString: String = "Today (${DateTimeUtils.formatCurrentDate("dd-MMM-yyyy")})"
            val tomorrowString: String = "Tomorrow (${getTomorrowDate()})"

            dateSpinnerItems.add(todayString)
            dateSpinnerItems.add(tomorrowString)

            return dateSpinnerItems
        }

    /**
     * Calendar.add carries into the month and year, so 31 December gives 1 January of the next
     * year.
     */
    private fun getTomorrowDate(): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)

        return DateTimeUtils.createLondonDateFormat("dd-MMM-yyyy").format(calendar.time)
    }

    //Called when one of the day options in the dropDown list is selected
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only daySpinnerId selections are handled. The chosen position is stored on the list
        // fragment, and when it differs from the session's spinner position the marker and list
        // positions are reset to invalidId. For example, a stored position of 0 and a pick of 1
        // clears both. Position 0 shows futurePatients, position 1 shows pastPatients, and any
        // other position changes nothing.
        if(parent != null ) {
            val mapFragment = activity?.supportFragmentManager?.findFragmentByTag("Appointments_Map") as AppointmentMapListFragment.OnListClickListener
            val appointmentList = activity?.supportFragmentManager?.findFragmentByTag("Map_Appointment_List") as AppointmentMapListFragment?
            if (parent.id == AppointmentsResources.ViewIds.daySpinnerId) {
                if(fragmentBaseMapBinding.daySpinner != null) {

                    appointmentList?.cachedSetting = position
                    val cachedPosition = appointmentList?.cachedSetting

                    val selectedSpinnerPos = UserSessionCache.getSpinnerPosition()

                    if(cachedPosition == null || cachedPosition != selectedSpinnerPos){
                        UserSessionCache.setMarkerPosition(ResourceConstants.invalidId)
                        UserSessionCache.setSelectedListPosition(ResourceConstants.invalidId)
                    }

                    when (position) {
                        0 -> {
                            appointmentList?.showPatients(appointmentList.futurePatients, mapFragment)
                            // The list's dateItemListener receives the same list, and that
                            // listener may be this fragment's onPatientsSelected, which rebuilds
                            // the map.
                            appointmentList?.dateItemListener?.onPatientsSelected(appointmentList.futurePatients)
                        }
                        1 -> {
                            appointmentList?.showPatients(appointmentList.pastPatients, mapFragment)
                            appointmentList?.dateItemListener?.onPatientsSelected(appointmentList.pastPatients)
                        }
                    }
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Called on the IO dispatcher before partitionPatients.
     */
    private fun loadArguments() {
        val fragmentArguments = arguments
        if(fragmentArguments != null) {
            patientDetailsList = fragmentArguments.getParcelableArrayList("patientDetailsList")
        }
    }

    /**
     * Recreates all three lists on each call. A recurring slot or a null slot puts the patient in
     * no list. Example: statusTypeId 3, consistent and not auto booked, or inconsistent and auto
     * booked, makes a free slot; any other non-recurring slot is booked only.
     */
    private fun partitionPatients() {

        val patients = patientDetailsList

        if(patients != null) {
            freeSlotPatients = ArrayList()
            bookedPatients = ArrayList()
            unfinishedPatients = ArrayList()

            for (patient in patients) {
                if (patient != null) {
                    val patientSlot: Slot? = patient.slot

                    //If the patient has no appointment info then don't add the patient to any of the lists
                    if(patientSlot != null) {
                        //Recurring slots are skipped
                        if (!patientSlot.recurring) {
                            //Slots of status type 3 that are consistent and not auto booked, or inconsistent slots that are auto booked, are free slots
                            if ((patientSlot.statusTypeId == 3 && patientSlot.isStatusConsistent && !patientSlot.autoBooked)
                                    || (!patientSlot.isStatusConsistent && patientSlot.autoBooked)) {
                                freeSlotPatients?.add(patient)
                            } else if ((patientSlot.statusTypeId == 3 && !patientSlot.isStatusConsistent && !patientSlot.autoBooked)
                                    || (patientSlot.isStatusConsistent && patientSlot.autoBooked)) {
                                //Every non-recurring slot is added to the booked list below
                            }
                            bookedPatients?.add(patient)

                            //Add the patient to the unfinishedSlots list if the slot's sessionId corresponds to the -userId property
                            if (UserSessionCache.getUser()?.userId != null) {
                                if (patientSlot.sessionId == UserSessionCache.getUser()?.userId!! * -1) {
                                    unfinishedPatients?.add(patient)
                                }
                            }
                        }
                    }

                    //Sort the free slot patients by time using the slot start time
                    val patientFreeSlots = freeSlotPatients

                    // The sort runs after each patient, so both lists stay ordered by start time
                    // as they grow; lists of one element are left unsorted.
                    if (patientFreeSlots != null && patientFreeSlots.isNotEmpty()) {
                        if (patientFreeSlots.size > 1) {
                            patientFreeSlots.sortWith(SlotTimeComparator())
                        }
                    }

                    val bookedSlotPatients = bookedPatients

                    if (bookedSlotPatients != null && bookedSlotPatients.isNotEmpty()) {
                        if (bookedSlotPatients.size > 1) {
                            bookedSlotPatients.sortWith(SlotTimeComparatorAlt())
                        }
                    }
                }

            }
        }
    }

    /**
     * Only the free and unfinished lists are geocoded, so booked-only patients keep whatever
     * location they came with.
     */
    private fun geocodeLists() {
        geocodePatients(freeSlotPatients)
        geocodePatients(unfinishedPatients)
    }

    /**
     * Listeners are attached only after the lists are built, so switch and spinner callbacks
     * cannot run on unloaded data.
     */
    private fun bindViews() {
        appointmentListContainer = fragmentBaseMapBinding.appointmentListContainer
        mapContainer = fragmentBaseMapBinding.mapContainer

        showAllSwitch = fragmentBaseMapBinding.showAllSwitch
        showAllSwitch?.setOnCheckedChangeListener(this)

        fragmentBaseMapBinding.daySpinner?.onItemSelectedListener = this
    }

    /**
     * The unfinished list may be null and is passed on as is, while a null free list or a closed
     * screen skips the list fragment entirely.
     */
    private fun showAppointmentList() {

        //The free slots list is mandatory. If it is null then the appointment list is not shown
        val freeSlots = freeSlotPatients
        if (freeSlots != null && !closed) { //Skip if the screen has been closed by any means (close button or back button)
            val unfinishedSlots = unfinishedPatients

            val appointmentList = AppointmentMapListFragment()
            val appointmentFragmentArguments = Bundle()
            appointmentFragmentArguments.putParcelableArrayList("patientDetailsList", freeSlots)
            appointmentFragmentArguments.putParcelableArrayList("unfinishedSlots", unfinishedSlots)

            appointmentList.arguments = appointmentFragmentArguments

            activity?.showFragment(AppointmentsResources.ViewIds.appointmentListContainerId, appointmentList, "Map_Appointment_List", false)
        }
    }

    /**
     * compareValues sorts nulls first, so a null patient, a null slot or a null start time comes
     * before any set start time.
     */
    private class SlotTimeComparator : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            return compareValues((a as PatientDetails?)?.slot?.startDateTime, (b as PatientDetails?)?.slot?.startDateTime)
        }
    }

    /**
     * Same ordering as SlotTimeComparator; used for the booked list.
     */
    private class SlotTimeComparatorAlt : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            return compareValues((a as PatientDetails?)?.slot?.startDateTime, (b as PatientDetails?)?.slot?.startDateTime)
        }
    }

    companion object
}
