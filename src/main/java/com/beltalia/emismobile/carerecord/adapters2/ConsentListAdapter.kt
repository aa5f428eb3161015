/*
 * Shows a list of patient consents, one row per consent, and reports row taps to an
 * ItemSelectionListener. onCreateViewHolder inflates a row. onBindViewHolder stores the consent on
 * the holder and fills its summary line. When the row is tapped, the holder passes that stored
 * consent to the listener, so a row has to be bound before a tap can pass its consent on.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.framework.view.EmisTextView

class ConsentListAdapter(
    private val consents: List<PatientConsent>?,
    private val careRecordActivity: CareRecordActivity,
    private val adapterCallback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pending_consent, parent, false)
        return ConsentViewHolder(view)
    }

    /**
     * The consent is kept on the holder so the click handler can read it. The summary shows
     * ConsentReason.Other's display text whenever consentSource is non-empty, and otherwise the
     * consent notes, with null notes shown as empty text. A null consent leaves the row's text as
     * it was.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ConsentViewHolder).consent = consents?.get(position)
        val consent = holder.consent
        if (consent != null) {
            val text =
                if (!TextUtils.isEmpty(consent.consentSource)) ConsentReason.Other.displayText else consent.consentNotes
            holder.summaryText.text = text ?: ""
        }
    }

    /**
     * A null list counts as zero rows.
     */
    override fun getItemCount(): Int = consents?.size ?: 0

    /**
     * Each position is its own view type, so a holder is only reused for that same position.
     */
    override fun getItemViewType(position: Int): Int = position

    inner class ConsentViewHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val summaryText: EmisTextView = view.findViewById(R.id.summary_pending_inactive_consent_item)!!
        var consent: PatientConsent? = null

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            adapterCallback.onItemSelected(adapterPosition, consent!!)
        }
    }
}
