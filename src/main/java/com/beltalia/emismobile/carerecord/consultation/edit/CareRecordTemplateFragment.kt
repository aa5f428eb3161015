/*
 * Edits one filled template inside a consultation flow hosted by CareRecordActivity. On creation
 * it reads the TemplateDetail from the "Template_Data" fragment, then either takes a
 * FilledTemplate from the arguments (editing an existing one) or builds a new one. The done action
 * runs submitTemplate, which validates the input and may show EmptyTemplateDialog; otherwise it
 * hands the template to the "Add_Consultation" fragment, and closeTemplate then removes
 * "Template_Data" and pops the back stack. Home and run() open a discard dialog, and onResult
 * either closes or saves depending on its result. The e-paper flag lives in the companion object,
 * so every instance shares it until onDestroy clears it.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.templates.data.TemplateRepository
import com.beltalia.emismobile.templates.data.TemplateRepositoryFactory
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment

/**
Template container fragment.
 **/
class CareRecordTemplateFragment : TemplatePagerFragment(), View.OnClickListener,
        EmptyTemplateDialog.Listener, Action, BaseDialogFragment.DialogResultListener {

    /**
     * Set in onAttach; the host must be a CareRecordActivity, because the cast fails for any other
     * context.
     */
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * Holds the template being edited; applyFilledTemplate writes it back to
     * AddConsultationFragment.
     */
    private var filledTemplate: FilledTemplate? = null
    /**
     * True only when the arguments carried a FilledTemplate; it tells AddConsultationFragment and
     * onSecondaryClick whether an existing entry is being changed.
     */
    private var isExistingTemplate: Boolean = false
    private var templateDetail: TemplateDetail? = null
    /**
     * Created in onViewCreated, so applyFilledTemplate needs the view to have been created before
     * it looks up a template detail.
     */
    private var templateDetailRepository: TemplateRepository? = null


    companion object{
        /**
         * Kept in the companion, so all instances of this fragment share one value; onViewCreated
         * sets it and onDestroy resets it.
         */
        private var ePaperConsultation = false

        /**
         * A null view stays null through the nullable cast, so a caller that passes no view, such
         * as the save path from onResult, does nothing here.
         */
        private fun enableView( view: View?) {
            val doneView = view as EmisTextView?
            doneView?.isEnabled = true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps filledTemplate and templateDetail across configuration
        // changes instead of rebuilding them.
        retainInstance = true

        // Track a screen view for analytics
        activity?.let {
            AnalyticsHelper.trackScreen(it, "Template Screen")
        }

        val manager = careRecordActivity?.supportFragmentManager
        val fragment: TemplateDataFragment? = manager?.findFragmentByTag("Template_Data") as TemplateDataFragment?
        if (fragment == null) {
            throw IllegalStateException("TemplateDataFragment must be initialized properly before creating CareRecordTemplateFragment.")
        }
        templateDetail = fragment.templateDetail

        val arg = requireArguments()
        filledTemplate  = arg.getParcelable("filledTemplate")
        // Whether the argument is present decides edit versus new; a new template is filled from
        // the detail just below.
        isExistingTemplate = (filledTemplate != null)


        if (filledTemplate == null) {
            // Create new filledTemplate
            filledTemplate = FilledTemplate()
            // Fields are copied as named: id into title, name into body,
            // templateDefinition.componentType into createdDate and version into summary; with a
            // null detail the new template stays empty.
            templateDetail?.let {
                it.id?.let { id -> filledTemplate?.title = id }
                filledTemplate?.body = it.name
                filledTemplate?.createdDate = it.templateDefinition?.componentType
                filledTemplate?.summary = it.version
            }
        }

        // The menu is rebuilt so onPrepareOptionsMenu can hide the search, phone message and chat
        // items and show the done item.
        careRecordActivity?.invalidateOptionsMenu()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val state  = requireArguments()
        // Read from the arguments on each view creation, overwriting the shared companion value.
        ePaperConsultation = state.getBoolean("isEPaperConsultation")


        templateDetailRepository = TemplateRepositoryFactory.createRepository()

        val actionBar = careRecordActivity?.supportActionBar
        AppUtils.setActionBarTitle(actionBar, templateDetail?.name)
    }

    override fun onResume() {
        super.onResume()
        careRecordActivity?.setActionBarIconType(ActionBarIconType.Back)
        careRecordActivity?.setNavigationVisible(true)
        // This fragment only switches the header and warning on here and never switches them off.
        if (ePaperConsultation) {
            careRecordActivity?.setCareRecordHeaderVisible(true)
            careRecordActivity?.setWarningVisible(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        careRecordActivity?.hideKeyboard(view)

        // Home is consumed here, so going back always passes through the discard confirmation.
        if (item.itemId == android.R.id.home) {
            showDiscardPopup()

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.done_button) {
            val doneView = v as EmisTextView
            // Disabled to stop repeated submits; submitTemplate re-enables it on each path that
            // leaves the user on this screen.
            doneView.isEnabled = false
            submitTemplate(false, false, v)
        }
    }

    /**
     * Writes author and completion onto filledTemplate, pushes it into AddConsultationFragment,
     * then closes; organisationId comes from the repository detail looked up by title, which for a
     * new template holds the detail id.
     */
    private fun applyFilledTemplate(author: String?, complete: Boolean, close: Boolean) {
        filledTemplate?.author = author
        filledTemplate?.isComplete = complete
        val id = filledTemplate?.title
        val templateDef = id?.let { templateDetailRepository?.getTemplateDetail(it) }
        filledTemplate?.organisationId = templateDef?.version
        if (filledTemplate != null) {

            val manager = careRecordActivity?.supportFragmentManager
            var consultation: AddConsultationFragment? = manager?.findFragmentByTag("Add_Consultation") as AddConsultationFragment?

            if (consultation != null) {
                consultation.edited = true // inform AddConsult that data has been changed
                consultation.currentTemplate = filledTemplate // child templateFrag will update the parent AddConsult.currentTemplate
                consultation.editingExisting = isExistingTemplate // true if an existing template is being edited
            }
        }

        // Closing runs even when no Add_Consultation fragment was found, in which case the edit is
        // not handed on.
        closeTemplate(close)
    }

    /**
     * Order matters: Template_Data is removed first, then the consultation may be finished, then
     * the back stack is popped to leave this screen.
     */
    private fun closeTemplate( finish: Boolean) {

        val manager = fragmentManager
        // Uses this fragment's own manager, while the pop below uses the activity's support
        // manager.
        val fragment = manager?.findFragmentByTag("Template_Data")
        if (fragment != null) {
            val transaction = manager?.beginTransaction()
            transaction?.remove(fragment)?.commit()
        }

        careRecordActivity?.hideKeyboard(view)

        if (finish) {
            val acManager = careRecordActivity?.supportFragmentManager
            val addConsultFrag = acManager?.findFragmentByTag("Add_Consultation") as AddConsultationFragment?
            addConsultFrag?.finishConsultation(true)
        }
        careRecordActivity?.supportFragmentManager?.popBackStack()
    }


    /**
     * Shows the discard confirmation.
     */
    override fun run() {
        // As the Action entry point, it gives outside callers the same confirmation as the home
        // button.
        showDiscardPopup()
    }

    fun showDiscardPopup() {
        // The result arrives in onResult under REQ_CODE_DISCARD, which closes on RESULT_OK and
        // saves as complete on RESULT_FIRST_USER.
        val frag = AlertDialogFragment.newInstance(
                getString(R.string.discard_dialog_title),
                getString(R.string.discard_dialog_message),
                resources.getString(R.string.discard_dialog_discard),
                resources.getString(R.string.discard_dialog_save),
                resources.getString(R.string.discard_dialog_cancel),
                RequestCode.REQ_CODE_DISCARD.value)
        frag.show(childFragmentManager, "DiscardPopup")
    }

    override fun onSecondaryClick() {
        /* Editing case: take the filledTemplate out of AddConsult's current templates
         * and add it to AddConsult's filledTemplateList.
         */
        if (filledTemplate != null) {

            val manager = careRecordActivity?.supportFragmentManager
            val addConsultFrag = manager?.findFragmentByTag("Add_Consultation") as AddConsultationFragment?

            if (addConsultFrag != null) {
                // Only an existing template is moved; for a new one nothing changes before
                // closing.
                if (isExistingTemplate) {

                        addConsultFrag.edited = true // inform AddConsult that data has been changed
                        if (addConsultFrag.filledTemplateList == null) {
                            addConsultFrag.filledTemplateList = ArrayList<FilledTemplate>()
                        }

                        val filledTemplatesList = addConsultFrag.filledTemplates
                        if (filledTemplatesList != null) {
                            // filledTemplateUpdateIndex must be a valid position in
                            // filledTemplates; the entry there is appended to filledTemplateList
                            // and then removed, so index 1 of [A, B, C] leaves [A, C] and appends
                            // B.
                            val index = addConsultFrag.filledTemplateUpdateIndex
                            var targetTemplate: FilledTemplate? = filledTemplatesList[index]
                            if (targetTemplate != null) addConsultFrag.filledTemplateList?.add(targetTemplate)
                        }
                        addConsultFrag.filledTemplates?.removeAt(addConsultFrag.filledTemplateUpdateIndex)
                }
            }
        }

        // Closes without finishing the consultation, whether or not anything was moved.
        closeTemplate(false) //discard & close templateFragment

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared flag so a later instance starts with it off until its own
        // onViewCreated runs.
        ePaperConsultation = false
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == RequestCode.REQ_CODE_DISCARD.value) {
            if (resultCode == Activity.RESULT_OK) {
                // The template is closed without writing anything back.
                closeTemplate(false)

            } else if (resultCode == Activity.RESULT_FIRST_USER) {

                // Saves as complete with no view, so the complete branch of submitTemplate applies
                // the template whatever validation returned.
                submitTemplate(true, false, null)

            }
        }
    }




    /**
     * Validates the template and stores it, or shows the empty template dialog.
     */
    fun submitTemplate(complete: Boolean, close: Boolean, vw: View?) {
        // Without interactive components there is nothing to fill, so the empty template dialog is
        // shown and the done view is re-enabled.
        if (hasInteractiveComponents) {
            val data = validateTemplate(complete)
            // validateTemplate returns a pair: first is used as the author text, and second is a
            // flag passed to EmptyTemplateDialog.
            if (complete) {
                applyFilledTemplate(data.first, complete, close)
            } else {
                if (data.first != null || data.second) {
                    // An empty author or a set flag keeps the user here with the dialog; for
                    // example ("", false) shows EmptyTemplateDialog(false).
                    if (data.first?.length == 0 || data.second) {
                        enableView(vw)
                        val dialog = EmptyTemplateDialog(data.second)
                        dialog.show(childFragmentManager, "EmptyTemplatePopup")
                        return
                    }
                    // For an incomplete template that is not being closed, an unchanged author
                    // skips the write-back: a stored author "x" validated as "x" only closes,
                    // while "y" applies.
                    if (filledTemplate?.isComplete == false && !close) {
                        if (data.first != filledTemplate?.author) {
                            applyFilledTemplate(data.first, complete, close)
                        } else {
                            closeTemplate(close)
                        }
                    } else {
                        applyFilledTemplate(data.first, complete, close)
                    }
                }
            }

            // Also reached after applying; in the non-complete case, a null author with a clear
            // flag does nothing except re-enable the view.
            if (data.first == null) {
                enableView(vw)
                return
            }
        } else {
            enableView(vw)
            EmptyTemplateDialog(false).show(childFragmentManager, "EmptyTemplatePopup")
            return
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        // Stored under the same key that onViewCreated reads from the arguments.
        outState.putBoolean("isEPaperConsultation", ePaperConsultation)

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.menu_search)
        searchItem.isVisible = false
        val phoneMsgItem = menu.findItem(R.id.menu_phone_message)
        phoneMsgItem.isVisible = false
        val chatItem = menu.findItem(R.id.menu_chat)
        chatItem.isVisible = false
        val doneItem = menu.findItem(R.id.menu_done)
        doneItem.isVisible = true

        // The done item's action view is a TextView, and onClick only reacts if the clicked view's
        // id is done_button.
        val customView = doneItem.actionView
        val tv = customView as TextView
        tv.text = careRecordActivity?.getString(R.string.done)
        tv.setOnClickListener(this)
    }
}
