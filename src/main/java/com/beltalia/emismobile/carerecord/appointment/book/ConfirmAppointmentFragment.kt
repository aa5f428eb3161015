/*
 * onAttach keeps the host activity, and onCreate reads the slots, list actions and warnings from
 * the arguments. onCreateView turns these into the slot summary and the warnings list, and keeps
 * the notes, reason and SMS views. The book button runs book, which copies those views and fields
 * into a BookAppointmentParam and starts BookAppointmentTask. The task checks that the server is
 * reachable and runs the booking command off the main thread. Back on the main thread it either
 * re-enables the activity and pops two back-stack entries, or shows a warnings dialog. onAttach
 * must run before onCreate, because onCreate disables the activity through careRecordActivity.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.adapter.AdditionalInformationAdapter
import com.beltalia.emismobile.carerecord.appointment.model.AppointmentSlot
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.BookAppointmentParam
import com.beltalia.emismobile.entities.BookingAppointmentResult
import com.beltalia.emismobile.entities.ListActions
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags

/**
 * Last step of booking: shows the reserved slots and the patient's warnings, takes notes, a reason
 * and the SMS choice, and books the slots. The activity stays disabled while the reservation is
 * held, so going back from here lets BookAppointmentFragment release it.
 */
class ConfirmAppointmentFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach by casting the context, so hosting this fragment in any other activity
     * throws ClassCastException there; every later use goes through ?. in case it is null.
     */
    private var careRecordActivity: CareRecordActivity? = null
    private var selectedSlots: ArrayList<AppointmentSlot> = ArrayList()
    private var listActions: ListActions? = null
    private var warnings: ArrayList<Warning>? = null
    private var notesEdit: EditText? = null
    private var reasonEdit: EditText? = null
    private var smsBox: CheckBox? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { AnalyticsHelper.trackScreen(it, "ConfirmAppointment Screen") }
        arguments?.let {
            // A missing list becomes an empty one. book then returns without sending, rather than
            // reading the first slot of an empty list.
            selectedSlots = it.getParcelableArrayList("selectedSlotList") ?: ArrayList()
            listActions = it.getParcelable("listActions")
            // warnings may stay null and is handed to the adapter as it is.
            warnings = it.getParcelableArrayList("warning")
        }
        // The reservation is held until this screen books or is left.
        careRecordActivity?.isEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_confirm_appointment, container, false)
        // Each slot becomes its non-null, non-empty fields, one per line, with a blank line
        // between slots. For example, a slot with date "Mon 3" and time "09:00 - 09:10", and every
        // other field null or empty, shows just those two lines.
        view.findViewById<TextView>(R.id.confirm_appointment_slots)!!.text =
            selectedSlots.joinToString("\n\n") { slot ->
                listOfNotNull(slot.date, slot.time, slot.duration, slot.sessionName, slot.sessionHolder,
                    slot.locationName, slot.getSlotTypeName()).filter { it.isNotEmpty() }.joinToString("\n")
            }
        val information = view.findViewById<RecyclerView>(R.id.confirm_appointment_information)
        // Without the activity the list gets no layout manager and no adapter.
        careRecordActivity?.let {
            information!!.layoutManager = LinearLayoutManager(it)
            information.adapter = AdditionalInformationAdapter(it, null, warnings)
        }
        notesEdit = view.findViewById(R.id.confirm_appointment_notes)
        reasonEdit = view.findViewById(R.id.confirm_appointment_reason)
        smsBox = view.findViewById(R.id.confirm_appointment_sms)
        view.findViewById<View>(R.id.confirm_appointment_book)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.confirm_appointment_cancel)!!.setOnClickListener(this)
        return view
    }

    /**
     * Clicks from any other view fall through both checks and do nothing.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.confirm_appointment_book) {
            book()
        } else if (view.id == R.id.confirm_appointment_cancel) {
            // Back on the search screen the held reservation is released.
            careRecordActivity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Books the selected slots: every slot id when multi-slot booking is on, else the first one.
     */
    fun book() {
        // With no patient id or no selected slot, book returns without starting the task and
        // without telling the user.
        val patientId = careRecordActivity?.patientDetails?.patientId ?: return
        if (selectedSlots.isEmpty()) return
        val param = BookAppointmentParam()
        val booking = param.Booking()
        booking.patientId = patientId
        // With the flag on, bookingSlotIds holds every selected slot's id in list order, so slots
        // 12 and 15 give [12, 15]. With it off, only bookingSlotId is set, from the first slot.
        if (UserFeatureFlags.isMultiSlotBookingEnabled()) {
            booking.bookingSlotIds = selectedSlots.map { it.slotId }.toIntArray()
        } else {
            booking.bookingSlotId = selectedSlots[0].slotId
        }
        // Whatever the flag, slotId and slotTypeId come from the first slot only, and slotId is
        // sent as a string.
        booking.slotId = selectedSlots[0].slotId.toString()
        booking.slotTypeId = selectedSlots[0].getSlotTypeId()
        booking.notes = notesEdit?.text?.toString()
        booking.reasonText = reasonEdit?.text?.toString()
        // An unchecked box, or a missing one, sends false.
        booking.sendSms = smsBox?.isChecked == true
        // Null when the arguments held no list actions, wrapper or episode.
        booking.careEpisodeId = listActions?.careEpisodeWrapper?.episode?.id
        param.booking = booking
        BookAppointmentTask().execute(param)
    }

    /**
     * Sends the booking; a booked appointment closes this screen and the search screen, a refused
     * one shows the server's reason.
     */
    internal inner class BookAppointmentTask : AsyncTask<BookAppointmentParam, Any?, BookingAppointmentResult?>() {
        /**
         * Built on the main thread in onPreExecute and read in doInBackground.
         */
        private var connectivityChecker: ConnectivityChecker? = null

        override fun onPreExecute() {
            connectivityChecker = careRecordActivity?.let { ConnectivityChecker(it) }
            careRecordActivity?.showProgress(null, null)
        }

        override fun doInBackground(vararg params: BookAppointmentParam): BookingAppointmentResult? {
            // A null checker counts as unreachable. Returning null sends onPostExecute down the
            // not-booked path with the generic message.
            if (connectivityChecker?.isServerReachable() != true) return null
            val context: CommandContext<BookAppointmentParam?> = CommandContext()
            context.input = params[0]
            // The command is found by this class-name string, so renaming that class is not caught
            // at compile time. A returned value of another type throws ClassCastException on the
            // cast.
            return CommandRunner.execute(
                "com.beltalia.emismobile.syncmanager.commandlist.BookAppointmentCommand", context
            ).value as BookingAppointmentResult?
        }

        override fun onPostExecute(result: BookingAppointmentResult?) {
            // Progress is hidden before the isAdded check, so it goes away even when the fragment
            // has been removed.
            careRecordActivity?.hideProgress()
            // Once the fragment is detached, neither branch runs: the activity is not re-enabled
            // and no dialog appears.
            if (!isAdded) return
            val response = result?.bookingResponse
            // A null result, a null response or success false all count as not booked.
            if (response?.success == true) {
                // The activity is re-enabled only here; on the not-booked path it stays disabled
                // while the warnings dialog shows.
                careRecordActivity?.isEnabled = true
                val manager = parentFragmentManager
                // The first pop removes this screen and the second removes the entry beneath it.
                manager.popBackStack()
                manager.popBackStack()
                careRecordActivity?.showDialog(AlertDialogFragment.newInstance(getString(R.string.book_appointment), getString(R.string.appointment_booked),
                    null, null, getString(R.string.ok), RequestCode.NO_REQ_CODE.value), "Appointment_Booked")
            } else {
                // The dialog's book button tries again through BookAppointmentFragment.bookAppointment.
                careRecordActivity?.showDialog(WarningsDialog.newInstance(response?.reasonText ?: getString(R.string.appointment_not_booked),
                    getString(R.string.warning)), "Confirm_Appointment_Warning")
            }
        }
    }
}
