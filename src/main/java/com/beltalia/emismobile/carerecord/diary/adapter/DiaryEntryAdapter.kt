/*
 * Binds diary entries to list rows, showing each entry's term as the title and its date as the
 * subtitle. An entry with a non-empty organisation id gets a start icon. The colour and content
 * description depend on whether the status, read as a date, is in the past. Tapping a row passes
 * that row's entry to DiaryEntryDetailDialog, which the activity shows. updateEntries swaps in a
 * new list, and when the activity is null, rows get no icon or colour and taps do nothing.
 */
package com.beltalia.emismobile.carerecord.diary.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.diary.fragments.DiaryEntryDetailDialog
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.framework.util.AppUtils

class DiaryEntryAdapter(private var entries: List<DiaryEntry>?,
                        private val activity: CareRecordActivity?) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup,
	                                viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
		val v = LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.diaryEntryItem, parent, false)
		return DiaryEntryViewHolder(v)
	}

	override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
		// getItemCount returns 0 for a null list, so binding normally runs only with a non-null
		// list.
		val diaryEntry = if (entries == null) null else entries!![position]

		val diaryEntryViewHolder = holder as DiaryEntryViewHolder
		// Stored on the holder so that a tap opens the entry this row currently shows.
		diaryEntryViewHolder.entry = diaryEntry
		diaryEntryViewHolder.titleView.text = diaryEntry?.term
		diaryEntryViewHolder.subtitleView.text = diaryEntry?.date

		// Rows are rebound after updateEntries, so both branches below set the icon explicitly
		// instead of keeping what an earlier entry drew.
		val organisationIdVal = diaryEntry?.organisationIdVal
		if (!organisationIdVal.isNullOrEmpty()) {
			// set the start drawable
			activity?.let {
				val drawableStart = ContextCompat.getDrawable(it, CareRecordResources.DrawableIds.ic_diary_entry_organisation);
				diaryEntryViewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(
					drawableStart, null, null, null)
			}
		}
		else {
			// remove the drawables
			diaryEntryViewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null)
		}

		// The status is read as a "yyyy-MM-dd HH:mm:ss" date. A past date gets the overdue colour and
		// description; anything else gets the plain colour and description.
		if (AppUtils.isDateInPast(diaryEntry?.status, "yyyy-MM-dd HH:mm:ss")) {
			// Without an activity no colour is set, and the row keeps whatever colour it already
			// had.
			activity?.let { diaryEntryViewHolder.titleView.setTextColor(
				ContextCompat.getColor(it, CareRecordResources.ColorResources.diary_entry_overdue_color))}
			diaryEntryViewHolder.titleView.contentDescription =
				activity?.resources?.getString(CareRecordResources.Strings.overdue_diary_entry)
		}
		else {
			activity?.let { diaryEntryViewHolder.titleView.setTextColor(
				ContextCompat.getColor(it, CareRecordResources.ColorResources.diary_entry_color))}
			diaryEntryViewHolder.titleView.contentDescription =
				activity?.resources?.getString(CareRecordResources.Strings.diary_entry)
		}

	}

	override fun getItemCount(): Int {
		return entries?.size ?: 0
	}

	fun updateEntries(refreshedDiaryEntries: ArrayList<DiaryEntry>) {
		entries = refreshedDiaryEntries
		// Rebinds every row, since nothing records which entries changed.
		notifyDataSetChanged()
	}

	override fun getItemViewType(position: Int): Int {
		// Each position is its own view type, so a holder is reused only for the same position.
		return position
	}

	inner class DiaryEntryViewHolder(private val mView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(mView),
		View.OnClickListener {
		var entry: DiaryEntry? = null
		val titleView = mView.findViewById<View>(CareRecordResources.ViewIds.diary_entry_title) as TextView
		val subtitleView = mView.findViewById<View>(CareRecordResources.ViewIds.diary_entry_subtitle) as TextView
		override fun onClick(view: View) {
			openEntryDetail(this@DiaryEntryAdapter, entry)
		}

		init {
			mView.setOnClickListener(this)
		}
	}

	companion object {

		/**
		 * Lives in the companion object and takes the adapter to reach its private activity; with
		 * no activity it does nothing. The entry, which may be null, goes to the dialog as a
		 * Parcelable under "diaryEntry", and the dialog is shown with the tag "DiaryEntry_Detail".
		 */
		fun openEntryDetail(adapter: DiaryEntryAdapter, entry: DiaryEntry?) {
			if (adapter.activity != null) {
				val dialog = DiaryEntryDetailDialog()
				val args = Bundle()
				args.putParcelable("diaryEntry", entry)
				dialog.arguments = args
				adapter.activity.showDialog(dialog, "DiaryEntry_Detail")
			}
		}
	}
}
