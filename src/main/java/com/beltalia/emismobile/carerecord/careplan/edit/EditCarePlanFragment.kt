package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * First page of the care plan edit pager: the plan's title and reason. Submitting writes the edited
 * plan, with its goals, targets and actions, to the local care plan row that sync uploads.
 */
class EditCarePlanFragment : EditCarePlanPage(), TextWatcher, BaseDialogFragment.DialogResultListener {

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private var titleInput: EditText? = null
    private var reasonInput: EditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edit_care_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shares the edited plan with the pager that hosts this page.
        val pager = requireParentFragment()
        editCarePlanViewModel = ViewModelProvider(pager, SavedStateViewModelFactory(careRecordActivity.application, pager))
            .get(EditCarePlanViewModel::class.java)
        titleInput = view.findViewById(R.id.edit_care_plan_title)
        reasonInput = view.findViewById(R.id.edit_care_plan_reason)
        editCarePlanViewModel.getLocalEditCarePlan()?.let {
            titleInput?.setText(it.name)
            reasonInput?.setText(it.reason)
        }
        titleInput?.addTextChangedListener(this)
        reasonInput?.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {
        if (titleInput?.isFocused == true || reasonInput?.isFocused == true) editCarePlanViewModel.markCarePlanDetailEdited()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun hasChanges(): Boolean = editCarePlanViewModel.getCarePlanDetailEdited() == true

    override fun isEdited(): Boolean = editCarePlanViewModel.hasUnsavedChanges()

    /**
     * The pager's Back dialog, shown on this page: Discard leaves, Save as draft keeps the edits as a draft and leaves
     * (a new plan, which has no status yet, is sent with the Draft status, as the status menu's Draft sends it).
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            close()
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_FIRST_USER) {
            submit(editCarePlanViewModel.getLocalEditCarePlan()?.status ?: ResourceConstants.draftStatus, null, true)
            close()
        }
    }

    override fun close() {
        careRecordActivity.hideKeyboard(view)
        careRecordActivity.supportFragmentManager.popBackStack()
    }

    /** A plan needs a title before it can be saved. */
    override fun canPerformAction(action: String?): Boolean {
        if (titleInput?.text.isNullOrBlank()) {
            titleInput?.error = getString(R.string.edit_care_plan_title_required)
            return false
        }
        return true
    }

    override fun performAction(action: String?, menuOption: String?) {
        submit(action, menuOption, false)
    }

    /**
     * Saves the edited plan as the local care plan row (replacing the pending one). action, when
     * given, is the status chosen from the status menu; activating makes the plan active. A forced
     * submit keeps the row drafted and the editor open; otherwise the editor closes.
     */
    override fun submit(action: String?, menuAction: String?, forceSubmit: Boolean) {
        val plan = editCarePlanViewModel.getLocalEditCarePlan() ?: return
        plan.name = titleInput?.text?.toString() ?: plan.name
        plan.reason = reasonInput?.text?.toString()
        val option = menuAction ?: editCarePlanViewModel.getSelectedCarePlanMenuOption()
        plan.action = option
        if (action != null) {
            plan.status = action
        } else if (!forceSubmit && option == ResourceConstants.activateCarePlanOption()) {
            plan.status = ResourceConstants.activeStatus
        }
        editCarePlanViewModel.setLocalEditCarePlan(plan)

        val pending = editCarePlanViewModel.getPendingLocalCarePlan()
        val localCarePlan = LocalCarePlan(pending?.localCarePlanId, plan.guid, plan.name, plan.reason,
            careRecordActivity.patientDetails?.internalId?.toLong(), careRecordActivity.slotId, careRecordActivity.patientDetails?.id,
            JsonUtils.toJson(plan), forceSubmit, UserSessionCache.getUser()?.userId ?: 0, null, option, option)
        val id = GsonProvider.create().saveLocalCarePlan(localCarePlan)
        localCarePlan.localCarePlanId = pending?.localCarePlanId ?: id
        editCarePlanViewModel.state.set("pendingLocalCarePlan", localCarePlan)
        editCarePlanViewModel.setGoalItemsEdited(null)
        editCarePlanViewModel.state.set("carePlanDetailEdited", null)
        if (forceSubmit) return

        (careRecordActivity.supportFragmentManager.findFragmentByTag("care_record_pager") as? CareRecordPagerFragment)?.refreshChildFragments()
        close()
    }
}
