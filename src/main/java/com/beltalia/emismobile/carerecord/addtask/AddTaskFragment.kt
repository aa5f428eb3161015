/*
 * Presents a form that creates a new LocalTask or edits one passed through newInstance, collecting
 * an assignee and a task type from ItemPickerDialog selections, a due date, notes, an optional
 * description and an urgent switch. onViewCreated binds the views, fills them from saved state,
 * the argument task or a fresh task, and loads the picker lists from the store. Picks, date
 * changes and description edits set the shared edited flag, which with the notes text decides
 * whether leaving asks to discard. The save menu validates before writing the task; the discard
 * dialog's save choice writes it without validation, and both then pop the back stack.
 */
package com.beltalia.emismobile.carerecord.addtask

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextInputLayout
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as its own listener for every input: the date picker callback, the description's
 * TextWatcher, clicks on the form rows and the save action view, Consumer results from the item
 * pickers, the Action callback and the discard dialog's result.
 */
class AddTaskFragment : Fragment(), DatePickerDialog.OnDateSetListener, TextWatcher, View.OnClickListener,
    Consumer<IDisplayText>, Action, BaseDialogFragment.DialogResultListener {

    companion object Factory {
        /**
         * Hides the soft keyboard from the window that holds the given view.
         */
        private fun hideKeyboard(view: View?) {
            val imm = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        /**
         * A null task puts the fragment in add mode; a non-null one is read back from the
         * "localTask" argument in onViewCreated and opens the form in edit mode.
         */
        fun newInstance(task: LocalTask?): AddTaskFragment {
            val b = Bundle()
            b.putParcelable("localTask", task)
            val f = AddTaskFragment()
            f.arguments = b
            return f
        }
    }

    /**
     * Set in onAttach by casting the host context, so the host must be a CareRecordActivity; its
     * slot, toolbar and fragment manager are used throughout.
     */
    private var activity: CareRecordActivity? = null
    private var repository: CareRecordStore? = null
    /**
     * Current picker selection or loaded value; copied into localTask only on save.
     */
    private var taskType: TaskType? = null
    private var assignedPerson: OrganisationPerson? = null
    private var notesInput: EmisMobileTextInputEditText? = null
    private var taskTypeText: TextView? = null
    private var assignedToLabel: TextView? = null
    private var taskTypeLabel: TextView? = null
    private var typeErrorText: TextView? = null
    private var taskTypeErrorBar: View? = null
    private var assignedErrorText: TextView? = null
    private var assignedErrorBar: View? = null
    private var descriptionInput: TextInputEditText? = null
    private var descriptionLayout: EmisTextInputLayout? = null
    private var errorText: EmisTextView? = null
    /**
     * Task being created or edited; the form is written into it on save and it is kept in saved
     * state.
     */
    private var localTask: LocalTask? = null
    private var assignedToText: TextView? = null
    private var dateText: TextView? = null
    /**
     * Holds the due date; starts as now, is replaced from the loaded task or saved state, and
     * onDateSet changes only its year, month and day.
     */
    private var calendar: Calendar = Calendar.getInstance()
    private var urgentSwitch: SwitchCompat? = null
    /**
     * True when an existing task was loaded; selects the edit title and allows an unchanged save
     * to leave without validation.
     */
    private var update: Boolean = false
    private var allTaskTypes: ArrayList<TaskType>? = null
    private var frequentTaskTypes: ArrayList<TaskType>? = null
    private var allPeople: ArrayList<OrganisationPerson>? = null
    private var frequentPeople: ArrayList<OrganisationPerson>? = null
    /**
     * Set by any picker result, date choice, switch toggle or description change;
     * hasUnsavedChanges combines it with the notes comparison.
     */
    private var edited: Boolean = false
    /**
     * Notes text at load time, the task title when editing and empty when adding, compared with
     * the notes field to detect edits.
     */
    private var originalText: String? = null
    /**
     * Copied from localTask.urgent when an existing task is loaded; when true the save menu
     * validates assignee and type as for a new task and never takes the unchanged shortcut.
     */
    private var completed: Boolean = false

    /**
     * Receives the picker selection. edited is set before the guard, so a result arriving while
     * the views are unbound still counts as a change although nothing is shown or stored.
     */
    override fun accept(obj: IDisplayText?) {
        val result = obj as IDisplayText?
        edited = true

        // assignedErrorBar stays null until onViewCreated binds it, so this returns when the views
        // are not yet bound.
        if (this.assignedErrorBar == null || activity == null) {
            return
        }

        if (result != null) {
            when (result) {
                is OrganisationPerson -> {
                    assignedPerson = result
                    assignedToText?.text = assignedPerson?.getDisplayName()
                    assignedToLabel?.visibility = View.VISIBLE
                    assignedErrorText?.visibility = View.GONE
                    assignedErrorBar?.setBackgroundColor(ContextCompat.getColor(activity as Context, R.color.divider))
                }
                is TaskType -> {
                    errorText?.visibility = View.GONE
                    setInputColor(R.color.input_tint)
                    taskType = result
                    // A patient task makes localTask active; a non-patient one makes it inactive,
                    // which shows the description field and makes it required on save.
                    localTask?.active = result.isPatientTask
                    taskTypeText?.text = taskType?.description
                    taskTypeLabel?.visibility = View.VISIBLE
                    if (!result.isPatientTask) {
                        descriptionLayout?.visibility = View.VISIBLE
                        // Clearing drops any description typed for an earlier type; this setText
                        // also reaches the text watcher.
                        descriptionInput?.setText(Editable.Factory.getInstance().newEditable(""))
                    } else {
                        descriptionLayout?.visibility = View.GONE
                    }
                    typeErrorText?.visibility = View.GONE
                    taskTypeErrorBar?.setBackgroundColor(ContextCompat.getColor(activity as Context, R.color.divider))
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = getActivity()
        if (activity != null) {
            AnalyticsHelper.trackScreen(activity, "Add Task Screen")
        }
        // Keeps this instance and its fields across host recreation, so the views are rebuilt
        // around the same state.
        setRetainInstance(true)
        // activity was assigned in onAttach, which runs before onCreate.
        this.activity?.invalidateOptionsMenu()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_add_task,
            container, false
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a CareRecordActivity.
        activity = context as CareRecordActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.invalidateOptionsMenu()
        val view = getView()
        view!!.findViewById<LinearLayout>(R.id.assigned_to_layout).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.date_layout).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.task_type_layout).setOnClickListener(this)
        notesInput = view.findViewById(R.id.notes_input)
        dateText = view.findViewById(R.id.date_text)

        // The date row first shows today in the same pattern onDateSet uses; it is replaced below
        // only when a task is loaded from the arguments.
        var calend = Calendar.getInstance()
        var dateFormatter = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
        dateText?.text = dateFormatter.format(calend.time)

        assignedToText = view.findViewById(R.id.assigned_to_text)
        assignedToLabel = view.findViewById(R.id.assigned_to_label)
        taskTypeText = view.findViewById(R.id.task_type_text)
        taskTypeLabel = view.findViewById(R.id.task_type_label)
        urgentSwitch = view.findViewById<SwitchCompat>(R.id.urgent_switch)!!
        urgentSwitch?.setOnCheckedChangeListener { _, _ ->
            edited = true
        }
        typeErrorText = view.findViewById(R.id.task_type_error_text)
        taskTypeErrorBar = view.findViewById(R.id.task_type_error_bar)

        assignedErrorText = view.findViewById(R.id.assigned_to_error_text)
        assignedErrorBar = view.findViewById(R.id.assigned_to_error_bar)

        descriptionInput = view.findViewById(R.id.description_input)
        descriptionLayout = view.findViewById(R.id.description_layout)
        errorText = view.findViewById(R.id.description_error_text)
        // Registered before the setText calls below and in accept, so those calls also reach
        // afterTextChanged; the description load below keeps edited as it was.
        descriptionInput?.addTextChangedListener(this)


        // A new store is created each time the view is built; every lookup and save in this class
        // uses it.
        this.repository = GsonProvider.create()

        // Restore the task values and the calendar from the saved state
        if (savedInstanceState != null) {
            update = savedInstanceState.getBoolean("update")
            edited = savedInstanceState.getBoolean("edited")
            taskType = savedInstanceState.getParcelable("taskType")
            assignedPerson = savedInstanceState.getParcelable("assignedToOrganisationPerson")
            localTask = savedInstanceState.getParcelable("localTask")
            // The non-null assertion relies on onSaveInstanceState always writing "calendar"
            // together with the other keys.
            calendar = (savedInstanceState.getSerializable("calendar") as Calendar?)!!
            // originalText is not saved, so it is rebuilt here: the stored title when editing,
            // empty when adding.
            originalText = if (update) {
                localTask?.title
            } else {
                ""
            }
        }

        // Runs on first creation, or after a restore that held no task.
        if (localTask == null) {
            localTask = requireArguments().getParcelable("localTask")
            if (localTask == null) {
                originalText = ""
                localTask = LocalTask()
                // A new task takes the slot's patientId as status and slotId as priority when the
                // activity has a slot.
                activity?.slot?.patientId?.let { localTask?.status = it }
                activity?.slot?.slotId?.let { localTask?.priority = it }
            } else {
                // Editing: the stored category and assignee are resolved back to a TaskType and
                // OrganisationPerson through the store, then the form is filled from the task.
                update = true
                completed = localTask?.urgent == true
                taskType = localTask?.category?.let { repository?.getTaskType(it) }
                if (localTask?.assignee != null) {
                    assignedPerson = localTask?.assignee?.let { repository?.getPersonByCode(it) }
                }

                // Parsed with yyyy-MM-dd HH:mm:ss; save writes dueDate with Timestamp.toString,
                // which gives yyyy-mm-dd hh:mm:ss followed by a fractional part.
                calendar.time =
                    DateTimeUtils.parseDate(localTask?.dueDate, "yyyy-MM-dd HH:mm:ss")
                assignedToText?.text = assignedPerson?.getDisplayName()
                taskTypeText?.text = taskType?.description
                dateText?.text = DateTimeUtils.reformatDate(
                    localTask?.dueDate,
                    "yyyy-MM-dd HH:mm:ss",
                    "EEE, d MMM yyyy"
                )
                // The urgent switch shows localTask.completed, and both save paths write the
                // switch back to that same field.
                urgentSwitch?.isChecked = localTask?.completed == true
                notesInput?.setText(localTask?.title)

                originalText = localTask?.title
            }
        }


        // An inactive task, as set by a non-patient task type in accept, carries a required
        // description.
        if (localTask?.active == false) {
            descriptionLayout?.visibility = View.VISIBLE
            localTask?.details?.let {
                val wasEdited = edited
                descriptionInput?.setText(
                    Editable.Factory.getInstance().newEditable(
                        it
                    )
                )
                edited = wasEdited
            }
        }
        // Each picker gets two lists from the store, passed to it in this order; null entries are
        // dropped first.
        allTaskTypes = repository?.getTaskTypes()?.filterNotNullTo(ArrayList())
        frequentTaskTypes = repository?.getAllTaskTypes()?.filterNotNullTo(ArrayList())
        allPeople = repository?.getPersons()?.filterNotNullTo(ArrayList())
        frequentPeople = repository?.getAllPeople()?.filterNotNullTo(ArrayList())
        if (update) {
            AppUtils.setActionBarTitle(
                activity?.supportActionBar,
                resources.getString(R.string.edit_task_title)
            )
        } else {
            AppUtils.setActionBarTitle(
                activity?.supportActionBar,
                resources.getString(R.string.add_task_title)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.setActionBarIcon(ActionBarIconType.Back)
        activity?.setToolbarVisible(true)
        activity?.setFabHidden(true)

        // The labels above the assignee and type rows appear only once those rows hold text.
        if (assignedToText?.text != null && assignedToText?.text!!.isNotEmpty()) {
            assignedToLabel?.visibility = View.VISIBLE
        }
        if (taskTypeText?.text != null && taskTypeText?.text!!.isNotEmpty()) {
            taskTypeLabel?.visibility = View.VISIBLE
        }

        // A picker dialog recreated by the fragment manager has lost its listener, so it is found
        // by its show tag and pointed back here. Only one is re-bound: the type picker is looked
        // up only when no people picker exists.
        var dialog: ItemPickerDialog<IDisplayText, *>? =
            childFragmentManager.findFragmentByTag("Organisation_People") as ItemPickerDialog<IDisplayText, *>?
        if (dialog == null) {
            dialog = childFragmentManager.findFragmentByTag("Task_Type") as ItemPickerDialog<IDisplayText, *>?
        }
        dialog?.listener = this
    }

    override fun onPause() {
        super.onPause()
        // Restores the floating button hidden in onResume.
        activity?.setFabHidden(false)
    }

    /**
     * Dispatches on view id: the three form rows open their pickers, and the save action view
     * validates and writes the task.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.date_layout) {
            hideKeyboard(view)
            notesInput?.clearFocus()
            // The picker opens on the current due date.
            val fragment = DatePickerFragment.newInstance(calendar, null, null)
            fragment.show(childFragmentManager, "DatePicker")
        } else if (view.id == R.id.task_type_layout) {
            val dialog = ItemPickerDialog.newSingleSelectInstance(
                allTaskTypes,
                frequentTaskTypes,
                ItemPickerType.TaskType
            )
            dialog.listener = this
            dialog.show(childFragmentManager, "Task_Type")
        } else if (view.id == R.id.assigned_to_layout) {
            val dialog = ItemPickerDialog.newSingleSelectInstance(
                allPeople,
                frequentPeople,
                ItemPickerType.OrganisationPerson
            )
            dialog.listener = this
            dialog.show(childFragmentManager, "Organisation_People")

        } else if (view.id == R.id.menu_save_text){
            // Reads as !isAdded || (!hasUnsavedChanges() && update && !completed): an edit with no
            // changes and completed false leaves without saving, while a new task always goes on
            // to validation.
            if (!isAdded || !hasUnsavedChanges() && update && !completed) {
                activity?.supportFragmentManager?.popBackStack()
                return
            }
            var validated = true
            val res = resources
            // Assignee and type are required only for a new task or one loaded with completed
            // true; each missing one turns its bar red and shows and animates its error, and the
            // method returns before the description check.
            if (!update || completed) {
                if (assignedToText?.text?.isEmpty() == true || assignedPerson == null) {
                    assignedErrorBar?.setBackgroundColor(res.getColor(R.color.error))
                    assignedErrorText?.visibility = View.VISIBLE
                    assignedErrorText?.startAnimation(
                        AnimationUtils.loadAnimation(
                            activity,
                            R.anim.error_animation
                        )
                    )
                    validated = false
                }
                if (taskTypeText?.text?.isEmpty() == true || taskType == null) {
                    taskTypeErrorBar?.setBackgroundColor(res.getColor(R.color.error))
                    typeErrorText?.visibility = View.VISIBLE
                    typeErrorText?.startAnimation(
                        AnimationUtils.loadAnimation(
                            activity,
                            R.anim.error_animation
                        )
                    )
                    validated = false
                }
                if (!validated) {
                    return
                }
            }
            // A visible, empty description on an inactive task blocks the save; onTextChanged
            // clears this error once the user types.
            if (descriptionInput?.visibility == View.VISIBLE && localTask?.active == false && descriptionInput?.text?.length == 0) {
                setInputColor(R.color.error)
                errorText?.text = getString(R.string.description_required)
                errorText?.visibility = View.VISIBLE
                errorText?.startAnimation(
                    AnimationUtils.loadAnimation(
                        activity,
                        R.anim.error_animation
                    )
                )
                validated = false
            }
            if (validated) {
                // Only chosen values overwrite the task, so with no selection it keeps its stored
                // assignee and category, but location is set from the type and becomes null when
                // none is chosen.
                assignedPerson?.let { localTask?.assignee = it.personId }
                if (taskType != null) {
                    localTask?.category = taskType!!.taskId
                }
                localTask?.location = taskType?.description
                localTask?.title = notesInput?.text.toString()
                urgentSwitch?.let { localTask?.completed = it.isChecked }
                // The save menu stores urgent as false while saveTask stores true; since completed
                // is loaded from urgent, the path taken decides whether the next edit is
                // validated.
                localTask?.urgent = false
                localTask?.dueDate = Timestamp(calendar.timeInMillis).toString()
                if (localTask?.active == false) {
                    localTask?.details = descriptionInput?.text?.toString()
                }
                // createdBy is refreshed from the session just before the write.
                syncSessionId()
                if (localTask != null) {
                    if (update) {
                        repository?.saveTask(localTask!!)
                    } else {
                        repository?.saveTask(localTask!!)
                    }
                }

                activity?.let {
                    Snackbar.make(
                        it.findViewById(R.id.snackbar_container),
                        it.getString(R.string.task_saved),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }

                // The chosen type and person are passed to the store after the task is saved.
                taskType?.let { repository?.saveTaskType(it) }
                assignedPerson?.let { repository?.savePerson(it) }

                // countMatching is called only when the activity's slot has both a patientId and a
                // slotId.
                activity?.slot?.patientId?.let {
                    activity?.slot?.slotId?.let { it2 ->
                        repository?.countMatching(it,
                            it2
                        )
                    }
                }
                // The keyboard is hidden before this fragment is popped.
                hideKeyboard(getView())
                activity?.supportFragmentManager?.popBackStack()
            }
        }
    }

    /**
     * Tints the description's background drawable with the given colour resource; does nothing
     * before the view is bound, and leaves the drawable wrapped but untinted when no activity is
     * attached.
     */
    private fun setInputColor(color: Int) {
        if (descriptionInput != null) {
            val wrappedDrawable = DrawableCompat.wrap(descriptionInput!!.background)
            activity?.let { DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(it, color)) }
            descriptionInput!!.background = wrappedDrawable
        }
    }

    /**
     * The home button goes through confirmDiscard and reports the item handled; other items fall
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> confirmDiscard()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Only the date fields change, so the time of day in calendar is kept. The indices 1, 2 and 5
     * are Calendar.YEAR, Calendar.MONTH and Calendar.DAY_OF_MONTH, and month arrives zero-based as
     * DatePicker supplies it.
     */
    override fun onDateSet(
        view: DatePicker,
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        edited = true
        calendar[1] = year
        calendar[2] = month
        calendar[5] = dayOfMonth
        val dateFormat = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)
        dateText?.text = dateFormat.format(calendar.time)
    }

    /**
     * With changes pending, shows a dialog offering discard, save and cancel under
     * REQ_CODE_DISCARD, answered through onResult; otherwise leaves at once.
     */
    private fun confirmDiscard() {
        if (hasUnsavedChanges()) {
            AlertDialogFragment.Factory.newInstance(
                getString(R.string.discard_changes_title),
                getString(R.string.discard_changes_message),
                resources.getString(R.string.discard_option),
                resources.getString(R.string.save_option),
                resources.getString(R.string.cancel_option),
                RequestCode.REQ_CODE_DISCARD.value
            ).show(childFragmentManager, "DiscardPopup")
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Keys must match those read in onViewCreated; originalText and completed are not saved, and
     * onViewCreated rebuilds originalText from update.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("update", update)
        outState.putBoolean("edited", edited)
        outState.putParcelable("taskType", taskType)
        outState.putParcelable("assignedToOrganisationPerson", assignedPerson)
        outState.putParcelable("localTask", localTask)
        outState.putSerializable("calendar", calendar)
    }

    /**
     * True when any tracked input changed or the notes differ from originalText. A new task with
     * empty notes and no picks gives false; typing one character into notes gives true even though
     * edited stays false.
     */
    private fun hasUnsavedChanges(): Boolean {
        return if (!edited && originalText == notesInput?.text.toString()) {
            false
        } else {
            true
        }
    }

    /**
     * Action callback, handled like the home button.
     */
    override fun run() {
        confirmDiscard()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * RESULT_OK leaves without saving and RESULT_FIRST_USER saves through saveTask; any other
     * result or request code does nothing and leaves the form open.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            val fragmentManager = activity?.supportFragmentManager
            if (fragmentManager != null) {
                fragmentManager.popBackStack()
            }
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_FIRST_USER) {
            saveTask()
        }
    }

    /**
     * Writes the form into the task without validation, so a missing assignee, type or description
     * is stored as is, then leaves. Unlike the save menu it sets urgent to true, changes location
     * only when a type is chosen, shows no snackbar and does not pass the type or person to the
     * store.
     */
    fun saveTask() {
        if (assignedPerson != null) {
            localTask?.assignee = assignedPerson!!.personId
        }
        if (taskType != null) {
            localTask?.category = taskType!!.taskId
            localTask?.location = taskType!!.description
        }
        localTask?.title = notesInput?.text.toString()
        if (localTask?.active == false) {
            localTask?.details = descriptionInput?.text?.toString()
        }
        localTask?.completed = urgentSwitch?.isChecked == true
        localTask?.dueDate = Timestamp(calendar.timeInMillis).toString()
        syncSessionId()
        localTask?.urgent = true
        if (localTask != null) {
            if (update) {
                repository?.saveTask(localTask!!)
            } else {
                repository?.saveTask(localTask!!)
            }
        }
        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * The user's own organisation person is the one whose id is the session's user-in-role id. If
     * either lookup yields null, createdBy is set to null or left unchanged.
     */
    private fun syncSessionId() {
        val currentUserId = UserSessionCache.getUser()?.session?.userInRoleId
        if (currentUserId != null) {
            localTask?.createdBy = repository?.getPersonByCode(currentUserId)?.personId
        }
    }

    /**
     * The watcher is registered only on the description, and the hash check limits the reaction to
     * changes of its text; each change hides the description error and restores the normal tint.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (descriptionInput?.text?.hashCode() == (s?.hashCode() ?: 0)) {
            errorText?.visibility = View.GONE
            setInputColor(R.color.input_tint)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // onTextChanged has already hidden the error, so at 512 characters or more the length
        // message is shown again after every change, and dropping to 511 leaves it hidden.
        if (descriptionInput?.text?.hashCode() == (s?.hashCode() ?: 0)) {
            edited = true
            if (descriptionInput?.text != null && descriptionInput?.text!!.length >= 512) {
                errorText?.text = getString(R.string.description_max_length)
                errorText?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the three generic actions and shows only the save item; clicks on its action view go
     * to onClick, whose save branch matches the id menu_save_text.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_primary_action).isVisible = false
        menu.findItem(R.id.menu_secondary_action).isVisible = false
        menu.findItem(R.id.menu_tertiary_action).isVisible = false
        val resetItem = menu.findItem(R.id.menu_save)
        resetItem.isVisible = true
        val actionView = resetItem.actionView as TextView
        actionView.text = activity?.getString(R.string.save)
        actionView.setOnClickListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
