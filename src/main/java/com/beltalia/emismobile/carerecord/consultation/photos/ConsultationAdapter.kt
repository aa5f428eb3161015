/*
 * Lists consultations as rows showing a title line with the author and source, plus a formatted
 * date. Tapping a row opens that consultation's detail dialog through the host activity. Tablets
 * and phones differ. On tablets the source is appended to the title in its own colour. On phones
 * it goes into a separate detail line, which is hidden when empty. If the activity is null, the
 * styled text, icon and dialog are skipped, but the plain text and the layout still work.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationDetailDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * ConsultationAdapter binds consultations to list items.
 * @param consultations consultations to show
 * @param activity host activity used for resources and to open the consultation detail
 */
class ConsultationAdapter(var consultations: List<Consultation>, private val activity: CareRecordActivity?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each position gets its own view type, so RecyclerView never hands a holder made for one row
     * to another row. As a result, onCreateViewHolder runs once for each distinct position shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holderVoid: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holderVoid as ConsultationViewHolder
        val consultation = consultations[position]
        viewHolder.consultation = consultation
        // Author and source are built into one spannable, so each part can have its own size and
        // colour in a single TextView.
        val spannableAuthor = SpannableStringBuilder()
        if (consultation.author != null) {
            activity?.let {
                spannableAuthor
                    .append(
                        AppUtils.buildSizedColoredText(
                            consultation.author,
                            AppUtils.getFloatResource(
                                activity,
                                CareRecordResources.DimenIds.consultationTextSize
                            ),
                            ContextCompat.getColor(
                                activity,
                                CareRecordResources.ColorResources.authorColor
                            )
                        )
                    )
            }
            // The space is added even when activity is null and the author text was skipped.
            spannableAuthor.append(" ")
        }
        // The tablet check here must agree with the one in the holder's init, because detailView
        // is only looked up on non-tablet devices.
        if (AppUtils.isTablet()) {
            if (consultation.source != null) {
                activity?.let {
                    spannableAuthor
                        .append(
                            AppUtils.buildSizedColoredText(
                                consultation.source,
                                AppUtils.getFloatResource(
                                    activity,
                                    CareRecordResources.DimenIds.consultationTextSize
                                ),
                                ContextCompat.getColor(
                                    activity,
                                    CareRecordResources.ColorResources.sourceColor
                                )
                            )
                        )
                }
                spannableAuthor.append(" ")
            }
        } else if (!TextUtils.isEmpty(consultation.source)) {
            viewHolder.detailView?.setVisibility(View.VISIBLE)
            viewHolder.detailView?.setText(consultation.source)
        } else {
            // Both hidden and cleared, so a rebound holder doesn't keep an earlier consultation's
            // source.
            viewHolder.detailView?.setVisibility(View.GONE)
            viewHolder.detailView?.setText("")
        }
        viewHolder.titleView.text = spannableAuthor
        viewHolder.dateView.text = DateFormatter.formatIsoDate(consultation.date, "dd-MMM-yyyy")
        // The organisation icon is shown only when organisationIdVal is non-null and non-empty.
        // Otherwise any icon is removed, so a rebound view doesn't keep a stale one.
        if (consultation.organisationIdVal != null && consultation.organisationIdVal!!.isNotEmpty()) {
            activity?.let {
                viewHolder.titleView
                    .setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            activity, CareRecordResources.DrawableIds.organisationIcon
                        ), null, null, null
                    )
            }
        } else {
            viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(CareRecordResources.LayoutIds.fragmentConsultationItem, viewGroup, false)
        return ConsultationViewHolder(view)
    }

    override fun getItemCount(): Int {
        return consultations.size
    }

    inner class ConsultationViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener {
        val titleView: TextView
        val dateView: TextView
        /**
         * Assigned in onBindViewHolder; the click handler depends on a bind having run first.
         */
        lateinit var consultation: Consultation
        /**
         * Stays null on tablets, which is why every use of it above is null-safe.
         */
        var detailView: TextView? = null

        init {
            mView.setOnClickListener(this)
            titleView = mView.findViewById(CareRecordResources.ViewIds.consultationTitle)
            dateView = mView.findViewById(CareRecordResources.ViewIds.consultationDate)
            if (!AppUtils.isTablet()) {
                detailView = mView.findViewById(CareRecordResources.ViewIds.consultationDetail)
            }
        }

        override fun onClick(view: View) {
            // Sets a shared global label before the dialog opens.
            ResourceConstants.label = "C"
            openDetail(consultation)
        }
    }

    private fun openDetail(consultation: Consultation) {
        // Does nothing when there is no host activity, so the tap is silently ignored.
        if (activity != null) {
            val detailDialog = ConsultationDetailDialog.newInstance(consultation)
            activity.showDialog(detailDialog, "Consultation_Detail")
        }
    }
}
