/*
 * Lists patients with their booked slot beside a map, highlights the selected row and opens a
 * route screen when a row is booked. Binding reads the selected row from UserSessionCache. A row
 * click writes the marker and list positions there, tells the listener, then rebinds every row so
 * the highlight moves. A book click stores the spinner position and shows a PatientRouteFragment
 * that carries that row's patient. Patients without a location are drawn disabled, with a no-slots
 * text in place of the book button.
 */
package com.beltalia.emismobile.appointments.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.AppointmentsResources
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.fragments.AppointmentMapListFragment
import com.beltalia.emismobile.appointments.fragments.PatientRouteFragment
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * model may be null and may hold null entries. activity supplies colors, drawables, styles and
 * fragment navigation. selectedPosition is used only when the book button is clicked, where it is
 * copied into UserSessionCache.
 */
class AppointmentMapAdapter(
    private var model: ArrayList<out PatientDetails?>?,
    private var activity: AppointmentsActivity?,
    private val listener: AppointmentMapListFragment.OnListClickListener,
    private var selectedPosition: Int?
) : RecyclerView.Adapter<AppointmentMapAdapter.AppointmentMapViewHolder>() {

    /**
     * Appointment text of the row bound last. It is rewritten on every bind, so no value carries
     * over from one row to the next.
     */
    private var ref: String? = null

    /**
     * Looks up each row view once per holder. With the !!, a layout that lacks any of these ids
     * fails when the holder is created, not later when a row is bound.
     */
    inner class AppointmentMapViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val nameTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_patient_name)!!
        val nhsTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_nhs)!!
        val telephoneTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_telephone)!!
        val addressTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_address)!!
        val appointmentTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_appointment)!!
        val bookButton: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_book)!!
        val noSlotsTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_no_slots)!!
        val nhsLabelTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_nhs_label)!!
        val telephoneLabelTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_telephone_label)!!
        val addressLabelTextView: EmisTextView = itemView.findViewById(AppointmentsResources.ViewIds.map_list_address_label)!!
        val topView: View = itemView.findViewById(AppointmentsResources.ViewIds.horizontal_divider)!!
        val bottomView: View = itemView.findViewById(AppointmentsResources.ViewIds.vertical_divider)!!
        val mapItemView: LinearLayout = itemView.findViewById(AppointmentsResources.ViewIds.map_appointment_item_container)!!

        init {
            bookButton.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // One listener serves both the book button and the row itself, and the view id tells
            // them apart. Any click that is not on the book button selects the row.
            if (v?.id == AppointmentsResources.ViewIds.map_list_book) {
                var patientDetails: PatientDetails? = null
                var patientRouteFragment: PatientRouteFragment? = null

                // Stored before the fragment is built, so it is saved even when no fragment ends
                // up shown.
                if (selectedPosition != null) {
                    UserSessionCache.setSpinnerPosition(selectedPosition!!)
                }

                // adapterPosition is NO_POSITION while the row is being removed or rebound. That
                // case and a null patient entry both leave patientRouteFragment null, so nothing
                // is shown.
                if (model != null && adapterPosition != RecyclerView.NO_POSITION) {
                    patientDetails = model!![adapterPosition]
                    if (patientDetails != null) {
                        patientRouteFragment = PatientRouteFragment()
                        val bundle = Bundle()
                        // The patient goes into the fragment arguments as a Parcelable under the
                        // key "patientDetails".
                        bundle.putParcelable("patientDetails", patientDetails)
                        patientRouteFragment.arguments = bundle
                    }
                }

                patientRouteFragment?.let {
                    activity?.showFragment(AppointmentsResources.ViewIds.base_route_map_container,
                        it,
                        "Base_Route_Map_Container",
                        true)
                }
            } else {
                // The listener runs after the marker position is stored but before the list
                // position is. The list position must be set before notifyDataSetChanged, because
                // every rebind compares against it. For example, clicking row 2 after row 0
                // repaints row 0 with the normal background and row 2 with the selected one.
                UserSessionCache.setMarkerPosition(bindingAdapterPosition)
                listener.onItemClick(bindingAdapterPosition)
                UserSessionCache.setSelectedListPosition(bindingAdapterPosition)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Nothing is bound for a null or empty model, and a null entry returns before any view is
     * touched. Otherwise both branches of each choice set the background, style, visibility and
     * enabled state, because recycled holders would keep the previous row's look.
     */
    override fun onBindViewHolder(holder: AppointmentMapViewHolder, position: Int) {
        if (model != null) {
            if (model?.size != 0) {
                val selectedData = model!![position] ?: return
                if ((UserSessionCache.getSelectedListPosition()) == position) {
                    activity?.let {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(it.applicationContext, AppointmentsResources.ColorIds.selected_item_background))
                    }
                } else {
                    activity?.let {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(it.applicationContext, AppointmentsResources.ColorIds.item_background))
                    }
                }
                // Tablets show only the top divider. Phones hide both dividers and draw the
                // container with its own background drawable instead.
                if (AppUtils.isTablet) {
                    holder.topView.visibility = View.VISIBLE
                    holder.bottomView.visibility = View.GONE
                } else {
                    holder.topView.visibility = View.GONE
                    holder.bottomView.visibility = View.GONE
                    activity?.let {
                        holder.mapItemView.background = ContextCompat.getDrawable(it, AppointmentsResources.DrawableIds.map_item_background)
                    }
                }
                holder.nameTextView.text = selectedData.name
                holder.nhsTextView.text = selectedData.primaryIdentifier
                holder.telephoneTextView.text = selectedData.homePhone
                holder.addressTextView.text = selectedData.address

                val appointmentModel: Slot? = selectedData.slot

                // Slots whose session id is the negated user id show a dedicated label instead of the time.
                ref = AppUtils.getHostAndPort(appointmentModel?.startDateTime)
                // Example: for a user id of 42, a slot with sessionId -42 matches. If activity is
                // null, ref becomes null and the row shows no appointment text.
                if (UserSessionCache.getUser()?.userId != null && appointmentModel?.sessionId == UserSessionCache.getUser()?.userId!! * -1) {
                    ref = activity?.resources?.getString(AppointmentsResources.AppointmentsStrings.user_session_slot)
                }

                holder.appointmentTextView.text = ref

                // Without a location the item is shown disabled.
                if(selectedData.location == null) {
                    // Every label and value takes a disabled style, and the book button gives way
                    // to the no-slots text. A disabled itemView does not deliver its click, so
                    // such a row cannot be selected.
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nhsLabelTextView, AppointmentsResources.StyleIds.disabled_label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.telephoneLabelTextView, AppointmentsResources.StyleIds.disabled_label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.addressLabelTextView, AppointmentsResources.StyleIds.disabled_label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nameTextView, AppointmentsResources.StyleIds.disabled_label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nhsTextView, AppointmentsResources.StyleIds.disabled_value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.telephoneTextView, AppointmentsResources.StyleIds.disabled_value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.addressTextView, AppointmentsResources.StyleIds.disabled_value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.appointmentTextView, AppointmentsResources.StyleIds.disabled_label_text)
                    holder.bookButton.visibility = View.GONE
                    holder.noSlotsTextView.visibility = View.VISIBLE
                    holder.itemView.isEnabled = false
                }
                else {
                    // Resets the normal styles, the book button and the enabled state, undoing any
                    // disabled look left by an earlier row.
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nhsLabelTextView, AppointmentsResources.StyleIds.label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.telephoneLabelTextView, AppointmentsResources.StyleIds.label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.addressLabelTextView, AppointmentsResources.StyleIds.label_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nameTextView, AppointmentsResources.StyleIds.name_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.nhsTextView, AppointmentsResources.StyleIds.value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.telephoneTextView, AppointmentsResources.StyleIds.value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.addressTextView, AppointmentsResources.StyleIds.value_text)
                    AppUtils.setTextAppearanceCompat(this.activity, holder.appointmentTextView, AppointmentsResources.StyleIds.label_text)
                    holder.bookButton.visibility = View.VISIBLE
                    holder.noSlotsTextView.visibility = View.GONE
                    holder.itemView.isEnabled = true
                }

                // The color is set after the text appearance, which could otherwise replace it.
                // Status strings are matched exactly, including case.
                if (selectedData.patientStatus == "Deceased" && activity != null) {
                    holder.nameTextView.setTextColor(ContextCompat.getColor(activity!!, AppointmentsResources.ColorIds.deceased_patient_text))
                } else if (selectedData.patientStatus == "Inactive" && activity != null) {
                    holder.nameTextView.setTextColor(ContextCompat.getColor(activity!!, AppointmentsResources.ColorIds.inactive_patient_text))
                }
            }
        }
    }

    /**
     * The layout is inflated without attaching it, because RecyclerView adds the row to the parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppointmentMapViewHolder {
        return AppointmentMapViewHolder(
            LayoutInflater.from(activity)
                .inflate(AppointmentsResources.LayoutIds.appointment_map_list_item, parent, false)
        )
    }

    /**
     * An empty or null model still reports one row, which onBindViewHolder leaves unbound. For
     * example, sizes 0, null and 3 give 1, 1 and 3.
     */
    override fun getItemCount(): Int {
        return when {
            model?.size == 0 -> {
                1
            }
            else -> {
                model?.size ?: 1
            }
        }
    }
}
