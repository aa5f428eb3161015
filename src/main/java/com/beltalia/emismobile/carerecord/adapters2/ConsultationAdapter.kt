/*
 * Binds a list of local consultations into swipeable RecyclerView rows, showing title, reformatted
 * date, sorted tags, notes, draft and sync state, and completion status. onBindViewHolder fills
 * each row, reads photo sync flags through GsonProvider, and writes a syncError back onto the
 * consultation object itself. Each view holder sends taps on its action button and row surface to
 * the ItemSelectionListener, and sends warning-icon taps to the activity. The shared openPosition
 * field tracks the one swiped-open row, so opening another row rebinds and closes the previous
 * one; removeItem clears it before deleting.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.view.EmisTextView

class ConsultationAdapter(private val consultations: ArrayList<LocalConsultation>?, private val careRecordActivity: CareRecordActivity, private val adapterCallback: ItemSelectionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the row whose swipe layout is open, or DEFAULT_CLOSE_POSITION when none
     * is; onOpen sets it and removeItem resets it.
     */
    private var openPosition = DEFAULT_CLOSE_POSITION
    /**
     * Scratch counter that each bind resets before it counts that consultation's failed photos, so
     * after a bind it holds the count for the last row bound.
     */
    private var syncFailedCount = 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val consultation = consultations?.get(position)
        val consultationHolder = holder as ConsultationViewHolder
        // A reused holder may still be swiped open, so every row other than openPosition is
        // closed; this keeps at most the tracked row open.
        if(openPosition != position) consultationHolder.swipeLayout.close()
        consultationHolder.consultation = consultation
        consultationHolder.titleText.text = consultation?.title
        // Turns the stored "yyyy-MM-dd HH:mm:ss" timestamp into a day, abbreviated month and year
        // shown as "dd-MMM-yyyy", dropping the time.
        consultationHolder.dateText.text = DateTimeUtils.reformatDate(consultation?.dateTime, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")

        val gson = GsonProvider.create()
        val consultationId = consultation?.consultationGuid
        // Photos are looked up only when both the consultation and its GUID are present; otherwise
        // photos stays null and the sync-failure check below is skipped.
        val photos = if(consultation != null && consultationId != null) {
            gson.getConsultationPhotos(consultation.recordId, consultationId)
        } else {
            null
        }

        if(consultation != null && consultation.tags?.isNotEmpty() == true) {
            // Tags are stored as one comma-separated string; they are sorted and joined with " -
            // ", so "b,a,c" is shown as "a - b - c".
            val tags = consultation.tags?.split(",")?.toTypedArray()
            if(tags != null) {
                tags.sort()
                val sb = StringBuilder(tags[0])
                for (i in 1 until tags.size) {
                    sb.append(" - ").append(tags[i])
                }
                consultationHolder.tagsText.text = sb.toString()
            }
        } else {
            consultationHolder.tagsContainer.visibility = View.GONE
        }

        if(consultation?.notes != null && consultation.notes!!.isNotEmpty()) {
            consultationHolder.notesText.text = consultation.notes
        } else {
            consultationHolder.notesContainer.visibility = View.GONE
        }

        // Draft rows hide the date, show the sync-status text and use the draft title style; a
        // null title falls back to the untitled string.
        if(consultation != null && consultation.isDraft) {
            consultationHolder.dateText.visibility = View.GONE
            consultationHolder.syncStatusText.visibility = View.VISIBLE
            AppUtils.setTextAppearanceCompat(careRecordActivity, consultationHolder.titleText, R.style.ConsultationTitle_Draft)
            if(consultation.title == null) consultationHolder.titleText.text = careRecordActivity.getString(R.string.consultation_untitled)
        } else {
            consultationHolder.syncStatusText.visibility = View.GONE
            AppUtils.setTextAppearanceCompat(careRecordActivity, consultationHolder.titleText, R.style.ConsultationTitle)
        }

        // Any failed photo sets the single-photo error. If the count reaches the list size, the
        // all-failed error replaces it: 3 of 3 failed gives the all-failed text, 2 of 3 gives the
        // single-photo text. An empty list leaves syncError as it was.
        if(consultation != null && photos != null) {
            // Counts the failed photos of this consultation only
            syncFailedCount = 0
            for(photo in photos) {
                if(photo?.syncFailed == true) {
                    consultation.syncError = careRecordActivity.getString(R.string.photo_sync_failed)
                    syncFailedCount++
                }
                if(syncFailedCount == photos.size) consultation.syncError = careRecordActivity.getString(R.string.all_photos_sync_failed)
            }
        }

        // Non-draft rows with a syncError swap the date for a tinted warning icon, and tapping the
        // icon shows the message through onClick.
        if(consultation?.syncError != null && !consultation.isDraft) {
            consultationHolder.dateText.visibility = View.GONE
            consultationHolder.warningIcon.setColorFilter(ContextCompat.getColor(careRecordActivity, R.color.sync_warning))
            consultationHolder.warningIcon.visibility = View.VISIBLE
        } else {
            consultationHolder.dateText.visibility = View.VISIBLE
            consultationHolder.warningIcon.visibility = View.GONE
        }

        // isComplete of true gives the complete text; false, or a null consultation, gives the
        // incomplete text.
        val statusString = if(consultation?.isComplete == true) {
            AppUtils.getStringResource(R.string.consultation_status_complete)
        } else {
            AppUtils.getStringResource(R.string.consultation_status_incomplete)
        }

        consultationHolder.statusText.text = statusString

    }

    override fun getItemCount(): Int {
        return consultations?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_consultation, parent, false)
        return ConsultationViewHolder(view)
    }

    // Every row gets its own view type
    override fun getItemViewType(position: Int): Int {
        // Because the view type equals the position, the pool only returns a holder for the same
        // position index, so each distinct position inflates its own layout.
        return position
    }

    /**
     * openPosition is reset first because a stored index would now point at a shifted row; the
     * range notify rebinds rows from the removed index onward so their positions refresh.
     */
    fun removeItem(position: Int) {
        openPosition = DEFAULT_CLOSE_POSITION

        consultations?.removeAt(position)
        notifyItemRemoved(position)
        consultations?.let { notifyItemRangeChanged(position, it.size) }
    }

    inner class ConsultationViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), View.OnClickListener,
        SwipeLayout.SwipeListener {

        private val actionButton: TextView = itemView.findViewById(R.id.consultation_action)
        val titleText: TextView = itemView.findViewById(R.id.consultation_title)
        val dateText: TextView = itemView.findViewById(R.id.consultation_date)
        val statusText: TextView = itemView.findViewById(R.id.consultation_status)
        val tagsText: TextView = itemView.findViewById(R.id.consultation_tags)
        val notesText: TextView = itemView.findViewById(R.id.consultation_notes)
        val tagsContainer: LinearLayout = itemView.findViewById(R.id.consultation_tags_container)
        val notesContainer: LinearLayout = itemView.findViewById(R.id.consultation_notes_container)
        val syncStatusText: EmisTextView = itemView.findViewById(R.id.consultation_sync_status)
        private val actionsLayout: RelativeLayout = itemView.findViewById(R.id.consultation_swipe_actions)
        val warningIcon: ImageView = itemView.findViewById(R.id.consultation_warning)
        val swipeLayout: SwipeLayout = itemView.findViewById<View>(R.id.consultation_swipe_layout) as SwipeLayout

        /**
         * Set on every bind and read by onClick; the action and surface branches use !!, so a row
         * must be bound before those taps.
         */
        var consultation: LocalConsultation? = null

        /**
         * Sends clicks from the root, action button, warning icon and swipe surface to this
         * holder's onClick, and registers the holder for swipe events.
         */
        init {
            rootView.setOnClickListener(this)
            actionButton.setOnClickListener(this)
            warningIcon.setOnClickListener(this)
            setupSwipeLayout(swipeLayout, actionsLayout)
            swipeLayout.surfaceView.setOnClickListener(this)

            swipeLayout.addSwipeListener(this)
        }

        override fun onClick(view: View) {
            val viewId = view.id
            // Can be RecyclerView.NO_POSITION if the holder is being removed; the value is passed
            // to the callback unchanged.
            val position = bindingAdapterPosition

            if (viewId == R.id.consultation_action) {
                adapterCallback.onItemChanged(position, consultation!!)
                return
            }

            if(viewId == R.id.consultation_surface) {
                adapterCallback.onItemSelected(position, consultation!!)
                return
            }

            if(viewId == R.id.consultation_warning) {
                // Only reached for the warning icon; the message comes from the syncError set
                // during binding.
                if(consultation?.syncError != null) careRecordActivity.showSyncError(consultation!!.syncError)
            }
        }

        override fun onStartOpen(layout: SwipeLayout) {}
        override fun onUpdate(layout: SwipeLayout) {}
        override fun onClose(layout: SwipeLayout) {}
        override fun onHandRelease(layout: SwipeLayout) {}
        override fun onStartClose(layout: SwipeLayout) {}
        /**
         * notifyItemChanged only schedules a rebind, so by the time the old row is bound
         * openPosition already holds the new row, and the old row closes in onBindViewHolder.
         */
        override fun onOpen(layout: SwipeLayout) {
            if (openPosition != DEFAULT_CLOSE_POSITION) notifyItemChanged(openPosition)
            openPosition = bindingAdapterPosition
        }
    }

    companion object {
        /**
         * Adapter positions are never negative, so -1 means no row is open.
         */
        private const val DEFAULT_CLOSE_POSITION = -1

        @JvmStatic
        fun setupSwipeLayout(swipeLayout: SwipeLayout, actionLayout: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, actionLayout)
        }
    }

}
