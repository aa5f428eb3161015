/*
 * Binds a list of Immunisation records to rows that show the term, the date, a history-count badge
 * and a shared-organisation icon. Each row's holder keeps the Immunisation bound to it. Tapping
 * the badge passes that record to the HistoryCountListener, while tapping anywhere else on the row
 * opens an ImmunisationDetailFragment dialog through the CareRecordActivity. The companion
 * functions give the inner holder access to the adapter's listener and activity.
 */
package com.beltalia.emismobile.carerecord.immunisation.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.immunisation.ImmunisationDetailFragment
import com.beltalia.emismobile.entities.Immunisation

class ImmunisationAdapter(immunisations: List<Immunisation>, activity: CareRecordActivity?, historyListener: HistoryCountListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are copied from the constructor in init. Only activity can actually arrive as null.
     */
    private var immunisations: List<Immunisation>? = null
    private var activity: CareRecordActivity? = null
    private var historyListener: HistoryCountListener? = null

    init {
        this.immunisations = immunisations
        this.activity = activity
        this.historyListener = historyListener
    }

    inner class ImmunisationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * This is set in onBindViewHolder before the row is shown, and onClick reads it to know
         * which record was tapped.
         */
        lateinit var immunisation: Immunisation
        val titleView: TextView = itemView.findViewById(R.id.immunisation_term)!!
        val subtitleView: TextView = itemView.findViewById(R.id.immunisation_date)!!
        val badgeView: TextView = itemView.findViewById(R.id.history_count)!!

        init {
            // The badge and the whole row share one listener, and onClick tells them apart by view
            // ID.
            badgeView.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.history_count -> {
                    getHistoryListener(this@ImmunisationAdapter)?.showHistory(this@ImmunisationViewHolder.immunisation)
                }
                else -> openImmunisationDetail(this@ImmunisationAdapter, this@ImmunisationViewHolder.immunisation)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_immunisation, parent, false)
        return ImmunisationViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val immunisation = immunisations?.get(position)
        val holderItem = holder as ImmunisationViewHolder
        // The !! requires every position in the list to hold a non-null Immunisation.
        holderItem.immunisation = immunisation!!
        holderItem.titleView.text = immunisation.term
        holderItem.subtitleView.text = immunisation.date
        val itemCount = immunisation.items?.size
        if (null != itemCount) {
            // For example, 3 history items make the badge visible with the text "3", and an empty
            // list hides it with GONE.
            if (0 < itemCount) {
                holderItem.badgeView.visibility = View.VISIBLE
                holderItem.badgeView.text = itemCount?.toString()
            } else {
                holderItem.badgeView.visibility = View.GONE
            }
        }

        // A non-empty organisation ID puts the shared-organisation icon at the start of the title.
        // Nothing is drawn if activity is null.
        if(!immunisation.organisationIdVal.isNullOrEmpty()) {
            activity?.let {
                holderItem.titleView.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(it, R.drawable.ic_shared_organisation), null, null, null
                )
            }
        }else{
            // Clearing the drawables means a holder rebound to a record without an organisation ID
            // does not keep an icon from an earlier bind.
            holderItem.titleView.setCompoundDrawablesWithIntrinsicBounds(
                null, null, null, null
            )
        }
    }

    override fun getItemCount(): Int {
        // Returns 0 when the list is null.
        return immunisations?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Every position is its own view type, so holders are pooled per position rather than
        // shared across rows.
        return position
    }

    companion object {
        /**
         * The inner view holder reads the adapter's private listener through this function.
         */
        fun getHistoryListener(immunisationAdapter: ImmunisationAdapter) : HistoryCountListener?{
            return immunisationAdapter.historyListener
        }
        fun openImmunisationDetail(immunisationAdapter: ImmunisationAdapter, immunisation: Immunisation){
            // Does nothing when the adapter has no activity. Otherwise it passes the record under
            // the "immunisation" key, which the detail fragment reads.
            immunisationAdapter.activity?.let {
                    activity ->
                val detailFragment = ImmunisationDetailFragment()
                val bundle = Bundle()
                bundle.putParcelable("immunisation", immunisation)
                detailFragment.arguments = bundle
                activity.showDialogFragment(detailFragment, "Immunisation_Detail")
            }
        }
    }
}
