/*
 * Binds a nullable list of LocalTask objects to swipeable rows, each of which can be swiped open
 * to reveal its actions, and passes taps on to an ItemSelectionListener or to the care record
 * activity. onCreateViewHolder builds a PendingTaskItemBinding by hand and wraps it in a
 * TaskViewHolder, whose init registers its click and swipe listeners once per holder. The
 * adapter's selectedPosition is shared by every holder. A holder's onOpen stores its row there and
 * asks for the previously open row to be rebound, and onBindViewHolder then closes any row that is
 * not the stored one. Rows of red tasks show an error message in red text, and other rows that
 * have a location show an orange sync error icon.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.PendingTaskItemBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView

class PendingTaskAdapter(val tasks: ArrayList<LocalTask>?,
                         private val careRecordActivity: CareRecordActivity,
                         private val adapterCallback: ItemSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Adapter position of the row last swiped open, or -1 when no row has opened yet; it is not
     * reset when that row closes.
     */
    var selectedPosition = -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val taskHolder = holder as TaskViewHolder
        // tasks cannot be null here, since getItemCount then returns 0 and no row is bound.
        val task = tasks?.get(position)

        //Close the swipe actions of every row other than the one last swiped open
        if (selectedPosition != position) {
            taskHolder.binding.swipeLayout.close()
        }

        taskHolder.task = task
        taskHolder.binding.taskTitle.text = task?.description

        // Red tasks get the visible error message and the red1 title style, and a red task with a
        // null or empty description shows the all-slots-booked string instead. Each branch sets
        // both the visibility and the style, so a rebound holder keeps nothing from the task it
        // showed before.
        if (task != null && task.isRed) {
            taskHolder.binding.errorMessage.visibility = View.VISIBLE
            AppUtils.setTextAppearanceCompat(careRecordActivity, taskHolder.binding.taskTitle, R.style.red1)
            if (task.description.isNullOrEmpty()) {
                taskHolder.binding.taskTitle.text = careRecordActivity.getString(R.string.notifier_all_slots_booked)
            }
        } else {
            taskHolder.binding.errorMessage.visibility = View.GONE
            AppUtils.setTextAppearanceCompat(careRecordActivity, taskHolder.binding.taskTitle, R.style.black1)
        }

        // The sync error icon shows only for a non-null, non-red task that has a location, so a
        // red task with a location still hides it.
        if (task == null || task.location == null || task.isRed) {
            taskHolder.binding.taskSyncErrorIcon.visibility = View.GONE
        }
        else {
            taskHolder.binding.taskSyncErrorIcon.setColorFilter(ContextCompat.getColor(careRecordActivity, R.color.orange1))
            taskHolder.binding.taskSyncErrorIcon.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pending_task_item, parent, false)
        //Every view of the row is required; the first missing one is reported by its id
        var missingId = R.id.task_sync_error_icon
        val taskSyncErrorIcon = view.findViewById<EmisImageView>(missingId)
        if (taskSyncErrorIcon != null) {
            missingId = R.id.task_title
            val taskTitle = view.findViewById<EmisTextView>(missingId)
            if (taskTitle != null) {
                missingId = R.id.swipe_actions_right
                val swipeActions = view.findViewById<RelativeLayout>(missingId)
                if (swipeActions != null) {
                    missingId = R.id.button_edit
                    val buttonEdit = view.findViewById<LinearLayout>(missingId)
                    if (buttonEdit != null) {
                        missingId = R.id.task_delete_button
                        val taskDeleteButton = view.findViewById<EmisTextView>(missingId)
                        if (taskDeleteButton != null) {
                            // The inflated root must itself be a SwipeLayout, or this cast throws
                            // ClassCastException; it fills both the root slot and the swipe layout
                            // slot of the binding.
                            val swipeLayout = view as SwipeLayout
                            missingId = R.id.error_message
                            val errorMessage = view.findViewById<EmisTextView>(missingId)
                            if (errorMessage != null) {
                                val binding = PendingTaskItemBinding(
                                    swipeLayout,
                                    taskSyncErrorIcon,
                                    taskTitle,
                                    swipeActions,
                                    buttonEdit,
                                    taskDeleteButton,
                                    swipeLayout,
                                    errorMessage
                                )
                                return TaskViewHolder(binding)
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; missingId still holds the id of that lookup,
        // for example R.id.button_edit when the edit view is absent.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun getItemCount(): Int {
        return if (tasks == null) 0 else tasks.size
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for the same
     * position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    companion object {
        /**
         * The actions view is pulled out from the left drag side, while left swiping is turned
         * off.
         */
        fun configureSwipeLayout(swipeLayout: SwipeLayout, swipeActions: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, swipeActions)
        }
    }

    inner class TaskViewHolder internal constructor(var binding: PendingTaskItemBinding) :
        RecyclerView.ViewHolder(binding.rootView), View.OnClickListener, SwipeLayout.SwipeListener {
        /**
         * Set on each bind; the edit and delete clicks rely on it holding the task of the current
         * row.
         */
        var task: LocalTask? = null

        /**
         * One handler serves every registered view, and onClick tells them apart by id.
         */
        init {
            binding.swipeLayout.setOnClickListener(this)
            binding.taskDeleteButton.setOnClickListener(this)
            binding.taskSyncErrorIcon.setOnClickListener(this)
            configureSwipeLayout(binding.swipeLayout, binding.pendingConsultationDeleteLayout)
            binding.swipeLayout.surfaceView.setOnClickListener(this)
            binding.swipeLayout.addSwipeListener(this)
        }

        /**
         * The holder's current adapterPosition is passed along with the task. The edit and delete
         * branches use task!!, so they throw if a click arrives before the holder was bound. The
         * sync icon branch does nothing when the task or its location is null.
         */
        override fun onClick(v: View) {
            val viewId = v.id
            val position = adapterPosition

            when (viewId) {
                R.id.button_edit -> {
                    adapterCallback.onItemSelected(position, task!!)
                }
                R.id.task_delete_button -> {
                    adapterCallback.onItemChanged(position, task!!)
                }
                R.id.task_sync_error_icon -> {
                    task?.location?.let { careRecordActivity.showSyncError(it) }
                }
            }
        }

        override fun onUpdate(layout: SwipeLayout) {
        }

        override fun onStartOpen(layout: SwipeLayout) {
        }

        /**
         * Example: with row 2 open, opening row 5 calls notifyItemChanged(2) and stores 5, and the
         * rebind of row 2 then closes it because 2 no longer matches. Reopening row 5 rebinds row
         * 5 itself, which leaves it open.
         */
        override fun onOpen(layout: SwipeLayout) {
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            selectedPosition = adapterPosition
        }

        override fun onHandRelease(layout: SwipeLayout) {
        }

        override fun onClose(layout: SwipeLayout) {
        }

        override fun onStartClose(layout: SwipeLayout) {
        }
    }
}
