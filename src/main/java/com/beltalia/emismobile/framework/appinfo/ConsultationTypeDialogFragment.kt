/*
 * Shows a searchable picker of consultation types in a dialog and hands the chosen type back
 * through itemSelectionListener. onCreate copies the list from SessionStore, and onViewCreated
 * wraps it in an ItemPickerAdapter that reports picks to this fragment's onResult. Each edit to
 * the search field runs the adapter's filter and updates the empty and no-results messages from
 * the count it reports. The same edit swaps in a close icon, which onTouch treats as a clear
 * button. The host activity captured in onAttach gives the sizes for the dialog window.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.adapter.ItemPickerAdapter
import com.beltalia.emismobile.framework.binding.ConsultationTypePickerBinding
import com.beltalia.emismobile.framework.components.EmisMobileEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SessionStore

class ConsultationTypeDialogFragment : BaseDialogFragment(), TextWatcher, View.OnClickListener,
    View.OnTouchListener, EmisMobileEditText.KeyImeChangeListener, Callback {

    private lateinit var consultationTypePickerFragmentBinding: ConsultationTypePickerBinding

    /**
     * Shallow copy of SessionStore.consultationTypes, made in onCreate. It stays null when the
     * store has none; then no adapter is built and the list stays empty.
     */
    private var consultationTypes: ArrayList<ConsultationType>? = null
    /**
     * Null until onViewCreated finds a list; afterTextChanged then filters nothing, and
     * updateEmptyState treats the missing adapter as a null item count.
     */
    private var adapter: ItemPickerAdapter? = null
    /**
     * Set in onAttach and used only to compute the dialog's width and height.
     */
    private var hostActivity: BaseDrawerActivity? = null

    /**
     * Receives the picked ConsultationType from onResult; if it is null, picking an item still
     * dismisses the dialog.
     */
    var itemSelectionListener: Callback? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consultationTypes = SessionStore.consultationTypes?.let { ArrayList(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        consultationTypePickerFragmentBinding = ConsultationTypePickerBinding.inflate(inflater, container, false)
        return consultationTypePickerFragmentBinding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        consultationTypePickerFragmentBinding.infoText?.text = getString(R.string.consultation_type_info)
        consultationTypePickerFragmentBinding.emptyText?.text = getString(R.string.consultation_type_empty)
        consultationTypePickerFragmentBinding.noResultsText?.text = getString(R.string.consultation_type_no_results)

        consultationTypePickerFragmentBinding.searchText?.setOnTouchListener(this)
        consultationTypePickerFragmentBinding.searchText?.setKeyImeChangeListener(this)
        // Focus goes to the search field when the view is created and again in every onResume.
        consultationTypePickerFragmentBinding.searchText?.requestFocus()
        consultationTypePickerFragmentBinding.searchText?.addTextChangedListener(this)
        // The field starts with only the leading search icon, so onTouch finds no right drawable
        // and cannot clear until text is typed.
        updateSearchIcon()

        consultationTypePickerFragmentBinding.conditionList?.isNestedScrollingEnabled = false
        consultationTypes?.let {
            adapter = ItemPickerAdapter(it)
            // The adapter reports the picked item back through this fragment's onResult.
            adapter?.listener = this
            consultationTypePickerFragmentBinding.conditionList?.adapter = adapter
        }

        consultationTypePickerFragmentBinding.uploadingListView.setOnClickListener(this)

        // Both sizes stay null when no host activity was captured, and the window then keeps its
        // default size.
        val selectedActivity = hostActivity
        val dialogWidth = selectedActivity?.let {
            AppUtils.getDialogWidth(it)
        }

        val dialogHeight = selectedActivity?.let {
            AppUtils.getDialogHeight(it)
        }

        val currentWindow = dialog?.window
        if (dialogWidth != null) {
            AppUtils.setWindowWidth(
                view,
                currentWindow,
                WindowManager.LayoutParams.WRAP_CONTENT,
                dialogWidth
            )
        }
        if (dialogHeight != null) {
            AppUtils.setWindowHeight(view, currentWindow, dialogHeight)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BaseDrawerActivity; any other context makes this cast throw
        // ClassCastException.
        hostActivity = context as BaseDrawerActivity
    }

    // Clears the search text when the trailing (right) drawable is tapped.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        consultationTypePickerFragmentBinding.searchText?.isCursorVisible = true
        if (consultationTypePickerFragmentBinding.searchText?.compoundDrawables?.get(2) != null) {
            if (event.action == MotionEvent.ACTION_UP) {
                val locationXCordinate = event.x
                // Index 2 of compoundDrawables is the right drawable. Example: in a 600 px wide
                // field with a 48 px close icon, a release at x of 552 or more clears the text. A
                // release left of that returns false, so the field handles the touch normally.
                var clearConstant: Int =
                    v.width - consultationTypePickerFragmentBinding.searchText?.compoundDrawables?.get(2)?.intrinsicWidth!!
                if (locationXCordinate >= clearConstant) {
                    consultationTypePickerFragmentBinding.searchText?.setText("")
                    return true
                }
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        consultationTypePickerFragmentBinding.searchText?.requestFocus()
    }

    /**
     * Back on an empty field hides the cursor; the next touch in onTouch shows it again.
     */
    override fun onKeyImeChange(i: Int, event: KeyEvent) {
        if (KeyEvent.KEYCODE_BACK == event.keyCode) {
            if (consultationTypePickerFragmentBinding.searchText?.text?.length == 0) {
                consultationTypePickerFragmentBinding.searchText?.isCursorVisible = false
            }
        }
    }

    private fun updateSearchIcon() {
        consultationTypePickerFragmentBinding.searchText?.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search,
            0,
            0,
            0
        )
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        // The count the filter reports decides which message updateEmptyState shows.
        adapter?.filter?.filter(editable.toString()) { count: Int -> updateEmptyState(count) }
        // The close icon appears only while the field holds text, and that icon is what lets
        // onTouch clear the field.
        if (editable.isNotEmpty()) {
            consultationTypePickerFragmentBinding.searchText?.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_search,
                0, R.drawable.ic_close,
                0
            )
        } else {
            updateSearchIcon()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Tapping uploadingListView closes the picker without making a choice.
            R.id.uploadingListView -> dismiss()
        }
    }

    private fun updateEmptyState(count: Int) {
        val adapterItemsCount = adapter?.let {
            it.itemCount
        }
        // Both messages hide while the filter returns items; otherwise noResultsText shows only
        // when an adapter exists and holds zero items, and emptyText shows in the other cases.
        if (count > 0) {
            consultationTypePickerFragmentBinding.emptyText?.visibility = View.GONE
            consultationTypePickerFragmentBinding.noResultsText?.visibility = View.GONE
        } else if ((adapterItemsCount == null) || (adapterItemsCount != 0)) {
            consultationTypePickerFragmentBinding.emptyText?.visibility = View.VISIBLE
            consultationTypePickerFragmentBinding.noResultsText?.visibility = View.GONE
        } else {
            consultationTypePickerFragmentBinding.emptyText?.visibility = View.GONE
            consultationTypePickerFragmentBinding.noResultsText?.visibility = View.VISIBLE
        }
    }

    override fun onResult(result: Any?) {
        // Only ConsultationType results are forwarded. Any other result, or a missing listener,
        // just closes the dialog.
        itemSelectionListener?.let {
            if (result is ConsultationType) {
                it.onResult(result)
            }
        }
        dismiss()
    }
}
