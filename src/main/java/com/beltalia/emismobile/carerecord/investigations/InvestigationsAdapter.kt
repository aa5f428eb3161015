/*
 * Shows a list of investigation results as RecyclerView rows and opens either a detail screen or a
 * history view when a row is tapped. onBindViewHolder fills each row from a ValueEntry, with one
 * layout path for tablets and another for phones. On tablets the term, the value with its units
 * and the associated text are joined into one styled line in the main text view. On phones each
 * part goes into its own text view, which is hidden when that part is empty. Each holder keeps the
 * bound entry so that its click handler can pass it to the history listener or to the detail
 * fragment.
 */
package com.beltalia.emismobile.carerecord.investigations

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.investigation.InvestigationDetailFragment
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * The activity may be null; every use of it is guarded, so rows then lose their styled tablet
 * text, the shared icon and the detail navigation.
 */
class InvestigationsAdapter(
    investigations: List<ValueEntry>,
    private val activity: CareRecordActivity?,
    onClickHistoryCount: HistoryCountListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by refreshInvestigations; the adapter never changes the list itself.
     */
    private var items = investigations
    private val historyCountListener = onClickHistoryCount

    // Shows the text view and sets its text, only when there is text to show
    private fun setTextIfNotEmpty(text: String?, textView: TextView?) {
        // On null or empty text the view is cleared and hidden.
        if (!TextUtils.isEmpty(text)) {
            textView?.visibility = View.VISIBLE
            textView?.text = text
        } else {
            textView?.text = ""
            textView?.visibility = View.GONE
        }
    }

    // Create a new view holder when the RecyclerView needs a new one.
    override fun onCreateViewHolder(parent: ViewGroup, viewGroup: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.fragment_investigations_item,
                parent,
                false
            )
        return InvestigationViewHolder(view)
    }

    // Replace the contents of a view in the view holder (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position comes from RecyclerView and stays within getItemCount.
        val investigation = items[position]

        // The cast holds because onCreateViewHolder only ever creates InvestigationViewHolder.
        val viewHolder = holder as InvestigationViewHolder
        // Stored on the holder so that onClick can later pass this entry on.
        viewHolder.investigation = investigation
        // Each non-empty part is appended as its own span, followed by a separating space.
        var builder = SpannableStringBuilder()

        if (AppUtils.isTablet()) {
            // Tablets show term, value with units and associated text in one styled line
            if (investigation.term != null) {
                val term: String = investigation.term ?: ""
                if (term.isNotEmpty()) {

                    activity?.let {
                        val textSize: Float = AppUtils.getFloatResource(it, R.dimen.investigation_text_size)
                        val colour: Int = ContextCompat.getColor(it, R.color.investigation_term_text)
                        builder.append(
                            AppUtils.buildSizedColoredText(
                                text = term,
                                textSize = textSize,
                                color = colour
                            )
                        )
                    }

                    builder.append(" ")
                }
            }


            val value: String = if (investigation.value != null && investigation.value != "") {
                investigation.value?: ""
            } else ""

            var detailStr = ""
            if (investigation.units != null || value.isNotEmpty()) {
                val units: String = investigation.units ?: ""
                // For example, value "5.2" with units "mmol/L" gives "5.2 mmol/L", value "5.2"
                // with no units gives "5.2", and units "mmol/L" with an empty value gives
                // "mmol/L".
                if (units.isNotEmpty() || value.isNotEmpty()) {
                    // On tablets the value and its units share one styled part; a value without
                    // units, or units without a value, is shown alone.
                    detailStr =  if(value.isNotEmpty() && units.isNotEmpty())
                                    "$value ${investigation.units}"
                                else if (value.isNotEmpty())
                                    value
                                else
                                    investigation.units ?: ""

                    // If the activity is null, no styled text is appended and only the trailing
                    // space is added.
                    activity?.let {
                        val textSize: Float = AppUtils.getFloatResource(it, R.dimen.investigation_text_size)
                        val colour: Int = ContextCompat.getColor(it, R.color.investigation_value_text)
                        builder.append(
                            AppUtils.buildSizedColoredText(
                                text = detailStr,
                                textSize = textSize,
                                color = colour
                            )
                        )
                    }

                    builder.append(" ")
                }
            }

            investigation.associatedText?.let {
                val associatedText: String = investigation.associatedText?: ""
                if (associatedText != null && associatedText.isNotEmpty()) {
                    activity?.let {
                        val textSize: Float = AppUtils.getFloatResource(it, R.dimen.investigation_text_size)
                        val colour: Int = ContextCompat.getColor(it, R.color.investigation_associated_text)
                        builder.append(
                            AppUtils.buildSizedColoredText(
                                text = associatedText,
                                textSize = textSize,
                                color = colour
                            )
                        )
                    }
                }
            }

            // On tablets the main text view holds the whole line, because the detail and extra
            // views are never looked up there.
            viewHolder.mainText.text = builder

        } else {
            setTextIfNotEmpty(text = investigation.term,
                              textView = viewHolder.mainText)

            // The parts are joined with a space, so value "5.2" with units "mmol/L" gives "5.2
            // mmol/L". When both are null the result is empty and the detail view is hidden.
            setTextIfNotEmpty(text = listOfNotNull(investigation.value, investigation.units).joinToString(" "),
                              textView = viewHolder.detailText)

            setTextIfNotEmpty(text = investigation.associatedText,
                              textView = viewHolder.extraText)
        }

        viewHolder.dateText.text = investigation.date

        // trends count
        investigation.children?.let {
            val count: Int = it.size
            if (count > 0 ) {
                viewHolder.trendCountLayout.visibility = View.VISIBLE
                // The shown number is one more than the child count, so two children show "(3)".
                viewHolder.countText.text = "(${count + 1})"
            }
            else {
                viewHolder.trendCountLayout.visibility = View.GONE
            }
        }

        // icon abnormal
        viewHolder.abnormalText.visibility =
            if (investigation.abnormal)                View.VISIBLE
            else if (AppUtils.isTablet())              View.INVISIBLE
            else                                       View.GONE

        // Shared icon
        if (investigation.organisationIdVal != null && investigation.organisationIdVal!!.isNotEmpty()) {
            if (activity != null)
                // Places the shared-record drawable at the start of the main text, and the other
                // branch clears it. This matters because a holder keeps the drawables from its
                // last bind.
                viewHolder.mainText.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(activity, R.drawable.ic_shared_record),
                    null,
                    null,
                    null
                )
        }
        else
            viewHolder.mainText.setCompoundDrawablesWithIntrinsicBounds(null, null,null,null)
    }



    fun refreshInvestigations(refreshedInvestiagtions: List<ValueEntry>) {
        // The list reference is swapped and every row is then rebound by notifyDataSetChanged.
        items = refreshedInvestiagtions
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets its own view type, so RecyclerView only reuses a holder for the same
        // position and never shares holders across rows.
        return position
    }


    /**
     * This is an inner class so that onClick can reach the adapter's history listener and
     * openInvestigationDetail.
     */
    inner class InvestigationViewHolder(private val view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener {
        var investigation: ValueEntry? = null
        /**
         * The non-null assertions require these ids to exist in the row layout, and inflation
         * fails fast if one is missing.
         */
        val mainText: TextView = view.findViewById(R.id.investigation_main_txt)!!
        /**
         * These two views stay null on tablets, which setTextIfNotEmpty handles through its safe
         * calls.
         */
        var detailText: TextView? = null
        var extraText: TextView? = null
        val abnormalText: TextView = view.findViewById(R.id.investigation_abnormal_txt)!!
        val dateText: TextView = view.findViewById(R.id.investigation_date_txt)!!
        val countText: TextView = view.findViewById(R.id.investigation_trend_count_txt)!!
        val trendCountLayout: LinearLayout = view.findViewById(R.id.investigations_graph_trend_count_layout)!!

        init {
            // The trend layout and the whole row share one listener, and onClick tells them apart
            // by view id.
            trendCountLayout.setOnClickListener(this)
            view.setOnClickListener(this)

            if (!AppUtils.isTablet()) {
                detailText = view.findViewById(R.id.investigation_detail_txt)
                extraText = view.findViewById(R.id.investigation_extra_txt)
            }

        }

        override fun onClick(view: View) {
            // A tap on the trend count opens the history, while a tap anywhere else on the row
            // opens the detail screen.
            if(view.id == R.id.investigations_graph_trend_count_layout) {
                historyCountListener.showHistory(investigation)
            } else {
                openInvestigationDetail(investigation)
            }
        }
    }

    private fun openInvestigationDetail(investigation: ValueEntry?) {
        activity?.let {
            val fragment = InvestigationDetailFragment()
            val bundle = Bundle()
            // The entry is passed under the "investigation" key, so ValueEntry must be Parcelable.
            // A null entry is stored as null.
            bundle.putParcelable("investigation", investigation)
            fragment.arguments = bundle
            // Shows the fragment in fragment_container under the "Investigations_Detail" tag.
            // Without an activity the tap does nothing.
            it.showFragment(R.id.fragment_container, fragment, "Investigations_Detail", true)
        }
    }
}
