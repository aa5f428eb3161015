/*
 * Turns appointments and warnings into titled text cards for a RecyclerView, and builds every card
 * once in the constructor. Appointments are formatted and joined into one text block per category,
 * cancelled or future, and each block becomes a plain-text item. Warnings, when there are any,
 * become one final item whose spanned text puts a warning icon before every term. Binding copies
 * an item's title and one of its two message fields into the row.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.BookAppointmentAdditionalInfo
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.util.DateTimeUtils

internal class AdditionalInformationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private var items: MutableList<BookAppointmentAdditionalInfo> = arrayListOf()
    private val activity: CareRecordActivity
    private var appointments: List<AppointmentInformation>? = null
    private var warnings: List<Warning>? = null

    constructor(careRecordActivity: CareRecordActivity, appointments: List<AppointmentInformation>?, warnings: List<Warning>?){
        this.activity = careRecordActivity
        this.appointments = appointments
        this.warnings = warnings

        // Appointment cards are added before the warning card, so warnings always come last.
        val grouping = groupAppointments()
        buildItems(grouping)
        addWarningItem()
    }

    // Joins the formatted appointments per category (cancelled or future)
    private fun groupAppointments(): HashMap<String, String>{
        val result: HashMap<String, String> = hashMapOf()

        appointments?.let {
            if(it.size > 0){
                for (i in 0..it.size - 1) {
                    val appointment = it[i]
                    // The start time must match the "yyyy-MM-dd HH:mm:ss" pattern. Each line reads
                    // as the reformatted time, then " - ", then the session owners.
                    var formattedTime = DateTimeUtils.reformatDate(appointment.startDateTime,
                        "yyyy-MM-dd HH:mm:ss",
                        "EEE dd-MMM-yyyy 'at' HH:mm") + " - " + appointment.sessionOwners

                    // The name is matched ignoring case, and any other category value counts as
                    // future.
                    val category = if(appointment.category.equals(AppointmentCategory.CANCELLED.name, true)){
                        AppointmentCategory.CANCELLED.value
                    }
                    else{
                        AppointmentCategory.FUTURE.value
                    }
                    val value = result[category]

                    // The line break is added to every appointment except the last one in the
                    // whole list, not the last one in its category. Example: future A, cancelled
                    // B, future C give future "A\nC" and cancelled "B\n", and buildItems trims the
                    // trailing break.
                    if( i != it.size -1){
                      formattedTime = """
     $formattedTime
     
     """.trimIndent()
                    }

                    result[category] = if(value == null) formattedTime else value + formattedTime
                }
            }
        }

        return result
    }

    private fun buildItems(grouping: HashMap<String, String>){
        // Makes one item per category in HashMap iteration order, which is not defined, so the
        // cancelled and future cards may come in either order.
        grouping.entries.forEach {
           var item = BookAppointmentAdditionalInfo()
            item.title = it.key
            // Strips whitespace and control characters at both ends, which removes any trailing
            // break left by groupAppointments.
            item.message = it.value.trim { c -> c <= ' ' }
            item.visible = false
            items.add(item)
        }
    }

    private fun addWarningItem(){
        // When there are no warnings, no warning card is added.
        if(warnings != null && warnings!!.size > 0){
            val item = BookAppointmentAdditionalInfo()
            item.title = AppointmentCategory.PATIENT_WARNINGS.value
            val builder = SpannableStringBuilder()

            for (i in 0..warnings!!.size - 1) {
                var term = warnings!![i]
                var string: SpannableString
                if(i != warnings!!.size - 1){
                   // The first of the two leading spaces is the character the icon span covers,
                   // and the second is a gap before the term. Only the last term has no newline.
                   string = SpannableString("  ${term.term}\n")
                }
                else{
                    string = SpannableString("  ${term.term}")
                }

                var icon = ContextCompat.getDrawable(activity, R.drawable.ic_warning)

                if(icon != null){
                    // ImageSpan draws the drawable at its bounds, so the bounds are set to its
                    // intrinsic size first.
                    icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                }

                var span = if (icon == null) null else ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE)
                string.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(string)
            }

            // Here visible = true tells onBindViewHolder to show this spanned text rather than
            // message.
            item.displayMessage = builder
            item.visible = true
            items.add(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AdditionalInformationViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_additional_information, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AdditionalInformationViewHolder).item = items.get(position)
        holder.titleText.text = holder.item?.title

        holder.item?.let {
          // visible only chooses which message field is shown, not whether the row appears.
          if(it.visible){
              holder.bodyText.text = it.displayMessage
          }
          else{
              holder.bodyText.text = it.message
          }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class AdditionalInformationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private var container: View
        val titleText: TextView
        val bodyText: TextView
        var item: BookAppointmentAdditionalInfo? = null

        init {
            container =  itemView.findViewById<View>(R.id.additional_information_container) as View
            titleText = itemView.findViewById<View>(R.id.additional_information_title) as TextView
            bodyText = itemView.findViewById<View>(R.id.additional_information_message) as TextView
        }
    }
}
