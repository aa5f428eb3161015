/*
 * Shows a dialog that sorts linked problem entries into active, significant past, minor past and
 * (behind a session check) health admin sections, lets the user filter them from a search box, and
 * reports the checked entries back to the parent fragment. newInstance stores the full and
 * preselected lists in the arguments. onCreateView inflates the binding, then onViewCreated sizes
 * the window, splits the entries by category and builds one SelectableItemAdapter per non-empty
 * section. Each text change re-filters every adapter, and afterTextChanged then toggles the lists,
 * the empty labels and the clear tick. When an adapter calls accept, the selection is put in the
 * host activity's intent and passed to the parent's DialogResultListener.
 */
package com.beltalia.emismobile.carerecord.documents

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ProblemsDialogBinding
import com.beltalia.emismobile.carerecord.common.adapter.SelectableItemAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.BiConsumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ProblemType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration

/**
 * Acts as its own search-box listener (text, touch and IME back key) and as the BiConsumer that
 * adapters call on selection. The ProblemsEntry lists are cast unchecked to List<T>, so T is not
 * verified at runtime.
 */
class LinkedProblemsDialogFragment<T : IDisplayText, E> : BaseDialogFragment(),
    TextWatcher, View.OnClickListener,
    View.OnTouchListener, BiConsumer<List<T>, T>, EmisMobileEditText.KeyImeChangeListener {

    /**
     * Set in onAttach to the host cast to CareRecordActivity; other code uses getActivity() or
     * requireActivity() for the framework's reference.
     */
    private var activity: CareRecordActivity? = null
    private lateinit var dialogProblemBinding: ProblemsDialogBinding

    /**
     * Each adapter stays null when its section has no entries, and healthAdminAdapter also stays
     * null when that section is hidden; the text watcher treats null like an empty list.
     */
    private var activeAdapter: SelectableItemAdapter<T>? = null
    private var significantPastAdapter: SelectableItemAdapter<T>? = null
    private var minorPastAdapter: SelectableItemAdapter<T>? = null
    private var healthAdminAdapter: SelectableItemAdapter<T>? = null

    /**
     * Both lists come from the fragment arguments in onViewCreated; selectedProblems marks entries
     * as archived and seeds every adapter's checked state.
     */
    private var linkedProblems: List<ProblemsEntry>? = null
    private var selectedProblems: List<ProblemsEntry>? = null

    private var listener: BaseDialogFragment.DialogResultListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a CareRecordActivity makes this cast throw ClassCastException.
        this.activity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getActivity()?.let {
            AnalyticsHelper.trackScreen(it, "Problem Screen")
        }
        // With no parent fragment, listener is null and selections are never reported. A parent
        // that is not a DialogResultListener makes this cast throw.
        listener = parentFragment as BaseDialogFragment.DialogResultListener?
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                // Only the close button registers this click listener, so other ids are ignored.
                R.id.close -> dismiss()
            }
        }
    }


    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Copied to a local so the mutable property can be smart-cast to non-null inside the
        // block.
        val careRecordActivity = activity
        if (careRecordActivity != null) {
            val dialogWidth = AppUtils.getDialogWidth(careRecordActivity)
            val dialogHeight = AppUtils.getDialogHeight(careRecordActivity)
            val height: Int

            if (AppUtils.isPortrait(careRecordActivity)) {
                // Integer arithmetic: a dialogHeight of 1000 with a resource value of 5 gives 1000
                // * 4 / 5 = 800 px, and any remainder is dropped.
                height = dialogHeight * 4 / resources.getInteger(R.integer.problem_height_portrait)
            } else {
                height = dialogHeight * 4 / resources.getInteger(R.integer.problem_height_landscape)
            }

            dialog?.window?.setLayout(dialogWidth, height)
        }

        // The binding is assigned in onCreateView, which the framework calls before onViewCreated,
        // so the lateinit is ready here.
        dialogProblemBinding.close.setOnClickListener(this)
        dialogProblemBinding.searchBoxText.setOnTouchListener(this)
        dialogProblemBinding.searchBoxText.setKeyImeChangeListener(this)
        dialogProblemBinding.searchBoxText.addTextChangedListener(this)

        val activeLayoutManager = CustomLinearLayoutManager(requireActivity())
        val significantPastLayoutManager = CustomLinearLayoutManager(requireActivity())
        val minorPastLayoutManager = CustomLinearLayoutManager(requireActivity())
        dialogProblemBinding.activeList.setLayoutManager(activeLayoutManager)
        dialogProblemBinding.significantPastList.setLayoutManager(significantPastLayoutManager)
        dialogProblemBinding.minorPastList.setLayoutManager(minorPastLayoutManager)

        // These keys must match the ones written in newInstance. If the arguments are missing,
        // both lists are null and none of the sections below are built.
        linkedProblems = arguments?.getParcelableArrayList("linkedProblemsEntry")
        selectedProblems = arguments?.getParcelableArrayList("selectedLinkedProblemsEntry")

        linkedProblems?.let { problemsEntries ->
            val activeDataList = arrayListOf<ProblemsEntry>()
            val significantPastDataList = arrayListOf<ProblemsEntry>()
            val minorPastDataList = arrayListOf<ProblemsEntry>()
            val healthAdminDataList = arrayListOf<ProblemsEntry>()

            for (entry in problemsEntries) {
                val problemType = entry.category


                // Matching is by priority alone. If a selected entry has priority 3, every listed
                // entry with priority 3 is flagged archived, and that changes the entry objects
                // taken from the arguments.
                if (selectedProblems?.isNotEmpty() == true && selectedProblems?.
                        any { it.priority == entry.priority } == true) {
                    entry.archived = true
                }

                // Entries with a non-empty organisationIdVal are left out of every section, as are
                // entries whose category matches none of the four types.
                if (entry.organisationIdVal.isNullOrEmpty()) {
                    if (problemType == ProblemType.ACTIVE.value) {
                        activeDataList.add(entry)
                    } else if (problemType == ProblemType.MINORPAST.value) {
                        minorPastDataList.add(entry)
                    } else if (problemType == ProblemType.SIGNIFICANTPAST.value) {
                        significantPastDataList.add(entry)
                    } else if (problemType == ProblemType.HEALTH_ADMIN.value) {
                        healthAdminDataList.add(entry)
                    }
                }
            }

            // An empty section hides its header and shows its placeholder and label; it gets no
            // adapter or divider.
            if (activeDataList.isEmpty()) {
                dialogProblemBinding.activeHeader.visibility = View.GONE
                dialogProblemBinding.activeEmpty.visibility = View.VISIBLE
                dialogProblemBinding.activeEmptyLabel.visibility = View.VISIBLE
            } else {
                dialogProblemBinding.activeList.addItemDecoration(DividerItemDecoration(getActivity(), null))
                activeAdapter = SelectableItemAdapter(activeDataList as List<T>, selectedProblems as List<T>, this, false)
                dialogProblemBinding.activeList.adapter = activeAdapter
            }

            if (significantPastDataList.isEmpty()) {
                dialogProblemBinding.significantPastHeader.visibility = View.GONE
                dialogProblemBinding.significantPastEmpty.visibility = View.VISIBLE
                dialogProblemBinding.significantPastLabel.visibility = View.VISIBLE
            } else {
                dialogProblemBinding.significantPastList.addItemDecoration(DividerItemDecoration(getActivity(), null))
                significantPastAdapter = SelectableItemAdapter(significantPastDataList as List<T>, selectedProblems as List<T>, this, false)
                dialogProblemBinding.significantPastList.adapter = significantPastAdapter
            }

            if (minorPastDataList.isEmpty()) {
                dialogProblemBinding.minorPastHeader.visibility = View.GONE
                dialogProblemBinding.minorPastEmpty.visibility = View.VISIBLE
                dialogProblemBinding.minorPastLabel.visibility = View.VISIBLE
            } else {
                dialogProblemBinding.minorPastList.addItemDecoration(DividerItemDecoration(getActivity(), null))
                minorPastAdapter = SelectableItemAdapter(minorPastDataList as List<T>, selectedProblems as List<T>, this, false)
                dialogProblemBinding.minorPastList.adapter = minorPastAdapter
            }

            // The health admin header and its section appear only when
            // AppUtils.isSessionIdAtLeast(2) is true. Otherwise they are hidden and
            // healthAdminAdapter stays null, so searches skip it.
            if (AppUtils.isSessionIdAtLeast(2)) {
                dialogProblemBinding.healthAdminHeader.visibility = View.VISIBLE
                dialogProblemBinding.healthAdminLabelHdr.visibility = View.VISIBLE
                if (healthAdminDataList.isEmpty()) {
                    dialogProblemBinding.healthAdminListHeader.visibility = View.GONE
                    dialogProblemBinding.healthAdminEmpty.visibility = View.VISIBLE
                    dialogProblemBinding.healthAdminLabel.visibility = View.VISIBLE
                } else {
                    dialogProblemBinding.healthAdminList.addItemDecoration(DividerItemDecoration(getActivity(), null))
                    healthAdminAdapter = SelectableItemAdapter(healthAdminDataList as List<T>, selectedProblems as List<T>, this, false)
                    dialogProblemBinding.healthAdminList.adapter = healthAdminAdapter
                }
            } else {
                dialogProblemBinding.healthAdminHeader?.visibility = View.GONE
                dialogProblemBinding.healthAdminLabelHdr.visibility = View.GONE
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only sections that got an adapter are filtered; the same query text goes to all of them.
        activeAdapter?.filter?.filter(s)
        minorPastAdapter?.filter?.filter(s)
        significantPastAdapter?.filter?.filter(s)
        healthAdminAdapter?.filter?.filter(s)
    }

    override fun afterTextChanged(s: Editable?) {

        // A list shows only when its adapter exists and holds items. The matching empty label
        // below uses the opposite test, so exactly one of the two is visible per section.
        dialogProblemBinding.activeList.visibility = if (activeAdapter != null && activeAdapter?.itemCount != 0) View.VISIBLE else View.GONE

        significantPastAdapter.let { adapter ->
            dialogProblemBinding.significantPastList.visibility = if (adapter != null && adapter.itemCount != 0) View.VISIBLE else View.GONE
        }

        minorPastAdapter.let { adapter ->
            dialogProblemBinding.minorPastList.visibility = if (adapter != null && adapter.itemCount != 0) View.VISIBLE else View.GONE
        }

        healthAdminAdapter.let { adapter ->
            dialogProblemBinding.healthAdminList.visibility = if (adapter != null && adapter.itemCount != 0) View.VISIBLE else View.GONE
        }

        dialogProblemBinding.activeEmptyLabel.visibility = if (activeAdapter == null || activeAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        dialogProblemBinding.minorPastLabel.visibility = if (minorPastAdapter == null || minorPastAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        dialogProblemBinding.significantPastLabel.visibility = if (significantPastAdapter == null || significantPastAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        dialogProblemBinding.healthAdminLabel.visibility = if (healthAdminAdapter == null || healthAdminAdapter?.itemCount == 0) View.VISIBLE else View.GONE

        // The grey tick on the right appears only while there is text; onTouch treats that
        // drawable as the clear button.
        if (s != null && s.isNotEmpty()) {
            dialogProblemBinding.searchBoxText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchGlass, 0, R.drawable.grayTick, 0)
        } else {
            dialogProblemBinding.searchBoxText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchGlass, 0, 0, 0)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Tapping the box shows the cursor again after onKeyImeChange hid it.
        dialogProblemBinding.searchBoxText.isCursorVisible = true
        // compoundDrawables is ordered left, top, right, bottom, so index 2 is the right-hand
        // tick.
        val DRAWABLE_RIGHT = 2
        if (dialogProblemBinding.searchBoxText.compoundDrawables[DRAWABLE_RIGHT] != null) {
            if (event.action == MotionEvent.ACTION_UP) {
                // The hit zone is the drawable's width at the right edge. For a 600 px view and a
                // 48 px tick, a release at x ≥ 552 clears the text.
                if (event.x >= v.width - dialogProblemBinding.searchBoxText.compoundDrawables[DRAWABLE_RIGHT].intrinsicWidth) {
                    // Clearing the text runs the TextWatcher, which re-filters with an empty query
                    // and removes the tick. Returning true consumes the touch.
                    dialogProblemBinding.searchBoxText.setText("")
                    return true
                }
            }
        }
        return false
    }

    override fun onKeyImeChange(keyCode: Int, event: KeyEvent?) {
        if (KeyEvent.KEYCODE_BACK == event?.keyCode) {
            // Returns without changes when the text is null. The cursor is hidden only when back
            // is pressed while the box is empty.
            val length = dialogProblemBinding.searchBoxText.text?.length ?: return
            if (length == 0) {
                dialogProblemBinding.searchBoxText.isCursorVisible = false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates through the fragment's own layoutInflater rather than the inflater passed in.
        dialogProblemBinding = ProblemsDialogBinding.inflate(layoutInflater, container, false)
        return dialogProblemBinding.root
    }

    /**
     * Called by a section adapter with its selection list. Without a parent listener, nothing is
     * reported.
     */
    override fun accept(data: List<T>, checkedList: T) {
        if (listener != null) {
            // The list is cast to ProblemsEntry and then to ArrayList for the bundle, so the
            // adapter must pass an ArrayList of ProblemsEntry.
            val checkedListObj = data as List<ProblemsEntry>
            // The extras are added to the host activity's own intent, so they stay on that intent
            // after the callback.
            val intent = activity?.getIntent()
            val b = Bundle()
            b.putParcelableArrayList("selectedProblems", checkedListObj as java.util.ArrayList<out Parcelable>?)
            intent?.putExtras(b)
            // Each call reports the full list as RESULT_OK under REQ_CODE_LINKED_PROBLEMS, and
            // repeated selections send repeated results.
            listener?.onResult(RequestCode.REQ_CODE_LINKED_PROBLEMS.value, Activity.RESULT_OK, intent)
        }
    }

    companion object {
       /**
        * Always creates the dialog as LinkedProblemsDialogFragment<IDisplayText, Any>; the
        * function's own type parameters play no part in the result.
        */
       fun <T : Parcelable, E> newInstance(linkedProblemsEntry: ArrayList<ProblemsEntry>, selectedLinkedProblemsEntry: ArrayList<ProblemsEntry>): LinkedProblemsDialogFragment<*, *> {
            val hdf = LinkedProblemsDialogFragment<IDisplayText, Any>()
            val args = Bundle()
            args.putParcelableArrayList("linkedProblemsEntry", linkedProblemsEntry)
            args.putParcelableArrayList("selectedLinkedProblemsEntry", selectedLinkedProblemsEntry)
            hdf.arguments = args
            return hdf
        }
    }
}
