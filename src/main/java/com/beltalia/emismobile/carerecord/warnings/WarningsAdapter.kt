/*
 * Shows warnings in a RecyclerView, one row per warning term, after passing the given list through
 * AppUtils.removeDuplicateWarnings once at construction. Each bind reads the PatientConsent for
 * consentId from a store made by GsonProvider.create(). The shared-record icon goes at the left of
 * the row only when that consent exists, is recorded, and the warning's organisationIdVal is
 * non-empty. Every other case clears the icon.
 */
package com.beltalia.emismobile.carerecord.warnings

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.util.AppUtils

internal class WarningsAdapter(
    private val activity: Activity,
    warningList: ArrayList<Warning>?,
    private val consentId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null when the constructor gets a null list, and getItemCount turns that into zero
     * rows.
     */
    private var warnings: List<Warning>? = null
    /**
     * Both this and consent are overwritten on every onBindViewHolder call, so they only hold what
     * the latest bind looked up.
     */
    private var consentStore: CareRecordStore? = null
    private var consent: PatientConsent? = null

    init {
        if (warningList != null) {
            warnings = AppUtils.removeDuplicateWarnings(warningList)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_warning, parent, false)
        return WarningViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val warning = warnings?.get(position)?.term
        (holder as WarningViewHolder).warningText.text = warning
        // The store and consent are fetched again for each row rather than once, so each bind
        // reflects the store's current consent.
        consentStore = GsonProvider.create()
        consent = consentStore?.getPatientConsent(consentId)
        if (consent != null) {
            if (consent?.isRecorded!!) {
                if (!TextUtils.isEmpty(warnings?.get(position)?.organisationIdVal)) {
                    holder.warningText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_shared_record), null, null, null)
                } else {
                    // The icon is cleared explicitly because a recycled holder may still carry the
                    // icon set for an earlier row.
                    holder.warningText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            } else {
                holder.warningText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        } else {
            holder.warningText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    inner class WarningViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // each data item is just a string in this case
        private val cardView: View
        val warningText: TextView

        init {
            cardView = v
            warningText = v.findViewById<View>(R.id.warning_content) as TextView
        }
    }

    override fun getItemCount(): Int {
        return if (warnings == null) 0 else warnings!!.size
    }
}
