/*
 * Binds paged patient search results into RecyclerView rows and starts a download for the patient
 * whose row is tapped. PagedListAdapter supplies the items, which may be null placeholders, and
 * diffs pages with PatientSearchAddedDetails.diffCallback. onCreateViewHolder always builds a
 * PatientViewHolder, which finds its text views once and listens for taps on its item layout. A
 * tap stores the patient's GUID in the fragment view model's saved state, then runs
 * DownloadCoroutine in the fragment's view lifecycle scope. clickEnabled is shared by binding and
 * clicking: taps are ignored while it is false, and each bind sets it back to true.
 */
package com.beltalia.emismobile.appointments.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.appointments.fragments.DownloadCoroutine
import com.beltalia.emismobile.appointments.fragments.PatientSearchFragment
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import kotlinx.coroutines.launch

class PatientSearchAdapter(private val context: Context, private val fragment: PatientSearchFragment)
    : PagedListAdapter<PatientSearchAddedDetails, RecyclerView.ViewHolder>(PatientSearchAddedDetails.diffCallback)
{
    private var loadingLayout: LinearLayout? = null
    /**
     * Read by every row's click handler; setting it false makes taps do nothing until the next row
     * is bound.
     */
    var clickEnabled: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return PatientViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.patient_search_item, parent, false),
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is PatientViewHolder)
        {
            // Any bind re-enables taps on all rows, because the flag belongs to the adapter.
            clickEnabled = true
            val patient: PatientSearchAddedDetails?= getItem(position)
            // Only the Deceased and Inactive Patient statuses replace this colour.
            var colorId: Int = R.color.colorDefault

            if (patient != null)
            {
                holder.nameText.text = patient.displayName
                // Any other non-empty status still appends a space followed by an empty styled
                // span.
                if (!(TextUtils.isEmpty(patient.status)))
                {
                    var status = ""
                    if (patient.status == "Deceased")
                    {
                        status = "Deceased"
                        colorId = R.color.colorDeceased
                    }
                    else if (patient.status == "Inactive Patient")
                    {
                        // The stored value Inactive Patient is shown in its shorter form.
                        status = "Inactive"
                        colorId = R.color.colorInactive
                    }
                    holder.nameText.append(" ")
                    // The status label is italic and drawn at three quarters of the name's text
                    // size.
                    val str = SpannableString(status)
                    str.setSpan(StyleSpan(Typeface.ITALIC), 0, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    str.setSpan(RelativeSizeSpan(0.75f), 0, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.nameText.append(str)
                }
                holder.nameText.setTextColor(ContextCompat.getColor(context, colorId))
            }

            // A null patient or address leaves an empty string, which clears any text left from a
            // recycled row.
            var address = ""
            patient?.address?.let {
                // Each part that is set is followed by ", ".
                address = listOf(it.houseNameFlatNumber, it.numberAndStreet, it.village, it.town, it.county, it.postcode, it.country)
                    .joinToString("") { part -> if (part.isNullOrEmpty()) "" else "$part, " }
                // Drops the trailing separator: with only house "12" and town "Leeds" set, the
                // join gives "12, Leeds, " and this cuts it to "12, Leeds". With every part empty,
                // the length check skips the cut.
                if ((address.length >= 2) && (address[address.length - 2] == ','))
                {
                    address = address.substring(0, address.length - 2)
                }
            }
            holder.addressText.text = address

            holder.phoneText.text = patient?.patientContactDetailsHomePhone ?: ""

            // Falls back to an empty string when there is no patient or the lookup returns null.
            val primary: String = patient?.let {
                AppUtils.getPrimaryNumber(patient.patientIdentifier)
            } ?: ""
            holder.phoneCodeText.text = primary

            // With English month names, the patterns turn 1980-05-17T00:00:00 into 17-May-1980.
            val dateOfBirth =
                if (patient == null) ""
                else DateTimeUtils.reformatDate(patient.dateOfBirth, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
            holder.dateText.text = dateOfBirth
        }
        else if (holder is LoadingViewHolder)
        {
            loadingLayout?.visibility = View.VISIBLE
        }
    }

    inner class LoadingViewHolder
    protected constructor() : RecyclerView.ViewHolder(null!!)

    /**
     * A holder for RecyclerView to improve the performance by caching views, avoiding multiple inflations
     */
    inner class PatientViewHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener
    {
        private var itemLayout: RelativeLayout

        val nameText: TextView
        val addressText: TextView
        val phoneText: TextView
        val phoneCodeText: TextView
        val dateText: TextView

        init
        {
            itemLayout = view.findViewById(R.id.recyclerView_Item_ParentLayout)!!

            nameText = view.findViewById(R.id.txt_search_result_item_name)!!
            addressText = view.findViewById(R.id.txt_search_result_item_address)!!
            phoneText = view.findViewById(R.id.txt_search_result_item_telnum)!!
            phoneCodeText = view.findViewById(R.id.txt_search_result_item_telnum_code)!!
            dateText = view.findViewById(R.id.txt_search_result_item_date)!!

            itemLayout.setOnClickListener(this)
        }

        override fun onClick(v: View)
        {
            if (clickEnabled)
            {
                // NO_POSITION means the row no longer maps to an adapter item, for example during
                // a removal, so the tap is dropped.
                val index = bindingAdapterPosition
                if (index == RecyclerView.NO_POSITION) return
                // Null placeholders for pages not yet loaded ignore taps.
                val patient = getItem(index)
                if (patient != null)
                {
                    // The GUID is recorded before the download starts. If the view model is null,
                    // this step is skipped but the download still runs.
                    fragment.viewModel?.savedState?.set("patientSearchAddedGuid", patient.patientGuid)
                    // Tied to the fragment's view lifecycle, so the work is cancelled when that
                    // view is destroyed.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        DownloadCoroutine(fragment, patient)
                    }
                }
            }
        }
    }
}
