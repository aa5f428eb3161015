/*
 * Lists problem entries in a RecyclerView, one row each, and opens a detail dialog when a row is
 * tapped. Each row shows the onset date as its title and the term as its description. When
 * showExtras is set, the type and associated text are added in smaller coloured text. An icon
 * marks entries with an organisation id. A tap records "P" and the row position in
 * ResourceConstants, then hands the entry to ProblemDetailDialog through the activity.
 */
package com.beltalia.emismobile.carerecord.problems.list

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.problems.ProblemDetailDialog
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * If activity is null, the styled type suffix, the organisation icon and the detail dialog are all
 * skipped.
 */
class ProblemListAdapter(
  private var problems: List<ProblemsEntry>,
  private val activity: CareRecordActivity?,
  private val showExtras: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return ProblemViewHolder(LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.problemListItem, parent, false))
  }

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val problem = problems[position]
    (holder as ProblemViewHolder).problem = problem
    holder.titleView.text = problem.onsetDate

    if (showExtras) {
      val term = problem.term
      val text = SpannableStringBuilder(term)
      val type = problem.type
      if (!TextUtils.isEmpty(type)) {
        if (activity != null) {
          // A type of "Chronic" becomes " (Chronic)", sized and coloured from resources; this
          // needs a context, so the suffix is left out when activity is null.
          text.append(AppUtils.buildSizedColoredText(" (" + type + ")", AppUtils.getFloatResource(activity, CareRecordResources.DimenIds.problemExtraTextSize), ContextCompat.getColor(activity, CareRecordResources.ColorResources.problemExtraTextColor)))
        }
      }

      val associatedText = problem.associatedText
      if (!TextUtils.isEmpty(associatedText)) {
        // On tablets the associated text goes inline in the description. On phones it goes into
        // the separate detail view instead, which is looked up only on phones.
        if (AppUtils.isTablet()) {
          if (activity != null) {
            text.append(AppUtils.buildSizedColoredText(" " + associatedText, AppUtils.getFloatResource(activity, CareRecordResources.DimenIds.problemExtraTextSize), ContextCompat.getColor(activity, CareRecordResources.ColorResources.problemExtraTextColor)))
          }
        } else {
          // Visibility is set explicitly on every bind because holders are recycled and may still
          // hold another row's state.
          holder.detailView?.visibility = View.VISIBLE
          holder.detailView?.text = associatedText
        }
      } else {
        holder.detailView?.text = null
        holder.detailView?.visibility = View.GONE
      }

      holder.descriptionView.text = text
    } else {
      // Without extras, the detail view is left as it was.
      holder.descriptionView.text = problem.term
    }

    if (!TextUtils.isEmpty(problem.organisationIdVal)) {
      if (activity != null) {
        holder.descriptionView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, CareRecordResources.DrawableIds.organisationIcon), null, null, null)
      }
    } else {
      // Clears the icon explicitly so a recycled holder does not keep the previous row's icon.
      holder.descriptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }
  }

  fun updateProblems(refreshedProblems: List<ProblemsEntry>) {
    this.problems = refreshedProblems
    // Rebinds every row, since no per-item change is reported.
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return problems.size
  }

  override fun getItemViewType(position: Int): Int {
    // Each position becomes its own view type, so a holder is only reused for the same position;
    // onCreateViewHolder ignores the type.
    return position
  }

  inner class ProblemViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView), View.OnClickListener {
    var problem: ProblemsEntry? = null

    /**
     * Throws NullPointerException if the row layout lacks this view.
     */
    internal val descriptionView: TextView = rowView.findViewById(CareRecordResources.ViewIds.problemListDescription)!!
    internal val titleView: TextView = rowView.findViewById(CareRecordResources.ViewIds.problemListTitle)!!
    internal var detailView: TextView? = null

    init {
      rowView.setOnClickListener(this)

      if (!AppUtils.isTablet()) {
        // On tablets detailView stays null, so the bind code's safe calls on it do nothing.
        detailView = rowView.findViewById(CareRecordResources.ViewIds.problemListDetail)
      }
    }

    override fun onClick(v: View) {
      ResourceConstants.label = "P"
      // adapterPosition can be RecyclerView.NO_POSITION, which is -1, when the holder is not
      // currently bound to a position.
      ResourceConstants.selectedIndex = adapterPosition

      showProblemDetail(this@ProblemListAdapter, problem)
    }
  }

  companion object {

    /**
     * Does nothing when the adapter has no activity; otherwise it shows the dialog with the tag
     * "Problem_Detail".
     */
    fun showProblemDetail(adapter: ProblemListAdapter, problem: ProblemsEntry?) {
      if (adapter.activity != null) {
        val dialog = ProblemDetailDialog()
        val arguments = Bundle()
        arguments.putParcelable("problems", problem)
        dialog.arguments = arguments
        adapter.activity.showDialogFragment(dialog, "Problem_Detail")
      }
    }
  }
}
