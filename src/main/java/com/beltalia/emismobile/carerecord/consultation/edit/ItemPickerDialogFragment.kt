/*
 * Shows a dialog where the user picks one care episode for the current patient, then hands the
 * pick to selectionListener and closes. onAttach keeps the CareRecordActivity, onCreate resolves
 * the patient id and loads the lists from GsonProvider, and onViewCreated binds the views and
 * gives each non-empty list an adapter whose clicks come back to accept. With feature 11, archived
 * episodes fill the first list and open ones the second; without it, all episodes go in the first
 * list and both headers stay hidden. Typing in the search box runs each adapter's filter, and the
 * filter callbacks reset headers and the no-results text.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.FragmentItemPickerBinding
import com.beltalia.emismobile.carerecord.common.adapter.SelectableItemAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags

/**
 * T must supply display text for the adapters; the fragment is its own text watcher, click, touch
 * and IME-key listener, and the item-click consumer for both adapters.
 */
class ItemPickerDialogFragment<T> : BaseDialogFragment(), TextWatcher, View.OnClickListener, View.OnTouchListener, Consumer<T>, EmisMobileEditText.KeyImeChangeListener where T : IDisplayText {

    private lateinit var binding: FragmentItemPickerBinding

    /**
     * Called with the picked item just before the dialog dismisses itself; if it is null, a pick
     * only closes the dialog.
     */
    var selectionListener: Consumer<T>? = null

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can read the slot's patient id.
     */
    private var activity: CareRecordActivity? = null

    private var patientId: Int = 0

    private var searchEditText: EmisMobileEditText? = null

    //First list; its header is only shown when feature 11 is available
    private var firstRecycler: RecyclerView? = null
    private var firstAdapter: SelectableItemAdapter<T>? = null
    private var firstListHeader: TextView? = null
    /**
     * Null until onCreate runs; an empty list gets no adapter, so search skips it.
     */
    private var firstItems: ArrayList<T>? = null
    //Second list, only filled when feature 11 is available
    private var secondListHeader: TextView? = null
    private var secondItems: ArrayList<T>? = null
    private var secondAdapter: SelectableItemAdapter<T>? = null
    private var secondRecycler: RecyclerView? = null

    private var noResultsText: TextView? = null


    //---------------------------------------------------------------------------------------------
    // Life cycle
    //---------------------------------------------------------------------------------------------


    @Suppress("UNCHECKED_CAST")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored bundle wins, and Bundle.getInt gives 0 for a missing key, so the activity
        // slot is only read when there is no saved state; 0 is the last fallback.
        this.patientId = savedInstanceState?.getInt("patientId") ?: activity?.slot?.patientId ?: 0

        val gsonProvider = GsonProvider.create()

        if(UserFeatureFlags.isFeature11Available())
        {
            // Unchecked casts: the provider's lists are assumed to hold T, and a wrong element
            // type only fails where an element is used as T.
            firstItems = gsonProvider.getArchivedCareEpisodes(patientId) as ArrayList<T>
            secondItems = gsonProvider.getOpenCareEpisodes(patientId) as ArrayList<T>
        }else {
            firstItems = gsonProvider.getCareEpisodes(patientId) as ArrayList<T>
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)

        // Window features must be requested before content is set, which is why this happens here
        // and not in onCreateView.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Adjust-resize lets the dialog shrink above the keyboard that the always-visible state
        // keeps open.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val layout = inflater.inflate(R.layout.fragment_item_picker, container, false)
        // The binding is lateinit, so onViewCreated and the other handlers rely on this having run
        // first.
        binding = FragmentItemPickerBinding.bind(layout)
        return binding.root
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.itemTypePickerTitle.text = getString(R.string.item_picker_title)

        firstListHeader = binding.itemTypePickerFirstHeader as TextView
        secondListHeader = binding.itemTypePickerSecondHeader as TextView
        noResultsText = binding.itemTypePickerNoResults as TextView
        if(UserFeatureFlags.isFeature11Available())
        {
            firstListHeader?.text = getString(R.string.item_picker_first_header)
            secondListHeader?.text = getString(R.string.item_picker_second_header)
        }else{
            firstListHeader?.visibility = View.GONE
            secondListHeader?.visibility = View.GONE
        }

        noResultsText?.text = getString(R.string.item_picker_no_results)
        searchEditText = binding.itemTypePickerSearch
        searchEditText?.setOnTouchListener(this)
        searchEditText?.setKeyImeChangeListener(this)
        searchEditText?.requestFocus()
        searchEditText?.addTextChangedListener(this)
        // Only the left search icon is shown at first, so onTouch finds no right drawable and
        // cannot clear until text has been typed.
        setSearchIcon()

        secondListHeader = binding.itemTypePickerSecondHeader as TextView
        firstRecycler = binding.itemTypePickerFirstList as RecyclerView
        firstRecycler?.isNestedScrollingEnabled = false
        // An empty list hides its header and gets no adapter, so its recycler stays blank and
        // afterTextChanged never filters it.
        if(firstItems?.size==0){
            firstListHeader?.visibility = View.GONE
        }else{
            firstAdapter = firstItems?.let{ SelectableItemAdapter(it) }
            firstAdapter?.itemClickListener = this
            firstRecycler?.adapter = firstAdapter
        }

        secondRecycler = binding.itemTypePickerSecondList as RecyclerView
        // When secondItems is null (feature 11 off), null == 0 is false, so this takes the else
        // branch, where let yields a null adapter; the header was already hidden above.
        if(secondItems?.size==0){
            secondListHeader?.visibility = View.GONE
        }else{
            secondAdapter = secondItems?.let{ SelectableItemAdapter(it) }
            secondAdapter?.itemClickListener = this
            secondRecycler?.adapter = secondAdapter
        }

        binding.itemTypePickerClose.setOnClickListener(this)

        // Sizing is only applied while an activity is attached; otherwise the layout's own size is
        // kept.
        activity?.let{
            val width = AppUtils.getDialogWidth(it)
            val height = AppUtils.getDialogHeight(it)
            AppUtils.setWindowWidth(view, dialog?.window, WindowManager.LayoutParams.WRAP_CONTENT, width)
            AppUtils.setWindowHeight(view, dialog?.window, height)
        }
    }

    public override fun onResume() {
        super.onResume()

        searchEditText?.requestFocus()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as CareRecordActivity
    }


    //---------------------------------------------------------------------------------------------
    // Event listeners
    //---------------------------------------------------------------------------------------------


    override fun accept(t: T) {

        // The listener runs before dismiss, while the fragment is still attached.
        selectionListener?.accept(t)
        dismiss()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        searchEditText?.isCursorVisible = true

        // Index 2 of compoundDrawables is the right-hand drawable, which is only present after
        // setClearIcon.
        if (searchEditText?.compoundDrawables?.get(2) != null) {

            if (event.action == MotionEvent.ACTION_UP) {

                // Hit-tests the clear icon by x only: with a 600 px wide view and a 48 px icon, a
                // touch released at x >= 552 clears the text. Clearing fires afterTextChanged with
                // empty text, which restores the search icon and lists, and returning true
                // consumes the touch.
                if (event.x >= v.width - searchEditText?.compoundDrawables?.get(2)!!.intrinsicWidth) {

                    searchEditText?.setText("")
                    return true
                }
            }
        }

        return false
    }

    override fun onKeyImeChange(keyCode: Int, event: KeyEvent) {
        // Back on an empty box hides the cursor; the next touch in onTouch shows it again.
        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
            val empty = searchEditText?.text?.isEmpty()

            if (empty==true) {
                searchEditText?.isCursorVisible = false
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    // Event handlers
    //---------------------------------------------------------------------------------------------

    override fun onClick(view: View) {
        if (view.id == R.id.itemTypePickerClose) {
            dismiss()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Each adapter filters its own list with the same query; visibility is only updated in the
        // filter callback, from the adapters' item counts.
        firstAdapter?.run {
            filter.filter(s.toString()) {
                updateFirstVisibility(it)
            }

            // Both adapter blocks set the icon the same way, so either block alone picks the right
            // icon for the current text.
            if (s.isNotEmpty()) {
                setClearIcon()
            } else {
                // On an empty query the first list and its items are shown again; its header comes
                // back only with feature 11, as in onViewCreated.
                setSearchIcon()
                firstItems?.let {
                    if(it.isNotEmpty()) {
                        if(UserFeatureFlags.isFeature11Available())
                            firstListHeader?.visibility = View.VISIBLE
                        firstRecycler?.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Skipped entirely when the second adapter is null, which covers feature 11 being off and
        // an empty second list.
        secondAdapter?.run{
            filter.filter(s.toString()) {
                updateSecondVisibility(it)
            }
            if (s.isNotEmpty()) {
                setClearIcon()
            } else {
                setSearchIcon()
                secondItems?.let {
                    if(it.isNotEmpty()) {
                        secondListHeader?.visibility = View.VISIBLE
                        secondRecycler?.visibility = View.VISIBLE
                    }
                }
            }
        }

    }

    /**
     * The id is read from the activity slot, not from patientId, so nothing is written when the
     * slot is null and the next onCreate falls back to it.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        activity?.slot?.let {
           outState.putInt("patientId", it.patientId)
        }
    }


    //---------------------------------------------------------------------------------------------
    // Private methods
    //---------------------------------------------------------------------------------------------

    private fun updateFirstVisibility(count: Int) {
        if(UserFeatureFlags.isFeature11Available()) {
            firstListHeader?.visibility = (if (firstAdapter?.itemCount == 0) View.GONE else View.VISIBLE)
        } else {
            firstListHeader?.visibility = View.GONE
        }
        noResultsText?.visibility = (if ((firstAdapter?.itemCount ?: 0) == 0 && (secondAdapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE)
    }

    private fun updateSecondVisibility(count: Int) {
        // Called only from the second adapter's callback, so that adapter is non-null here and its
        // count decides the header.
        secondListHeader?.visibility = (if (secondAdapter?.itemCount == 0) View.GONE else View.VISIBLE)
        noResultsText?.visibility = (if ((firstAdapter?.itemCount ?: 0) == 0 && (secondAdapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE)
    }

    private fun setSearchIcon() {
        // Drawable ids are in left, top, right, bottom order, with 0 meaning no drawable there.
        searchEditText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
    }

    private fun setClearIcon() {
        // Adds the right-hand clear icon that onTouch checks for, keeping the search icon on the
        // left.
        searchEditText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_clear, 0)
    }
}
