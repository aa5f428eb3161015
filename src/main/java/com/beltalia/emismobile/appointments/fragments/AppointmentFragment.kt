package com.beltalia.emismobile.appointments.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.adapters.AppointmentsAdapter
import com.beltalia.emismobile.appointments.adapters.SlotAdapter
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.listeners.AppointmentCallback
import com.beltalia.emismobile.appointments.listeners.AppointmentCallbackRegistrar
import com.beltalia.emismobile.entities.AppointmentJoinModel
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * One page of the appointment pager: the slots of one session, narrowed by the name search that
 * the list fragment passes on.
 */
class AppointmentFragment : Fragment(), PatientActionListener, AppointmentCallback {

    /** Set by AppointmentPagerAdapter; search text arrives through it while the page is shown. */
    var searchFilterListener: AppointmentCallbackRegistrar? = null

    /** The row menu currently shown, built by AppointmentsAdapter. */
    var popupMenu: PopupMenu? = null

    private var session: AppointmentJoinModel? = null
    private var adapter: AppointmentsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = arguments?.getParcelable("appointmentSession")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_appointment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A paper slot (an unregistered patient's, made offline) is listed by SlotAdapter, with its Match patient action.
        val (paperSlots, slots) = (session?.slots ?: ArrayList<Slot>()).partition { it.slotReference == ResourceConstants.invalidIndex }
        adapter = AppointmentsAdapter(ArrayList(slots), activity as AppointmentsActivity?, this, false, true, null)
        val list = view.findViewById<RecyclerView>(R.id.slot_list)!!
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        list.visibility = if (slots.isEmpty() && paperSlots.isNotEmpty()) View.GONE else View.VISIBLE
        val paperList = view.findViewById<RecyclerView>(R.id.paper_slot_list)!!
        paperList.layoutManager = LinearLayoutManager(activity)
        paperList.adapter = SlotAdapter(ArrayList(paperSlots), activity as AppointmentsActivity?)
        arguments?.getString("mSearchTerm")?.let { onMessage(it) }
    }

    override fun onResume() {
        super.onResume()
        searchFilterListener?.addListener(this)
    }

    override fun onPause() {
        super.onPause()
        searchFilterListener?.removeListener(this)
        popupMenu?.dismiss()
    }

    override fun onMessage(message: String) {
        adapter?.filter?.filter(message)
    }

    override fun onRefresh() {
        (activity as AppointmentsActivity?)?.refreshAppointmentsPager()
    }

    /** Opens the patient search to book a patient into the slot at this position. */
    override fun onPatientSelected(position: Int) {
        val slot = adapter?.getSlot(position) ?: return
        val appointmentsActivity = activity as AppointmentsActivity? ?: return
        appointmentsActivity.startPatientSearch(getString(R.string.title_search_patient), false, slot)
    }

    /**
     * Stores the new visit status of the slot at this position as a local change and sends it
     * with a slot-status sync.
     */
    override fun onPatientStatusChanged(position: Int, pageToAddExtra: String) {
        val slot = adapter?.getSlot(position) ?: return
        val userId = UserSessionCache.getUser()?.userId ?: return
        AppointmentDataProvider.createDataSource().saveSlotStatus(
            LocalSlotStatus(slot.slotId, slot.patientId, pageToAddExtra, slot.currentStatus ?: "", userId, false, null)
        )
        slot.currentStatus = pageToAddExtra
        adapter?.notifyItemChanged(position)
        (activity as AppointmentsActivity?)?.startSlotStatusSync()
    }

    companion object {
        private const val VISITED = "Visited"
        private const val VISITED_NOT_IN = "VisitedNotIn"

        /** The patient's warnings, or null without a patient. */
        @JvmStatic
        fun getPatientWarnings(patientDetails: PatientDetails?): List<Warning>? = patientDetails?.warnings

        @JvmStatic
        fun isVisited(status: String?): Boolean = VISITED == status

        @JvmStatic
        fun isVisitedNotIn(status: String?): Boolean = VISITED_NOT_IN == status
    }
}
