/*
 * Binds a list of medication entries to RecyclerView rows in one of three shapes. A compact row
 * shows only the drug term. When viewAll is set, a tablet row merges term, dosage and quantity
 * into coloured HTML and adds a spanned date and author block, while a phone row spreads those
 * values over separate text views. onCreateViewHolder picks the layout from viewAll, the holder
 * looks up the views that layout carries, and onBindViewHolder fills them from the entry at that
 * position. Tapping a row opens a detail dialog through the hosting CareRecordActivity; when that
 * activity is null, colours, the shared-organisation icon and the dialog are skipped.
 */
package com.beltalia.emismobile.carerecord.adapters

import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.medication.MedicationDetailDialogFragment
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationType
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants

class MedicationsAdapter(medications: List<MedicationEntry>, activity: CareRecordActivity?, viewAll: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var medications: List<MedicationEntry>
    private val activity: CareRecordActivity?
    private val viewAll: Boolean

    init {
        this.medications = medications
        this.activity = activity
        this.viewAll = viewAll
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView: View
        if (viewAll) {
            rowView = LayoutInflater.from(parent.getContext())
                .inflate(CareRecordResources.LayoutIds.fragment_medication_view_all_item, parent, false)
        } else {
            rowView = LayoutInflater.from(parent.getContext())
                .inflate(CareRecordResources.LayoutIds.fragment_medication_item, parent, false)
        }
        return MedicationViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entry: MedicationEntry = medications[position]
        val mHolder: MedicationViewHolder = holder as MedicationViewHolder
        // The entry is stored on the holder so its click handler can pass it to the detail dialog.
        mHolder.medication = entry

        // A non-empty organisationIdVal puts the shared-organisation icon at the start of the drug
        // text, and an empty or null one clears all compound drawables so a rebound row does not
        // keep the icon. With a null activity and a non-empty id, the drawables are left as they
        // were.
        if (entry.organisationIdVal?.isNotEmpty() == true) {
            activity?.let {
                mHolder.drugText.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        it, CareRecordResources.DrawableIds.ic_shared_org
                    ), null, null, null
                )
            }
        } else {
            mHolder.drugText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        if (viewAll) {
            if (AppUtils.isTablet) {
                // The drug term is coloured through HTML, the rest of the line is plain text
                var data: String = "<font color=\"" + (if (activity == null) null else ContextCompat.getColor(
                    activity,
                    CareRecordResources.ColorResources.medication_drug_color
                )
                ).toString() + "\">" + entry.term + "</font>"
                // A space follows a non-empty term, and a comma comes before the quantity only
                // when dosage is present. For example, term T, dosage 1 daily and quantity 28 give
                // T 1 daily, 28, with only T inside the coloured font tag.
                if (entry.dosageInstructions != null && entry.dosageInstructions!!.isNotEmpty()) {
                    if (entry.term != null && entry.term!!.isNotEmpty()) {
                        data += " "
                    }
                    data += entry.dosageInstructions
                }

                if (entry.quantity != null && entry.quantity!!.isNotEmpty()) {
                    if (entry.dosageInstructions != null && entry.dosageInstructions!!.isNotEmpty()) {
                        data += ", "
                    }
                    data += entry.quantity
                }

                // Acute medications show their issue date and every other type shows its last
                // issue date; a null medicationId leaves the date empty, so no date part is built.
                var date: String? = ""
                if (entry.medicationId != null) {
                    if (entry.medicationId == MedicationType.ACUTE.value) {
                        date = entry.issueDate
                    } else {
                        date = entry.lastIssueDate
                    }
                }

                // details stays null when there is neither a date nor an author, which leaves
                // detailsText with empty text.
                var details: SpannableString? = null
                if (date != null && date.isNotEmpty()) {
                    details = SpannableString(date)
                    if (activity != null) {
                        details.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    activity,
                                    CareRecordResources.ColorResources.medication_date_color
                                )
                            ), 0, date.length, 0
                        )
                    }
                }
                if (entry.author != null && entry.author!!.isNotEmpty()) {
                    val author: String? = entry.author

                    if (date != null && date.isNotEmpty()) {
                        // trimIndent removes the raw string's indentation and its blank first and
                        // last lines, leaving date, a newline and author, and the span offsets
                        // below rely on that layout. For a 10-character date and a 5-character
                        // author, the date span covers 0 to 10, the newline sits at 10 and the
                        // author span covers 11 to 16.
                        val allInfo = """
                        $date
                        $author
                        """.trimIndent()

                        details = SpannableString(allInfo)
                        if (activity != null) {
                            details.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        activity,
                                        CareRecordResources.ColorResources.medication_date_color
                                    )
                                ), 0, date.length, 0
                            )
                        }
                        if (author != null && activity != null) {
                            // The author follows the date and a line break
                            details.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        activity,
                                        CareRecordResources.ColorResources.medication_author_color
                                    )
                                ),
                                date.length + 1, date.length + 1 + author.length, 0
                            )
                        }
                    } else {
                        if (author != null) {
                            details = SpannableString(author)
                            if (activity != null) {
                                details.setSpan(
                                    ForegroundColorSpan(
                                        ContextCompat.getColor(
                                            activity,
                                            CareRecordResources.ColorResources.medication_author_color
                                        )
                                    ), 0, author.length, 0
                                )
                            }
                        }
                    }
                }

                mHolder.drugText.setText(AppUtils.parseHtml(data), TextView.BufferType.SPANNABLE)
                if (mHolder.instructionsText != null) {
                    // The issue number, not the dosage, goes into instructionsText, because the
                    // dosage is already part of the drug line.
                    mHolder.instructionsText!!.text = entry.issueNumber
                }
                if (mHolder.detailsText != null) {
                    mHolder.detailsText!!.setText(details, TextView.BufferType.SPANNABLE)
                }
            } else if (!AppUtils.isTablet) {
                mHolder.drugText.text = entry.term
                if (activity != null) {
                    mHolder.drugText.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            CareRecordResources.ColorResources.medication_drug_color
                        )
                    )
                }
                // Null parts become empty strings, so the comma and trailing space are always
                // present. Dosage 1 daily and quantity 28 give 1 daily,28 followed by a space, and
                // two nulls give a lone comma and space.
                val quantText: String? = entry.dosageInstructions.orEmpty() + "," + entry.quantity.orEmpty() + " "
                if (mHolder.dateText != null) {
                    mHolder.dateText!!.setText(quantText)
                }
                if (mHolder.instructionsText != null) {
                    mHolder.instructionsText!!.text = entry.issueNumber
                }

                var date: String? = ""
                if (entry.medicationId != null) {
                    if (entry.medicationId == MedicationType.ACUTE.value) {
                        date = entry.issueDate
                    } else {
                        date = entry.lastIssueDate
                    }
                }

                // The date and author views are shown only when they have text and are set to GONE
                // otherwise, so a rebound row does not keep an earlier entry's value visible.
                if (!TextUtils.isEmpty(date)) {
                    if (mHolder.detailsText != null) {
                        mHolder.detailsText!!.visibility = View.VISIBLE
                    }
                    if (mHolder.detailsText != null) {
                        mHolder.detailsText!!.text = date
                    }
                } else {
                    mHolder.detailsText?.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(entry.author)) {
                    if (mHolder.commentText != null) {
                        mHolder.commentText!!.visibility = View.VISIBLE
                    }
                    if (mHolder.commentText != null) {
                        mHolder.commentText!!.text = entry.author
                    }
                } else {
                    mHolder.commentText?.visibility = View.GONE
                }
            }
        } else {
            mHolder.drugText.text = entry.term
        }
    }

    fun setMedications(refreshedMedications: ArrayList<MedicationEntry>) {
        this.medications = refreshedMedications
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return medications.size
    }

    /**
     * Returning the position gives every row its own view type, so a holder is reused only for the
     * same position; onCreateViewHolder ignores the type and inflates the same layout either way.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The holder is inner so it can read the adapter's viewAll and activity. The drug text view
     * must exist in both layouts. The other views are looked up only for viewAll layouts and stay
     * null otherwise, which is why binding checks each one.
     */
    inner class MedicationViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        public var medication: MedicationEntry? = null
        private val rootView: View
        val drugText: TextView
        var instructionsText: TextView? = null
        var detailsText: TextView? = null
        var dateText: TextView? = null
        var commentText: TextView? = null

        init {
            this.rootView = view
            // The non-null assertion makes a layout without the drug view fail here with a
            // NullPointerException.
            drugText = view.findViewById<TextView>(CareRecordResources.ViewIds.medication_details_drug_val)!!

            if (viewAll) {
                instructionsText = view.findViewById<TextView?>(CareRecordResources.ViewIds.medication_details_issue_number_val)
                detailsText = view.findViewById<TextView?>(CareRecordResources.ViewIds.medication_details_date_val)
                // dateText and commentText are looked up only for the phone variant of the viewAll
                // row, so tablets leave them null.
                if (!AppUtils.isTablet) {
                    dateText = view.findViewById<TextView>(CareRecordResources.ViewIds.medication_details_dosage_val)
                    commentText = view.findViewById<TextView>(CareRecordResources.ViewIds.medication_details_author_val)
                }
            }

            view.setOnClickListener(this)
        }

        /**
         * The label is set on every tap, even when there is no activity to show the dialog. The
         * entry reaches MedicationDetailDialogFragment as a parcelable argument under the key
         * medication, and the dialog is shown with the tag Medication_Detail.
         */
        public override fun onClick(v: View) {
            ResourceConstants.label = "M"

            val entry: MedicationEntry? = this.medication
            if (activity != null) {
                val fragment: DialogFragment = MedicationDetailDialogFragment()
                val args: Bundle = Bundle()
                args.putParcelable("medication", entry)
                fragment.setArguments(args)
                activity.showDialog(fragment, "Medication_Detail")
            }
        }
    }
}
