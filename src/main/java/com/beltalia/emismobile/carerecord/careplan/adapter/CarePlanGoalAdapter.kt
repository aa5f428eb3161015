/*
 * Binds care plan goals to a two-level expandable list: each group row is a goal, and each child
 * row is one of its targets or actions. The goalName list fixes the group order, and each name is
 * the key into the map that holds that goal's model and children. Row binding first resets a
 * reused view, then applies draft, delete and ended states in a fixed order, so that later states
 * overwrite the status label set by earlier ones. Every click is passed to the EditGoalListener
 * with the clicked view id and the goal ids, so the listener can tell the actions apart.
 * updateGoals swaps both collections at once and redraws the list.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.EditGoalListener
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.entities.careplan.EditGoalChildUIModel
import com.beltalia.emismobile.entities.careplan.EditGoalParentUIModel
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * A goal name with no entry in the map still produces a group, but that group has no children and
 * an unbound row.
 */
class CarePlanGoalAdapter(
    private val context: Context,
    private var goalName: ArrayList<String>,
    private var editGoalParentUIModelHashMap: HashMap<String, EditGoalParentUIModel>,
    private var adapterCallbackWithPosition: EditGoalListener
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = goalName.size

    override fun getChildrenCount(groupPosition: Int): Int {
        // A missing map entry or a null children list gives 0 children, so the group cannot expand
        // into anything.
        return editGoalParentUIModelHashMap[goalName[groupPosition]]?.children?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): Any = goalName[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return editGoalParentUIModelHashMap[goalName[groupPosition]]?.children?.get(childPosition)
    }

    /**
     * Ids are plain positions, and hasStableIds reports false, so ids are not kept across data
     * changes.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // If the name has no model, or the model's goals is null, the row is returned as inflated
        // or reused without binding.
        val editGoalParentUIModel = editGoalParentUIModelHashMap[goalName[groupPosition]]
        val rowView = convertView ?: inflateLayout(R.layout.list_item_care_plan)

        val careGoalView: CarePlanGoals = editGoalParentUIModel?.goals ?: return rowView

        val txtRowDisplayTitle = rowView.findViewById<TextView>(R.id.goal_title)
        val txtStatusName = rowView.findViewById<TextView>(R.id.tv_goal_deleted)
        val titleImageView: ImageView = rowView.findViewById(R.id.care_plan_goal_drop_down_icon)
        val imgEdit = rowView.findViewById<ImageView>(R.id.edit_goal_btn)
        val addTarget = rowView.findViewById<TextView>(R.id.btn_add_target)
        val addAction = rowView.findViewById<TextView>(R.id.btn_add_action)
        val actionTargetsLyt = rowView.findViewById<LinearLayout>(R.id.ll_add_action_target_container)

        // The icon, label, edit button and its image are reset first, because convertView may be a
        // row last used for a different goal.
        setIconResource(titleImageView, R.drawable.ic_care_plans)
        txtStatusName.text = ""
        setIconVisible(imgEdit, true)
        imgEdit.setImageResource(R.drawable.ic_edit_medicine)
        // The drop-down icon keeps its default rotation while the group is expanded and is rotated
        // 270 degrees while collapsed.
        if (isExpanded) {
            AppUtils.resetImageRotation(titleImageView)
        } else {
            AppUtils.setImageRotation(titleImageView, 270f)
        }

        txtRowDisplayTitle.text = careGoalView.title

        val isDelete = careGoalView.action == ResourceConstants.deleteLabel

        // The listener is set on every bind so that it captures this goal rather than the one a
        // reused row last showed; clicks on deleted goals are dropped in onEditGoalClicked.
        imgEdit.setOnClickListener {
            onEditGoalClicked(isDelete, careGoalView, this, it)
        }

        // The add buttons show for an empty goal only while collapsed, and for a goal with
        // children only while expanded; both also need Feature20. A null list does not equal 0, so
        // a goal whose targets are null counts as having children. Example: empty targets and
        // actions, collapsed, flag on gives VISIBLE; two targets, collapsed, gives GONE.
        val isVisibility = if (careGoalView.targets?.size == 0 && careGoalView.actions?.size == 0) {
            if (!isExpanded) {
                if (UserFeatureFlags.isFeature20Enabled()) View.VISIBLE else View.GONE
            } else {
                View.GONE
            }
        } else {
            if (!isExpanded) {
                View.GONE
            } else {
                if (UserFeatureFlags.isFeature20Enabled()) View.VISIBLE else View.GONE
            }
        }

        actionTargetsLyt.visibility = isVisibility

        // An ended goal never shows the add buttons, whatever the expansion state or flag.
        if (careGoalView.endedGoalEntity?.outcomeId != null) {
            actionTargetsLyt.visibility = View.GONE
        }

        addTarget.setOnClickListener { onAddTargetClicked(this, careGoalView, it) }
        addAction.setOnClickListener { onAddActionClicked(this, careGoalView, it) }

        val isGoalEnded = careGoalView.endedGoalEntity?.outcomeId != null

        // The draft label is written first, so a goal that is also deleted ends up showing the red
        // delete label.
        if (careGoalView.isDrafted) {
            bindText(
                txtStatusName,
                AppUtils.getStringResource(R.string.edit_medication_ynr),
                R.color.Black
            )
        }

        if (isDelete) {
            bindText(
                txtStatusName,
                AppUtils.getStringResource(R.string.delete),
                R.color.Red
            )
        }

        // INVISIBLE rather than GONE keeps the label's space in the row when no status applies.
        txtStatusName.visibility = if (isDelete || careGoalView.isDrafted) View.VISIBLE else View.INVISIBLE

        // The ended state is applied last: bindText makes the label visible even though the line
        // above may have set it INVISIBLE, and the edit icon is swapped.
        if (isGoalEnded) {
            bindText(
                txtStatusName,
                AppUtils.getStringResource(R.string.ended_status),
                R.color.Red
            )

            imgEdit.setImageResource(R.drawable.ic_care_out)
        }

        return rowView
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // The row is reset and rebound on each call, because convertView may hold another child's
        // title, icon or layout params.
        val rowView = convertView ?: inflateLayout(R.layout.list_item_case_statement)

        val groupName = getGroup(groupPosition)
        // If the group has no model, the row is returned without binding.
        val editGoalParentUIModel = editGoalParentUIModelHashMap[groupName] ?: return rowView

        // Children of this adapter are expected to be EditGoalChildUIModel instances.
        val editGoalChildUIModel = getChild(groupPosition, childPosition) as EditGoalChildUIModel

        val txtAction = rowView.findViewById<TextView>(R.id.target_and_action_list_title)
        val titleImageView: ImageView = rowView.findViewById(R.id.edit_action_or_target_icon)
        val imgEdit: ImageView = rowView.findViewById(R.id.edit_action_or_target_btn)
        val vEndSeperator: View = rowView.findViewById(R.id.target_or_action_divider)
        val txtStatusName: TextView = rowView.findViewById(R.id.tv_target_and_action_deleted)

        var title = ""
        txtStatusName.text = ""
        setIconVisible(imgEdit, true)
        imgEdit.setImageResource(R.drawable.ic_edit_medicine)

        // selected decides the child's kind: true reads the target, and false reads the action. A
        // null value leaves the row with only its reset state.
        editGoalChildUIModel.selected?.let { selected ->
            var isDelete = false
            var isCareTaken = false
            var isDrafted = false

            if (selected) {
                val target: CarePlanTargets? = editGoalChildUIModel.targets
                if (target != null) {
                    target.title?.let { title = it }
                    setIconResource(titleImageView, R.drawable.ic_action_target)
                    isDelete = target.action == ResourceConstants.deleteLabel
                    target.isDrafted?.let { isDrafted = it }
                    target.endedTargetEntity?.let { isCareTaken = it.outcomeId != null }
                }
            } else if (!selected) {
                val goalAction: CarePlanActions? = editGoalChildUIModel.actions
                if (goalAction != null) {
                    goalAction.title?.let { title = it }
                    setIconResource(titleImageView, R.drawable.ic_do_lightning)

                    goalAction.isDrafted?.let { isDrafted = it }
                    isDelete = goalAction.action == ResourceConstants.deleteLabel
                    goalAction.endedActionEntity?.let { isCareTaken = it.outcomeId != null }
                }
            }

            // The edit icon is made visible again; later steps may hide it or change its image.
            setIconVisible(imgEdit, true)

            txtAction.text = title
            // The divider is hidden under the last child of a group.
            val lastChild = if (isLastChild) View.GONE else View.VISIBLE
            vEndSeperator.visibility = lastChild

            // The click carries the parent goal's id and blank id along with the child, so the
            // listener can find the target or action within its goal.
            imgEdit.setOnClickListener { onTargetOrActionClicked(this, editGoalParentUIModel, editGoalChildUIModel, it) }

            // The goal is treated as deleted only when its action string is non-empty and equals
            // the delete label.
            val isGoalDeleted: Boolean = editGoalParentUIModel.goals?.run {
                !action.isNullOrEmpty() && action == ResourceConstants.deleteLabel
            } ?: false

            // A deleted goal marks all of its targets and actions as deleted
            if (isGoalDeleted) {
                isDelete = true
            }

            // The draft label is written before the delete check, so delete overrides it.
            if (isDrafted) {
                bindText(
                    txtStatusName,
                    AppUtils.getStringResource(R.string.edit_medication_ynr),
                    R.color.Black
                )

                setIconVisible(imgEdit, true)
            }

            // A deleted child cannot be edited, so its icon is hidden. A child on a phone with no
            // draft, delete or ended state drops the label and gives its width to the title.
            if (isDelete) {
                setIconVisible(imgEdit, false)
                bindText(
                    txtStatusName,
                    AppUtils.getStringResource(R.string.delete),
                    R.color.Red
                )
            } else if (!isCareTaken && !isDrafted && !AppUtils.isTablet) {
                // Without a status label the title takes the row's width on phones
                val param: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(ResourceConstants.rowCount, LinearLayout.LayoutParams.WRAP_CONTENT)
                param.weight = 3.5f
                txtAction.layoutParams = param
                txtStatusName.visibility = View.GONE
            }

            // The ended state wins over delete: it overwrites the label and shows the icon again
            // with the ended image. Example: a target that is deleted and ended shows the ended
            // label and a visible icon.
            if (isCareTaken) {
                bindText(
                    txtStatusName,
                    AppUtils.getStringResource(R.string.ended_status),
                    R.color.Red
                )

                setIconVisible(imgEdit, true)
                imgEdit.setImageResource(R.drawable.ic_care_out)
            }
        }

        return rowView
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    /**
     * The layout is inflated without a parent view, and the list attaches the returned row itself.
     */
    private fun inflateLayout(layoutId: Int): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(layoutId, null)
    }

    private fun setIconResource(imageView: ImageView, resource: Int) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, resource))
    }

    /**
     * The label is always made visible; the color resource is passed on as the text appearance
     * through AppUtils.
     */
    private fun bindText(textView: TextView, text: String, @ColorRes color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = text

        AppUtils.setTextAppearanceCompat(context, textView, color)
    }

    /**
     * Both collections are replaced together, because the group count comes from goalName and all
     * lookups go through the map by name.
     */
    fun updateGoals(goalName: ArrayList<String>, editGoalParentUIModelHashMap: HashMap<String, EditGoalParentUIModel>) {
        this.goalName = goalName
        this.editGoalParentUIModelHashMap = editGoalParentUIModelHashMap
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Deleted goals ignore the click. Otherwise the goal is wrapped in a new child model and
         * sent with the clicked view's id.
         */
        private fun onEditGoalClicked(
            delete: Boolean,
            careGoalView: CarePlanGoals,
            adapter: CarePlanGoalAdapter,
            it: View
        ) {
            if (!delete) {
                val editGoalUIModel = EditGoalChildUIModel().apply {
                    goals = careGoalView
                }

                adapter.adapterCallbackWithPosition.onGoalEdited(it.id, careGoalView.id, careGoalView.blankGoalId, editGoalUIModel)
            }
        }

        /**
         * A fixed button id and a null model tell the listener to add a target to this goal.
         */
        private fun onAddTargetClicked(
            adapter: CarePlanGoalAdapter,
            careGoalView: CarePlanGoals,
            it: View
        ) {
            adapter.adapterCallbackWithPosition.onGoalEdited(R.id.btn_add_target, careGoalView.id, careGoalView.blankGoalId, null)
        }

        /**
         * A fixed button id and a null model tell the listener to add an action to this goal.
         */
        private fun onAddActionClicked(
            adapter: CarePlanGoalAdapter,
            careGoalView: CarePlanGoals,
            it: View
        ) {
            adapter.adapterCallbackWithPosition.onGoalEdited(R.id.btn_add_action, careGoalView.id, careGoalView.blankGoalId, null)
        }

        private fun onTargetOrActionClicked(
            adapter: CarePlanGoalAdapter,
            editGoalUIModel: EditGoalParentUIModel,
            editGoalChildUIModel: EditGoalChildUIModel?,
            it: View
        ) {
            adapter.adapterCallbackWithPosition.onGoalEdited(
                it.id,
                editGoalUIModel.goals?.id,
                editGoalUIModel.goals?.blankGoalId,
                editGoalChildUIModel
            )
        }

        /**
         * INVISIBLE keeps the icon's space, so the row layout does not shift when editing is
         * disabled.
         */
        private fun setIconVisible(imageView: ImageView, isVisible: Boolean) {
            imageView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }
    }

}
