package com.beltalia.emismobile.appointments.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.appointments.data.AppointmentDataSource
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner

/**
 * Clicks reach the activity only through safe calls, so a null activity makes row clicks do
 * nothing.
 */
class SlotAdapter(private var slots: ArrayList<Slot>, private val activity: AppointmentsActivity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private var slotCounts: AppointmentDataSource? = null
    private var currentSlot: Slot? = null

    /**
     * ViewHolder for a slot
     */
    inner class SlotViewHolder(
        view: View
    ): RecyclerView.ViewHolder(view), View.OnClickListener {
        // Information about the patient
        val patientName: TextView = view.findViewById(R.id.offline_patient_name)!!
        val patientAddress: TextView = view.findViewById(R.id.offline_address)!!

        // Clickable item layout and its labels
        private val container: LinearLayout = view.findViewById(R.id.paper_consultation_slot_item_layout)!!
        private val matchPatientLabel: TextView = view.findViewById(R.id.e_paper_match_patient)!!
        val errorLabel: TextView = view.findViewById(R.id.e_slot_unfinished_error_label)!!

        /**
         * Register click listeners to the container and the match patient action label
         */
        init {
            container.setOnClickListener(this)
            matchPatientLabel.setOnClickListener(this)
        }

        /**
         * Handle click events on the data container or the match patient action label
         */
        override fun onClick(view: View?) {
            val id = view?.id
            // The slot is read at the row's position when clicked, not when bound, so it follows
            // any shift in the list.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val slot = slots[position]
            // The container and the match label share this listener; the view id picks the action,
            // and any other id is ignored.
            when(id) {
                R.id.paper_consultation_slot_item_layout -> {
                    val activityTitle = activity?.getString(R.string.careRecordTitle)

                    // Start the care record with no associated patient card
                    activity?.startCareRecord(slot, activityTitle,  null)
                }
                R.id.e_paper_match_patient -> {
                    activity?.startPatientSearch(activity.getString(R.string.patientSearchTitle), true, slot)
                }
            }
        }
    }

    /**
     * Set the row data from the current adapter position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slotHolder = holder as SlotViewHolder

        // This is overwritten on every bind, so it holds the last row bound, not the row on screen
        // or the one clicked.
        currentSlot = slots[position]

        // Get the patient details for the slot
        val context = CommandContext<Any>()
        val extras = ActivityExtras()
        extras.slot = currentSlot
        context.input = extras
        // The command is named by a string, so the compiler does not check this name against the
        // command.
        val action = "com.beltalia.emismobile.carerecord.common.commandlist.GetPatientDetails"
        val result = CommandRunner.execute(action, context)
        // The result comes back in value; the cast throws if it holds null or anything other than
        // PatientDetails.
        val patientDetails = result.value as PatientDetails

        // Get the appointment count for this patient
        slotCounts = AppointmentDataProvider.createDataSource()
        // With no data source the count falls back to zero, which hides the label.
        val count = slotCounts?.getAppointmentCount(patientDetails.internalId) ?: 0

        // Assign the names and address to the holder
        slotHolder.patientName.text = patientDetails.name
        slotHolder.patientAddress.text = patientDetails.address

        // If the slot contains data then show the error label
        if(count > 0) {
            // Both branches set visibility because a recycled holder keeps the previous row's
            // state; INVISIBLE keeps the label's space, so the row height stays the same.
            slotHolder.errorLabel.visibility = View.VISIBLE
        } else {
            slotHolder.errorLabel.visibility = View.INVISIBLE
        }

    }

    /**
     * Create the view holder for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.fragment_paper_slot_item, parent, false)
        return SlotViewHolder(v)
    }

    /**
     * Provide the count of slots to fill the list
     */
    override fun getItemCount(): Int {
        return slots.size
    }

    override fun getFilter(): Filter {
        TODO("Not yet implemented")
    }

}
