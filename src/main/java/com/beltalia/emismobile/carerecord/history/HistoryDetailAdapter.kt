/*
 * Draws one row for each history item of a single entry and opens that item's detail dialog when
 * its row is tapped. init fills one list according to the entry's type. getItemCount and
 * onBindViewHolder both check the lists in the same order (immunisations, investigations, health
 * statuses) and use the first non-empty one. Each row's text is built by buildDetailText from a
 * list of strings and a colour array matched to it by position. updateOrganisationIcon marks rows
 * that carry an organisation id. A tap passes the entry and the row index saved at bind time to a
 * companion function, which shows the matching detail dialog.
 */
package com.beltalia.emismobile.carerecord.history

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.healthstatus2.HealthStatusDetailDialog
import com.beltalia.emismobile.carerecord.immunisation.ImmunisationDetailFragment
import com.beltalia.emismobile.carerecord.investigation.InvestigationDetailFragment
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * Shows the history rows of one entry. The runtime type of entry (Immunisation, ValueEntry or
 * HealthStatus) decides which list is filled and how rows are drawn.
 */
class HistoryDetailAdapter(private val entry: SharedOrgListener, private val activity: CareRecordActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * The entry's term. Immunisation and health status rows always start with it; investigation
     * rows use it only when the child has no term of its own.
     */
    private var title: String? = null
    private var immunisations: List<Immunisation>? = null
    /**
     * Added after every investigation value; used by no other row type.
     */
    private var unit: String? = null
    private var investigations: List<ValueEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null

    inner class HistoryViewHolder(private val view: View): RecyclerView.ViewHolder(view), View.OnClickListener
    {
        // Set on each bind, so a tap reports the position this holder was last bound to.
        var index: Int = 0
        // The !! throws NullPointerException at holder creation if the item layout lacks either
        // view.
        val contentView: TextView = view.findViewById(CareRecordResources.ViewIds.history_detail_item_content)!!
        val dateView: TextView = view.findViewById(CareRecordResources.ViewIds.history_detail_item_date)!!

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {

            // The three checks are separate ifs. Each smart-casts entry and passes it with this
            // holder's index to the matching companion function.
            if (entry  is Immunisation)
            {
                entry?.let { showImmunisationDetail(this@HistoryDetailAdapter, it, index) }
            }
            if (entry is ValueEntry)
            {
                entry?.let { showInvestigationDetail(this@HistoryDetailAdapter, it, index) }
            }
            if (entry is HealthStatus)
            {
                entry?.let { showHealthStatusDetail(this@HistoryDetailAdapter, it, index) }
            }
        }
    }

    /**
     * If entry matches none of these types, every list stays null and getItemCount returns 0.
     */
    init
    {
        // The checks are separate ifs, so every type the entry matches fills its own fields.
        if (entry  is Immunisation)
        {
            title =  entry.term
            immunisations = entry.items
        }
        if (entry  is ValueEntry)
        {
            title =  entry.term
            unit = entry.units
            investigations = entry.children
        }
        if (entry is HealthStatus)
        {
            // Only the health status title goes through nullToEmpty; the other two types take term
            // as it is.
            title =  AppUtils.nullToEmpty(entry.term)
            healthStatuses = entry.items
        }
    }

    /**
     * viewType is ignored, so every position uses the same item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.history_detail_item, parent, false)
        return HistoryViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Checked in the same order as getItemCount, so a position always indexes the list that
        // was counted.
        if (hasImmunisations()) {
            val immunisation = immunisations?.get(position)
            val myHolder = holder as HistoryViewHolder
            myHolder.index = position
            val components: MutableList<String?> = ArrayList()
            components.add(title)
            // Associated text is added only when present. The colour array always has two entries,
            // which is enough for one or two components.
            if (!TextUtils.isEmpty(immunisation?.associatedText)) {
                components.add(immunisation?.associatedText)
            }
            val colours = intArrayOf(
                CareRecordResources.ColorResources.history_term,
                CareRecordResources.ColorResources.history_text
            )
            val text = buildDetailText(components, colours)
            myHolder.contentView.text = text
            myHolder.dateView.text = immunisation?.date
            updateOrganisationIcon(myHolder, immunisation?.organisationIdVal)
        } else if (hasInvestigations()) {
            val investigation = investigations?.get(position)
            val myHolder = holder as HistoryViewHolder
            myHolder.index = position
            val components: MutableList<String?> = ArrayList()
            // The child's own term is preferred and the entry's title is the fallback.
            if (TextUtils.isEmpty(investigation?.term)) components.add(title) else components.add(investigation?.term)
            if (!TextUtils.isEmpty(investigation?.value)) {
                var labResult = investigation?.value
                // Example: a value of "5.2" with a unit of "mmol/L" becomes "5.2 mmol/L", coloured
                // as a single component.
                if (!TextUtils.isEmpty(unit)) {
                    labResult =
                        if (labResult != null && labResult.isNotEmpty()) "${labResult} $unit" else unit
                }
                components.add(labResult)
            }
            if (!TextUtils.isEmpty(investigation?.associatedText)) {
                components.add(investigation?.associatedText)
            }
            // Colours are matched to components by position, so the value colour is left out
            // when a row has no value.
            val colours = if (!TextUtils.isEmpty(investigation?.value)) intArrayOf(
                CareRecordResources.ColorResources.history_term,
                CareRecordResources.ColorResources.history_value,
                CareRecordResources.ColorResources.history_text
            ) else intArrayOf(
                CareRecordResources.ColorResources.history_term,
                CareRecordResources.ColorResources.history_text
            )
            val text = buildDetailText(components, colours)
            myHolder.contentView.text = text
            myHolder.dateView.text = investigation?.date
            updateOrganisationIcon(myHolder, investigation?.organisationIdVal)
        } else if (hasHealthStatuses()) {
            val healthStatus = healthStatuses?.get(position)
            val myHolder = holder as HistoryViewHolder
            myHolder.index = position
            val components: MutableList<String?> = ArrayList()
            components.add(title)
            // The value is added only when present, so a row may show just the title.
            if (!TextUtils.isEmpty(healthStatus?.value)) {
                components.add(healthStatus?.value)
            }
            val colours = intArrayOf(
                CareRecordResources.ColorResources.history_term,
                CareRecordResources.ColorResources.history_value
            )
            val documentsText = buildDetailText(components, colours)
            myHolder.contentView.text = documentsText
            myHolder.dateView.text = healthStatus?.date
            updateOrganisationIcon(myHolder, healthStatus?.organisationIdVal)
        }
    }

    /**
     * Turns each component into a sized span coloured by colors at the same index, with one space
     * between components and none after the last. Example: ["Flu", "given"] gives "Flu given". Any
     * exception, such as a colour array shorter than the components, is logged, and the text built
     * so far is returned.
     */
    private fun buildDetailText(components: List<String?>, colors: IntArray): SpannableStringBuilder
    {
        var text: SpannableStringBuilder = SpannableStringBuilder("")
        try {
            for (i in components.indices) {
                val currentText = components[i]
                var span: Spannable? = null
                if (currentText != null) {
                    span = AppUtils.buildSizedColoredText(currentText,
                        AppUtils.getFloatResource(activity, CareRecordResources.DimenIds.textSize),
                        ContextCompat.getColor(activity, colors[i]))
                }
                text.append(span)
                if (i != components.size - 1) {
                    text.append(" ")
                }
            }
        } catch (ex: Exception) {
            AnalyticsHelper.logException(ex)
        }
        return text
    }

    private fun updateOrganisationIcon(holder: HistoryViewHolder, orgId: String?)
    {
        // A non-empty orgId puts the shared-organisation icon at the start of the content.
        // Otherwise the icon is cleared, because a recycled holder would still show the icon from
        // its previous row.
        if (orgId  != null && orgId .length > 0)
        {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, CareRecordResources.DrawableIds.ic_shared_organisation), null, null, null)
        }
        else
        {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    override fun getItemCount(): Int
    {
        // Falls through to 0 when every list is null or empty, which covers an entry of none of
        // the three types.
        if (hasImmunisations())
        {
            immunisations?.let { list -> return list.size }
        }
        else if (hasInvestigations())
        {
            investigations?.let { list -> return list.size }
        }
        else if (hasHealthStatuses())
        {
            healthStatuses?.let { list -> return list.size }
        }
        return 0
    }

    private fun hasImmunisations(): Boolean {
        return immunisations?.isNotEmpty()==true
    }
    private fun hasInvestigations(): Boolean {
        return investigations?.isNotEmpty()==true
    }
    private fun hasHealthStatuses(): Boolean {
        return healthStatuses?.isNotEmpty()==true
    }

    /**
     * Every position gets its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    companion object
    {
        // Each show function builds its detail fragment with three arguments: the item as a
        // Parcelable, isHistoryDetail set to true, and the tapped row index. It then calls show
        // with a new transaction from the activity's supportFragmentManager and a fixed tag.
        fun showImmunisationDetail(adapter: HistoryDetailAdapter, immunisation: Immunisation, index: Int)
        {
            val detailFragment = ImmunisationDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("immunisation", immunisation)
            bundle.putBoolean("isHistoryDetail", true)
            bundle.putInt("index", index)
            detailFragment.setArguments(bundle)

            val fm: FragmentManager = adapter.activity.getSupportFragmentManager()
            val ft: FragmentTransaction = fm.beginTransaction()
            detailFragment.show(ft, "Immunisation_Detail")
        }

        // Uses the "investigation" argument key and the "Investigations_Detail" tag.
        fun showInvestigationDetail(adapter: HistoryDetailAdapter, investigation: ValueEntry, index: Int)
        {
            val detailFragment = InvestigationDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("investigation", investigation)
            bundle.putBoolean("isHistoryDetail", true)
            bundle.putInt("index", index)
            detailFragment.setArguments(bundle)

            val fm: FragmentManager = adapter.activity.supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            detailFragment.show(ft, "Investigations_Detail")
        }

        // Uses the "healthStatus" argument key and the "Health_Status_Detail" tag.
        fun showHealthStatusDetail(adapter: HistoryDetailAdapter, healthStatus: HealthStatus, index: Int)
        {
            val detailFragment = HealthStatusDetailDialog()
            val bundle = Bundle()
            bundle.putParcelable("healthStatus", healthStatus)
            bundle.putBoolean("isHistoryDetail", true)
            bundle.putInt("index", index)
            detailFragment.setArguments(bundle)

            val fm: FragmentManager = adapter.activity.supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            detailFragment.show(ft, "Health_Status_Detail")
        }
    }
}
