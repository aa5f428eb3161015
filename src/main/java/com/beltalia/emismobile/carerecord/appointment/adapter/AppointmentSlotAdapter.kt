/*
 * Binds appointment slots to RecyclerView rows and turns taps into either a single booking choice
 * or a multi-slot selection. In single-select mode a row tap checks for offline mode, refreshes
 * the session inside the activity's lifecycle scope and passes the chosen slot to the
 * EpisodeListener. In multi-select mode each checkbox updates the slot's isSelected flag, the
 * shared selectedCount and the caller's selectedAppointments list, with a cap of three.
 * isMultiSelectEnabled decides both whether checkboxes are drawn and which click branch runs, so
 * rows bound before it changes keep their old checkbox state until they are bound again.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.EpisodeListener
import com.beltalia.emismobile.carerecord.appointment.model.AppointmentSlot
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.resources.ResourceConstants
import kotlinx.coroutines.launch

class AppointmentSlotAdapter(
    private val appointments: List<AppointmentSlot>,
    private val careRecordActivity: CareRecordActivity,
    private val selectedAppointments: ArrayList<AppointmentSlot>?,
    private var isMultiSelectEnabled: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * Optional; when it is null, selections still update the list and count, but nothing is told
     * about them.
     */
    private var selectionListener: EpisodeListener? = null

    fun setSelectionListener(selectionListener: EpisodeListener?) {
        this.selectionListener = selectionListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.book_appointment_slot_item, parent, false)
        val viewHolder: RecyclerView.ViewHolder = AppointmentViewHolder(view)

        return viewHolder
    }

    /**
     * Every text field is overwritten on each bind, so a reused holder never shows an earlier
     * slot's values.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val appointment = appointments[position]
        val viewHolder = holder as AppointmentViewHolder
        viewHolder.appointment = appointment
        viewHolder.dateText.text = appointment.date
        viewHolder.timeText.text = appointment.time
        viewHolder.durationText.text = appointment.duration
        viewHolder.sessionHolderText.text = appointment.sessionHolder
        viewHolder.sessionNameText.text = appointment.sessionName

        // Hide the date when it repeats the previous slot's date
        if ((position > 0) && (appointments[position - 1].date.equals(
                appointment.date,
                ignoreCase = true
            ))
        ) {
            // Any row after the first can hide its date. The first row always shows it.
            viewHolder.dateText.visibility = View.GONE
        } else {
            // Example: slots dated Mon, Mon, Tue show the date on rows 0 and 2 only; the
            // comparison ignores case.
            viewHolder.dateText.visibility = View.VISIBLE
        }

        if (isMultiSelectEnabled) {
            viewHolder.checkBox.visibility = View.VISIBLE
            // The checkbox mirrors the slot's stored isSelected flag, so ticks survive scrolling
            // and rebinding.
            viewHolder.checkBox.isChecked = appointment.isSelected

        } else {
            viewHolder.checkBox.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return appointments.size
    }


    override fun getItemViewType(position: Int): Int {
        // Every position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position
    }


    inner class AppointmentViewHolder(mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener {
        /**
         * Set on each bind; the single-select click path reads it.
         */
        var appointment: AppointmentSlot? = null
        var dateText: TextView
        var timeText: TextView
        var durationText: TextView
        var sessionHolderText: TextView

        var sessionNameText: TextView
        private var itemLayout: LinearLayout
        var checkBox: AppCompatCheckBox
        private var clickListener: View.OnClickListener? = null

        init {
            dateText = itemView.findViewById(R.id.book_appointment_date_val)!!
            timeText = itemView.findViewById(R.id.book_appointment_at_val)!!
            durationText = itemView.findViewById(R.id.book_appointment_duration_val)!!
            sessionHolderText = itemView.findViewById(R.id.book_appointment_ses_holder_val)!!
            sessionNameText = itemView.findViewById(R.id.book_appointment_ses_name_val)!!
            itemLayout = itemView.findViewById(R.id.book_appointment_search_item_parent)!!
            // The row layout, the checkbox and the whole item view all send clicks here, and
            // onClick tells them apart by view id.
            itemLayout.setOnClickListener(this)

            checkBox = itemView.findViewById(R.id.multiSelectCheckBox)!!

            checkBox.setOnClickListener(this)
            clickListener = this
            itemView.setOnClickListener(clickListener)
        }

        override fun onClick(view: View) {
            // A row tap only picks a slot when multi-select is off; in multi-select mode, taps on
            // the row layout match neither branch, so only the checkbox acts.
            if ((view.id == R.id.book_appointment_search_item_parent) && !isMultiSelectEnabled
            ) {
                UserSessionCache.getUser()?.let {
                    // Offline users get the activity's offline alert, and the slot is not added.
                    if (it.loginMode == LoginMode.OFFLINE.name) {
                        careRecordActivity.showOfflineAlert()
                        return
                    }
                }
                careRecordActivity.lifecycleScope.launch {
                    // Runs in the activity's lifecycle scope, so the work is cancelled if the
                    // activity is destroyed first.
                    val isSessionRefreshed =
                        SessionRefreshHelper.checkAndRefreshSession(careRecordActivity)
                    // When checkAndRefreshSession returns true, the activity's onSessionRefreshed
                    // runs instead and the slot is not added; only a false result adds it.
                    if (isSessionRefreshed) {
                        careRecordActivity.onSessionRefreshed()
                    } else {
                        // This path appends the slot without checking whether the list already
                        // holds it.
                        appointment?.let { selectedAppointments?.add(it) }
                        selectionListener?.setEpisodes(selectedAppointments)
                    }
                }

            }
            if (view.id == R.id.multiSelectCheckBox) {
                val checkBox = view as AppCompatCheckBox
                // By the time onClick runs, the checkbox has already toggled, so isChecked holds
                // the new state.
                val pos = adapterPosition
                // At most three slots can be selected at once
                if (selectedCount == 3 && checkBox.isChecked) {
                    // Ticking a fourth slot is undone at once: with the count at 3 and the box now
                    // checked, it is unchecked again and a dialog explains the limit, leaving the
                    // list and count unchanged.
                    checkBox.isChecked = false

                    val dialogTitle =
                        AppUtils.getStringResource(R.string.book_appointment_exceed_title)
                    val dialogMessage =
                        AppUtils.getStringResource(R.string.book_appointment_exceed_message)
                    val dialogButton = AppUtils.getStringResource(R.string.book_appointment_exceed_button)
                    val exceedPopUp = AlertDialogFragment.newInstance(
                        dialogTitle,
                        dialogMessage,
                        null,
                        null,
                        dialogButton,
                        RequestCode.REQ_CODE_NO_ACCESS.value
                    )
                    exceedPopUp.show(
                        careRecordActivity.supportFragmentManager,
                        "BookAppointmentSlotExceedPopup"
                    )
                    return
                }
                val selectedEpisode = appointments[pos]
                // Stores the new state on the slot itself so that onBindViewHolder restores it.
                appointments[pos].isSelected = checkBox.isChecked
                if (checkBox.isChecked) {
                    // Example: with two slots ticked, ticking a third raises the count to 3 and
                    // adds it; the next tick then hits the limit above.
                    selectedCount++
                    if (selectedAppointments != null && !selectedAppointments.contains(selectedEpisode)) {
                        // The contains check stops a slot from being listed twice if the caller's
                        // list already held it.
                        selectedAppointments.add(selectedEpisode)
                    }
                } else {
                    // Unticking removes every list entry with the same slotId, not only this exact
                    // object.
                    selectedCount--
                    removeMatchingAppointment(selectedEpisode, selectedAppointments)
                }
                // The listener gets the whole list and the new count after each tick or untick.
                selectionListener?.setEpisodesAt(selectedAppointments, selectedCount)
            }
        }
    }

    /**
     * Shared by all rows and starts at 0; it is not derived from the isSelected flags, so slots
     * that arrive already selected are not counted.
     */
    var selectedCount: Int = 0

    fun setMultiSelectEnabled(multiSelectEnabled: Boolean) {
        // Only changes the flag; rows already bound keep their checkbox visibility until they are
        // bound again.
        isMultiSelectEnabled = multiSelectEnabled
    }

    companion object {
        private fun removeMatchingAppointment(
            appointment: AppointmentSlot?,
            list: MutableList<AppointmentSlot>?
        ) {
            // A null list gives a null iterator, so the loop never runs; a null appointment
            // matches items whose slotId is null.
            val iterator = list?.iterator()
            while (iterator?.hasNext() == true) {
                val item = iterator.next()
                if (appointment?.slotId == item?.slotId) {
                    iterator.remove()
                }
            }
        }
    }
}
